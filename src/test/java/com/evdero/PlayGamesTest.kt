/*
 * Drives the app through Game under Robolectric and checks what the bridge calls
 * "googleplay.initialize", "googleplaygames.*" and "rate.*" answer. Each game.call names a method
 * and an argument body, and invoking what it returns yields the answers as a list, read here by
 * their "result" field. The first test removes and then installs the Play services package, to
 * show that scores and leaderboards do nothing before a sign-in and work after it. It then checks
 * which dialogs activity results under request code 2124 bring up. The other two tests check the
 * rate flow on the default channel and on the "samsung" channel.
 */
package com.evdero

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import com.evdero.goldtrain.R
import com.google.android.gms.games.Games
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class PlayGamesTest {
    @Test
    fun signInThenScoresAndLeaderboards() {
        val game = Game()
        // With the package gone, the GoogleApiAvailability stub reports SERVICE_MISSING, which the
        // test expects to come back as "notavaliable".
        shadowOf(game.activity.packageManager).removePackage("com.google.android.gms")
        // Drops activities started earlier, such as the permission request made at start, so the
        // null check below sees only what these calls start.
        shadowOf(game.activity).clearNextStartedActivities()
        game.call("googleplaygames.submitscore", "\"leaderboardid\":\"best\",\"score\":5")
        game.call("googleplaygames.showleaderboard", "\"leaderboardid\":\"best\"")
        // Before sign-in, neither call may reach Games: no score is kept and no leaderboard screen
        // starts.
        assertTrue(Games.Leaderboards.scores.isEmpty())
        assertNull(shadowOf(game.activity).nextStartedActivity)
        assertEquals("notavaliable", game.call("googleplay.initialize")().single().getString("result"))
        shadowOf(game.activity.packageManager).installPackage(PackageInfo().apply { packageName = "com.google.android.gms" })
        val init = game.call("googleplay.initialize")
        // The two answers match the GoogleApiClient stub, which reports connected only on a later
        // turn of the main looper.
        assertEquals(listOf("connecting", "connected"), init().map { it.getString("result") })
        assertEquals("alreadyinitialized", game.call("googleplay.initialize")().single().getString("result"))
        game.call("googleplaygames.submitscore", "\"leaderboardid\":\"best\",\"score\":120")
        game.call("googleplaygames.submitscore", "\"leaderboardid\":\"best\",\"score\":80")
        // Submitting 120 and then 80 leaves 120, so the kept score is the best one, not the last
        // one.
        assertEquals(120L, Games.Leaderboards.scores["best"])
        game.call("googleplaygames.showleaderboard", "\"leaderboardid\":\"best\"")
        assertEquals("best", shadowOf(game.activity).nextStartedActivity.getStringExtra("leaderboardId"))
        // The test expects result code 10002 under request 2124 to show the sign-in-failed
        // message, and 10004 to show the misconfigured one.
        game.activity.onActivityResult(2124, 10002, null)
        assertEquals(game.activity.getString(R.string.sign_in_failed),
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString())
        game.activity.onActivityResult(2124, 10004, null)
        assertEquals(game.activity.getString(R.string.app_misconfigured),
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString())
    }

    @Test
    fun googlePlayReviewIsAskedForThenShownOnce() {
        val game = Game()
        // showRate gives false until canShowRate has been asked; after that exactly one showRate
        // succeeds and later ones give false.
        assertFalse(game.call("rate.showRate")().single().getBoolean("result"))
        assertTrue(game.call("rate.canShowRate")().single().getBoolean("result"))
        assertTrue(game.call("rate.showRate")().single().getBoolean("result"))
        assertFalse(game.call("rate.showRate")().single().getBoolean("result"))
    }

    @Test
    fun otherChannelsRateInTheirStore() {
        val game = Game()
        game.activity.channel = "samsung"
        // With no app installed that handles samsungapps: links, the samsung channel cannot rate.
        assertFalse(game.call("rate.canShowRate")().single().getBoolean("result"))
        val store = ComponentName("com.sec.android.app.samsungapps", "Store")
        // Registers a store activity with a VIEW filter for the samsungapps scheme, so the store
        // link resolves.
        shadowOf(game.activity.packageManager).addActivityIfNotPresent(store)
        shadowOf(game.activity.packageManager).addIntentFilterForActivity(store,
            IntentFilter(Intent.ACTION_VIEW).apply { addDataScheme("samsungapps"); addCategory(Intent.CATEGORY_DEFAULT) })
        assertTrue(game.call("rate.canShowRate")().single().getBoolean("result"))
        assertTrue(game.call("rate.showRate")().single().getBoolean("result"))
        assertEquals("samsungapps://ProductDetail/com.evdero.goldtrain", shadowOf(game.activity).nextStartedActivity.dataString)
    }
}
