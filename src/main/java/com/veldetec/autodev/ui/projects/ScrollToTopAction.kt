/*
 * Animates the list back to its first item.
 */
package com.veldetec.autodev.ui.projects

import androidx.compose.foundation.lazy.LazyListState

internal suspend fun scrollToTopAction(listState: LazyListState) =
    listState.animateScrollToItem(index = 0)
