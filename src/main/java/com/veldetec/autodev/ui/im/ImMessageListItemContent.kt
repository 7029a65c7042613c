/*
 * Works out the flags for one message row and passes them to ImMessageBubble: whether the current
 * user sent it, whether its file is the one downloading, and whether that file has expired.
 */
package com.veldetec.autodev.ui.im

import androidx.compose.runtime.Composable
import com.veldetec.autodev.app.AppEnvironment
import com.veldetec.autodev.model.ImFileBrief
import com.veldetec.autodev.model.ImImageBrief
import com.veldetec.autodev.model.ImMessage

/** items 项内容：气泡 */
@Composable
internal fun ImMessageListItemContent(
    message: ImMessage,
    myId: String?,
    downloadingFile: String?,
    downloadProgress: Float?,
    expiredFileIds: Set<String>,
    env: AppEnvironment,
    onOpenFile: (ImFileBrief) -> Unit,
    onOpenImage: (ImImageBrief) -> Unit,
) {
    // A null myId marks no message as mine.
    val mine = myId != null && message.from == myId
    val fileId = message.file?.id.orEmpty()
    val expired = message.file != null && message.file.id in expiredFileIds
    ImMessageBubble(
        message, mine,
        downloadingFile == fileId,
        downloadProgress,
        expired,
        env, onOpenFile, onOpenImage,
    )
}
