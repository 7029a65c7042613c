/*
 * Serializable pair of update info for iOS and Android.
 */
package com.veldetec.autodev.net

import kotlinx.serialization.Serializable

@Serializable
data class AppUpdateManifest(
    val ios: AppUpdateInfo,
    val android: AppUpdateInfo,
)
