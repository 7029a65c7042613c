/*
 * Shows a full-screen voice dictation layer: once microphone permission is held it starts a
 * VoiceDictation session, mirrors its live transcript into an editable draft, and pushes the
 * user's own edits back after a debounce. Tapping Send flushes any pending edit and ends the
 * session; the final text then reaches a DictationHost, which either sends it or returns a
 * rejection message that is reported instead. The first overload adapts WorkspaceStore into that
 * host, the second owns all the UI state, and ListeningIndicator draws the animated microphone
 * graphic. The callbacks close the layer before they send or report.
 */
package com.veldetec.autodev.ui.chat

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.RepeatMode
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.veldetec.autodev.model.ChatAttach
import com.veldetec.autodev.net.ApiClient
import com.veldetec.autodev.store.WorkspaceStore
import com.veldetec.autodev.ui.theme.pressScale
import com.veldetec.autodev.voice.VoiceDictation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlin.math.abs
import kotlin.math.sin

/**
 * 把 [WorkspaceStore] 适配成 [DictationHost] 的口述层入口:
 * 提交点判断(等待作答 / 斜杠命令携带附件 / 附件上传中或失败)命中时回填草稿并返回提示,
 * 否则带上当前附件发送。
 */
@Composable
fun DictationOverlay(
    store: WorkspaceStore,
    images: MutableState<List<ChatAttach>>,
    onDismiss: () -> Unit,
) {
    // Sends and compute-issue handling run in the store's scope: the overlay closes itself before
    // it sends, so a scope of its own would cancel the send mid-request.
    val host = object : DictationHost {
        // A getter rather than a stored value, so each begin call reads whatever client the store
        // holds at that moment.
        override val api: ApiClient get() = store.api
        // Checks run in order and the first match wins; null means the text may be sent. Every
        // rejection first gives the text to store.requestDraft and then returns the hint that the
        // result callback passes to report. Example: " /help" with one attachment is trimmed,
        // starts with "/", and is rejected by the second case even if that attachment is still
        // uploading.
        override fun decideSend(text: String): String? = when {
            store.awaitingAnswer -> { store.requestDraft(text); "有等待作答的交互卡片,请先在卡片上操作后再发送" }
            text.trim().startsWith("/") && images.value.isNotEmpty() -> {
                store.requestDraft(text); "斜杠命令不支持携带附件"
            }
            images.value.any { it.uploading || it.failed } -> {
                store.requestDraft(text); "附件还在上传中,请稍候再发送"
            }
            else -> null
        }
        // An empty attachment list becomes a null snapshot. The shared state is cleared before the
        // detached send starts, so the chips disappear at once, and the state object itself is
        // handed on along with the snapshot.
        override fun send(text: String) {
            val snapshot = images.value.takeIf { it.isNotEmpty() }
            images.value = emptyList()
            store.launchDetached { store.sendDictationText(text, snapshot, images) }
        }
        override fun report(message: String) { store.report(message) }
        override fun presentComputeIssue(message: String) {
            store.launchDetached { store.presentDictationComputeIssue(message) }
        }
    }
    // Delegates to the store-independent overload below.
    DictationOverlay(host, onDismiss)
}

/**
 * 沉浸式口述层本体:纯 compose + [DictationHost],不碰 [WorkspaceStore]。
 */
