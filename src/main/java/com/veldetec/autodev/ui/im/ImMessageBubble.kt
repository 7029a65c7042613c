/*
 * Renders one direct message as a bubble, aligned right with the accent colour when it is the
 * user's own and left on a surface colour otherwise. The content is chosen in order: a file card
 * that shows progress or an expired state, then a wrapping grid of remote image thumbnails, then
 * the plain body text. Each thumbnail loads its bitmap asynchronously through loadRemoteImage,
 * keyed on the image key, and shows a spinner, the image or a failure label. Taps are reported
 * through onOpenFile and onOpenImage.
 */
package com.veldetec.autodev.ui.im

import android.graphics.Bitmap
import android.text.format.Formatter
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.InsertDriveFile
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.veldetec.autodev.app.AppEnvironment
import com.veldetec.autodev.model.ImFileBrief
import com.veldetec.autodev.model.ImImageBrief
import com.veldetec.autodev.model.ImMessage
import com.veldetec.autodev.ui.theme.LocalExtraColors
import com.veldetec.autodev.ui.theme.Radii

/** 单条私信气泡: 我发的靠右, 对方的靠左; 文本 / 文件卡(下载中转圈, 过期置灰) / 图片缩略图。 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun ImMessageBubble(
    message: ImMessage,
    mine: Boolean,
    downloading: Boolean,
    downloadProgress: Float?,
    expired: Boolean,
    env: AppEnvironment,
    onOpenFile: (ImFileBrief) -> Unit,
    onOpenImage: (ImImageBrief) -> Unit,
) {
    // White text is used only on the user's own accent-coloured bubble; the peer's bubble uses the
    // theme's onSurface.
    val fg = if (mine) Color.White else MaterialTheme.colorScheme.onSurface
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp),
        horizontalArrangement = if (mine) Arrangement.End else Arrangement.Start,
    ) {
        Column(
            Modifier
                .widthIn(max = 280.dp)
                .clip(RoundedCornerShape(Radii.bubble))
                .background(if (mine) LocalExtraColors.current.bubble else MaterialTheme.colorScheme.surfaceVariant)
                .padding(horizontal = 12.dp, vertical = 8.dp),
        ) {
            val file = message.file
            val images = message.images
            when {
                // Both the flag and a non-null payload are required. A file message without file
                // data falls through to the image check and then to the body text.
                message.isFile && file != null -> Row(
                    Modifier.alpha(if (expired) 0.5f else 1f).clickable(enabled = !expired) { onOpenFile(file) },
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Icon(Icons.Outlined.InsertDriveFile, contentDescription = null, tint = fg)
                    Column(Modifier.weight(1f, fill = false)) {
                        Text(file.name, color = fg, maxLines = 2, overflow = TextOverflow.Ellipsis)
                        Text(
                            if (expired) "已过期" else Formatter.formatShortFileSize(LocalContext.current, file.size),
                            color = fg.copy(alpha = 0.7f),
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    // With a known progress value the spinner is determinate; otherwise it spins
                    // indefinitely.
                    if (downloading) {
                        if (downloadProgress != null) CircularProgressIndicator({ downloadProgress }, Modifier.size(20.dp), color = fg)
                        else CircularProgressIndicator(Modifier.size(20.dp), color = fg)
                    }
                }
                // Thumbnails wrap inside the bubble. With 24 dp of horizontal padding the content
                // is at most 256 dp wide, so two 120 dp thumbnails plus a 4 dp gap (244 dp) fit on
                // a row, and a third wraps.
                message.isImage && images != null -> FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    images.forEach { img -> ImRemoteThumb(env, img, onOpenImage) }
                }
                else -> Text(message.body, color = fg, style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}

/**
 * Loads one thumbnail through produceState, which restarts when the image key changes. The tile
 * can be tapped while the image is loading and after a failed load.
 */
@Composable
private fun ImRemoteThumb(env: AppEnvironment, img: ImImageBrief, onOpenImage: (ImImageBrief) -> Unit) {
    // null = 加载中; Bitmap = 成功; false = 失败
    val loaded by produceState<Any?>(null, img.key) { value = loadRemoteImage(env, img.key) }
    Box(
        Modifier
            .size(120.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(MaterialTheme.colorScheme.surface.copy(alpha = 0.3f))
            .clickable { onOpenImage(img) },
        contentAlignment = Alignment.Center,
    ) {
        // Any value that is neither a Bitmap nor null is shown as a failed load.
        when (val bmp = loaded) {
            is Bitmap -> Image(bmp.asImageBitmap(), img.name, Modifier.size(120.dp), contentScale = ContentScale.Crop)
            null -> CircularProgressIndicator(Modifier.size(20.dp))
            else -> Text("图片加载失败", style = MaterialTheme.typography.bodySmall)
        }
    }
}
