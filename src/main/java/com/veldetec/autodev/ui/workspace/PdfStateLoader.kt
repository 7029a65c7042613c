package com.veldetec.autodev.ui.workspace

import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor

import java.io.File

/** 以只读方式打开 PDF 渲染器，失败时返回 Failed。 */
internal suspend fun loadPdfState(file: File): PdfState {
    return runCatching {
        // The renderer takes over the descriptor and closes it when the renderer is closed; a
        // renderer that fails to open leaves it to be closed here.
        val descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
        PdfState.Ready(runCatching { PdfRenderer(descriptor) }.onFailure { descriptor.close() }.getOrThrow())
    }.getOrElse { PdfState.Failed }
}
