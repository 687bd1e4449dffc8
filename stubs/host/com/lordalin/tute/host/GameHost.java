// Stands in for the phone around the game: launches AndroidLauncher under Robolectric (call it from a test run by
// RobolectricTestRunner), gives it a 1920x1080 surface with FakeGL20, plays the GL thread frame by frame, and touches the screen.
package com.lordalin.tute.host;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.backends.android.AndroidGraphics;
import com.badlogic.gdx.backends.android.AndroidNet;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.net.NetJavaImpl;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.lordalin.tute.AndroidLauncher;
import com.lordalin.tute.TuteGame;
import com.lordalin.tute.screens.MenuScreen;
import com.lordalin.tute.utils.AssetsHandler;
import com.lordalin.tute.server.GameServer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.microedition.khronos.opengles.GL10;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import static org.robolectric.Shadows.shadowOf;

public class GameHost {
	/** Surface size: a height of 900 or more makes the game use the hidef assets */
	public static final int WIDTH = 1920;
	public static final int HEIGHT = 1080;
	/** Game time per frame (Robolectric's clock) */
	public static final long FRAME_MS = 16;

	private static String sServerUrl;
	private static final Field LAST_FRAME_TIME;
	static {
		try {
			LAST_FRAME_TIME = AndroidGraphics.class.getDeclaredField("lastFrameTime");
			LAST_FRAME_TIME.setAccessible(true);
		} catch (NoSuchFieldException e) {
			throw new IllegalStateException(e);
		}
	}

	private final ActivityController<AndroidLauncher> mController;
	private final AndroidGraphics mGraphics;
	private final GL10 mGL10;

