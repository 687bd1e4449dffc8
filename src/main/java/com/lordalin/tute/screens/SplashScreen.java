/*
 * Shows a two-part splash image and a loading bar while AssetsHandler loads the generic assets,
 * then switches to MenuScreen. The constructor sets up global state, counts the launch in
 * preferences and starts the notification service with that count. render() polls the asset
 * manager each frame and moves the bar with its progress. The mExecuted flag makes the screen
 * switch happen once, and it also stops that switch after a back-press exit.
 */
package com.lordalin.tute.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.utils.viewport.ExtendViewport;
import com.lordalin.tute.services.DatabaseService;
import com.lordalin.tute.ui.OverlayerActor;
import com.lordalin.tute.utils.AssetsHandler;
import com.lordalin.tute.utils.NotificationService;
import com.lordalin.tute.utils.ScreenManager;
import com.lordalin.tute.utils.Tools;

public class SplashScreen implements Screen, InputProcessor {
	private Stage mStage;
	/**
	 * Set once the menu switch has run, or when back triggers an exit.
	 */
	private boolean mExecuted;
	private TextureAtlas mTextureAtlasOne;
	private TextureAtlas mTextureAtlasTwo;
	private OverlayerActor loadingBar;

	
	public SplashScreen() {
		// configure global values
		Tools.setGameDefinition();

		ScreenManager.getLanguagesManager().init();

		// ExtendViewport keeps the baseline size and extends the visible world on other aspect
		// ratios, so positions use the stage's real width and height.
		mStage = new Stage(new ExtendViewport(Tools.BASELINE_WIDTH, Tools.BASELINE_HEIGHT));

		mTextureAtlasOne = new TextureAtlas("gfx/" + Tools.getDefFolder() + "splash-1.atlas");
		final Image imgSplashOne = new Image(mTextureAtlasOne.findRegion("splash_lordalin-1"));
		
		mTextureAtlasTwo = new TextureAtlas("gfx/" + Tools.getDefFolder() + "splash-2.atlas");
		final Image imgSplashTwo = new Image(mTextureAtlasTwo.findRegion("splash_lordalin-2"));

		// Counts every launch and resets the notification counter; flush() persists both before
		// the notification service reads the count.
		Preferences prefs = Gdx.app.getPreferences("PREFS_TUTE");
		int counter = prefs.getInteger("prefs_counter_played", 0);
		counter = counter + 1;
		prefs.putInteger("prefs_counter_played", counter);
		prefs.putInteger("prefs_notif_counter", 0);
		prefs.flush();

		// notifications
		NotificationService notifService = NotificationService.getInstance(mStage);
		notifService.runNotificationService(counter);

		if (Tools.isIPad()) {
			imgSplashOne.setScale(1.15f);
		}
		imgSplashTwo.setScale(imgSplashOne.getScaleX());

		// The first half ends at the horizontal centre and the second starts there; with a
		// 1280-wide stage and a 400-wide image at scale 1, x is 240 and then 640.
		imgSplashOne.setPosition(mStage.getWidth() / 2 - (imgSplashOne.getWidth() * imgSplashOne.getScaleX()), mStage.getHeight() / 2
				- (imgSplashOne.getHeight() * imgSplashOne.getScaleX()) / 2);
		imgSplashTwo.setPosition(imgSplashOne.getX() + (imgSplashOne.getWidth() * imgSplashOne.getScaleX()), imgSplashOne.getY());

		// loads core assets
		AssetsHandler.getInstance().loadGenericAssets();

		//init database
		DatabaseService.checkPrefs();

		// A full-width bar starts one stage width to the left, so it is fully offscreen at zero
		// progress.
		loadingBar = new OverlayerActor(-mStage.getWidth(), Tools.getScreenPixels(90), mStage.getWidth(),
				Tools.getScreenPixels(7), new Color(1, 1, 1, 0.5f));

		mStage.addActor(imgSplashOne);
		mStage.addActor(imgSplashTwo);
		mStage.addActor(loadingBar);

	}

	@Override
	public void render(float delta) {
		// Clear screen
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

		// Draw and act the stage.
		mStage.act(delta);
		mStage.draw();

		// update() loads a piece each frame and returns true once the queue is empty.
		final boolean loaded = AssetsHandler.getInstance().assetManager.update();

		if (loaded) {
			// The guard keeps region images loading and the menu switch to a single run, even
			// though update() keeps returning true.
			if (!mExecuted) {
				AssetsHandler.getInstance().loadRegImages();
				mExecuted = true;
				ScreenManager.getInstance().changeScreen(new MenuScreen());
			}
		} else {
			float progress = AssetsHandler.getInstance().assetManager.getProgress();
			// x = width × (progress − 1); at progress 0.5 on a 1280-wide stage, x is −640, so half
			// the bar is visible.
			loadingBar.setX((mStage.getWidth()) * (-1f + progress));
		}
	}

	@Override
	public void resize(int width, int height) {
	}

	@Override
	public void show() {
		Gdx.input.setInputProcessor(new InputMultiplexer(mStage, this));
	}

	@Override
	public void hide() {
	}

	@Override
	public void pause() {
	}

	@Override
	public void resume() {
	}

	@Override
	public void dispose() {
		mStage.dispose();		
		mTextureAtlasOne.dispose();
		mTextureAtlasTwo.dispose();
	}

	@Override
	public boolean keyDown(int keycode) {
		boolean handled = true;

		// Setting mExecuted first stops render from switching to MenuScreen after clear() empties
		// the asset queue, since update() may then report loaded.
		if (keycode == Keys.BACK) {
			mExecuted = true;
			AssetsHandler.getInstance().assetManager.clear();
			Gdx.app.exit();
		} else {
			handled = false;
		}

		return handled;
	}

	@Override
	public boolean keyUp(int keycode) {
		return false;
	}

	@Override
	public boolean keyTyped(char character) {
		return false;
	}

	@Override
	public boolean touchDown(int screenX, int screenY, int pointer, int button) {
		return false;
	}

	@Override
	public boolean touchUp(int screenX, int screenY, int pointer, int button) {
		return false;
	}

	@Override
	public boolean touchDragged(int screenX, int screenY, int pointer) {
		return false;
	}

	@Override
	public boolean mouseMoved(int screenX, int screenY) {
		return false;
	}

	@Override
	public boolean touchCancelled(int screenX, int screenY, int pointer, int button) {
		return false;
	}

	@Override
	public boolean scrolled(float amountX, float amountY) {
		return false;
	}

}
