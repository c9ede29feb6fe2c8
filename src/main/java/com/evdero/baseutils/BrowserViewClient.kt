package com.evdero.baseutils

/** The client of the game's web view once WebViewBrowser is set up. */
class BrowserViewClient(activity: BaseActivity, val browser: BaseBrowser) : FRVRWebViewClient(activity)
