/*
 * Keeps the notebooks store in a ViewModel, which outlives configuration changes.
 */
package com.veldetec.autodev.ui.notebooks

import androidx.lifecycle.ViewModel
import com.veldetec.autodev.store.NotebooksStore

class NotebooksViewModel(
    val store: NotebooksStore
) : ViewModel()
