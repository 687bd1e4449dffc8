package com.lordalin.tute.jobs;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.view.View;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.backends.android.AndroidGraphics;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.lordalin.tute.host.GameHost;
import com.lordalin.tute.model.Profile;
import com.lordalin.tute.screens.HelpScreen;
import com.lordalin.tute.screens.MenuScreen;
import com.lordalin.tute.screens.ProfileScreen;
import com.lordalin.tute.utils.AssetsHandler;
import com.lordalin.tute.utils.Configuration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** J6 profile, J7 settings, J15 help, J17 menu extras: played from the main menu */
@RunWith(RobolectricTestRunner.class)
public class MenuProfileTest {

	/** J6: PERFIL, the avatar arrows, a new name saved on going back, the MULTIPLAYER tab asks to log in */
	@Test
	public void profileAvatarAndName() throws Exception {
		GameHost host = openProfile();
		// The right arrow leaves the default avatars; the left arrow brings back a default_ one.
		host.tap(host.find("arrow_right_fb"));
		String avatar = Profile.getProfile().avatar;
		assertFalse(avatar, avatar.startsWith("default_"));
		host.tap(host.find("arrow_left_fb"));
		assertTrue(Profile.getProfile().avatar.startsWith("default_"));

		host.tap(host.findText("Multijugador"));
		// Without a login, the MULTIPLAYER tab opens the login modal; BACK closes it.
		assertNotNull("no login modal", host.findText("INVITADO"));
		host.key(KeyEvent.KEYCODE_BACK);

		rename(host, "Ramiro Tahonero");
		assertEquals("Ramiro Tahonero", Profile.getProfile().name);
		host.close();
	}

	/** J6: the name is kept only without digits or insults, longer than 4 letters, and cut at 22 */
	@Test
	public void nameCheck() throws Exception {
		GameHost host = GameHost.launchToMenu();
		String name = Profile.getProfile().name;
		// Each bad name leaves the old one: digits, an insult, and a name of only 4 letters.
		for (String bad : new String[] { "Ramiro 2000", "Ramiro Mierdas", "Rami" }) {
			host.tap(host.findText("PERFIL"));
			rename(host, bad);
			assertEquals(bad, name, Profile.getProfile().name);
		}
		host.tap(host.findText("PERFIL"));
		rename(host, "Ramiro Tahonero de las Alpujarras");
		// 33 characters are cut to the first 22, which is exactly "Ramiro Tahonero de las".
		assertEquals("Ramiro Tahonero de las", Profile.getProfile().name);
		host.close();
	}

	/** J6: MAP tab > RESTART > OK clears the map stats and the saved game; CANCEL keeps them */
	@Test
	public void restartMapStats() throws Exception {
		GameHost host = GameHost.launchToMenu();
		Profile profile = Profile.getProfile();
		profile.singleTotalPlayed = 7;
		profile.singleTotalWon = 4;
		profile.saveLocally();
		// A saved game is stored so the restart can be seen clearing it.
		prefs().putString("prefs_saved_game", "{}").flush();

		host.tap(host.findText("PERFIL"));
		host.tap(host.findText("Mapa"));
		// Shown as won / played: 4 / 7.
		assertNotNull(host.findText("4 / 7"));
		host.tap(button(host, "button_restart"));
		host.tap(host.findText("CANCELAR"));
		assertNotNull(host.findText("4 / 7"));
		host.tap(button(host, "button_restart"));
		host.tap(host.findText("ACEPTAR"));
		assertNotNull(host.findText("0 / 0"));
		assertFalse(prefs().contains("prefs_saved_game"));
		host.key(KeyEvent.KEYCODE_BACK);
		assertEquals(0, Profile.getProfile().singleTotalPlayed);
		assertEquals(0, Profile.getProfile().singleTotalWon);
		host.close();
	}

