/*
 * Hosts a web game inside an Android activity. It serves the app's bundled assets from a local
 * HTTP server, loads index.html from that server into a browser view, and routes messages from the
 * page to native plugins for ads, billing, sign-in, preferences, notifications and consent.
 * onCreate reads the port and bridge settings from resources, probes upward for a free port,
 * starts the server, builds a polling runnable and then calls browserReady, which creates the
 * browser and loads the URL. The page is revealed only after both a showgame message and a change
 * in the view's size have been seen. Replies to page calls go back as JavaScript evaluated through
 * the bridge expression.
 */
package com.evdero.baseutils

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import com.evdero.admob.banner.GoogleBannerAds
import com.evdero.admob.configuration.GoogleAdsConfiguration
import com.evdero.admob.interstitial.GoogleInterstitialAds
import com.evdero.admob.rewarded.GoogleVideoRewardAds
import com.evdero.googleplayiap.IAPProvider
import com.evdero.shared.Android
import com.evdero.shared.JSCall

import fi.iki.elonen.NanoHTTPD

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.net.ServerSocket
import java.util.HashMap

import kotlin.jvm.JvmStatic

import org.json.JSONException
import org.json.JSONObject

/**
 * Subclasses must supply channel. The value "google_play" is tested to pick the store name sent in
 * the URL and the rate and share-link paths; every other value takes the other branch.
 */
abstract class BaseActivity() : AppCompatActivity(), GameDelegate {
    abstract var channel: String

    /**
     * Default port. onCreate replaces it with the frvr_game_port string when that parses as an
     * Int, then raises it by one until a probe socket can bind.
     */
    var portNumber = 19842
    /**
     * JavaScript expression that receives results. It stays empty unless the resource equals one
     * exact expression, and gotMessage falls back to Host while it is empty.
     */
    var sdkBridge = ""
    /**
     * Set by showGame. Together with resizeHappened it gates showBrowser, so the page stays hidden
     * until both are true.
     */
    var showGameHappened = false
    /**
     * Browser view size captured in browserReady, capped at 201, and -1 until then. The timer
     * compares the live size with these values to detect the first layout change.
     */
    var initialWebWidth: Int = -1
    var initialWebHeight: Int = -1
    /**
     * Set once by the timer runnable when the view size first differs. onResume reads it so that
     * it does not restart polling.
     */
    var resizeHappened: Boolean = false
    /**
     * Drives the 100 ms size poll. onPause and showBrowser set it to null, and onResume recreates
     * it only while no resize has been seen.
     */
    var timerHandler: Handler? = null
    var timerRunnable: Runnable? = null
    /**
     * Data held for the page until the first resize, when the runnable fires it as an onPayload
     * event and clears it. The GameDelegate methods below set, read and clear it.
     */
    var pendingFBPayloadForWebView: HashMap<String, Any>? = null
    var browser: BaseBrowser? = null
    var consentManager: ConsentManager? = null
    /**
     * True whenever the facebook_app_id resource is non-empty. Each guarded facebook.* case below
     * answers result false while it is false.
     */
    var isFbAvailable: Boolean = false
    private var server: WebServer? = null

