package com.sydedex.activity

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

/** The library's activities: a toolbar as action bar, and where each document type is kept. */
open class FuguBaseActivity : AppCompatActivity() {
    /** The folder, under the app's own files, that keeps each document type's files. */
    val FOLDER_TYPE = mapOf("image" to "Images", "video" to "Videos", "file" to "Documents")

    /** Titles the support action bar set from toolbar and shows its up arrow. */
    fun setToolbar(toolbar: Toolbar, title: String) {
        // supportActionBar is null until setSupportActionBar has been called; then the title and
        // up arrow are skipped.
        supportActionBar?.apply {
            this.title = title
            setDisplayHomeAsUpEnabled(true)
        }
    }
}
