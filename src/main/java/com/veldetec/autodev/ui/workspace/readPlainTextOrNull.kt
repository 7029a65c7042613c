/*
 * Reads a whole file as text on the IO dispatcher; any read failure returns null.
 */
package com.veldetec.autodev.ui.workspace

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun readPlainTextOrNull(file: File): String? = withContext(Dispatchers.IO) {
    runCatching { file.readText() }.getOrNull()
}
