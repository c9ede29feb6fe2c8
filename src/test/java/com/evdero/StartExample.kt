package com.evdero

import android.app.Activity
import android.content.Intent
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * The host's part, run by hand (see the README): starts MainActivity, prints the URL the web view
 * loaded, hands each line of the file named by -Dcalls to the web view's "androidwrapper"
 * interface as the page would, and prints each JavaScript the app sends back. Each screen the app
 * opens for a result (sign-in, sharing, a purchase, a leaderboard) is answered as a user who backs
 * out would: RESULT_CANCELED with an empty Intent.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun run() {
        val game = Game()
        println("loaded: " + shadowOf(game.webView).lastLoadedUrl)
        for (line in File(System.getProperty("calls")).readLines().filter { it.isNotBlank() }) {
            val before = game.scripts.size
            println("page: $line")
            game.post(line)
            while (game.answerScreen(Activity.RESULT_CANCELED, Intent()) != null) continue
            game.scripts.drop(before).forEach { println("app: $it") }
        }
    }
}
