/*
 * Stand-in for Google Play services' advertising id lookup: the device's advertising id is made
 * once (a random UUID) and kept.
 */
package com.google.android.gms.ads.identifier

import android.content.Context
import java.util.UUID

object AdvertisingIdClient {
    class Info(val id: String)

    private val deviceId: String by lazy { UUID.randomUUID().toString() }

    @JvmStatic
    fun getAdvertisingIdInfo(context: Context): Info = Info(deviceId)
}
