/*
 * Serializable create-service reply; project and projectId each default to null when absent.
 */
package com.veldetec.autodev.model

import kotlinx.serialization.Serializable

@Serializable
data class CreateServiceResponse(val project: Project? = null, val projectId: String? = null)
