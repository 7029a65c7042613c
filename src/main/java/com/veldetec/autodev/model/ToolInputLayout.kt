/*
 * Defines the closed set of input shapes a tool can have; each variant holds only its own fields,
 * and an exhaustive when over this sealed interface must handle every variant.
 */
package com.veldetec.autodev.model

/** 各工具的输入结构 */
sealed interface ToolInputLayout {
    data class Bash(val command: String, val description: String) : ToolInputLayout
    data class DiffWrite(val newText: String) : ToolInputLayout
    data class DiffEdit(val oldText: String, val newText: String) : ToolInputLayout
    data object TodoWrite : ToolInputLayout
    data class TaskCreate(val subject: String, val description: String) : ToolInputLayout
    /**
     * Status is a plain String; this type checks no allowed values.
     */
    data class TaskUpdate(val status: String, val taskId: String) : ToolInputLayout
    data class TaskAgent(
        val description: String,
        val subagentType: String,
        val prompt: String,
    ) : ToolInputLayout
    data class OneLine(val text: String) : ToolInputLayout
    /**
     * Carries no fields, so every use refers to the one shared instance.
     */
    data object RawJSON : ToolInputLayout
}
