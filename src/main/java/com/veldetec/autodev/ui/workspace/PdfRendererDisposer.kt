/*
 * Closes a PdfRenderer when its Compose effect is disposed, without interrupting a page render
 * that is in progress.
 */
package com.veldetec.autodev.ui.workspace

import android.graphics.pdf.PdfRenderer

import androidx.compose.runtime.DisposableEffectResult

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** PDF 渲染器销毁器，持有与页面渲染共享的锁后再关闭渲染器，关闭异常被忽略。 */
internal class PdfRendererDisposer(
    private val mutex: Mutex,
    private val renderer: PdfRenderer
) : DisposableEffectResult {
    override fun dispose() {
        // dispose cannot suspend, so the close is launched on IO and waits for renderPdfPage to
        // release the lock.
        CoroutineScope(Dispatchers.IO).launch {
            mutex.withLock { runCatching { renderer.close() } }
        }
    }
}
