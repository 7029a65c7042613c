package com.veldetec.autodev.store

/** 产物预览类型。 */
enum class DeliveryPreviewKind { HTML, PDF, MD, IMG, TXT, OFFICE }
