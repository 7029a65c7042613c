package com.veldetec.autodev.model

import kotlinx.serialization.json.JsonElement

/**
 * Adapter registry：把每个工具的 summarize/inputLayout 集中在此。
 *
 *   1. summarize(name, input) 给一行摘要，inputLayout(name, input) 给结构化展示
 *   2. 不识别的 tool fallback 到 RawJSON
 */
object ToolSpec {

    /**
     * Keys are raw status values from task input. The TaskUpdate summary looks them up here, and a
     * missing or unknown status falls back to the generic 更新 label.
     */
    val taskStatusText: Map<String, String> = mapOf(
        "pending" to "待办",
        "in_progress" to "进行中",
        "completed" to "已完成",
    )

    /**
     * 给一行 UI 摘要；不识别 fallback 到工具名。
     */
    fun summarize(name: String, input: JsonElement): String = when (name) {
        "Bash" -> {
            // A missing command still yields a summary, just the bare prompt "$ ".
            val cmd = input["command"]?.str ?: ""
            // Only the first line is shown, cut to 120 characters; for example "ls -la\ncd src"
            // summarises as "$ ls -la".
            val first = cmd.split("\n").firstOrNull() ?: ""
            "$ ${first.take(120)}"
        }
        "Read" -> "read ${input["file_path"]?.str ?: ""}"
        "Edit" -> "edit ${(input["file_path"]?.str ?: "").ifEmpty { input["notebook_path"]?.str ?: "" }}"
        "Write" -> "write ${input["file_path"]?.str ?: ""}"
        "NotebookEdit" -> "edit ${(input["file_path"]?.str ?: "").ifEmpty { input["notebook_path"]?.str ?: "" }}"
        "Glob" -> "glob ${input["pattern"]?.str ?: ""}"
        "Grep" -> "grep ${input["pattern"]?.str ?: ""}"
        "WebFetch" -> "fetch ${(input["url"]?.str ?: "").take(80)}"
        "WebSearch" -> "search ${(input["query"]?.str ?: "").take(60)}"
        "TodoWrite" -> "todo 更新任务清单"
        "Task", "Agent" -> "task ${(input["description"]?.str ?: "").take(60)}"
        "TaskCreate" -> "task+ ${(input["subject"]?.str ?: "").take(60)}"
        "TaskUpdate" -> {
            // For example, status "completed" with taskId "7" gives "task 已完成 · 7".
            val status = taskStatusText[input["status"]?.str ?: ""] ?: "更新"
            "task $status · ${input["taskId"]?.str ?: ""}"
        }
        else -> name
    }

    /**
     * 结构化展示，决定渲染哪种 layout；不识别返回 RawJSON。
     */
    fun inputLayout(name: String, input: JsonElement): ToolInputLayout = when (name) {
        "Bash" -> ToolInputLayout.Bash(
            command = input["command"]?.str ?: "",
            description = input["description"]?.str ?: "",
        )
        "Read", "Glob", "Grep", "WebFetch", "WebSearch" ->
            ToolInputLayout.OneLine(text = summarize(name, input))
        "Edit" -> ToolInputLayout.DiffEdit(
            oldText = input["old_string"]?.str ?: "",
            newText = input["new_string"]?.str ?: "",
        )
        "Write" -> ToolInputLayout.DiffWrite(newText = input["content"]?.str ?: "")
        "NotebookEdit" -> ToolInputLayout.DiffWrite(newText = input["new_source"]?.str ?: "")
        "TodoWrite" -> ToolInputLayout.TodoWrite
        "Task", "Agent" -> ToolInputLayout.TaskAgent(
            description = input["description"]?.str ?: "",
            subagentType = input["subagent_type"]?.str ?: "",
            prompt = input["prompt"]?.str ?: "",
        )
        "TaskCreate" -> ToolInputLayout.TaskCreate(
            subject = input["subject"]?.str ?: "",
            description = input["description"]?.str ?: "",
        )
        "TaskUpdate" -> ToolInputLayout.TaskUpdate(
            status = input["status"]?.str ?: "",
            taskId = input["taskId"]?.str ?: "",
        )
        else -> ToolInputLayout.RawJSON
    }

    /**
     * 从 TodoWrite input 解析当前任务清单。返回的每项都带原数组中的 index。
     */
    fun todos(input: JsonElement): List<TodoItem> {
        val arr = input["todos"]?.arr ?: return emptyList()
        // The index is taken before non-object entries are dropped, so it still points into the
        // source array. For example, [obj, 5, obj] yields items with index 0 and 2.
        return arr.mapIndexedNotNull { i, el ->
            val obj = el.obj ?: return@mapIndexedNotNull null
            // Absent fields default to empty content and a "pending" status; activeForm stays null
            // when missing.
            TodoItem(
                content = obj["content"]?.str ?: "",
                status = obj["status"]?.str ?: "pending",
                activeForm = obj["activeForm"]?.str,
                index = i,
            )
        }
    }
}
