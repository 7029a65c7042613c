/*
 * Checks SessionEventCache on a temporary folder: appending, loading, rewriting, pruning and
 * removing per-project session files, and tailWindow, which trims an event list to its last user
 * turns.
 */
package com.veldetec.autodev.model

import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class SessionEventCacheTest {
    @get:Rule val dir = TemporaryFolder()

    @Test fun appendLoadRewriteRemoveAndPruneRoundTrip() = runBlocking {
        val cache = SessionEventCache(dir.root)
        val (a, b, c) = listOf(ev(1, "user", """{"text":"hi","images":["x"]}"""), ev(2), ev(3, "result"))
        // Loading a session that has no file yet gives an empty list.
        assertEquals(emptyList<ChatEvent>(), cache.load("p", "s"))
        cache.append("p", "s", a); cache.append("p", "s", b)
        // A broken line and a blank line are written straight into the session's file between
        // appends; load skips both and keeps the rest.
        File(dir.root, "SessionCache/p/s.jsonl").appendText("{broken\n\n")
        cache.append("p", "s", c)
        assertEquals(listOf(a, b, c), cache.load("p", "s"))
        cache.rewrite("p", "s", listOf(c))
        assertEquals(listOf(c), cache.load("p", "s"))
        cache.append("p", "t", a)
        // Pruning keeps only the listed sessions of project p, so session s is deleted.
        cache.prune("p", setOf("t"))
        assertEquals(emptyList<ChatEvent>(), cache.load("p", "s"))
        // remove reports whether a file was there, so a second call returns false.
        assertTrue(cache.remove("p", "t")); assertFalse(cache.remove("p", "t"))
    }

    @Test fun tailWindowKeepsLastTurnsWithTheirCheckpoints() {
        val events = listOf(ev(0, "status"), ev(1, "user"), ev(2), ev(3, "checkpoint"), ev(4, "user"), ev(5),
            ev(6, "user", """{"autoCompact":true}"""), ev(7, "user"))
        // Two turns start at users 4 and 7, since the autoCompact user 6 does not count, and the
        // checkpoint 3 just before them is pulled in.
        assertEquals((3..7).toList(), SessionEventCache.tailWindow(events, 2).map { it.seq })
        // By default the window here starts at the first user, dropping only the leading status.
        assertEquals((1..7).toList(), SessionEventCache.tailWindow(events).map { it.seq })
        val noUser = events.take(1)
        // With no user event the same list instance comes back.
        assertSame(noUser, SessionEventCache.tailWindow(noUser))
    }
}
