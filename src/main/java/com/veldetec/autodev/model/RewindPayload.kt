/*
 * Plain holder, not serializable, pairing a sequence number with an optional prompt.
 */
package com.veldetec.autodev.model

data class RewindPayload(
    val keepSeq: Int,
    val prompt: String?,
)
