/*
 * libGDX game object that keeps the platform services handed in by the launcher in public fields
 * for the screens to use. On create it registers itself with the ScreenManager singleton and
 * pushes the splash screen. dispose releases the manager after the game's own disposal.
 */
package com.lordalin.tute;

import com.badlogic.gdx.Game;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.lordalin.tute.interfaces.IActivityRequestHandler;
import com.lordalin.tute.interfaces.IBluetooth;
import com.lordalin.tute.interfaces.IFacebook;
import com.lordalin.tute.interfaces.IGooglePlayServices;
import com.lordalin.tute.interfaces.IJsonParser;
import com.lordalin.tute.interfaces.ILanguagesManager;
import com.lordalin.tute.interfaces.IPlatformUtils;
import com.lordalin.tute.screens.SplashScreen;
import com.lordalin.tute.utils.ScreenManager;

/**
 * The game: holds the platform services given by the launcher and starts with the splash screen.
 */
public class TuteGame extends Game {
	public IPlatformUtils platformUtils;
	public ILanguagesManager languagesManager;
	public IJsonParser jsonParser;
	public IFacebook facebookInterface;
	public IGooglePlayServices googlePlay;
	public IBluetooth bluetoothInterface;

	/**
	 * Ads handler, reachable only through getHandler.
	 */
	private IActivityRequestHandler mHandler;

	public TuteGame(IPlatformUtils pPlatformUtils, ILanguagesManager pLanguagesManager, IJsonParser pJsonParser, IFacebook pFacebook,
			IGooglePlayServices pGooglePlay, IBluetooth pBluetooth, IActivityRequestHandler pHandler) {
		platformUtils = pPlatformUtils;
		languagesManager = pLanguagesManager;
		jsonParser = pJsonParser;
		facebookInterface = pFacebook;
		googlePlay = pGooglePlay;
		bluetoothInterface = pBluetooth;
		mHandler = pHandler;
	}

	@Override
	public void create() {
		// the screens handle BACK themselves (keyDown)
		Gdx.input.setCatchKey(Keys.BACK, true);

		// The manager gets the game before the first screen is pushed.
		ScreenManager.getInstance().initialize(this);
		ScreenManager.getInstance().pushScreen(new SplashScreen());
	}

	/**
	 * @return the ads handler
	 */
	public IActivityRequestHandler getHandler() {
		return mHandler;
	}

	@Override
	public void dispose() {
		super.dispose();
		// The singleton manager is released after Game.dispose has hidden the current screen.
		ScreenManager.getInstance().dispose();
	}
}
