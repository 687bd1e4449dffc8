/*
 * Lists the app distribution stores. Each one has a display name and two store URIs, one for the
 * free app and one for the full app. GOOGLE_PLAY, SAMSUNG and iTUNES use the same URI for both.
 */
package com.lordalin.tute.enums;

public enum Provider {

	GOOGLE_PLAY ("Google Play", "market://details?id=com.lordalin.tute", "market://details?id=com.lordalin.tute"), 
	AMAZON_APPSTORE ("Amazon", "", ""),
	SAMSUNG ("Samsung", "samsungapps://ProductDetail/com.lordalin.tute", "samsungapps://ProductDetail/com.lordalin.tute"),
	PLUS_MOBILE ("Plus Mobile", "", ""),
	iTUNES ("iTunes Store", "https://itunes.apple.com/us/app/tute-free/id0000000000?ls=1&mt=8", "https://itunes.apple.com/us/app/tute-free/id0000000000?ls=1&mt=8"),
	DESKTOP ("Desktop", "", ""),
	HTML5 ("HTML5", "", ""),;
	
	public String uriFree, uriFull, name;
	
	/**
	 * The arguments come as name, free URI, full URI, which is a different order from the field
	 * declaration above.
	 */
	private Provider(String pName, String pUriFree, String pUriFull){
		uriFree = pUriFree;
		uriFull = pUriFull;
		name = pName;
	}
}
