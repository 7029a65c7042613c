package com.veldetec.autodev.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Stateless composable lambdas shared by the notices inbox screen.
object ComposableSingletonsNoticesInboxScreen {
	// Top bar title
	internal val inboxTitle: @Composable () -> Unit = {
		Text("\u7ad9\u5185\u4fe1")
	}

	// Back navigation icon
	internal val backIcon: @Composable () -> Unit = {
		Icon(Icons.AutoMirrored.Outlined.ArrowBack, "\u8fd4\u56de")
	}

	// "Mark all as read" button label
	internal val markAllReadButton: @Composable RowScope.() -> Unit = {
		Text("\u5168\u90e8\u5df2\u8bfb")
	}

	// Retry button label
	internal val retryButton: @Composable RowScope.() -> Unit = {
		Text("\u91cd\u8bd5")
	}

	// Empty list placeholder
	internal val emptyItem: @Composable LazyItemScope.() -> Unit = {
		Text(
			"\u6682\u65e0\u7ad9\u5185\u4fe1", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
	}

	// Spacing between list items
	internal val itemSpacer: @Composable LazyItemScope.() -> Unit = {
		Spacer(
			modifier = Modifier.height(8.dp))
	}
}
