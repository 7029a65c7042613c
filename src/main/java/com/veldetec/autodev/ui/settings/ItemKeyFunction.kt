/*
 * Turns a per-entry key function into an index-based one by reading each index's entry from items.
 */
package com.veldetec.autodev.ui.settings

import com.veldetec.autodev.model.BillingLedgerPage

private class ItemKeyFunction(
    private val key: (BillingLedgerPage.BillingLedgerEntry) -> Any,
    private val items: List<BillingLedgerPage.BillingLedgerEntry>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
