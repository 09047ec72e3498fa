/*
 * Robolectric tests of the shared-media grid against the stub chat server. Each row given to
 * startServer holds a channel, a document type, a file name and a muid, tab-separated. The tests
 * check what the grid and the empty state show, which channel ids reach get_attachment_list, and
 * the page_start of each paging request.
 */
package com.sydedex

import android.content.Intent
import android.view.View
import com.sydedex.activity.MediaListActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.ChatServer

/**
 * Builds the activity through its full create, start and resume steps for the given "channelID"
 * extra.
 */
fun openMediaList(channelId: String): MediaListActivity {
    val intent = Intent(RuntimeEnvironment.getApplication(), MediaListActivity::class.java)
        .putExtra("channelID", channelId)
    return Robolectric.buildActivity(MediaListActivity::class.java, intent).setup().get()
}

@RunWith(RobolectricTestRunner::class)
class MediaListActivityTest {
    private lateinit var server: ChatServer

    @After
    fun stopServer() = server.stop()

    @Test
    fun showsAChannelsAttachmentsInTheGridOrTheEmptyState() {
        // Channel 3 has an image, a file and a video, so the grid should fill three cells.
        server = startServer("3\timage\ta.png\tm1", "3\tfile\tb.pdf\tm2", "3\tvideo\tc.mp4\tm3")
        initLibrary(server)

        val activity = openMediaList("3")
        await { activity.binding.sharedMediaRV.childCount == 3 }
        assertEquals(View.GONE, activity.binding.noDataFound.visibility)

        // Channel 4 has no rows, so the empty text shows and the grid is hidden.
        val empty = openMediaList("4")
        await { empty.binding.noDataFound.visibility == View.VISIBLE }
        assertEquals(View.GONE, empty.binding.sharedMediaRV.visibility)

        // An empty channel id starts no request: nothing is in progress, and only channels 3 and 4
        // appear in the server's requests.
        assertFalse(openMediaList("").apiInProgress)
        assertEquals(listOf("3", "4"), server.attachmentRequests.map { it["channel_id"] })
    }

    @Test
    fun scrollingDownLoadsTheNextPageFromTheLoadedCount() {
        // With 65 rows, the pages are expected to load 30, then 30, then the last 5.
        server = startServer(*Array(65) { "9\tfile\tf$it.txt\tm$it" })
        initLibrary(server)

        val activity = openMediaList("9")
        // After each page lands, a large scroll reaches the end of the grid; the scroll after 65
        // items must not fetch anything more.
        for (loaded in listOf(30, 60, 65)) {
            await { !activity.apiInProgress && activity.dataList.size == loaded }
            activity.binding.sharedMediaRV.scrollBy(0, 100000)
        }
        await { !activity.apiInProgress }
        assertEquals(List(65) { "m$it" }, activity.dataList.map { it.muid })
        // Each page_start is the count already loaded: 0, then 30, then 60.
        assertEquals(listOf("0", "30", "60"), server.attachmentRequests.map { it["page_start"] })
    }
}
