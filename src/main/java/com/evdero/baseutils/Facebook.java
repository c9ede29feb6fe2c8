/*
 * Bridges game calls to the Facebook SDK for login, token queries, Graph API requests, link
 * sharing, Audience Network interstitials and a check for the Facebook app. Most methods answer
 * their JSCall at once, but login and share answer later through SDK callbacks. Those callbacks
 * depend on init creating the shared callbackManager and registering the login callback, and on
 * the activity passing its results to onActivityResult. The static fields lastLoginRequest and
 * game carry a login from the login call to its callback, and the interstitials map keeps each ad
 * under the caller's id until it is released.
 */
package com.evdero.baseutils;

import com.evdero.shared.JSCall;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSettings;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.MessageDialog;
import com.facebook.share.widget.ShareDialog;
import com.evdero.shared.Android;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TimeZone;

public class Facebook {
	private static boolean enabled = (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 ? true : false);

	/**
	 * The login call still waiting for its answer. login sets it and the callback clears it after
	 * answering once, so a result that arrives with nothing pending is dropped.
	 */
	private static JSCall lastLoginRequest = null;

	/**
	 * The game that a signed-in user's payload goes to, from the last login or token check.
	 */
	private static GameDelegate game = null;

	/**
	 * Created by init and null before that; while it is null, onActivityResult forwards nothing.
	 */
	private static CallbackManager callbackManager = null;

	/**
	 * Interstitials keyed by the caller's "id". interstitialInit adds them and interstitialRelease
	 * destroys and removes them.
	 */
	private static HashMap<String, Interstitial> interstitials = new HashMap<String, Interstitial>();

 	private static boolean adsEnabled = Build.VERSION.SDK_INT >= 15;

	/**
	 * Loads a Facebook interstitial as soon as it is constructed and reports each ad event to the
	 * same JSCall, so one call gets several done answers (for example "adloaded", then
	 * "adclicked", then "adclosed").
	 */
	public static class Interstitial implements InterstitialAdListener {
		private final JSCall call;
		private final Activity activity;
		private final InterstitialAd ad;

		public Interstitial(JSCall call, String placementId, Activity activity) {
			this.call = call;
			this.activity = activity;

			// Loading starts here; the outcome comes back through onAdLoaded or onError.
			this.ad = new InterstitialAd(activity, placementId);
			this.ad.setAdListener(this);
			this.ad.loadAd();
		}

		public void show() {
			this.ad.show();
		}

		@Override
		public void onInterstitialDismissed(Ad ad) {
			this.call.done("event", "adclosed");
		}

		@Override
		public void onError(Ad ad, AdError error) {
			this.call.done("event", "error", "message", error.getErrorMessage());
		}

		@Override
		public void onAdLoaded(Ad ad) {
			this.call.done("event", "adloaded");
		}

		@Override
		public void onAdClicked(Ad ad) {
			this.call.done("event", "adclicked");
		}

		@Override
		public void onLoggingImpression(Ad ad) {
			this.call.done("event", "loggingImpression");
		}

		/**
		 * Gives no answer, so the game sees no event when the ad is displayed.
		 */
		@Override
		public void onInterstitialDisplayed(Ad ad) {

		}

		public void destroy() {
			this.ad.destroy();
		}
	}

	/**
	 * Returns false and stops early if the SDK throws while starting, leaving callbackManager null
	 * and no login callback registered. Otherwise it activates app events, marks ad test devices,
	 * creates the callback manager and registers the login callback, then returns true.
	 */
	public static boolean init(Context c) {
		try {
			FacebookSdk.sdkInitialize(c);
		} catch (FacebookException e) {
			Log.e("Wrapper", "Facebook SDK failed to initialize: " + e.getMessage());
			return false;
		}
		AppEventsLogger.activateApp(c);

		AdSettings.addTestDevice("30708eb07728d4c6e16f2a091d5d82f2");
		AdSettings.addTestDevice("6beb2bb93d1d58b1949202860589399c");
		AdSettings.addTestDevice("F12DC3AE3D95ED85ED068BE9764DBCBB");
		
		// Needed before login or sharing, because both route their results through this manager.
		Facebook.callbackManager = CallbackManager.Factory.create();

		LoginManager.getInstance().registerCallback(Facebook.callbackManager,
				new FacebookCallback<LoginResult>() {
					@Override
					public void onSuccess(LoginResult loginResult) {
						// Acts only when a login is pending, and answers that call before clearing
						// it, so each login gets exactly one answer.
						if (Facebook.lastLoginRequest != null) {
							sendToken(Facebook.lastLoginRequest, loginResult.getAccessToken());
							Facebook.lastLoginRequest = null;
							// Called after the call is cleared, and uses the game that login
							// stored.
							handOnPayload(loginResult.getAccessToken());
						}
					}

					@Override
					public void onCancel() {
						if (Facebook.lastLoginRequest != null) {
							// A cancelled login answers with a map holding only "error", not the
							// token keys.
							HashMap<String, Object> error = new HashMap<String, Object>();
							error.put("error", "facebook login cancelled");

							Facebook.lastLoginRequest.done(error);
							Facebook.lastLoginRequest = null;
						}
					}

					@Override
					public void onError(FacebookException exception) {
						if (Facebook.lastLoginRequest != null) {
							HashMap<String, Object> error = new HashMap<String, Object>();
							error.put("error", "facebook login error " + exception.toString());

							Facebook.lastLoginRequest.done(error);
							Facebook.lastLoginRequest = null;
						}
					}
				});
		return true;
	}

