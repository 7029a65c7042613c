/*
 * Turns an Office file into a preview state without ever throwing.
 */
package com.veldetec.autodev.ui.workspace

import java.io.File

/** 生成 Office 结构化预览 HTML，失败时返回 Failed。 */
internal suspend fun loadOfficeState(file: File): OfficeState {
    val result = runCatching { officePreviewHtml(file) }
    // A failure keeps no cause, so callers only see Failed.
    return result.fold(onSuccess = { OfficeState.Ready(it) }, onFailure = { OfficeState.Failed })
}
