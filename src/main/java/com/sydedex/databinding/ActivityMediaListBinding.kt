/*
 * Inflates activity_media_list and looks up its media grid and its "no data" text once, so callers
 * can reach both views as fields.
 */
package com.sydedex.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.sydedex.R

/** The views of activity_media_list, as view binding would give them. */
class ActivityMediaListBinding private constructor(val root: View) {
    val sharedMediaRV: RecyclerView = root.findViewById(R.id.sharedMediaRV)
    val noDataFound: TextView = root.findViewById(R.id.noDataFound)

    companion object {
        // Inflating with no parent leaves the root view without layout params until it is set as
        // the content view.
        fun inflate(inflater: LayoutInflater) =
            ActivityMediaListBinding(inflater.inflate(R.layout.activity_media_list, null, false))
    }
}
