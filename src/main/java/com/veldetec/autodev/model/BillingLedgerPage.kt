/*
 * Holds one decoded page of billing ledger entries; entries, detail, projectId, day and count have
 * defaults, so JSON may omit them.
 */
package com.veldetec.autodev.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

@Serializable
data class BillingLedgerPage(
    val entries: List<BillingLedgerEntry> = emptyList(),
) {
    /**
     * Decoding fails when id, kind, points or createdAt is absent, since only these lack defaults.
     */
    @Serializable
    data class BillingLedgerEntry(
        val id: String,
        val kind: String,
        val points: Double,
        val projectId: String? = null,
        val detail: JsonObject? = null,
        val createdAt: Double,
        val day: String? = null,
        val count: Int? = null,
    ) {
        /** 用户自带 Key 的调用分录:detail.keySource == "own" */
        val isOwnKey: Boolean
            get() = detail?.get("keySource")?.jsonPrimitive?.contentOrNull == "own"
    }
}
