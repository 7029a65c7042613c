/*
 * Downloads one file of a file-delivery event, reports progress through the store's delivery
 * flows, then routes the file to preview or share. Failures become notices or the unauthorized
 * callback.
 */
package com.veldetec.autodev.store

import com.veldetec.autodev.model.ChatEvent
import com.veldetec.autodev.net.ApiError
import com.veldetec.autodev.net.Endpoints
import java.io.File
import kotlinx.coroutines.CancellationException

/** 下载一个产物到目录。
 *  [preview]=true：下完按扩展名路由预览（支持预览格式→预览弹层，否则→分享）；
 *  false：下载后直接分享出去。 */
internal suspend fun WorkspaceStore.downloadDelivery(
    name: String, destDir: File, sid: String, event: ChatEvent, index: Int, preview: Boolean,
) {
    try {
        // 文件名只取最后一个 "/" 之后的部分，为空时用 "file"
        val safeName = name.substringAfterLast('/').ifEmpty { "file" }
        val dest = File(destDir, safeName)
        if (dest.exists()) dest.delete()  // 先删除同名旧文件
        api.downloadToFile(
            Endpoints.sessionFileDownload(project.id, sid, event.seq, index), dest,
        ) { p -> _deliveryProgress.value = p }
        if (preview) {
            val kind = deliveryPreviewKindOf(safeName)
            if (kind != null) _pendingPreview.value = PendingDeliveryPreview(dest, kind)
            else _pendingShare.value = dest   // 不支持预览 → 下完即分享
        } else {
            _pendingShare.value = dest
        }
    } catch (e: ApiError) {
        if (e.isUnauthorized) onUnauthorized()
        else _notice.value = e.message ?: "下载失败"
    } catch (e: CancellationException) {
        // Rethrowing keeps coroutine cancellation from being reported as a download failure.
        throw e
    } catch (e: Exception) {
        _notice.value = "下载失败"
    } finally {
        // The member downloadDelivery refuses to start while this flag is true, so every path,
        // including errors and cancellation, must clear it.
        _deliveringFile.value = false
        _deliveringTarget.value = null
        _deliveryProgress.value = null
    }
}
