// Stand-in for com.google.android.gms.analytics.HitBuilders (Google Analytics v4; the service is shut down).
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds Measurement Protocol hit maps; EventBuilder.build returns a copy, so setters called
 * afterwards leave earlier hits unchanged.
 */
public class HitBuilders {

	public static class ScreenViewBuilder {

		public Map<String, String> build() {
			HashMap<String, String> hit = new HashMap<String, String>();
			hit.put("&t", "screenview");
			return hit;
		}
	}

	public static class EventBuilder {
		private final HashMap<String, String> mHit = new HashMap<String, String>();

		public EventBuilder(String pCategory, String pAction) {
			mHit.put("&t", "event");
			mHit.put("&ec", pCategory);
			mHit.put("&ea", pAction);
		}

		public EventBuilder setLabel(String pLabel) {
			mHit.put("&el", pLabel);
			return this;
		}

		public EventBuilder setValue(long pValue) {
			mHit.put("&ev", Long.toString(pValue));
			return this;
		}

		public Map<String, String> build() {
			return new HashMap<String, String>(mHit);
		}
	}
}
