/*
 * Summary of a result; every field except isError may be null.
 */
package com.veldetec.autodev.model

data class ResultPayload(
    val subtype: String?,
    val durationMs: Double?,
    val inputTokens: Int?,
    val outputTokens: Int?,
    val isError: Boolean,
    val text: String?,
)
