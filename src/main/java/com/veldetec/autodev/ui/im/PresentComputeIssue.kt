/*
 * Hands a compute-issue message to env.im's presentComputeIssue.
 */
package com.veldetec.autodev.ui.im

import com.veldetec.autodev.app.AppEnvironment

internal suspend fun presentComputeIssue(env: AppEnvironment, message: String) { env.im.presentComputeIssue(message) }
