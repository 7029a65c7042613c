/*
 * Serializable page entry; absent fields decode to defaults, with placement "project" and kind
 * "use".
 */
package com.veldetec.autodev.model

import kotlinx.serialization.Serializable

@Serializable
data class AppMountsPage(
    val key: String = "",
    val title: String = "",
    val type: String = "",
    val placement: String = "project",
    val kind: String = "use"
)
