/*
 * Holds an optional quota summary beside ledger entries borrowed from BillingLedgerPage; defaults
 * let absent keys deserialize to null or an empty list.
 */
package com.veldetec.autodev.model

import kotlinx.serialization.Serializable

/**
 * 商业计费 — 企业页「我的额度」+ 使用记录。
 */
@Serializable
data class BillingEnterprisePage(
    val quota: Quota? = null,
    val entries: List<BillingLedgerPage.BillingLedgerEntry> = emptyList(),
) {
    /**
     * Every figure is a nullable Double defaulting to null, so a missing value stays distinct from
     * zero.
     */
    @Serializable
    data class Quota(
        val remainingPoints: Double? = null,
        val capPoints: Double? = null,
        val monthUsedPoints: Double? = null,
        val resetAt: Double? = null,
    )
}
