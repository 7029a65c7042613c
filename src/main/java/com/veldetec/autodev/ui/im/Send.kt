/*
 * Sends a text message to a peer via env.im.
 */
package com.veldetec.autodev.ui.im

import android.content.Context
import android.widget.Toast

import com.veldetec.autodev.app.AppEnvironment

/**
 * A null result means success, so no toast.
 */
internal suspend fun send(env: AppEnvironment, peerId: String, text: String, context: Context) { val error = env.im.sendText(peerId, text); if (error != null) Toast.makeText(context, error, Toast.LENGTH_SHORT).show() }
