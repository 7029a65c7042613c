/*
 * Formats a notebook into the prompt text injected into the AI input area.
 */
@file:JvmName("NotebooksStoreKt")

package com.veldetec.autodev.store

import com.veldetec.autodev.model.Notebook

/** 由记事本标题和条目生成注入 AI 输入区的文本，条目从 1 开始编号。 */
fun notebookInjectionText(nb: Notebook): String {
    // Items "a" and "b" give "\n1. a\n2. b". With no items, lines is empty.
    val lines = nb.items.mapIndexed { i, it -> "\n${i + 1}. ${it.content}" }.joinToString("")
    return "[记事本·${nb.title}]$lines\n\n请按记事本清单逐条完成并汇报结果。"
}
