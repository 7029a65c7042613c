/*
 * Serializable create-session reply carrying one required, non-null SessionMeta.
 */
package com.veldetec.autodev.model

import kotlinx.serialization.Serializable

@Serializable
data class CreateSessionResponse(val session: SessionMeta)
