/*
 * Creates click listeners for sound toggle buttons, which take the new state from the SoundsPlayer
 * singleton, restyle the clicked button via setSoundsStyle and then switch the music. The listener
 * must sit on an ImageButton, since the event's listener actor is cast to one.
 */
package com.lordalin.tute.utils;

import com.badlogic.gdx.scenes.scene2d.EventListener;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;

// Sound buttons: each click saves the next SoundsPlayer state and shows the image pRegionPrefix + state
public class ListenersUtil {

	// Menu: ON -> FX -> OFF, the menu music plays only in ON
	public static EventListener getMenuSoundsListener(final String pRegionPrefix) {
		return new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				SoundsPlayer.SoundsState state = SoundsPlayer.getInstance().saveNextState();
				// getListenerActor is the actor this listener was added to, not the child that was
				// hit, so the cast holds as long as the listener is attached to an ImageButton.
				setSoundsStyle((ImageButton) event.getListenerActor(), pRegionPrefix, state);
				if (state == SoundsPlayer.SoundsState.ON) {
					SoundsPlayer.getInstance().playMenuMusic();
				} else {
					SoundsPlayer.getInstance().stopMenuMusic();
				}
			}
		};
	}

	// Gameplay: ON <-> OFF, the gameplay music is resumed or paused
	public static EventListener getGameplaySoundsListener(final String pRegionPrefix) {
		return new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				SoundsPlayer.SoundsState state = SoundsPlayer.getInstance().saveNextGameplayState();
				setSoundsStyle((ImageButton) event.getListenerActor(), pRegionPrefix, state);
				if (state == SoundsPlayer.SoundsState.ON) {
					SoundsPlayer.getInstance().playGameplayMusicIn();
				} else {
					SoundsPlayer.getInstance().pauseGameplayMusic();
				}
			}
		};
	}

	private static void setSoundsStyle(ImageButton pButton, String pRegionPrefix, SoundsPlayer.SoundsState pState) {
		// The region name is the prefix plus the lower-cased enum name; e.g. a prefix "sound_"
		// with state ON gives "sound_on" and "sound_on_over".
		String region = pRegionPrefix + pState.toString().toLowerCase();
		// By ImageButtonStyle's argument order the plain region becomes imageUp and the "_over"
		// region becomes imageDown, shown while pressed; the background drawables and imageChecked
		// stay null.
		pButton.setStyle(new ImageButton.ImageButtonStyle(null, null, null,
				new TextureRegionDrawable(AssetsHandler.getInstance().findRegion(region)),
				new TextureRegionDrawable(AssetsHandler.getInstance().findRegion(region + "_over")), null));
	}
}
