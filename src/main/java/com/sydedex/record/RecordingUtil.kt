/*
 * Records microphone audio into a timestamped AAC file in the shared music directory and reports
 * the result through a RecordingListener. startRecording first checks permissions. If any are
 * missing, it requests them and returns without recording; the EasyPermissions callbacks then call
 * startRecording again on grant, or show a settings dialog on permanent denial. The recorder, the
 * file and isRecordStarted are shared by all three recording methods: stopRecording and
 * cancelRecording act only while the flag is set.
 */
package com.sydedex.record

import android.Manifest
import android.app.Activity
import android.media.MediaRecorder
import android.os.Build
import android.os.Environment
import android.util.Log
import com.sydedex.R
import com.sydedex.langs.Restring
import com.sydedex.utils.easypermissions.AppSettingsDialog
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import pub.devrel.easypermissions.EasyPermissions

/**
 * The permission request made in hasPermission comes back here through PermissionCallbacks, but
 * only if the host calls onRequestPermissionsResult on this object.
 */
class RecordingUtil(
    activity: Activity,
    recordingListener: RecordingListener
) : EasyPermissions.PermissionCallbacks {

    val TAG = "MediaRecording"
    /**
     * A new MediaRecorder is created on every successful startRecording; reading it before that
     * throws, which is why stopRecording and cancelRecording check isRecordStarted first.
     */
    lateinit var recorder: MediaRecorder
    lateinit var audiofile: File
    /**
     * True from just before prepare until stopRecording finishes; it guards every use of recorder.
     */
    var isRecordStarted = false
    var activity: Activity = activity
    var recordingListener: RecordingListener = recordingListener



    /**
     * prepare may throw IOException and start IllegalStateException; both are rethrown after
     * cleanup, so callers must handle them.
     */
    @Throws(IOException::class)
    fun startRecording() {

        if (hasPermission()) {

            // Locale.ENGLISH keeps the digits ASCII on any device locale, giving names such as
            // AUD_<yyyyMMdd>_<HHmmss>.aac, unique to the second.
            val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH).format(Date())

            try {
                // Only a path is built here; the recorder writes to it once prepared and started.
                audiofile = File(
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).absolutePath
                            + "/AUD_" + timeStamp + ".aac"
                )
            } catch (e: IOException) {
                Log.e(TAG, "external storage access error")
                return
            }

            // Set before prepare and start; if either of them throws, the recorder is released and
            // the flag cleared again before the exception is passed on.
            isRecordStarted = true

            recorder = MediaRecorder()
            // MediaRecorder needs this order: audio source, then output format, then encoder and
            // output file, otherwise it throws IllegalStateException.
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC)
            // ADTS framing matches the .aac extension of audiofile.
            recorder.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS)
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)

            recorder.setOutputFile(audiofile.absolutePath)
            try {
                recorder.prepare()
                recorder.start()
            } catch (e: Exception) {
                // Releasing frees the native recorder so that a later startRecording can create a
                // fresh one.
                recorder.release()
                isRecordStarted = false
                throw e
            }
        }
    }

    fun stopRecording() {
        if (isRecordStarted) {

            // stop throws a RuntimeException if no audio was captured, for example on a very short
            // press; the recorder is still released and the listener told of the error.
            var stopped = true
            try {
                recorder.stop()
            } catch (e: RuntimeException) {
                stopped = false
            }
            recorder.release()

            if (stopped) {
                // length() gives the file size in bytes as it stands after stop has completed.
                recordingListener.onRecordedFile(audiofile.absolutePath, audiofile.length())
            }else{
                recordingListener.onRecordFileError()
            }
            isRecordStarted = false

        }
    }

    /**
     * Stops and releases without telling the listener anything and leaves the file on disk; a
     * failed stop is only printed.
     */
    fun cancelRecording() {

        if (isRecordStarted) {
            try {
                recorder.stop()
            } catch (e: RuntimeException) {
                e.printStackTrace()
            }
            recorder.release()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)

    }

    override fun onPermissionsGranted(requestCode: Int, perms: List<String>) {
        // No caller is left to catch a recorder that fails to prepare or start here.
        try {
            startRecording()
        } catch (e: Exception) {
            recordingListener.onRecordFileError()
        }
    }

    /**
     * Only a permanent denial opens the settings dialog; a plain denial does nothing, so the next
     * startRecording asks again.
     */
    override fun onPermissionsDenied(requestCode: Int, perms: List<String>) {

        if (EasyPermissions.somePermissionPermanentlyDenied(activity, perms)) {
            AppSettingsDialog.Builder(activity).setIsManageStoragePermission(0).build().show()

        }
    }

    /**
     * Returns true only when every needed permission is held; otherwise it starts a request and
     * returns false, and startRecording then does nothing.
     */
    private fun hasPermission(): Boolean {
        val perms: Array<String?>
        // From API 33 only RECORD_AUDIO is checked and requested; older versions also need the two
        // external storage permissions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            perms = arrayOf(
                Manifest.permission.RECORD_AUDIO
            )
            if (EasyPermissions.hasPermissions(activity, *perms)) {
                return true
            }
        } else {
            perms = arrayOf(
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO
            )
            if (EasyPermissions.hasPermissions(
                    activity,
                    *perms
                )
            ) {
                return true
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Request code 123 is passed back to the callbacks above, which ignore it.
            EasyPermissions.requestPermissions(
                activity, Restring.getString(activity, R.string.vw_rationale_storage),
                123, Manifest.permission.RECORD_AUDIO
            )
        } else {
            EasyPermissions.requestPermissions(
                activity, Restring.getString(activity, R.string.vw_rationale_storage),
                123,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO
            )
        }

        return false
    }
}
