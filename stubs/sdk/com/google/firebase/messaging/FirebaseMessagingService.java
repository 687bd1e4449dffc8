// Stand-in for com.google.firebase.messaging.FirebaseMessagingService (firebase-messaging, Google Maven only).
// No Firebase here: a message is delivered by calling onMessageReceived on the created service.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

	public void onMessageReceived(RemoteMessage message) {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
