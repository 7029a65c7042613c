package com.veldetec.autodev.net

import kotlinx.serialization.serializer

/** 类型安全的便捷入口,按 reified 类型自动取序列化器 */
suspend inline fun <reified T : Any> ApiClient.request(endpoint: Endpoint): T =
    request(endpoint, serializer<T>())
