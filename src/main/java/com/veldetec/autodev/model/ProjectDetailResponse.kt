/*
 * Serializable wrapper holding one project under the key project.
 */
package com.veldetec.autodev.model

import kotlinx.serialization.Serializable

@Serializable
data class ProjectDetailResponse(val project: Project)
