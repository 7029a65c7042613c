package com.veldetec.autodev.model

/** checkpoint 事件的载荷。 */
data class CheckpointPayload(
    val id: String,
    val shadowCommit: String,
    val dirty: Boolean,
    val preview: String
)
