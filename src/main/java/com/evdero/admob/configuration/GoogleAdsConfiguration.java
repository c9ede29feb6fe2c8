/*
 * Two calls from the page: configure starts Google Mobile Ads with the "appid" argument, and
 * getIDFA answers the device's advertising id under "result".
 */
package com.evdero.admob.configuration;

import android.app.Activity;
import android.util.Log;

import com.evdero.shared.JSCall;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

/**
 * Sets up Google Mobile Ads with the game's app id and answers the advertising id.
 */
public class GoogleAdsConfiguration {

	public static void configure(JSCall call, Activity activity) {
		String appId = call.getString("appid", "");

		// An empty or missing appid skips initialize, so the SDK is left unset by this call.
		if (appId.length() > 0) {
			MobileAds.initialize(activity, appId);
		}
	}

	public static void getIDFA(JSCall call, Activity activity) {
		String idfa = "";

		// Any exception from the lookup is logged and leaves idfa as the empty string.
		try {
			AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(activity);

			if (adInfo != null) {
				idfa = adInfo.getId();
			}
		} catch (Exception exception) {
			Log.e("Wrapper", "Could not get Google Play Identifier for Advertisement: " + exception.toString());
		}


		// The page always receives a string: a null id is answered as "".
		if (idfa == null) {
			idfa = "";
		}

		call.done("result", idfa);
	}
}
