/*
 * Appends one event to this project's cached events for session sid.
 */
package com.veldetec.autodev.store

import com.veldetec.autodev.model.ChatEvent

/** 追加一条事件到 session 事件缓存 */
internal suspend fun WorkspaceStore.appendSessionEvent(sid: String, event: ChatEvent) {
    cache.append(project.id, sid, event)
}
