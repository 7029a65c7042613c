/*
 * Renders chat Markdown as Compose UI. MarkdownView parses the raw text into blocks with
 * MarkdownParser, and MarkdownBlocksView lays them out in a spaced column, choosing a layout for
 * each block kind and recursing for quotes. Paragraphs, headings and list items pass through
 * parseInline, which caches the InlineMarkdown output per text and colours, and then through
 * LinkText. LinkText keeps the latest text layout so that a tap can be mapped to a character
 * offset and a "url" annotation. One link callback flows down the tree; tables take none and show
 * their cells as plain strings.
 */
package com.veldetec.autodev.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.veldetec.autodev.model.MarkdownBlock
import com.veldetec.autodev.model.MarkdownParser
import com.veldetec.autodev.ui.shared.launchInAppBrowser
import com.veldetec.autodev.ui.theme.ExtraColors
import com.veldetec.autodev.ui.theme.LocalExtraColors
import com.veldetec.autodev.ui.theme.Radii
import com.veldetec.autodev.ui.theme.monoFont

/**
 * 聊天文本的 Markdown 渲染。
 *
 * 块级结构由 [MarkdownParser] 解析；内联样式由 [InlineMarkdown] 渲染成
 * [androidx.compose.ui.text.AnnotatedString]。链接以 "url" 字符串注解标记，
 * 点击时交给 [onLink] 回调。
 *
 * @param onLink 链接点击回调，为 null 时使用 [launchInAppBrowser] 在应用内打开。
 */
@Composable
fun MarkdownView(
    raw: String,
    modifier: Modifier = Modifier,
    onLink: ((String) -> Unit)? = null,
) {
    val context = LocalContext.current
    // The fallback lambda is remembered without keys, so it keeps one identity across
    // recompositions; LinkText keys pointerInput on this callback, and a fresh lambda on each pass
    // would restart the tap detector.
    val link = onLink ?: remember { { url: String -> context.launchInAppBrowser(url) } }
    // Parsing is keyed only on raw, so recompositions with the same string reuse the block list,
    // while any change to raw reparses the whole text.
    val blocks = remember(raw) { MarkdownParser.parse(raw) }
    MarkdownBlocksView(blocks, modifier, link)
}

@Composable
private fun MarkdownBlocksView(
    blocks: List<MarkdownBlock>,
    modifier: Modifier = Modifier,
    onLink: (String) -> Unit,
) {
    // The colours are read once here and passed down because parseInline uses them as cache keys.
    val extra = LocalExtraColors.current
    val accent = MaterialTheme.colorScheme.primary
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        blocks.forEach { block ->
            when (block) {
                is MarkdownBlock.Paragraph -> InlineText(block.text, extra, accent, onLink)
                is MarkdownBlock.Heading -> {
                    val style = parseInline(block.text, extra, accent)
                    val typo = MaterialTheme.typography
                    // For example, level 2 maps to titleMedium, and level 4 or any other value
                    // falls back to bodyMedium.
                    val ts = when (block.level) {
                        1 -> typo.titleLarge
                        2 -> typo.titleMedium
                        3 -> typo.titleSmall
                        else -> typo.bodyMedium
                    }
                    // Levels 1 and 2 get Bold and every other level gets SemiBold, so a level 3
                    // heading is titleSmall at SemiBold.
                    LinkText(style, ts, if (block.level <= 2) FontWeight.Bold else FontWeight.SemiBold, onLink)
                }
                is MarkdownBlock.Code -> Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(Radii.code))
                        .background(extra.surfaceSecondary)
                        .padding(8.dp),
                    verticalArrangement = Arrangement.Top,
                ) {
                    // An empty lang means the fence named no language, so neither the label nor
                    // its 4dp gap is shown.
                    if (block.lang.isNotEmpty()) {
                        Text(
                            text = block.lang,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 11.sp,
                            fontFamily = monoFont,
                        )
                        Spacer(Modifier.height(4.dp))
                    }
                    // horizontalScroll measures its child with unbounded width, so code lines keep
                    // their line breaks and wide lines scroll sideways instead of wrapping.
                    Column(modifier = Modifier.horizontalScroll(rememberScrollState())) {
                        Text(
                            text = block.content,
                            fontFamily = monoFont,
                            fontSize = 12.sp,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
                is MarkdownBlock.ListBlock -> MarkdownListView(block, onLink)
                is MarkdownBlock.Table -> MarkdownTableView(block)
                is MarkdownBlock.Quote -> Row(
                    modifier = Modifier.height(IntrinsicSize.Min),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The bar can stretch alongside the quoted blocks only because the Row's
                    // height is set to IntrinsicSize.Min, which gives fillMaxHeight a bounded
                    // height to fill.
                    Spacer(
                        Modifier
                            .width(2.dp)
                            .fillMaxHeight()
                            .background(MaterialTheme.colorScheme.outline.copy(alpha = 0.5f)),
                    )
                    // Each nested quote recurses with another 8dp indent and its own bar.
                    MarkdownBlocksView(
                        block.blocks,
                        Modifier.padding(start = 8.dp),
                        onLink,
                    )
                }
                // Rule is matched by equality rather than with is, since it carries no data.
                MarkdownBlock.Rule -> Spacer(
                    Modifier.fillMaxWidth().height(0.5.dp)
                        .background(MaterialTheme.colorScheme.outline.copy(alpha = 0.5f)),
                )
            }
        }
    }
}