	/** J7: the settings tab writes gender, chat, Tute, rounds and Cabrero; the menu sound button cycles ON > FX > OFF > ON */
	@Test
	public void settingsAndSound() throws Exception {
		GameHost host = openProfile();
		Profile before = Profile.getProfile();
		// Switching gender also resets the avatar to that gender's default.
		host.tap(host.find("sex_toggle"));
		host.tap(toggle(host, "CHAT"));
		host.tap(toggle(host, "TUTE"));
		host.tap(toggle(host, "CABRERO"));
		host.tap(host.find("rounds_3"));
		Profile after = Profile.getProfile();
		assertNotEquals(before.gender, after.gender);
		assertEquals(after.isFemale() ? "default_woman" : "default_man", after.avatar);
		// The chat setting lives in preferences, not in the profile; it defaults to true.
		assertFalse(prefs().getBoolean("prefs_chat", true));
		assertEquals(!before.tute, after.tute);
		assertEquals(!before.cabrero, after.cabrero);
		assertEquals(3, after.totalRounds);
		host.key(KeyEvent.KEYCODE_BACK);

		// Looked up once by its ON image; the same button is then tapped three times.
		Actor sound = button(host, "m_btn_sound_on");
		for (String state : new String[] { "FX", "OFF", "ON" }) {
			host.tap(sound);
			assertEquals(state, prefs().getString("sounds_state"));
		}
		host.close();
	}

	/** J15: AYUDA shows the rules, its back button returns to the menu */
	@Test
	public void help() throws Exception {
		GameHost host = GameHost.launchToMenu();
		host.tap(host.findText("AYUDA"));
		host.frames(5);
		assertTrue(host.screen() instanceof HelpScreen);
		// text() joins labels in child order with no separator.
		assertTrue(text(host.stage().getRoot()).contains("Gana quien sume más puntos en las bazas.\nAs 11"));
		host.tap(host.find("back_button"));
		assertTrue(host.screen() instanceof MenuScreen);
		host.close();
	}

	/** J17: the Facebook page, the copyright modal, and BACK > OK on the menu ends the activity */
	@Test
	public void menuExtras() throws Exception {
		GameHost host = GameHost.launchToMenu();
		host.tap(button(host, "btn_fb"));
		host.frames(2);
		assertEquals("http://www.facebook.com/cardgamepage", startedUri(host));

		host.tap(button(host, "btn_copyright"));
		assertNotNull(host.findText("Créditos"));
		host.tap(host.findText("ACEPTAR"));
		assertNull(host.findText("Créditos"));

		host.key(KeyEvent.KEYCODE_BACK);
		assertNotNull(host.findText("¿Quieres salir del juego?"));
		host.tap(host.findText("ACEPTAR"));
		host.frames(5);
		assertTrue(host.activity().isFinishing());
		closeFinished(host);
	}

	/** J17: every third launch asks to rate the app: CANCEL counts a refusal, OK opens the store page and stops asking */
	@Test
	public void rateEveryThirdLaunch() throws Exception {
		// On Android, libGDX Preferences named PREFS_TUTE are these SharedPreferences, so values
		// written here are what the game reads at launch.
		SharedPreferences shared = RuntimeEnvironment.getApplication().getSharedPreferences("PREFS_TUTE", Context.MODE_PRIVATE);
		int[] counters = { 3, 5, 8 };
		String[] answers = { null, "Cancelar", "Aceptar" };
		for (int i = 0; i < counters.length; i++) {
			// Both values are rewritten before every launch, so each launch starts from a known
			// counter. With 3 no prompt is shown; with 5 and 8 one is.
			shared.edit().putInt("prefs_counter_played", counters[i]).putBoolean("notice_multiplayer_1", false).commit();
			GameHost host = GameHost.launch();
			host.playUntil(() -> host.screen() instanceof MenuScreen, 3000);
			host.frames(30);
			assertEquals(answers[i] != null, host.findText("Valorar") != null);
			if (answers[i] != null) {
				host.tap(host.findText(answers[i]));
				assertNull(host.findText("Valorar"));
			}
			host.frames(2);
			// Only OK opens an activity, and its URI is the store page.
			assertEquals("Aceptar".equals(answers[i]) ? Configuration.provider.uriFree : null, startedUri(host));
			host.close();
		}
		// The single CANCEL raised the limit to 1; OK turned the prompt off.
		assertEquals(1, shared.getInt("prefs_show_rate_message_limit", 0));
		assertFalse(shared.getBoolean("prefs_show_rate_message", true));
	}

