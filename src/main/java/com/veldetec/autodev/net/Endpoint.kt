/*
 * One request: HTTP method, path segments, query pairs, optional body and timeout.
 */
package com.veldetec.autodev.net

class Endpoint(
    val method: String,
    val path: List<String>,
    val query: List<Pair<String, String>> = emptyList(),
    val body: String? = null,
    val timeoutMs: Long? = null,
)
