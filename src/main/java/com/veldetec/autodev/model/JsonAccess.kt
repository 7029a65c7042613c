package com.veldetec.autodev.model

import kotlinx.serialization.json.JsonElement

// MARK: - JsonElement 访问扩展(属性形式,同 ChatEvent.kt 的 getX())

val JsonElement?.str: String? get() = getStr()
val JsonElement?.dbl: Double? get() = getDbl()
val JsonElement?.int: Int? get() = getInt()
val JsonElement?.long: Long? get() = getLong()
val JsonElement?.bool: Boolean? get() = getBool()
val JsonElement?.arr: List<JsonElement>? get() = getArr()
val JsonElement?.obj: Map<String, JsonElement>? get() = getObj()