	private GameHost(ActivityController<AndroidLauncher> pController) {
		mController = pController;
		mGraphics = (AndroidGraphics) pController.get().getGraphics();
		// AndroidGraphics only asks the GL10 for glGetString and glViewport
		mGL10 = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
				(p, m, a) -> m.getName().equals("glGetString") ? "fake" : null);
	}

	/** Starts the server stand-in (once) and points the game at it; redis-server must listen on 127.0.0.1:6379 */
	public static void startServer() throws IOException {
		if (sServerUrl == null) {
			sServerUrl = "http://127.0.0.1:" + GameServer.start(0, "127.0.0.1", 6379);
		}
		System.setProperty("tute.server.url", sServerUrl);
	}

	/** Opens the app: the activity starts, its surface appears, and the game is created (SplashScreen) */
	public static GameHost launch() throws IOException {
		startServer();
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(3600000, 0));
		// a phone without a SIM names no carrier
		shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE)).setSimOperatorName("");
		GameHost host = new GameHost(Robolectric.buildActivity(AndroidLauncher.class).setup());
		host.mGraphics.setGL20(FakeGL20.create());
		host.mGraphics.onSurfaceCreated(host.mGL10, null);
		host.mGraphics.onSurfaceChanged(host.mGL10, WIDTH, HEIGHT);
		return host;
	}

	/** Opens the app and plays to the main menu, closing the server's notice modal if it shows */
	public static GameHost launchToMenu() throws IOException {
		GameHost host = launch();
		host.playUntil(() -> host.screen() instanceof MenuScreen, 3000);
		host.frames(30);
		Actor notice = host.findText("ACEPTAR");
		if (notice != null) {
			host.tap(notice);
			host.frames(30);
		}
		return host;
	}

	/** The visible actor named pName on the stages that take the input, or null */
	public Actor find(String pName) {
		return find(a -> pName.equals(a.getName()));
	}

	/** The visible button or label whose text is pText (ignoring case) on the stages that take the input, or null */
	public Actor findText(String pText) {
		return find(a -> pText.equalsIgnoreCase(text(a)));
	}

	/** The visible image button drawn with the atlas region pRegion on the stages that take the input, or null */
	public Actor findButton(String pRegion) {
		return find(a -> a instanceof ImageButton && ((ImageButton) a).getStyle().imageUp instanceof TextureRegionDrawable
				&& ((TextureRegionDrawable) ((ImageButton) a).getStyle().imageUp).getRegion() == AssetsHandler.getInstance().findRegion(pRegion));
	}

	/** The first visible actor that pWhich accepts on the stages that take the input, or null */
	public Actor find(Predicate<Actor> pWhich) {
		InputProcessor processor = Gdx.input.getInputProcessor();
		InputProcessor[] processors = processor instanceof InputMultiplexer
				? ((InputMultiplexer) processor).getProcessors().toArray(InputProcessor.class) : new InputProcessor[] { processor };
		for (InputProcessor p : processors) {
			Actor found = p instanceof Stage ? find(((Stage) p).getRoot(), pWhich) : null;
			if (found != null) return found;
		}
		return null;
	}

	private static Actor find(Actor pActor, Predicate<Actor> pWhich) {
		if (!pActor.isVisible()) return null;
		if (pWhich.test(pActor)) return pActor;
		if (pActor instanceof Group) {
			for (Actor child : ((Group) pActor).getChildren()) {
				Actor found = find(child, pWhich);
				if (found != null) return found;
			}
		}
		return null;
	}

	private static String text(Actor pActor) {
		if (pActor instanceof TextButton) return ((TextButton) pActor).getText().toString();
		if (pActor instanceof Label) return ((Label) pActor).getText().toString();
		return null;
	}

	public AndroidLauncher activity() {
		return mController.get();
	}

	public TuteGame game() {
		return (TuteGame) activity().getApplicationListener();
	}

	public Screen screen() {
		return game().getScreen();
	}

	/** The first stage that takes the input of the current screen */
	public Stage stage() {
		InputProcessor processor = Gdx.input.getInputProcessor();
		if (processor instanceof InputMultiplexer) {
			for (InputProcessor p : ((InputMultiplexer) processor).getProcessors()) {
				if (p instanceof Stage) return (Stage) p;
			}
		}
		return processor instanceof Stage ? (Stage) processor : null;
	}

	/** Plays pFrames frames: the main looper, the clock and the game's delta time move on FRAME_MS, then the GL thread draws one frame */
	public void frames(int pFrames) {
		for (int i = 0; i < pFrames; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(FRAME_MS));
			// the game's delta time is FRAME_MS too, however fast the machine draws
			try {
				LAST_FRAME_TIME.setLong(mGraphics, System.nanoTime() - FRAME_MS * 1000000);
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
			mGraphics.onDrawFrame(mGL10);
			// let the loader and network threads run
			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	/** Plays frames until pCondition holds; false if it still does not after pMaxFrames */
	public boolean playUntil(BooleanSupplier pCondition, int pMaxFrames) {
		for (int i = 0; i < pMaxFrames; i++) {
			if (pCondition.getAsBoolean()) return true;
			frames(1);
		}
		return pCondition.getAsBoolean();
	}

	/** Taps the middle of pActor */
	public void tap(Actor pActor) {
		Vector2 at = toScreen(pActor, pActor.getWidth() / 2, pActor.getHeight() / 2);
		touch(MotionEvent.ACTION_DOWN, at.x, at.y);
		touch(MotionEvent.ACTION_UP, at.x, at.y);
	}

	/** Drags pActor by its middle to the stage point (pStageX, pStageY) */
	public void drag(Actor pActor, float pStageX, float pStageY) {
		Vector2 from = toScreen(pActor, pActor.getWidth() / 2, pActor.getHeight() / 2);
		Vector2 to = pActor.getStage().stageToScreenCoordinates(new Vector2(pStageX, pStageY));
		touch(MotionEvent.ACTION_DOWN, from.x, from.y);
		for (int i = 1; i <= 10; i++) {
			touch(MotionEvent.ACTION_MOVE, from.x + (to.x - from.x) * i / 10, from.y + (to.y - from.y) * i / 10);
		}
		touch(MotionEvent.ACTION_UP, to.x, to.y);
	}

	/** Presses the key pKeyCode and releases it a frame later, as a phone does */
	public void key(int pKeyCode) {
		activity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, pKeyCode));
		frames(1);
		activity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, pKeyCode));
		frames(2);
	}

	/** Closes the app: the activity ends, the game is disposed and its requests end, so that none answers into the next app */
	public void close() {
		mController.pause().stop().destroy();
		game().dispose();
		try {
			Field net = AndroidNet.class.getDeclaredField("netJavaImpl");
			Field executor = NetJavaImpl.class.getDeclaredField("executorService");
			net.setAccessible(true);
			executor.setAccessible(true);
			ThreadPoolExecutor requests = (ThreadPoolExecutor) executor.get(net.get(mController.get().getNet()));
			for (int i = 0; i < 500 && requests.getActiveCount() + requests.getQueue().size() > 0; i++) Thread.sleep(20);
		} catch (ReflectiveOperationException | InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Vector2 toScreen(Actor pActor, float pX, float pY) {
		return pActor.getStage().stageToScreenCoordinates(pActor.localToStageCoordinates(new Vector2(pX, pY)));
	}

	private void touch(int pAction, float pX, float pY) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, pAction, pX, pY, 0);
		View view = mGraphics.getView();
		view.dispatchTouchEvent(event);
		event.recycle();
		frames(1);
	}
}