    /**
     * Launches the request only when the permission is not yet granted. The launcher's result
     * callback is empty, so the outcome is not acted on here.
     */
    private fun askNotificationPermission() {
        // This is only necessary for API level >= 33 (TIRAMISU)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.POST_NOTIFICATIONS
                ) !=
                PackageManager.PERMISSION_GRANTED
            ) {
                requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
    }

    /**
     * Registered as a property initializer, so the launcher exists before the activity is started,
     * as activity result registration requires.
     */
    private val requestPermissionLauncher =
        registerForActivityResult(
            ActivityResultContracts.RequestPermission()
        ) { }

    /**
     * Small HTTP server that answers each request from the APK's assets folder, mapping the
     * request path straight to an asset name.
     */
    private class WebServer(val context: Context, port: Int) : NanoHTTPD(port) {
        /**
         * Keyed by extension including the leading dot, which matches how serve cuts the extension
         * from the name.
         */
        private val mimeTypes: HashMap<String, String>

        init {
            mimeTypes = HashMap()
            mimeTypes[".html"] = "text/html"
            mimeTypes[".htm"] = "text/html"
            mimeTypes[".svg"] = "image/svg+xml"
            mimeTypes[".js"] = "text/javascript"
            mimeTypes[".png"] = "image/png"
            mimeTypes[".gif"] = "image/gif"
            mimeTypes[".jpg"] = "image/jpg"
            mimeTypes[".jpeg"] = "image/jpeg"
            mimeTypes[".mp3"] = "audio/mpeg3"
            mimeTypes[".css"] = "text/css"
            mimeTypes[".glb"] = "text/text"
            mimeTypes[".txt"] = "text/text"
            mimeTypes[".ttf"] = "application/octet-stream"
            mimeTypes[".wasm"] = "application/wasm"
        }

        /**
         * Builds the asset name from the URI: a trailing slash gets index.html appended, then the
         * first character is dropped. For example /game/ becomes game/index.html and is served as
         * text/html, while a path with no dot gets text/text.
         */
        override fun serve(session: IHTTPSession): Response {
            var file = session.uri
            if (file.endsWith("/")) {
                file += "index.html"
            }
            // Expects the URI to start with a slash; dropping it makes the rest relative to the
            // assets root.
            file = file.substring(1)
            val lastDot = file.lastIndexOf(".")
            val extension = if (lastDot != -1) file.substring(lastDot) else ""
            val mimeType = mimeTypes[extension] ?: "text/text"
            var fileData = byteArrayOf()
            try {
                val inputStream = context.assets.open(file)
                val byteArrayOutputStream = ByteArrayOutputStream()
                // Reads the asset in 16 KiB chunks, so assets of any size are loaded fully into
                // memory. The asset is closed after the read, whether it ends or fails.
                val buffer = ByteArray(0x4000)
                var read: Int
                inputStream.use {
                    while (inputStream.read(buffer, 0, buffer.size).also { read = it } != -1) {
                        byteArrayOutputStream.write(buffer, 0, read)
                    }
                }
                byteArrayOutputStream.flush()
                fileData = byteArrayOutputStream.toByteArray()
            } catch (e: FileNotFoundException) {
                return newFixedLengthResponse(Response.Status.NOT_FOUND, mimeType, ByteArrayInputStream(fileData), 0)
            } catch (e: IOException) {
                e.printStackTrace()
            }
            return newFixedLengthResponse(
                Response.Status.OK,
                mimeType,
                ByteArrayInputStream(fileData),
                fileData.size.toLong()
            )
        }
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_base)
        askNotificationPermission()
        val decorView = window.decorView
        val actionBar = supportActionBar
        actionBar?.hide()
        // On API 31 and above the system bars are hidden through the insets controller, and the
        // frame gets top padding equal to the bar inset. Older versions reset the UI visibility
        // flags and let the frame fit system windows instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val controller = decorView.windowInsetsController
            controller?.systemBarsBehavior = WindowInsetsController.BEHAVIOR_DEFAULT
            controller?.hide(WindowInsets.Type.systemBars())
            val frame = findViewById<View>(R.id.frame)
            frame.setOnApplyWindowInsetsListener { v, insets ->
                val insetsSourceTop = insets.getInsets(WindowInsets.Type.systemBars()).top
                v.setPadding(v.paddingLeft, insetsSourceTop, v.paddingRight, v.paddingBottom)
                insets
            }
        } else {
            decorView.systemUiVisibility = 0
            val frame = findViewById<View>(R.id.frame)
            frame.fitsSystemWindows = true
        }

        val frame = R.id.frame
        // ConsentManager is given the frame id and is built before the browser exists.
        consentManager = ConsentManager(this, frame)

        val numericPortNumber = getString(R.string.frvr_game_port)
        // A non-numeric port resource is ignored and the default stays.
        if (isNumeric(numericPortNumber)) {
            portNumber = numericPortNumber.toInt()
        }
        // sdkBridge is copied only when the resource equals this exact expression; any other value
        // leaves it empty, so results go to Host.
        if (getString(R.string.frvr_sdk_bridge) == "window.FRVR.channel.getBootstrapper().nativeBridge") {
            sdkBridge = getString(R.string.frvr_sdk_bridge)
        }
        val fbToken: String = getString(R.string.facebook_app_id)
        // An empty app id skips the SDK entirely. A failed init is reported through trackError,
        // and isFbAvailable is still set to true afterwards.
        if (fbToken.isNotEmpty()) {
            if (!Facebook.init(application)) {
                Android.trackError("Failed to initialize Facebook");
            }
            isFbAvailable = true
        }
        Preferences.init(this)

        // Probes upward from the configured port, with each try opening and closing a
        // ServerSocket. With 19842 and 19843 taken, the server gets 19844.
        while (!isLocalPortFree(portNumber)) {
            portNumber += 1
        }
        server = WebServer(applicationContext, portNumber)
        try {
            // A failed start is only logged; the page URL is still built with this port.
            server!!.start()
        } catch (e: IOException) {
            e.printStackTrace()
        }

        // Handler() is created in onCreate on the main thread, so the runnable posted to it runs
        // on the UI thread.
        timerHandler = Handler()
        timerRunnable = object : Runnable {
            override fun run() {
                val currentWebWidth: Int = browser?.view?.width ?: 0
                val currentWebHeight: Int = browser?.view?.height ?: 0

                // Reposts itself every 100 ms while the view size equals the captured size; the
                // first change ends polling.
                if (initialWebWidth == currentWebWidth && initialWebHeight == currentWebHeight) {
                    timerHandler!!.postDelayed(this, 100)
                } else {
                    resizeHappened = true
                    // showBrowser reveals the page only if showgame has already arrived; otherwise
                    // showGame reveals it later.
                    showBrowser()
                    // This is how we send user signed in payload to the game
                    if (pendingFBPayloadForWebView != null) {
                        // The map itself is the lock, so other code synchronizing on the same map
                        // cannot interleave with the fire-and-clear.
                        synchronized(pendingFBPayloadForWebView!!) {
                            Android.fireEvent("onPayload", pendingFBPayloadForWebView)
                            pendingFBPayloadForWebView = null
                        }
                    }
                }
            }
        }

        // The runnable checks every 100ms for the screen dimensions until initialWebWidth and
        // initialWebHeight change. When they change, any pending facebook payload is passed to
        // the webview/javascript.
        browserReady()
    }

    public override fun onPause() {
        super.onPause()
        // Removing the callbacks and dropping the handler is what tells onResume it has to restart
        // polling.
        if (null != timerHandler) {
            timerHandler!!.removeCallbacks(timerRunnable!!)
            timerHandler = null
        }

        browser?.onPause()
        Android.fireEvent("onPause", null)
    }

    public override fun onResume() {
        super.onResume()
        // Restarts polling only while no resize has been seen, the runnable still exists
        // (showBrowser nulls it) and onPause removed the handler.
        if (!resizeHappened && null != timerRunnable && null == timerHandler) {
            timerHandler = Handler()
            timerHandler!!.postDelayed(timerRunnable!!, 0)
        }

        browser?.onResume()

        // The activity's intent is read on every resume, so the same ncode extra fires
        // localNotification again on each resume.
        if (intent.getStringExtra("ncode") != null) {
            val parameters = HashMap<String, Any>()
            parameters["code"] = intent.getStringExtra("ncode")!!
            Android.fireEvent("localNotification", parameters)
        }

        // The extra is set by the android.handledeath relaunch below. Like ncode, it is read again
        // on every resume of that intent.
        val crashReason = intent.getStringExtra(CRASH_REASON)
        if (null != crashReason) {
            // Delay the crash reporting by 30 seconds.
            val handler = Handler()
            handler.postDelayed({
                Android.trackError(crashReason)
            }, 30000)
        }
    }

    public override fun onDestroy() {
        super.onDestroy()
        // Frees the port and the server's thread; the next instance starts its own server.
        server?.stop()
    }

    public override fun onStart() {
        super.onStart()
        GooglePlay.onStart();
        Android.fireEvent("onStart", null)
    }

    public override fun onStop() {
        super.onStop()
        GooglePlay.onStop();
    }

    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Forwards the result to each plugin in turn, and to the Facebook plugin only when its SDK
        // was set up.
        if (isFbAvailable) {
            Facebook.onActivityResult(requestCode, resultCode, data)
        }
        GooglePlay.onActivityResult(requestCode, resultCode, data)
        IAPProvider.onActivityResult(requestCode, resultCode, data)
    }

    override fun initFBPayload() {
        // Starts an empty pending payload, which the timer fires as onPayload after the first
        // resize.
        pendingFBPayloadForWebView = HashMap()
    }

    override fun setFBPayload(map: HashMap<String, Any>) {
        pendingFBPayloadForWebView = map
    }

    override fun hasResizeHappenned(): Boolean {
        return resizeHappened
    }

    override fun getFBPayload(): HashMap<String, Any>? {
        return pendingFBPayloadForWebView
    }

    override fun invalidadeFBPayload() {
        pendingFBPayloadForWebView = null
    }

    /**
     * super is not called, so the activity does not close by itself; the page decides, for example
     * through android.dobackpress.
     */
    override fun onBackPressed() {
        Android.fireEvent("onBackPressed", null)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Re-hides the system UI each time the window regains focus, passing the "car" or empty
        // flag from isAAOS.
        if (hasFocus) {
            Android.hideSystemUI(this, isAAOS())
        }
    }

    /**
     * Accepts anything String.toInt parses, such as "-5". An empty or non-digit string throws and
     * returns false.
     */
    private fun isNumeric(str: String): Boolean {
        return try {
            str.toInt()
            true
        } catch (ignored: NumberFormatException) {
            false
        }
    }

    /**
     * Creates the browser, records its starting size for the timer, starts polling and loads the
     * game page from the local server.
     */
    private fun browserReady() {
        browser = WebViewBrowser(this)
        // Cap the initial dimensions at 201.
        initialWebWidth = browser!!.view.width.coerceAtMost(201);
        initialWebHeight = browser!!.view.height.coerceAtMost(201);

        // onCreate calls this after timerHandler and timerRunnable are set, so polling starts here
        // with no delay.
        if (null != timerHandler && null != timerRunnable) {
            timerHandler!!.postDelayed(timerRunnable!!, 0)
        }

        val locale = getString(R.string.jsLocale)
        // browserType comes from this activity's private preferences and is empty when absent.
        val browserType = getPreferences(MODE_PRIVATE).getString("browserType", "")
        val store: String = when (channel) {
            "google_play" -> "google"
            else -> {
                "samsung"
            }
        }

        val fullUrl =
            "http://localhost:$portNumber/index.html?locale=$locale&browserType=$browserType&androidStore=$store&aaos=${isAAOS()}&isChromeOSDevice=${isChromeOSDevice}"
        browser?.loadUrl(fullUrl)
    }

    /**
     * A port counts as free if a ServerSocket can bind it at that moment; the socket is closed
     * right away.
     */
    private fun isLocalPortFree(port: Int): Boolean {
        return try {
            ServerSocket(port).close()
            true
        } catch (e: IOException) {
            false
        }
    }

    /**
     * Returns "car" on API 23 and above when the automotive feature is present, otherwise an empty
     * string. Callers compare the result with "car", and the URL embeds it as aaos=.
     */
    fun isAAOS(): String {
        val manager = packageManager
        val aaos =
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    && manager.hasSystemFeature(PackageManager.FEATURE_AUTOMOTIVE)

        if (aaos) {
            return "car"
        }
        return ""
    }

    /**
     * Does nothing until both showGameHappened and resizeHappened are true, so whichever of
     * showGame or the timer comes second reveals the page. It then clears the timer fields, which
     * keeps onResume from restarting polling. On the UI thread it makes the view visible and
     * removes the imageView from the frame.
     */
    private fun showBrowser() {
        if (showGameHappened && resizeHappened) {
            timerHandler = null
            timerRunnable = null
            runOnUiThread {
                browser?.view?.visibility = View.VISIBLE
                val layout = findViewById<ConstraintLayout>(R.id.frame)
                val imageView = findViewById<View>(R.id.imageView)
                if (null != layout && null != imageView) {
                    layout.removeView(findViewById(R.id.imageView))
                }
            }
        }
    }

    /**
     * Parses page messages of the form method:data and handles only json1; a message without a
     * colon is dropped. For json1:{"_method":"showgame","_callback":"7"}, the map holds _method
     * and _callback, and processJavascriptMessage gets a JSCall whose completion sends the result
     * back.
     */
    open fun gotMessage(message: String) {
        val colonIndex = message.indexOf(":")
        if (colonIndex == -1) {
            return
        }

        val method = message.substring(0, colonIndex)
        val data = message.substring(colonIndex + 1)
        if ("json1" == method) {
            var json: JSONObject? = null
            val dataMap: HashMap<String, Any> = HashMap()
            try {
                json = JSONObject(data)
            } catch (_: Exception) {
            }
            if (json != null) {
                // Top-level values are copied as org.json returns them, so nested objects stay
                // JSONObject or JSONArray.
                for (key in json.keys()) {
                    try {
                        val v = json.get(key)
                        dataMap[key] = v
                    } catch (_: JSONException) {
                        // Shouldn't happen.
                    }
                }
            }
            val methodName = dataMap["_method"]
            if (methodName is String) {
                processJavascriptMessage(
                    JSCall(methodName, dataMap, fun(result: HashMap<String, Any>) {
                        val callbackId = dataMap["_callback"]
                        if (callbackId is String) {
                            val resultObject = JSONObject()
                            try {
                                resultObject.put("_callback", callbackId)
                            } catch (_: JSONException) {
                            }
                            // Result entries are put after _callback, so a result key named
                            // _callback replaces it.
                            for (entry in result) {
                                try {
                                    resultObject.put(entry.key, entry.value)
                                } catch (_: JSONException) {
                                }
                            }
                            val bridge = if (sdkBridge.isEmpty()) {
                                "Host"
                            } else {
                                sdkBridge
                            }
                            // Backslashes are escaped before single quotes so the added escapes
                            // are not doubled. {"a":"it's"} is sent as
                            // Host.callResult('json1:{"a":"it\'s"}').
                            val dataString = resultObject.toString()
                                .replace("\\", "\\\\")
                                .replace("'", "\\'")
                            val toExecute = "$bridge.callResult('json1:$dataString')"

                            // The completion can run on whatever thread the plugin uses, so the
                            // script is executed from the UI thread.
                            runOnUiThread {
                                browser!!.executeJavascript(toExecute)
                            }
                        }
                    }))
            }
        }
    }

    /**
     * Dispatches on the exact, case-sensitive method name and hands the JSCall on. An unknown name
     * matches no branch, and nothing completes the call. The function is open, so subclasses can
     * override the table.
     */
    open fun processJavascriptMessage(c: JSCall) {
        when (c.method) {
            "showgame" -> showGame()
            "googleads.configure" -> GoogleInterstitialAds.interstitialInit(c, this)
            "android.dobackpress" -> doBackPress(c)
            "googlemobileadsbanner.configure" -> GoogleBannerAds.bannerInit(
                c,
                this,
                R.id.frame,
                R.id.fullscreen_content_web
            )

            "googlemobileadsbanner.hide" -> GoogleBannerAds.bannerHide(c, this)
            "googlemobileadsinterstitial.configure" -> GoogleAdsConfiguration.configure(c, this)
            "googlemobileadsinterstitial.getidfa" -> GoogleAdsConfiguration.getIDFA(c, this)
            "googlemobileadsinterstitial.interstitialinit" -> GoogleInterstitialAds.interstitialInit(
                c,
                this
            )

            "googlemobileadsinterstitial.interstitialshow" -> GoogleInterstitialAds.interstitialShow(
                c, this
            )
            "googlemobileadsinterstitial.interstitialrelease" -> GoogleInterstitialAds.interstitialRelease()
            "googlemobileadsreward.configure" -> GoogleAdsConfiguration.configure(c, this)
            "googlemobileadsreward.rewardinit" -> GoogleVideoRewardAds.rewardVideoInit(c, this)
            "googlemobileadsreward.rewardshow" -> GoogleVideoRewardAds.rewardVideoShow(c, this)
            "googlemobileadsreward.rewardshowforce" -> GoogleVideoRewardAds.rewardVideoShow(c, this)
            "android.handledeath" -> {
                // Relaunches this same activity class with a crash reason extra and finishes the
                // current instance; onResume in the new instance reports the reason.
                val launchIntent = Intent(this, javaClass)
                launchIntent.putExtra(CRASH_REASON, "WebGL context lost.")
                startActivity(launchIntent)
                finish()
            }
            "googleplay.initialize" -> GooglePlay.initialize(c, this)
            "rate.showRate" -> {
                // Only the google_play channel uses GoogleRateGamePlugin; every other channel goes
                // through Android.
                if (channel == "google_play") {
                    GoogleRateGamePlugin.show(c, this)
                } else {
                    Android.showRate(c, this)
                }
            }
            "rate.canShowRate" -> {
                if (channel == "google_play") {
                    GoogleRateGamePlugin.initialize(c, this)
                } else {
                    Android.canShowRate(c, this)
                }
            }
            "googleplaygames.showleaderboard" -> GooglePlayGameServices.showLeaderboard(c, this)
            "googleplaygames.submitscore" -> GooglePlayGameServices.submitScore(c)
            "googleinappbilling.configure" -> IAPProvider.configure(c, this)
            "googleinappbilling.initialize" -> IAPProvider.initialize(c, this)
            "googleinappbilling.getpurchases" -> IAPProvider.getPurchases(c)
            "googleinappbilling.requestproductdata" -> IAPProvider.requestProductData(c)
            "googleinappbilling.buyproduct" -> IAPProvider.buyProduct(c)
            "googleinappbilling.consumeproduct" -> IAPProvider.consumeProduct(c)
            "googleinappbilling.hasproduct" -> IAPProvider.hasProduct(c)
            "googleinappbilling.restorepurchases" -> IAPProvider.getPurchases(c)
            "googleads.getidfa" -> GoogleAdsConfiguration.getIDFA(c, this)
            "android.getcountry" -> Android.getCountry(c, this)
            "android.openurl" -> Android.openURL(c, this)
            "android.sharelink" -> {
                // On car devices from google_play, the link is opened instead of shared.
                if (isAAOS() == "car" && channel == "google_play") {
                    Android.openURL(c, this)
                } else {
                    Android.shareLink(c, this)
                }
            }
            "android.switchbrowser" -> {}
            "android.listenforevent" -> Android.listenForEvent(c)
            "android.firstInstall" -> isFirstInstall(c)
            "preferences.getfloat" -> Preferences.getFloat(c, this)
            "preferences.setfloat" -> Preferences.setFloat(c, this)
            "preferences.getint" -> Preferences.getLong(c, this)
            "preferences.setint" -> Preferences.setLong(c, this)
            "preferences.getbool" -> Preferences.getBool(c, this)
            "preferences.setbool" -> Preferences.setBool(c, this)
            "preferences.getstring" -> Preferences.getString(c, this)
            "preferences.setstring" -> Preferences.setString(c, this)
            "preferences.remove" -> Preferences.remove(c, this)
            "facebook.facebookAppAvailable" -> {
                // When no app id was configured, the guarded Facebook cases answer result false
                // instead of calling the SDK.
                if (isFbAvailable) {
                    Facebook.facebookAppAvailable(c, this)
                } else {
                    c.done("result", false);
                }
            }
            "facebook.tokenavailable" -> {
                if (isFbAvailable) {
                    Facebook.checkExpressLogin(c, this)
                } else {
                    c.done("result", false);
                }
            }
            "facebook.getauthtoken" -> {
                if (isFbAvailable) {
                    Facebook.getAuthToken(c)
                } else {
                    c.done("result", false);
                }
            }
            "facebook.login" -> {
                if (isFbAvailable) {
                    Facebook.login(c, this)
                } else {
                    c.done("result", false);
                }
            }
            "facebook.logout" -> {
                if (isFbAvailable) {
                    Facebook.logout()
                } else {
                    c.done("result", false);
                }
            }
            "facebook.graphapi" -> Facebook.graphAPI(c, this)
            "facebook.sharelink" -> {
                if (isFbAvailable) {
                    Facebook.shareLink(c, this)
                } else {
                    c.done("result", false);
                }
            }
            "facebook.interstitialinit" -> {
                if (isFbAvailable) {
                    Facebook.interstitialInit(c, this)
                } else {
                    c.done("result", false);
                }
            }
            "facebook.interstitialshow" -> {
                if (isFbAvailable) {
                    Facebook.interstitialShow(c)
                } else {
                    c.done("result", false);
                }
            }
            "facebook.interstitialrelease" -> {
                if (isFbAvailable) {
                    Facebook.interstitialRelease(c)
                } else {
                    c.done("result", false);
                }
            }
            "facebook.getFbAccountUserIdForAppId" -> Facebook.getFbAccountUserIdForAppId(c)
            "facebookevents.log" -> {
                if (isFbAvailable) {
                    FacebookEvent.logCustomEvent(c, this)
                } else {
                    c.done("result", false);
                }
            }
            "androidnotifications.schedulelocalnotification" -> AndroidNotifications.scheduleLocalNotification(
                c,
                this
            )

            "androidnotifications.unschedulelocalnotification" -> AndroidNotifications.cancelLocalNotification(
                c,
                this
            )

            "androidnotifications.cancelalllocalnotifications" -> AndroidNotifications.cancelAllLocalNotifications(
                this
            )

            "androidnotifications.requestnotificationpermission" -> AndroidNotifications.requestPermissions(
                c,
                this
            )

            "consent.show" -> {
                // ConsentManager is driven from the UI thread, like the other view work here.
                runOnUiThread {
                    consentManager!!.show()
                }
            }
            "consent.request" -> {
                // Missing fields default to empty strings and to version 2, which is passed on as
                // "2".
                val command = c.getString("command", "")
                val parameter = c.getString("parameter", "")
                val version = c.getLong("version", 2).toString()
                val id = c.getString("callId", "")
                runOnUiThread {
                    consentManager!!.request(command, parameter, version, id);
                }
            }
        }
    }

    /**
     * Reports true only on the first call for this activity's preferences, then stores the flag,
     * so later calls report false, including after restarts.
     */
    private fun isFirstInstall(c: JSCall) {
        val preferences = getPreferences(MODE_PRIVATE)
        val isFirstInstall = preferences.getBoolean(NOT_FIRST_RUN, true)
        if (!isFirstInstall) {
            c.done("result", false)
        } else {
            with(preferences.edit()) {
                putBoolean(NOT_FIRST_RUN, false)
                apply()
            }
            c.done("result", true)
        }
    }

    private fun doBackPress(c: JSCall) {
        // With type ShowModal, a dialog is shown: confirm closes the app, while the cancel button
        // or dismissing the dialog answers playerAction PlayerCancel. Any other type closes the
        // app at once.
        val backPressType = c.getString("type", "")
        if (backPressType == "ShowModal") {
            val title = c.getString("titleTxt", "")
            val message = c.getString("msgTxt", "")
            val confirmText = c.getString("confirmTxt", "")
            val cancelText = c.getString("cancelTxt", "")
            val dialog = AlertDialog.Builder(this)
            dialog.setTitle(title).setMessage(message)
            dialog.setPositiveButton(confirmText) { _, _ -> closeApp() }
            dialog.setNegativeButton(cancelText) { _, _ -> c.done("playerAction", "PlayerCancel") }
            dialog.setOnCancelListener { c.done("playerAction", "PlayerCancel") }
            dialog.create().show()
            return
        } else {
            closeApp()
        }
        closeApp()
    }

    /**
     * Posts finish to the UI thread, so callers on any thread can use it.
     */
    private fun closeApp() {
        runOnUiThread {
            finish()
        }
    }

    companion object {
        const val CRASH_REASON = "crash-reason"
        const val NOT_FIRST_RUN = "notFirstRun"
        /**
         * isChromeOSDevice is true when Build.DEVICE fully matches this pattern, such as
         * "x_cheets" or "cheets_x".
         */
        private val ARC_DEVICE_PATTERN = Regex(""".+_cheets|cheets_.+""")
        const val TAG = "Wrapper"

        /**
         * Evaluated on each access; browserReady embeds the value in the page URL.
         */
        @JvmStatic
        val isChromeOSDevice: Boolean
            get() = Build.DEVICE != null && Build.DEVICE.matches(ARC_DEVICE_PATTERN)
    }

    /**
     * Handles the showgame message. The page appears now if the view has already resized,
     * otherwise when the timer sees the resize.
     */
    fun showGame() {
        showGameHappened = true
        showBrowser()
    }
}
