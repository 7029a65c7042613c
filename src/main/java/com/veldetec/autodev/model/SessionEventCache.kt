package com.veldetec.autodev.model

import java.io.File
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

/**
 * Local cache of the raw event stream for each (project, session), stored one event per line as
 * JSON (JSONL). All file IO runs on the provided dispatcher, which by default runs one task at a
 * time, so callers on the main thread are safe.
 */
class SessionEventCache(baseDir: File, private val io: CoroutineDispatcher = Dispatchers.IO.limitedParallelism(1)) {
    private val root = File(baseDir, "SessionCache").apply { mkdirs() }
    private val json = Json { encodeDefaults = true }

    private fun fileFor(projectId: String, sessionId: String): File =
        File(File(root, projectId), "$sessionId.jsonl")

    /**
     * Cached events in order, or an empty list when nothing has been cached for this session.
     * Blank or unparsable lines are skipped.
     */
    suspend fun load(projectId: String, sessionId: String): List<ChatEvent> = withContext(io) {
        val text = runCatching { fileFor(projectId, sessionId).readText() }.getOrNull() ?: return@withContext emptyList()
        text.split('\n').mapNotNull { line ->
            if (line.isBlank()) null else runCatching { json.decodeFromString(ChatEvent.serializer(), line) }.getOrNull()
        }
    }

    /** Append one event, creating the file (and its directory) for the first event of the session. */
    suspend fun append(projectId: String, sessionId: String, event: ChatEvent) = withContext(io) {
        // An unencodable event is dropped and no file is created for it.
        val line = runCatching { json.encodeToString(ChatEvent.serializer(), event) }.getOrNull() ?: return@withContext
        val file = fileFor(projectId, sessionId)
        if (file.exists()) file.appendText("$line\n") else file.apply { parentFile?.mkdirs() }.writeText("$line\n")
    }

    /** Replace the whole cache for this session. */
    suspend fun rewrite(projectId: String, sessionId: String, events: List<ChatEvent>) = withContext(io) {
        val text = buildString {
            for (event in events) {
                // An event that fails to encode is dropped, and the rest are still written.
                val line = runCatching { json.encodeToString(ChatEvent.serializer(), event) }.getOrNull() ?: continue
                append(line).append('\n')
            }
        }
        val target = fileFor(projectId, sessionId)
        target.parentFile?.mkdirs()
        // Write to a temp file and rename it over the target; write directly if the rename fails.
        val temp = File(target.parentFile, "${target.name}.tmp")
        temp.writeText(text)
        // The fallback writes the target in place, so an interrupted write can leave a partial
        // last line, which load skips.
        if (!temp.renameTo(target)) { target.writeText(text); temp.delete() }
    }

    /** Drop a session's cache. */
    suspend fun remove(projectId: String, sessionId: String): Boolean = withContext(io) {
        // Returns false when there was no cache file.
        fileFor(projectId, sessionId).delete()
    }

    /** Garbage-collect a project: delete every cached session whose id is not in [keeping]. */
    suspend fun prune(projectId: String, keeping: Set<String>) = withContext(io) {
        (runCatching { File(root, projectId).listFiles() }.getOrNull() ?: return@withContext)
            .forEach { file -> if (file.extension == "jsonl" && file.nameWithoutExtension !in keeping) file.delete() }
        Unit
    }

    companion object {
        /**
         * Slice [events] to the last [turns] user turns (auto-compact user events don't count), or
         * from the earliest user turn when there are fewer, extended back over any `checkpoint`
         * events directly before it. Returns [events] unchanged when there is no user turn or the
         * slice would start at the beginning.
         */
        fun tailWindow(events: List<ChatEvent>, turns: Int = 5): List<ChatEvent> {
            var remaining = turns
            var target = -1
            for (i in events.indices.reversed()) {
                val e = events[i]
                // Only an explicit true excludes a turn; a missing or false flag still counts.
                if (e.kind == "user" && e.data["autoCompact"].bool != true) {
                    target = i
                    // Counting down from the end, target keeps moving back to each qualifying
                    // turn, so it ends on the oldest one kept. Example: turns = 2 with user turns
                    // at 3, 7 and 9 gives target 7. When turns <= 0, remaining never reaches 0, so
                    // the slice starts at the earliest user turn.
                    if (--remaining == 0) break
                }
            }
            if (target == -1) return events
            var start = target
            // Pulls in the run of checkpoint events just before the first kept turn, so they stay
            // with that turn.
            while (start > 0 && events[start - 1].kind == "checkpoint") start--
            return if (start == 0) events else events.subList(start, events.size)
        }
    }
}
