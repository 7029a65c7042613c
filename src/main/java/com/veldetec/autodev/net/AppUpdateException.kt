/*
 * Signals a failed version check and carries a readable message.
 */
package com.veldetec.autodev.net

class AppUpdateException(message: String) : Exception(message)
