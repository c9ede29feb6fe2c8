package com.evdero

import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.res.Resources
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
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowResources
import org.robolectric.shadows.ShadowWebView
import org.robolectric.util.ReflectionHelpers.ClassParameter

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

/** The app's resources, where a run may set a string as a build with that value would have it. */
@Implements(Resources::class)
class HostResources : ShadowResources() {
    @field:RealObject
    lateinit var real: Resources

    @Implementation
    fun getText(id: Int): CharSequence =
        strings[id] ?: Shadow.directlyOn(real, Resources::class.java, "getText", ClassParameter.from(Int::class.javaPrimitiveType, id))

    companion object {
        val strings = HashMap<Int, String>()
    }
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/**
 * The game started as its users start it (MainActivity on a Play device: Google Play services is
 * installed and the Play Store's billing service answers the bind), and the page's part: calls
 * through "androidwrapper".
 */
class Game(intent: Intent? = null) {
    val billing = PlayStoreBilling(RuntimeEnvironment.getApplication())
    val controller = run {
        shadowOf(RuntimeEnvironment.getApplication().packageManager)
            .installPackage(PackageInfo().apply { packageName = "com.google.android.gms" })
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

    /** Answers the next screen the app opened for a result, as that screen would; returns its intent, or null if none is open. */
    fun answerScreen(resultCode: Int, data: Intent?): Intent? {
        val screen = shadowOf(activity).nextStartedActivityForResult ?: return null
        activity.onActivityResult(screen.requestCode, resultCode, data)
        idle()
        return screen.intent
    }

    /** Posts the call with a new "_callback" and returns a reader of its answers. */
    fun call(method: String, args: String = ""): () -> List<JSONObject> {
        val id = "cb" + nextCallback++
        post("json1:{\"_method\":\"$method\",\"_callback\":\"$id\"${if (args.isEmpty()) "" else ",$args"}}")
        return { answers().filter { it.optString("_callback") == id } }
    }

    /** Idles the main looper until the answers are there: background work answers on it. */
    fun await(answers: () -> List<JSONObject>): List<JSONObject> {
        for (i in 0 until 200) {
            idle()
            if (answers().isNotEmpty()) return answers()
            Thread.sleep(10)
        }
        return answers()
    }

    /** Every result the app sent back, decoded from Host.callResult('json1:...'). */
    fun answers(): List<JSONObject> = scripts.map {
        JSONObject(it.removePrefix("Host.callResult('json1:").removeSuffix("')").replace("\\'", "'").replace("\\\\", "\\"))
    }
}
