/*
 * Shows the Image passed in the "image" extra full screen in a zoomable view, which Glide fills
 * from the image's url, with the placeholder drawable shown while loading and on error.
 */
package com.sydedex.activity

import android.os.Bundle
import com.bumptech.glide.Glide
import com.jsibbold.zoomage.ZoomageView
import com.sydedex.R
import com.sydedex.model.Image

/** Shows the extra "image" full screen, zoomable. */
class ImageDisplayActivityNew : FuguBaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val imageView = ZoomageView(this)
        setContentView(imageView)
        // An intent without an "image" extra makes this cast throw, and the activity fails while
        // it is being created.
        val image = intent.getSerializableExtra("image") as Image
        Glide.with(this).load(image.url).placeholder(R.drawable.hippo_placeholder)
            .error(R.drawable.hippo_placeholder).into(imageView)
    }
}
