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

/**
 * Every lambda here captures no state, so one shared instance serves all call sites and stays the
 * same reference across recompositions.
 */
internal object ComposableSingletonsImChatScreen {

    /**
     * The auto-mirrored arrow flips under right-to-left layout direction.
     */
    internal val `lambda$2026381048`: @Composable () -> Unit = { Icon(
        imageVector = Icons.AutoMirrored.Outlined.ArrowBack,
        contentDescription = "返回",
    )
    }


    internal val `lambda$-1147430766`: @Composable () -> Unit = { Icon(
        imageVector = Icons.Outlined.Add,
        contentDescription = "添加图片或文件",
        tint = MaterialTheme.colorScheme.onSurfaceVariant,
    )
    }


    internal val `lambda$1659455035`: @Composable () -> Unit = { Text(text = "图片")
    }


    /**
     * A null contentDescription marks the icon as decorative, so accessibility services skip it.
     */
    internal val `lambda$1258342846`: @Composable () -> Unit = { Icon(
        imageVector = Icons.Outlined.Image,
        contentDescription = null,
    )
    }


    internal val `lambda$-2044552590`: @Composable () -> Unit = { Text(text = "拍照")
    }


    internal val `lambda$-966309579`: @Composable () -> Unit = { Icon(
        imageVector = Icons.Outlined.PhotoCamera,
        contentDescription = null,
    )
    }


    internal val `lambda$339888051`: @Composable () -> Unit = { Text(text = "文件")
    }


    internal val `lambda$1418131062`: @Composable () -> Unit = { Icon(
        imageVector = Icons.Outlined.FolderOpen,
        contentDescription = null,
    )
    }


    /**
     * The RowScope receiver matches the content slot type that Material3 buttons take.
     */
    internal val `lambda$1361986903`: @Composable RowScope.() -> Unit = { Text(text = "知道了")
    }


    /**
     * Empty content fills a required slot while drawing nothing.
     */
    internal val `lambda$-543197056`: @Composable () -> Unit = { }


    internal val `lambda$8925217`: @Composable RowScope.() -> Unit = { Text(text = "取消")
    }


    internal val `lambda$-760748595`: @Composable RowScope.() -> Unit = { Text(text = "预览")
    }


    internal val `lambda$1559789192`: @Composable RowScope.() -> Unit = { Text(text = "下载")
    }


    internal val `lambda$697375857`: @Composable RowScope.() -> Unit = { Text(text = "分享给同事")
    }
}
