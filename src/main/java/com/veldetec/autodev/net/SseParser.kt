/*
 * Turns a Server-Sent Events stream into frames. Byte chunks are split into lines, and data lines
 * gather until a blank line emits one event. A line starting with a colon yields a comment frame
 * at once. State carries across calls until reset.
 */
package com.veldetec.autodev.net

class SseParser {
    sealed interface Frame {
        data class Event(val data: String) : Frame
        data object Comment : Frame
    }

    private var dataLines = mutableListOf<String>()
    private var byteBuf = ByteArray(0)

    val isBuffering: Boolean get() = dataLines.isNotEmpty() || byteBuf.isNotEmpty()

    fun feed(line: String): Frame? {
        if (line.startsWith(":")) return Frame.Comment
        if (line.isEmpty()) {
            if (dataLines.isEmpty()) return null
            val data = dataLines.joinToString("\n")
            dataLines = mutableListOf()
            return Frame.Event(data)
        }
        // Other fields, such as event: or id:, are ignored.
        if (line.startsWith("data:")) {
            // Strips "data:" and one leading space, so "data: x" gives "x".
            var v = line.drop(5)
            if (v.startsWith(" ")) v = v.drop(1)
            dataLines.add(v)
        }
        return null
    }

    fun feed(bytes: ByteArray): List<Frame> {
        val out = mutableListOf<Frame>()
        // A partial last line waits here for a later newline; splitting bytes before decoding
        // keeps multibyte UTF-8 characters whole.
        byteBuf += bytes
        while (true) {
            val idx = byteBuf.indexOf('\n'.code.toByte())
            if (idx < 0) break
            var end = idx
            // Drops a trailing CR so CRLF lines parse like LF lines.
            if (end > 0 && byteBuf[end - 1] == '\r'.code.toByte()) end -= 1
            val line = String(byteBuf.copyOfRange(0, end), Charsets.UTF_8)
            byteBuf = byteBuf.copyOfRange(idx + 1, byteBuf.size)
            feed(line)?.let { out.add(it) }
        }
        return out
    }

    fun reset() {
        dataLines = mutableListOf()
        byteBuf = ByteArray(0)
    }
}
