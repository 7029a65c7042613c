/*
 * Defines a serializable chat event keyed by seq, plus null-tolerant JsonElement accessors that
 * return null instead of throwing on a wrong type. The integer accessors build on getDbl.
 * displayUserText strips upload-notice lines from user messages before rendering.
 */
package com.veldetec.autodev.model

import kotlin.math.floor
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull

// =============================================================================
//  对话
// =============================================================================

@Serializable
data class ChatEvent(
    val seq: Int,
    val ts: Double,
    val kind: String,
    val data: JsonElement = JsonNull,
) { val id: Int get() = seq }

// MARK: - JsonElement 访问扩展

fun JsonElement?.getStr(): String? = (this as? JsonPrimitive)?.takeIf { it.isString && it !is JsonNull }?.content
/**
 * Quoted strings are rejected, so "3" gives null while an unquoted 3 parses.
 */
fun JsonElement?.getDbl(): Double? = (this as? JsonPrimitive)?.takeIf { it !is JsonNull && !it.isString }?.content?.toDoubleOrNull()
/**
 * Only whole values pass: 3.0 gives 3, and 3.5 gives null.
 */
fun JsonElement?.getInt(): Int? = this.getDbl()?.let { if (it == floor(it)) it.toInt() else null }
fun JsonElement?.getLong(): Long? = this.getDbl()?.let { if (it == floor(it)) it.toLong() else null }
/**
 * A quoted "true" gives null, since string primitives are skipped.
 */
fun JsonElement?.getBool(): Boolean? = (this as? JsonPrimitive)?.takeIf { it !is JsonNull && !it.isString }?.booleanOrNull
fun JsonElement?.getArr(): List<JsonElement>? = this as? JsonArray
fun JsonElement?.getObj(): Map<String, JsonElement>? = (this as? JsonObject)?.toMap()
operator fun JsonElement?.get(key: String): JsonElement? = (this as? JsonObject)?.get(key)

/** 用户消息展示文本：若含 "(已上传文件: …)" 行，剥掉后再渲染。 */
fun displayUserText(text: String): String {
    // Returns the text unchanged when no marker appears anywhere.
    if (!text.contains("(已上传文件:")) return text
    // A line is dropped only if it starts with the marker and ends with ")". For example,
    // "a\n(已上传文件: x)\n" splits into ["a", marker, ""], keeps ["a", ""], joins to "a\n" and trims
    // to "a".
    return text.split("\n")
        .filterNot { it.startsWith("(已上传文件:") && it.endsWith(")") }
        .joinToString("\n")
        .trimEnd('\n', '\r')
}
