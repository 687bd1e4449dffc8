/*
 * Checks that SingleTouchStage hands actors only the first pointer's touches. A second finger
 * going down while the first is held is dropped for its down, drag and up, while the first
 * finger's whole sequence arrives.
 */
package com.lordalin.tute.ui;

import static org.junit.Assert.assertEquals;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.utils.viewport.ScreenViewport;
import com.lordalin.tute.utils.GdxFakes;

import org.junit.Test;

public class SingleTouchStageTest {

	@Test
	public void secondFingerIsIgnored() {
		// Installed before the stage is built, since it needs the Gdx graphics and GL fakes.
		GdxFakes.install();
		SingleTouchStage stage = new SingleTouchStage(new ScreenViewport());
		final StringBuilder events = new StringBuilder();
		Actor card = new Actor();
		card.setBounds(0, 0, 100, 100);
		card.addListener(new InputListener() {
			@Override
			public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
				events.append("down").append(pointer).append(' ');
				return true;
			}

			@Override
			public void touchDragged(InputEvent event, float x, float y, int pointer) {
				events.append("drag").append(pointer).append(' ');
			}

			@Override
			public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
				events.append("up").append(pointer).append(' ');
			}
		});
		stage.addActor(card);

		stage.touchDown(50, 50, 0, 0);
		stage.touchDown(60, 60, 1, 0);
		stage.touchDragged(70, 70, 1);
		stage.touchDragged(55, 55, 0);
		stage.touchUp(70, 70, 1, 0);
		stage.touchUp(55, 55, 0, 0);
		// The listener records pointer numbers, so any event from the second finger would show up
		// as down1, drag1 or up1.
		assertEquals("down0 drag0 up0 ", events.toString());
	}
}
