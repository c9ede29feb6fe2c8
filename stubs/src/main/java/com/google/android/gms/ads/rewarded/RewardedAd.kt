/*
 * Stand-in for the Google Mobile Ads SDK's rewarded ads (see gms/ads/MobileAds.kt): the ad unit's
 * reward is one "reward".
 */
package com.google.android.gms.ads.rewarded

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdLoadCallback
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenAd
import com.google.android.gms.ads.OnUserEarnedRewardListener

class RewardItem(val type: String, val amount: Int)

abstract class RewardedAdLoadCallback : AdLoadCallback<RewardedAd>()

class RewardedAd private constructor(adUnitId: String) : FullScreenAd(adUnitId) {
    fun show(activity: Activity, listener: OnUserEarnedRewardListener) {
        // The reward is always one "reward"; the SDK pays out whatever the ad unit is set up with.
        present { listener.onUserEarnedReward(RewardItem("reward", 1)) }
    }

    companion object {
        @JvmStatic
        fun load(context: Context, adUnitId: String, request: AdRequest, callback: RewardedAdLoadCallback) {
            FullScreenAd.answer(adUnitId, callback) { RewardedAd(it) }
        }
    }
}
