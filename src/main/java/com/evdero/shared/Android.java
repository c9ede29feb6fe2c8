/*
 * Utilities called from the game bridge: opening URLs, reporting the locale's country, sharing
 * text, hiding system bars, opening a store rating page, and a small event bus. listenForEvent
 * registers JSCalls under an event name in a static map. fireEvent answers every call registered
 * for that event and then every call registered under "*", passing the same map tagged with
 * "_event". Nothing ever removes a listener, so a registered call keeps receiving answers.
 */
package com.evdero.shared;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class Android {

	/**
	 * Maps event names to calls in registration order. The "*" key receives every event.
	 */
	private static HashMap<String, ArrayList<JSCall>> callbacks = new HashMap<String, ArrayList<JSCall>>();

	public static void openURL(JSCall call, Activity activity) {
		activity.startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(call.getString("url", "http://missingurl.com"))));
	}

	public static void getCountry(JSCall call, Activity activity) {
		// Gives the country code of the configuration locale, for example "US", or "" when the
		// locale has no country.
		Locale current = activity.getResources().getConfiguration().locale;
		call.done("localeCountryCode", current.getCountry());
    }

	public static void shareLink(JSCall call, Activity activity) {
		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");

		sendIntent.putExtra(Intent.EXTRA_SUBJECT, call.getString("title", "[Title Missing]"));
		sendIntent.putExtra(Intent.EXTRA_TEXT, call.getString("url", "http://urlmissing.com"));

		activity.startActivity(Intent.createChooser(sendIntent, call.getString("dialogtitle", "Share Link!")));
	}

	/**
	 * A missing "event" registers under "". Registering the same call twice makes it answered
	 * twice for each event.
	 */
	public static void listenForEvent(JSCall call) {
		String event = call.getString("event", "");

		ArrayList<JSCall> callbackArray = callbacks.get(event);

		if (callbackArray == null) {
			callbackArray = new ArrayList<JSCall>();
		}

		callbackArray.add(call);

		callbacks.put(event, callbackArray);
	}

	/**
	 * A null map is replaced. Otherwise the caller's map gets "_event" added. For example,
	 * fireEvent("onPayload", {token: "t"}) answers the onPayload listeners and then the "*"
	 * listeners with {token: "t", _event: "onPayload"}.
	 */
	public static void fireEvent(String event, HashMap<String, Object> parameters) {
		if (parameters == null) {
			parameters = new HashMap<String, Object>();
		}

		parameters.put("_event", event);

		ArrayList<JSCall> listeners = callbacks.get(event);

		if (listeners != null) {
			for (JSCall call : listeners) {
				call.done(parameters);
			}
		}

		// A call registered both for this event and for "*" is answered once for each.
		listeners = callbacks.get("*");

		if (listeners != null) {
			for (JSCall call : listeners) {
				call.done(parameters);
			}
		}
	}

	/**
	 * Logs the error and reports it to the game as a "trackError" event with its "message".
	 */
	public static void trackError(String message) {
		Log.e("Wrapper", message);
		HashMap<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("message", message);
		fireEvent("trackError", parameters);
	}

	/**
	 * Hides the status and navigation bars for a full-screen game. On automotive devices ("car")
	 * the system bars stay, as the car's own controls live there.
	 */
	public static void hideSystemUI(Activity activity, String aaos) {
		if ("car".equals(aaos)) {
			return;
		}
		View decorView = activity.getWindow().getDecorView();
		// From Android R on, the insets controller hides the bars, which come back briefly on a
		// swipe. If there is no controller, nothing is hidden. Older versions use the
		// immersive-sticky flags.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			WindowInsetsController controller = decorView.getWindowInsetsController();
			if (controller != null) {
				controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
				controller.hide(WindowInsets.Type.systemBars());
			}
		} else {
			decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
					| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
					| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
		}
	}

	/**
	 * The game's page in the store of the channels other than Google Play ("samsung" in the game's
	 * URL).
	 */
	private static Intent rateIntent(Activity activity) {
		return new Intent(Intent.ACTION_VIEW, Uri.parse("samsungapps://ProductDetail/" + activity.getPackageName()));
	}

	/**
	 * True only if some installed app can handle the store link.
	 */
	public static void canShowRate(JSCall call, Activity activity) {
		call.done("result", rateIntent(activity).resolveActivity(activity.getPackageManager()) != null);
	}

	public static void showRate(JSCall call, Activity activity) {
		// If no app handles the link, the call answers false instead of throwing.
		try {
			activity.startActivity(rateIntent(activity));
			call.done("result", true);
		} catch (ActivityNotFoundException e) {
			call.done("result", false);
		}
	}

}
