/*
 * Identifies a forward target by sequence number, index and session id.
 */
package com.veldetec.autodev.ui.workspace

internal data class ForwardTarget(
    val seq: Int,
    val index: Int,
    val sessionId: String,
)
