/*
 * Supplies a shared content-type function that returns null for every billing ledger entry.
 */
package com.veldetec.autodev.ui.settings

import com.veldetec.autodev.model.BillingLedgerPage

private object NullContentType : (BillingLedgerPage.BillingLedgerEntry) -> Nothing? {
    override fun invoke(item: BillingLedgerPage.BillingLedgerEntry): Nothing? = null
}
