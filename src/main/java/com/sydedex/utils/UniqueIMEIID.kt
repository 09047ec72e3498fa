/*
 * Reads the device's ANDROID_ID from Settings.Secure through the context's content resolver.
 */
package com.sydedex.utils

import android.content.Context
import android.provider.Settings

object UniqueIMEIID {
    /** The device's Android ID. */
    fun getUniqueIMEIId(context: Context): String =
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
}
