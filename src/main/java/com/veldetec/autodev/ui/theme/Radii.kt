package com.veldetec.autodev.ui.theme

import androidx.compose.ui.unit.dp

// 各类元素的圆角半径
object Radii {
    /**
     * Capsule stays fully rounded only on elements up to 36 dp tall.
     */
    val Bubble = 14.dp       // 对话气泡
    val Question = 16.dp     // 提问卡片
    val Tool = 10.dp         // 工具调用 / 工具结果
    val Code = 8.dp          // 代码块
    val Mono = 6.dp          // 等宽文本标签
    val Capsule = 18.dp      // 胶囊
}
