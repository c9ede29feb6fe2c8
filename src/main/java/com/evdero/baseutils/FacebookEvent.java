package com.evdero.baseutils;

import android.app.Activity;

import com.evdero.shared.JSCall;
import com.facebook.appevents.AppEventsLogger;

/**
 * The game's custom app events, logged to Facebook.
 */
public class FacebookEvent {
	/**
	 * Logs the event "name" with its "value" to sum (0 when not given); answers false when no
	 * name is given.
	 */
	public static void logCustomEvent(JSCall call, Activity activity) {
		String name = call.getString("name", "");
		if (name.isEmpty()) {
			call.done("result", false);
			return;
		}
		AppEventsLogger.newLogger(activity).logEvent(name, call.getFloat("value", 0f));
		call.done("result", true);
	}
}
