/*
 * Draws one row of the contact search list from an index into a fixed contact list. The row shows
 * the contact's name, an admin badge, an optional phone line and a check mark when the contact is
 * the selected one. Tapping anywhere on the row passes that contact to onSelect. The list item
 * scope argument is not used.
 */
package com.veldetec.autodev.ui.im

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.veldetec.autodev.model.ImContact
import com.veldetec.autodev.ui.theme.monoFont

internal class ImContactSearchListItem(
  private val items: List<ImContact>,
  private val onSelect: (ImContact) -> Unit,
  private val selectedId: String?
) : @Composable (LazyItemScope, Int) -> Unit {
  @Composable
  override operator fun invoke(scope: LazyItemScope, index: Int) {
    // The index must lie within items, or List.get throws IndexOutOfBoundsException.
    val c = items[index]
    // clickable comes before padding, so the padded area around the content also takes taps.
    Row(modifier = Modifier
      .fillMaxWidth()
      .clickable(onClick = {onSelect(c)}
    )
      .padding(horizontal = 4.dp, vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
      // Weight 1 makes the text column take all the remaining width, which keeps the check mark at
      // the row's end.
      Column(modifier = Modifier.weight(1.0F)) {
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
          // An empty name falls back to the first 8 characters of the id, so id "abcdef1234" shows
          // "abcdef12". An id shorter than 8 characters is shown whole.
          Text(text = c.displayName.ifEmpty {c.id.take(8)}, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodyMedium, overflow = TextOverflow.Ellipsis, maxLines = 1)
          if (c.role == "tenant_admin") {
            // clip comes before background so that the tint fills the pill shape. Padding comes
            // after, so it sits inside the tinted area.
            Text(text = "管理员", modifier = Modifier.clip(RoundedCornerShape(50)).background(MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.1f
            ))
              .padding(horizontal = 6.dp, vertical = 1.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp)
          }
        }
        // The phone line is hidden when it is empty or already shown as the name
        var phone: String? = c.phone
        if (phone == null || phone.length <= 0 || phone == c.displayName) {
          phone = null
        }
        if (phone != null) {
          Text(text = phone, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp, fontFamily = monoFont)
        }
      }
      // This is a plain string equality check, so every row whose id matches gets the mark.
      if (c.id == selectedId) {
        Icon(imageVector = Icons.Outlined.Check, contentDescription = "已选", modifier = Modifier.size(18.dp), tint = MaterialTheme.colorScheme.primary)
      }
    }
  }
}
