/*
 * Checks how ChatTree arranges a fixed event list: nesting child tool events under their parent
 * tool_use, keying tool results and answers by id, marking turn ends and user events, and grouping
 * tool runs into segments for simple mode.
 */
package com.veldetec.autodev.model

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ChatTreeTest {
    /**
     * The fixture places child seq 4 before its parent seq 8, and gives seq 14 a parent id that no
     * tool_use carries.
     */
    private val tree = ChatTree(listOf(
        ev(1, "user"),
        ev(2, "thinking"),
        ev(3, "tool_use", """{"id":"t1"}"""),
        ev(4, "tool_use", """{"id":"c1","parentToolUseId":"t2"}"""),  // before its parent
        ev(5, "tool_result", """{"id":"c1","parentToolUseId":"t1"}"""),
        ev(6, "tool_result", """{"id":"t1","content":"ok","isError":true,"images":["a.png",3]}"""),
        ev(7, "status", """{"state":"running"}"""),
        ev(8, "tool_use", """{"id":"t2"}"""),
        ev(9, "assistant"),
        ev(10, "thinking"),
        ev(11, "question", """{"id":"q1"}"""),
        ev(12, "answer", """{"id":"q1","answers":[{"question":"Q","value":"A"}]}"""),
        ev(13, "result"),
        ev(14, "tool_use", """{"id":"t3","parentToolUseId":"gone"}"""),
        ev(15, "status", """{"state":"interrupted"}"""),
        ev(16, "status", """{"state":"running"}"""),
    ))

    @Test fun childrenHangUnderKnownToolUsesAndResultsAnswersAreKeyed() {
        // Children are grouped under the parent's id wherever that parent appears; seq 14's
        // missing parent leaves it at the top level.
        assertEquals(mapOf("t2" to listOf(4), "t1" to listOf(5)), tree.childrenByParent.mapValues { (_, v) -> v.map { it.seq } })
        assertEquals((1..16).toList() - listOf(4, 5), tree.top.map { it.seq })
        // Non-string entries in images are dropped, so the 3 disappears.
        assertEquals(ToolResultInfo("ok", true, listOf("a.png")), tree.toolResults["t1"])
        // The child result c1 is keyed as well, not only the top-level result t1.
        assertEquals(setOf("c1", "t1"), tree.toolResults.keys)
        assertEquals(listOf("Q"), tree.answers["q1"]?.answers?.map { it.question })
    }

    @Test fun turnEndsOnResultErrorOrStoppedStatusAndUsersAreTopLevel() {
        assertTrue(tree.turnEnded(12)); assertTrue(tree.turnEnded(14)); assertFalse(tree.turnEnded(15))
        assertTrue(tree.hasUser(0)); assertFalse(tree.hasUser(1))
    }

    @Test fun simpleModeGroupsToolRunsIntoSegments() {
        // Ids are "e" plus the seq for single events and "s" plus the first seq for segments.
        assertEquals(listOf("e1", "s2", "e9", "e11", "e12", "s14", "e15"), tree.simpleTop.map { it.id })
        val seg = tree.simpleTop[1] as SimpleItem.Segment
        assertEquals(listOf(2, 3, 6, 8), seg.events.map { it.seq })
        // The segment counts its two tool_use events, seqs 3 and 8, and spans from ts 2000 to ts
        // 8000, 6000ms shown as "6.0s".
        assertEquals(SimpleSegmentStats(2, "6.0s"), tree.simpleSegmentStats(seg.events))
    }
}
