/*
 * Builds the Retrofit service lazily from HippoConfig's base URL and rebuilds it whenever that URL
 * changes. Callbacks are run on the main looper.
 */
package com.sydedex.retrofit

import android.os.Handler
import android.os.Looper
import com.sydedex.HippoConfig
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/** The server's API on HippoConfig's base URL; replies arrive on the main thread. */
object RestClient {
    /**
     * One OkHttpClient is shared by every Retrofit that is built, so connections are reused across
     * rebuilds.
     */
    val client = OkHttpClient()
    private var baseUrl: String? = null
    private lateinit var apiInterface: ApiInterface

    /**
     * Synchronized, so two threads that see a new URL cannot build the service twice.
     */
    @JvmStatic
    @Synchronized
    fun getApiInterface(): ApiInterface {
        // Throws a NullPointerException if HippoConfig.init has not run yet.
        val url = HippoConfig.getInstance().baseUrl
        // On the first call baseUrl is null, so a service is always built then. Retrofit rejects a
        // base URL that does not end in "/".
        if (url != baseUrl) {
            val mainHandler = Handler(Looper.getMainLooper())
            apiInterface = Retrofit.Builder()
                .baseUrl(url)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor { mainHandler.post(it) }
                .build()
                .create(ApiInterface::class.java)
            baseUrl = url
        }
        return apiInterface
    }
}
