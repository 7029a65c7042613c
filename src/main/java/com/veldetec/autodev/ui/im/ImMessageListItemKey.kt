package com.veldetec.autodev.ui.im

import com.veldetec.autodev.model.ImMessage

/** 列表项 key：按下标取出消息后交给 key 函数。 */
internal fun imMessageListItemKey(
    items: List<ImMessage>,
    key: (index: Int, item: ImMessage) -> Any,
): (index: Int) -> Any =
    { index -> key(index, items[index]) }
