/*
 * Stand-in for the Facebook SDK's login (see com/facebook/FacebookSdk.kt): a login starts the
 * sign-in for a result; the token is what that result carries.
 */
package com.facebook.login

import android.app.Activity
import android.content.Intent
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.Callbacks
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import java.util.Date

/**
 * Holds only the token, unlike the SDK's LoginResult, which also lists the granted and denied
 * permissions.
 */
class LoginResult(val accessToken: AccessToken)

class LoginManager private constructor() {
    fun registerCallback(callbackManager: CallbackManager, callback: FacebookCallback<LoginResult>) {
        (callbackManager as Callbacks).handlers[Callbacks.LOGIN] = { resultCode, data ->
            Callbacks.deliver(callback, resultCode, data) {
                val token = data?.getStringExtra("access_token") ?: throw FacebookException("The sign-in returned no access token.")
                AccessToken(token, data.getStringExtra("user_id") ?: "", Date(data.getLongExtra("expires", 0)))
                    .also { AccessToken.currentAccessToken = it }
                    .let { LoginResult(it) }
            }
        }
    }

    fun logInWithReadPermissions(activity: Activity, permissions: Collection<String>) {
        activity.startActivityForResult(
            Intent("com.facebook.LOGIN").putStringArrayListExtra("permissions", ArrayList(permissions)),
            Callbacks.LOGIN
        )
    }

    fun logOut() {
        // Clears only the token; the SDK's logOut also clears the current profile.
        AccessToken.currentAccessToken = null
    }

    companion object {
        private val instance = LoginManager()

        @JvmStatic
        fun getInstance() = instance
    }
}
