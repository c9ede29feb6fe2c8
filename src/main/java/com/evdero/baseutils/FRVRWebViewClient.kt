package com.evdero.baseutils

import android.webkit.WebViewClient

/** The game's web view client: pages load inside the web view. */
open class FRVRWebViewClient(val activity: BaseActivity) : WebViewClient()
