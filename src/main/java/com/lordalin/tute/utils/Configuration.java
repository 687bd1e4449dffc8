/*
 * Mutable global switches; every flag starts false and the provider starts as Google Play.
 */
package com.lordalin.tute.utils;

import com.lordalin.tute.enums.Provider;

// Build flavour
public class Configuration {

	public static boolean testMode = false;

	public static boolean embedFacebook = false;

	public static boolean isFullVersion = false;

	public static Provider provider = Provider.GOOGLE_PLAY;
}
