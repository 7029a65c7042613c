/*
 * Serializable request body that carries a single checkpoint sequence number.
 */
package com.veldetec.autodev.model

import kotlinx.serialization.Serializable

@Serializable
data class RewindBody(val checkpointSeq: Int)
