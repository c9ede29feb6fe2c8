/*
 * Checks the bridge between the page and MainActivity. It covers the local asset server, the json1
 * message protocol and its callbacks, and showing the web view after the splash. It also covers
 * lifecycle and custom events sent to listeners, system bar behaviour, the back-press modal,
 * relaunch after death, intent handlers and typed preferences. Each test builds a fresh Game,
 * posts calls through the androidwrapper interface and reads answers from the scripts the activity
 * evaluates in the web view. Main-looper idling, through Game or explicit ShadowLooper calls, runs
 * posted or delayed work before each assertion.
 */
package com.evdero

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import com.evdero.baseutils.BaseActivity
import com.evdero.goldtrain.MainActivity
import com.evdero.goldtrain.R
import com.evdero.shared.Android
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import java.io.FileNotFoundException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class BridgeTest {
    @Test
    fun localServerServesAssetsByExtension() {
        val game = Game()
        // The server listens on the activity's port on localhost. The content type follows the
        // file extension, the root path serves the same bytes as index.html, and an absent asset
        // gives 404.
        val base = "http://localhost:${game.activity.portNumber}"
        val page = URL("$base/index.html").openConnection() as HttpURLConnection
        assertEquals(200, page.responseCode)
        assertEquals("text/html", page.contentType)
        assertEquals(page.inputStream.readBytes().size, URL("$base/").readBytes().size)
        val missing = URL("$base/missing.js").openConnection() as HttpURLConnection
        assertEquals(404, missing.responseCode)
    }

    @Test
    fun answersGoBackWithTheirCallbackAndBadMessagesAreDropped() {
        val game = Game()
        // Each of these is dropped, so none sends a script back: no prefix, a json2 prefix,
        // unparseable JSON, no _method, and a non-string _method.
        for (bad in listOf("showgame", "json2:{\"_method\":\"android.getcountry\",\"_callback\":\"x\"}",
                "json1:{not json", "json1:{\"_callback\":\"x\"}", "json1:{\"_method\":7,\"_callback\":\"x\"}")) {
            game.post(bad)
        }
        assertEquals(listOf<String>(), game.scripts)
        // The callback holds a single quote, and the answer escapes it as \' so the single-quoted
        // argument of Host.callResult stays whole; "it's" comes back as it\'s.
        game.post("json1:{\"_method\":\"android.getcountry\",\"_callback\":\"it's\"}")
        assertEquals(listOf("Host.callResult('json1:{\"_callback\":\"it\\'s\",\"localeCountryCode\":\"US\"}')"), game.scripts)
        // Setting sdkBridge changes which object's callResult receives later answers, in place of
        // Host.
        game.activity.sdkBridge = "window.FRVR.channel.getBootstrapper().nativeBridge"
        game.call("android.getcountry")
        assertTrue(game.scripts.last().startsWith("window.FRVR.channel.getBootstrapper().nativeBridge.callResult('json1:"))
    }

    @Test
    fun showGameWaitsForTheCallAndTheResize() {
        val game = Game()
        val splash = game.activity.findViewById<View>(R.id.imageView)
        // The web view stays invisible until showgame has been called and the view has a width.
        // Here the call comes first, and the later resize reveals the view and detaches the splash
        // image.
        game.call("showgame")
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertEquals(View.INVISIBLE, game.webView.visibility)
        game.webView.right = 480
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        assertEquals(View.VISIBLE, game.webView.visibility)
        assertNull(splash.parent)
        // Here the order is reversed: a resize alone leaves the view hidden, and showgame then
        // shows it without any idling.
        val resizedFirst = Game()
        resizedFirst.webView.right = 480
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        assertEquals(View.INVISIBLE, resizedFirst.webView.visibility)
        resizedFirst.call("showgame")
        assertEquals(View.VISIBLE, resizedFirst.webView.visibility)
    }

    @Test
    fun lifecycleEventsReachThePage() {
        // A start intent carrying an ncode and a crash reason makes the activity send a
        // localNotification with that code and a trackError with that message.
        val crash = Intent().putExtra("ncode", "daily").putExtra(BaseActivity.CRASH_REASON, "WebGL context lost.")
        val game = Game(crash)
        // The event name "*" listens for every event, in the order the events fire.
        val heard = game.call("android.listenforevent", "\"event\":\"*\"")
        // The thirty-second idle gives delayed events time to arrive. Only the first five are
        // compared, so anything sent later does not affect the check.
        game.controller.pause().stop().start().resume()
        game.activity.onBackPressed()
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS)
        assertEquals(listOf("onPause", "onStart", "localNotification", "onBackPressed", "trackError"), heard().map { it.getString("_event") }.take(5))
        assertEquals("daily", heard()[2].getString("code"))
        assertEquals("WebGL context lost.", heard()[4].getString("message"))
    }

    @Test
    fun focusHidesTheSystemBars() {
        val game = Game()
        // Gaining window focus sets the system bars to show transiently on a swipe.
        game.activity.onWindowFocusChanged(true)
        assertEquals(android.view.WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE,
            game.activity.window.decorView.windowInsetsController!!.systemBarsBehavior)
    }

    @Test
    fun backPressModalConfirmsOrCancels() {
        val game = Game()
        // The negative button answers PlayerCancel and keeps the activity running. The positive
        // button finishes it. Without the ShowModal type, dobackpress finishes the activity with
        // no dialog.
        val cancelled = game.call("android.dobackpress", "\"type\":\"ShowModal\",\"confirmTxt\":\"Quit\",\"cancelTxt\":\"Stay\"")
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        assertEquals("PlayerCancel", cancelled().single().getString("playerAction"))
        assertFalse(game.activity.isFinishing)
        game.call("android.dobackpress", "\"type\":\"ShowModal\"")
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(game.activity.isFinishing)
        val other = Game()
        other.call("android.dobackpress")
        assertTrue(other.activity.isFinishing)
    }

    @Test
    fun handleDeathRelaunchesTheGameWithTheReason() {
        val game = Game()
        // handledeath starts MainActivity again with "WebGL context lost." as the crash reason,
        // then finishes the current activity.
        game.call("android.handledeath")
        val relaunch = shadowOf(game.activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, relaunch.component!!.className)
        assertEquals("WebGL context lost.", relaunch.getStringExtra(BaseActivity.CRASH_REASON))
        assertTrue(game.activity.isFinishing)
    }

    @Test
    fun androidHandlers() {
        val game = Game()
        game.call("android.openurl", "\"url\":\"https://example.com/a\"")
        val view = shadowOf(game.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("https://example.com/a", view.dataString)
        game.call("android.sharelink", "\"title\":\"T\",\"url\":\"https://example.com/s\"")
        // sharelink starts a chooser whose EXTRA_INTENT holds the share intent, with the url as
        // its text.
        val share = shadowOf(game.activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("https://example.com/s", share.getStringExtra(Intent.EXTRA_TEXT))
        val heard = game.call("android.listenforevent", "\"event\":\"levelUp\"")
        // A fired event reaches only listeners of the same name, with the map's entries as answer
        // fields. The "other" event with null data sends nothing to this listener.
        Android.fireEvent("levelUp", hashMapOf<String, Any>("level" to 3))
        Android.fireEvent("other", null)
        idle()
        assertEquals(3, heard().single().getInt("level"))
        // firstInstall answers true on the first call and false on the next.
        val first = game.call("android.firstInstall")
        val second = game.call("android.firstInstall")
        assertTrue(first().single().getBoolean("result"))
        assertFalse(second().single().getBoolean("result"))
        // switchbrowser sends no script back at all.
        val before = game.scripts.size
        game.call("android.switchbrowser")
        assertEquals(before, game.scripts.size)
    }

    @Test
    fun preferencesKeepEachType() {
        val game = Game()
        game.call("preferences.setfloat", "\"key\":\"f\",\"value\":1.5")
        // 4000000000 does not fit in an Int, so setint and getint keep it as a long. getstring on
        // the same key returns its decimal text.
        game.call("preferences.setint", "\"key\":\"i\",\"value\":4000000000")
        game.call("preferences.setbool", "\"key\":\"b\",\"value\":true")
        game.call("preferences.setstring", "\"key\":\"s\",\"value\":\"gold\"")
        fun get(type: String, key: String) = game.call("preferences.get$type", "\"key\":\"$key\"")().single()
        assertEquals(1.5, get("float", "f").getDouble("result"), 0.0)
        assertEquals(4000000000L, get("int", "i").getLong("result"))
        assertTrue(get("bool", "b").getBoolean("result"))
        assertEquals("gold", get("string", "s").getString("result"))
        assertTrue(get("string", "s").getBoolean("keyFound"))
        assertEquals("4000000000", get("string", "i").getString("result"))
        // After remove, getstring answers keyFound false with an empty string as the result.
        game.call("preferences.remove", "\"key\":\"s\"")
        val removed = get("string", "s")
        assertFalse(removed.getBoolean("keyFound"))
        assertEquals("", removed.getString("result"))
    }

    @Test
    fun intsStoredBeforeAreReadAsLongs() {
        val game = Game()
        // A value committed as an Int to the activity's preferences is read back by getint as a
        // long in a new Game.
        game.activity.getPreferences(Activity.MODE_PRIVATE).edit().putInt("old", 7).commit()
        val again = Game()
        assertEquals(7, again.call("preferences.getint", "\"key\":\"old\"")().single().getLong("result"))
    }
}
