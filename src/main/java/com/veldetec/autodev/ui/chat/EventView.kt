package com.veldetec.autodev.ui.chat

import android.text.format.Formatter
import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.veldetec.autodev.model.ChatEvent
import com.veldetec.autodev.model.ChatTree
import com.veldetec.autodev.model.EventPayload
import com.veldetec.autodev.model.FormatHelpers
import com.veldetec.autodev.model.ToolSpec
import com.veldetec.autodev.model.displayUserText
import com.veldetec.autodev.model.get
import com.veldetec.autodev.model.getStr
import com.veldetec.autodev.model.payload
import com.veldetec.autodev.store.WorkspaceStore
import com.veldetec.autodev.store.deliveryPreviewKindOf
import com.veldetec.autodev.ui.theme.LocalExtraColors
import com.veldetec.autodev.ui.theme.Radii
import com.veldetec.autodev.ui.theme.monoFont
import java.io.File
import kotlinx.serialization.json.JsonObject

/**
 * 对话流中的一条事件。工具结果由所属工具卡片展示,作答由提问卡片展示,本身不出行。
 * 产物的预览/下载走 store.downloadDelivery(结果经 pendingPreview / pendingShare 交给宿主),
 * 转发交给 onForwardFile(event, index)。
 */
@Composable
fun EventView(
    ev: ChatEvent,
    tree: ChatTree,
    depth: Int = 0,
    onRewind: ((ChatEvent) -> Unit)? = null,
    isIdle: Boolean = true,
    store: WorkspaceStore? = null,
    onForwardFile: ((ChatEvent, Int) -> Unit)? = null,
) {
    when (val p = ev.payload) {
        is EventPayload.User -> UserBubble(p)
        is EventPayload.Assistant -> MarkdownView(p.payload.text)
        is EventPayload.Thinking -> ThinkingBlock(p.payload.text)
        is EventPayload.ToolUse -> ToolCardView(ev, tree, depth, store)
        is EventPayload.Question -> QuestionCard(ev, tree, store)
        is EventPayload.Result -> {
            val r = p.payload
            val parts = listOfNotNull(
                if (r.isError) "出错" else "完成",
                r.durationMs?.let { FormatHelpers.duration(it) },
                r.outputTokens?.let { "${FormatHelpers.tokens((r.inputTokens ?: 0) + it)} tokens" },
            )
            CenterNote(parts.joinToString(" · "), if (r.isError) MaterialTheme.colorScheme.error else null)
        }
        is EventPayload.Status -> CenterNote(
            p.payload.text ?: if (p.payload.state == "interrupted") "已中断" else "出错",
            if (p.payload.state == "error") MaterialTheme.colorScheme.error else null,
        )
        is EventPayload.ErrorEvent -> Text(p.text, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        is EventPayload.Checkpoint -> if (isIdle && onRewind != null && tree.hasUser(ev.seq)) {
            Text(
                "⟲ 回退到此处 · ${p.payload.preview}",
                color = MaterialTheme.colorScheme.primary,
                fontSize = 11.sp,
                fontFamily = monoFont,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.fillMaxWidth().clickable { onRewind(ev) },
            )
        }
        is EventPayload.Rewind -> CenterNote("⟲ 已回退到检查点", null)
        is EventPayload.FileDelivery -> DeliveryCard(ev, p.files, store, onForwardFile)
        is EventPayload.ToolResult, is EventPayload.Answer, is EventPayload.Partial, is EventPayload.Unknown -> Unit
    }
}

/** 极简模式下的一段工具调用:折叠时一行汇总,展开后逐条显示。 */
@Composable
fun SimpleSegmentRow(
    segment: List<ChatEvent>,
    tree: ChatTree,
    isRunning: Boolean,
    onRewind: (ChatEvent) -> Unit,
    isIdle: Boolean,
    store: WorkspaceStore?,
    onForwardFile: ((ChatEvent, Int) -> Unit)?,
) {
    val colors = LocalExtraColors.current
    var expanded by rememberSaveable(segment.firstOrNull()?.seq) { mutableStateOf(false) }
    val stats = remember(segment) { tree.simpleSegmentStats(segment) }
    val lastTool = segment.lastOrNull { it.kind == "tool_use" }
    val lastName = lastTool?.data["name"].getStr() ?: ""
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(Radii.tool)).background(colors.surfaceSecondary)
            .animateContentSize().padding(10.dp),
    ) {
        Row(
            Modifier.fillMaxWidth().clickable { expanded = !expanded },
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (isRunning) {
                CircularProgressIndicator(Modifier.size(13.dp), strokeWidth = 1.5.dp)
            } else {
                Icon(Icons.Filled.CheckCircle, null, Modifier.size(14.dp), tint = colors.success)
            }
            Icon(toolIcon(lastName), null, Modifier.size(14.dp), tint = MaterialTheme.colorScheme.primary)
            Text(
                if (isRunning && lastTool != null) ToolSpec.summarize(lastName, lastTool.data["input"] ?: JsonObject(emptyMap()))
                else "工具调用 ${stats.steps} 次 · ${stats.durationText}",
                fontSize = 12.sp,
                fontFamily = monoFont,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
            Icon(
                Icons.Outlined.KeyboardArrowDown, null, Modifier.size(14.dp).rotate(if (expanded) 180f else 0f),
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        if (expanded) {
            Spacer(Modifier.height(8.dp))
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                for (e in segment) {
                    EventView(e, tree, onRewind = onRewind, isIdle = isIdle, store = store, onForwardFile = onForwardFile)
                }
            }
        }
    }
}

@Composable
private fun UserBubble(p: EventPayload.User) {
    val text = displayUserText(p.text)
    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.End) {
        Column(
            Modifier.clip(RoundedCornerShape(Radii.bubble)).background(LocalExtraColors.current.bubble)
                .padding(horizontal = 12.dp, vertical = 8.dp),
        ) {
            if (text.isNotEmpty()) Text(text, color = Color.White, style = MaterialTheme.typography.bodyMedium)
            if (p.images.isNotEmpty()) {
                Spacer(Modifier.height(6.dp))
                DataUrlImageRow(p.images)
            }
            for (f in p.files) {
                Spacer(Modifier.height(4.dp))
                Text("📎 ${f.name}", color = Color.White.copy(alpha = 0.85f), style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

@Composable
private fun ThinkingBlock(text: String) {
    var expanded by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxWidth().animateContentSize()) {
        Row(
            Modifier.clickable { expanded = !expanded },
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("思考", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            Icon(
                Icons.Outlined.KeyboardArrowDown, null, Modifier.size(14.dp).rotate(if (expanded) 180f else 0f),
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        if (expanded) {
            Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
    }
}

@Composable
private fun CenterNote(text: String, color: Color?) {
    Text(
        text,
        color = color ?: MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 11.sp,
        fontFamily = monoFont,
        textAlign = TextAlign.Center,
        modifier = Modifier.fillMaxWidth(),
    )
}

/** 产物卡片:每个文件一行,可预览、下载(交给系统分享)和转发。 */
@Composable
private fun DeliveryCard(
    ev: ChatEvent,
    files: List<EventPayload.DeliveryFile>,
    store: WorkspaceStore?,
    onForwardFile: ((ChatEvent, Int) -> Unit)?,
) {
    val context = LocalContext.current
    val colors = LocalExtraColors.current
    val target = store?.deliveringTarget?.collectAsState()?.value
    val progress = store?.deliveryProgress?.collectAsState()?.value
    val busy = store?.deliveringFile?.collectAsState()?.value == true
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(Radii.tool)).background(colors.surfaceSecondary).padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        files.forEachIndexed { i, f ->
            Column {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Outlined.Description, null, Modifier.size(15.dp), MaterialTheme.colorScheme.primary)
                    Text(f.name, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.weight(1f))
                    if (f.size > 0) {
                        Text(Formatter.formatShortFileSize(context, f.size), fontSize = 10.sp, fontFamily = monoFont, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
                if (target == (ev.seq to i)) {
                    if (progress != null) LinearProgressIndicator(progress = { progress }, modifier = Modifier.fillMaxWidth())
                    else LinearProgressIndicator(Modifier.fillMaxWidth())
                }
                if (store != null) {
                    Row {
                        val dir = File(context.cacheDir, "deliveries")
                        if (deliveryPreviewKindOf(f.name) != null) {
                            TextButton(onClick = { dir.mkdirs(); store.downloadDelivery(ev, i, dir, true) }, enabled = !busy) { Text("预览") }
                        }
                        TextButton(onClick = { dir.mkdirs(); store.downloadDelivery(ev, i, dir, false) }, enabled = !busy) { Text("下载") }
                        if (onForwardFile != null) {
                            TextButton(onClick = { onForwardFile(ev, i) }) { Text("转发") }
                        }
                    }
                }
            }
        }
    }
}
