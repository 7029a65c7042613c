/*
 * Converts a line of inline markdown into a styled AnnotatedString for chat text. parse checks a
 * shared cache first and, on a miss, hands the whole string to renderInline. renderInline walks a
 * half-open range, matches each opening marker with its closing marker, and recurses into the
 * enclosed range so nested styles stack on the builder (code spans are not recursed into). Every
 * style pushed onto the builder is popped before the scan moves past its closer, and a marker
 * without a valid close is emitted as literal text.
 */
package com.veldetec.autodev.ui.chat

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.sp

import com.veldetec.autodev.model.LruMap

/**
 * 段内 inline markdown(加粗 / 斜体 / 行内代码 / 链接 / 删除线)的轻量解析,产出 [AnnotatedString]。
 *
 * 解析结果被缓存在 [LruMap] 中(最多 300 项),key = text + codeBg + accent 的 hex,
 * 同一段文本不会被重复扫描。
 */
internal object InlineMarkdown {

    private val cache = LruMap<String, AnnotatedString>(300)

    fun parse(text: String, codeBg: Color, accent: Color): AnnotatedString {
        val key = "$text|${codeBg.value.toString(16)}|${accent.value.toString(16)}"
        // A hit returns the cached instance without scanning the text again.
        cache.get(key)?.let { return it }
        val builder = AnnotatedString.Builder()
        renderInline(builder, text, 0, text.length, codeBg, accent)
        return builder.toAnnotatedString().also { cache.put(key, it) }
    }

    /**
     * Appends text[from, to) to builder; every closing marker must lie before to, so a nested call
     * never styles past its parent's closer.
     */
    private fun renderInline(
        builder: AnnotatedString.Builder,
        text: String,
        from: Int,
        to: Int,
        codeBg: Color,
        accent: Color,
    ) {
        var i = from
        while (i < to) {
            val c = text[i]
            when {
                c == '`' -> {
                    val end = text.indexOf('`', i + 1)
                    // Code content is appended verbatim without recursion, so markers inside
                    // backticks stay literal; a missing close leaves the backtick as plain text.
                    if (end != -1 && end < to) {
                        builder.pushStyle(SpanStyle(fontFamily = FontFamily.Monospace, background = codeBg, color = accent, fontSize = 13.sp))
                        builder.append(text, i + 1, end)
                        builder.pop()
                        i = end + 1
                    } else {
                        builder.append(text, i, i + 1); i++
                    }
                }
                // Marker length is tested longest first, so "***x***" yields bold italic "x".
                c == '*' && i + 3 <= to && text.startsWith("***", i) -> {
                    val end = text.indexOf("***", i + 3)
                    if (end != -1 && end + 3 <= to) {
                        builder.pushStyle(SpanStyle(fontWeight = FontWeight.Bold))
                        builder.pushStyle(SpanStyle(fontStyle = FontStyle.Italic))
                        renderInline(builder, text, i + 3, end, codeBg, accent)
                        builder.pop(); builder.pop()
                        i = end + 3
                    } else {
                        builder.append(text, i, i + 1); i++
                    }
                }
                c == '*' && i + 2 <= to && text.startsWith("**", i) -> {
                    val end = text.indexOf("**", i + 2)
                    if (end != -1 && end + 2 <= to) {
                        builder.pushStyle(SpanStyle(fontWeight = FontWeight.Bold))
                        renderInline(builder, text, i + 2, end, codeBg, accent)
                        builder.pop()
                        i = end + 2
                    } else {
                        // An unmatched "**" is emitted whole so its second star is not reopened as
                        // an italic marker.
                        builder.append(text, i, i + 2); i += 2
                    }
                }
                c == '*' -> {
                    val end = text.indexOf(c, i + 1)
                    // end > i + 1 requires at least one character between the stars.
                    if (end != -1 && end < to && end > i + 1) {
                        builder.pushStyle(SpanStyle(fontStyle = FontStyle.Italic))
                        renderInline(builder, text, i + 1, end, codeBg, accent)
                        builder.pop()
                        i = end + 1
                    } else {
                        builder.append(text, i, i + 1); i++
                    }
                }
                // A lone '~' fails this test and is passed through by the plain-text branch.
                c == '~' && i + 1 < to && text[i + 1] == '~' -> {
                    val end = text.indexOf("~~", i + 2)
                    if (end != -1 && end + 2 <= to) {
                        builder.pushStyle(SpanStyle(textDecoration = TextDecoration.LineThrough))
                        renderInline(builder, text, i + 2, end, codeBg, accent)
                        builder.pop()
                        i = end + 2
                    } else {
                        builder.append(text, i, i + 2); i += 2
                    }
                }
                c == '[' -> {
                    val cb = text.indexOf(']', i + 1)
                    // A link needs '(' right after the first ']'; the URL runs to the first ')'
                    // after it.
                    if (cb != -1 && cb + 1 < to && text[cb + 1] == '(') {
                        val cp = text.indexOf(')', cb + 2)
                        val url = if (cp != -1 && cp < to) text.substring(cb + 2, cp) else null
                        // Only http or https URLs without whitespace become links; otherwise only
                        // '[' is emitted and scanning resumes inside the label.
                        if (url != null && (url.startsWith("https://") || url.startsWith("http://")) && url.none { it.isWhitespace() }) {
                            builder.pushStyle(SpanStyle(color = accent, textDecoration = TextDecoration.Underline))
                            // The URL is stored as a string annotation tagged "url" over the
                            // rendered label, which is itself parsed for nested markers.
                            builder.pushStringAnnotation("url", url)
                            renderInline(builder, text, i + 1, cb, codeBg, accent)
                            builder.pop(); builder.pop()
                            i = cp + 1
                        } else {
                            builder.append(text, i, i + 1); i++
                        }
                    } else {
                        builder.append(text, i, i + 1); i++
                    }
                }
                else -> {
                    // 普通字符批量推进
                    val stop = text.takeIf { i + 1 < to }?.let { t ->
                        t.indexOfAny(charArrayOf('`', '*', '~', '['), startIndex = i + 1, ignoreCase = false).takeIf { it != -1 && it < to } ?: to
                    } ?: to
                    builder.append(text, i, stop)
                    // The marker search starts at i + 1, so each pass consumes at least one
                    // character; for "ab*c" at i = 0 this appends "ab" and stops at 2.
                    i = stop
                }
            }
        }
    }
}
