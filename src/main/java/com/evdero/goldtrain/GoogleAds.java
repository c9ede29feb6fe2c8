/*
 * Bridges game calls to Google Mobile Ads for one rewarded video and for interstitials kept by id.
 * Each ad reports its events as repeated done answers on the JSCall that set it up. SDK calls that
 * load, show or detach ads are posted to the UI thread with runOnUiThread, so the bridge methods
 * return before that work runs. Shared static state is the single rewarded-video listener and the
 * interstitials map.
 */
package com.evdero.goldtrain;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.HashMap;

public class GoogleAds {

	/**
	 * Listener for the most recent rewardVideoInit. Each init replaces it, so rewarded events go
	 * only to the latest init's call.
	 */
	private static GoogleAdsListener listener;

	/**
	 * Reads the ad unit id on the calling thread, then sets the listener and starts loading on the
	 * UI thread.
	 */
	public static void rewardVideoInit(JSCall call, final Activity activity) {
		final String adUnitId = call.getString("adunitid", "");
		listener = new GoogleAdsListener(call);
		activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					MobileAds.getRewardedVideoAdInstance(activity).setRewardedVideoAdListener(listener);
					MobileAds.getRewardedVideoAdInstance(activity).loadAd(adUnitId, new AdRequest.Builder().build());
				}
			});
	}

	/**
	 * Shows the video only if it has loaded. Otherwise nothing happens and the call gets no
	 * answer.
	 */
	public static void rewardVideoShow(JSCall call, final Activity activity) {
		activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (MobileAds.getRewardedVideoAdInstance(activity).isLoaded()) {
						MobileAds.getRewardedVideoAdInstance(activity).show();
					}
				}
			});
	}

	/**
	 * Turns each rewarded-video event into an "event" answer on the init call.
	 */
	private static class GoogleAdsListener implements RewardedVideoAdListener {
		private final JSCall rewardVideosCallback;

		GoogleAdsListener(JSCall rewardVideosCallback) {
			this.rewardVideosCallback = rewardVideosCallback;
		}

		@Override
		public void onRewardedVideoAdLoaded() {
			Log.i("Wrapper", "Reward based video ad is received.");
			this.rewardVideosCallback.done("event", "adloaded");
		}

		@Override
		public void onRewardedVideoAdOpened() {
			Log.i("Wrapper", "Opened reward based video ad.");
			this.rewardVideosCallback.done("event", "adopened");
		}

		@Override
		public void onRewardedVideoStarted() {
			Log.i("Wrapper", "Reward based video ad started playing.");
			this.rewardVideosCallback.done("event", "adplaying");
		}

		@Override
		public void onRewardedVideoAdClosed() {
			Log.i("Wrapper", "Reward based video ad is closed.");
			this.rewardVideosCallback.done("event", "adclosed");
		}

		@Override
		public void onRewarded(RewardItem reward) {
			Log.e("Wrapper", "Reward received with currency: " + reward.getType() + ", amount " + reward.getAmount() + ".");

			// For example, a reward of type "coins" with amount 10 answers {event: "adcompleted",
			// type: "coins", amount: 10}.
			HashMap<String, Object> data = new HashMap<String, Object>();
			data.put("event", "adcompleted");
			data.put("type", reward.getType());
			data.put("amount", reward.getAmount());
			this.rewardVideosCallback.done(data);
		}

		@Override
		public void onRewardedVideoAdLeftApplication() {
			Log.i("Wrapper", "Reward based video ad will leave application.");
			this.rewardVideosCallback.done("event", "adleavingapplication");
		}

		@Override
		public void onRewardedVideoAdFailedToLoad(int i) {
			Log.i("Wrapper", "Reward based video ad failed to load.");
			// The SDK's error number goes out as text, for example error 3 becomes "Code3".
			this.rewardVideosCallback.done("event", "error", "message", "Code" + i);
		}

		@Override
		public void onRewardedVideoCompleted() {
			Log.i("Wrapper", "Reward based video ad failed to load.");
			this.rewardVideosCallback.done("event", "advideocompleted");
		}
	}

	/**
	 * Checks Google Play services when it is constructed. If they are missing, it answers an error
	 * and never loads, although the ad object is still created and interstitialInit still stores
	 * it under its id.
	 */
	public static class Interstitial extends AdListener {
		private final JSCall call;
		private final Activity activity;
		private final InterstitialAd ad;

		public Interstitial(final JSCall call, final String adUnitId, final Activity activity) {
			this.call = call;
			this.activity = activity;

			final Interstitial self = this;

			this.ad = new InterstitialAd(activity);

			GoogleApiAvailability gApi = GoogleApiAvailability.getInstance();
			// This check runs on the calling thread. Only setup and loading are posted to the UI
			// thread.
			int result = gApi.isGooglePlayServicesAvailable(activity);

			if (result != ConnectionResult.SUCCESS) {
				call.done("event", "error", "message", "this device does not have google play services avaliable");
			} else {

				activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							self.ad.setAdUnitId(adUnitId);
							self.ad.setAdListener(self);
							AdRequest request = new AdRequest.Builder().build();

							// An OutOfMemoryError while loading is caught. Every stack frame is
							// logged and the game gets an error event instead of a crash.
							try {
								self.ad.loadAd(request);
							} catch (OutOfMemoryError e) {
								Log.e("Wrapper", "Not enough memory to load ad: " + e.toString() + "\nStack Trace:");
								StackTraceElement[] stackTrace = e.getStackTrace();

								for (int i = 0; i < stackTrace.length; i++) {
									Log.e("Wrapper", "\n> " + stackTrace[i].toString());
								}

								self.call.done("event", "error", "message", "ad failed to load. Error: Out of Memory");
							}
						}
					});
			}
		}

		public void show() {
			this.activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Interstitial.this.ad.show();
					}
				});
		}

		/**
		 * Only detaches the listener, so the call receives no more events.
		 */
		public void release() {
			this.activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Interstitial.this.ad.setAdListener(null);
					}
				});
		}

		@Override public void onAdClosed() {
			this.call.done("event", "adclosed");
		}

		@Override public void onAdFailedToLoad(int errorCode) {
			this.call.done("event", "error", "message", "ad failed to load. Errorcode: " + errorCode);
		}

		@Override public void onAdLeftApplication() {
			this.call.done("event", "adleavingapplicationd");
		}

		@Override public void onAdLoaded() {
			this.call.done("event", "adloaded");
		}

		/**
		 * Gives no answer, so opening the ad sends no event to the game.
		 */
		@Override public void onAdOpened() {

		}

	}

	private static HashMap<String, Interstitial> interstitials = new HashMap<String, Interstitial>();

	/**
	 * A second init with an id already in use only logs an error and keeps the first ad. A missing
	 * id uses "" as the key.
	 */
	public static void interstitialInit(JSCall jsCall, Activity activity) {
		String id = jsCall.getString("id", "");
		String adUnitId = jsCall.getString("adunitid", "");
		Interstitial found = interstitials.get(id);
		if (found == null) {
			Interstitial interstitial = new Interstitial(jsCall, adUnitId, activity);
			interstitials.put(id, interstitial);
		} else {
			Log.e("Wrapper", "Already initialized interstitial with id: " + id);
		}
	}

	public static void interstitialShow(JSCall jsCall) {
		String id = jsCall.getString("id", "");
		Interstitial found = interstitials.get(id);

		if (found != null) {
			found.show();
		} else {
			Log.e("Wrapper", "Unknown interstitial. id: " + id);
		}
	}

	/**
	 * Releases and then removes the ad, so the id can be used again. An unknown id is ignored
	 * without logging.
	 */
	public static void interstitialRelease(JSCall jsCall) {
		String id = jsCall.getString("id", "");
		Interstitial found = interstitials.get(id);

		if (found != null) {
			found.release();
			interstitials.remove(id);
		}
	}

}
