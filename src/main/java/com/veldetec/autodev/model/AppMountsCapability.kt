/*
 * Holds one capability entry decoded through kotlinx.serialization, and rebuilds slash-joined
 * display text from its permit codes and project pages on every access.
 */
package com.veldetec.autodev.model

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so any field may be absent when decoding; the getter-only labels
 * have no backing field and are not serialized.
 */
@Serializable
data class AppMountsCapability(
    val id: String = "",
    val key: String = "",
    val title: String = "",
    val icon: String = "",
    val level: String = "use",
    val permits: List<String> = emptyList(),
    val prompt: Boolean = false,
    val pages: List<AppMountsPage> = emptyList(),
    val mounted: Boolean = false,
    val canMount: Boolean = false
) {
    /** 权限的展示名，以 / 连接；没有对应展示名的权限保留原值。 */
    val permitsLabel: String
        get() = permits.joinToString("/") { PERMIT_LABELS[it] ?: it }

    /** placement 为 project 的页面标题，以 / 连接。 */
    val projectPagesLabel: String
        get() = pages.filter { it.placement == "project" }
            .joinToString("/") { it.title }

    private companion object {
        /**
         * The apphub label itself contains "/", so permits ["browser","apphub"] render as
         * "浏览器/报表/数据".
         */
        val PERMIT_LABELS = mapOf(
            "db-analysis" to "数据",
            "browser" to "浏览器",
            "video" to "视频",
            "apphub" to "报表/数据"
        )
    }
}
