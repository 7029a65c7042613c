package com.veldetec.autodev.model

/** 流水 kind → 中文标签。 */
val BillingLedgerKindLabel: Map<String, String> = mapOf(
    "chat" to "通用模型",
    "stt" to "语音模型",
    "traffic" to "网络流量",
    "video" to "视频制作",
    "tts" to "语音配音",
    "recharge" to "充值",
    "gift" to "赠送",
    "refund" to "退款",
    "adjust" to "调整",
    "debt_repay" to "欠费补扣",
)
