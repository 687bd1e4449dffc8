/*
 * Connects the game's platform interface to Android services: network and telephony state, package
 * and screen information, billing, analytics, image download, hashing and number formatting. Most
 * methods read from the launcher activity given to the constructor. The public billing helper is
 * assigned from outside and checked for null before use. The image loaders start new background
 * threads and pass a libGDX Pixmap to a callback, while purchase and permission requests are
 * posted to the UI or render thread. Two static flags hold keyboard state shared by all instances,
 * and init clears both.
 */
package com.lordalin.tute.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Pixmap;
import com.lordalin.tute.AndroidLauncher;
import com.lordalin.tute.billing.AndroidBillingHelper;
import com.lordalin.tute.interfaces.IPlatformUtils;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.text.NumberFormat;

public class AndroidPlatformUtils implements IPlatformUtils{

    /**
     * Launcher activity used as the Context for system services, the package manager and
     * resources, and for posting work to the UI thread.
     */
    private AndroidLauncher mContext;
    /**
     * Static, so every instance shares it; it starts true and stays true until init runs.
     */
    public static boolean IS_PRE_IME_BACK_PRESSED = true;
    public static boolean IS_KEY_ENTER_PRESSED = false;

    /**
     * Purchase, restore and callback setup all depend on this being set before they are called.
     */
    public AndroidBillingHelper inAppHelper;

    public AndroidPlatformUtils(AndroidLauncher ctx) {
        mContext = ctx;
    }

    @Override
    public boolean hasInternetConnection() {
        ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        // Only an active network that reports connected counts, so with no active network the
        // result is false.
        return activeNetInfo != null && activeNetInfo.isConnected();
    }

    @Override
    public boolean hasWifiConnection() {
        ConnectivityManager connManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Checks only the Wi-Fi network type, so a device on mobile data alone reports false here.
        NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        return mWifi.isConnected();
    }

    @Override
    public String getPhoneId(){
        // Any failure while reading the device id leaves the empty string as the result.
        String idStr = "";
        try {
            TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
            idStr = tm.getDeviceId();
        }catch(Exception e){
            idStr = "";
        }

        return idStr;
    }

    @Override
    public boolean isServiceRunning() {
        return false;
    }

    @Override
    public boolean isKeyboardHidden() {
        return false;
    }

    @Override
    public boolean isKeyEnterPressed() {
        return IS_KEY_ENTER_PRESSED;
    }

    @Override
    public void setKeyEnterPressed(boolean val) {
        IS_KEY_ENTER_PRESSED = val;
    }

    @Override
    public boolean isKeyBackPressed() {
        return IS_PRE_IME_BACK_PRESSED;
    }

    @Override
    public void init() {
        // Resets both shared flags, so later reads report no key pressed until something sets them
        // again.
        IS_KEY_ENTER_PRESSED = false;
        IS_PRE_IME_BACK_PRESSED = false;
    }