/** 段落：把内联 Markdown 解析后交给 [LinkText]。 */
@Composable
private fun InlineText(
    text: String,
    extra: ExtraColors,
    accent: Color,
    onLink: (String) -> Unit,
) {
    val annotated = parseInline(text, extra, accent)
    LinkText(annotated, MaterialTheme.typography.bodyMedium, onLink = onLink)
}

/**
 * 用 Text 的 onTextLayout 拿到布局结果，点击时用 getOffsetForPosition
 * 命中 "url" 字符串注解，并把链接交给 onLink。
 */
@Composable
private fun LinkText(
    annotated: AnnotatedString,
    style: TextStyle,
    weight: FontWeight? = null,
    onLink: (String) -> Unit,
) {
    // onTextLayout fills this state; until the first layout it is null, and taps are ignored.
    var layout by remember { mutableStateOf<TextLayoutResult?>(null) }
    val merged = if (weight != null) style.copy(fontWeight = weight) else style
    Text(
        text = annotated,
        modifier = Modifier.pointerInput(annotated, onLink) {
            detectTapGestures { pos ->
                val lay = layout ?: return@detectTapGestures
                // A tap past the last character can return an offset equal to the length, so it is
                // clamped. For length 10, an offset of 10 becomes 9; empty text clamps to 0.
                val offset = lay.getOffsetForPosition(pos).coerceIn(
                    0,
                    (annotated.length - 1).coerceAtLeast(0),
                )
                // A zero-width query at the offset returns the url annotations whose range covers
                // that character; if several overlap, the first one is used.
                val hit = annotated.getStringAnnotations("url", offset, offset)
                val url = hit.firstOrNull()?.item ?: return@detectTapGestures
                onLink(url)
            }
        },
        onTextLayout = { layout = it },
        style = merged,
    )
}

/**
 * The cache is keyed on the text and on both colours, so a theme change rebuilds the styled string
 * while ordinary recompositions reuse it.
 */
@Composable
private fun parseInline(text: String, extra: ExtraColors, accent: Color): AnnotatedString =
    remember(text, extra, accent) {
        InlineMarkdown.parse(text, extra.surfaceSecondary, accent)
    }

@Composable
private fun MarkdownListView(block: MarkdownBlock.ListBlock, onLink: (String) -> Unit) {
    val extra = LocalExtraColors.current
    val accent = MaterialTheme.colorScheme.primary
    Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
        // The counters map each level to its last ordered number and are rebuilt on every
        // composition. Ordered items at one level keep counting, and deeper levels are dropped so
        // that a later nested run restarts. For example, ordered items at levels 0, 1, 1, 0, 1 are
        // numbered 1., 1., 2., 2., 1.
        val counters = mutableMapOf<Int, Int>()
        block.items.forEach { it ->
            val bullet = if (it.ordered) {
                val n = (counters[it.level] ?: 0) + 1
                counters[it.level] = n
                // 清掉比当前层级更深的计数
                counters.keys.filter { k -> k > it.level }.forEach { k -> counters.remove(k) }
                "$n."
            } else {
                // Unordered bullets depend on depth: level 0 is •, level 1 is ◦, and level 2 or
                // deeper is ▪.
                when (it.level) {
                    0 -> "•"
                    1 -> "◦"
                    else -> "▪"
                }
            }
            // The indent is 12dp per level, so a level 2 item starts 24dp in.
            Row(
                modifier = Modifier.padding(start = (it.level * 12).dp),
                verticalAlignment = Alignment.Top,
            ) {
                Text(
                    text = "$bullet ",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // 任务列表项：checked 非 null 时渲染 ☑/☐ 前缀
                if (it.checked != null) {
                    // true shows ☑ in the success colour and false shows ☐ in the muted colour;
                    // null was already excluded, so no box is drawn for plain items.
                    val box = if (it.checked == true) "☑ " else "☐ "
                    val color = if (it.checked == true) extra.success else MaterialTheme.colorScheme.onSurfaceVariant
                    Text(
                        text = box,
                        color = color,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                LinkText(parseInline(it.text, extra, accent), MaterialTheme.typography.bodyMedium, onLink = onLink)
            }
        }
    }
}

@Composable
private fun MarkdownTableView(table: MarkdownBlock.Table) {
    // Widths are split within each row, because every cell has weight 1. A row with two cells
    // gives each one half of the width, whatever the header's count; cells beyond three lines are
    // cut off.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(6.dp))
            .background(extraBg())
            .padding(6.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        Row(modifier = Modifier.fillMaxWidth()) {
            table.header.forEach { cell ->
                Text(
                    text = cell,
                    modifier = Modifier.weight(1f).padding(2.dp),
                    style = MaterialTheme.typography.bodySmall,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 3,
                )
            }
        }
        // Rows are drawn in the order the parser returned them, under a single header row drawn in
        // SemiBold.
        table.rows.forEach { cells ->
            Row(modifier = Modifier.fillMaxWidth()) {
                cells.forEach { cell ->
                    Text(
                        text = cell,
                        modifier = Modifier.weight(1f).padding(2.dp),
                        style = MaterialTheme.typography.bodySmall,
                        maxLines = 3,
                    )
                }
            }
        }
    }
}

/**
 * This is the same surfaceSecondary colour that code blocks use, so tables and code share one
 * background.
 */
@Composable
private fun extraBg(): Color = LocalExtraColors.current.surfaceSecondary
