/*
 * Decodes a ChatEvent's loosely typed data map into a typed EventPayload, picking the variant by
 * the kind string. Each branch reads named keys through the str/arr/bool/int/long/dbl accessors.
 * Missing ids and texts become empty strings, booleans count only when exactly true, and other
 * optional fields stay null. A few fields get fixed fallbacks: question variant "options", answer
 * behavior "deny", rewind keepSeq 0 and delivered file size 0. Nested lists (files, questions,
 * options, answers, delivered files) drop single entries that lack required keys instead of
 * failing the whole event. Because payload is a getter, the data map is parsed again on every
 * access.
 */
package com.veldetec.autodev.model

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

/** 把 kind/data 解析为强类型 [EventPayload]；未识别 kind 返回 [EventPayload.Unknown]。 */
val ChatEvent.payload: EventPayload
    get() = when (kind) {
        "user" -> EventPayload.User(
            text = data["text"].str.orEmpty(),
            images = data["images"].arr.orEmpty().mapNotNull { it.str },
            files = data["files"].arr.orEmpty().mapNotNull { el ->
                val name = el["name"].str ?: return@mapNotNull null
                // A file entry needs only a name; path, url, dataUrl and size stay nullable
                // independently. So an entry may carry any mix of them, and an entry without a
                // name is dropped.
                EventPayload.EventFile(
                    name = name,
                    path = el["path"].str,
                    url = el["url"].str,
                    dataUrl = el["dataUrl"].str,
                    size = el["size"].long,
                )
            },
            autoCompact = data["autoCompact"].bool == true,
        )
        "assistant" -> EventPayload.Assistant(
            AssistantPayload(
                text = data["text"].str.orEmpty(),
                parentToolUseId = data["parentToolUseId"].str,
            )
        )
        "thinking" -> EventPayload.Thinking(
            ThinkingPayload(
                text = data["text"].str.orEmpty(),
                parentToolUseId = data["parentToolUseId"].str,
            )
        )
        "tool_use" -> EventPayload.ToolUse(
            payload = ToolUsePayload(
                id = data["id"].str.orEmpty(),
                name = data["name"].str.orEmpty(),
                input = data["input"] ?: JsonObject(emptyMap()),
                parentToolUseId = data["parentToolUseId"].str,
            )
        )
        "tool_result" -> EventPayload.ToolResult(
            payload = ToolResultPayload(
                id = data["id"].str.orEmpty(),
                name = data["name"].str,
                isError = data["isError"].bool == true,
                content = data["content"].str.orEmpty(),
                images = data["images"].arr.orEmpty().mapNotNull { it.str },
                parentToolUseId = data["parentToolUseId"].str,
            )
        )
        "result" -> EventPayload.Result(
            payload = ResultPayload(
                subtype = data["subtype"].str,
                durationMs = data["durationMs"].dbl,
                inputTokens = data["inputTokens"].int,
                outputTokens = data["outputTokens"].int,
                isError = data["isError"].bool == true,
                text = data["text"].str,
            )
        )
        "status" -> EventPayload.Status(
            payload = StatusPayload(
                state = data["state"].str.orEmpty(),
                text = data["text"].str,
            )
        )
        "question" -> EventPayload.Question(
            payload = QuestionPayload(
                id = data["id"].str.orEmpty(),
                variant = data["variant"].str ?: "options",
                toolName = data["toolName"].str,
                toolUseId = data["toolUseId"].str,
                parentToolUseId = data["parentToolUseId"].str,
                questions = data["questions"].arr.orEmpty().mapNotNull { qEl ->
                    val question = qEl["question"].str?.takeIf { it.isNotEmpty() } ?: return@mapNotNull null
                    // A question item survives only if its question text is present and non-empty.
                    // Its header may be null, and multiSelect is false unless the stored value is
                    // exactly true, so a missing key also reads as false.
                    QuestionItemPayload(
                        question = question,
                        header = qEl["header"].str,
                        multiSelect = qEl["multiSelect"].bool == true,
                        options = qEl["options"].arr.orEmpty().mapNotNull { oEl ->
                            val oLabel = oEl["label"].str?.takeIf { it.isNotEmpty() } ?: return@mapNotNull null
                            // Options need a non-empty label. For example, options
                            // [{label:""},{label:"Yes"}] yield the single option "Yes", and a
                            // question whose options are all dropped is still kept, with an empty
                            // options list.
                            QuestionOptionPayload(
                                label = oLabel,
                                description = oEl["description"].str,
                            )
                        },
                    )
                },
                plan = data["plan"].str,
                input = data["input"],
            )
        )
        "answer" -> EventPayload.Answer(
            payload = AnswerPayload(
                id = data["id"].str.orEmpty(),
                behavior = data["behavior"].str ?: "deny",
                variant = data["variant"].str,
                answers = data["answers"].arr.orEmpty().mapNotNull { aEl ->
                    val ques = aEl["question"].str.orEmpty()
                    // Answers are identified by their question text, so an entry with a missing or
                    // empty question is dropped before its value is read.
                    if (ques.isEmpty()) return@mapNotNull null
                    val vEl = aEl["value"]
                    // The array case is tested first, giving an AnswerValue.List of the elements
                    // that read as strings; any other present value becomes Text if it reads as a
                    // string. A missing or unreadable value makes the when yield null, and the
                    // elvis then drops the whole answer entry.
                    val value = when {
                        vEl is JsonArray ->
                            AnswerValue.List(vEl.mapNotNull { it.str })
                        vEl != null -> vEl.str?.let { AnswerValue.Text(it) }
                        else -> null
                    } ?: return@mapNotNull null
                    AnswerItemPayload(question = ques, value = value)
                },
                message = data["message"].str,
                text = data["text"].str,
            )
        )
        "rewind" -> EventPayload.Rewind(
            payload = RewindPayload(
                keepSeq = data["keepSeq"].int ?: 0,
                prompt = data["prompt"].str,
            )
        )
        "checkpoint" -> EventPayload.Checkpoint(
            payload = CheckpointPayload(
                id = data["id"].str.orEmpty(),
                shadowCommit = data["shadowCommit"].str.orEmpty(),
                dirty = data["dirty"].bool == true,
                preview = data["preview"].str.orEmpty(),
            )
        )
        "file_delivery" -> EventPayload.FileDelivery(
            files = data["files"].arr.orEmpty().mapNotNull { fEl ->
                val name = fEl["name"].str ?: return@mapNotNull null
                // Delivered files need both name and path, or the entry is dropped. Unlike
                // user-attached files, a missing size here becomes 0 rather than null.
                val path = fEl["path"].str ?: return@mapNotNull null
                EventPayload.DeliveryFile(name = name, path = path, size = fEl["size"].long ?: 0L)
            }
        )
        "error" -> EventPayload.ErrorEvent(text = data["text"].str.orEmpty())
        "partial" -> EventPayload.Partial(
            payload = PartialPayload(
                text = data["text"].str.orEmpty(),
                ptype = PartialType.from(data["ptype"].str),
                toolName = data["toolName"].str,
            )
        )
        else -> EventPayload.Unknown(kind)
    }
