// The start command (README): opens the game as a phone would, plays from the splash to the main menu, and prints
// each screen it passes and the texts and buttons the menu shows. Run with
//   mvn -q test -Dtest=StartGame -Dsurefire.failIfNoSpecifiedTests=false
// (its name keeps it out of the plain `mvn test`).
package com.lordalin.tute.host;

import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.math.Vector2;
import com.lordalin.tute.screens.MenuScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartGame {

	@Test
	public void start() throws Exception {
		GameHost host = GameHost.launch();
		Screen shown = null;
		for (int i = 0; i < 3000 && !(shown instanceof MenuScreen); i++) {
			if (host.screen() != shown) {
				shown = host.screen();
				System.out.println("Screen: " + shown.getClass().getSimpleName());
			}
			host.frames(1);
		}
		assertTrue("the main menu did not show", shown instanceof MenuScreen);
		host.frames(60);
		print(host.stage().getRoot());
	}

	/** Prints the texts and buttons that are visible on the screen */
	private static void print(Actor pActor) {
		if (!pActor.isVisible()) return;
		if (pActor instanceof TextButton) {
			if (onScreen(pActor)) System.out.println("  button: " + ((TextButton) pActor).getText());
		} else if (pActor instanceof ImageButton) {
			if (onScreen(pActor)) System.out.println("  button: " + regionName((ImageButton) pActor));
		} else if (pActor instanceof Label) {
			if (onScreen(pActor)) System.out.println("  text: " + ((Label) pActor).getText());
		} else if (pActor instanceof Group) {
			for (Actor child : ((Group) pActor).getChildren()) print(child);
		}
	}

	private static boolean onScreen(Actor pActor) {
		Vector2 middle = pActor.localToStageCoordinates(new Vector2(pActor.getWidth() / 2, pActor.getHeight() / 2));
		return middle.x >= 0 && middle.y >= 0 && middle.x <= pActor.getStage().getWidth() && middle.y <= pActor.getStage().getHeight();
	}

	private static String regionName(ImageButton pButton) {
		if (pButton.getStyle().imageUp instanceof TextureRegionDrawable
				&& ((TextureRegionDrawable) pButton.getStyle().imageUp).getRegion() instanceof TextureAtlas.AtlasRegion) {
			return ((TextureAtlas.AtlasRegion) ((TextureRegionDrawable) pButton.getStyle().imageUp).getRegion()).name;
		}
		return pButton.getName();
	}
}
