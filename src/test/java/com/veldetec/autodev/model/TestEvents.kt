package com.veldetec.autodev.model

import kotlinx.serialization.json.Json

/** A test event: ts is seq seconds (in ms), data is the given JSON text. */
internal fun ev(seq: Int, kind: String = "assistant", json: String = "{}") =
    ChatEvent(seq, seq * 1000.0, kind, Json.parseToJsonElement(json))
