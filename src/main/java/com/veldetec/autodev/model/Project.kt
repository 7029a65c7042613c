/*
 * Holds one project as decoded by kotlinx.serialization, with every field defaulted so absent keys
 * still decode, and derives display text, readiness and preview links from those fields.
 */
package com.veldetec.autodev.model

import kotlinx.serialization.Serializable

@Serializable
data class Project(
    val id: String = "",
    val name: String = "",
    val tenantId: String = "",
    val serverId: String = "",
    val note: String = "",
    val dirName: String = "",
    val status: String = "ready",
    val createdAt: Double = 0.0,
    val lastActivityAt: Double = 0.0,
    val serverOnline: Boolean = false,
    val serverName: String = "",
    val serverHost: String = "",
    val extraUrls: List<ProjectExtraUrl> = emptyList(),
    val tunnels: List<ProjectTunnel> = emptyList(),
    val sessionCount: Int = 0,
    val runningCount: Int = 0,
    val personal: Boolean = false,
    val ownerTenantName: String? = null,
    val manageable: Boolean = false,
    val canFiles: Boolean = false,
    val memberCount: Int = 0
) {
    val displayName: String get() = displayNote ?: name
    /**
     * Trimmed note counts only when non-empty and different from name; note " api " with name
     * "api" yields null, so displayName falls back to "api".
     */
    val displayNote: String? get() = note.trim().takeIf { it.isNotEmpty() && it != name }
    val isReady: Boolean get() = status == "ready"

    /**
     * Extra URLs come first, then enabled tunnels, each in list order.
     */
    val previewLinks: List<PreviewLink>
        get() {
            val links = mutableListOf<PreviewLink>()
            for (url in extraUrls) {
                val n = url.name.trim()
                val u = url.url.trim()
                // Entries whose trimmed name or url is blank are skipped.
                if (n.isNotEmpty() && u.isNotEmpty()) {
                    links.add(PreviewLink(n, u, false))
                }
            }
            for (tunnel in tunnels) {
                if (tunnel.enabled && tunnel.url.isNotEmpty()) {
                    val n = tunnel.name.trim()
                    // An unnamed tunnel gets a fixed label ending in its port; the tunnel url is
                    // used untrimmed.
                    links.add(PreviewLink(n.ifEmpty { "公网预览 :${tunnel.port}" }, tunnel.url, false))
                }
            }
            return links
        }
}
