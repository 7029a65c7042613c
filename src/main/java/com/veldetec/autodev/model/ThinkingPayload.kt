/*
 * Carries thinking text and a parent tool-use id that may be null.
 */
package com.veldetec.autodev.model

data class ThinkingPayload(val text: String, val parentToolUseId: String?)
