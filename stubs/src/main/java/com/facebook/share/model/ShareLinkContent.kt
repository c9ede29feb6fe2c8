/*
 * Stand-in for the Facebook SDK's sharing (see com/facebook/share/Sharer.kt): a link to share.
 */
package com.facebook.share.model

import android.net.Uri

class ShareLinkContent private constructor(
    val contentUrl: Uri?,
    val contentTitle: String?,
    val imageUrl: Uri?,
    val contentDescription: String?
) {
    class Builder {
        private var contentUrl: Uri? = null
        private var contentTitle: String? = null
        private var imageUrl: Uri? = null
        private var contentDescription: String? = null

        fun setContentUrl(url: Uri?) = apply { contentUrl = url }
        fun setContentTitle(title: String?) = apply { contentTitle = title }
        fun setImageUrl(url: Uri?) = apply { imageUrl = url }
        fun setContentDescription(description: String?) = apply { contentDescription = description }
        fun build() = ShareLinkContent(contentUrl, contentTitle, imageUrl, contentDescription)
    }
}
