/*
 * Checks MarkdownParser on small inputs built by joining lines with newlines: heading rules,
 * fenced code, pipe tables, list items with level, order and task box, horizontal rules and nested
 * quotes. Each test compares the whole block list, so block order and the merging of consecutive
 * plain lines into one paragraph are checked as well.
 */
package com.veldetec.autodev.model

import com.veldetec.autodev.model.MarkdownBlock.Code
import com.veldetec.autodev.model.MarkdownBlock.Heading
import com.veldetec.autodev.model.MarkdownBlock.ListBlock
import com.veldetec.autodev.model.MarkdownBlock.Paragraph
import com.veldetec.autodev.model.MarkdownBlock.Quote
import com.veldetec.autodev.model.MarkdownBlock.Rule
import com.veldetec.autodev.model.MarkdownBlock.Table
import org.junit.Assert.assertEquals
import org.junit.Test

class MarkdownParserTest {
    private fun parse(vararg lines: String) = MarkdownParser.parse(lines.joinToString("\n"))

    @Test fun headingsNeedOneToSixHashesAndASpace() {
        // Extra spaces after the hashes are trimmed; seven hashes or no space leave plain text,
        // and the two lines merge into one paragraph.
        assertEquals(
            listOf(Heading(6, "Six"), Paragraph("####### seven\n#tag")),
            parse("######   Six", "####### seven", "#tag"),
        )
    }

    @Test fun fenceKeepsItsBodyRawUntilTheSameFenceCloses() {
        // Inside the backtick fence a "~~~" line is body text; the later "~~~" fence never closes
        // and runs to the end with an empty language.
        assertEquals(
            listOf(Code("kotlin", "| a | b |\n# not heading\n~~~"), Paragraph("after"), Code("", "- x")),
            parse("```kotlin", "| a | b |", "# not heading", "~~~", "```", "after", "~~~", "- x"),
        )
    }

    @Test fun pipeRowsBecomeATableOnlyWithASeparatorSecond() {
        assertEquals(
            listOf(Table(listOf("a", "b"), listOf(listOf("1", "2"))), Paragraph("text")),
            parse("| a | b |", "|-|:-:|", "|1|2|", "text"),
        )
        // without a separator (":" alone is none) the rows fall back to a paragraph of rejoined cells
        assertEquals(
            listOf(Paragraph("intro"), Paragraph("a | b\n: | -"), Paragraph("tail")),
            parse("intro", "|a|b|", ": | -", "", "tail"),
        )
    }

    @Test fun listItemsCarryLevelOrderAndTaskBox() {
        // Two spaces give level 1, a tab level 2 and eight spaces level 3; "[X]" counts as
        // checked, and "10. [x]" with nothing after the box keeps "[x]" as text.
        val blocks = parse("- plain", "  * [ ] todo", "\t+ [X] done", "        1) deep", "10. [x]", "-dash")
        assertEquals(
            listOf(
                ListBlock(listOf(
                    MarkdownListItem(0, "plain", null, false),
                    MarkdownListItem(1, "todo", false, false),
                    MarkdownListItem(2, "done", true, false),
                    MarkdownListItem(3, "deep", null, true),
                    MarkdownListItem(0, "[x]", null, true),
                )),
                Paragraph("-dash"),
            ),
            blocks,
        )
    }

    @Test fun rulesWinOverListMarkersAndQuotesNest() {
        // Spaced "- - -" is a rule rather than a list item; a bare ">" stays inside the quote and
        // ">>" opens a nested quote.
        assertEquals(
            listOf(Paragraph("p"), Rule, Rule, Rule, Quote(listOf(Paragraph("q"), Quote(listOf(Paragraph("inner"))))), Paragraph("out")),
            parse("p", "---", "- - -", "***", "> q", ">", ">> inner", "out"),
        )
    }
}
