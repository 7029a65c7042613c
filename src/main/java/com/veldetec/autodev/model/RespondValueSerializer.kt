/*
 * Converts RespondValue to and from JSON through JsonElement. Text is written as a JSON string and
 * List as a JSON array of strings. On reading, the variant is chosen by whether the element is an
 * array.
 */
package com.veldetec.autodev.model

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonPrimitive

object RespondValueSerializer : KSerializer<RespondValue> {
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("RespondValue", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: RespondValue) {
        when (value) {
            is RespondValue.Text -> {
                encoder.encodeSerializableValue(JsonElement.serializer(), JsonPrimitive(value.value))
            }

            is RespondValue.List -> {
                val arr = JsonArray(value.values.map { JsonPrimitive(it) })
                encoder.encodeSerializableValue(JsonElement.serializer(), arr)
            }
        }
    }

    override fun deserialize(decoder: Decoder): RespondValue {
        // Reading a JsonElement needs a JSON decoder. A top-level JSON object fails in
        // jsonPrimitive.
        val elem = decoder.decodeSerializableValue(JsonElement.serializer())
        // content gives the raw text, so 42 decodes as Text("42") and [1, "a"] as List(["1",
        // "a"]). A nested array or object inside an array throws.
        return when (elem) {
            is JsonArray -> RespondValue.List(elem.map { it.jsonPrimitive.content })
            else -> RespondValue.Text(elem.jsonPrimitive.content)
        }
    }
}
