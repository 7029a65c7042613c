/*
 * Renders one chat question event as a card for plan approval, tool approval or option questions,
 * and sends the user's reply through the store. QuestionCard works out whether the card is
 * answered, interactive or expired from the chat tree and the event sequence number. It keeps
 * per-card choices in maps keyed by question index, with picked holding chosen labels and custom
 * holding free text. optionsComplete reads those maps to gate the submit button, and
 * buildAllowRequest turns them into the "allow" request. A shared submitting flag locks both
 * action buttons while a respond call runs. Text fields report focus to the store, and the store
 * is told focus is released once the card stops being interactive.
 */
package com.veldetec.autodev.ui.chat

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.RadioButtonUnchecked
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.veldetec.autodev.model.ChatEvent
import com.veldetec.autodev.model.ChatTree
import com.veldetec.autodev.model.EventPayload
import com.veldetec.autodev.model.QuestionPayload
import com.veldetec.autodev.model.RespondAnswerItem
import com.veldetec.autodev.model.RespondRequest
import com.veldetec.autodev.model.RespondValue
import com.veldetec.autodev.model.payload
import com.veldetec.autodev.store.WorkspaceStore
import com.veldetec.autodev.ui.theme.LocalExtraColors
import com.veldetec.autodev.ui.theme.Radii
import com.veldetec.autodev.ui.theme.monoFont

import kotlinx.coroutines.launch

/** 用户提问卡片: 计划审批 / 工具审批 / 选项问答(题头、单多选、自由输入)。
 *  可交互时底部给出副按钮与提交按钮, 提交后由 store 回复给助手。 */
