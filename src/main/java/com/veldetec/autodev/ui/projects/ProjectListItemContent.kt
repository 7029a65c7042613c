/*
 * Renders one row of the project list. For a lazy-item index it looks up the project, adds up that
 * project's notices and builds the open and manage callbacks, then passes them to ProjectRow.
 * runComposable lets ordinary code call a composable lambda by invoking it with the composer and a
 * changed-flags value of 0. The composer's remembered slots cache both callbacks, so a row
 * recomposed with the same project reuses the same lambda instances. The manage callback is a
 * PendingManageAction that writes into the shared pendingManage state.
 */
package com.veldetec.autodev.ui.projects

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.InternalComposeApi
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.veldetec.autodev.model.NoticeEntry
import com.veldetec.autodev.model.Project

/**
 * 以给定 [composer] 执行可组合内容；可组合 lambda 在运行时即 (Composer, Int) -> Unit。
 */
@Suppress("UNCHECKED_CAST")
internal fun runComposable(composer: Composer, content: @Composable () -> Unit) {
    (content as (Composer, Int) -> Unit).invoke(composer, 0)
}

/**
 * 项目列表条目：渲染一行 ProjectRow，并记住“打开工作区”和“管理工作目录”两个回调。
 */
@OptIn(InternalComposeApi::class)
class ProjectListItemContent(
    private val items: List<Project>,
    private val onOpenWorkspace: (Project) -> Unit,
    private val notices: State<Map<String, NoticeEntry>>,
    private val pendingManage: MutableState<Project?>,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, scopeChanged: Int) {
        sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        val scopeDirty: Int
        // The caller set neither bit 2 nor bit 4, so it gave no change information for the scope.
        // The composer compares the scope itself: 4 means it changed, 2 means it is the same.
        if (scopeChanged and 6 == 0) {
            scopeDirty = (if (composer.changed(scope)) 4 else 2) or scopeChanged
        } else {
            scopeDirty = scopeChanged
        }
        val dirty: Int
        // The index gets the same treatment with 32 for changed and 16 for same. For example,
        // scopeChanged 0 with the same scope and a changed index gives 2 or 32 = 34.
        if (scopeChanged and 48 == 0) {
            dirty = scopeDirty or (if (composer.changed(index)) 32 else 16)
        } else {
            dirty = scopeDirty
        }
        // shouldExecute receives whether dirty masked with 147 differs from 146, plus the lowest
        // bit. When it returns false, skipToGroupEnd keeps the previous output.
        if (composer.shouldExecute(dirty and 147 != 146, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(802480018, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
            }
            // An index outside items throws IndexOutOfBoundsException.
            val project = items[index]
            // This opens a replaceable group that endReplaceGroup closes further down. The start
            // and end must stay paired on every path.
            composer.startReplaceGroup(2099161502)
            sourceInformation(composer, "CN(project)*390@18960L31,393@19180L27,383@18437L805:ProjectListScreen.kt#dcb1ia")
            val ready = project.isReady
            // This adds up n over every notice whose pid equals this project's id. For example,
            // entries with n 2 and 3 give 5, and no match gives 0. Reading notices.value here
            // makes the row recompose when that map state changes.
            val noticeCount = notices.value.values.filter { it.pid == project.id }.sumOf { it.n }
            sourceInformationMarkerStart(composer, 2145940831, "CC(remember):ProjectListScreen.kt#9igjgp")
            // The cached open lambda is rebuilt when onOpenWorkspace changed or the project is a
            // different instance. Composer.Empty means nothing is stored yet, as on the first
            // composition.
            val openChanged = composer.changed(onOpenWorkspace) or composer.changedInstance(project)
            var openGroup = composer.rememberedValue()
            if (openChanged || openGroup === Composer.Empty) {
                val action = { onOpenWorkspace(project) }
                composer.updateRememberedValue(action)
                openGroup = action
            }
            @Suppress("UNCHECKED_CAST")
            val onOpen = openGroup as () -> Unit
            sourceInformationMarkerEnd(composer)
            sourceInformationMarkerStart(composer, 2145947867, "CC(remember):ProjectListScreen.kt#9igjgp")
            // Only the project instance is compared, because pendingManage is fixed for this
            // object and the action only writes to it.
            val manageChanged = composer.changedInstance(project)
            var manageGroup = composer.rememberedValue()
            if (manageChanged || manageGroup === Composer.Empty) {
                val action = PendingManageAction(project, pendingManage)
                composer.updateRememberedValue(action)
                manageGroup = action
            }
            @Suppress("UNCHECKED_CAST")
            val onManage = manageGroup as () -> Unit
            sourceInformationMarkerEnd(composer)
            // ProjectRow receives the cached callbacks, so it sees the same instances across
            // recompositions while the project stays the same.
            runComposable(composer) {
                ProjectRow(project, ready, noticeCount, onOpen, onManage)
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
