/*
 * Android activity that builds the game with the Android platform utilities, a loopback Bluetooth
 * and the Facebook, Google Play and ads objects, then attaches the billing helper once libGDX is
 * initialized. Intents from launch and from onNewIntent are turned into Content entries on
 * LocalCache.NOTIF_QUEUE. The foreground flag and BACK presses are written to static fields that
 * other code reads. Activity results go to the billing helper first.
 */
package com.lordalin.tute;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.badlogic.gdx.backends.android.AndroidApplication;
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;
import com.lordalin.tute.billing.AndroidBillingHelper;
import com.lordalin.tute.bluetooth.LoopbackBluetooth;
import com.lordalin.tute.billing.IabHelper;
import com.lordalin.tute.interfaces.IBluetooth;
import com.lordalin.tute.model.Content;
import com.lordalin.tute.model.Data;
import com.lordalin.tute.stubs.AdsStandIn;
import com.lordalin.tute.stubs.FacebookStandIn;
import com.lordalin.tute.stubs.GooglePlayStandIn;
import com.lordalin.tute.utils.AndroidJsonParser;
import com.lordalin.tute.utils.AndroidLanguagesManager;
import com.lordalin.tute.utils.AndroidPlatformUtils;
import com.lordalin.tute.utils.LocalCache;

/**
 * The Android activity: creates the game with the Android services.
 */
public class AndroidLauncher extends AndroidApplication {
	/**
	 * Kept so that onActivityResult can reach the billing helper that onCreate stores on it.
	 */
	private AndroidPlatformUtils mPlatformUtils;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mPlatformUtils = new AndroidPlatformUtils(this);
		IBluetooth bluetooth = new LoopbackBluetooth();
		TuteGame game = new TuteGame(mPlatformUtils, AndroidLanguagesManager.getInstance(), new AndroidJsonParser(), new FacebookStandIn(),
				new GooglePlayStandIn(), bluetooth, new AdsStandIn());
		initialize(game, new AndroidApplicationConfiguration());

		// after initialize: the billing helper reads the preferences
		mPlatformUtils.inAppHelper = new AndroidBillingHelper(this);

		// The launch intent may carry a tapped notification; later ones arrive through
		// onNewIntent.
		queueNotification(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		queueNotification(intent);
	}

	/**
	 * A tapped push notification opens the game with its match: queue it for the menu (BaseScreen.checkNotificactions)
	 */
	private void queueNotification(Intent pIntent) {
		// Intents without match_id are ignored; opp_id and match_key may still be null.
		String matchId = pIntent.getStringExtra("match_id");
		if (matchId != null) {
			Content content = new Content();
			content.data = new Data();
			content.data.matchId = matchId;
			content.data.oppEmailId = pIntent.getStringExtra("opp_id");
			content.data.key = pIntent.getStringExtra("match_key");
			LocalCache.NOTIF_QUEUE.add(content);
		}
	}

	@Override
	protected void onResume() {
		// Shared foreground flag, cleared again in onPause.
		LocalCache.ON_FOREGROUND = true;
		super.onResume();
	}

	@Override
	protected void onPause() {
		LocalCache.ON_FOREGROUND = false;
		super.onPause();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			// read by the screens that drop the text focus on BACK (isKeyBackPressed)
			AndroidPlatformUtils.IS_PRE_IME_BACK_PRESSED = true;
		}
		// The event still goes through normal dispatch; the flag is only set here, never cleared.
		return super.dispatchKeyEvent(event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// When there is no IabHelper, or it does not take this result, the activity handles the
		// result as usual.
		IabHelper helper = mPlatformUtils.inAppHelper.helper;
		if (helper == null || !helper.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
}
