/*
 * Drives ChatStreamModel on a TestScope whose virtual clock is also the model's time source, so
 * advanceTimeBy and advanceUntilIdle decide exactly when staged, replayed or snapshot batches are
 * merged into events. The tests cover streaming batch timing, partial accumulation and echo
 * settlement, rewind truncation, replay buffering, snapshot comparison after hydrate, tail mode
 * and prepending older pages. Each test reads the model through events, tree, partial,
 * pendingSends and lastMaxSeq, and counts onReplayReplaced calls in replaced.
 */
package com.veldetec.autodev.model

import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.advanceUntilIdle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

@OptIn(ExperimentalCoroutinesApi::class)
class ChatStreamModelTest {
    private val scope = TestScope()
    /**
     * The clock lambda reads the scheduler's currentTime, so the model's gap checks and its
     * delayed flushes measure the same virtual milliseconds.
     */
    private val m = ChatStreamModel(scope) { scope.testScheduler.currentTime }
    private var replaced = 0
    /**
     * A getter, so every read maps the current events list rather than a copy taken at
     * construction.
     */
    private val seqs get() = m.events.map { it.seq }

    /**
     * Hooked once per test instance; replaced is never reset, so later assertions in a test count
     * calls from all its phases.
     */
    init { m.onReplayReplaced = { replaced++ } }

    @Test fun streamingBatchesQuickEventsPassesQuietOnesAndDropsSeenSeqs() {
        var flushed = 0
        m.onFlushed = { flushed++ }
        m.ingest(ev(1))                       // first event on an empty list is buffered
        // Seq 2 arrives 100ms later, under the quiet gap, so it joins the staged batch and nothing
        // is visible yet.
        scope.advanceTimeBy(100); m.ingest(ev(2))
        assertTrue(m.isStaging); assertEquals(emptyList<Int>(), seqs)
        scope.advanceUntilIdle()              // 150ms quiet flushes the batch
        assertEquals(listOf(1, 2), seqs); assertEquals(1, flushed)
        m.ingest(ev(2)); m.ingest(ev(1))      // seq <= lastMaxSeq: dropped
        scope.advanceTimeBy(500); m.ingest(ev(3))
        assertEquals(listOf(1, 2, 3), seqs)   // after a 400ms gap it goes straight in
        // Seq 3 landed at 750ms virtual time; seqs 4 to 14 follow every 100ms, so seq 14 arrives
        // at 1850ms, a full second after seq 4.
        for (s in 4..14) { scope.advanceTimeBy(100); m.ingest(ev(s)) }
        // never 150ms quiet: the 1s cap merges the batch at once, without onFlushed
        assertEquals((1..14).toList(), seqs); assertFalse(m.isStaging); assertEquals(1, flushed)
    }

    @Test fun partialsAccumulatePerTypeAndUserEventsSettleEchoes() {
        m.ingest(ev(0, "partial", """{"ptype":"text","text":"Hel"}"""))
        // No ptype, so the text is appended to the current TEXT partial: "Hel" + "lo".
        m.ingest(ev(0, "partial", """{"text":"lo"}"""))
        assertEquals(PartialState(PartialType.TEXT, "Hello", null), m.partial)
        // A different ptype starts a fresh partial instead of appending to the TEXT one.
        m.ingest(ev(0, "partial", """{"ptype":"tool_input","text":"{","toolName":"Bash"}"""))
        assertEquals(PartialState(PartialType.TOOL_INPUT, "{", "Bash"), m.partial)
        // Three echoes are queued in order; the rollback removes the third, the newest one with
        // the same text and attachments.
        m.echoSend("hi", emptyList()); m.echoSend("hi", listOf("a.png")); m.echoSend("hi", emptyList())
        m.rollbackSend("hi", emptyList())     // newest matching echo goes
        assertEquals(listOf(PendingSend("hi", emptyList()), PendingSend("hi", listOf("a.png"))), m.pendingSends)
        // Settlement compares only the user text before the appended file note, so the first "hi"
        // echo goes even though the second also matches; the user event clears the partial too.
        m.ingest(ev(1, "user", """{"text":"hi\n(已上传文件: a.txt)"}"""))  // oldest echo with the shown text goes
        assertEquals(listOf(PendingSend("hi", listOf("a.png"))), m.pendingSends)
        assertNull(m.partial)
        // An autoCompact user event settles no echo, so one pending send remains.
        m.ingest(ev(2, "user", """{"text":"hi","autoCompact":true}"""))
        assertEquals(1, m.pendingSends.size)
    }

    @Test fun rewindTruncatesToKeepSeqAndLowersLastMaxSeq() {
        (1..5).forEach { m.ingest(ev(it)) }
        scope.advanceUntilIdle()
        assertEquals(5, m.tree.top.size)
        // Seq 6 is only staged at this point, not yet in events.
        m.ingest(ev(6)); assertTrue(m.isStaging)   // still waiting for the batch flush: cut too
        m.ingest(ev(0, "partial", """{"text":"x"}"""))
        // The rewind at seq 4 keeps seqs up to 2, drops 3, 4, 5 and the staged 6, then adds itself
        // as seq 4 and clears the partial.
        m.ingest(ev(4, "rewind", """{"keepSeq":2}"""))
        assertEquals(listOf(1, 2, 4), seqs); assertEquals(listOf(1, 2, 4), m.tree.top.map { it.seq })
        assertNull(m.partial); assertEquals(4, m.lastMaxSeq)
        // Seq 3 is at or below the new lastMaxSeq of 4 and is dropped; seq 5 is newer and is kept.
        m.ingest(ev(3)); m.ingest(ev(5))
        scope.advanceUntilIdle()
        assertEquals(listOf(1, 2, 4, 5), seqs)
    }

