/*
 * A WebView that loads a consent page and bridges it to native code. JSConsentMessage is exposed
 * to the page as the JS object "parent". Its postMessage parses page messages with ConsentParser
 * and routes tc-event statuses to the show or consent callbacks, while requestCallback forwards
 * the results of TC data queries as a "consentData" event. ConsentPageWebClient reports main-frame
 * load, HTTP and SSL errors to onError, and the constructor's handler reloads the page once on the
 * first error. request calls the page's __tcfapi with a callback that returns through
 * parent.requestCallback.
 */
package com.evdero.baseutils

import android.content.Context
import android.net.http.SslError
import android.os.Build
import android.util.Log
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import com.evdero.shared.Android

class ConsentWebView(
        context: Context,
        onShowRequested: () -> Unit,
        onConsentResponse: ((ConsentTrigger, Consent) -> Unit)?,
        val onError: (String) -> Unit,
        pageUrl: String = "https://consent.example/gdpr/cookiepro.html"
) : WebView(context)
{
    private val consentMessage : JSConsentMessage
    private val consentPageWebClient : ConsentPageWebClient
    private var reloaded = false

    init {
        settings.javaScriptEnabled = true
        webViewClient = WebViewClient()
        if (Build.VERSION.SDK_INT >= 21)
        {
            // setAcceptThirdPartyCookies exists only from API 21, hence the version check.
            CookieManager.getInstance().setAcceptThirdPartyCookies(this, true)
        }

        consentMessage = JSConsentMessage(onShowRequested, onConsentResponse, onError)
        // Page scripts reach the bridge by this name, as in the parent.requestCallback call that
        // request builds.
        addJavascriptInterface(consentMessage, "parent")
        // forceShow false, so a finished load does not toggle the page's display by itself.
        consentPageWebClient = ConsentPageWebClient(false, { message ->
            onError(message)
            Log.e("ConsentWebview", "consentPageWebClient onerror $message")
            // A page, HTTP or SSL error reloads the page once; a failure that persists stays
            // reported.
            if (!reloaded) {
                reloaded = true
                reload()
            }
        })

        // Set before loadUrl so that errors from the first load reach the handler.
        webViewClient = consentPageWebClient
        loadUrl(pageUrl)
    }

    fun forceShowContent(){
        // Toggles the page's info display; the script result is only printed.
        evaluateJavascript("window.OneTrust.ToggleInfoDisplay()", { message -> run {
            print("evaluateJavascript $message")
        } })
    }

    fun request(command: String, parameter: String, version: String, callId: String){
            // command is placed inside a JS string, and version is inserted bare, so it must be a
            // valid JS expression such as 2. The TC data comes back asynchronously through
            // parent.requestCallback, not through this evaluateJavascript result.
            evaluateJavascript("window.__tcfapi(\"$command\", $version, function(tcData, success){ parent.requestCallback(success, JSON.stringify(tcData)); })", {
                message -> run {
                        print("evaluateJavascript $message")
                }
            })
    }

    private class ConsentPageWebClient constructor(var forceShow: Boolean, var onError: (String) -> Unit) : WebViewClient()
    {
        override fun onPageFinished(view: WebView, url: String)
        {


            // Re-toggles the info display after each page load when forceShow is set.
            if (forceShow)
            {
                view.evaluateJavascript("window.OneTrust.ToggleInfoDisplay()", { message -> run {

                }})
            }
        }

        override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?)
        {
            // A failed subresource leaves the page itself working.
            if (request?.isForMainFrame == false) return
            val message = "OnReceivedError. Error loading page " + error?.let { if (Build.VERSION.SDK_INT >= 23) it.description.toString() else TODO("VERSION.SDK_INT < M") }
            Log.e("ConsentWebview", "onReceivedError $message")
            onError(message)

            super.onReceivedError(view, request, error)
        }

        override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, errorResponse: WebResourceResponse?)
        {
            // As with load errors, only main-frame responses count.
            if (request?.isForMainFrame == false) return
            val message = "onReceivedHttpError. status code " + errorResponse?.let { if (Build.VERSION.SDK_INT >= 21) it.statusCode.toString() else TODO("VERSION.SDK_INT < LOLLIPOP") }
            Log.e("ConsentWebview", "onReceivedHttpError $message")
            onError(message)

            super.onReceivedHttpError(view, request, errorResponse)
        }

        /**
         * Reported for any request. The default handler in super cancels the load.
         */
        override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?)
        {
            val message = "onReceivedSslError. Error ${error?.toString() ?: null}";
            Log.e("ConsentWebview", "onReceivedSslError $message")
            onError(message)

            super.onReceivedSslError(view, handler, error)
        }
    }

    private class JSConsentMessage constructor(var requestShow: () -> Unit, var onConsentResponse: ((ConsentTrigger, Consent) -> Unit)?, var onError: ((String) -> Unit)? = null)
    {
        @JavascriptInterface
        fun requestCallback(success: Boolean, tcData: String) {
            val map = hashMapOf<String, Any>(
                "result" to success,
                "tcdata" to tcData)
            Android.fireEvent("consentData", map)
        }

        @JavascriptInterface
        fun postMessage(json: String, listeners: String) : Boolean
        {
            try
            {
                var consent = ConsentParser.parse(json)
                // parse may return null, and the == true comparison treats that as not successful.
                if (consent?.success == true && consent?.cmd == "tc-event")
                {
                    when(consent?.tcData?.eventStatus)
                    {
                        "cmpuishown" ->
                        {
                            requestShow()
                        }
                        "useractioncomplete","tcloaded" ->
                        {
                            onConsentResponse?.invoke(if(consent?.tcData?.eventStatus == "tcloaded") ConsentTrigger.LOAD else ConsentTrigger.USER,
                                    consent)
                        }
                    }

                }
            }
            catch(e : Exception)
            {
                val message = e.message ?: "No error message"
                Log.e("ConsentWebview", "error $message")
                onError?.invoke(message)
            }
            // True is returned whether or not the message was acted on or failed.
            return true
        }
    }
}
