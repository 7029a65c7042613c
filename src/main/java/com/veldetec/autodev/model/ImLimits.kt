/*
 * Holds fixed size and count limits for messages.
 */
package com.veldetec.autodev.model

object ImLimits {
    const val TEXT_MAX_CHARS = 4000
    const val NOTE_MAX_CHARS = 200
    /**
     * 100 MiB, i.e. 104,857,600 bytes.
     */
    const val FILE_MAX_BYTES = 100L * 1024 * 1024
    const val PAGE_MESSAGES = 50
}
