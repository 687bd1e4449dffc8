/*
 * Tests the sound buttons' click listeners using fakes for preferences, the app, the menu music
 * and the asset manager. Each click must move the sounds_state preference, swap the button's up
 * and down images to the matching atlas regions and start or stop the menu theme. The menu button
 * cycles through three states, the gameplay button through two.
 */
package com.lordalin.tute.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.EventListener;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;

import org.junit.Before;
import org.junit.Test;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class ListenersUtilTest {

	/**
	 * JUnit makes a new instance for each test, so each test starts with empty prefs, a
	 * stopped-music flag and a fresh atlas.
	 */
	private final Map<String, Object> mPrefs = new HashMap<String, Object>();
	private final boolean[] mMenuMusicPlaying = new boolean[1];
	private final TextureAtlas mAtlas = new TextureAtlas();

	@Before
	public void setUp() {
		GdxFakes.install();
		// putString stores into mPrefs; getString returns the stored value or the caller's
		// default.
		final Preferences prefs = GdxFakes.fake(Preferences.class, new InvocationHandler() {
			public Object invoke(Object p, Method m, Object[] a) {
				if (m.getName().equals("putString")) mPrefs.put((String) a[0], a[1]);
				if (m.getName().equals("getString")) return mPrefs.containsKey(a[0]) ? mPrefs.get(a[0]) : a[1];
				return null;
			}
		});
		// Replaces the Gdx.app set by install(), so getPreferences returns the map-backed fake.
		Gdx.app = GdxFakes.fake(Application.class, new InvocationHandler() {
			public Object invoke(Object p, Method m, Object[] a) {
				return m.getName().equals("getPreferences") ? prefs : null;
			}
		});
		final Music menuMusic = GdxFakes.fake(Music.class, new InvocationHandler() {
			public Object invoke(Object p, Method m, Object[] a) {
				if (m.getName().equals("play")) mMenuMusicPlaying[0] = true;
				if (m.getName().equals("stop") || m.getName().equals("pause")) mMenuMusicPlaying[0] = false;
				// isPlaying reports the flag; every other call gets the fake's defaults.
				return m.getName().equals("isPlaying") ? mMenuMusicPlaying[0] : null;
			}
		});
		Texture texture = new Texture(new Pixmap(1, 1, Pixmap.Format.RGBA8888));
		// Registers every state's region and its _over variant for both prefixes, so any image a
		// click picks can be found.
		for (String state : new String[] { "on", "fx", "off" }) {
			for (String name : new String[] { "m_btn_sound_" + state, "btn_sound_" + state }) {
				mAtlas.addRegion(name, texture, 0, 0, 1, 1);
				mAtlas.addRegion(name + "_over", texture, 0, 0, 1, 1);
			}
		}
		// The anonymous subclass registers ready objects through addAsset under these paths, so
		// nothing is read from disk.
		AssetsHandler.getInstance().assetManager = new AssetManager() {
			{
				addAsset("gfx/hidef/menu.atlas", TextureAtlas.class, mAtlas);
				addAsset("mfx/menu_theme.mp3", Music.class, menuMusic);
			}
		};
	}

	private void click(EventListener pListener, ImageButton pButton, String pExpectedRegion) {
		InputEvent event = new InputEvent();
		event.setListenerActor(pButton);
		((ClickListener) pListener).clicked(event, 0, 0);
		// The up image takes the state's region and the down image its _over variant.
		assertSame(mAtlas.findRegion(pExpectedRegion), ((TextureRegionDrawable) pButton.getStyle().imageUp).getRegion());
		assertSame(mAtlas.findRegion(pExpectedRegion + "_over"), ((TextureRegionDrawable) pButton.getStyle().imageDown).getRegion());
	}

	@Test
	public void menuButtonCyclesOnFxOffAndMusicPlaysOnlyInOn() {
		ImageButton button = new ImageButton(new TextureRegionDrawable(mAtlas.findRegion("m_btn_sound_on")));
		EventListener listener = ListenersUtil.getMenuSoundsListener("m_btn_sound_");

		// With nothing stored, the first click goes to FX, so the unset state counts as ON.
		click(listener, button, "m_btn_sound_fx");
		assertEquals("FX", mPrefs.get("sounds_state"));
		// The menu theme stays stopped in FX.
		assertEquals(false, mMenuMusicPlaying[0]);
		click(listener, button, "m_btn_sound_off");
		assertEquals("OFF", mPrefs.get("sounds_state"));
		click(listener, button, "m_btn_sound_on");
		assertEquals("ON", mPrefs.get("sounds_state"));
		// Only the ON state starts the menu theme.
		assertEquals(true, mMenuMusicPlaying[0]);
		click(listener, button, "m_btn_sound_fx");
		assertEquals(false, mMenuMusicPlaying[0]);
	}

	@Test
	public void gameplayButtonTogglesOnOffAndFxCountsAsOn() {
		ImageButton button = new ImageButton(new TextureRegionDrawable(mAtlas.findRegion("btn_sound_on")));
		EventListener listener = ListenersUtil.getGameplaySoundsListener("btn_sound_");

		// ON goes straight to OFF, with no FX step.
		click(listener, button, "btn_sound_off");
		assertEquals("OFF", mPrefs.get("sounds_state"));
		click(listener, button, "btn_sound_on");
		assertEquals("ON", mPrefs.get("sounds_state"));
		// the menu's FX counts as ON in a match
		mPrefs.put("sounds_state", "FX");
		click(listener, button, "btn_sound_off");
		assertEquals("OFF", mPrefs.get("sounds_state"));
	}
}
