package com.veldetec.autodev.ui.chat

import android.graphics.Bitmap

/** Result of loading a bitmap from a url; [failed] is set when loading did not succeed. */
internal data class UrlBitmap(
    val bmp: Bitmap? = null,
    val failed: Boolean = false,
)
