/*
 * Holds a serializable points balance, where only the balance and available points are required
 * and the other fields default to null.
 */
package com.veldetec.autodev.model

import kotlinx.serialization.Serializable

@Serializable
data class BillingSummary(
    val balancePoints: Double,
    val giftedPoints: Double? = null,
    val paidPoints: Double? = null,
    val availablePoints: Double,
    val debtPoints: Double? = null,
)
