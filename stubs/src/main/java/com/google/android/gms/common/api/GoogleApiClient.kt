/*
 * Stand-in for Google Play services' API client (see gms/common/GoogleApiAvailability.kt): a client
 * connects on the main thread's next turn and then reports connected.
 */
package com.google.android.gms.common.api

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.google.android.gms.common.ConnectionResult

class Scope(val scopeUri: String)

class GoogleApiClient private constructor(private val callbacks: List<ConnectionCallbacks>) {
    interface ConnectionCallbacks {
        fun onConnected(connectionHint: Bundle?)
        fun onConnectionSuspended(cause: Int)
    }

    interface OnConnectionFailedListener {
        fun onConnectionFailed(result: ConnectionResult)
    }

    private var connected = false

    fun isConnected() = connected

    fun connect() {
        Handler(Looper.getMainLooper()).post {
            if (!connected) {
                connected = true
                callbacks.forEach { it.onConnected(null) }
            }
        }
    }

    class Builder(private val context: Context) {
        private val callbacks = ArrayList<ConnectionCallbacks>()

        fun addConnectionCallbacks(callback: ConnectionCallbacks) = apply { callbacks.add(callback) }

        /**
         * The listener is dropped and never called; the real client reports failed connections to
         * it.
         */
        fun addOnConnectionFailedListener(listener: OnConnectionFailedListener) = this

        fun addScope(scope: Scope) = this

        fun build() = GoogleApiClient(callbacks)
    }
}
