/*
 * Serializable wrapper that carries a list of SessionMeta entries.
 */
package com.veldetec.autodev.model

import kotlinx.serialization.Serializable

/**
 * If the sessions field is absent, it decodes to an empty list.
 */
@Serializable
data class SessionsResponse(val sessions: List<SessionMeta> = emptyList())
