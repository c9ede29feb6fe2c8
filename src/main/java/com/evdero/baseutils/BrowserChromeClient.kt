package com.evdero.baseutils

import android.webkit.WebChromeClient

/** The game's web chrome client: dialogs, console and progress as the web view handles them. */
class BrowserChromeClient : WebChromeClient()
