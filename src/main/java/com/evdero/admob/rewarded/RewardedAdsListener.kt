/*
 * Loads one rewarded ad and shows it, reporting each outcome back to the script side through a
 * JSCall. load passes a callback to RewardedAd.load, which either stores the ad or turns the load
 * error into an event through reportError. show attaches a full-screen callback to the stored ad
 * and then shows it. The reward listener records the reward item and sets rewarded; on dismissal
 * the callback replies "adcompleted" with type and amount, or "skipped" if no reward came. load
 * must succeed before show, and loadedRewardedAd, earnedRewardItem and rewarded are shared across
 * these callbacks.
 */
package com.evdero.admob.rewarded

import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import com.evdero.shared.JSCall
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdRequest.ERROR_CODE_APP_ID_MISSING
import com.google.android.gms.ads.AdRequest.ERROR_CODE_INTERNAL_ERROR
import com.google.android.gms.ads.AdRequest.ERROR_CODE_INVALID_REQUEST
import com.google.android.gms.ads.AdRequest.ERROR_CODE_MEDIATION_NO_FILL
import com.google.android.gms.ads.AdRequest.ERROR_CODE_NETWORK_ERROR
import com.google.android.gms.ads.AdRequest.ERROR_CODE_NO_FILL
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback

class RewardedAdsListener(private val activity: AppCompatActivity) {

    private val TAG: String = "Studio-Admob-rewarded"

    /**
     * Set only by onAdLoaded and cleared in the reward callback or when the ad is dismissed, so a
     * second show of a used ad reports "wasn't loaded yet" until load runs again.
     */
    private var loadedRewardedAd: RewardedAd? = null
    private var earnedRewardItem: RewardItem? = null
    /**
     * Set true only by the reward listener, and reset to false when the ad is dismissed or fails
     * to show.
     */
    var rewarded: Boolean = false

    /**
     * Maps the ad request error code to an event name, and every reply carries result false and a
     * message. An unlisted code, say 99, falls through to event "error" with "Errorcode: 99"
     * appended. With a null call it only logs.
     */
    private fun reportError(call: JSCall?, adError: AdError) {
        Log.i(TAG, "Reward based video ad failed to load.")
        if (call == null) {
            return
        }
        when (adError.code) {
            ERROR_CODE_INTERNAL_ERROR -> call.done("event", "internalerror",
                "result", false, "message", "Something happened internally; for instance, an invalid response was received from the ad server")
            ERROR_CODE_INVALID_REQUEST -> call.done("event", "invalidrequest",
                "result", false, "message", "The ad request was invalid; for instance, the ad unit ID was incorrect")
            ERROR_CODE_NETWORK_ERROR -> call.done("event", "networkerror",
                "result", false, "message", "The ad request was unsuccessful due to network connectivity")
            ERROR_CODE_NO_FILL -> call.done("event", "nofill",
                "result", false, "message", "The ad request was successful, but no ad was returned due to lack of ad inventory")
            ERROR_CODE_APP_ID_MISSING -> call.done("event", "appidmissing",
                "result", false, "message", "The ad request was not made due to a missing app ID")
            ERROR_CODE_MEDIATION_NO_FILL -> call.done("event", "mediationnofill",
                "result", false, "message", "The mediation adapter did not fill the ad request")
            else -> call.done("event", "error",
                "result", false, "message", "ad failed to load with no specific error. Errorcode: " + adError.code)
        }
    }

    /**
     * The full-screen callback is attached before show, so that dismissal and show failures reach
     * the call that started this show.
     */
    fun show(call: JSCall?) {
        if (loadedRewardedAd != null) {
            // Each show installs a fresh callback that captures its own call, so later events
            // answer the newest show.
            loadedRewardedAd?.fullScreenContentCallback = object : FullScreenContentCallback() {
                override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                    super.onAdFailedToShowFullScreenContent(adError)
                    rewarded = false
                    // Show errors have their own codes, which the load error names do not fit.
                    call?.done("event", "error", "result", false, "message", adError.message)
                }

                override fun onAdDismissedFullScreenContent() {
                    super.onAdDismissedFullScreenContent()
                    Log.i(TAG, "Reward based video ad is closed.")
                    loadedRewardedAd = null
                    if (call != null) {
                        // Starts as event "adcompleted" with result = rewarded. If no reward item
                        // arrived, the event becomes "skipped" and result stays false; otherwise
                        // type and amount are added and the item is cleared so the next ad cannot
                        // report it.
                        val responseMap = HashMap<String, Any>()
                        responseMap["result"] = rewarded
                        responseMap["event"] = "adcompleted"
                        if (earnedRewardItem != null) {
                            responseMap["type"] = earnedRewardItem!!.type
                            responseMap["amount"] = earnedRewardItem!!.amount
                            earnedRewardItem = null
                        } else {
                            responseMap["event"] = "skipped"
                        }
                        call.done(responseMap)
                    }
                    // Reset only after the reply is built, since the reply reads it.
                    rewarded = false
                }
            }
            loadedRewardedAd?.show(activity, OnUserEarnedRewardListener { rewardItem ->
                loadedRewardedAd = null
                Log.e(
                    TAG,
                    "Reward received with currency: " + rewardItem.type + ", amount " + rewardItem.amount + "."
                )
                // Reset when the ad is dismissed, so a later ad dismissed without a reward reports
                // result false with event "skipped".
                rewarded = true
                earnedRewardItem = rewardItem
            })

        } else {
            // No ad is stored, either because load never succeeded or because the last ad was
            // already used.
            call!!.done("event", "error",
                "result", false, "message", "The rewarded ad wasn't loaded yet.")
            Log.d(TAG, "The rewarded ad wasn't loaded yet.")
        }
    }

    /**
     * Uses the activity passed here, not the one given to the constructor; activity and adUnitId
     * must be non-null. The reply comes later through the callback, not from this method.
     */
    fun load(activity: AppCompatActivity?, adUnitId: String?, call: JSCall?) {
        val adRequest = AdRequest.Builder().build()
        val adLoadCallback = object : RewardedAdLoadCallback() {
            override fun onAdLoaded(rewardedAd: RewardedAd) {
                super.onAdLoaded(rewardedAd)
                // A successful load replaces any ad stored before it.
                loadedRewardedAd = rewardedAd
                Log.i(TAG, "Reward based video ad is received.")
                call?.done("event", "adloaded", "result", true)
            }


            override fun onAdFailedToLoad(adError: LoadAdError) {
                super.onAdFailedToLoad(adError)
                reportError(call, adError)
            }
        }

        RewardedAd.load(activity!!, adUnitId!!, adRequest, adLoadCallback)
    }

}