@Composable
fun DictationOverlay(host: DictationHost, onDismiss: () -> Unit) {
    val context = LocalContext.current
    // SupervisorJob keeps one failed child, such as a cancelled edit flush, from cancelling the
    // other jobs in this scope. Main.immediate runs launched work on the main thread.
    val scope = remember { CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate) }
    // Remembered so the one session, with its callbacks and flows, survives recomposition.
    val dictation = remember {
        VoiceDictation(scope)
    }
    val phase by dictation.phase.collectAsState()
    val liveText by dictation.liveText.collectAsState()

    // The editable text shown on screen. It is overwritten by the transcript unless a local edit
    // is pending.
    val draft = remember { mutableStateOf("") }
    // Holds the latest typed text that dictation has not yet caught up with. Null means the draft
    // and liveText agree.
    val pendingEdit = remember { mutableStateOf<String?>(null) }
    // The debounce job that is still pending, kept so a newer keystroke, a Send tap or a matching
    // transcript can cancel it.
    val editFlushJob = remember { mutableStateOf<Job?>(null) }

    // Shared by the back key and the Cancel button. The session is cancelled before the caller's
    // onDismiss runs.
    val dismiss: () -> Unit = {
        dictation.cancel()
        onDismiss()
    }
    // 接管系统返回键:返回即取消会话。
    BackHandler(onBack = dismiss)

    // 识别结果回流覆盖草稿(无未刷入的编辑,或编辑已被识别追上时)。
    LaunchedEffect(liveText) {
        // Example: the user types "abc" while liveText is still "ab", so the update is ignored and
        // the typing survives. When liveText later becomes "abc", this check passes and the
        // pending edit is cleared.
        if (pendingEdit.value != null && pendingEdit.value != liveText) return@LaunchedEffect
        pendingEdit.value = null
        editFlushJob.cancelEditFlush()
        draft.value = liveText
    }
    // The overlay's own scope goes with it; sends and compute issues run in the host's scope.
    DisposableEffect(Unit) { HostScopeDisposable(scope) }
    DisposableEffect(Unit) { EditFlushDisposable(dictation, editFlushJob) }

    // 结果/错误回调:先关闭本层,再按提交点判断发送或报告;含"算力"的错误走算力问题呈现。
    LaunchedEffect(Unit) {
        // Installed once. The result path hides the layer, asks host.decideSend, and either sends
        // the text or reports the rejection message.
        dictation.onResult = { finalText ->
            onDismiss()
            val reject = host.decideSend(finalText)
            if (reject != null) host.report(reject) else host.send(finalText)
        }
        // Errors whose message contains that substring go to the compute-issue path; all other
        // errors are reported as plain messages.
        dictation.onError = { msg ->
            onDismiss()
            if (msg.contains("算力")) host.presentComputeIssue(msg) else host.report(msg)
        }
        dictation.onFundsError = { msg ->
            onDismiss()
            host.presentComputeIssue(msg)
        }
    }

    // Handles the runtime permission answer. A refusal closes the layer and reports a hint instead
    // of starting a session.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) dictation.begin(host.api) else {
            onDismiss()
            host.report("需要麦克风权限，请到系统设置中开启")
        }
    }
    // Runs once on entry. If permission is already granted the session starts directly; otherwise
    // the launcher above asks, and its callback starts the session.
    LaunchedEffect(Unit) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            dictation.begin(host.api)
        } else {
            launcher.launch(Manifest.permission.RECORD_AUDIO)
        }
    }

    val transcribing = phase == VoiceDictation.Phase.TRANSCRIBING
    val recording = phase == VoiceDictation.Phase.RECORDING
    // Uses isNotBlank, so a draft holding only spaces hides the placeholder but still cannot be
    // sent.
    val hasText = draft.value.isNotBlank()

    // 全屏口述层:避让状态栏、键盘与导航栏,内容可滚动。
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background.copy(alpha = 0.99f))
            .statusBarsPadding()
            .imePadding()
            .navigationBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top,
    ) {
        Spacer(Modifier.height(72.dp))
        ListeningIndicator(active = recording)
        Spacer(Modifier.height(28.dp))

        Box(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 96.dp),
            contentAlignment = Alignment.Center,
        ) {
            // The hint overlaps the text field and is shown only while the draft is exactly empty.
            if (draft.value.isEmpty()) {
                Text(
                    text = "开始说话,识别文字会实时出现在这里,可编辑后继续说或发送",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodyLarge,
                )
            }
            BasicTextField(
                value = draft.value,
                onValueChange = { newText ->
                    draft.value = newText
                    if (newText != liveText) {
                        // Only text that differs from the transcript counts as an edit that needs
                        // sending back to dictation.
                        pendingEdit.value = newText
                        editFlushJob.cancelEditFlush()
                        // Debounce: each keystroke cancels the previous job, so only the last
                        // edit, after 500 ms with no further typing, reaches dictation.edit.
                        editFlushJob.value = scope.launch { dictation.editAfterDelay(newText) }
                    } else {
                        // Typing the transcript's exact text back drops any pending edit, because
                        // there is nothing to sync.
                        pendingEdit.value = null
                        editFlushJob.cancelEditFlush()
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                textStyle = MaterialTheme.typography.bodyLarge.copy(
                    color = MaterialTheme.colorScheme.onSurface,
                    textAlign = TextAlign.Center,
                ),
                cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
            )
        }

        // 转写中的"识别中"小提示
        Box(
            modifier = Modifier.height(32.dp),
            contentAlignment = Alignment.Center,
        ) {
            if (transcribing) {
                Row(
                    modifier = Modifier
                        .clip(RoundedCornerShape(20.dp))
                        .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f))
                        .padding(horizontal = 12.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    CircularProgressIndicator(modifier = Modifier.size(12.dp), strokeWidth = 1.5.dp)
                    Text("识别中…", style = MaterialTheme.typography.bodySmall)
                }
            }
        }

        Spacer(Modifier.weight(1f))

        // 底部按钮:取消 / 发送
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 38.dp),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.Top,
        ) {
            val iCancel = remember { MutableInteractionSource() }
            Text(
                text = "取消",
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.85f),
                style = MaterialTheme.typography.bodyLarge,
                modifier = Modifier
                    .pressScale(iCancel)
                    .clip(RoundedCornerShape(27.dp))
                    .background(MaterialTheme.colorScheme.onSurface.copy(alpha = 0.08f))
                    .clickable(interactionSource = iCancel, indication = null) { dismiss() }
                    .padding(horizontal = 28.dp, vertical = 14.dp),
            )

            val iSend = remember { MutableInteractionSource() }
            // Send is enabled only while recording and the draft has non-blank text. It stays
            // disabled while transcribing, so the spinner below is shown on a disabled button.
            val canSend = recording && hasText
            Row(
                modifier = Modifier
                    .pressScale(iSend)
                    .clip(RoundedCornerShape(27.dp))
                    .background(if (canSend) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.primary.copy(alpha = 0.35f))
                    .clickable(
                        interactionSource = iSend,
                        indication = null,
                        enabled = canSend,
                    ) {
                        // 发送前把可能积压的最后编辑即时刷入，再收尾。
                        val p = pendingEdit.value
                        // Without this flush, an edit typed less than the debounce delay before
                        // the tap would be lost when the job is cancelled by ending the session.
                        if (p != null) {
                            editFlushJob.cancelEditFlush()
                            pendingEdit.value = null
                            dictation.edit(p)
                        }
                        // Sending is not done here. The text arrives through the onResult callback
                        // installed above.
                        dictation.end()
                    }
                    .padding(horizontal = 30.dp, vertical = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                if (transcribing) {
                    CircularProgressIndicator(modifier = Modifier.size(16.dp), color = Color.White, strokeWidth = 2.dp)
                } else {
                    Icon(
                        imageVector = Icons.Filled.Send,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        tint = Color.White,
                    )
                }
                Text(
                    text = "发送",
                    color = Color.White,
                    style = MaterialTheme.typography.bodyLarge,
                )
            }
        }
    }
}

