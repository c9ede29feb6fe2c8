/*
 * Stand-in for the Facebook SDK's share dialogs (see com/facebook/share/Sharer.kt).
 */
package com.facebook.share.widget

import android.app.Activity
import android.content.Intent
import com.facebook.CallbackManager
import com.facebook.Callbacks
import com.facebook.FacebookCallback
import com.facebook.share.Sharer
import com.facebook.share.model.ShareLinkContent

private fun shareIntent(action: String, content: ShareLinkContent) =
    Intent(action).putExtra("url", content.contentUrl?.toString()).putExtra("title", content.contentTitle)

class ShareDialog(private val activity: Activity) {
    fun registerCallback(callbackManager: CallbackManager, callback: FacebookCallback<Sharer.Result>) {
        (callbackManager as Callbacks).handlers[Callbacks.SHARE] = { resultCode, data ->
            Callbacks.deliver(callback, resultCode, data) { Sharer.Result(data?.getStringExtra("post_id")) }
        }
    }

    fun show(content: ShareLinkContent) {
        activity.startActivityForResult(shareIntent("com.facebook.SHARE", content), Callbacks.SHARE)
    }
}

object MessageDialog {
    @JvmStatic
    fun show(activity: Activity, content: ShareLinkContent) {
        // Started without a request code, so no result reaches a callback; the SDK's MessageDialog
        // can report one.
        activity.startActivity(shareIntent("com.facebook.MESSENGER_SHARE", content))
    }
}
