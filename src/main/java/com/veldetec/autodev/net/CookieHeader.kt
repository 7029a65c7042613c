/*
 * Extracts the autodev_auth token value from a Set-Cookie header, or returns null.
 */
package com.veldetec.autodev.net

object CookieHeader {
    /**
     * Captures the value up to a semicolon or whitespace: "a=1; autodev_auth=xyz; Path=/" yields
     * xyz.
     */
    private val regex = Regex("""autodev_auth=([^;\s]+)""")

    fun parseToken(setCookie: String?): String? {
        if (setCookie == null) return null
        val m = regex.find(setCookie) ?: return null
        val value = m.groupValues[1]
        return value.ifEmpty { null }
    }
}
