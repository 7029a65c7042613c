/*
 * Binds one folder path, dir, into a no-argument callback. The callback calls toggleFolder with
 * the submitting flag, the selected-directory state and the name state.
 */
package com.veldetec.autodev.ui.projects

import androidx.compose.runtime.MutableState

internal class ToggleFolderAction(
    private val dir: String,
    private val submitting: MutableState<Boolean>,
    private val selectedDir: MutableState<String?>,
    private val name: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        toggleFolder(submitting, selectedDir, name, dir)
    }
}
