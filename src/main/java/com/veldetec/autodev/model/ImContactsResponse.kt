/*
 * Contact list with its total count; absent keys decode as zero and an empty list.
 */
package com.veldetec.autodev.model

import kotlinx.serialization.Serializable

@Serializable
data class ImContactsResponse(
    val total: Int = 0,
    val items: List<ImContact> = emptyList(),
)
