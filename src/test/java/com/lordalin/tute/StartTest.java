/*
 * Robolectric tests of the app's start. The first launches the game through GameHost and follows
 * the splash screen until the menu shows, then checks the loaded assets, the first-run
 * preferences, the language texts and the PLAY button. The second builds AndroidLauncher with
 * notification extras and checks the queued match, the foreground flag, BACK handling and the
 * network checks against Robolectric's shadow ConnectivityManager.
 */
package com.lordalin.tute;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.KeyEvent;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.lordalin.tute.host.GameHost;
import com.lordalin.tute.model.Content;
import com.lordalin.tute.screens.MenuScreen;
import com.lordalin.tute.screens.SplashScreen;
import com.lordalin.tute.utils.AndroidPlatformUtils;
import com.lordalin.tute.utils.AssetsHandler;
import com.lordalin.tute.utils.LocalCache;
import com.lordalin.tute.utils.ScreenManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** J1: opening the app through AndroidLauncher, and the Android glue the start rests on */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void splashLoadsTheAssetsThenTheMenuShows() throws Exception {
		GameHost host = GameHost.launch();
		assertTrue(host.screen() instanceof SplashScreen);
		assertTrue("no menu", host.playUntil(() -> host.screen() instanceof MenuScreen, 3000));

		AssetManager assets = AssetsHandler.getInstance().assetManager;
		// Zero queued assets means the loader drained its whole queue, not only the atlas the menu
		// needs.
		assertEquals(0, assets.getQueuedAssets());
		assertTrue(assets.isLoaded("gfx/hidef/menu.atlas"));
		assertTrue(assets.isLoaded("sfx/male_20_basto.mp3"));
		assertTrue(assets.isLoaded("mfx/menu_theme.mp3"));

		Preferences prefs = Gdx.app.getPreferences("PREFS_TUTE");
		// On a first run the bundled Spanish players file is expected verbatim in the preferences,
		// and the launch counter to read 1.
		assertEquals(Gdx.files.internal("players/players_es.json").readString("UTF-8"), prefs.getString("prefs_players"));
		assertEquals(1, prefs.getInteger("prefs_counter_played"));

		// the texts come from lang/languages_es.xml
		assertEquals("Basto", ScreenManager.getLanguagesManager().getString("clubs"));
		assertTrue("no JUGAR button", hasButton(host.stage().getRoot(), "JUGAR"));
		host.close();
	}

	@Test
	public void launcherGlue() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AndroidLauncher.class)
				.putExtra("match_id", "multiplayer_7").putExtra("opp_id", "ana@test.example").putExtra("match_key", "k7");
		// setup() takes the activity through create, start and resume, so the extras have been
		// read before the assertions run.
		AndroidLauncher activity = Robolectric.buildActivity(AndroidLauncher.class, intent).setup().get();
		AndroidPlatformUtils utils = new AndroidPlatformUtils(activity);

		// a tapped notification queues its match for the menu
		Content content = LocalCache.NOTIF_QUEUE.poll();
		assertEquals("multiplayer_7", content.data.matchId);
		assertEquals("ana@test.example", content.data.oppEmailId);
		assertEquals("k7", content.data.key);
		assertTrue(LocalCache.ON_FOREGROUND);

		utils.init();
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(utils.isKeyBackPressed());

		// connection checks follow the phone's network
		ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
		// Robolectric's default active network is a connected mobile one, so internet is reported
		// but Wi-Fi is not.
		assertTrue(utils.hasInternetConnection());
		assertFalse(utils.hasWifiConnection());
		// Registering a connected Wi-Fi entry flips only the Wi-Fi check; clearing the active
		// network afterwards makes the internet check fail.
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		assertTrue(utils.hasWifiConnection());
		shadowOf(connectivity).setActiveNetworkInfo(null);
		assertFalse(utils.hasInternetConnection());
	}

	/**
	 * Depth-first search for a visible TextButton whose text equals pText exactly. A match inside
	 * an invisible Group still counts, and a TextButton's own children are never searched because
	 * it returns first.
	 */
	private static boolean hasButton(Actor pActor, String pText) {
		if (pActor instanceof TextButton) return pActor.isVisible() && pText.contentEquals(((TextButton) pActor).getText());
		if (!(pActor instanceof Group)) return false;
		for (Actor child : ((Group) pActor).getChildren()) {
			if (hasButton(child, pText)) return true;
		}
		return false;
	}
}
