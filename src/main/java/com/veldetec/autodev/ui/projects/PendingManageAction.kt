/*
 * When invoked, this writes its fixed project into the shared pendingManage state. Any earlier
 * value is overwritten, including another project, and calling it again writes the same project
 * again.
 */
package com.veldetec.autodev.ui.projects

import androidx.compose.runtime.MutableState
import com.veldetec.autodev.model.Project

/**
 * 把 [project] 设为待管理工作目录的项目。
 */
internal class PendingManageAction(
    private val project: Project,
    private val pendingManage: MutableState<Project?>,
) : () -> Unit {
    override fun invoke() {
        pendingManage.value = project
    }
}
