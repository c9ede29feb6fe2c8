package com.evdero.baseutils

import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebView
import org.json.JSONException

// Pages talk to the app through the JS bridge:
// javascript:window.androidwrapper.postMessage(msg)
// The WebView must be run with JS enabled
class WebViewBrowser(private val activity: BaseActivity) : BaseBrowser() {

    internal val browser: WebView = activity.findViewById(R.id.fullscreen_content_web)

    init {
        browser.webViewClient = FRVRWebViewClient(activity)

        // The name "androidwrapper" must match window.androidwrapper used by pages; renaming it
        // breaks every page call.
        browser.addJavascriptInterface(JavaScriptInterface(activity), "androidwrapper") // initialize custom JS interface bridge

        browser.webChromeClient = BrowserChromeClient()
        browser.webViewClient = BrowserViewClient(activity, this)
        val webSettings = browser.settings
        // Without JavaScript the bridge and executeJavascript have no effect.
        webSettings.javaScriptEnabled = true
        webSettings.domStorageEnabled = true
        webSettings.databaseEnabled = true
    }

    // PRIVATE CLASS: Custom Javascript interface
    private class JavaScriptInterface(val activity: BaseActivity) {

        // below gets called from Javascript, likely in another thread
        // WARNING: work on large JSONs might need to be offloaded
        @Throws(JSONException::class)
        @JavascriptInterface
        fun postMessage(message: String) {
            // Runs on the WebView's bridge thread, not the UI thread, so gotMessage must not touch
            // views directly.
            this.activity.gotMessage(message)
        }
    }

    override fun loadUrl(url: String?) {
        // WebView must be used on the UI thread, so the call is posted there; a null url throws
        // here.
        activity.runOnUiThread { browser.loadUrl(url!!) }
    }

    override fun executeJavascript(javascript: String) {
        browser.loadUrl("javascript:" + javascript)
    }

    override fun getView(): View {
        return browser
    }

    override fun onPause() {
        browser.onPause()
    }

    override fun onResume() {
        browser.onResume()
    }
}
