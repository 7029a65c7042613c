/*
 * Renders one entry of the working-directory list. For a lazy-item index it reads the directory
 * path, shows it compacted on a single monospace line and adds a close button that removes that
 * directory. The removal callback is a WorkdirRemoveAction cached in the composer's remembered
 * slot. It is rebuilt only when the coroutine scope, environment, machine id, callback or path
 * changes. The shared dirs, busy and error states go to that action, and busy also disables the
 * button in every row while it is true.
 */
package com.veldetec.autodev.ui.projects

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.InternalComposeApi
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.veldetec.autodev.app.AppEnvironment
import com.veldetec.autodev.model.compactPath
import kotlinx.coroutines.CoroutineScope

/**
 * 工作目录列表条目：一行显示压缩后的路径和移除按钮，忙碌时按钮禁用。
 */
@OptIn(InternalComposeApi::class)
class WorkdirItemContent(
    private val items: List<String>,
    private val scope: CoroutineScope,
    private val env: AppEnvironment,
    private val machineId: String,
    private val onDirsChanged: (List<String>) -> Unit,
    private val dirs: MutableState<List<String>>,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(itemScope: LazyItemScope, index: Int, composer: Composer, scopeChanged: Int) {
        sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        val scopeDirty: Int
        // When the caller set neither bit 2 nor bit 4, the composer compares the item scope
        // itself. It records 4 if the scope changed and 2 if it is the same.
        if (scopeChanged and 6 == 0) {
            scopeDirty = scopeChanged or (if (composer.changed(itemScope)) 4 else 2)
        } else {
            scopeDirty = scopeChanged
        }
        val dirty: Int
        // The index is handled the same way with 32 for changed and 16 for same. For example,
        // scopeChanged 0 with an unchanged scope and index gives 2 or 16 = 18.
        if (scopeChanged and 48 == 0) {
            dirty = scopeDirty or (if (composer.changed(index)) 32 else 16)
        } else {
            dirty = scopeDirty
        }
        // When shouldExecute returns false, skipToGroupEnd keeps the previous row output instead
        // of rebuilding it.
        if (composer.shouldExecute(dirty and 147 != 146, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(802480018, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
            }
            // This is the raw path. It is the value compared for the remove callback and the value
            // removed, while only its compacted form is displayed.
            val d = items[index]
            // This group is closed by endReplaceGroup after the row; the two calls must stay
            // paired.
            composer.startReplaceGroup(-150870141)
            sourceInformation(composer, "CN(d)*104@4038L1293:WorkdirSetupSheet.kt#dcb1ia")
            // The row fills the width with 2dp vertical padding, and the arrangement puts 4dp
            // between the text and the button.
            val rowModifier = Modifier
                .fillMaxWidth()
                .padding(0.dp, 2.dp)
            val centerVertically = Alignment.CenterVertically
            val arrangement = Arrangement.spacedBy(4.dp)
            runComposable(composer) {
                Row(rowModifier, arrangement, centerVertically) {
                    val path = compactPath(d)
                    // Weight 1 with fill takes all the width the button leaves. A long path is
                    // therefore cut with an ellipsis on one line instead of pushing the button
                    // out.
                    val modifier = Modifier.weight(1f, true)
                    val fontFamily = FontFamily.Monospace
                    val style = MaterialTheme.typography.bodySmall
                    Text(
                        path,
                        modifier = modifier,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = style.copy(fontFamily = fontFamily),
                    )
                    sourceInformationMarkerStart(composer, 473031736, "CC(remember):WorkdirSetupSheet.kt#9igjgp")
                    // A change in any of these rebuilds the remove action. dirs, busy and error
                    // are not compared, because the action holds the same state objects. It reads
                    // dirs.value only when invoked, so a cached action still filters the latest
                    // list.
                    val changed: Boolean = composer.changedInstance(scope) or composer.changedInstance(env) or composer.changed(machineId) or composer.changed(onDirsChanged) or composer.changed(d)
                    var removerGroup = composer.rememberedValue()
                    // Composer.Empty means nothing is stored in this slot yet, as on the row's
                    // first composition.
                    if (changed || removerGroup === Composer.Empty) {
                        val action = WorkdirRemoveAction(dirs, d, scope, env, machineId, onDirsChanged, busy, error)
                        composer.updateRememberedValue(action)
                        removerGroup = action
                    }
                    @Suppress("UNCHECKED_CAST")
                    val remover = removerGroup as () -> Unit
                    sourceInformationMarkerEnd(composer)
                    // Reading busy.value here makes each row recompose and toggle its button
                    // whenever busy changes.
                    IconButton(
                        onClick = remover,
                        enabled = !busy.value,
                    ) {
                        Icon(Icons.Filled.Close, contentDescription = null)
                    }
                }
            }
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
