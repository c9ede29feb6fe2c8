/*
 * Stand-in for the Facebook SDK's core (Facebook's sign-in and Graph API are services that are not
 * rebuilt), the members this app calls. Login and sharing start an activity for a result, as on a
 * device; the result that comes back through the CallbackManager decides: canceled, an error in
 * the extra "error", or success, whose token is what the result carries ("access_token",
 * "user_id", "expires" in ms).
 */
package com.facebook

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import org.json.JSONObject
import java.util.Date

class FacebookException(message: String) : RuntimeException(message)

interface FacebookCallback<T> {
    fun onSuccess(result: T)
    fun onCancel()
    fun onError(error: FacebookException)
}

class AccessToken(val token: String, val userId: String, val expires: Date) {
    val isExpired: Boolean
        get() = Date().after(expires)

    companion object {
        @JvmStatic
        var currentAccessToken: AccessToken? = null
    }
}

object FacebookSdk {
    @JvmStatic
    var isInitialized = false

    @JvmStatic
    fun sdkInitialize(context: Context) {
        isInitialized = true
    }
}

interface CallbackManager {
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean

    object Factory {
        @JvmStatic
        fun create(): CallbackManager = Callbacks()
    }
}

/** Hands each activity result to the callback registered for its request code. */
class Callbacks : CallbackManager {
    val handlers = HashMap<Int, (Int, Intent?) -> Unit>()

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        val handler = handlers[requestCode] ?: return false
        handler(resultCode, data)
        return true
    }

    companion object {
        const val LOGIN = 0xFB0
        const val SHARE = 0xFB1

        fun <T> deliver(callback: FacebookCallback<T>, resultCode: Int, data: Intent?, success: () -> T) {
            val error = data?.getStringExtra("error")
            when {
                resultCode == Activity.RESULT_CANCELED -> callback.onCancel()
                error != null -> callback.onError(FacebookException(error))
                else -> try {
                    callback.onSuccess(success())
                } catch (e: FacebookException) {
                    callback.onError(e)
                }
            }
        }
    }
}

enum class HttpMethod { GET, POST, DELETE }

class FacebookRequestError(val errorCode: Int, val errorMessage: String)

class GraphResponse(@get:JvmName("getJSONObject") val jsonObject: JSONObject?, val error: FacebookRequestError?)

/** Without a token the service refuses the request; signed in, it knows the user ("me") alone. */
class GraphRequest(
    private val accessToken: AccessToken?,
    private val graphPath: String?,
    private val parameters: Bundle?,
    private val httpMethod: HttpMethod?,
    private val callback: Callback?
) {
    fun interface Callback {
        fun onCompleted(response: GraphResponse)
    }

    fun executeAsync() {
        callback?.onCompleted(response())
    }

    private fun response(): GraphResponse {
        val token = accessToken
            ?: return GraphResponse(null, FacebookRequestError(104, "An access token is required to request this resource."))
        if (graphPath?.trim('/') != "me") {
            return GraphResponse(null, FacebookRequestError(803, "(#803) Some of the aliases you requested do not exist: $graphPath"))
        }
        return GraphResponse(JSONObject().put("id", token.userId), null)
    }
}
