/*
 * Renders one tool call in the chat as a card: a header row shows the call's status, its tool icon
 * and a one-line summary, and tapping the header toggles a detail section. The card reads id, name
 * and input from event.data, then uses the id to find the call's result in tree.toolResults and
 * its nested events in tree.childrenByParent. When expanded, the card shows the input through
 * ToolInputView, the output text, any images, and the child events through EventView with depth
 * increased by one. prettyJson gives a key-sorted one-line JSON rendering, used for inputs with no
 * dedicated layout.
 */
package com.veldetec.autodev.ui.chat

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.outlined.Build
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.Public
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.Terminal
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.veldetec.autodev.model.ChatEvent
import com.veldetec.autodev.model.ChatTree
import com.veldetec.autodev.model.DiffMode
import com.veldetec.autodev.model.DiffModel
import com.veldetec.autodev.model.ToolInputLayout
import com.veldetec.autodev.model.ToolResultInfo
import com.veldetec.autodev.model.ToolSpec
import com.veldetec.autodev.model.get
import com.veldetec.autodev.model.getStr
import com.veldetec.autodev.store.WorkspaceStore
import com.veldetec.autodev.ui.theme.LocalExtraColors
import com.veldetec.autodev.ui.theme.Radii
import com.veldetec.autodev.ui.theme.monoFont

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Exact tool names are matched first, and only unmatched names reach the prefix test, so
 * "WebFetch" and "WebSearch" get the globe icon while any other unknown name gets the generic
 * build icon.
 */
fun toolIcon(name: String): ImageVector = when (name) {
    "Bash" -> Icons.Outlined.Terminal
    "Read" -> Icons.Outlined.Description
    "Edit", "Write", "NotebookEdit" -> Icons.Outlined.Edit
    "Glob", "Grep" -> Icons.Outlined.Search
    "Task", "Agent" -> Icons.Outlined.Person
    else -> if (name.startsWith("Web")) Icons.Outlined.Public else Icons.Outlined.Build
}

