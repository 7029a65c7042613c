/*
 * Loading, failed, or ready state holding an Android PdfRenderer for PDF pages.
 */
package com.veldetec.autodev.ui.workspace

import android.graphics.pdf.PdfRenderer

internal sealed interface PdfState {
    data object Loading : PdfState
    data class Ready(val renderer: PdfRenderer) : PdfState
    data object Failed : PdfState
}
