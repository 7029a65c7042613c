/*
 * Maps raw type strings to partial-message kinds.
 */
package com.veldetec.autodev.model

/** 部分消息类型：普通文本 vs 工具输入 */
enum class PartialType(val raw: String) {
    TEXT("text"),
    TOOL_INPUT("tool_input");

    companion object {
        /**
         * Null or unmatched raw values fall back to TEXT.
         */
        fun from(raw: String?): PartialType =
            entries.firstOrNull { it.raw == raw } ?: TEXT
    }
}
