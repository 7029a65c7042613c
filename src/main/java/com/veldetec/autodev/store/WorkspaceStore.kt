package com.veldetec.autodev.store

/**
 * 按下载产物的扩展名路由预览通道；无法预览 → null，由调用方走分享。
 * 只看最后一段扩展名且大小写不敏感。
 */
fun deliveryPreviewKindOf(name: String): DeliveryPreviewKind? = when (
    name.substringAfterLast('.', "").lowercase()
) {
    "md", "markdown" -> DeliveryPreviewKind.MD
    "txt" -> DeliveryPreviewKind.TXT
    "png", "jpg", "jpeg", "gif", "webp", "bmp", "svg" -> DeliveryPreviewKind.IMG
    "csv", "xlsx", "xls", "docx" -> DeliveryPreviewKind.OFFICE
    "pdf" -> DeliveryPreviewKind.PDF
    "html", "htm" -> DeliveryPreviewKind.HTML
    else -> null
}
