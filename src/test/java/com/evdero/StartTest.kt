/*
 * Starts Game and checks start-up: the web view loads index.html from a local HTTP server on the
 * activity's port, with locale, store and device flags in the query. The served page holds the
 * showgame call, and the first activity started is the permission request.
 */
package com.evdero

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun startsTheGameFromTheLocalServer() {
        val game = Game()
        val url = shadowOf(game.webView).lastLoadedUrl
        assertTrue(url, Regex("http://localhost:\\d+/index.html\\?locale=en&browserType=&androidStore=google&aaos=&isChromeOSDevice=false").matches(url))
        val page = URL(url).readText()
        assertTrue(page.contains("json1:{\"_method\":\"showgame\"}"))
        assertEquals(game.activity.portNumber, URL(url).port)
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(game.activity).nextStartedActivity.action)
    }
}
