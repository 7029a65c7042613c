package com.veldetec.autodev.store

import java.io.File

/** 已下载、待预览的交付文件。 */
data class PendingDeliveryPreview(val file: File, val kind: DeliveryPreviewKind)
