/*
 * Checks the "remove ads" purchase through the store helper, challenges arriving as Firebase
 * pushes, and server notices handled by NotificationService. A purchase starts with a tap on the
 * menu ribbon and an accept, then goes to IabHelper, which answers unpaid unless
 * approveNextPurchase was called first; a success is kept in the PREFS_TUTE preferences. Pushes
 * are fed straight into a MyFcmListenerService built by Robolectric. While the game runs, a push
 * ends up as the menu's challenge modal; once the host is closed, it becomes a system notification
 * with id 1001.
 */
package com.lordalin.tute.jobs;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.utils.JsonReader;
import com.google.firebase.messaging.RemoteMessage;
import com.lordalin.tute.AndroidLauncher;
import com.lordalin.tute.R;
import com.lordalin.tute.billing.IabHelper;
import com.lordalin.tute.gcm.MyFcmListenerService;
import com.lordalin.tute.host.GameHost;
import com.lordalin.tute.model.Profile;
import com.lordalin.tute.screens.MenuScreen;
import com.lordalin.tute.services.JedisService;
import com.lordalin.tute.utils.Callback;
import com.lordalin.tute.utils.NotificationService;
import com.lordalin.tute.utils.Tools;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** J14: buying "remove ads" from the menu ribbon; J18: push challenges and the server's notices */
@RunWith(RobolectricTestRunner.class)
public class PurchaseNotificationTest {

	@Test
	public void removeAdsIsBoughtOnlyWhenTheStoreApproves() throws Exception {
		GameHost host = GameHost.launchToMenu();
		// the ribbon is added to the stage just before the group of its (untouchable) label
		Actor label = host.findText("Quitar anuncios");
		// Tapping the ribbon rather than the label is what starts the purchase.
		Actor ribbon = label.getParent().getParent().getChildren().get(label.getParent().getZIndex() - 1);

		// no connection: the store is not asked
		ConnectivityManager connectivity = host.activity().getSystemService(ConnectivityManager.class);
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		// Without an active network the tap shows Sin conexión and never reaches the store's offer
		// text.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		host.tap(ribbon);
		assertTrue(host.playUntil(() -> host.findText("Sin conexión") != null, 100));
		assertNull(host.findText("Quita los anuncios para siempre."));
		// The saved network is put back so the purchase attempts below reach the store.
		shadowOf(connectivity).setActiveNetworkInfo(network);

		// the store answers unpaid (asked after a 1 s wall-clock sleep; a frame lasts 1 ms or more)
		buy(host, ribbon);
		assertTrue(host.playUntil(() -> host.findText("La compra no se ha completado.") != null, 2000));
		assertFalse(Tools.hasPurchased());
		assertTrue(ribbon.isVisible());

		// This makes the following purchase come back paid, after the unpaid one above left the
		// flag and the ribbon unchanged.
		IabHelper.approveNextPurchase();
		buy(host, ribbon);
		assertTrue(host.playUntil(() -> !ribbon.isVisible(), 2000));
		// The purchase is stored as the MD5 of "1912" rather than as a boolean; the checks after
		// it read it back through Tools.
		assertEquals(Tools.MD5("1912"), Gdx.app.getPreferences("PREFS_TUTE").getString("prefs_purchased"));
		assertTrue(Tools.hasPurchased());
		assertFalse(Tools.showAds());
		host.frames(30);
		assertNotNull(host.findText("¿Quieres quitar los anuncios?"));
		host.close();
	}

