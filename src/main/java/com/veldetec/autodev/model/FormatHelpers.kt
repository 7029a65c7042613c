/*
 * Turns epoch-millisecond timestamps, durations and token counts into short Chinese display
 * strings; each function is stateless, and relativeTime takes the current time as a parameter.
 */
package com.veldetec.autodev.model

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object FormatHelpers {
    /** 相对时间：刚刚 / N 分钟前 / N 小时前 / 昨天 / MM/dd */
    fun relativeTime(ts: Double, nowMs: Long = System.currentTimeMillis()): String {
        // A timestamp later than nowMs gives a negative d, which shows as 刚刚.
        val d = nowMs - ts
        return when {
            d < 60_000 -> "刚刚"
            d < 3_600_000 -> "${(d / 60_000).toInt()} 分钟前"
            d < 86_400_000 -> "${(d / 3_600_000).toInt()} 小时前"
            // Any age under 48 hours counts as 昨天, whatever the calendar day; for example, 30
            // hours ago.
            d < 172_800_000 -> "昨天"
            else -> SimpleDateFormat("MM/dd", Locale.CHINA).format(Date(ts.toLong()))
        }
    }

    /** 运行时长：60 秒以上显示 "Nm"，否则 "N.Ns" */
    fun duration(ms: Double): String =
        if (ms >= 60_000) "${Math.round(ms / 60_000)}m" else "%.1fs".format(Locale.ROOT, ms / 1000)

    /** 千分位 token 数 */
    fun tokens(n: Int): String = "%,d".format(Locale.US, n)
}
