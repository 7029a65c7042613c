/*
 * Opens `url` with an ACTION_VIEW intent. `runCatching` discards any exception from
 * `startActivity`.
 */
package com.veldetec.autodev.ui.shared

import android.content.Context
import android.content.Intent
import android.net.Uri

/** 用系统浏览器打开链接;没有可处理的应用时不做任何事。 */
fun Context.launchInAppBrowser(url: String) {
    runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
}
