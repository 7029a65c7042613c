/*
 * Overwrites the cached events of sid with a copy of all stream events.
 */
package com.veldetec.autodev.store

/** 整段重写会话事件缓存 */
internal suspend fun WorkspaceStore.rewriteStreamEvents(sid: String) {
    cache.rewrite(project.id, sid, stream.events.toList())
}