/** 单个工具调用卡片: 头部摘要 + 可展开的结构化输入 + 输出块 + 子事件. */
@Composable
fun ToolCardView(
    event: ChatEvent,
    tree: ChatTree,
    depth: Int = 0,
    store: WorkspaceStore? = null,
) {
    val colors = LocalExtraColors.current
    // The id joins this call to its result and to its child events, so it must match the keys that
    // ChatTree uses for both maps.
    val id = event.data["id"].getStr() ?: ""
    val name = event.data["name"].getStr() ?: ""
    val input = event.data["input"] ?: JsonObject(emptyMap())
    // A null result means no result has arrived for this id yet; that drives the spinner in the
    // header, the spinner in the output block, and the normal background.
    val result = tree.toolResults[id]
    // Each card starts collapsed, and its expanded flag is kept across recompositions by remember.
    var expanded by remember { mutableStateOf(false) }

    // The Unspecified branch is never painted, because the background below picks surfaceSecondary
    // whenever the result is not an error.
    val errorBg = if (result?.isError == true) MaterialTheme.colorScheme.error.copy(alpha = 0.06f)
    else Color.Unspecified

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(Radii.tool))
            .background(if (result?.isError == true) errorBg else colors.surfaceSecondary)
            .animateContentSize()
            .padding(10.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().clickable { expanded = !expanded },
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The null check comes first so that result is smart-cast to non-null in the isError
            // branch.
            when {
                result == null -> CircularProgressIndicator(
                    Modifier.size(13.dp), strokeWidth = 1.5.dp, color = MaterialTheme.colorScheme.primary,
                )
                result.isError -> Icon(Icons.Outlined.ErrorOutline, null, Modifier.size(14.dp),
                    tint = MaterialTheme.colorScheme.error)
                else -> Icon(Icons.Filled.CheckCircle, null, Modifier.size(14.dp), tint = colors.success)
            }
            Icon(toolIcon(name), null, Modifier.size(14.dp), tint = MaterialTheme.colorScheme.primary)
            // weight(1f) gives the summary all width left over by the icons, keeping the arrow at
            // the right edge; MiddleEllipsis keeps both the start and the end of a long summary
            // visible.
            Text(
                text = ToolSpec.summarize(name, input),
                fontSize = 12.sp,
                fontFamily = monoFont,
                maxLines = 1,
                overflow = TextOverflow.MiddleEllipsis,
                modifier = Modifier.weight(1f),
            )
            // The arrow is rotated 180 degrees while the card is expanded.
            Icon(
                Icons.Outlined.KeyboardArrowDown, null, Modifier.size(14.dp).rotate(if (expanded) 180f else 0f),
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        if (expanded) {
            Spacer(Modifier.height(8.dp))
            Text("INPUT · $id", fontSize = 10.sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant, fontFamily = monoFont)
            Spacer(Modifier.height(4.dp))
            ToolInputView(name, input)
            Spacer(Modifier.height(8.dp))
            Text(if (result?.isError == true) "OUTPUT · ERROR" else "OUTPUT",
                fontSize = 10.sp, fontFamily = monoFont,
                color = if (result?.isError == true) MaterialTheme.colorScheme.error
                else MaterialTheme.colorScheme.onSurfaceVariant)
            Spacer(Modifier.height(4.dp))
            ToolOutputBlock(result)
            val imgs = result?.images
            // The image row is added only when the result exists and has at least one image.
            if (!imgs.isNullOrEmpty()) {
                Spacer(Modifier.height(8.dp))
                DataUrlImageRow(imgs)
            }
            // 子事件
            val children = tree.childrenByParent[id] ?: emptyList()
            if (children.isNotEmpty()) {
                Spacer(Modifier.height(8.dp))
                // IntrinsicSize.Min makes the row as tall as the children column, so the 1dp
                // spacer with fillMaxHeight draws a vertical guide line alongside the nested
                // events.
                Row(Modifier.height(IntrinsicSize.Min)) {
                    Spacer(Modifier.width(1.dp).fillMaxHeight().background(MaterialTheme.colorScheme.primary.copy(alpha = 0.3f)))
                    Column(Modifier.padding(start = 8.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        for (e in children) {
                            // Nesting is recursive: a child event can be another tool card, which
                            // renders its own children one level deeper, and the same store is
                            // passed down unchanged.
                            EventView(e, tree, depth = depth + 1, store = store)
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun ToolOutputBlock(result: ToolResultInfo?) {
    // This spinner covers the case where the card is expanded before any result has arrived.
    if (result == null) {
        CircularProgressIndicator(Modifier.size(13.dp), strokeWidth = 1.5.dp)
        return
    }
    val content = result.content
    if (content.isEmpty()) {
        Text("(空)", fontSize = 12.sp, fontFamily = monoFont, color = MaterialTheme.colorScheme.onSurfaceVariant)
        return
    }
    // showAll is per output block, so expanding one long output leaves the others truncated.
    var showAll by remember { mutableStateOf(false) }
    val limit = 3000
    // For example, a 5000-character output shows its first 3000 characters until the toggle is
    // tapped. An output of exactly 3000 characters is shown in full, and no toggle appears for it.
    val shown = if (showAll || content.length <= limit) content else content.take(limit)
    Column {
        Text(
            text = shown,
            fontSize = 12.sp,
            fontFamily = monoFont,
            color = if (result.isError) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface,
        )
        // The toggle appears only when the content is longer than the limit, and it switches
        // between showing everything and showing the truncated text.
        if (content.length > limit) {
            Text(
                if (showAll) "收起" else "展开全部输出",
                color = MaterialTheme.colorScheme.primary,
                fontSize = 12.sp,
                modifier = Modifier.clickable { showAll = !showAll }.padding(top = 4.dp),
            )
        }
    }
}

@Composable
fun ToolInputView(name: String, input: JsonElement) {
    when (val l = ToolSpec.inputLayout(name, input)) {
        is ToolInputLayout.Bash -> {
            // The description line is shown under the command only when it is non-empty.
            MonoBlock(l.command)
            if (l.description.isNotEmpty()) {
                Spacer(Modifier.height(4.dp))
                Text(l.description, style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
        is ToolInputLayout.DiffEdit -> DiffView(DiffModel.buildLines(l.oldText, l.newText, DiffMode.EDIT))
        is ToolInputLayout.DiffWrite -> DiffView(DiffModel.buildLines("", l.newText, DiffMode.WRITE))
        ToolInputLayout.TodoWrite -> TodoListView(ToolSpec.todos(input))
        is ToolInputLayout.TaskCreate -> Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // A created task is shown as a single row with its subject and description joined by a
            // middle dot.
            TodoRowDoing("${l.subject} · ${l.description}")
        }
        is ToolInputLayout.TaskUpdate -> TodoRowDoing("状态 ${l.status} · ${l.taskId}")
        is ToolInputLayout.TaskAgent -> Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // Agent calls show their description and subagent type as a caption, with the full
            // prompt below it in a mono block.
            Text("${l.description} · ${l.subagentType}", style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant)
            MonoBlock(l.prompt)
        }
        is ToolInputLayout.OneLine -> MonoBlock(l.text)
        // Any input without a dedicated layout falls back to key-sorted JSON.
        ToolInputLayout.RawJSON -> MonoBlock(prettyJson(input))
    }
}

@Composable private fun TodoRowDoing(text: String) {
    Text(text, style = MaterialTheme.typography.bodySmall)
}

/**
 * The caller's modifier is applied first, then the block is given full width, rounded corners, the
 * tertiary surface color and inner padding.
 */
@Composable
fun MonoBlock(text: String, modifier: Modifier = Modifier) {
    val colors = LocalExtraColors.current
    Text(
        text = text,
        fontSize = 12.sp,
        fontFamily = monoFont,
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(Radii.mono))
            .background(colors.surfaceTertiary)
            .padding(8.dp),
    )
}

/** 对象按 key 排序的格式化 JSON */
fun prettyJson(element: JsonElement): String {
    // The output is one line with no newlines. Object keys are sorted, so the same object always
    // prints the same way whatever its key order.
    return pretty(element)
}

/**
 * Objects are rendered recursively as "key": value pairs separated by ", ", and primitives use
 * toString, which quotes strings. For example, {"b":1,"a":[true,"x"]} becomes {"a": [true, "x"],
 * "b": 1}. The null fallback is never reached for a key taken from the object's own keys.
 */
private fun pretty(el: JsonElement): String = when (el) {
    is JsonObject -> el.keys.sorted().joinToString(", ", prefix = "{", postfix = "}") { k ->
        "\"$k\": ${pretty(el[k] ?: JsonPrimitive(null))}"
    }
    is JsonArray -> el.joinToString(", ", prefix = "[", postfix = "]") { pretty(it) }
    is JsonPrimitive -> el.toString()
    else -> el.toString()
}
