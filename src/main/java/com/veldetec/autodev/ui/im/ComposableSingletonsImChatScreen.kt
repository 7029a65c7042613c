/*
 * Holds ready-made composable lambdas for a chat screen's icons, menu labels and button texts,
 * each created once as a field of a singleton object. Callers can therefore pass the same lambda
 * instance on every recomposition instead of a new one. No state is kept and no call order is
 * needed.
 */
package com.veldetec.autodev.ui.im

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.FolderOpen
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.PhotoCamera
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsImChatScreen {

    internal val backIcon: @Composable () -> Unit = { Icon(
        imageVector = Icons.AutoMirrored.Outlined.ArrowBack,
        contentDescription = "返回",
    )
    }


    /**
     * The tint is read from the current MaterialTheme when composed, so it follows theme changes;
     * the back icon keeps the default content colour.
     */
    internal val attachIcon: @Composable () -> Unit = { Icon(
        imageVector = Icons.Outlined.Add,
        contentDescription = "添加图片或文件",
        tint = MaterialTheme.colorScheme.onSurfaceVariant,
    )
    }


    internal val imageText: @Composable () -> Unit = { Text(text = "图片")
    }


    /**
     * A null content description marks this icon and the two below as decorative, so accessibility
     * services skip them.
     */
    internal val imageIcon: @Composable () -> Unit = { Icon(
        imageVector = Icons.Outlined.Image,
        contentDescription = null,
    )
    }


    internal val takePhotoText: @Composable () -> Unit = { Text(text = "拍照")
    }


    internal val cameraIcon: @Composable () -> Unit = { Icon(
        imageVector = Icons.Outlined.PhotoCamera,
        contentDescription = null,
    )
    }


    internal val fileText: @Composable () -> Unit = { Text(text = "文件")
    }


    internal val fileIcon: @Composable () -> Unit = { Icon(
        imageVector = Icons.Outlined.FolderOpen,
        contentDescription = null,
    )
    }


    /**
     * The RowScope receiver lets these labels fill Row-scoped slots such as Material3 button
     * content.
     */
    internal val gotItButton: @Composable RowScope.() -> Unit = { Text(text = "知道了")
    }


    /**
     * Draws nothing; it fits a composable slot that must be filled but should stay blank.
     */
    internal val emptyContent: @Composable () -> Unit = { }


    internal val cancelButton: @Composable RowScope.() -> Unit = { Text(text = "取消")
    }


    internal val previewButton: @Composable RowScope.() -> Unit = { Text(text = "预览")
    }


    internal val downloadButton: @Composable RowScope.() -> Unit = { Text(text = "下载")
    }


    internal val shareToColleagueButton: @Composable RowScope.() -> Unit = { Text(text = "分享给同事")
    }
}
