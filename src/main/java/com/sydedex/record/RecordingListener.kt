package com.sydedex.record

/** Told by RecordingUtil about the finished voice note, or that none could be recorded. */
interface RecordingListener {
    /**
     * path is the recorded file; size is its length in bytes.
     */
    fun onRecordedFile(path: String, size: Long)

    fun onRecordFileError()
}
