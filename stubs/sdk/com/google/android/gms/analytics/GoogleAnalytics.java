// Stand-in for com.google.android.gms.analytics.GoogleAnalytics (Google Analytics v4, Google Maven only; the service is shut down).
package com.google.android.gms.analytics;

import android.app.Application;

public class GoogleAnalytics {
	private static GoogleAnalytics sInstance;

	public static synchronized GoogleAnalytics getInstance(Application pApplication) {
		if (sInstance == null) {
			sInstance = new GoogleAnalytics();
		}
		return sInstance;
	}

	public Tracker newTracker(String pTrackingId) {
		return new Tracker(pTrackingId);
	}
}
