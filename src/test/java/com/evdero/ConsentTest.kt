/*
 * Tests the consent manager's own web view, reached by reflection on its webView field, from both
 * sides. From the game side, calls evaluate scripts in the consent page. From the page side,
 * messages arrive through its "parent" interface. TCF event messages built by tcEvent decide
 * whether an overlay view in the frame is added or removed, and whether consentChanged reaches
 * listeners. Page calls run on a background thread, then the main looper is idled so work posted
 * back to it finishes before assertions.
 */
package com.evdero

import android.net.Uri
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import com.evdero.goldtrain.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
class ConsentTest {
    private val game = Game()
    /**
     * The consent manager keeps its web view in a private field. It is read by reflection because
     * the tests need that view's shadow.
     */
    private val consentView = game.activity.consentManager!!.javaClass.getDeclaredField("webView")
        .apply { isAccessible = true }.get(game.activity.consentManager) as WebView
    /**
     * A getter, so each read looks the overlay up anew; it is null once the overlay has left the
     * frame.
     */
    private val overlay get() = game.activity.findViewById<View>(R.id.frame).findViewById<View>(1021312321)

    /** Calls the consent web view's "parent" interface from a background thread, as the consent page does. */
    private fun fromPage(method: String, vararg args: Any) {
        val parent = shadowOf(consentView).getJavascriptInterface("parent")
        val call = parent.javaClass.declaredMethods.single { it.name == method }.apply { isAccessible = true }
        Thread { call.invoke(parent, *args) }.apply { start(); join() }
    }

    /**
     * Runs fromPage, then idles the main looper so work posted by the page call has finished.
     */
    private fun page(method: String, vararg args: Any) {
        fromPage(method, *args)
        idle()
    }

    /**
     * A proxy request that answers only isForMainFrame and getUrl; every other method returns
     * null.
     */
    private fun request(mainFrame: Boolean) = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebResourceRequest::class.java))
        { _, method, _ -> if (method.name == "isForMainFrame") mainFrame else if (method.name == "getUrl") Uri.parse("https://consent.example/") else null } as WebResourceRequest

    /**
     * Builds a message in the shape the page posts: cmd, success, and tcData with an event status
     * and the fixed tcString CP1.
     */
    private fun tcEvent(status: String, success: Boolean = true, cmd: String = "tc-event") =
        "{\"cmd\":\"$cmd\",\"success\":$success,\"tcData\":{\"eventStatus\":\"$status\",\"tcString\":\"CP1\"}}"

    @Test
    fun showAndRequestReachTheConsentPage() {
        game.call("consent.show")
        assertEquals("window.OneTrust.ToggleInfoDisplay()", shadowOf(consentView).lastEvaluatedJavascript)
        // The command goes into a window.__tcfapi call with version 2 when none is given, or with
        // the given version (3 here).
        game.call("consent.request", "\"command\":\"getTCData\",\"callId\":\"c1\"")
        assertTrue(shadowOf(consentView).lastEvaluatedJavascript.startsWith("window.__tcfapi(\"getTCData\", 2, function"))
        game.call("consent.request", "\"command\":\"ping\",\"version\":3")
        assertTrue(shadowOf(consentView).lastEvaluatedJavascript.startsWith("window.__tcfapi(\"ping\", 3, function"))
        val data = game.call("android.listenforevent", "\"event\":\"consentData\"")
        // A requestCallback from the page reaches consentData listeners as the tcdata string.
        page("requestCallback", true, "{\"gdprApplies\":true}")
        assertEquals("{\"gdprApplies\":true}", data().single().getString("tcdata"))
    }

    @Test
    fun overlayShowsOnCmpUiAndHidesAfterConsent() {
        val changed = game.call("android.listenforevent", "\"event\":\"consentChanged\"")
        // Two cmpuishown messages arrive in a row, the first without idling, and the overlay is
        // visible after both.
        fromPage("postMessage", tcEvent("cmpuishown"), "")
        page("postMessage", tcEvent("cmpuishown"), "")
        assertEquals(View.VISIBLE, overlay.visibility)
        // useractioncomplete removes the overlay and passes tcData to consentChanged listeners.
        // tcloaded also reaches them, carrying its own event status.
        page("postMessage", tcEvent("useractioncomplete"), "")
        assertNull(overlay)
        assertEquals("CP1", changed().single().getJSONObject("result").getString("tcString"))
        page("postMessage", tcEvent("tcloaded"), "")
        assertEquals("tcloaded", changed().last().getJSONObject("result").getString("eventStatus"))
    }

    @Test
    fun otherMessagesAreIgnoredAndErrorsHideTheOverlay() {
        val changed = game.call("android.listenforevent", "\"event\":\"consentChanged\"")
        // A cmd other than tc-event, or success false, adds no overlay and sends no
        // consentChanged. Unparseable JSON removes a shown overlay and sends nothing.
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

    @Test
    fun aFailedPageIsReloadedOnceAndFailedSubresourcesAreLeft() {
        val client = shadowOf(consentView).webViewClient
        page("postMessage", tcEvent("cmpuishown"), "")
        // An HTTP error on a request that is not for the main frame leaves the overlay in place
        // and causes no reload.
        client.onReceivedHttpError(consentView, request(false), WebResourceResponse("image/png", "utf-8", 404, "Not Found", null, null))
        idle()
        assertNotNull(overlay)
        assertEquals(0, shadowOf(consentView).reloadInvocations)
        val offline = object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        }
        // Three main-frame errors in a row cause only one reload and remove the overlay.
        repeat(3) { client.onReceivedError(consentView, request(true), offline) }
        idle()
        assertNull(overlay)
        assertEquals(1, shadowOf(consentView).reloadInvocations)
    }
}
