/*
 * Sets the library up once per process and registers the device's user with the server. init reads
 * the app's version name, keeps the settings in a static singleton and the reseller data in static
 * fields, readies CommonData's preferences, starts the activity counter and, on Android 8 and
 * later, makes the notification channel. It then posts put_user_details in the background and
 * stores the server's reply through CommonData. getInstance returns null until init has run, and
 * RestClient and CommonData.deviceDetails both read it, so init must come before any other call
 * into the library.
 */
package com.sydedex;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.sydedex.database.CommonData;
import com.sydedex.model.UserResponse;
import com.sydedex.retrofit.RestClient;
import com.sydedex.service.AppLifecycleListener;

import java.util.HashMap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The library's start: the embedding app calls init once, and the rest of the library reads its
 * settings here.
 */
public class HippoConfig {
    /**
     * Only decides whether a failed registration call prints its stack trace; nothing else in this
     * class reads it.
     */
    public static boolean DEBUG = false;
    /**
     * Null until init runs; each later init call replaces it.
     */
    private static HippoConfig hippoConfig;
    private static String mResellerToken;
    private static int mReferenceId;

    private final String appKey;
    private final String appType;
    private final String versionName;
    private final UserData userData;
    private final String baseUrl;

    private HippoConfig(String appKey, String appType, String versionName, UserData userData, String baseUrl) {
        this.appKey = appKey;
        this.appType = appType;
        this.versionName = versionName;
        this.userData = userData;
        this.baseUrl = baseUrl;
    }

    /**
     * Sets the library up and registers the user with the server at baseUrl. Pass the app secret
     * key, or null for it and a reseller token with its reference id.
     */
    public static void init(Context context, String appKey, String resellerToken, int referenceId,
                            String appType, UserData userData, String baseUrl) {
        // A context whose application context is not an Application fails this cast with a
        // ClassCastException.
        Application application = (Application) context.getApplicationContext();
        String versionName;
        try {
            versionName = application.getPackageManager()
                    .getPackageInfo(application.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // The app's own package is installed, so this lookup fails only in an unusual
            // environment, and the error is rethrown unchecked.
            throw new IllegalStateException(e);
        }
        // Must be set before CommonData.deviceDetails and RestClient.getApiInterface below, since
        // both read getInstance() and would throw a NullPointerException otherwise.
        hippoConfig = new HippoConfig(appKey, appType, versionName, userData, baseUrl);
        mResellerToken = resellerToken;
        mReferenceId = referenceId;
        // The preferences must exist before the registration reply arrives, because onResponse
        // saves into them.
        CommonData.init(application);
        application.registerActivityLifecycleCallbacks(AppLifecycleListener.INSTANCE);
        // TokenService's foreground notification is posted on this channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            application.getSystemService(NotificationManager.class).createNotificationChannel(
                    new NotificationChannel("com.sydedex.ONE", application.getString(R.string.app_name),
                            NotificationManager.IMPORTANCE_LOW));
        }

        HashMap<String, Object> map = new HashMap<>();
        // A reseller token takes the place of the app key: init(ctx, "k", "t", 4, …) sends
        // reseller_token "t" and reference_id "4", and no app_secret_key.
        if (resellerToken != null) {
            map.put("reseller_token", resellerToken);
            map.put("reference_id", String.valueOf(referenceId));
        } else {
            map.put("app_secret_key", appKey);
        }
        // userData must not be null, or this line throws before any request is sent.
        map.put("user_unique_key", userData.getUserUniqueKey());
        map.put("app_type", appType);
        map.put("device_details", CommonData.deviceDetails(application));
        // enqueue returns at once; RestClient's callback executor delivers both callbacks on the
        // main thread.
        RestClient.getApiInterface().putUserDetails(map).enqueue(new Callback<UserResponse>() {
            @Override
            public void onResponse(Call<UserResponse> call, Response<UserResponse> response) {
                // Retrofit gives a null body for a non-2xx reply, so nothing is saved and
                // getUserDetails keeps whatever it held before.
                if (response.body() != null) CommonData.saveUserDetails(response.body());
            }

            @Override
            public void onFailure(Call<UserResponse> call, Throwable t) {
                // A failed registration is dropped without a retry; the saved user details stay
                // unchanged.
                if (DEBUG) t.printStackTrace();
            }
        });
    }

    public static HippoConfig getInstance() {
        return hippoConfig;
    }

    public static String getmResellerToken() {
        return mResellerToken;
    }

    public static int getmReferenceId() {
        return mReferenceId;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getAppType() {
        return appType;
    }

    public String getVersionName() {
        return versionName;
    }

    public UserData getUserData() {
        return userData;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    /** The embedding app's user, known to the server by its unique key. */
    public static class UserData {
        private final String userUniqueKey;

        public UserData(String userUniqueKey) {
            this.userUniqueKey = userUniqueKey;
        }

        public String getUserUniqueKey() {
            return userUniqueKey;
        }
    }
}
