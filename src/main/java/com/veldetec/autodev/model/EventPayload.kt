/*
 * Models every event kind as one case of a sealed interface, so a `when` over EventPayload can be
 * checked for exhaustiveness; most cases wrap a separate payload type, while User, FileDelivery,
 * ErrorEvent and Unknown carry their fields directly.
 */
package com.veldetec.autodev.model

sealed interface EventPayload {
    /**
     * autoCompact has no default, so every User must set it; files defaults to an empty list.
     */
    data class User(val text: String, val images: List<String>, val files: List<EventFile> = emptyList(), val autoCompact: Boolean) : EventPayload
    data class EventFile(val name: String, val path: String?, val url: String? = null, val dataUrl: String? = null, val size: Long? = null) {
        /**
         * Recomputed on each read: true when url or dataUrl is set, while path alone gives false.
         */
        val downloadable: Boolean get() = url != null || dataUrl != null
    }
    data class Checkpoint(val payload: CheckpointPayload) : EventPayload
    data class Rewind(val payload: RewindPayload) : EventPayload
    data class FileDelivery(val files: List<DeliveryFile>) : EventPayload
    /**
     * DeliveryFile is not an EventPayload and appears only inside FileDelivery; unlike EventFile,
     * its path and size are required.
     */
    data class DeliveryFile(val name: String, val path: String, val size: Long)
    data class Status(val payload: StatusPayload) : EventPayload
    data class Thinking(val payload: ThinkingPayload) : EventPayload
    data class Assistant(val payload: AssistantPayload) : EventPayload
    data class Partial(val payload: PartialPayload) : EventPayload
    data class Question(val payload: QuestionPayload) : EventPayload
    data class Answer(val payload: AnswerPayload) : EventPayload
    data class ToolUse(val payload: ToolUsePayload) : EventPayload
    data class ToolResult(val payload: ToolResultPayload) : EventPayload
    data class Result(val payload: ResultPayload) : EventPayload
    data class ErrorEvent(val text: String) : EventPayload
    /**
     * Unknown carries only the kind string, with no payload.
     */
    data class Unknown(val kind: String) : EventPayload
}
