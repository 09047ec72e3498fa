package com.sydedex.model

import java.io.Serializable

/** An image to show full screen, passed to ImageDisplayActivityNew as the extra "image". */
class Image(
    val url: String?,
    val thumbnailUrl: String?,
    val muid: String?,
    val localPath: String,
    val fileName: String
) : Serializable
