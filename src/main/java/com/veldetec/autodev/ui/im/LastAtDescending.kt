/*
 * Orders conversations newest first by passing b before a, so lastAt 9 sorts ahead of lastAt 4.
 */
package com.veldetec.autodev.ui.im

import com.veldetec.autodev.model.ImConversation
import java.util.Comparator

internal object LastAtDescending : Comparator<ImConversation> {
    override fun compare(a: ImConversation, b: ImConversation): Int = compareValues(b.lastAt, a.lastAt)
}
