/*
 * Keeps the registration reply and the CTR session data as Gson JSON strings in the private
 * "hippo_common_data" preferences. init must run before any other call, since every other member
 * except deviceDetails reads the preferences.
 */
package com.sydedex.database

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import com.google.gson.Gson
import com.sydedex.HippoConfig
import com.sydedex.model.AdvanceSpecInfoModel
import com.sydedex.model.UserResponse
import org.json.JSONObject

/** What the library keeps across processes, in SharedPreferences. */
object CommonData {
    private const val USER_DETAILS = "user_details"
    private const val ADVANCE_SPEC_DATA = "advance_spec_data"
    private val gson = Gson()
    /**
     * Any save or get before init throws an UninitializedPropertyAccessException.
     */
    private lateinit var preferences: SharedPreferences

    @JvmStatic
    fun init(context: Context) {
        preferences = context.getSharedPreferences("hippo_common_data", Context.MODE_PRIVATE)
    }

    @JvmStatic
    fun saveUserDetails(userDetails: UserResponse) =
        preferences.edit().putString(USER_DETAILS, gson.toJson(userDetails)).apply()

    /**
     * Until a reply has been saved, Gson returns null here, and the non-null return type makes the
     * call throw; Example waits for this call to stop failing.
     */
    fun getUserDetails(): UserResponse =
        gson.fromJson(preferences.getString(USER_DETAILS, null), UserResponse::class.java)

    fun saveAdvanceSpecData(advanceSpecData: AdvanceSpecInfoModel) =
        preferences.edit().putString(ADVANCE_SPEC_DATA, gson.toJson(advanceSpecData)).apply()

    /**
     * When nothing is saved yet, this returns a model with start time 0 and an empty channel id,
     * so no session appears to be running.
     */
    fun getAdvanceSpecData(): AdvanceSpecInfoModel =
        gson.fromJson(preferences.getString(ADVANCE_SPEC_DATA, null), AdvanceSpecInfoModel::class.java)
            ?: AdvanceSpecInfoModel(0, "")

    /** The device's model, OS version and app version, as the JSON text the server stores. */
    @JvmStatic
    fun deviceDetails(context: Context): String = JSONObject()
        .put("device_model", Build.MANUFACTURER + " " + Build.MODEL)
        .put("os_version", Build.VERSION.RELEASE)
        .put("app_version", HippoConfig.getInstance().versionName)
        .toString()
}
