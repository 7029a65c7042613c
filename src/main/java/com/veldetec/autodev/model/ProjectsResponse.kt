/*
 * Serializable wrapper for a response that carries a list of projects.
 */
package com.veldetec.autodev.model

import kotlinx.serialization.Serializable

@Serializable
data class ProjectsResponse(
    val projects: List<Project> = emptyList()
)
