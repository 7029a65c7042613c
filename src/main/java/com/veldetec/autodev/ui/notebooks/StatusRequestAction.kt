/*
 * Click handler that marks the captured notebook as pending a status change without calling the
 * store.
 */
package com.veldetec.autodev.ui.notebooks

import androidx.compose.runtime.MutableState
import com.veldetec.autodev.model.Notebook

internal class StatusRequestAction(
    private val nb: Notebook,
    private val pendingStatus: MutableState<Notebook?>
) : () -> Unit {
    override fun invoke() {
        pendingStatus.value = nb
    }
}
