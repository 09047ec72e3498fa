/*
 * Robolectric tests of RecordingUtil's voice-note flow on a plain activity: the RECORD_AUDIO
 * request with code 123, the recording that starts once it is granted, and what the listener hears
 * on stop, on cancel and on failure. Permission answers are fed in by hand through
 * onRequestPermissionsResult. StopFails and PrepareFails are shadows that make MediaRecorder's
 * stop or prepare throw, so the tests can check that the recorder is released and the failure is
 * reported.
 */
package com.sydedex

import android.Manifest.permission.RECORD_AUDIO
import android.app.Activity
import android.app.AlertDialog
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.media.MediaRecorder
import android.os.Environment
import com.sydedex.record.RecordingListener
import com.sydedex.record.RecordingUtil
import java.io.IOException
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaRecorder
import pub.devrel.easypermissions.AppSettingsDialogHolderActivity

@RunWith(RobolectricTestRunner::class)
class RecordingUtilTest {
    /**
     * Each test gets a new activity, list and RecordingUtil, because JUnit makes a new instance
     * per test.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    // A null entry is an onRecordFileError call.
    private val recorded = ArrayList<Pair<String, Long>?>()
    private val recording = RecordingUtil(activity, object : RecordingListener {
        override fun onRecordedFile(path: String, size: Long) {
            recorded.add(path to size)
        }

        override fun onRecordFileError() {
            recorded.add(null)
        }
    })

    /**
     * Sends RecordingUtil the permission result for request code 123, the code it asks with.
     */
    private fun answer(result: Int) =
        recording.onRequestPermissionsResult(123, arrayOf(RECORD_AUDIO), intArrayOf(result))

    @Test
    fun asksForTheMicrophoneThenRecordsAVoiceNote() {
        // Without the permission, startRecording only asks for it and does not start.
        recording.startRecording()
        val request = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(RECORD_AUDIO), request.requestedPermissions)
        assertEquals(123, request.requestCode)
        assertFalse(recording.isRecordStarted)

        // The grant has to be recorded in the shadow as well as sent as the answer, so that the
        // later permission check also passes.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(RECORD_AUDIO)
        answer(PERMISSION_GRANTED)
        val file = recording.audiofile
        // The recorder is recording into audiofile, which lies in the public Music folder and is
        // named AUD_, then eight digits, an underscore, six digits and .aac.
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(recording.recorder).state)
        assertEquals(file.absolutePath, shadowOf(recording.recorder).outputPath)
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), file.parentFile)
        assertTrue(file.name.matches(Regex("AUD_\\d{8}_\\d{6}\\.aac")))

        recording.stopRecording()
        // A stop reports the file exactly once, with its path and its length in bytes.
        assertEquals(listOf(file.absolutePath to file.length()), recorded)
    }

    @Test
    fun cancelStopsWithoutTellingTheListener() {
        // With the permission already granted, startRecording begins at once and asks for nothing.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(RECORD_AUDIO)
        recording.startRecording()
        recording.cancelRecording()
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recording.recorder).state)
        // Cancel releases the recorder but sends the listener neither a file nor an error.
        assertTrue(recorded.isEmpty())
    }

    @Test
    fun onlyAPermanentDenialOpensTheAppSettings() {
        // A denial while a rationale can still be shown is not permanent, so the app settings
        // screen must not open.
        shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(RECORD_AUDIO, true)
        answer(PERMISSION_DENIED)
        assertNull(shadowOf(activity).nextStartedActivity)
        recording.startRecording()
        // The rationale dialog is posted to the main looper, so the looper is run before the
        // dialog is looked up.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val rationale = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(activity.getString(R.string.vw_rationale_storage), shadowOf(rationale).message)

        // With no rationale to show, the next denial counts as permanent, and easypermissions'
        // holder activity opens the app settings.
        shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(RECORD_AUDIO, false)
        answer(PERMISSION_DENIED)
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(AppSettingsDialogHolderActivity::class.java.name, settings.component!!.className)
    }

    @Test
    @Config(shadows = [StopFails::class])
    fun aStopWithNoAudioReleasesTheRecorderAndReportsAnError() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(RECORD_AUDIO)
        recording.startRecording()
        recording.stopRecording()
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recording.recorder).state)
        assertEquals(listOf(null), recorded)
        assertFalse(recording.isRecordStarted)

        // After a failed stop, a new start and a cancel still end with a released recorder.
        recording.startRecording()
        recording.cancelRecording()
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recording.recorder).state)
    }

    @Test
    @Config(shadows = [PrepareFails::class])
    fun aRecorderThatFailsToPrepareAfterTheGrantIsReleasedAndReported() {
        recording.startRecording()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(RECORD_AUDIO)
        answer(PERMISSION_GRANTED)
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recording.recorder).state)
        assertFalse(recording.isRecordStarted)
        recording.stopRecording()
        assertEquals(listOf(null), recorded)
    }
}

/**
 * Replaces MediaRecorder.stop in the tests that list this shadow, so that stop always throws.
 */
@Implements(MediaRecorder::class)
class StopFails : ShadowMediaRecorder() {
    @Implementation
    override fun stop() = throw RuntimeException("stop failed")
}

/**
 * Replaces MediaRecorder.prepare in the tests that list this shadow, so that prepare always throws
 * an IOException.
 */
@Implements(MediaRecorder::class)
class PrepareFails : ShadowMediaRecorder() {
    @Implementation
    override fun prepare() = throw IOException("prepare failed")
}
