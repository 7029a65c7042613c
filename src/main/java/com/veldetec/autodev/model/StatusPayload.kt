/*
 * Pairs a state string with optional text that may be null.
 */
package com.veldetec.autodev.model

data class StatusPayload(val state: String, val text: String?)
