package com.veldetec.autodev.net

import kotlinx.serialization.Serializable

// ---------------------------------------------------------------------------
// version.json 中 android 段的结构
// ---------------------------------------------------------------------------

@Serializable
data class AppUpdateInfo(
    val version: String,           // "2.0"
    val url: String,               // 安装包下载地址
    val notes: String? = null,     // 发行说明(可选)
)
