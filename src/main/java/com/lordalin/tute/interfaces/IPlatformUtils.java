/*
 * Platform-specific services the shared game code calls: analytics tracking, ads, device and
 * carrier queries, input modals and key state, and in-app purchases with a result callback. It
 * also covers encryption and SHA-1 hashing, remote image and data downloads, connectivity checks,
 * permission requests and the Firebase messaging token. Asynchronous results, such as downloaded
 * Pixmaps or purchase outcomes, come back through Callback arguments.
 */
package com.lordalin.tute.interfaces;

import com.badlogic.gdx.graphics.Pixmap;
import com.lordalin.tute.utils.Callback;

public interface IPlatformUtils {

    void trackPageView(String string);

    void trackEvent(String category, String action, String label);

    String parseDoubleAsString(double pValue);

    void showFullAds();

    boolean isTablet();

    void init();

    String getPhoneId();

    boolean isCarrierPersonal();

    boolean isBillingSupported();

    boolean isKeyboardHidden();

    void showInputModal(String title, String message, String positiveText, String negativeText, Callback<Object> positiveCallback, Callback<Object> negativeCallback);

    void exitGame();

    int getSDKVersion();

    boolean isSamsungDevice();

    String decrypt(String pValue);

    String encrypt(String pValue);

    void setInAppCallback(Callback<Object> inAppCallback);

    /**
     * Purchase and restore declare checked exceptions, so callers must catch their failures.
     */
    void requestPurchase() throws Exception;

    void restorePurchase() throws Exception;

    boolean isFroyo();

    String encodeToSHA1(String onTextToConvert);

    void log(String pString);

    boolean isBigPhoneScreen();

    boolean isFacebookAppInstalled();

    String getModel();

    boolean isKeyBackPressed();

    boolean isKeyEnterPressed();

    void setKeyEnterPressed(boolean pBool);

    void getSingleRemotePixmap(String pImage, Callback<Pixmap> pCallback);

    void getRemotePixmap(String pImage, Callback<Pixmap> pCallback);

    byte[] getRemoteData(String pURL);

    String getCarrierName();

    int getAndroidSDKNumber();

    boolean isServiceRunning();

    void requestCoarseLocationPermission();

    void updateDebugButton();

    boolean hasInternetConnection();

    boolean hasWifiConnection();

    String getFirebaseToken();

    int getVersionCode();
}
