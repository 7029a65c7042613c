/*
 * Shows either an enterprise quota or a personal balance, plus the recent ledger entries, loaded
 * for the signed-in user over the authenticated API client. The composable keeps the loaded data
 * in remembered state, and `load` refreshes that state on the screen's coroutine scope. A
 * `LaunchedEffect` keyed on the user id starts the first load, and the retry button calls `load`
 * again. The helper functions below it format numbers, timestamps and per-kind ledger summaries
 * for display.
 */
package com.veldetec.autodev.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.veldetec.autodev.app.AppEnvironment
import com.veldetec.autodev.model.BillingEnterprisePage
import com.veldetec.autodev.model.BillingLedgerPage
import com.veldetec.autodev.model.BillingSummary
import com.veldetec.autodev.net.Endpoints
import kotlinx.coroutines.launch
import kotlinx.serialization.json.jsonPrimitive
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 查看算力 / 企业算力额度:个人 + 额度账单明细。
 * 企业身份(isEnterpriseAccount)显示管理员设定额度 + 企业账单;个人显示余额 + 自己的账单。
 * 数据经 ApiClient.request 加载。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BillingScreen(env: AppEnvironment, onBack: () -> Unit) {
    // A null user counts as non-enterprise, so signed-out state takes the personal billing branch.
    val user by env.auth.user.collectAsState()
    val scope = rememberCoroutineScope()
    val isEnterprise = user?.isEnterpriseAccount == true

    // Starts as true so that the first frame shows the spinner instead of an empty list before the
    // first request runs.
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    var enterprise by remember { mutableStateOf<BillingEnterprisePage?>(null) }
    var summary by remember { mutableStateOf<BillingSummary?>(null) }
    var entries by remember {
        mutableStateOf<List<BillingLedgerPage.BillingLedgerEntry>>(emptyList())
    }

    // Each call overwrites only the state that its branch fetches, and a failure leaves earlier
    // data in place; the `hasContent` check further down decides whether that older data is still
    // shown.
    fun load() {
        scope.launch {
            loading = true
            error = null
            try {
                if (isEnterprise) {
                    // In the enterprise branch, one response supplies both the quota card and the
                    // ledger entries.
                    val page = env.auth.api.request(Endpoints.billingEnterprise(), BillingEnterprisePage.serializer())
                    enterprise = page
                    entries = page.entries
                } else {
                    // The personal branch makes two requests in a row. If the ledger request
                    // throws after the summary request succeeded, `summary` is updated and `error`
                    // is set, but `entries` keeps its previous value.
                    summary = env.auth.api.request(Endpoints.billingSummary(), BillingSummary.serializer())
                    entries = env.auth.api.request(Endpoints.billingLedger(), BillingLedgerPage.serializer()).entries
                }
            } catch (e: Exception) {
                // Falls back to the fixed text "加载失败" (load failed) when the exception has no
                // message.
                error = e.message ?: "加载失败"
            } finally {
                // Runs on both success and failure, so the spinner and the "加载中…" text always
                // clear.
                loading = false
            }
        }
    }

    // Reloads whenever the user id changes. A change to `isEnterpriseAccount` alone, with the same
    // id, does not trigger a reload.
    LaunchedEffect(user?.id) { load() }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("查看算力", fontWeight = FontWeight.SemiBold) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(
                            Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = "返回",
                            tint = MaterialTheme.colorScheme.primary
                        )
                    }
                }
            )
        }
    ) { padding ->
        val hasContent = if (isEnterprise) enterprise != null else summary != null
        // Branch order matters. The spinner and the error page appear only when there is nothing
        // to show. A failed refresh over data that is already loaded therefore falls through to
        // the list, and the error stays hidden.
        when {
            loading && !hasContent -> {
                Column(
                    modifier = Modifier.fillMaxSize().padding(padding),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Spacer(Modifier.height(48.dp))
                    CircularProgressIndicator()
                }
            }
            error != null && !hasContent -> {
                Column(
                    modifier = Modifier.fillMaxSize().padding(padding).padding(24.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    // `error` is non-null here because of the branch condition above.
                    Text(error!!, style = MaterialTheme.typography.bodyMedium)
                    Spacer(Modifier.height(12.dp))
                    Button(onClick = { load() }) { Text("重试") }
                }
            }
            else -> {
                LazyColumn(
                    modifier = Modifier.fillMaxSize().padding(padding),
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    if (isEnterprise) {
                        val p = enterprise
                        if (p != null) {
                            item {
                                SectionCard(title = "企业身份额度") {
                                    // A null remaining quota means no limit: the value shows as
                                    // "不限" (unlimited), the unit text is dropped, and the primary
                                    // colour is used.
                                    val points = p.quota?.remainingPoints
                                    Row(
                                        modifier = Modifier.fillMaxWidth()
                                            .padding(horizontal = 16.dp, vertical = 8.dp),
                                        verticalAlignment = Alignment.Bottom
                                    ) {
                                        Text(
                                            points?.let { formatPoints(it) } ?: "不限",
                                            color = if (points != null && points <= 0) MaterialTheme.colorScheme.error
                                            else MaterialTheme.colorScheme.primary,
                                            style = MaterialTheme.typography.headlineMedium
                                        )
                                        if (points != null) {
                                            Spacer(Modifier.padding(start = 6.dp))
                                            Text(
                                                "点",
                                                style = MaterialTheme.typography.bodyMedium
                                            )
                                        }
                                    }
                                    if (points != null && points <= 0) {
                                        Text(
                                            "已达管理员设定的算力额度,请联系管理员调整",
                                            modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                                            style = MaterialTheme.typography.bodySmall
                                        )
                                    }
                                    // A missing quota, or a missing `monthUsedPoints`, shows as 0
                                    // used this month.
                                    Text(
                                        "本月已消耗 ${formatPoints(p.quota?.monthUsedPoints ?: 0.0)} 点",
                                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                        style = MaterialTheme.typography.bodySmall
                                    )
                                }
                            }
                        }
                    } else {
                        val s = summary
                        if (s != null) {
                            item {
                                SectionCard(title = "算力余额") {
                                    Row(
                                        modifier = Modifier.fillMaxWidth()
                                            .padding(horizontal = 16.dp, vertical = 8.dp),
                                        verticalAlignment = Alignment.Bottom
                                    ) {
                                        Text(
                                            formatPoints(s.balancePoints),
                                            color = MaterialTheme.colorScheme.primary,
                                            style = MaterialTheme.typography.headlineMedium
                                        )
                                        Spacer(Modifier.padding(start = 6.dp))
                                        Text(
                                            "点",
                                            style = MaterialTheme.typography.bodyMedium
                                        )
                                    }
                                    // The gifted-points line appears only for a positive amount;
                                    // null or 0 hides it.
                                    if (s.giftedPoints != null && s.giftedPoints > 0) {
                                        Text(
                                            "含赠送 ${formatPoints(s.giftedPoints)} 点(优先消耗)",
                                            modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                                            style = MaterialTheme.typography.bodySmall
                                        )
                                    }
                                }
                            }
                        }
                    }
                    // A section header with an empty body, placed above the ledger rows.
                    item { SectionCard(title = "最近消耗") {} }
                    // While a load runs with no entries yet, the placeholder says "加载中…"
                    // (loading); otherwise it says "暂无记录" (no records).
                    if (entries.isEmpty()) {
                        item {
                            Text(
                                if (loading) "加载中…" else "暂无记录",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                    }
                    val ledgerRow = LazyBillingItemContent(entries)
                    // Entries are keyed by their id. Compose requires keys to be unique within the
                    // list, so two entries with the same id would fail at runtime.
                    items(entries.size, key = { entries[it].id }) { i -> ledgerRow(this, i) }
                }
            }
        }
    }
}

/**
 * Whole values print without decimals and others with one decimal place, e.g. 12.0 gives "12" and
 * 12.34 gives "12.3". `toInt` clamps values outside the Int range.
 */
internal fun formatPoints(v: Double): String =
    if (v % 1.0 == 0.0) v.toInt().toString() else String.format(Locale.CHINA, "%.1f", v)

/**
 * `ts` is read as epoch milliseconds, because `Date(Long)` takes milliseconds; any fractional part
 * is dropped. The output uses the device's default time zone.
 */
internal fun fmtDateTime(ts: Double): String =
    SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(Date(ts.toLong()))

/**
 * 由 ledger entry 的 detail(JsonObject)渲染人话摘要。
 * chat/stt/traffic 按 detail 中的字段汇总;其他 kind 取 note 字段。
 */
internal fun entryNote(e: BillingLedgerPage.BillingLedgerEntry): String? {
    // An entry without a detail object has no summary, whatever its kind.
    val d = e.detail ?: return null
    // A key that is missing, holds a non-primitive value (`jsonPrimitive` throws, and
    // `runCatching` catches it) or holds a non-numeric value reads as 0.0.
    fun num(k: String): Double = runCatching { d[k]?.jsonPrimitive?.content?.toDoubleOrNull() ?: 0.0 }.getOrDefault(0.0)
    // Returns null for a missing key or a non-primitive value, so a malformed note yields no
    // summary.
    fun str(k: String): String? = runCatching { d[k]?.jsonPrimitive?.content }.getOrNull()
    // Picks the summary format by `kind`. For "stt" and "traffic", a null `count` is shown as 1,
    // and the totals come from the `seconds` and `bytes` detail fields.
    return when (e.kind) {
        "chat" -> {
            // The input figure includes cache-creation tokens: inputTokens 1200 plus
            // cacheCreationTokens 300 shows as "入 1500".
            val input = (num("inputTokens") + num("cacheCreationTokens")).toInt()
            val cacheHit = num("cacheReadTokens").toInt()
            val output = num("outputTokens").toInt()
            // Web search and web fetch calls are added into one count, shown only when the total
            // is above zero.
            val search = (num("webSearchCalls") + num("webFetchCalls")).toInt()
            // The turn prefix appears only when the entry carries a count; with no count, the line
            // starts at the token figures.
            val turns = e.count?.let { "$it 回合 · " } ?: ""
            val searchPart = if (search > 0) " · 搜索 $search 次" else ""
            // Appends the own-key marker when the entry is flagged with `isOwnKey`.
            val ownKey = if (e.isOwnKey) " · 自建 Key" else ""
            "${turns}入 $input · 命中 $cacheHit · 出 $output tokens$searchPart$ownKey"
        }
        "stt" -> "语音 ${e.count ?: 1} 次 · 共 ${durationText(num("seconds"))}"
        "traffic" -> "${e.count ?: 1} 次 · 共 ${bytesText(num("bytes"))}"
        else -> str("note")?.takeIf { it.isNotBlank() }
    }
}

private fun durationText(seconds: Double): String {
    // Rounds to the nearest second first, so 125.4 gives 125, which prints as "2 分 5 秒" (minutes
    // and seconds), while exactly 120 prints as "2 分".
    val s = Math.round(seconds).toInt()
    if (s < 60) return "$s 秒"
    // Minutes are not carried into hours, so 3700 seconds prints as "61 分 40 秒".
    val m = s / 60; val r = s % 60
    return if (r == 0) "$m 分" else "$m 分 $r 秒"
}

private fun bytesText(bytes: Double): String {
    // Uses 1024-based units. For example, 5,242,880 bytes gives 5.0 MB, and 2,147,483,648 bytes is
    // 2048 MB, which crosses the 1024 threshold and prints as "2.00 GB".
    val mb = bytes / 1024 / 1024
    return if (mb >= 1024) String.format(Locale.CHINA, "%.2f GB", mb / 1024)
    else String.format(Locale.CHINA, "%.1f MB", mb)
}
