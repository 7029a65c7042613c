/*
 * Builds the backend base address and the page and manifest URLs derived from it; every getter
 * re-reads the system property, so changing it takes effect on the next access.
 */
package com.veldetec.autodev.net

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * Base URL 规范化。
 * 规范化规则:
 *   - 空串 → null
 *   - 无协议时默认补 "http://"
 *   - 去掉末尾 "/"; 省略协议默认端口(https 443 / http 80)
 */
object ApiConfig {
    /**
     * Computed getters, so each URL follows the current baseURL instead of one fixed when the
     * object is initialised.
     */
    val PRIVACY_POLICY_URL get() = "$baseURL/privacy.html"
    val DESKTOP_GUIDE_URL get() = "$baseURL/desktop.html"
    val SUPPORT_URL get() = "$baseURL/support.html"
    val VERSION_MANIFEST_URL get() = "$baseURL/version.json"

    /**
     * 后台基础地址,经 [normalize] 规范化;规范化失败时使用原值。每次读取时取系统属性 autodev.server
     * (测试与本地运行指向本机的替身服务,见 stubs/),未设置时为代码自带的主机。
     */
    val baseURL: String
        get() {
            val raw = System.getProperty("autodev.server") ?: "https://www.service-host.example"
            return normalize(raw) ?: raw
        }

    fun normalize(raw: String): String? {
        var s = raw.trim()
        if (s.isEmpty()) return null
        // 无协议地址默认按 http:// 处理
        if (!s.startsWith("http://") && !s.startsWith("https://")) s = "http://$s"
        // Loops so that repeated trailing slashes are all removed.
        while (s.endsWith("/")) s = s.dropLast(1)
        val url = s.toHttpUrlOrNull() ?: return null
        val defaultPort = if (url.scheme == "https") 443 else 80
        val portSuffix = if (url.port == defaultPort) "" else ":${url.port}"
        return "${url.scheme}://${url.host}$portSuffix"
    }
}
