/*
 * Ad hooks the platform layer provides: banner height, plus loading, showing and removing banner
 * and interstitial ads.
 */
package com.lordalin.tute.interfaces;

public interface IActivityRequestHandler {

    int getAdHeight();

    void loadAds();

    void loadInterstitial();

    boolean showInterAds();

    void showAds(boolean show);

    void removeAds();
}
