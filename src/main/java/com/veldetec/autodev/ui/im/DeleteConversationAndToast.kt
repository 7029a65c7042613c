/*
 * Asks the IM service to delete the conversation with this peer, and shows any non-null error
 * message it returns as a short toast.
 */
package com.veldetec.autodev.ui.im

import android.content.Context
import android.widget.Toast
import com.veldetec.autodev.app.AppEnvironment
import com.veldetec.autodev.model.ImConversation

internal suspend fun deleteConversationAndToast(env: AppEnvironment, conv: ImConversation, context: Context) {
    env.im.deleteConversation(conv.peer.id)?.let { err ->
        Toast.makeText(context, err, Toast.LENGTH_SHORT).show()
    }
}