	/**
	 * The activity must forward its results here. Login and share dialog outcomes only reach their
	 * callbacks this way.
	 */
	public static void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (Facebook.callbackManager != null) {
			Facebook.callbackManager.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Answers with the current token's data, or with the three keys set to "" when there is no
	 * token.
	 */
	public static void getAuthToken(JSCall call) {
		sendToken(call, AccessToken.getCurrentAccessToken());
	}

	public static void login(JSCall call, Activity activity) {
		ArrayList<String> permissions = new ArrayList<String>();

		// Probes the keys permission0 through permission99 in order, using "-missing-" as the
		// default for any absent key.
		for (int i = 0; i != 100; i++) {
			String permission = call.getString("permission" + i, "-missing-");

			if (permission != "-missing-") {
				permissions.add(permission);
			}
		}

		// Stored before the login starts, because the answer and the payload arrive later through
		// the callback registered in init.
		Facebook.lastLoginRequest = call;
		// An activity that is not a GameDelegate clears game, so handOnPayload then does nothing.
		Facebook.game = activity instanceof GameDelegate ? (GameDelegate) activity : null;

		LoginManager.getInstance().logInWithReadPermissions(activity, permissions);
	}

	public static void logout() {
		LoginManager.getInstance().logOut();
	}

	private static void sendToken(JSCall call, AccessToken token) {
		call.done(tokenData(token));
	}

	/**
	 * Always fills "token", "expiration" and "userid", so the game gets the same keys whether or
	 * not a token exists.
	 */
	private static HashMap<String, Object> tokenData(AccessToken token) {
		HashMap<String, Object> data = new HashMap<String, Object>();

		if (token != null) {
			// Formatted in UTC, which the literal 'Z' labels it as.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
			sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
			data.put("token", token.getToken());
			data.put("expiration", sdf.format(token.getExpires()));
			data.put("userid", token.getUserId());
		} else {
			data.put("token", "");
			data.put("expiration", "");
			data.put("userid", "");
		}
		return data;
	}

	/**
	 * Hands the signed-in user's payload to the game: kept while the web view has not resized
	 * yet, fired as "onPayload" at once after.
	 */
	private static void handOnPayload(AccessToken token) {
		// Without a game the payload is dropped silently.
		if (game == null) {
			return;
		}
		// Each branch builds a new map from the token, separate from the map sent to the login
		// call.
		if (game.hasResizeHappenned()) {
			Android.fireEvent("onPayload", tokenData(token));
		} else {
			game.setFBPayload(tokenData(token));
		}
	}

	/**
	 * Answers whether a signed-in user's token is at hand; when it is, the game gets the
	 * signed-in payload too.
	 */
	public static void checkExpressLogin(JSCall call, Activity activity) {
		AccessToken token = AccessToken.getCurrentAccessToken();
		// An expired token counts as not available, and then no payload is handed on. "result" is
		// answered in both cases, after any payload.
		boolean available = token != null && !token.isExpired();
		if (available) {
			Facebook.game = activity instanceof GameDelegate ? (GameDelegate) activity : null;
			handOnPayload(token);
		}
		call.done("result", available);
	}

	/**
	 * Sends a Graph API GET for "path" as the signed-in user and answers the response's JSON, or
	 * the error.
	 */
	public static void graphAPI(final JSCall call, Activity activity) {
		// The path defaults to "me" and no parameters are sent. executeAsync returns at once, and
		// the call is answered later in onCompleted.
		GraphRequest request = new GraphRequest(AccessToken.getCurrentAccessToken(), call.getString("path", "me"), null, HttpMethod.GET, new GraphRequest.Callback() {
			@Override
			public void onCompleted(GraphResponse response) {
				if (response.getError() != null) {
					call.done("result", false, "error", response.getError().getErrorMessage());
				} else {
					// On success the response JSON is sent as a string under "response".
					call.done("result", true, "response", response.getJSONObject().toString());
				}
			}
		});
		request.executeAsync();
	}

	/**
	 * Answers the signed-in user's id, which Facebook scopes to this app's id; "" when no one is
	 * signed in.
	 */
	public static void getFbAccountUserIdForAppId(JSCall call) {
		AccessToken token = AccessToken.getCurrentAccessToken();
		call.done("result", token != null ? token.getUserId() : "");
	}

	public static void shareLink(final JSCall call, Activity activity) {
		// Each missing field falls back to a placeholder default instead of failing.
		ShareLinkContent content = new ShareLinkContent.Builder()
				.setContentUrl(Uri.parse(call.getString("url", "http://missingurl.com"))) // URL
				.setContentTitle(call.getString("title", "Missing Title")) // Title
				.setImageUrl(Uri.parse(call.getString("imageurl", "http://missingurl.com/missingimage.jpg"))) // Image URL
				.setContentDescription(call.getString("description", "This is the missing description.")) // Description
				.build();

		// The Messenger path registers no callback, so the call gets no answer on this path.
		if (call.getBool("inmessenger", false)) {
			MessageDialog.show(activity, content);
		} else {
			ShareDialog dialog = new ShareDialog(activity);
			// Share results come back through callbackManager, which only hears them through
			// onActivityResult.
			dialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
				@Override
				public void onSuccess(Sharer.Result sharerResult) {
					call.done("result", "success");
				}

				@Override
				public void onCancel() {
					call.done("result", "cancelled");
				}

				@Override
				public void onError(FacebookException error) {
					call.done("result", "error", "error", error.toString());
				}
			});

			dialog.show(content);
		}
	}


	/**
	 * A second init with an id already in use only logs an error. The first ad and its call stay
	 * in place, and this call gets no answer. A missing id uses "" as the key.
	 */
	public static void interstitialInit(JSCall jsCall, Activity activity) {
		String id = jsCall.getString("id", "");
		String placementId = jsCall.getString("placementid", "");
		Facebook.Interstitial found = interstitials.get(id);
		if(found == null) {
			Facebook.Interstitial interstitial = new Facebook.Interstitial(jsCall, placementId, activity);
			interstitials.put(id, interstitial);
		} else {
			Log.e("Wrapper", "Already initialized interstitial with id: " + id);
		}
	}

	/**
	 * An unknown id only logs an error, and the call gets no answer.
	 */
	public static void interstitialShow(JSCall jsCall) {
		String id = jsCall.getString("id", "");
		Facebook.Interstitial found = interstitials.get(id);
		if(found != null) {
			found.show();
		} else {
			Log.e("Wrapper", "Unknown interstitial. id: " + id);
		}
	}

	public static void interstitialRelease(JSCall jsCall) {
		String id = jsCall.getString("id", "");
		Facebook.Interstitial found = interstitials.get(id);
		if(found != null) {
			// Destroyed before it is removed, so the id can then be used again for a new ad.
			found.destroy();
			interstitials.remove(id);
		}
	}

	private static final String FACEBOOK_PACKAGE_NAME = "com.facebook.katana";

	/**
	 * Detects the Facebook app by looking up its package. NameNotFoundException means it is not
	 * installed, which leaves packageInfo null and the answer "result" false.
	 */
	public static void facebookAppAvailable(JSCall jsCall, Activity activity) {
		PackageManager packageManager = activity.getPackageManager();

		PackageInfo packageInfo = null;

		try {
			packageInfo = packageManager.getPackageInfo(FACEBOOK_PACKAGE_NAME, 0);
		} catch (PackageManager.NameNotFoundException e) {
			Log.i("Wrapper", "Facebook package was not found.");
		}
		boolean result = packageInfo != null;

		if(result) {
			Log.i("Wrapper", "Facebook package found.");
		}

		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("result", result);
		jsCall.done(map);
	}
}
