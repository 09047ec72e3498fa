package com.sydedex.activity

import android.os.Bundle
import android.widget.MediaController
import android.widget.VideoView

/** Plays the local video in the extra "url", titled with the extra "title". */
class VideoPlayerActivity : FuguBaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = intent.getStringExtra("title")
        val videoView = VideoView(this)
        setContentView(videoView)
        videoView.setMediaController(MediaController(this))
        // "url" holds a local file path, such as a file in the Videos folder, not a web address.
        videoView.setVideoPath(intent.getStringExtra("url"))
        videoView.start()
    }
}
