/*
 * Renders one PDF page off the main thread and publishes the bitmap to Compose state.
 */
package com.veldetec.autodev.ui.workspace

import android.graphics.pdf.PdfRenderer

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

/** 在 IO 调度器上渲染 PDF 页面，再把结果写入页面图像状态。 */
internal suspend fun loadPdfPage(
    mutex: Mutex,
    renderer: PdfRenderer,
    index: Int,
    widthPx: Int,
    pageImage: MutableState<ImageBitmap?>
) {
    val bitmap = withContext(Dispatchers.IO) { renderPdfPage(mutex, renderer, index, widthPx) }
    // A failed render writes null, which replaces any image already shown for this page.
    pageImage.value = bitmap
}
