/*
 * Runs an upload-list builder, yielding an empty list if it throws.
 */
package com.veldetec.autodev.ui.im

import com.veldetec.autodev.store.ImStore

internal fun loadUploads(uploadsBuilder: () -> List<ImStore.ImImageUpload>): List<ImStore.ImImageUpload> = runCatching { uploadsBuilder() }.getOrElse { emptyList() }
