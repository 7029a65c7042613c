package com.veldetec.autodev.app

import android.app.Activity
import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.os.Bundle
import androidx.core.app.NotificationManagerCompat
import com.veldetec.autodev.store.ImStore
import com.veldetec.autodev.store.NoticesStore

/**
 * 应用入口：持有唯一的 [AppEnvironment]，建通知渠道，并按已启动的 Activity 数维护 IM 前台标志。
 */
class App : Application() {
    lateinit var env: AppEnvironment
        private set

    /** 已启动（onStart 之后、onStop 之前）的 Activity 数。 */
    private var started = 0

    override fun onCreate() {
        super.onCreate()
        env = AppEnvironment(this)
        NotificationManagerCompat.from(this).createNotificationChannels(
            listOf(
                NotificationChannel(ImStore.CHANNEL_ID, "私信", NotificationManager.IMPORTANCE_HIGH),
                NotificationChannel(NoticesStore.CHANNEL_ID, "会话通知", NotificationManager.IMPORTANCE_HIGH),
            ),
        )
        // 没有 Activity 在前台时 IM 消息才发系统通知
        env.im.foreground = false
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityStarted(activity: Activity) { env.im.foreground = ++started > 0 }
            override fun onActivityStopped(activity: Activity) { env.im.foreground = --started > 0 }
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }
}
