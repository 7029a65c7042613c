/*
 * Turns Markdown text into a flat list of block elements, with a cache keyed by text in front of a
 * single line-by-line pass. parse checks the cache and otherwise runs parseBlocks, which walks the
 * lines while holding pending paragraph, list and table lines in three buffers. Each buffer is
 * emptied into the output by its flush helper when a line of another kind arrives, or at the end.
 * Quotes call parse on their stripped text, so nested blocks reuse the same path and cache.
 */
package com.veldetec.autodev.model

object MarkdownParser {

    // 按原始文本缓存解析结果，容量 200。
    private val cache = LruMap<String, List<MarkdownBlock>>(200)

    /** 带缓存的解析入口。 */
    fun parse(raw: String): List<MarkdownBlock> {
        // The whole raw string is the key, so repeated identical text returns the stored list
        // without parsing again.
        cache.get(raw)?.let { return it }
        val blocks = parseBlocks(raw)
        cache.put(raw, blocks)
        return blocks
    }

    // 逐行解析为块级元素，不经过缓存。
    private fun parseBlocks(raw: String): List<MarkdownBlock> {
        val out = mutableListOf<MarkdownBlock>()
        // Splitting only on \n leaves a trailing \r on CRLF lines, but trimming removes it before
        // every check that uses trimmed.
        val lines = raw.split("\n")
        val paragraph = mutableListOf<String>()
        val listBuffer = mutableListOf<MarkdownListItem>()
        val tableBuffer = mutableListOf<List<String>>()

        var i = 0
        while (i < lines.size) {
            val line = lines[i]
            val trimmed = line.trim()

            if (trimmed.startsWith("```") || trimmed.startsWith("~~~")) {
                flushAll(paragraph, out, listBuffer, tableBuffer)
                // The closing line must start with these same three characters after trimming, so
                // a ``` block is not closed by ~~~.
                val fence = trimmed.take(3)
                val lang = trimmed.drop(3).trim()
                val body = mutableListOf<String>()
                i++
                while (i < lines.size && !lines[i].trim().startsWith(fence)) {
                    body.add(lines[i]); i++
                }
                // Skips the closing fence; an unclosed fence takes every remaining line and pushes
                // i past the end, which ends the loop.
                i++
                out.add(MarkdownBlock.Code(lang, body.joinToString("\n")))
                continue
            }

            // Table rows are tested before blank lines, headings and lists, so any line with a
            // pipe, even "# a | b", is buffered as a row.
            if (trimmed.contains("|") && trimmed != "|") {
                flushParagraph(paragraph, out)
                flushList(listBuffer, out)
                tableBuffer.add(splitRow(trimmed))
                i++
                continue
            } else if (tableBuffer.isNotEmpty()) {
                // A line without a pipe ends the pending table before it is handled itself.
                flushTable(tableBuffer, out, paragraph)
            }

            if (trimmed.isEmpty()) {
                flushParagraph(paragraph, out)
                flushList(listBuffer, out)
                flushTable(tableBuffer, out, paragraph)
                i++
                continue
            }

            val heading = headingLine(trimmed)
            if (heading != null) {
                flushAll(paragraph, out, listBuffer, tableBuffer)
                out.add(MarkdownBlock.Heading(heading.first, heading.second))
                i++
                continue
            }

            if (isRule(trimmed)) {
                flushAll(paragraph, out, listBuffer, tableBuffer)
                out.add(MarkdownBlock.Rule)
                i++
                continue
            }

            if (trimmed.startsWith(">")) {
                flushAll(paragraph, out, listBuffer, tableBuffer)
                val quoteLines = mutableListOf<String>()
                while (i < lines.size) {
                    val t = lines[i].trim()
                    if (!t.startsWith(">")) break
                    // One space after > is stripped with the marker, so ">> x" becomes "> x" and
                    // parses as a nested quote.
                    quoteLines.add(if (t.startsWith("> ")) t.drop(2) else t.drop(1))
                    i++
                }
                out.add(MarkdownBlock.Quote(parse(quoteLines.joinToString("\n"))))
                continue
            }

            // Passes the untrimmed line because list depth comes from its leading whitespace.
            val item = listItemLine(line)
            if (item != null) {
                flushParagraph(paragraph, out)
                listBuffer.add(item)
                i++
                continue
            }

            // A plain line closes an open list rather than continuing the last item.
            if (listBuffer.isNotEmpty()) flushList(listBuffer, out)
            paragraph.add(trimmed); i++
        }

        flushAll(paragraph, out, listBuffer, tableBuffer)
        return out
    }

    private fun flushParagraph(paragraph: MutableList<String>, out: MutableList<MarkdownBlock>) {
        if (paragraph.isEmpty()) return
        out.add(MarkdownBlock.Paragraph(paragraph.joinToString("\n")))
        paragraph.clear()
    }

    private fun flushList(buffer: MutableList<MarkdownListItem>, out: MutableList<MarkdownBlock>) {
        if (buffer.isEmpty()) return
        out.add(MarkdownBlock.ListBlock(buffer.toList()))
        buffer.clear()
    }

