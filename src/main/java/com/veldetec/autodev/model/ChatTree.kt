/*
 * Builds a display tree from a flat list of chat events: an event whose parentToolUseId matches
 * the id of an existing tool_use event is nested under that call, and every other event stays
 * top-level. The constructor makes three passes over the events, first collecting tool_use ids,
 * then splitting top-level from child events, then indexing tool results, answers and the sequence
 * numbers that end a turn. The top-level list is then folded into simpleTop, where runs of tool
 * activity collapse into segments. turnEnded and hasUser query the stored state after
 * construction.
 */
package com.veldetec.autodev.model

/**
 * 派生树：parentToolUseId 为某条 kind=tool_use 消息的 id 时，
 * 该事件作为嵌套子调用挂到那条 tool_use 下，其余事件留在顶层。
 */
class ChatTree(events: List<ChatEvent>) {
    val top: List<ChatEvent>
    val childrenByParent: Map<String, List<ChatEvent>>
    val toolResults: Map<String, ToolResultInfo>
    val answers: Map<String, AnswerPayload>      // 回答，键 = payload.id
    private val turnEndSeqs: List<Int>

    // MARK: - 极简模式 — toolUse 段聚合

    val simpleTop: List<SimpleItem>

    init {
        // All ids are gathered before grouping, so a child that appears before its tool_use still
        // nests correctly.
        val idSet = mutableSetOf<String>()
        for (e in events) {
            if (e.kind == "tool_use") {
                val id = e.data["id"].getStr()
                if (id != null) idSet.add(id)
            }
        }

        val byParent = mutableMapOf<String, MutableList<ChatEvent>>()
        val topList = mutableListOf<ChatEvent>()
        for (e in events) {
            val p = e.data["parentToolUseId"].getStr()
            // A blank parent id, or one naming no known tool_use, leaves the event at the top
            // level rather than orphaning it.
            if (p != null && p.isNotEmpty() && idSet.contains(p)) {
                byParent.getOrPut(p) { mutableListOf() }.add(e)
            } else {
                topList.add(e)
            }
        }

        val trMap = mutableMapOf<String, ToolResultInfo>()
        val ansMap = mutableMapOf<String, AnswerPayload>()
        val endSeqs = mutableListOf<Int>()
        for (e in events) {
            when (e.kind) {
                "tool_result" -> {
                    // Results without an id are skipped, and a later result with the same id
                    // overwrites the earlier one.
                    val tid = e.data["id"].getStr() ?: continue
                    val content = e.data["content"].getStr().orEmpty()
                    val isError = e.data["isError"].getBool() == true
                    val images = e.data["images"].getArr()?.mapNotNull { it.getStr() } ?: emptyList()
                    trMap[tid] = ToolResultInfo(content, isError, images)
                }
                "answer" -> e.payload.let { if (it is EventPayload.Answer) ansMap[it.payload.id] = it.payload }
                "result", "error" -> endSeqs.add(e.seq)
                "status" -> when (e.data["state"].getStr()) {
                    "interrupted", "error" -> endSeqs.add(e.seq)
                }
            }
        }

        top = topList
        childrenByParent = byParent
        toolResults = trMap
        answers = ansMap
        turnEndSeqs = endSeqs
        simpleTop = buildSimpleTop(top)
    }

    companion object {
        private fun buildSimpleTop(top: List<ChatEvent>): List<SimpleItem> {
            val items = mutableListOf<SimpleItem>()
            // The segment collects consecutive tool_use, thinking and tool_result events until
            // some other displayable event closes it.
            var seg = mutableListOf<ChatEvent>()
            fun flush() {
                // A run with no tool_use is dropped entirely, so a lone thinking event between two
                // user messages yields no item.
                if (seg.any { it.kind == "tool_use" }) {
                    items.add(SimpleItem.Segment(seg.toList()))
                }
                seg = mutableListOf()
            }
            for (e in top) {
                when (e.kind) {
                    "tool_use", "thinking", "tool_result" -> seg.add(e)
                    "result", "checkpoint" -> { /* 不入段 */ }
                    "status" -> {
                        // Other status states are skipped without closing the current segment.
                        if (e.data["state"].getStr() in setOf("interrupted", "error")) {
                            flush(); items.add(SimpleItem.Event(e))
                        }
                    }
                    else -> { flush(); items.add(SimpleItem.Event(e)) }
                }
            }
            flush()
            return items
        }
    }

    /** 段汇总行：工具调用总数 · 耗时(从首条到末条 ts)。 */
    fun simpleSegmentStats(events: List<ChatEvent>): SimpleSegmentStats {
        val toolCount = events.count { it.kind == "tool_use" }
        // An empty list gives 0.0 for both ends, so the duration is zero.
        val first = events.firstOrNull()?.ts ?: 0.0
        val last = events.lastOrNull()?.ts ?: 0.0
        return SimpleSegmentStats(toolCount, FormatHelpers.duration(last - first))
    }

    /** 在 after 之后是否出现过 result/error/status(interrupted|error) —— 回合是否已结束。 */
    fun turnEnded(after: Int): Boolean = turnEndSeqs.any { it > after }

    /** 在 after 之后顶层是否有新用户消息。 */
    fun hasUser(after: Int): Boolean =
        top.any { it.seq > after && it.kind == "user" }
}
