/*
 * Starts OneSignal push when the app id is non-empty, shows pushes that arrive while the app is
 * open as notifications, and unsubscribes when notifications are disabled.
 */
package com.evdero.goldtrain;

import android.app.Activity;

import com.onesignal.OneSignal;

public class FRVROneSignal {

	public static void init(JSCall call, Activity context) {
		String appId = "ONESIGNAL_APP_ID";

		if (appId.length() > 0) {
			OneSignal.startInit(context)
					.inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification)
					.unsubscribeWhenNotificationsAreDisabled(true);
			OneSignal.init(context, "REMOTE", appId);
		}
	}

}
