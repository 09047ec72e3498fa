/*
 * Robolectric tests of what a tap on each cell of channel 5's media grid starts. The image row
 * opens one ImageDisplayActivityNew whose Glide request loads the server URL. The file row is
 * downloaded on the first tap into Documents as notes_m2.txt and opened through a view intent on
 * the next tap. The video row, when its file is already on the device, opens VideoPlayerActivity
 * with its local path.
 */
package com.sydedex

import android.content.Intent
import android.view.ViewGroup
import com.bumptech.glide.request.Request
import com.sydedex.activity.ImageDisplayActivityNew
import com.sydedex.activity.MediaListActivity
import com.sydedex.activity.VideoPlayerActivity
import com.sydedex.model.Image
import com.sydedex.utils.filepicker.Util
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.ChatServer

@RunWith(RobolectricTestRunner::class)
class OpenItemTest {
    private lateinit var server: ChatServer

    @After
    fun stopServer() = server.stop()

    /**
     * files maps a file name to the content the stub server serves for it; without it the server
     * serves no file content.
     */
    private fun openChannel(files: Map<String, String> = emptyMap()): MediaListActivity {
        // Rows in order image, file, video put those items at grid positions 0, 1 and 2.
        server = startServer("5\timage\tphoto.png\tm1", "5\tfile\tnotes.txt\tm2", "5\tvideo\tclip.mp4\tm3", files = files)
        initLibrary(server)
        val activity = openMediaList("5")
        await { activity.binding.sharedMediaRV.childCount == 3 }
        return activity
    }

    private fun tap(activity: MediaListActivity, position: Int) {
        // Taps the cell view itself, which is where the adapter set its click listener.
        activity.binding.sharedMediaRV.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
    }

    @Test
    fun tappingAnImageOpensOneViewerThatLoadsIt() {
        val activity = openChannel()

        // Two taps in a row must start just one viewer; the second nextStartedActivity being null
        // shows that.
        tap(activity, 0)
        tap(activity, 0)
        val intent = shadowOf(activity).nextStartedActivity
        assertNull(shadowOf(activity).nextStartedActivity)
        assertEquals(ImageDisplayActivityNew::class.java.name, intent.component!!.className)
        // The server serves a row's file under files/ on its own URL, and that URL reaches the
        // viewer unchanged.
        val url = server.url() + "files/photo.png"
        assertEquals(url, (intent.getSerializableExtra("image") as Image).url)

        val viewer = Robolectric.buildActivity(ImageDisplayActivityNew::class.java, intent).setup().get()
        // The viewer's only content view is the ZoomageView, and Glide keeps its running request
        // in this view tag.
        val imageView = viewer.findViewById<ViewGroup>(android.R.id.content).getChildAt(0)
        val request = imageView.getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag) as Request
        // SingleRequest's text form names its model, which shows that Glide was asked to load the
        // image URL.
        assertTrue(request.toString().contains("[model=$url,"))
    }

    @Test
    fun aDocumentIsDownloadedThenOpenedInADeviceApp() {
        val content = "Minutes of the call.\n"
        val activity = openChannel(mapOf("notes.txt" to content))
        // Util.getFileName puts the muid before the extension, so notes.txt with muid m2 is kept
        // as notes_m2.txt, in the "Documents" folder that FOLDER_TYPE gives for "file".
        val file = File(Util.getOrCreateDirectoryPath(activity, "Documents"), "notes_m2.txt")

        tap(activity, 1)
        await { file.exists() && file.readText() == content }
        // The first tap only downloads the file and starts no activity.
        assertNull(shadowOf(activity).nextStartedActivity)

        tap(activity, 1)
        val view = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        // The type comes from MimeTypeMap for the "txt" extension, and reading the content URI
        // gives back the downloaded text.
        assertEquals("text/plain", view.type)
        assertEquals(content, activity.contentResolver.openInputStream(view.data!!)!!.reader().readText())

        // Robolectric now throws ActivityNotFoundException for any intent that no activity
        // resolves, as a device without a viewer app would.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        tap(activity, 1)
        // With no app that can view the file, the tap ends in the no_handler toast instead of a
        // crash.
        assertEquals(activity.getString(R.string.no_handler), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aVideoOnTheDeviceOpensInThePlayer() {
        val activity = openChannel()
        // Writing clip_m3.mp4 first means getLocalPath finds the video on the device, so the tap
        // plays it and downloads nothing.
        val video = File(Util.getOrCreateDirectoryPath(activity, "Videos"), "clip_m3.mp4")
        video.writeText("video")

        tap(activity, 2)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(VideoPlayerActivity::class.java.name, intent.component!!.className)
        assertEquals(video.absolutePath, intent.getStringExtra("url"))
        // The title is the server's file name, not the local name that has the muid added.
        assertEquals("clip.mp4", intent.getStringExtra("title"))
    }
}
