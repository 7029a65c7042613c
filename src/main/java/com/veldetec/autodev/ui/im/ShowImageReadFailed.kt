/*
 * Shows a short toast saying the image read failed; retry.
 */
package com.veldetec.autodev.ui.im

import android.content.Context
import android.widget.Toast

internal fun showImageReadFailed(context: Context) { Toast.makeText(context, "图片读取失败,请重试", Toast.LENGTH_SHORT).show() }