    private fun flushTable(
        rows: MutableList<List<String>>,
        out: MutableList<MarkdownBlock>,
        paragraph: MutableList<String>,
    ) {
        if (rows.isEmpty()) return
        // A table needs a separator as its second row; rows[0] becomes the header and rows from
        // index 2 onward the body.
        if (rows.size >= 2 && isSeparatorRow(rows[1])) {
            out.add(MarkdownBlock.Table(rows[0], rows.drop(2)))
        } else {
            // Otherwise the rows are rejoined with " | " and emitted as one paragraph, without the
            // outer pipes that splitRow removed.
            paragraph.addAll(rows.map { it.joinToString(" | ") })
            flushParagraph(paragraph, out)
        }
        rows.clear()
    }

    private fun flushAll(
        paragraph: MutableList<String>,
        out: MutableList<MarkdownBlock>,
        listBuffer: MutableList<MarkdownListItem>,
        tableBuffer: MutableList<List<String>>,
    ) {
        // The paragraph goes first so a rejected table becomes its own paragraph instead of
        // merging with pending text.
        flushParagraph(paragraph, out)
        flushList(listBuffer, out)
        flushTable(tableBuffer, out, paragraph)
    }

    private fun headingLine(t: String): Pair<Int, String>? {
        if (!t.startsWith("#")) return null
        var level = 0
        // Counts the leading # characters; more than 6 returns null, so the line falls through to
        // the other checks.
        while (level < t.length && t[level] == '#') level++
        if (level > 6) return null
        val rest = t.drop(level)
        // A space is required after the hashes, so "#tag" and a lone "#" are not headings; "###
        // Title" gives (3, "Title").
        if (!rest.startsWith(" ")) return null
        val text = rest.dropWhile { it == ' ' }
        return level to text
    }

    private fun isRule(t: String): Boolean {
        // Mixed markers count, so "-*-" is a rule, and an empty string fails the count of three.
        // This runs before the list check, so "* * *" is a rule, not an item.
        return t.all { it == '*' || it == '-' || it == '_' || it == ' ' } && t.count { it != ' ' } >= 3
    }

    /**
     * One to nine digits followed by . or ); the match length is the marker length, so "12." gives
     * 3.
     */
    private val orderedMarker = Regex("^\\d{1,9}[.)]")

    private fun splitRow(t0: String): List<String> {
        var t = t0
        // "| a | b |" loses one pipe at each end and splits into ["a", "b"].
        if (t.startsWith("|")) t = t.drop(1)
        if (t.endsWith("|")) t = t.dropLast(1)
        return t.split("|").map(String::trim)
    }

    private fun isSeparatorRow(cells: List<String>): Boolean {
        if (cells.isEmpty()) return false
        return cells.all { c ->
            val dashes = c.removePrefix(":").removeSuffix(":")
            dashes.isNotEmpty() && dashes.all { it == '-' }
        }
    }

    /**
     * 处理列表项（有序 / 无序 + 任务列表）。
     * 支持：
     * - 无序列表：`- item`、`* item`、`+ item`
     * - 有序列表：`1. item`、`1) item`
     * - 任务列表：`- [ ] todo`、`- [x] done`
     */
    private fun listItemLine(line: String): MarkdownListItem? {
        var indentSize = 0
        var indentChars = 0
        // Tabs add 4 and spaces add 1 to indentSize, while indentChars counts the characters to
        // drop; the loop stops at the first other character.
        for (c in line) {
            when (c) {
                '\t' -> { indentSize += 4; indentChars++ }
                ' ' -> { indentSize += 1; indentChars++ }
            }
            if (c != ' ' && c != '\t') break
        }
        val afterIndent = line.drop(indentChars)

        val (markerLen, ordered) = when {
            afterIndent.startsWith("-") ||
                    afterIndent.startsWith("*") ||
                    afterIndent.startsWith("+") -> 1 to false
            else -> {
                // A line that starts with neither a bullet nor a number is not a list item.
                val result = orderedMarker.find(afterIndent) ?: return null
                result.value.length to true
            }
        }
        val afterMarker = afterIndent.drop(markerLen)
        // 无序/有序标志后必须跟空白，避免匹配 "-foo"
        if (afterMarker.firstOrNull() != ' ' && afterMarker.firstOrNull() != '\t') return null
        val body = afterMarker.dropWhile { it == ' ' || it == '\t' }

        // 任务列表检测
        val (done, content) = when {
            // A space after the bracket is required; items without a checkbox get done = null.
            body.startsWith("[ ] ") -> false to body.drop(4)
            body.startsWith("[x] ") -> true to body.drop(4)
            body.startsWith("[X] ") -> true to body.drop(4)
            else -> null to body
        }

        // Depth is half the indent width, capped at 3: four spaces or one tab give 2, and eight
        // spaces give 3.
        return MarkdownListItem(
            minOf(3, indentSize / 2),
            content,
            done,
            ordered,
        )
    }
}
