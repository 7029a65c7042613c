/*
 * Turns a per-entry content-type function into an index-based one; unlike the key function, the
 * result may be null.
 */
package com.veldetec.autodev.ui.settings

import com.veldetec.autodev.model.BillingLedgerPage

private class ItemContentTypeFunction(
    private val contentType: (BillingLedgerPage.BillingLedgerEntry) -> Any?,
    private val items: List<BillingLedgerPage.BillingLedgerEntry>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
