/*
 * Keeps a running count of started activities and exposes it as whether the app has nothing in the
 * foreground.
 */
package com.sydedex.service

import android.app.Activity
import android.app.Application
import android.os.Bundle

/** Counts the app's started activities; registered by HippoConfig.init. */
object AppLifecycleListener : Application.ActivityLifecycleCallbacks {
    /**
     * Changed only from lifecycle callbacks, which run on the main thread.
     */
    private var startedActivities = 0

    /** True while no activity of the app is started. */
    val isAppKilled: Boolean
        get() = startedActivities == 0

    override fun onActivityStarted(activity: Activity) {
        startedActivities++
    }

    override fun onActivityStopped(activity: Activity) {
        startedActivities--
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
