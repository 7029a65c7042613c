package com.veldetec.autodev.model

object DiffModel {
    const val DEFAULT_MAX_LINES = 50

    /**
     * WRITE lists every line of the new text as added; otherwise all old lines
     * are listed as removed, followed by all new lines as added.
     */
    fun buildLines(oldText: String, newText: String, mode: DiffMode): List<DiffLine> {
        val lines = mutableListOf<DiffLine>()
        if (mode == DiffMode.WRITE) {
            newText.split("\n").forEach { lines.add(DiffLine("+$it", DiffLine.Kind.ADD)) }
        } else {
            // No line matching is done. Empty or newline-terminated text still yields one empty
            // line, e.g. old "a\nb", new "c" gives "-a", "-b", "+c".
            oldText.split("\n").forEach { lines.add(DiffLine("-$it", DiffLine.Kind.DEL)) }
            newText.split("\n").forEach { lines.add(DiffLine("+$it", DiffLine.Kind.ADD)) }
        }
        return lines
    }
}
