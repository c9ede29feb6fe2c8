package com.evdero.admob.rewarded

import androidx.appcompat.app.AppCompatActivity
import com.evdero.shared.JSCall

/**
 * One rewarded ad at a time for the running activity: init loads it into the activity's
 * RewardedAdsListener, and show (or showforce) shows it and answers its outcome.
 */
object GoogleVideoRewardAds {
    private var listener: RewardedAdsListener? = null
    private var owner: AppCompatActivity? = null

    private fun listenerFor(activity: AppCompatActivity): RewardedAdsListener {
        if (owner !== activity) {
            listener = RewardedAdsListener(activity)
            owner = activity
        }
        return listener!!
    }

    fun rewardVideoInit(c: JSCall, activity: AppCompatActivity) {
        activity.runOnUiThread { listenerFor(activity).load(activity, c.getString("adunitid", ""), c) }
    }

    fun rewardVideoShow(c: JSCall, activity: AppCompatActivity) {
        activity.runOnUiThread { listenerFor(activity).show(c) }
    }
}
