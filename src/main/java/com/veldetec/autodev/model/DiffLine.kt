/*
 * Pairs one diff line's text with whether it was added or deleted.
 */
package com.veldetec.autodev.model

data class DiffLine(val text: String, val kind: Kind) {
    enum class Kind { ADD, DEL }
}
