/*
 * Checks how the event payload parser turns an event's kind and JSON data into typed payloads:
 * entries missing their key fields are dropped, wrongly typed values become null or are filtered
 * out, defaults fill absent fields, and an unknown kind keeps its name.
 */
package com.veldetec.autodev.model

import com.veldetec.autodev.model.EventPayload.DeliveryFile
import com.veldetec.autodev.model.EventPayload.EventFile
import kotlinx.serialization.json.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Test

class EventPayloadsTest {
    @Test fun userAndDeliveryFilesNeedTheirKeyFields() {
        // The non-string image and the file without a name are dropped; absent file fields become
        // null.
        assertEquals(
            EventPayload.User("hi", listOf("a"), listOf(EventFile("a.txt", null, "u", null, 5)), true),
            ev(1, "user", """{"text":"hi","images":["a",1],"files":[{"name":"a.txt","url":"u","size":5},{"path":"/x"}],"autoCompact":true}""").payload,
        )
        // A delivery file needs both name and path, so two of the three go, and the missing size
        // becomes 0.
        assertEquals(
            EventPayload.FileDelivery(listOf(DeliveryFile("r.pdf", "/o/r.pdf", 0))),
            ev(2, "file_delivery", """{"files":[{"name":"r.pdf","path":"/o/r.pdf"},{"name":"n"},{"path":"/p"}]}""").payload,
        )
    }

    @Test fun toolEventsAndResultNumbers() {
        // A missing input becomes an empty JSON object and the missing parent id becomes null.
        assertEquals(
            EventPayload.ToolUse(ToolUsePayload("t", "Bash", JsonObject(emptyMap()), null)),
            ev(3, "tool_use", """{"id":"t","name":"Bash"}""").payload,
        )
        assertEquals(
            EventPayload.ToolResult(ToolResultPayload("t", null, true, "boom", listOf("i"), "p")),
            ev(4, "tool_result", """{"id":"t","isError":true,"content":"boom","images":["i"],"parentToolUseId":"p"}""").payload,
        )
        // numbers must be JSON numbers, and Int fields whole ones
        assertEquals(
            EventPayload.Result(ResultPayload(null, 1500.0, null, 2, false, null)),
            ev(5, "result", """{"durationMs":1500,"inputTokens":"10","outputTokens":2.0}""").payload,
        )
    }

    @Test fun questionsAndAnswersSkipBlankItems() {
        // The type defaults to "options"; the option with a blank label and the item with a blank
        // question are dropped.
        assertEquals(
            EventPayload.Question(QuestionPayload("q", "options", null, null, null,
                listOf(QuestionItemPayload("Pick", null, true, listOf(QuestionOptionPayload("A", "d")))), null, null)),
            ev(6, "question", """{"id":"q","questions":[{"question":"Pick","multiSelect":true,
                "options":[{"label":"A","description":"d"},{"label":""}]},{"question":""}]}""").payload,
        )
        // Answer values keep only string entries, a single string becomes a one-item list, and a
        // number, a blank question or a missing value drops the entry.
        val answer = (ev(7, "answer", """{"id":"q","answers":[{"question":"Pick","value":["A",1]},
            {"question":"Name","value":"Bo"},{"question":"N","value":3},{"question":"","value":"x"},{"question":"Z"}]}""").payload
            as EventPayload.Answer).payload
        // With no behavior field given, the answer defaults to "deny".
        assertEquals("deny", answer.behavior)
        assertEquals(mapOf("Pick" to listOf("A"), "Name" to listOf("Bo")), answer.answerMap.mapValues { it.value.values })
    }

    @Test fun rewindDefaultsAndUnknownKinds() {
        assertEquals(EventPayload.Rewind(RewindPayload(7, "p")), ev(8, "rewind", """{"keepSeq":7,"prompt":"p"}""").payload)
        // A rewind with empty data gets keepSeq 0 and no prompt.
        assertEquals(EventPayload.Rewind(RewindPayload(0, null)), ev(9, "rewind").payload)
        assertEquals(EventPayload.Unknown("mystery"), ev(10, "mystery").payload)
    }
}
