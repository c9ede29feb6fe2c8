/*
 * Stand-in for Facebook's Audience Network ads (the ad service is not rebuilt): an interstitial
 * loads for a given placement id, and a loaded one runs its callbacks once when shown.
 */
package com.facebook.ads

import android.content.Context

interface Ad

class AdError(val errorCode: Int, val errorMessage: String)

interface InterstitialAdListener {
    fun onError(ad: Ad, error: AdError)
    fun onAdLoaded(ad: Ad)
    fun onAdClicked(ad: Ad)
    fun onLoggingImpression(ad: Ad)
    fun onInterstitialDisplayed(ad: Ad)
    fun onInterstitialDismissed(ad: Ad)
}

object AdSettings {
    @JvmField
    val testDevices = ArrayList<String>()

    @JvmStatic
    fun addTestDevice(deviceIdHash: String) {
        testDevices.add(deviceIdHash)
    }
}

class InterstitialAd(context: Context, val placementId: String) : Ad {
    private var listener: InterstitialAdListener? = null
    private var loaded = false

    fun setAdListener(listener: InterstitialAdListener?) {
        this.listener = listener
    }

    fun loadAd() {
        if (placementId.isEmpty()) {
            listener?.onError(this, AdError(1002, "Invalid placement id."))
        } else {
            loaded = true
            listener?.onAdLoaded(this)
        }
    }

    fun show(): Boolean {
        if (!loaded) {
            return false
        }
        loaded = false
        listener?.onInterstitialDisplayed(this)
        listener?.onLoggingImpression(this)
        listener?.onInterstitialDismissed(this)
        return true
    }

    fun destroy() {
        listener = null
        loaded = false
    }
}
