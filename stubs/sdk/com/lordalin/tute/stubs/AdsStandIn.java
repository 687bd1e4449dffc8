// Stand-in for the ad SDK (AdMob banner and interstitial) behind IActivityRequestHandler: no ad is ever shown.
package com.lordalin.tute.stubs;

import com.lordalin.tute.interfaces.IActivityRequestHandler;

public class AdsStandIn implements IActivityRequestHandler {

	@Override
	public int getAdHeight() {
		return 0;
	}

	@Override
	public void loadAds() {
	}

	@Override
	public void loadInterstitial() {
	}

	@Override
	public boolean showInterAds() {
		return false;
	}

	@Override
	public void showAds(boolean show) {
	}

	@Override
	public void removeAds() {
	}
}
