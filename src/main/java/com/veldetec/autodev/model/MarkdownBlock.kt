package com.veldetec.autodev.model

/** [MarkdownParser] 的块级输出。 */
sealed interface MarkdownBlock {
    data class Paragraph(val text: String) : MarkdownBlock
    data class Heading(val level: Int, val text: String) : MarkdownBlock
    data class Code(val lang: String, val content: String) : MarkdownBlock
    data class Quote(val blocks: List<MarkdownBlock>) : MarkdownBlock
    data class ListBlock(val items: List<MarkdownListItem>) : MarkdownBlock
    data class Table(val header: List<String>, val rows: List<List<String>>) : MarkdownBlock
    data object Rule : MarkdownBlock
}

/** 列表中的一行；checked 为 null 表示非任务项。 */
data class MarkdownListItem(val level: Int, val text: String, val checked: Boolean?, val ordered: Boolean)
