/*
 * Decodes image uploads into bitmaps, keeping input order.
 */
package com.veldetec.autodev.ui.im

import android.graphics.Bitmap

import com.veldetec.autodev.store.ImStore

internal fun decodeUploads(uploads: List<ImStore.ImImageUpload>): List<Bitmap> {
    val out = mutableListOf<Bitmap>()
    // Uploads whose decode throws or yields null are skipped silently.
    for (u in uploads) { runCatching { decodeSampled(u.file, 128) }.getOrNull()?.let(out::add) }
    return out
}
