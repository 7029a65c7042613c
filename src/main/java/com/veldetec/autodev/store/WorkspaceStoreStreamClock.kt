package com.veldetec.autodev.store

/** 事件流使用的时钟 */
internal val workspaceStoreStreamClock: () -> Long = System::currentTimeMillis
