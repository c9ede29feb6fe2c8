/*
 * Stand-in for the Google Mobile Ads SDK's interstitials (see gms/ads/MobileAds.kt).
 */
package com.google.android.gms.ads.interstitial

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdLoadCallback
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenAd

abstract class InterstitialAdLoadCallback : AdLoadCallback<InterstitialAd>()

class InterstitialAd private constructor(adUnitId: String) : FullScreenAd(adUnitId) {
    fun show(activity: Activity) {
        present(null)
    }

    companion object {
        @JvmStatic
        fun load(context: Context, adUnitId: String, request: AdRequest, callback: InterstitialAdLoadCallback) {
            // Calls back before load returns; the SDK answers later, once its network fetch ends.
            FullScreenAd.answer(adUnitId, callback) { InterstitialAd(it) }
        }
    }
}
