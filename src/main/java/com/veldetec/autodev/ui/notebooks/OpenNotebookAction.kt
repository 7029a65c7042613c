/*
 * Click handler that passes the captured notebook's id to the open callback.
 */
package com.veldetec.autodev.ui.notebooks

import com.veldetec.autodev.model.Notebook

internal class OpenNotebookAction(
    private val onOpenNotebook: (String) -> Unit,
    private val nb: Notebook
) : () -> Unit {
    override fun invoke() {
        onOpenNotebook(nb.id)
    }
}
