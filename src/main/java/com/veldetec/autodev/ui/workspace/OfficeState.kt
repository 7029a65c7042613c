/*
 * Loading, ready-with-HTML or failed states for an office document view.
 */
package com.veldetec.autodev.ui.workspace

internal sealed interface OfficeState {
    data object Loading : OfficeState
    data class Ready(val html: String) : OfficeState
    data object Failed : OfficeState
}
