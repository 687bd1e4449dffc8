// Stand-in for com.google.firebase.iid.FirebaseInstanceId (firebase-iid, Google Maven only).
// Without Firebase the token is a random id made once per process, as the instance id is made once per install.
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {
	private static FirebaseInstanceId sInstance;
	private final String mToken = UUID.randomUUID().toString();

	public static synchronized FirebaseInstanceId getInstance() {
		if (sInstance == null) {
			sInstance = new FirebaseInstanceId();
		}
		return sInstance;
	}

	/**
	 * Never null here; Firebase's token may be.
	 */
	public String getToken() {
		return mToken;
	}
}