/** 录音指示:动画伪波形柱(非真实音量),录音中外圈脉冲。 */
@Composable
private fun ListeningIndicator(active: Boolean) {
    val primary = MaterialTheme.colorScheme.primary
    val transition = rememberInfiniteTransition(label = "wave")
    val t by transition.animateFloat(
        initialValue = 0f,
        targetValue = (2f * Math.PI).toFloat(),
        animationSpec = infiniteRepeatable(
            animation = tween(1700),
            repeatMode = RepeatMode.Restart,
        ),
        label = "waveT",
    )
    // Seven base heights, symmetric around the tallest centre bar, so the row forms a peak in the
    // middle.
    val bars = listOf(0.45f, 0.72f, 0.95f, 1f, 0.95f, 0.72f, 0.45f)
    Box(contentAlignment = Alignment.Center) {
        // 外圈脉冲(录音中才出)
        if (active) {
            Canvas(modifier = Modifier.size(140.dp)) {
                repeat(2) { i ->
                    val phase = ((t / (2f * Math.PI).toFloat()) + i * 0.5f) % 1f
                    // Alpha fades from 0.35 to 0 as the ring grows. Radius runs from 0.55 to 1.45
                    // of half the 140 dp canvas, that is from 38.5 dp to 101.5 dp, so rings grow
                    // past the canvas edge.
                    drawCircle(
                        color = primary.copy(alpha = (1f - phase) * 0.35f),
                        radius = (0.9f * phase + 0.55f) * (size.minDimension / 2f),
                        style = Stroke(width = 1.5.dp.toPx()),
                    )
                }
            }
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(5.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            bars.forEachIndexed { i, base ->
                val jitter = if (active) (abs(sin(t + i * 0.9f)) * 0.5f + 0.5f) else 0.3f
                // Example: the centre bar (base 1) peaks at 7 + 1·1·30 = 37 dp. An idle outer bar
                // (base 0.45) stays at 7 + 0.3·0.45·30 ≈ 11 dp.
                val h = 7 + jitter * base * 30
                Box(
                    modifier = Modifier
                        .width(4.5.dp)
                        .height(h.dp)
                        .clip(RoundedCornerShape(2.dp))
                        .background(primary.copy(alpha = if (active) 0.9f else 0.35f)),
                )
            }
        }
    }
}
