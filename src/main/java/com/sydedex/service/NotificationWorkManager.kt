/*
 * Runs in the background to report how the user handled a push message, sending one request built
 * from the message JSON and from boolean flags in the worker's input data. doWork copies the flags
 * into fields first, because advanceSpecApi reads them to decide which keys to add. Parse and
 * lookup errors are swallowed, and doWork returns success in every case. The request is only
 * enqueued, so the worker finishes before any response arrives.
 */
package com.sydedex.service

import android.content.Context
import android.util.Log
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.sydedex.HippoConfig
import com.sydedex.database.CommonData
import com.sydedex.model.AdvanceSpecInfoModel
import com.sydedex.retrofit.RestClient
import java.util.HashMap
import java.util.concurrent.TimeUnit
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class NotificationWorkManager(appContext: Context, workerParams: WorkerParameters) : Worker(appContext, workerParams) {

    private var messageString = ""
    private var isCtrSessionTime: Boolean = false
    private var isDelivered: Boolean = false
    private var isSeenStatus: Boolean = false
    private var isPromotionDialog: Boolean = false

    override fun doWork(): Result {
        // AppLifecycleListener.isAppKilled is the default only for this logged value; the
        // isDelivered field below defaults to false.
        val isDeliveredInput = inputData.getBoolean("isDelivered", AppLifecycleListener.isAppKilled)
        Log.i("NWM", isDeliveredInput.toString())
        try {
            if (inputData.getString("messageJson") != null) {
                messageString = inputData.getString("messageJson")!!
            }

            isCtrSessionTime = inputData.getBoolean("isCtrSessionTime", false)
            isDelivered = inputData.getBoolean("isDelivered", false)
            isSeenStatus = inputData.getBoolean("isSeenStatus", false)
            isPromotionDialog = inputData.getBoolean("isPromotionDialog", false)

            // An empty or missing messageJson means no request at all.
            if (messageString.isNotEmpty()) {
                try {
                    advanceSpecApi(JSONObject(messageString))
                } catch (e: JSONException) {
                    // ignored
                }

            }
        } catch (e: Exception) {
            // ignored
        }

        return Result.success()
    }

    private fun advanceSpecApi(messageJsonObject: JSONObject) {
        try {
            val map = HashMap<String, Any>()
            // get throws JSONException when channel_id is absent; the catch below then drops the
            // whole request.
            map["channel_id"] = messageJsonObject.get("channel_id")
            map["en_user_id"] = CommonData.getUserDetails().data.en_user_id
            map["app_secret_key"] = HippoConfig.getInstance().appKey

            // Session length is measured from the stored start to now. For example, a start of
            // 10,000 ms and a now of 95,500 ms give 85,500 ms, which toSeconds truncates to 85.
            // The stored data is then overwritten with a zero start time.
            if (isCtrSessionTime) {
                val advanceSpecData = CommonData.getAdvanceSpecData()
                val ctrSessionTimeStart = advanceSpecData.start_time_milis
                val endTime = System.currentTimeMillis()
                val diffInMilis = endTime - ctrSessionTimeStart
                map["ctr_session_time"] = TimeUnit.MILLISECONDS.toSeconds(diffInMilis)
                CommonData.saveAdvanceSpecData(AdvanceSpecInfoModel(0, ""))
            }

            // Each flag adds its key with value 1 only when true; false flags leave the key out
            // rather than sending 0.
            if (isDelivered) {
                map["is_delivered"] = 1
            }

            if (isSeenStatus) {
                map["app_opened_through_push"] = 1
            }

            if (isPromotionDialog) {
                map["is_clicked"] = 1
                // A message without open_links makes getJSONArray throw, and no request is sent.
                val openLinksArray = messageJsonObject.getJSONArray("open_links")
                map["open_links"] = openLinksArray
            }

            RestClient.getApiInterface().advanceSpecApi(map)
                .enqueue(advanceSpecCallback())

        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    // The response of the call is not used.
    private fun <T> advanceSpecCallback(): Callback<T> = object : Callback<T> {
        override fun onResponse(call: Call<T>, response: Response<T>) {
        }

        override fun onFailure(call: Call<T>, t: Throwable) {
        }
    }

}
