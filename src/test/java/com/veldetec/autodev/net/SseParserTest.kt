/*
 * Checks SseParser line by line and byte by byte: data lines build an event, a blank line ends it,
 * comment lines come out at once, and byte input keeps partial lines and split UTF-8 characters
 * until a newline completes them.
 */
package com.veldetec.autodev.net

import com.veldetec.autodev.net.SseParser.Frame
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SseParserTest {
    @Test fun linesBuildEventsAndCommentsPassThrough() {
        val p = SseParser()
        // A blank line with nothing buffered yields no frame.
        assertNull(p.feed(""))
        assertNull(p.feed("event: message"))
        assertNull(p.feed("data: a"))
        // A comment is reported at once and leaves the buffered data in place.
        assertEquals(Frame.Comment, p.feed(": ping"))
        assertNull(p.feed("data:b"))
        // Only one space after the colon is stripped, so " c" keeps its other space.
        assertNull(p.feed("data:  c"))
        // The data lines are joined with newlines; the event line adds nothing to the frame.
        assertEquals(Frame.Event("a\nb\n c"), p.feed(""))
        assertFalse(p.isBuffering)
    }

    @Test fun bytesSplitAtNewlinesKeepingPartialLinesAndUtf8() {
        val p = SseParser()
        val raw = "data: 你好\r\n\r\ndata: x\n\ndata: tail".toByteArray()
        val cut = 8 // inside the three bytes of 你
        // The incomplete character is held back, so the first slice yields no frames.
        assertEquals(emptyList<Frame>(), p.feed(raw.copyOfRange(0, cut)))
        assertTrue(p.isBuffering)
        // A CRLF line ending works like LF; "data: tail" has no newline yet and stays buffered.
        assertEquals(listOf(Frame.Event("你好"), Frame.Event("x")), p.feed(raw.copyOfRange(cut, raw.size)))
        assertTrue(p.isBuffering)
        // reset drops the buffered partial line.
        p.reset()
        assertFalse(p.isBuffering)
        assertEquals(listOf(Frame.Event("new")), p.feed("data: new\n\n".toByteArray()))
    }
}
