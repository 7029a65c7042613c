package com.veldetec.autodev.store

/**
 * 会话仍为活跃会话时，重置回放状态并从 markerSeq 起启动 SSE 连接；
 * sid 已不是活跃会话时不做任何事。
 */
internal fun WorkspaceStore.replayStreamStart(sid: String, markerSeq: Int) {
    // A call for a session no longer active must not start any connection.
    if (_activeSessionId.value != sid) return
    // Replay state is cleared before sse.start, so the new connection replays from scratch.
    replayDone = false
    lastStatusEvent = null
    sse.start(
        api.eventsURL(project.id, sid, markerSeq),
        api.tokenValue(),
    )
}
