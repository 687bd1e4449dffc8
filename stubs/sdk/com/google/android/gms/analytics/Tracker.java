// Stand-in for com.google.android.gms.analytics.Tracker (Google Analytics v4; the service is shut down).
// Hits go to the Android log (tag GAv4) instead of Google's servers.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Tracker {
	private final HashMap<String, String> mParams = new HashMap<String, String>();

	Tracker(String pTrackingId) {
		mParams.put("&tid", pTrackingId);
	}

	/**
	 * Ignores the flag, unlike the real Tracker.
	 */
	public void enableAdvertisingIdCollection(boolean pEnabled) {
		// this machine has no advertising id to collect
	}

	public void setScreenName(String pScreenName) {
		mParams.put("&cd", pScreenName);
	}

	public void send(Map<String, String> pParams) {
		HashMap<String, String> hit = new HashMap<String, String>(mParams);
		hit.putAll(pParams);
		Log.i("GAv4", "Hit: " + hit);
	}
}
