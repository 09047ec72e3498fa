/*
 * Writes messages to Android's log at error level under the given tag.
 */
package com.sydedex.utils

import android.util.Log

/** The library's logger. */
object HippoLog {
    fun e(tag: String, message: String) {
        Log.e(tag, message)
    }
}
