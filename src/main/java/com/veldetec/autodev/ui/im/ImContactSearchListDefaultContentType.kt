package com.veldetec.autodev.ui.im

/**
 * Returning null for every item leaves Compose to key each row by its position.
 */
internal object ImContactSearchListDefaultKey : (Any?) -> Nothing? {
  override fun invoke(item: Any?): Nothing? = null
}
