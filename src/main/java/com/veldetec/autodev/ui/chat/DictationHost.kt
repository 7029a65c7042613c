package com.veldetec.autodev.ui.chat

import com.veldetec.autodev.net.ApiClient

/** Actions the dictation overlay delegates to its host. */
interface DictationHost {
    /**
     * Supplied by whichever host implements this interface.
     */
    val api: ApiClient
    fun presentComputeIssue(message: String)
    fun send(text: String)
    fun report(message: String)
    fun decideSend(text: String): String?
}
