/*
 * Tests, under Robolectric, that TokenService registers a push token with the chat server stub.
 * The server is started at construction, each test first sets ANDROID_ID to "device-1", and the
 * server is stopped after the test. Each test starts the library with initLibrary, then starts the
 * service through refreshToken. It checks the fields the server stored for the user, and that the
 * app secret key gives way to a reseller token when one is given.
 */
package com.sydedex

import android.app.Notification
import android.app.NotificationManager
import android.provider.Settings
import com.sydedex.service.TokenService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.ChatServer

@RunWith(RobolectricTestRunner::class)
class TokenServiceTest {
    /**
     * JUnit builds a new instance for each test, so each test gets its own server on its own port,
     * with its own data folder.
     */
    private val server: ChatServer = startServer()
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setAndroidId() {
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "device-1")
    }

    @After
    fun stopServer() = server.stop()

    /** Creates and starts TokenService; returns the user's fields once the server holds a new token. */
    private fun refreshToken(user: String, lastToken: String?): Map<String, String> {
        // No start flags and start id 1; the service must have called startForeground, or the
        // notification read next is null and the test fails.
        val service = Robolectric.buildService(TokenService::class.java).create().startCommand(0, 1).get()
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals(app.getString(R.string.app_name), notification.extras.getString(Notification.EXTRA_TITLE))
        // A null lastToken accepts any stored token; otherwise the wait lasts until the server
        // holds a token other than the earlier one.
        await { server.users[user]?.get("device_token").let { it != null && it != lastToken } }
        return server.users[user]!!
    }

    @Test
    fun registersANewPushTokenWithTheServer() {
        initLibrary(server)
        assertNotNull(app.getSystemService(NotificationManager::class.java).getNotificationChannel("com.sydedex.ONE"))
        val first = refreshToken("app-key/user-1", null)
        assertEquals(
            listOf("device-1", "1", "1", "1.0", "app-key"),
            listOf("device_id", "app_type", "device_type", "app_version", "app_secret_key").map { first[it] }
        )
        assertEquals("1.0", org.json.JSONObject(first["device_details"]!!).getString("app_version"))
        val token = first["device_token"]
        // With the FirebaseMessaging stub, getToken returns a new token only after deleteToken, so
        // this passes only if the service deletes the old token before it fetches one.
        assertNotEquals(token, refreshToken("app-key/user-1", token)["device_token"])
    }

    @Test
    fun aResellerTokenReplacesTheAppSecretKey() {
        initLibrary(server, "reseller-1")
        // The key joins the reseller token, the reference id 42 that initLibrary passes, and the
        // user id, as ChatServer.putUserDetails builds it.
        val user = refreshToken("reseller-1/42/user-1", null)
        assertEquals("42", user["reference_id"])
        // initLibrary passes no app key when a reseller token is given, so no app_secret_key field
        // may reach the server.
        assertFalse(user.containsKey("app_secret_key"))
    }
}
