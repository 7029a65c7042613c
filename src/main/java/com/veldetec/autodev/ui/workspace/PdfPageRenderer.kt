/*
 * Renders one PDF page to a white-filled bitmap at a requested width, holding a mutex that it
 * shares with the renderer's disposer.
 */
package com.veldetec.autodev.ui.workspace

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

import kotlin.math.roundToInt

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** 按原始页面宽高比把 PDF 页面渲染为可显示的位图。 */
internal suspend fun renderPdfPage(
    mutex: Mutex,
    renderer: PdfRenderer,
    index: Int,
    widthPx: Int
): ImageBitmap? {
    // PdfRenderer allows only one open page at a time, so each open, render and close runs under
    // the lock.
    return mutex.withLock {
        runCatching {
            val page = renderer.openPage(index)
            try {
                val scale = widthPx.toFloat() / page.width
                // For example, a 612x792 page at widthPx 1080 scales by about 1.765, which gives a
                // height of 1398.
                val heightPx = (page.height * scale).roundToInt().coerceAtLeast(1)
                val bitmap = Bitmap.createBitmap(widthPx, heightPx, Bitmap.Config.ARGB_8888)
                bitmap.eraseColor(Color.WHITE)
                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                bitmap.asImageBitmap()
            } finally {
                page.close()
            }
        }.getOrNull()
    }
}
