/*
 * Sends screen-view and event hits to Google Analytics through one process-wide instance.
 * getInstance builds that instance from the first Activity passed in and uses its Application as
 * the context. It registers a single tracker under APP_TRACKER with advertising-ID collection
 * turned on, and later calls return the same instance and ignore their argument. trackPageView and
 * both trackEvent overloads fetch that tracker from mTrackers, run only while enabled is true, and
 * log any exception from the send instead of rethrowing it.
 */
package com.lordalin.tute.utils;

import android.app.Activity;
import android.app.Application;

import com.lordalin.tute.billing.Purchase;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

public class AnalyticsTracker {
	/** Visit idle limit, in seconds. */
	public static final int VISIT_IDLE_LIMIT = 60 * 60;
	public static final long NO_VALUE = 0;
	public static enum TrackerName {
        APP_TRACKER}; // Tracker, used to track app.

	private static final String PROPERTY_ID = "UA-00000000-0";
    
    private static AnalyticsTracker singletonTracker = null;
    /**
     * Only the constructor assigns this, setting it to true, so every track call goes on to the
     * send.
     */
    private boolean enabled;
    private Application applicationContext;

    /**
     * The constructor fills the single APP_TRACKER entry, and every track method reads it back
     * from here.
     */
    HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

    private AnalyticsTracker(Activity ctx) {
        // Keeping the Application rather than the Activity lets the singleton outlive the Activity
        // that created it.
        applicationContext = ctx.getApplication();
        enabled = true;
        Tracker t = GoogleAnalytics.getInstance(applicationContext).newTracker(PROPERTY_ID); // Request a tracker using the app's tracking id
        t.enableAdvertisingIdCollection(true);
        mTrackers.put(TrackerName.APP_TRACKER, t);
    }

    public static AnalyticsTracker getInstance(Activity ctx) {
        if (singletonTracker == null) {
        	singletonTracker = new AnalyticsTracker(ctx);
        }
        return singletonTracker;
    }

    public void start() {
    }

    public void end() {
    }

    public void trackPageView(String pageName) {
        if (enabled) {
        	try {
        		LogUtil.i("AnalyticsTracker page view: " + pageName);
                Tracker t = mTrackers.get(TrackerName.APP_TRACKER);
                t.setScreenName(pageName); // Set screen name.
                t.send(new HitBuilders.ScreenViewBuilder().build()); // Send a screen view.
        	} catch (Exception e) { LogUtil.e(e); }
        }
    }

    /**
     * Attaches value to the event hit; the three-argument overload below sends the event without a
     * value.
     */
    public void trackEvent(String category, String action, String label, long value) {
        if (enabled) {
        	try {
        		Tracker t = mTrackers.get(TrackerName.APP_TRACKER);
        		t.send(new HitBuilders.EventBuilder(category, action).setLabel(label).setValue(value).build()); // Build and send an Event.
        	} catch (Exception e) { LogUtil.e(e); }
        } 
    }

    public void trackEvent(String category, String action, String label) {
        if (enabled) {
        	try {
        		Tracker t = mTrackers.get(TrackerName.APP_TRACKER);
        		t.send(new HitBuilders.EventBuilder(category, action).setLabel(label).build()); // Build and send an Event.
        	} catch (Exception e) { LogUtil.e(e); }
        } 
    }

    public void incrementActivityCount() {
        if (enabled) {
        }
    }

    public void decrementActivityCount() {
        if (enabled) {
        }
    }

    public static void sendInAppTransaction(Purchase pPurchase) {
    }
}
