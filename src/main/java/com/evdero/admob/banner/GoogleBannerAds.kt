/*
 * Places a single banner ad at the bottom of a ConstraintLayout, stacked just above the web view,
 * and takes it away on request. bannerInit and bannerHide both do their work on the UI thread and
 * share the one banner field. bannerInit first clears any earlier banner through removeBanner,
 * then builds, attaches and loads a new AdView. The AdView's listener answers the JSCall once
 * loading succeeds or fails.
 */
package com.evdero.admob.banner

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import com.evdero.shared.JSCall
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError

/**
 * One banner ad at a time, at the bottom of the game's ConstraintLayout, over the web view.
 */
object GoogleBannerAds {
    private var banner: AdView? = null

    fun bannerInit(c: JSCall, activity: Activity, frameId: Int, webViewId: Int) {
        activity.runOnUiThread {
            // Clearing first keeps at most one banner in the layout, so a second init replaces the
            // banner instead of stacking a new one.
            removeBanner()
            val layout = activity.findViewById<ConstraintLayout>(frameId)
            val adView = AdView(activity)
            adView.id = View.generateViewId()
            adView.setAdSize(AdSize.BANNER)
            adView.adUnitId = c.getString("adunitid", "")
            adView.adListener = object : AdListener() {
                override fun onAdLoaded() {
                    c.done("event", "adloaded", "result", true)
                }

                override fun onAdFailedToLoad(error: LoadAdError) {
                    c.done("event", "error", "result", false, "message", "ad failed to load. Errorcode: " + error.code)
                }
            }
            val params = ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.WRAP_CONTENT,
                ConstraintLayout.LayoutParams.WRAP_CONTENT
            )
            // Pinning both start and end to the parent centres the wrap-content banner
            // horizontally, and bottomToBottom holds it on the bottom edge.
            params.startToStart = ConstraintLayout.LayoutParams.PARENT_ID
            params.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
            params.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
            // Drawn just above the web view.
            layout.addView(adView, layout.indexOfChild(activity.findViewById(webViewId)) + 1, params)
            // The field is set before loadAd, so a hide that comes while the ad is still loading
            // still finds and removes it.
            banner = adView
            adView.loadAd(AdRequest.Builder().build())
        }
    }

    /** Answers whether there was a banner to take away. */
    fun bannerHide(c: JSCall, activity: Activity) {
        activity.runOnUiThread { c.done("result", removeBanner()) }
    }

    private fun removeBanner(): Boolean {
        val adView = banner ?: return false
        (adView.parent as? ViewGroup)?.removeView(adView)
        adView.destroy()
        banner = null
        return true
    }
}
