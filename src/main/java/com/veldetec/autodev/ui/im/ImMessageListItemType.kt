package com.veldetec.autodev.ui.im

import com.veldetec.autodev.model.ImMessage

/** contentType：各项不区分类型，一律为 null。 */
internal fun imMessageListItemType(items: List<ImMessage>): (index: Int) -> Any? = { index ->
    items[index]
    null
}