	@Test
	public void aPushedChallengeShowsInTheMenuOrAsASystemNotification() throws Exception {
		GameHost host = GameHost.launchToMenu();
		String me = Profile.getProfile().emailId;
		Profile opp = new Profile();
		opp.emailId = "opp" + System.nanoTime() + "@test.example";
		opp.name = "Lucía Pérez";
		opp.tute = true;
		opp.totalRounds = 2;
		AtomicBoolean saved = new AtomicBoolean();
		// The callback can run off the render thread, so the flag is an AtomicBoolean polled by
		// playUntil.
		JedisService.saveProfile(opp, new Callback<Object>() {
			@Override
			public void onCallback(Object pCallbackValue) {
				saved.set(true);
			}
		});
		assertTrue(host.playUntil(saved::get, 3000));

		// in the foreground the challenge waits in the queue for the menu
		MyFcmListenerService service = Robolectric.buildService(MyFcmListenerService.class).create().get();
		// onMessageReceived is called directly, so no Firebase delivery takes part.
		service.onMessageReceived(push(me, opp.emailId, "multiplayer_1"));
		// the menu looks at the queue every 4 s (of Gdx delta time, which is wall-clock time here)
		assertTrue(host.playUntil(() -> host.findText("Desafío") != null, 5000));
		host.close();

		// away from the game: a system notification that opens the game with the match
		NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
		ShadowNotificationManager notifications = shadowOf(manager);
		service.onMessageReceived(push("other@test.example", opp.emailId, "multiplayer_2"));
		// A push addressed to another e-mail raises no notification.
		assertEquals(0, notifications.size());
		service.onMessageReceived(push(me, opp.emailId, "multiplayer_3"));
		// Every challenge uses notification id 1001, so a later one replaces the earlier one and
		// its intent instead of adding another.
		Notification notification = notifications.getNotification(1001);
		assertEquals(R.drawable.ic_stat_ic_notification, notification.getSmallIcon().getResId());
		Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(AndroidLauncher.class.getName(), intent.getComponent().getClassName());
		assertEquals("multiplayer_3", intent.getStringExtra("match_id"));
		assertEquals(opp.emailId, intent.getStringExtra("opp_id"));
		assertEquals("key_3", intent.getStringExtra("match_key"));
		// the next challenge's notification opens its own match
		service.onMessageReceived(push(me, opp.emailId, "multiplayer_5"));
		intent = shadowOf(notifications.getNotification(1001).contentIntent).getSavedIntent();
		assertEquals("multiplayer_5", intent.getStringExtra("match_id"));

		// The "close_notifications" address with no opponent clears the notifications already
		// shown.
		service.onMessageReceived(push("close_notifications", null, "multiplayer_4"));
		assertEquals(0, notifications.size());
	}

	@Test
	public void theServerNoticeShowsOncePerHashAndWritesItsPrefs() throws Exception {
		SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("PREFS_TUTE", 0);
		// The flag starts false, and after each launch it must read true, so the launch writes it.
		prefs.edit().putBoolean("prefs_show_rate_message", false).commit();
		// a phone reports its SIM operator ("" without SIM); Robolectric's null would stop the request
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).setSimOperatorName("Movistar");
		String notice = "Ya puedes jugar al Tute con tus amigos en el modo multijugador.";
		// The notice shows only on the first launch; its hash key notice_multiplayer_1 is written
		// false and stays false on the second.
		for (int launch = 1; launch <= 2; launch++) {
			GameHost host = GameHost.launch();
			host.playUntil(() -> host.screen() instanceof MenuScreen, 3000);
			host.frames(30);
			assertEquals(launch == 1, host.findText(notice) != null);
			assertFalse(prefs.getBoolean("notice_multiplayer_1", true));
			assertTrue(prefs.getBoolean("prefs_show_rate_message", false));
			if (launch == 2) {
				// a reply with two notices shows one; a notice shown over it, and then it, close by their own buttons (the top one takes the tap)
				NotificationService service = NotificationService.getInstance(host.stage());
				// notificationData is static and is set here to a parsed reply before processing;
				// with two modals in one reply, only the first shows.
				NotificationService.notificationData = new JsonReader().parse("{\"signal\":[" + modal("Primera") + "," + modal("Segunda") + "]}");
				service.proccessNotificationMessage();
				host.frames(5);
				assertNotNull(host.findText("Primera"));
				assertNull(host.findText("Segunda"));
				NotificationService.notificationData = new JsonReader().parse("{\"signal\":[" + modal("Tercera") + "]}");
				service.proccessNotificationMessage();
				host.frames(5);
				// The first Aceptar closes Tercera, which is on top, and the second closes
				// Primera.
				host.tap(host.findText("Aceptar"));
				host.frames(5);
				host.tap(host.findText("Aceptar"));
				host.frames(5);
				assertNull(host.findText("Primera"));
				assertNull(host.findText("Tercera"));
			}
			host.close();
		}
	}

	private static String modal(String pTitle) {
		// Each notice's hash is "notice_" plus its title, and its only option is an info button
		// labelled Aceptar.
		return "{\"type\":\"modal\",\"title\":\"" + pTitle + "\",\"body\":\"-\",\"hash\":\"notice_" + pTitle
				+ "\",\"option\":[{\"type\":\"info\",\"label\":\"Aceptar\"}]}";
	}

	private static void buy(GameHost pHost, Actor pRibbon) {
		pHost.tap(pRibbon);
		pHost.frames(30);
		// The store's answer arrives later, so callers poll for its outcome.
		pHost.tap(pHost.findText("Aceptar"));
	}

	private static RemoteMessage push(String pEmail, String pOpp, String pMatchId) {
		Map<String, String> data = new HashMap<>();
		data.put("title", "Desafío");
		data.put("body", "Lucía te desafía");
		data.put("emailId", pEmail);
		data.put("oppEmailId", pOpp);
		data.put("matchId", pMatchId);
		// The key takes only the last character of the match id: "multiplayer_5" gives "key_5", so
		// the ids must differ in their last digit.
		data.put("key", "key_" + pMatchId.substring(pMatchId.length() - 1));
		return new RemoteMessage("sender", data);
	}
}
