package com.sydedex

import android.content.Intent
import com.sydedex.activity.MediaListActivity
import com.sydedex.database.CommonData
import java.nio.file.Paths
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.ChatServer

/**
 * The embedding app's part, run by `mvn test -Dtest=Example`: it starts the server stand-in on
 * stubs/server/data.tsv, inits the library against it, opens channel 7's shared media and prints
 * what the grid holds.
 */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun showChannelSevensSharedMedia() {
        val server = ChatServer(Paths.get("stubs/server/data.tsv"))
        val app = RuntimeEnvironment.getApplication()
        // A null reseller token makes init send the app key.
        HippoConfig.init(app, "demo-app-key", null, 0, "1", HippoConfig.UserData("demo-user"), server.url())
        // getUserDetails() throws until the put_user_details reply is saved, so the wait comes
        // before opening the activity.
        await { runCatching { CommonData.getUserDetails() }.isSuccess }

        val intent = Intent(app, MediaListActivity::class.java).putExtra("channelID", "7")
        val activity = Robolectric.buildActivity(MediaListActivity::class.java, intent).setup().get()
        // The adapter is set only once the first page has arrived.
        await { activity.binding.sharedMediaRV.adapter != null }
        println("Shared media of channel 7: ${activity.mediaAdapter.itemCount} items")
        activity.dataList.forEach { println("${it.document_type}\t${it.fileName}\t${it.url}") }
        server.stop()
    }
}
