package com.evdero

import android.view.View
import android.webkit.WebView
import com.evdero.goldtrain.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ConsentTest {
    private val game = Game()
    private val consentView = game.activity.consentManager!!.javaClass.getDeclaredField("webView")
        .apply { isAccessible = true }.get(game.activity.consentManager) as WebView
    private val overlay get() = game.activity.findViewById<View>(R.id.frame).findViewById<View>(1021312321)

    /** Calls the consent web view's "parent" interface, as the consent page does. */
    private fun page(method: String, vararg args: Any) {
        val parent = shadowOf(consentView).getJavascriptInterface("parent")
        parent.javaClass.declaredMethods.single { it.name == method }.apply { isAccessible = true }.invoke(parent, *args)
        idle()
    }

    private fun tcEvent(status: String, success: Boolean = true, cmd: String = "tc-event") =
        "{\"cmd\":\"$cmd\",\"success\":$success,\"tcData\":{\"eventStatus\":\"$status\",\"tcString\":\"CP1\"}}"

    @Test
    fun showAndRequestReachTheConsentPage() {
        game.call("consent.show")
        assertEquals("window.OneTrust.ToggleInfoDisplay()", shadowOf(consentView).lastEvaluatedJavascript)
        game.call("consent.request", "\"command\":\"getTCData\",\"callId\":\"c1\"")
        assertTrue(shadowOf(consentView).lastEvaluatedJavascript.startsWith("window.__tcfapi(\"getTCData\", 2, function"))
        game.call("consent.request", "\"command\":\"ping\",\"version\":3")
        assertTrue(shadowOf(consentView).lastEvaluatedJavascript.startsWith("window.__tcfapi(\"ping\", 3, function"))
        val data = game.call("android.listenforevent", "\"event\":\"consentData\"")
        page("requestCallback", true, "{\"gdprApplies\":true}")
        assertEquals("{\"gdprApplies\":true}", data().single().getString("tcdata"))
    }

    @Test
    fun overlayShowsOnCmpUiAndHidesAfterConsent() {
        val changed = game.call("android.listenforevent", "\"event\":\"consentChanged\"")
        page("postMessage", tcEvent("cmpuishown"), "")
        assertEquals(View.VISIBLE, overlay.visibility)
        page("postMessage", tcEvent("useractioncomplete"), "")
        assertNull(overlay)
        assertEquals("CP1", changed().single().getJSONObject("result").getString("tcString"))
        page("postMessage", tcEvent("tcloaded"), "")
        assertEquals("tcloaded", changed().last().getJSONObject("result").getString("eventStatus"))
    }

    @Test
    fun otherMessagesAreIgnoredAndErrorsHideTheOverlay() {
        val changed = game.call("android.listenforevent", "\"event\":\"consentChanged\"")
        page("postMessage", tcEvent("cmpuishown", cmd = "ping"), "")
        page("postMessage", tcEvent("cmpuishown", success = false), "")
        page("postMessage", tcEvent("tcloaded", success = false), "")
        assertNull(overlay)
        assertTrue(changed().isEmpty())
        page("postMessage", tcEvent("cmpuishown"), "")
        assertNotNull(overlay)
        page("postMessage", "{not json", "")
        assertNull(overlay)
        assertTrue(changed().isEmpty())
    }
}