@Composable
internal fun QuestionCard(event: ChatEvent, tree: ChatTree, store: WorkspaceStore? = null) {
    // Non-question events render nothing, and this return happens before any remember call, so it
    // does not shift the composition slots of question cards.
    val p = (event.payload as? EventPayload.Question)?.payload ?: return
    val extraColors = LocalExtraColors.current
    // Only the "options" variant gets the primary color; "plan", "approval" and any other variant
    // string get the warning color.
    val variantColor = when (p.variant) {
        "options" -> MaterialTheme.colorScheme.primary
        else -> extraColors.warning
    }
    // The recorded answer is looked up by question id, while all local UI state below is keyed by
    // event.seq.
    val answer = tree.answers[p.id]
    val answered = answer != null
    // 回合已结束: 卡不再可作答
    val final = tree.turnEnded(event.seq)
    // All three conditions must hold, so calling without a store always gives a read-only card,
    // even for an open question.
    val interactive = store != null && !answered && !final
    // 回合已结束、未作答且无用户回复: 卡片失效
    val expired = !answered && final && !tree.hasUser(event.seq)
    // 选中态 / 自由输入按卡记忆; 附加输入与提交中状态用 rememberSaveable 保存
    val picked = remember(event.seq) { mutableStateMapOf<Int, List<String>>() }
    val custom = remember(event.seq) { mutableStateMapOf<Int, String>() }
    // One input value serves both the plan change request and the approval rejection reason;
    // options cards never show its field, so it stays empty there.
    val input = rememberSaveable(event.seq) { mutableStateOf("") }
    val submitting = rememberSaveable(event.seq) { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // 卡会话变更(新卡/切会话)时复位提交态, 防旧翻转残留把新卡按钮锁死
    androidx.compose.runtime.LaunchedEffect(event.seq) { submitting.value = false }

    // 卡不再可交互时释放输入框焦点上报
    androidx.compose.runtime.LaunchedEffect(interactive) {
        // Only the release is sent here; gaining focus is reported by the onFocusChanged handlers
        // on the text fields.
        if (!interactive) store?.setCardInputFocused(false)
    }

    // Variants are told apart by exact string match, so an unknown variant is treated like an
    // options card in layout but gets the "reject" secondary label.
    val isPlan = p.variant == "plan"
    val isApproval = p.variant == "approval"
    // 副按钮文案随变体: 选项「取消」, 计划「退回修改」, 其余「拒绝」
    val secondaryLabel = when {
        p.variant == "options" -> "取消"
        isPlan -> "退回修改"
        else -> "拒绝"
    }
    // Unlike secondaryLabel, "options" and unknown variants share the plain submit label here, so
    // an unknown variant shows a reject and submit pair.
    val submitLabel = if (isPlan) "批准计划" else if (isApproval) "允许" else "提交"
    // IntrinsicSize.Min gives the Row a definite height, which lets the 2.5dp accent stripe use
    // fillMaxHeight and match the content column's height.
    Row(modifier = Modifier.fillMaxWidth().height(IntrinsicSize.Min).animateContentSize()) {
        Spacer(modifier = Modifier.width(2.5.dp).fillMaxHeight().background(variantColor))
        Column(
            modifier = Modifier
                .weight(1f)
                .clip(RoundedCornerShape(Radii.question))
                .background(if (interactive) variantColor.copy(alpha = 0.10f) else extraColors.surfaceSecondary)
                .padding(14.dp),
        ) {
            // 标题行: 图标 + 标签 + 状态徽章
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    modifier = Modifier.size(26.dp).clip(RoundedCornerShape(7.dp))
                        .background(variantColor.copy(alpha = 0.16f)),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        if (isPlan) "✎" else if (isApproval) "⚒" else "?",
                        color = variantColor,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Medium,
                    )
                }
                Text(
                    if (isPlan) "计划待批准" else if (isApproval) "助手请求执行操作" else "助手想确认",
                    modifier = Modifier.weight(1f),
                    color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp,
                    fontFamily = monoFont,
                )
                // The allow check must come before the generic answered branch, and answer!! holds
                // because answered means answer is non-null; the else label covers every
                // unanswered, non-interactive card.
                val statusLabel = when {
                    answered && answer!!.isAllow -> "已确认"
                    answered -> if (isPlan) "已退回" else "已拒绝"
                    interactive -> "等待作答"
                    else -> "未作答(回合已结束)"
                }
                // Each color branch mirrors the label branch above, in the same order.
                val statusColor = when {
                    answered && answer!!.isAllow -> extraColors.success
                    answered -> MaterialTheme.colorScheme.error
                    interactive -> extraColors.warning
                    else -> MaterialTheme.colorScheme.onSurfaceVariant
                }
                Badge(statusLabel, statusColor)
            }
            // Shown only for expired cards, meaning the turn ended with neither an answer nor a
            // user message after this event.
            if (expired) {
                Spacer(Modifier.height(6.dp))
                Text(
                    "卡片已失效,可直接在输入框回复(如「同意上述计划」),助手将结合上下文继续处理。",
                    color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp,
                )
            }
            Spacer(Modifier.height(10.dp))
            // 计划全文, 内部可滚动
            if (isPlan && p.plan != null) {
                Column(
                    modifier = Modifier
                        .heightIn(max = 320.dp)
                        .verticalScroll(rememberScrollState())
                        .clip(RoundedCornerShape(12.dp))
                        .background(extraColors.surfaceTertiary)
                        .padding(12.dp),
                ) {
                    MarkdownView(p.plan)
                }
                Spacer(Modifier.height(10.dp))
            } else if (isPlan) {
                // A plan card without plan text still shows its buttons, so it can be approved or
                // sent back.
                Text("计划内容缺失。", style = MaterialTheme.typography.bodySmall)
                Spacer(Modifier.height(10.dp))
            }
            // 审批详情: 工具名, 点击展开入参
            if (isApproval) {
                // Plain remember without a key, so the card starts collapsed and the expanded flag
                // is not restored after the activity is recreated.
                val inputExpanded = remember { mutableStateOf(false) }
                Column {
                    Text((p.toolName ?: "工具") + " · 入参",
                        modifier = Modifier.clickable { inputExpanded.value = !inputExpanded.value }.padding(vertical = 4.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp,
                        fontFamily = monoFont)
                    if (inputExpanded.value) {
                        // When the payload carries no input, expanding shows nothing under the
                        // label.
                        if (p.input != null) { MonoBlock(prettyJson(p.input)); Spacer(Modifier.height(8.dp)) }
                    }
                }
            }
            // 无结构化 questions: 仅选项类卡提示异常, 计划/审批不提示
            if (p.questions.isEmpty() && !isPlan && !isApproval) {
                Text(
                    "问题数据异常(未携带 questions),请直接回复消息。",
                    style = MaterialTheme.typography.bodySmall,
                )
            } else if (p.questions.isEmpty()) {
                // 计划/审批不渲染问题列表
            } else {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    // qi is the same index used by picked and custom, so each question's
                    // selections stay apart even when two questions share option labels.
                    p.questions.forEachIndexed { qi, q ->
                        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                            q.header?.let {
                                Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    fontSize = 11.sp, fontFamily = monoFont)
                            }
                            Text(q.question, fontWeight = FontWeight.Medium,
                                style = MaterialTheme.typography.bodyMedium)
                            // The recorded answer is found by question text, so two questions with
                            // identical text would show the same recorded answer.
                            val recordedAnswer = answer?.answerMap?.get(q.question)
                            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                                q.options.forEach { opt ->
                                    // 已作答则复用 answer_map 驱动同一套选择器
                                    val isSelected = (picked[qi]?.contains(opt.label) == true) ||
                                        (recordedAnswer?.values?.contains(opt.label) == true)
                                    OptionRow(
                                        label = opt.label,
                                        description = opt.description,
                                        selected = isSelected,
                                        multi = q.multiSelect,
                                        enabled = interactive,
                                        accent = variantColor,
                                        onClick = {
                                            val current = picked[qi] ?: emptyList()
                                            picked[qi] = if (q.multiSelect) {
                                                if (opt.label in current) current - opt.label else current + opt.label
                                            } else {
                                                if (opt.label in current) emptyList() else listOf(opt.label)
                                            }
                                        },
                                    )
                                }
                                // 自由输入; 不可作答时显示不在选项中的作答原文
                                if (interactive) {
                                    // A missing entry reads as an empty string, which
                                    // optionsComplete and buildAllowRequest treat the same as no
                                    // free text.
                                    val value = custom[qi] ?: ""
                                    OutlinedTextField(
                                        value = value, onValueChange = { custom[qi] = it },
                                        modifier = Modifier.fillMaxWidth()
                                            .onFocusChanged { store?.setCardInputFocused(it.isFocused) },
                                        placeholder = { Text("其他") },
                                        singleLine = true,
                                    )
                                } else {
                                    // After the card closes, recorded values that match no option
                                    // label are shown as chips; for example, values [A, "later"]
                                    // with options A and B highlight row A and show one chip
                                    // "later".
                                    recordedAnswer?.values?.filter { av -> q.options.none { it.label == av } }?.forEach { freeText ->
                                        Text(freeText, modifier = Modifier
                                            .clip(RoundedCornerShape(6.dp))
                                            .background(variantColor.copy(alpha = 0.10f))
                                            .padding(horizontal = 8.dp, vertical = 4.dp),
                                            color = variantColor, style = MaterialTheme.typography.bodySmall)
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // 交互中: 附加输入 + 动作按钮
            if (interactive && store != null) {
                // 计划修改意见 / 审批拒绝理由: 附加文字(修改意见必填, 拒绝理由可空)
                if (isPlan || isApproval) {
                    // Plan cards require this text before sending the plan back, and approval
                    // cards treat it as an optional rejection reason; the allow request never
                    // includes it.
                    OutlinedTextField(
                        value = input.value, onValueChange = { input.value = it },
                        modifier = Modifier.fillMaxWidth()
                            .padding(top = 10.dp)
                            .onFocusChanged { store.setCardInputFocused(it.isFocused) },
                        placeholder = { Text(if (isPlan) "修改意见(必填)" else "拒绝理由(可选)") },
                        singleLine = true,
                    )
                }
                Spacer(Modifier.height(10.dp))
                // 提交中显示进度圈
                Row(
                    modifier = Modifier.align(Alignment.End),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The spinner and the disabled buttons both depend on submitting, which is set
                    // to true right before respond starts.
                    if (submitting.value) {
                        CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 1.5.dp)
                    }
                    // On plan cards the return-for-changes button needs non-blank input. Approval
                    // rejection and options cancel accept empty input.
                    ActionButton(
                        label = secondaryLabel, filled = false,
                        enabled = !submitting.value &&
                            (!isPlan || input.value.isNotBlank()),
                        onClick = {
                            submitting.value = true
                            scope.launch {
                                try {
                                    // The deny request carries no answers, and its text is the
                                    // trimmed input or null when blank; options cards always send
                                    // null because their input field is never shown.
                                    store.respond(
                                        RespondRequest(p.id, "deny", emptyList(), input.value.trim().ifEmpty { null }),
                                    )
                                } finally {
                                    // submitting is reset in finally so the buttons unlock even if
                                    // respond throws.
                                    submitting.value = false
                                }
                            }
                        },
                    )
                    // For plan and approval cards without questions, optionsComplete returns true,
                    // so submit is enabled as soon as nothing is in flight.
                    ActionButton(
                        label = submitLabel, filled = true,
                        enabled = !submitting.value && optionsComplete(p, picked, custom),
                        onClick = {
                            submitting.value = true
                            scope.launch {
                                try {
                                    // Picked and custom are read when the click runs, so the
                                    // request reflects the selections shown at that moment.
                                    store.respond(buildAllowRequest(p, picked, custom))
                                } finally {
                                    submitting.value = false
                                }
                            }
                        },
                    )
                }
            } else if (answered) {
                // 已答: 显示作答附带的说明
                val parts = listOfNotNull(answer!!.message, answer.text)
                // Message and text are joined with " · " after nulls are dropped, for example
                // message "ok" with text null shows just "ok"; if both are null, nothing is added.
                if (parts.isNotEmpty()) {
                    Spacer(Modifier.height(8.dp))
                    Text(
                        parts.joinToString(" · "),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
    }
}

/**
 * Submit is allowed only when every question has at least one picked label or non-blank free text;
 * whitespace-only text counts as empty because of the trim. Example: two questions with picked {0:
 * [A]} and custom {1: "  "} return false until question 1 gets a pick or real text.
 */
private fun optionsComplete(
    p: QuestionPayload,
    picked: Map<Int, List<String>>,
    custom: Map<Int, String>,
): Boolean {
    if (p.questions.isEmpty()) return true
    return p.questions.indices.all { i ->
        val sel = picked[i] ?: emptyList()
        val txt = (custom[i] ?: "").trim()
        sel.isNotEmpty() || txt.isNotEmpty()
    }
}

/** 组装 allow 作答请求: 单选取字符串, 多选取字符串列表。
 *  自由输入非空时必进回答; 与所选项并存时用「…(备注:…)」括注。 */
internal fun buildAllowRequest(
    p: QuestionPayload,
    picked: Map<Int, List<String>>,
    custom: Map<Int, String>,
): RespondRequest {
    // Questions with neither a pick nor free text are dropped from the answers, so a partly filled
    // card still produces a request with only the answered items.
    val answers = p.questions.mapIndexedNotNull { i, q ->
        val sel = picked[i] ?: emptyList()
        val txt = (custom[i] ?: "").trim()
        if (sel.isEmpty() && txt.isEmpty()) return@mapIndexedNotNull null
        // Branch order matters: combined pick plus text always becomes one Text value, even for
        // multi-select. Example: picks [A, B] with text "fast" give Text("A、B(备注:fast)"), and
        // picks [A] alone give Text("A") for single-select or List([A]) for multi-select.
        val value = when {
            txt.isNotEmpty() && sel.isNotEmpty() ->
                RespondValue.Text("${sel.joinToString("、")}(备注:$txt)")
            // Text alone keeps the question's shape: a one-item list for multi-select, a plain
            // string otherwise.
            txt.isNotEmpty() -> if (q.multiSelect) RespondValue.List(listOf(txt)) else RespondValue.Text(txt)
            q.multiSelect -> RespondValue.List(sel)
            else -> RespondValue.Text(sel.first())
        }
        // Each answer is keyed by the question text, the same key the card later uses to read
        // answerMap.
        RespondAnswerItem(q.question, value)
    }
    return RespondRequest(p.id, "allow", answers)
}

/**
 * RoundedCornerShape(50) means a 50 percent corner radius, which gives the badge fully rounded
 * pill ends at any text width.
 */
@Composable
private fun Badge(text: String, color: Color) {
    Text(
        text,
        modifier = Modifier.clip(RoundedCornerShape(50)).background(color.copy(alpha = 0.14f))
            .padding(horizontal = 6.dp, vertical = 2.dp),
        color = color, fontSize = 10.sp, fontFamily = monoFont,
    )
}

/** 问卡底部动作按钮: filled=主(提交) / 非 filled=次(取消/拒绝).
 *  次按钮: error 淡底 + error 描边 + error 字色; 主按钮: 主题色实心;
 *  disabled 走灰阶。 */
@Composable
private fun ActionButton(label: String, filled: Boolean, enabled: Boolean, onClick: () -> Unit) {
    val extraColors = LocalExtraColors.current
    val shape = RoundedCornerShape(8.dp)
    // The disabled check comes first, so a disabled secondary button loses its error colors and
    // border and looks the same as a disabled primary one.
    val (bgColor, contentColor, borderColor) = when {
        !enabled -> Triple(
            MaterialTheme.colorScheme.onSurface.copy(alpha = 0.08f),
            MaterialTheme.colorScheme.onSurfaceVariant,
            null,
        )
        !filled -> Triple(
            MaterialTheme.colorScheme.error.copy(alpha = 0.14f),
            MaterialTheme.colorScheme.error,
            MaterialTheme.colorScheme.error.copy(alpha = 0.45f),
        )
        else -> Triple(
            MaterialTheme.colorScheme.primary,
            extraColors.onAccentStrong,
            null,
        )
    }
    val base = Modifier.clip(shape).background(bgColor)
    // The border is added only for the enabled secondary style, the one branch with a non-null
    // border color.
    val withBorder = if (borderColor != null) base.border(1.dp, borderColor, shape) else base
    Text(
        label,
        modifier = withBorder
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        color = contentColor, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
    )
}

/** 单/多选题选项行: 单选=圆点, 多选=勾选图标; 选中态高亮用 variant 强调色。
 *  description 作小字副标渲染在 label 之下。 */
@Composable
private fun OptionRow(
    label: String,
    description: String?,
    selected: Boolean,
    multi: Boolean,
    enabled: Boolean,
    accent: Color,
    onClick: () -> Unit,
) {
    val extraColors = LocalExtraColors.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(if (selected) accent.copy(alpha = 0.10f) else extraColors.surfaceTertiary)
            .border(
                if (selected) 1.dp else 0.dp,
                if (selected) accent.copy(alpha = 0.7f) else Color.Transparent,
                RoundedCornerShape(10.dp),
            )
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 9.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The same tint drives both the multi-select icon and the single-select ring, and it is
        // only the accent color when the row is selected.
        val iconTint = if (selected) accent else MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.5f)
        // Multi-select uses a check-circle icon when selected and an empty circle otherwise;
        // single-select draws a 16dp circle with a 4dp ring when selected and a 1.5dp ring when
        // not.
        if (multi) {
            Icon(
                if (selected) Icons.Outlined.CheckCircle else Icons.Outlined.RadioButtonUnchecked,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = iconTint,
            )
        } else {
            // 单选用自绘圆点
            Box(
                modifier = Modifier.size(16.dp).clip(CircleShape)
                    .then(
                        if (selected) Modifier.border(4.dp, iconTint, CircleShape)
                        else Modifier.border(1.5.dp, iconTint, CircleShape),
                    ),
            )
        }
        Column(modifier = Modifier.weight(1f)) {
            Text(
                label,
                color = if (selected) accent else MaterialTheme.colorScheme.onSurface,
                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                style = MaterialTheme.typography.bodyMedium,
            )
            // The description line is left out entirely when absent, so rows without one are
            // shorter.
            if (description != null) {
                Text(
                    description,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}