    @Override
    public int getVersionCode(){
        int version;
        try {
            // If the package lookup fails, the version falls back to 0.
            version = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), PackageManager.GET_META_DATA).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            version = 0;
        }

        return version;
    }

    @Override
    public String getModel(){
        return android.os.Build.MODEL;
    }

    @Override
    public int getSDKVersion(){
        return Build.VERSION.SDK_INT;
    }

    @Override
    public boolean isSamsungDevice(){
        String manufacturer = Build.MANUFACTURER.toLowerCase();
        // Lowercases the manufacturer name and matches a fixed substring, so letter case in the
        // build value does not matter.
        return(manufacturer.toLowerCase().contains("samsung"));
    }

    @Override
    public boolean isTablet(){
        // A tablet here means the large or xlarge screen size class; small and normal screens
        // return false.
        return (isXLarge(mContext) || isLarge(mContext));
    }

    @Override
    public int getAndroidSDKNumber() {
        return android.os.Build.VERSION.SDK_INT;
    }

    @Override
    public boolean isFroyo() {
        return Build.VERSION.SDK_INT == Build.VERSION_CODES.FROYO;
    }

    public boolean isXLarge(Context pCtx) {
        // The mask keeps only the size bits of screenLayout, so an xlarge device matches this
        // method and a large one matches the next.
        return (pCtx.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    public boolean isLarge(Context pCtx) {
        return (pCtx.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    @Override
    public boolean isBillingSupported(){
        return true;
    }

    @Override
    public void setInAppCallback(Callback<Object> pCallback){
        // If the helper is not set yet, the callback is dropped without notice, so inAppHelper
        // must be assigned first.
        if( inAppHelper !=null ){
            inAppHelper.inAppCallback = pCallback;
        }
    }

    @Override
    public void requestPurchase() throws Exception{
        // Throws a plain Exception when no helper exists; otherwise doInApp is posted to the UI
        // thread and this method returns at once.
        if( inAppHelper == null){
            throw new Exception();
        }
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                inAppHelper.doInApp();
            }
        });
    }

    @Override
    public void exitGame(){
        // Stops billing before leaving, then asks libGDX to exit and ends the process.
        if(inAppHelper != null) {
            inAppHelper.stop();
        }

        Gdx.app.exit();
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    public String getCarrierName(){
        String carrierName;
        TelephonyManager mTeleManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        carrierName = mTeleManager.getSimOperatorName();

        return carrierName;
    }

    @Override
    public boolean isCarrierPersonal(){
        // Exact, case-sensitive match against a fixed carrier name; a null carrier name gives
        // false because equals is called on the literal.
        return "Personal".equals(this.getCarrierName());
    }

    @Override
    public void trackPageView(String page){
        AnalyticsTracker.getInstance(mContext).trackPageView(page);
    }

    @Override
    public void trackEvent(String category, String action, String label){
        AnalyticsTracker.getInstance(mContext).trackEvent(category, action, label);
    }

    @Override
    public boolean isBigPhoneScreen(){
        // Either dimension above 900 pixels qualifies: 720x1280 passes on its height, while
        // 480x800 fails.
        return (mContext.getResources().getDisplayMetrics().widthPixels > 900 ||
                mContext.getResources().getDisplayMetrics().heightPixels > 900);

    }

    @Override
    public void showInputModal(String txt, String positive, String negative, String hint, Callback<Object> success, Callback<Object> cancel){
    }

    @Override
    public void updateDebugButton() {
    }

    @Override
    public byte[] getRemoteData(String sUrl) {
        // Runs on the caller's thread. It decodes the URL content as a Drawable, re-encodes its
        // bitmap as PNG and returns the bytes; any exception is logged and gives null.
        Bitmap bitmap = null;
        ByteArrayOutputStream baos = null;
        try {
            URL url = new URL(sUrl);
            Drawable d;
            try (InputStream in = (InputStream) url.getContent()) {
                d = Drawable.createFromStream(in, "src");
            }
            // A Drawable that is not a BitmapDrawable throws here, and the catch turns that into
            // null.
            bitmap = ((BitmapDrawable) d).getBitmap();
            baos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
            byte[] imageData = baos.toByteArray();
            return imageData;
        } catch (Exception e) {
            LogUtil.e(e);
            return null;
        } finally {
            // Frees the bitmap and closes the stream. Errors from either still being null are
            // swallowed.
            try {
                bitmap.recycle();
                baos.close();
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    public void getRemotePixmap(final String sUrl, final Callback<Pixmap> callback) {
        // The callback runs on this new thread, not on the libGDX render thread.
        Thread t = new Thread(){
            public void run(){
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                Bitmap bitmap = null;
                ByteArrayOutputStream baos = null;
                try {
                    URL url = new URL(sUrl);

                    // Resolve the redirect manually and load the image from its target
                    HttpURLConnection ucon = (HttpURLConnection) url.openConnection();
                    // Redirects are not followed. The Location header of the first response is
                    // taken as the image address, and a missing header makes the URL constructor
                    // throw, which reports null.
                    ucon.setInstanceFollowRedirects(false);
                    URL secondURL = new URL(ucon.getHeaderField("Location"));
                    ucon.disconnect();

                    try (InputStream in = secondURL.openStream()) {
                        bitmap = BitmapFactory.decodeStream(in);
                    }
                    // The first buffer guess is two bytes per pixel, so 100x100 gives 20000. Each
                    // failed compress grows it by half: 30000, then 45000.
                    int capacity = bitmap.getWidth() * bitmap.getHeight() * 2;
                    boolean success = false;

                    while (!success) {
                        baos = new ByteArrayOutputStream(capacity);
                        // PNG is lossless, so the quality value of 0 is ignored.
                        success = bitmap.compress(Bitmap.CompressFormat.PNG, 0, baos);
                        capacity = capacity * 3 / 2;
                    }

                    byte[] imageData = baos.toByteArray();
                    // libGDX decodes the PNG bytes into a new Pixmap, which is handed to the
                    // callback.
                    Pixmap p = new Pixmap(imageData, 0, imageData.length);
                    callback.onCallback(p);
                } catch (Exception e) {
                    // Any failure passes null, so receivers must accept a null Pixmap.
                    callback.onCallback(null);
                } finally {
                    try {
                        bitmap.recycle();
                        baos.close();
                    } catch (Exception ignored) {
                    }
                }
            }
        };
        t.start();
    }

    @Override
    public String encodeToSHA1(String str){
        String output = null;

        try {
            MessageDigest crypt = MessageDigest.getInstance("SHA-1");
            crypt.reset();
            crypt.update(str.getBytes("UTF-8"));
            output =  Tools.convertToHex(crypt.digest());
        } catch( Exception e) {
            LogUtil.e(e);
            return null;
        }
        return(output);
    }

    @Override
    public void log(String tag) {
    }

    @Override
    public String encrypt(String value) {
        return null;
    }

    @Override
    public String decrypt(String encryptValue) {
        return null;
    }

    @Override
    public void showFullAds(){}

    @Override
    public String parseDoubleAsString(double value){
        LogUtil.i("Value double: " + value);
        // Keeps at least one integer digit and exactly three decimals. Rounding DOWN truncates
        // toward zero: 2.71899 gives "2.718", -1.9999 gives "-1.999", and 5 gives "5.000".
        NumberFormat formatter = new DecimalFormat("#0.000");
        DecimalFormat df = (DecimalFormat) formatter;
        df.setRoundingMode(RoundingMode.DOWN);
        return df.format(value);
    }

    @Override
    public boolean isFacebookAppInstalled(){
        PackageManager packageManager = mContext.getPackageManager();
        boolean app_installed = false;
        try {
            // For a package that is not installed, this lookup throws NameNotFoundException, and
            // that is the only way the method returns false.
            packageManager.getPackageInfo("com.facebook.katana", PackageManager.GET_ACTIVITIES);
            app_installed = true;
        }
        catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed ;
    }

    @Override
    public void restorePurchase() throws Exception {
        // Restore reuses the purchase flow, so it throws the same Exception when no helper is set.
        requestPurchase();
    }

    @Override
    public void getSingleRemotePixmap(final String url, final Callback<Pixmap> callback){
        Thread t = new Thread(){
            public void run(){
                Bitmap bitmap = null;
                ByteArrayOutputStream baos = null;
                try {
                    URL u = new URL(url);
                    try (InputStream in = u.openStream()) {
                        bitmap = BitmapFactory.decodeStream(in);
                    }
                    // Same buffer sizing as above: start at two bytes per pixel and grow by half
                    // after each failed compress.
                    int capacity = bitmap.getWidth() * bitmap.getHeight() * 2;
                    boolean success = false;

                    while (!success) {
                        baos = new ByteArrayOutputStream(capacity);
                        success = bitmap.compress(Bitmap.CompressFormat.PNG, 0, baos);
                        capacity = capacity * 3 / 2;
                    }

                    byte[] imageData = baos.toByteArray();
                    Pixmap p = new Pixmap(imageData, 0, imageData.length);
                    callback.onCallback(p);
                } catch (Exception e) {
                    // failures are ignored; the callback is not notified
                } finally {
                    try {
                        bitmap.recycle();
                        baos.close();
                    } catch (Exception ignored) {
                    }
                }
            }
        };
        t.start();
    }

    @Override
    public void requestCoarseLocationPermission(){
        // Runs on the libGDX thread at its next frame. Request code 1 is the value the activity's
        // permission result callback receives.
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                final int MY_PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION = 1;
                ActivityCompat.requestPermissions(mContext, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, MY_PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION);
            }
        });
    }

    @Override
    public String getFirebaseToken(){
        // Returns the token as the Firebase library provides it, with no caching here.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();

        return refreshedToken;
    }

}
