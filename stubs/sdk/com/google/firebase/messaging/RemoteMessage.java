// Stand-in for com.google.firebase.messaging.RemoteMessage (firebase-messaging, Google Maven only).
package com.google.firebase.messaging;

import java.util.Map;

public class RemoteMessage {
	private String mFrom;
	private Map<String, String> mData;

	public RemoteMessage(String pFrom, Map<String, String> pData) {
		mFrom = pFrom;
		mData = pData;
	}

	public String getFrom() {
		return mFrom;
	}

	/**
	 * Gives pData as passed, null included; Firebase's getData never gives null.
	 */
	public Map<String, String> getData() {
		return mData;
	}
}
