/*
 * Replaces the session's cached events with every event currently in the stream.
 */
package com.veldetec.autodev.store

/** 用当前事件流的全部事件整段重写会话事件缓存 */
internal suspend fun WorkspaceStore.rewriteSessionEvents(sid: String) {
    cache.rewrite(project.id, sid, stream.events.toList())
}
