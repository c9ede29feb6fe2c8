/*
 * Tests the page's Facebook calls: guarded answers when no app id is set, login and token
 * handling, Graph requests, sharing, Messenger, interstitial ads, app events, and the payload sent
 * after sign-in. Facebook screens are answered through Game.answerScreen, which delivers a result
 * to the screen opened for one. The finish helper then checks that screen's action.
 * HostResources.strings overrides resource strings for a run. Because that map and the current
 * access token are static, unset clears both after each test so neither carries into the next.
 */
package com.evdero

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInfo
import com.evdero.goldtrain.R
import com.facebook.AccessToken
import com.facebook.appevents.AppEventsLogger
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class FacebookTest {
    /**
     * These are the extras of a successful login result: a token, a user id and an expiry one hour
     * ahead, so the token stays valid during the test.
     */
    private val signedIn = Intent().putExtra("access_token", "EAAtoken").putExtra("user_id", "42")
        .putExtra("expires", System.currentTimeMillis() + 3_600_000)

    /**
     * A Game with its already started activities drained, so the next started activity a test sees
     * is one its own call opened.
     */
    private fun configured() = Game().also { shadowOf(it.activity).clearNextStartedActivities() }

    /** Answers the activity that the app started for a result, as the Facebook screen would. */
    private fun Game.finish(action: String, resultCode: Int, data: Intent?) =
        assertEquals(action, answerScreen(resultCode, data)?.action)

    @After
    fun unset() {
        HostResources.strings.clear()
        AccessToken.currentAccessToken = null
    }

    @Test
    fun withoutAnAppIdTheGuardedCallsAnswerFalse() {
        // With an empty app id, each listed call answers false, and the user id call answers an
        // empty string.
        HostResources.strings[R.string.facebook_app_id] = ""
        val game = Game()
        for (method in listOf("facebookAppAvailable", "tokenavailable", "getauthtoken", "login", "logout", "sharelink",
                "interstitialinit", "interstitialshow", "interstitialrelease")) {
            assertFalse(method, game.call("facebook.$method")().single().getBoolean("result"))
        }
        assertFalse(game.call("facebookevents.log", "\"name\":\"level\"")().single().getBoolean("result"))
        assertEquals("", game.call("facebook.getFbAccountUserIdForAppId")().single().getString("result"))
        assertFalse(game.call("facebook.graphapi")().single().getBoolean("result"))
    }

    @Test
    fun loginTokenGraphAndLogout() {
        val game = configured()
        // Starting the game with an app id logs activateApp.
        assertTrue(AppEventsLogger.events.contains("activateApp"))
        assertFalse(game.call("facebook.facebookAppAvailable")().single().getBoolean("result"))
        // facebookAppAvailable turns true once a package named com.facebook.katana is installed.
        shadowOf(game.activity.packageManager).installPackage(PackageInfo().apply { packageName = "com.facebook.katana" })
        assertTrue(game.call("facebook.facebookAppAvailable")().single().getBoolean("result"))
        assertEquals("", game.call("facebook.getauthtoken")().single().getString("token"))
        assertFalse(game.call("facebook.tokenavailable")().single().getBoolean("result"))
        // Before login there is no token, so graphapi answers with an error field instead of a
        // response.
        val unsigned = game.call("facebook.graphapi", "\"path\":\"me\"")().single()
        assertEquals("An access token is required to request this resource.", unsigned.getString("error"))

        // Cancelling the login screen answers "facebook login cancelled". An OK result carrying an
        // error extra answers a message starting "facebook login error".
        val cancelled = game.call("facebook.login")
        game.finish("com.facebook.LOGIN", Activity.RESULT_CANCELED, null)
        assertEquals("facebook login cancelled", cancelled().single().getString("error"))
        val failed = game.call("facebook.login")
        game.finish("com.facebook.LOGIN", Activity.RESULT_OK, Intent().putExtra("error", "no network"))
        assertTrue(failed().single().getString("error").startsWith("facebook login error"))
        // Numbered permission keys reach the login screen as a permissions list. Peek leaves that
        // screen in place for finish to answer.
        val login = game.call("facebook.login", "\"permission0\":\"email\"")
        assertEquals(listOf("email"), shadowOf(game.activity).peekNextStartedActivityForResult().intent.getStringArrayListExtra("permissions"))
        game.finish("com.facebook.LOGIN", Activity.RESULT_OK, signedIn)
        assertEquals("EAAtoken", login().single().getString("token"))
        assertEquals("42", game.call("facebook.getauthtoken")().single().getString("userid"))
        assertTrue(game.call("facebook.tokenavailable")().single().getBoolean("result"))
        // The path /me is answered with the signed-in user's id.
        assertEquals("{\"id\":\"42\"}", game.call("facebook.graphapi", "\"path\":\"/me\"")().single().getString("response"))
        assertEquals("42", game.call("facebook.getFbAccountUserIdForAppId")().single().getString("result"))

        // logout sends no answer, but the token is gone afterwards.
        assertTrue(game.call("facebook.logout")().isEmpty())
        assertFalse(game.call("facebook.tokenavailable")().single().getBoolean("result"))
    }

    @Test
    fun sharingAndMessenger() {
        val game = configured()
        val shared = game.call("facebook.sharelink", "\"url\":\"https://example.com/g\"")
        game.finish("com.facebook.SHARE", Activity.RESULT_OK, Intent().putExtra("post_id", "p1"))
        assertEquals("success", shared().single().getString("result"))
        val cancelled = game.call("facebook.sharelink")
        game.finish("com.facebook.SHARE", Activity.RESULT_CANCELED, null)
        assertEquals("cancelled", cancelled().single().getString("result"))
        // With inmessenger set, sharelink starts an activity carrying the url extra and sends no
        // answer.
        val messenger = game.call("facebook.sharelink", "\"inmessenger\":true,\"url\":\"https://example.com/m\"")
        assertEquals("https://example.com/m", shadowOf(game.activity).nextStartedActivity.getStringExtra("url"))
        assertTrue(messenger().isEmpty())
    }

    @Test
    fun interstitialsAndEvents() {
        val game = configured()
        // A second init with the same id answers nothing. The first call's reader collects
        // adloaded, loggingImpression on show, and adclosed. Showing an unknown id, or an id after
        // its release, adds no event.
        val init = game.call("facebook.interstitialinit", "\"id\":\"a\",\"placementid\":\"p\"")
        assertTrue(game.call("facebook.interstitialinit", "\"id\":\"a\",\"placementid\":\"p\"")().isEmpty())
        game.call("facebook.interstitialshow", "\"id\":\"a\"")
        game.call("facebook.interstitialshow", "\"id\":\"unknown\"")
        game.call("facebook.interstitialrelease", "\"id\":\"a\"")
        game.call("facebook.interstitialshow", "\"id\":\"a\"")
        assertEquals(listOf("adloaded", "loggingImpression", "adclosed"), init().map { it.getString("event") })
        // An event with a value is logged as name=value, with the value as a double (3 becomes
        // 3.0). Without a name, the call answers false.
        assertTrue(game.call("facebookevents.log", "\"name\":\"level\",\"value\":3")().single().getBoolean("result"))
        assertEquals("level=3.0", AppEventsLogger.events.last())
        assertFalse(game.call("facebookevents.log")().single().getBoolean("result"))
    }

    @Test
    fun signedInPayloadReachesThePageAfterTheResize() {
        val game = configured()
        // After login, the activity holds the payload instead of sending it. Once the web view
        // gets a width, it is sent and cleared. A later tokenavailable call sends onPayload again,
        // making two.
        val payload = game.call("android.listenforevent", "\"event\":\"onPayload\"")
        game.call("facebook.login")
        game.finish("com.facebook.LOGIN", Activity.RESULT_OK, signedIn)
        assertNotNull(game.activity.getFBPayload())
        assertTrue(payload().isEmpty())
        game.webView.right = 480
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        assertEquals("EAAtoken", payload().single().getString("token"))
        assertNull(game.activity.getFBPayload())
        assertTrue(game.call("facebook.tokenavailable")().single().getBoolean("result"))
        assertEquals(2, payload().size)
    }
}
