package com.evdero.goldtrain

import com.evdero.baseutils.BaseActivity

/** The launcher: the game as sold on Google Play. */
class MainActivity : BaseActivity() {
    override var channel: String = "google_play"
}
