package com.evdero.admob.interstitial;

import android.app.Activity;

import com.evdero.shared.JSCall;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

/**
 * One AdMob interstitial at a time: init loads it and answers "adloaded" or the error, show
 * answers "adclosed" when it is dismissed, and release drops it. Ad calls go through
 * runOnUiThread because the SDK expects the main thread.
 */
public class GoogleInterstitialAds {

	private static InterstitialAd loadedAd;

	public static void interstitialInit(final JSCall call, final Activity activity) {
		final String adUnitId = call.getString("adunitid", "");
		GoogleApiAvailability gApi = GoogleApiAvailability.getInstance();
		int result = gApi.isGooglePlayServicesAvailable(activity);

		// Without Play services the error goes out right away and no ad ever loads.
		if (result != ConnectionResult.SUCCESS) {
			call.done("event", "error", "message", "this device does not have google play services avaliable");
			return;
		}
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				InterstitialAd.load(activity, adUnitId, new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
					@Override
					public void onAdLoaded(InterstitialAd interstitialAd) {
						loadedAd = interstitialAd;
						call.done("event", "adloaded");
					}

					@Override
					public void onAdFailedToLoad(LoadAdError error) {
						call.done("event", "error", "message", "ad failed to load. Errorcode: " + error.getCode());
					}
				});
			}
		});
	}

	/**
	 * A shown ad is used up: the next show needs a new init.
	 */
	public static void interstitialShow(final JSCall call, final Activity activity) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final InterstitialAd ad = loadedAd;
				if (ad == null) {
					call.done("event", "error", "message", "The interstitial ad wasn't loaded yet.");
					return;
				}
				loadedAd = null;
				ad.setFullScreenContentCallback(new FullScreenContentCallback() {
					@Override
					public void onAdDismissedFullScreenContent() {
						call.done("event", "adclosed");
					}

					@Override
					public void onAdFailedToShowFullScreenContent(AdError error) {
						call.done("event", "error", "message", error.getMessage());
					}
				});
				ad.show(activity);
			}
		});
	}

	public static void interstitialRelease() {
		loadedAd = null;
	}
}
