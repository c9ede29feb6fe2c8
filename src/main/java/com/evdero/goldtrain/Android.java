package com.evdero.goldtrain;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Static bridge from JS calls to Android intents, locale lookup and a simple event bus.
 */
public class Android {

	/**
	 * Listeners keyed by event name; "*" listeners receive every fired event. Entries are never
	 * removed.
	 */
	private static HashMap<String, ArrayList<JSCall>> callbacks = new HashMap<String, ArrayList<JSCall>>();

	public static void openURL(JSCall call, Activity activity) {
		activity.startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(call.getString("url", "http://missingurl.com"))));
	}

	public static void getCountry(JSCall call, Activity activity) {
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
	 * A missing event name registers under "". Registering the same call twice makes it fire
	 * twice.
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
	 * A null parameters map is replaced with an empty one. The caller's map gains "_event" and is
	 * reused for every listener.
	 */
	public static void fireEvent(String event, HashMap<String, Object> parameters) {
		if (parameters == null) {
			parameters = new HashMap<String, Object>();
		}

		parameters.put("_event", event);

		ArrayList<JSCall> callbacks2 = callbacks.get(event);

		if (callbacks2 != null) {
			for (JSCall call : callbacks2) {
				call.done(parameters);
			}
		}

		// Wildcard listeners run after the named ones, so a call registered under both "*" and the
		// event name gets done twice.
		callbacks2 = callbacks.get("*");

		if (callbacks2 != null) {
			for (JSCall call : callbacks2) {
				call.done(parameters);
			}
		}
	}

}
