package com.sydedex

import android.os.Looper
import com.sydedex.database.CommonData
import java.nio.file.Files
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.ChatServer

/** Starts the server stand-in on attachment lines of the test's own, and files beside them. */
fun startServer(vararg attachments: String, files: Map<String, String> = emptyMap()): ChatServer {
    val folder = Files.createTempDirectory("chat-server")
    // "app-key" must match the key initLibrary passes, or attachment lists are refused with 401.
    Files.write(folder.resolve("data.tsv"), listOf("app_secret_key\tapp-key") + attachments)
    files.forEach { (name, content) -> Files.writeString(folder.resolve(name), content) }
    return ChatServer(folder.resolve("data.tsv"))
}

/** The embedding app's start, against server; returns once the server has registered the user. */
fun initLibrary(server: ChatServer, resellerToken: String? = null) {
    // Only one of app key and reseller token is passed.
    val appKey = if (resellerToken == null) "app-key" else null
    HippoConfig.init(
        RuntimeEnvironment.getApplication(), appKey, resellerToken, 42, "1",
        HippoConfig.UserData("user-1"), server.url()
    )
    // A throwing getUserDetails counts as not yet registered.
    await { runCatching { CommonData.getUserDetails() }.isSuccess }
}

/** Runs the main looper until condition holds, for up to ten seconds. */
fun await(condition: () -> Boolean) {
    // 1000 rounds with 10 ms sleeps give the ten seconds, plus idling time.
    repeat(1000) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(10)
    }
    throw AssertionError("condition not met in time")
}
