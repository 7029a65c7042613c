package com.veldetec.autodev.ui.workspace

import java.io.File

/** 读取 Markdown 源文本，读取失败时返回 null。 */
internal suspend fun loadMarkdownText(file: File): String? = runCatching { file.readText() }.getOrNull()
