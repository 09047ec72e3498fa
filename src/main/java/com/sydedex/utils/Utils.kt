package com.sydedex.utils

import android.os.SystemClock

object Utils {
    private const val CLICK_INTERVAL_MILLIS = 1000L
    /**
     * Starts one interval below zero, so the first click is accepted even soon after boot.
     */
    private var lastClickTime = -CLICK_INTERVAL_MILLIS

    /** False when called again within CLICK_INTERVAL_MILLIS of the last accepted click. */
    fun preventMultipleClicks(): Boolean {
        val now = SystemClock.elapsedRealtime()
        if (now - lastClickTime < CLICK_INTERVAL_MILLIS) return false
        lastClickTime = now
        return true
    }
}
