/*
 * Stand-in for the Google Mobile Ads SDK (served by no registry here; the ad service is not
 * rebuilt), the members this app calls: a load answers through its callback as the service would
 * (an ad for a given ad unit id, the invalid-request error for an empty one), and a shown
 * full-screen ad runs its callbacks in order (shown, the reward for a rewarded ad, dismissed).
 * No ad is fetched or drawn.
 */
package com.google.android.gms.ads

import android.content.Context
import android.widget.FrameLayout
import com.google.android.gms.ads.rewarded.RewardItem

open class AdError(val code: Int, val message: String)

class LoadAdError(code: Int, message: String) : AdError(code, message)

abstract class FullScreenContentCallback {
    open fun onAdShowedFullScreenContent() {}
    open fun onAdDismissedFullScreenContent() {}
    open fun onAdFailedToShowFullScreenContent(adError: AdError) {}
}

fun interface OnUserEarnedRewardListener {
    fun onUserEarnedReward(rewardItem: RewardItem)
}

abstract class AdLoadCallback<T> {
    open fun onAdLoaded(ad: T) {}
    open fun onAdFailedToLoad(adError: LoadAdError) {}
}

/** A full-screen ad of one ad unit, shown once. */
abstract class FullScreenAd(val adUnitId: String) {
    var fullScreenContentCallback: FullScreenContentCallback? = null
    private var shown = false

    protected fun present(reward: (() -> Unit)?) {
        val callback = fullScreenContentCallback
        if (shown) {
            callback?.onAdFailedToShowFullScreenContent(AdError(1, "The ad has already been shown."))
            return
        }
        shown = true
        callback?.onAdShowedFullScreenContent()
        reward?.invoke()
        callback?.onAdDismissedFullScreenContent()
    }

    companion object {
        fun <T> answer(adUnitId: String, callback: AdLoadCallback<T>, ad: (String) -> T) {
            if (adUnitId.isEmpty()) {
                callback.onAdFailedToLoad(LoadAdError(AdRequest.ERROR_CODE_INVALID_REQUEST, "Invalid request: no ad unit id."))
            } else {
                callback.onAdLoaded(ad(adUnitId))
            }
        }
    }
}

object MobileAds {
    /** The app id the SDK was set up with; null before initialize. */
    @JvmStatic
    var appId: String? = null

    @JvmStatic
    fun initialize(context: Context, appId: String) {
        this.appId = appId
    }
}

class AdSize(val width: Int, val height: Int) {
    companion object {
        @JvmField
        val BANNER = AdSize(320, 50)
    }
}

abstract class AdListener {
    open fun onAdLoaded() {}
    open fun onAdFailedToLoad(error: LoadAdError) {}
}

class AdView(context: Context) : FrameLayout(context) {
    var adUnitId: String = ""
    var adListener: AdListener? = null
    var adSize: AdSize? = null
        private set

    fun setAdSize(size: AdSize) {
        adSize = size
    }

    fun loadAd(request: AdRequest) {
        if (adUnitId.isEmpty() || adSize == null) {
            adListener?.onAdFailedToLoad(LoadAdError(AdRequest.ERROR_CODE_INVALID_REQUEST, "Invalid request: no ad unit id or size."))
        } else {
            adListener?.onAdLoaded()
        }
    }

    fun destroy() {
        adListener = null
    }
}
