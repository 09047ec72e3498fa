/*
 * Replaces the device's Firebase Messaging token and registers the new one with the server,
 * together with device and app details. onCreate promotes the service to the foreground with a
 * minimal notification. onStartCommand deletes the current token and, only if that succeeds,
 * fetches a fresh one and passes it to userDetailApi. stopSelf is called as soon as that
 * asynchronous chain is started. LocalBinder hands bound clients this instance.
 */
package com.sydedex.service

import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessaging
import com.sydedex.HippoConfig
import com.sydedex.R
import com.sydedex.database.CommonData
import com.sydedex.retrofit.RestClient
import com.sydedex.utils.HippoLog
import com.sydedex.utils.UniqueIMEIID
import java.util.HashMap
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class TokenService : Service() {

    /**
     * Used both as the builder's channel and through setChannelId in generateNotification.
     */
    val CHANNEL_ONE_ID = "com.sydedex.ONE"
    private var mBinder: IBinder = LocalBinder()

    override fun onCreate() {
        super.onCreate()
        try {
            // From API 34 startForeground takes a service type, here data sync. If
            // generateNotification returned null, the !! throws and the catch below only prints
            // it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                // notify is false, so 10002 is never used to post; the foreground notification is
                // shown under 1002.
                val notification = generateNotification(this, 10002, false)
                startForeground(1002, notification!!, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
            } else {
                startForeground(1002, generateNotification(this, 10002, false))
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)

        FirebaseMessaging.getInstance().deleteToken().addOnCompleteListener {
            if (it.isSuccessful) {
                Log.i("token deleted", "deleted")
                // Only a success listener is attached, so if fetching the new token fails, nothing
                // is sent to the server.
                FirebaseMessaging.getInstance().token.addOnSuccessListener { token -> userDetailApi(token) }
            } else {
                Log.i("Delete Failure", "Failure")
            }
        }

        stopSelf()

        // START_STICKY asks the system to recreate the service if it is killed, even though it
        // stops itself right away.
        return START_STICKY
    }

    internal fun userDetailApi(deviceToken: String) {
        val map = HashMap<String, Any>()
        // The device id comes from UniqueIMEIID and is sent along with the app type, version and
        // device details.
        val androidID = UniqueIMEIID.getUniqueIMEIId(this.applicationContext!!)
        map["device_id"] = androidID
        map["app_type"] = HippoConfig.getInstance().appType
        map["device_type"] = 1
        map["app_version"] = HippoConfig.getInstance().versionName
        val deviceDetails = CommonData.deviceDetails(this.applicationContext)
        map["device_details"] = deviceDetails

        // A reseller token replaces the app secret key; exactly one of the two credentials is
        // sent.
        if (HippoConfig.getmResellerToken() != null) {
            map["reseller_token"] = HippoConfig.getmResellerToken()!!
            map["reference_id"] = HippoConfig.getmReferenceId().toString()
        } else {
            map["app_secret_key"] = HippoConfig.getInstance().appKey
        }

        map["user_unique_key"] = HippoConfig.getInstance().userData.userUniqueKey
        map["device_token"] = deviceToken
        // The two credential keys are filtered out before logging.
        HippoLog.e(
            "Fugu Config sendUserDetails maps",
            "==" + map.filterKeys { it != "app_secret_key" && it != "reseller_token" }
        )
        RestClient.getApiInterface().putUserDetails(map).enqueue(userDetailCallback())
    }

    // The response of the call is not used.
    private fun <T> userDetailCallback(): Callback<T> = object : Callback<T> {
        override fun onResponse(call: Call<T>, response: Response<T>) {
        }

        override fun onFailure(call: Call<T>, t: Throwable) {
        }
    }

    /**
     * Builds a notification with the app name as title on CHANNEL_ONE_ID. It posts the
     * notification only when notify is true and returns null if any step throws.
     */
    fun generateNotification(context: Context, notificationId: Int, notify: Boolean): Notification? {
        try {
            val eventWhen = System.currentTimeMillis()
            val mNotifyMgr = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val builder: NotificationCompat.Builder = NotificationCompat.Builder(context, CHANNEL_ONE_ID)
            builder.setAutoCancel(false)
            builder.setContentTitle(context.resources.getString(R.string.app_name))
            builder.setChannelId(CHANNEL_ONE_ID)
            builder.setWhen(eventWhen)
            val notification = builder.build()
            if (notify) {
                mNotifyMgr.notify(notificationId, notification)
            }
            return notification
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return null
    }

    /**
     * Any client that binds gets the same LocalBinder, created along with the service.
     */
    override fun onBind(intent: Intent): IBinder {
        return mBinder
    }

    inner class LocalBinder : Binder() {
        val serverInstance: TokenService
            get() = this@TokenService
    }
}
