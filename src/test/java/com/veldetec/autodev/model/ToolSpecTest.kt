package com.veldetec.autodev.model

import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Test

class ToolSpecTest {
    private fun j(s: String) = Json.parseToJsonElement(s)

    @Test fun summariesPickTheFieldAndTrimIt() {
        val long = "x".repeat(130)
        // Only the command's first line is used, cut to 120 characters after the "$ " prefix.
        assertEquals("$ " + "x".repeat(120), ToolSpec.summarize("Bash", j("""{"command":"$long\nls"}""")))
        // The notebook path is used when it is the only path given.
        assertEquals("edit a.ipynb", ToolSpec.summarize("Edit", j("""{"notebook_path":"a.ipynb"}""")))
        // The URL is cut to 80 characters.
        assertEquals("fetch " + "u".repeat(80), ToolSpec.summarize("WebFetch", j("""{"url":"${"u".repeat(90)}"}""")))
        // The summary text depends on the status: "completed" gets one label and other statuses
        // such as "deleted" get another, each followed by the task id.
        assertEquals("task 已完成 · 3", ToolSpec.summarize("TaskUpdate", j("""{"status":"completed","taskId":"3"}""")))
        assertEquals("task 更新 · 4", ToolSpec.summarize("TaskUpdate", j("""{"status":"deleted","taskId":"4"}""")))
        assertEquals("Mystery", ToolSpec.summarize("Mystery", j("{}")))
    }

    @Test fun inputLayoutsFollowTheTool() {
        assertEquals(ToolInputLayout.Bash("ls", "list"), ToolSpec.inputLayout("Bash", j("""{"command":"ls","description":"list"}""")))
        assertEquals(ToolInputLayout.OneLine("grep foo"), ToolSpec.inputLayout("Grep", j("""{"pattern":"foo"}""")))
        // A missing new_string becomes an empty string.
        assertEquals(ToolInputLayout.DiffEdit("a", ""), ToolSpec.inputLayout("Edit", j("""{"old_string":"a"}""")))
        assertEquals(ToolInputLayout.DiffWrite("src"), ToolSpec.inputLayout("NotebookEdit", j("""{"new_source":"src"}""")))
        assertEquals(ToolInputLayout.TaskAgent("d", "t", "p"),
            ToolSpec.inputLayout("Agent", j("""{"description":"d","subagent_type":"t","prompt":"p"}""")))
        assertEquals(ToolInputLayout.RawJSON, ToolSpec.inputLayout("Mystery", j("{}")))
    }

    @Test fun todosKeepTheirArrayIndexAndDefaultToPending() {
        assertEquals(
            listOf(TodoItem("a", "pending", null, 0), TodoItem("b", "in_progress", "doing b", 2)),
            ToolSpec.todos(j("""{"todos":[{"content":"a"},5,{"content":"b","status":"in_progress","activeForm":"doing b"}]}""")),
        )
    }

    @Test fun diffWriteListsNewLinesEditAlsoOldOnes() {
        val add = DiffLine.Kind.ADD
        // Write mode ignores the old text; the trailing newline adds an empty "+" line.
        assertEquals(listOf(DiffLine("+c", add), DiffLine("+", add)), DiffModel.buildLines("a", "c\n", DiffMode.WRITE))
        assertEquals(
            listOf(DiffLine("-a", DiffLine.Kind.DEL), DiffLine("-b", DiffLine.Kind.DEL), DiffLine("+c", add)),
            DiffModel.buildLines("a\nb", "c", DiffMode.EDIT),
        )
    }
}
