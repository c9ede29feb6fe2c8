/*
 * Stand-in for the Facebook SDK's app events (the service is not rebuilt): events are recorded in
 * [events], where a run can read them, as "activateApp" or "name=value".
 */
package com.facebook.appevents

import android.content.Context

class AppEventsLogger private constructor() {
    fun logEvent(eventName: String, valueToSum: Double) {
        events.add("$eventName=$valueToSum")
    }

    companion object {
        @JvmField
        val events = ArrayList<String>()

        @JvmStatic
        fun activateApp(context: Context) {
            events.add("activateApp")
        }

        @JvmStatic
        fun newLogger(context: Context) = AppEventsLogger()
    }
}