	private static GameHost openProfile() throws Exception {
		GameHost host = GameHost.launchToMenu();
		host.tap(host.findText("PERFIL"));
		assertTrue(host.screen() instanceof ProfileScreen);
		return host;
	}

	/** Taps the name field, types pName over the old one (END, backspaces, letters) as the keyboard sends them, and goes back to the menu */
	private static void rename(GameHost pHost, String pName) {
		pHost.tap(pHost.find("name"));
		// The cursor moves to the end, so the backspaces delete the old name.
		pHost.key(KeyEvent.KEYCODE_MOVE_END);
		View view = ((AndroidGraphics) pHost.activity().getGraphics()).getView();
		// This constructor sends a whole string of characters: 30 backspaces, more than any kept
		// name (22 at most), then the new name.
		view.dispatchKeyEvent(new KeyEvent(0, new String(new char[30]).replace('\0', '\b') + pName, 0, 0));
		pHost.frames(1);
		// The name is checked and saved on going back.
		pHost.tap(pHost.find("back_button"));
		assertTrue(pHost.screen() instanceof MenuScreen);
	}

	/** Closes the finished app: Android's pause then waits in AndroidGraphics.destroy for the GL thread's last frame, so frames go on meanwhile */
	private static void closeFinished(GameHost pHost) throws InterruptedException {
		AndroidGraphics graphics = (AndroidGraphics) pHost.activity().getGraphics();
		// Draws a frame every millisecond until interrupted, so the wait in
		// AndroidGraphics.destroy can end.
		Thread glThread = new Thread(() -> {
			try {
				while (true) {
					graphics.onDrawFrame(null);
					Thread.sleep(1);
				}
			} catch (InterruptedException e) {
			}
		});
		glThread.start();
		pHost.close();
		// close has returned, so the drawing loop can stop; join waits for it to end.
		glThread.interrupt();
		glThread.join();
	}

	private static Preferences prefs() {
		return Gdx.app.getPreferences("PREFS_TUTE");
	}

	private static String startedUri(GameHost pHost) {
		Intent intent = shadowOf(pHost.activity()).getNextStartedActivity();
		return intent == null ? null : intent.getDataString();
	}

	/** The toggle under the settings label pLabel */
	private static Actor toggle(GameHost pHost, String pLabel) {
		return pHost.findText(pLabel).getParent().getChildren().first();
	}

	/** The visible image button drawn with the atlas region pRegion */
	private static Actor button(GameHost pHost, String pRegion) {
		return button(pHost.stage().getRoot(), AssetsHandler.getInstance().findRegion(pRegion));
	}

	private static Actor button(Actor pActor, Object pRegion) {
		if (!pActor.isVisible()) return null;
		if (pActor instanceof ImageButton && ((ImageButton) pActor).getStyle().imageUp instanceof TextureRegionDrawable
				&& ((TextureRegionDrawable) ((ImageButton) pActor).getStyle().imageUp).getRegion() == pRegion) return pActor;
		if (pActor instanceof Group) {
			for (Actor child : ((Group) pActor).getChildren()) {
				Actor found = button(child, pRegion);
				if (found != null) return found;
			}
		}
		return null;
	}

	private static String text(Actor pActor) {
		if (pActor instanceof Label) return ((Label) pActor).getText().toString();
		StringBuilder text = new StringBuilder();
		if (pActor instanceof Group) {
			for (Actor child : ((Group) pActor).getChildren()) text.append(text(child));
		}
		return text.toString();
	}
}
