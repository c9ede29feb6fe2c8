package com.evdero

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.webkit.WebView
import com.android.vending.billing.PlayStoreBilling
import com.evdero.goldtrain.MainActivity
import com.evdero.goldtrain.R
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView

/** The web view as the host runs it: it keeps every script the app sends to the page. */
@Implements(WebView::class)
class HostWebView : ShadowWebView() {
    val scripts = ArrayList<String>()

    @Implementation
    override fun loadUrl(url: String) {
        super.loadUrl(url)
        if (url.startsWith("javascript:")) scripts.add(url.removePrefix("javascript:"))
    }
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/**
 * The game started as its users start it (MainActivity, with the Play Store's billing service
 * answering the bind as on a device), and the page's part: calls through "androidwrapper".
 */
class Game(intent: Intent? = null) {
    val billing = PlayStoreBilling(RuntimeEnvironment.getApplication())
    val controller = run {
        shadowOf(RuntimeEnvironment.getApplication())
            .setComponentNameAndServiceForBindServiceForIntent(
                Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                ComponentName("com.android.vending", "PlayStoreBilling"), billing
            )
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    }
    val activity: MainActivity = controller.get()
    val webView: WebView = activity.findViewById(R.id.fullscreen_content_web)
    val scripts: List<String> get() = Shadow.extract<HostWebView>(webView).scripts
    private var nextCallback = 0

    init {
        idle()
    }

    fun post(message: String) {
        val bridge = shadowOf(webView).getJavascriptInterface("androidwrapper")
        bridge.javaClass.getMethod("postMessage", String::class.java).apply { isAccessible = true }.invoke(bridge, message)
        idle()
    }

    /** Posts the call with a new "_callback" and returns a reader of its answers. */
    fun call(method: String, args: String = ""): () -> List<JSONObject> {
        val id = "cb" + nextCallback++
        post("json1:{\"_method\":\"$method\",\"_callback\":\"$id\"${if (args.isEmpty()) "" else ",$args"}}")
        return { answers().filter { it.optString("_callback") == id } }
    }

    /** Every result the app sent back, decoded from Host.callResult('json1:...'). */
    fun answers(): List<JSONObject> = scripts.map {
        JSONObject(it.removePrefix("Host.callResult('json1:").removeSuffix("')").replace("\\'", "'").replace("\\\\", "\\"))
    }
}
