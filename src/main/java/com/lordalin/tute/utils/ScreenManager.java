package com.lordalin.tute.utils;

import com.badlogic.gdx.Screen;
import com.lordalin.tute.TuteGame;
import com.lordalin.tute.interfaces.IActivityRequestHandler;
import com.lordalin.tute.interfaces.IBluetooth;
import com.lordalin.tute.interfaces.IFacebook;
import com.lordalin.tute.interfaces.IGooglePlayServices;
import com.lordalin.tute.interfaces.IJsonParser;
import com.lordalin.tute.interfaces.ILanguagesManager;
import com.lordalin.tute.interfaces.IPlatformUtils;

import java.util.Stack;

/**
 * Singleton class to handle all the game's screens. Use this class to push or pop screens to/from the stack.
 */
public class ScreenManager {
	/**
	 * Created lazily without synchronization. dispose() resets it, so the next getInstance()
	 * returns a new manager with no game until initialize is called again.
	 */
	private static ScreenManager instance;
	
	/** Stack of loaded screens */
	private Stack<Screen> mScreens = new Stack<Screen>();
	
	/** Game instance */
	private TuteGame mGame;
	
	public boolean resumeFromInterAd;
	
	public static ScreenManager getInstance() {
		if (instance == null) {
			instance = new ScreenManager();
		}
		return instance;
	}
	
	/**
	 * Set the game instance
	 * @param pGame TuteGame instance
	 */
	public void initialize(TuteGame pGame) {
		mGame = pGame;
	}
	
	/**
	 * Push a Screen to the stack. 
	 * @param pScreen Screen to push to the Stack
	 */
	public void pushScreen(Screen pScreen) {
		// Does nothing before initialize, and the screen is not stacked.
		if (mGame != null) {
			mScreens.push(pScreen);
			mGame.setScreen(pScreen);
		}
	}
	
	/**
	 * Destroy the current screen on the stack and push a new screen. Last screen will be definitely disposed.
	 * @param pScreen Screen to push on the stack
	 */
	public void changeScreen(Screen pScreen) {
		if (mGame != null) {
			Screen prevScreen = null;
			
			if (!mScreens.empty()) {
				prevScreen = mScreens.pop();
			}
			
			// The new screen is set before the old one is disposed. libGDX setScreen calls hide()
			// on the current screen, so hide() runs on a screen that has not yet been disposed.
			mScreens.push(pScreen);
			mGame.setScreen(pScreen);
			
			if (prevScreen != null) {
				prevScreen.dispose();
			}
		}
	}
	
	/**
	 * Peek (but not pop) the screen on top of the stack
	 * @return Top screen on the stack
	 */
	public Screen peekScreen() {
		// Throws EmptyStackException when no screen is stacked.
		return mScreens.peek();
	}
	
	/**
	 * Remove and dispose the top screen from the stack, and show the next
	 */
	public void popScreen() {
		// Unlike push and change, this does not check for a game. The screen below is shown before
		// the popped one is disposed.
		Screen prevScreen = null;
		if (!mScreens.empty()) {
			prevScreen = mScreens.pop();
		}
		if (!mScreens.empty()) {
			mGame.setScreen(mScreens.peek());
		}
		
		if (prevScreen != null) {
			prevScreen.dispose();
		}
	}
	
	/**
	 * Dispose all the Screens
	 */
	public void dispose() {
		while (!mScreens.empty()) {
			Screen screen = mScreens.pop();
			screen.dispose();
		}
		// The next getInstance() call creates a fresh manager.
		instance = null;
	}
	
	/**
	 * 
	 * @return The game itself
	 */
	public TuteGame getGame() {
		return mGame;
	}
	
	/**
	 * 
	 * @return Platform utils class with useful minigame common methods
	 */
	public static IPlatformUtils getPlatformUtils() {
		// Only this getter and getJsonParser tolerate a missing game. The others require
		// initialize to have run.
		return (getInstance().mGame == null ? null : getInstance().mGame.platformUtils);
	}
	
	/**
	 * 
	 * @return Languages to send in messages or to get the actual language
	 */
	public static ILanguagesManager getLanguagesManager() {
		return getInstance().mGame.languagesManager;
	}
	
	/**
	 * 
	 * @return Returns the JsonParser parser
	 */
	public static IJsonParser getJsonParser() {
		return (getInstance().mGame == null ? null : getInstance().mGame.jsonParser);
	}
	
	/**
	 * 
	 * @return Returns the Facebook interface
	 */
	public static IFacebook getFacebook() {
		return getInstance().mGame.facebookInterface;
	}
	
	/**
	 * 
	 * @return Returns the Google Play Services interface
	 */
	public static IGooglePlayServices getGooglePlayServices() {
		return getInstance().mGame.googlePlay;
	}
	
	public static IActivityRequestHandler getHandler() {
		return getInstance().mGame.getHandler();
	}
	
	public boolean showInterAds() {
		// Set before the ad request, whether or not an ad is actually shown.
		resumeFromInterAd = true;
		return getInstance().mGame.getHandler().showInterAds();
	}
	
	public void loadAds() {
		getInstance().mGame.getHandler().loadAds();
	}
	
	public static IBluetooth getBluetooth() {
		return getInstance().mGame.bluetoothInterface;
	}
}
