/*
 * Module-wide Json instance with default settings for endpoint serialization.
 */
package com.veldetec.autodev.net

import kotlinx.serialization.json.Json

internal val endpointJson = Json
