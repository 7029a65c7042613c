/*
 * Builds a no-argument handler that passes project.id to onOpenWorkspace.
 */
package com.veldetec.autodev.ui.projects

import com.veldetec.autodev.model.Project

internal fun openWorkspaceAction(onOpenWorkspace: (String) -> Unit, project: Project) =
    { -> onOpenWorkspace(project.id) }
