/*
 * Draws one billing ledger row of a lazy list, picking the entry from items by index. Each row is
 * a section card. The first line holds the kind label and the point amount. An optional note sits
 * beneath it, and a date line closes the card.
 */
package com.veldetec.autodev.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.veldetec.autodev.model.BillingLedgerPage
import com.veldetec.autodev.model.BillingLedgerKindLabel

internal class LazyBillingItemContent(
    private val items: List<BillingLedgerPage.BillingLedgerEntry>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val e = items[index]
        SectionCard {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Kinds missing from the label map fall back to the raw kind text.
                val kind = BillingLedgerKindLabel[e.kind] ?: e.kind
                Text(kind, style = MaterialTheme.typography.bodyMedium)
                Spacer(Modifier.weight(1f))
                // Own-key entries show a dash instead of an amount. Positive amounts get a leading
                // plus, so 12 becomes "+" followed by formatPoints(12). Zero and negatives are
                // shown exactly as formatPoints returns them.
                val pts = when {
                    e.isOwnKey -> "—"
                    e.points > 0 -> "+${formatPoints(e.points)}"
                    else -> formatPoints(e.points)
                }
                // Colour checks run in the same order as the text, so own-key takes precedence
                // over the sign test.
                val ptsColor = when {
                    e.isOwnKey -> MaterialTheme.colorScheme.onSurfaceVariant
                    e.points > 0 -> MaterialTheme.colorScheme.primary
                    else -> MaterialTheme.colorScheme.onSurface
                }
                Text(pts, color = ptsColor, style = MaterialTheme.typography.bodyMedium)
            }
            // The note line appears only when entryNote returns non-null.
            entryNote(e)?.let {
                Text(
                    it, modifier = Modifier.padding(horizontal = 16.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // The day string is preferred; createdAt is formatted only when day is null.
            Text(
                e.day ?: fmtDateTime(e.createdAt),
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}
