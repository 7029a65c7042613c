package com.veldetec.autodev.model

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

/** 把 kind/data 解析为强类型 [EventPayload]；未识别 kind 返回 [EventPayload.Unknown]。 */
val ChatEvent.payload: EventPayload
    get() = when (kind) {
        "user" -> EventPayload.User(
            text = get(data, "text").str.orEmpty(),
            images = get(data, "images").arr.orEmpty().mapNotNull { it.str },
            files = get(data, "files").arr.orEmpty().mapNotNull { el ->
                val name = get(el, "name").str ?: return@mapNotNull null
                // Only the name is required; entries without one are dropped, and path, url,
                // dataUrl and size stay null when absent.
                EventPayload.EventFile(
                    name = name,
                    path = get(el, "path").str,
                    url = get(el, "url").str,
                    dataUrl = get(el, "dataUrl").str,
                    size = get(el, "size").long,
                )
            },
            autoCompact = get(data, "autoCompact").bool == true,
        )
        "assistant" -> EventPayload.Assistant(
            AssistantPayload(
                text = get(data, "text").str.orEmpty(),
                parentToolUseId = get(data, "parentToolUseId").str,
            )
        )
        "thinking" -> EventPayload.Thinking(
            ThinkingPayload(
                text = get(data, "text").str.orEmpty(),
                parentToolUseId = get(data, "parentToolUseId").str,
            )
        )
        "tool_use" -> EventPayload.ToolUse(
            toolUse = ToolUsePayload(
                id = get(data, "id").str.orEmpty(),
                name = get(data, "name").str.orEmpty(),
                input = get(data, "input") ?: JsonObject(emptyMap()),
                parentToolUseId = get(data, "parentToolUseId").str,
            )
        )
        "tool_result" -> EventPayload.ToolResult(
            toolResult = ToolResultPayload(
                id = get(data, "id").str.orEmpty(),
                name = get(data, "name").str,
                isError = get(data, "isError").bool == true,
                content = get(data, "content").str.orEmpty(),
                images = get(data, "images").arr.orEmpty().mapNotNull { it.str },
                parentToolUseId = get(data, "parentToolUseId").str,
            )
        )
        "result" -> EventPayload.Result(
            result = ResultPayload(
                subtype = get(data, "subtype").str,
                durationMs = get(data, "durationMs").dbl,
                inputTokens = get(data, "inputTokens").int,
                outputTokens = get(data, "outputTokens").int,
                isError = get(data, "isError").bool == true,
                text = get(data, "text").str,
            )
        )
        "status" -> EventPayload.Status(
            status = StatusPayload(
                state = get(data, "state").str.orEmpty(),
                text = get(data, "text").str,
            )
        )
        "question" -> EventPayload.Question(
            question = QuestionPayload(
                id = get(data, "id").str.orEmpty(),
                variant = get(data, "variant").str ?: "options",
                toolName = get(data, "toolName").str,
                toolUseId = get(data, "toolUseId").str,
                parentToolUseId = get(data, "parentToolUseId").str,
                questions = get(data, "questions").arr.orEmpty().mapNotNull { qEl ->
                    val question = get(qEl, "question").str?.takeIf { it.isNotEmpty() } ?: return@mapNotNull null
                    // Questions whose text is missing or empty are skipped, so every kept item has
                    // a non-empty question.
                    QuestionItemPayload(
                        question = question,
                        header = get(qEl, "header").str,
                        multiSelect = get(qEl, "multiSelect").bool == true,
                        options = get(qEl, "options").arr.orEmpty().mapNotNull { oEl ->
                            val oLabel = get(oEl, "label").str?.takeIf { it.isNotEmpty() } ?: return@mapNotNull null
                            // Options need a non-empty label; unlabeled ones are skipped, so a
                            // question may end up with no options.
                            QuestionOptionPayload(
                                label = oLabel,
                                description = get(oEl, "description").str,
                            )
                        },
                    )
                },
                plan = get(data, "plan").str,
                input = get(data, "input"),
            )
        )
        "answer" -> EventPayload.Answer(
            answer = AnswerPayload(
                id = get(data, "id").str.orEmpty(),
                behavior = get(data, "behavior").str ?: "deny",
                variant = get(data, "variant").str,
                answers = get(data, "answers").arr.orEmpty().mapNotNull { aEl ->
                    val ques = get(aEl, "question").str.orEmpty()
                    // Answers without a non-empty question are dropped, so this list can be
                    // shorter than the input array.
                    if (ques.isEmpty()) return@mapNotNull null
                    val vEl = get(aEl, "value")
                    val value = when {
                        // Arrays are checked first: an array value becomes a list of its string
                        // elements, skipping the rest, and an empty array still gives an empty
                        // list instead of dropping the item.
                        vEl is JsonArray ->
                            AnswerValue.List(vEl.mapNotNull { it.str })
                        // Any other present value is kept only when it reads as a string; an
                        // absent value, or one with no string reading, drops the whole answer
                        // item.
                        vEl != null -> vEl.str?.let { AnswerValue.Text(it) }
                        else -> null
                    } ?: return@mapNotNull null
                    AnswerItemPayload(question = ques, value = value)
                },
                message = get(data, "message").str,
                text = get(data, "text").str,
            )
        )
        "rewind" -> EventPayload.Rewind(
            rewind = RewindPayload(
                keepSeq = get(data, "keepSeq").int ?: 0,
                prompt = get(data, "prompt").str,
            )
        )
        "checkpoint" -> EventPayload.Checkpoint(
            checkpoint = CheckpointPayload(
                id = get(data, "id").str.orEmpty(),
                shadowCommit = get(data, "shadowCommit").str.orEmpty(),
                dirty = get(data, "dirty").bool == true,
                preview = get(data, "preview").str.orEmpty(),
            )
        )
        "file_delivery" -> EventPayload.FileDelivery(
            files = get(data, "files").arr.orEmpty().mapNotNull { fEl ->
                val name = get(fEl, "name").str ?: return@mapNotNull null
                // A delivery file needs both name and path; an entry missing either is dropped
                // entirely.
                val path = get(fEl, "path").str ?: return@mapNotNull null
                // A missing size becomes 0 here, whereas EventFile keeps an absent size as null.
                EventPayload.DeliveryFile(name = name, path = path, size = get(fEl, "size").long ?: 0L)
            }
        )
        "error" -> EventPayload.ErrorEvent(text = get(data, "text").str.orEmpty())
        "partial" -> EventPayload.Partial(
            partial = PartialPayload(
                text = get(data, "text").str.orEmpty(),
                ptype = PartialType.from(get(data, "ptype").str),
                toolName = get(data, "toolName").str,
            )
        )
        else -> EventPayload.Unknown(kind)
    }
