/*
 * Draws one row of a lazy list of creatable machines, chosen by its index into the list passed to
 * the constructor. Tapping a row runs a PickMachineAction built from that machine, the environment
 * and the two shared state holders for the selected machine and working directory. Rows for
 * offline machines ignore taps. Each row shows a status dot, the machine name, a tenant label when
 * one applies, and at most one trailing status label.
 */
package com.veldetec.autodev.ui.projects

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.veldetec.autodev.app.AppEnvironment
import com.veldetec.autodev.model.CreatableMachine
import com.veldetec.autodev.ui.shared.BreathingDot
import com.veldetec.autodev.ui.theme.LocalExtraColors

internal class MachineItemContent(
    private val items: List<CreatableMachine>,
    private val env: AppEnvironment,
    private val selectedMachine: MutableState<CreatableMachine?>,
    private val workdir: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        with(scope) {
            // The index must lie within items; a List throws IndexOutOfBoundsException otherwise.
            val machine = items[index]
            // Click handler is remembered per environment and machine
            val onSelect = remember(env, machine) {
                PickMachineAction(machine, selectedMachine, env, workdir)
            }
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(
                        enabled = machine.online,
                        onClick = onSelect,
                    )
                    .padding(vertical = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                BreathingDot(machine.online)
                // The weight gives this column all width left over, so the trailing labels keep
                // their space and a long name is cut with an ellipsis on one line.
                Column(modifier = Modifier.weight(1f)) {
                    Text(machine.name, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    // The tenant line shows only for machines with no owning user and a tenant
                    // name that is neither null nor empty.
                    if (machine.ownerUserId == null && !machine.ownerTenantName.isNullOrEmpty()) {
                        Text(
                            "企业 · ${machine.ownerTenantName}",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
                // Online with no working directories shows the warning, offline shows the offline
                // label, and online with directories shows neither.
                if (machine.online && machine.workDirs.isEmpty()) {
                    Text("未配置工作目录", style = MaterialTheme.typography.bodySmall, color = LocalExtraColors.current.warning)
                }
                if (!machine.online) {
                    Text("离线", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
        }
    }
}
