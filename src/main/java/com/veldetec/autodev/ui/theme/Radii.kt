package com.veldetec.autodev.ui.theme

import androidx.compose.ui.unit.dp

// 各类元素的圆角半径
object Radii {
    /**
     * Capsule stays fully rounded only on elements up to 36 dp tall.
     */
    val bubble = 14.dp       // 对话气泡
    val question = 16.dp     // 提问卡片
    val tool = 10.dp         // 工具调用 / 工具结果
    val code = 8.dp          // 代码块
    val mono = 6.dp          // 等宽文本标签
    val capsule = 18.dp      // 胶囊
}
