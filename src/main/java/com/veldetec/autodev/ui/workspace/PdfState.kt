package com.veldetec.autodev.ui.workspace

import android.graphics.pdf.PdfRenderer

private sealed interface PdfState {
    data object Loading : PdfState
    /**
     * Ready holds an open PdfRenderer; Failed carries no error detail.
     */
    data class Ready(val renderer: PdfRenderer) : PdfState
    data object Failed : PdfState
}