    @Test fun replayBuffersUntilOneSecondQuietOrTheTenSecondCap() {
        m.expectReplay()
        // Seq 2 arrives at 500ms, so one second of quiet is reached at 1500ms.
        m.ingest(ev(1)); scope.advanceTimeBy(500); m.ingest(ev(2))
        scope.advanceTimeBy(999)
        assertEquals(emptyList<Int>(), seqs)
        // The clock moves from 1499ms to 1501ms, past the quiet second, and the buffered replay is
        // installed with one onReplayReplaced call.
        scope.advanceTimeBy(2)
        assertEquals(listOf(1, 2), seqs); assertEquals(1, replaced)
        m.expectReplay()                      // events exist: not registered, so this goes straight in
        scope.advanceTimeBy(500); m.ingest(ev(3))
        assertEquals(listOf(1, 2, 3), seqs)

        m.reset(); m.expectReplay()
        // Events every 900ms never leave a one-second gap, so only the ten-second cap can release
        // them; replaced still reads 1 afterwards, so this replay ends without another call.
        for (s in 1..13) { m.ingest(ev(s)); scope.advanceTimeBy(900) }
        assertEquals((1..13).toList(), seqs); assertEquals(1, replaced)
    }

    @Test fun snapshotAfterHydrateAppendsOnMatchingPrefixElseReplaces() {
        // Hydrating sets lastMaxSeq to the highest hydrated seq, 2 here.
        m.hydrate(listOf(ev(1, "user"), ev(2)))
        assertEquals(2, m.lastMaxSeq)
        // Incoming events after hydrate form a snapshot; seqs 1 and 2 match the hydrated prefix,
        // so only seq 3 is new.
        m.ingest(ev(1, "user")); m.ingest(ev(2)); m.ingest(ev(3, "result"))
        // At 349ms of quiet the snapshot is still held back.
        scope.advanceTimeBy(349); assertEquals(listOf(1, 2), seqs)
        scope.advanceUntilIdle()
        assertEquals(listOf(1, 2, 3), seqs); assertEquals(1, replaced); assertEquals(3, m.lastMaxSeq)

        m.reset(); m.hydrate(listOf(ev(1, "user"), ev(2), ev(3)))
        // Seq 2 differs in kind from the hydrated one, so the snapshot replaces the whole list,
        // dropping hydrated seq 3.
        m.ingest(ev(1, "user")); m.ingest(ev(2, "error"))
        scope.advanceUntilIdle()
        assertEquals(listOf("user", "error"), m.events.map { it.kind }); assertEquals(2, replaced)

        m.reset(); m.hydrate(listOf(ev(1)))
        // A snapshot identical to the hydrated list changes nothing and makes no onReplayReplaced
        // call.
        m.ingest(ev(1)); scope.advanceUntilIdle()
        assertEquals(listOf(1), seqs); assertEquals(2, replaced)

        m.reset(); m.hydrate(listOf(ev(1)))
        m.finishReplay()                      // nothing buffered: the snapshot phase still ends
        m.ingest(ev(1, "user")); scope.advanceUntilIdle()  // checked against lastMaxSeq again: dropped
        assertEquals(listOf("assistant"), m.events.map { it.kind }); assertEquals(2, replaced)
    }

    @Test fun tailModeTakesOnlyNewerSeqsAndResolvesARewind() {
        m.tailMode = true
        // Tail mode starts from a hydrated window whose top seq is 10.
        m.hydrate((1..10).map { ev(it) })
        // Seq 9 was already seen, the second 11 is a duplicate and 0 is not newer, so only one seq
        // 11 is added.
        listOf(9, 11, 11, 0).forEach { m.ingest(ev(it, "status")) }
        scope.advanceUntilIdle()
        assertEquals((1..11).toList(), seqs); assertEquals(11, m.lastMaxSeq)

        var resync = -1
        m.onRewindResync = { resync = it }
        m.reset(); m.tailMode = true
        m.hydrate((1..10).map { ev(it) })
        // Seqs 8 and 9 are not newer than 10 and are dropped; the rewind to keepSeq 7 leaves
        // hydrated seqs 8 and 9 in place and reports its own seq, 11, to onRewindResync.
        m.ingest(ev(8)); m.ingest(ev(9)); m.ingest(ev(11, "rewind", """{"keepSeq":7}""")); m.ingest(ev(12))
        scope.advanceUntilIdle()
        assertEquals((1..9).toList() + listOf(11, 12), seqs)
        assertEquals(11, resync); assertEquals(12, m.lastMaxSeq)
    }

    @Test fun prependTakesOlderUnseenSeqsAndResetDropsPendingFlush() {
        // An empty model has nothing to prepend to, so the page is ignored.
        assertEquals(emptyList<ChatEvent>(), m.prependPage(listOf(ev(1))))
        m.ingest(ev(5)); m.ingest(ev(6)); scope.advanceUntilIdle()
        // Only seqs above 0, below the oldest held seq 5 and not yet seen are taken: 3 and 1 once
        // each, returned in ascending order, while 0, 5, the second 3 and 7 are skipped.
        val added = m.prependPage(listOf(ev(3), ev(0), ev(5), ev(1), ev(3), ev(7)))
        assertEquals(listOf(1, 3), added.map { it.seq }); assertEquals(listOf(1, 3, 5, 6), seqs)

        // The second reset cancels the flush scheduled by ingesting seq 1, so advanceUntilIdle
        // adds nothing.
        m.reset(); m.ingest(ev(1)); m.reset()
        scope.advanceUntilIdle()
        assertEquals(emptyList<Int>(), seqs); assertEquals(0, m.lastMaxSeq)
    }
}
