/*
 * Click handler that only records the notebook as pending deletion and does not touch the store.
 */
package com.veldetec.autodev.ui.notebooks

import androidx.compose.runtime.MutableState
import com.veldetec.autodev.model.Notebook

internal class DeleteRequestAction(
    private val nb: Notebook,
    private val pendingDelete: MutableState<Notebook?>
) : () -> Unit {
    override fun invoke() {
        pendingDelete.value = nb
    }
}
