/*
 * Serializable wrapper around a list of machines.
 */
package com.veldetec.autodev.model

import kotlinx.serialization.Serializable

/**
 * An absent servers key decodes to an empty list.
 */
@Serializable
data class CreatableServersResponse(
    val servers: List<CreatableMachine> = emptyList(),
)
