package com.sydedex.record

/** Told by RecordingUtil.stopRecording about the finished voice note. */
interface RecordingListener {
    fun onRecordedFile(path: String, size: Long)

    fun onRecordFileError()
}
