/*
 * Robolectric tests that drive the ad plugins through the game's JSCall routing. Each game.call
 * names a module and method with JSON parameters and returns a function whose result is the list
 * of answers, read as JSONObjects. The tests cover the Mobile Ads app id and advertising id, the
 * interstitial load, show and release cycle, banner placement and removal in the frame, and the
 * rewarded ad's load, show and reuse rules.
 */
package com.evdero

import android.content.pm.PackageInfo
import com.evdero.admob.rewarded.GoogleVideoRewardAds
import com.evdero.goldtrain.R
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.rewarded.RewardedAd
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import androidx.constraintlayout.widget.ConstraintLayout

@RunWith(RobolectricTestRunner::class)
class AdsTest {
    /**
     * Maps each answer to its event field; getString throws if an answer has none.
     */
    private fun events(answers: () -> List<org.json.JSONObject>) = answers().map { it.getString("event") }


    @Test
    fun configureAndAdvertisingId() {
        val game = Game()
        // Configure is expected to pass the appid through to MobileAds unchanged.
        game.call("googlemobileadsinterstitial.configure", "\"appid\":\"ca-app-pub-1~2\"")
        assertEquals("ca-app-pub-1~2", MobileAds.appId)
        val first = game.call("googleads.getidfa")().single().getString("result")
        val second = game.call("googlemobileadsinterstitial.getidfa")().single().getString("result")
        // The advertising id must be 36 characters long and the same through both routes.
        assertEquals(36, first.length)
        assertEquals(first, second)
    }

    @Test
    fun interstitialLoadsShowsOnceAndReleases() {
        val game = Game()
        // Without the Play services package, init answers its error at once, before any load.
        shadowOf(game.activity.packageManager).removePackage("com.google.android.gms")
        val noServices = game.call("googlemobileadsinterstitial.interstitialinit", "\"adunitid\":\"unit\"")
        assertEquals("error", events(noServices).single())
        shadowOf(game.activity.packageManager).installPackage(PackageInfo().apply { packageName = "com.google.android.gms" })
        assertEquals("error", events(game.call("googlemobileadsinterstitial.interstitialshow")).single())
        // googleads.configure is expected to load an interstitial that the next show then displays
        // and closes.
        assertEquals("adloaded", events(game.call("googleads.configure", "\"adunitid\":\"unit\"")).single())
        assertEquals("adclosed", events(game.call("googlemobileadsinterstitial.interstitialshow")).single())
        // A shown interstitial is used up, so showing again gives an error.
        assertEquals("error", events(game.call("googlemobileadsinterstitial.interstitialshow")).single())
        game.call("googlemobileadsinterstitial.interstitialinit", "\"adunitid\":\"unit\"")
        // Release drops the freshly loaded ad, so the following show errors.
        game.call("googlemobileadsinterstitial.interstitialrelease")
        assertEquals("error", events(game.call("googlemobileadsinterstitial.interstitialshow")).single())
        // An empty unit id must fail to load with error code 1 in the message.
        val empty = game.call("googlemobileadsinterstitial.interstitialinit", "\"adunitid\":\"\"")().single()
        assertEquals("ad failed to load. Errorcode: 1", empty.getString("message"))
    }

    @Test
    fun bannerJoinsTheFrameAndHides() {
        val game = Game()
        val frame = game.activity.findViewById<ConstraintLayout>(R.id.frame)
        fun banners() = (0 until frame.childCount).count { frame.getChildAt(it) is AdView }
        // Exactly one AdView joins the frame once the banner loads.
        assertEquals("adloaded", events(game.call("googlemobileadsbanner.configure", "\"adunitid\":\"banner\"")).single())
        assertEquals(1, banners())
        assertTrue(game.call("googlemobileadsbanner.hide")().single().getBoolean("result"))
        assertEquals(0, banners())
        // A second hide has nothing to remove and answers false.
        assertFalse(game.call("googlemobileadsbanner.hide")().single().getBoolean("result"))
    }

    @Test
    fun rewardedAdPaysOnceLoaded() {
        val game = Game()
        val notLoaded = game.call("googlemobileadsreward.rewardshow")().single()
        assertEquals("The rewarded ad wasn't loaded yet.", notLoaded.getString("message"))
        // An empty unit id answers invalidrequest instead of loading.
        assertEquals("invalidrequest", events(game.call("googlemobileadsreward.rewardinit", "\"adunitid\":\"\"")).single())
        assertEquals("adloaded", events(game.call("googlemobileadsreward.rewardinit", "\"adunitid\":\"reward\"")).single())
        // showforce on a loaded ad gives one adcompleted answer with a reward of type reward and
        // amount 1.
        val shown = game.call("googlemobileadsreward.rewardshowforce")().single()
        assertEquals("adcompleted", shown.getString("event"))
        assertTrue(shown.getBoolean("result"))
        assertEquals("reward", shown.getString("type"))
        assertEquals(1, shown.getInt("amount"))
        // That ad is used up, so a plain show now errors.
        assertEquals("error", events(game.call("googlemobileadsreward.rewardshow")).single())
        game.call("googlemobileadsreward.rewardinit", "\"adunitid\":\"reward\"")
        // Reads the private listener and its loaded ad by reflection, then shows the ad outside
        // the plugin, so the listener still holds an ad that has already been shown.
        val listener = GoogleVideoRewardAds.javaClass.getDeclaredField("listener").apply { isAccessible = true }.get(null)
        val ad = listener.javaClass.getDeclaredField("loadedRewardedAd").apply { isAccessible = true }.get(listener) as RewardedAd
        ad.show(game.activity) { }
        // The plugin must refuse the reused ad with its own message.
        val reused = game.call("googlemobileadsreward.rewardshow")().single()
        assertEquals("error", reused.getString("event"))
        assertEquals("The ad has already been shown.", reused.getString("message"))
    }
}
