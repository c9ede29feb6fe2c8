/*
 * Hosts the consent web view in a full-size, transparent frame, which is attached to the container
 * view only while the consent UI should be visible. The web view calls onShowRequested when the
 * page shows its UI, onConsentChanged when consent loads or the user finishes, and onError on
 * failures; the last two remove the frame again. Consent changes go to the script side as a
 * "consentChanged" event carrying the TC data as JSON. show and request pass straight through to
 * the web view.
 */
package com.evdero.baseutils

import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import com.evdero.shared.Android

class ConsentManager(private val activity: AppCompatActivity, containerViewID: Int)
{
    private val contentViewId : Int = 1021312321
    private val frame : ConstraintLayout = ConstraintLayout(activity)
    /**
     * The container must be a ConstraintLayout in the activity's current layout, so the manager
     * must be built after the content view is set.
     */
    private val containerView : ConstraintLayout = activity.findViewById(containerViewID)
    private var webView : ConsentWebView? = null
    private var isLoaded = false
    private var isPresented = false

    /**
     * The page asks from a background thread; the isPresented check runs on the UI thread, where
     * the flag is set, so two quick requests add the frame once.
     */
    private val onShowRequested: () -> Unit = {
        activity.runOnUiThread {
            if(!isPresented) {
                isPresented = true
                containerView.addView(this.frame)
                frame.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Runs on the UI thread and clears isPresented, so a later show request adds the frame again.
     */
    val hideConsent: () -> Unit = {
        activity.runOnUiThread {
            isPresented = false
            this.frame.visibility = View.INVISIBLE
            containerView.removeView(this.frame)
        }
    }

    /**
     * A load and a user's choice are handled alike: the event is fired and the frame is hidden.
     */
    private val onConsentChanged: (ConsentTrigger, Consent) -> Unit = { trigger, consent ->
        isLoaded = true
        Android.fireEvent("consentChanged", hashMapOf<String, Any>("result" to consent.tcData.toJSON()))
        hideConsent()
    }

    /**
     * The error message is not passed on; any error just hides the frame.
     */
    private val onError: (String) -> Unit  = { error ->
        hideConsent()
    }

    private fun webviewLayoutParams() : ConstraintLayout.LayoutParams {
        // A height of 0 with top and bottom constraints to the parent fills the full height. Start
        // and end constraints center the wrap-content width.
        val params = ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, 0)
        params.startToStart = ConstraintLayout.LayoutParams.PARENT_ID
        params.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
        params.topToTop = ConstraintLayout.LayoutParams.PARENT_ID
        params.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
        return params
    }

    /**
     * The frame starts invisible and detached. Building the web view here starts loading the page
     * at once, so the consent state can arrive before anything is shown.
     */
    init {
        frame.id = contentViewId
        webView = ConsentWebView(activity, onShowRequested, onConsentChanged, onError)

        // Transparent backgrounds let the app show through around the page's own UI.
        frame.setBackgroundColor(0x0)
        webView?.setBackgroundColor(0x0)
        webView?.id = View.generateViewId()
        webView?.layoutParams = webviewLayoutParams()

        frame.layoutParams = ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT)
        frame.visibility = View.INVISIBLE
        frame.addView(webView)
    }

    fun show(){
        webView?.forceShowContent()
    }

    fun request(command: String, parameter: String, version: String, callId: String){
        webView?.request(command, parameter, version, callId)
    }
}
