/*
 * Fetches a JSON payload from a remote notification endpoint and later applies it to the game's
 * stage. runNotificationService builds a GET request from device and profile details. When the
 * response parses, it stores the tree in the shared static notificationData.
 * proccessNotificationMessage does nothing while that field is null, so it only has an effect
 * after a response has arrived. It then walks the "signal" array, writing "pref" entries into the
 * PREFS_TUTE preferences and posting "modal" entries to the render thread, where
 * showNotificationModal builds a GenericModal whose buttons come from the entry's "option" array.
 */
package com.lordalin.tute.utils;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Net;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.net.HttpParametersUtils;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;
import com.lordalin.tute.interfaces.IPlatformUtils;
import com.lordalin.tute.model.Profile;
import com.lordalin.tute.screens.modals.GenericModal;
import com.lordalin.tute.services.JedisService;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class NotificationService {

    /**
     * The HTTP response listener writes this on the thread that delivers the response, and
     * proccessNotificationMessage reads it, so volatile makes the assignment visible across those
     * threads. It stays null until a response parses, and each later parsed response replaces it
     * whole.
     */
    public static volatile JsonValue notificationData = null;
    /**
     * Holds the most recent modal built by showNotificationModal; isShowing and getModal read it,
     * and it stays set after that modal closes.
     */
    private GenericModal modal;
    /**
     * Reset at the start of each processing pass and set once a modal actually opens, so later
     * posted modal entries are skipped until the next pass.
     */
    private boolean showedOneModal;


    /**
     * Every getInstance call overwrites this static stage, so the single instance always uses the
     * stage passed in most recently.
     */
    private static Stage mStage;
    private static NotificationService instance;

    /**
     * Creates the instance lazily on the first call, but assigns mStage on every call, even when
     * the instance already exists.
     */
    public static NotificationService getInstance( Stage stage ) {
        mStage = stage;
        if( instance == null ) {
            instance = new NotificationService();
        }
        return instance;
    }

    /**
     * counter is sent as run_count. The request is asynchronous, so this method returns before any
     * reply, and only the listener updates notificationData.
     */
    public void runNotificationService(int counter) {
        try {
            IPlatformUtils platformUtils = ScreenManager.getPlatformUtils();
            boolean hasWifi = platformUtils.hasWifiConnection();
            String deviceId = platformUtils.getPhoneId();
            // A null platform id becomes empty, so the parameter and the hash input never carry a
            // null.
            if( deviceId == null) {
                deviceId = "";
            }
            // When a profile exists, its emailId replaces the platform id both as phone_id and in
            // the hash input.
            Profile prof = Profile.getProfile();
            if( prof != null ) {
                deviceId = prof.emailId;
            }
            LogUtil.i("Phone id: " + deviceId);

            // The SHA-1 is taken over the id with a fixed suffix appended, and it is sent as the
            // hash parameter alongside the plain id.
            String hash = ScreenManager.getPlatformUtils().encodeToSHA1(deviceId + "1912");

            Map<String, String> parameters = new HashMap<String, String>();

            parameters.put( "phone_id", deviceId );
            parameters.put( "app_package", "com.lordalin.tute" );
            parameters.put( "provider", Configuration.provider.toString().toLowerCase() );
            parameters.put( "app_version", String.valueOf(platformUtils.getVersionCode()) );
            parameters.put( "device_model", platformUtils.getModel() );
            parameters.put( "os_version", String.valueOf(platformUtils.getSDKVersion()) );
            parameters.put( "platform", Gdx.app.getType().toString() );
            parameters.put( "wifi", String.valueOf(hasWifi) );
            // If getCarrierName returned null, toLowerCase would throw; the outer catch logs it
            // and no request is sent.
            parameters.put( "carrier", platformUtils.getCarrierName().toLowerCase() );
            parameters.put( "run_count", String.valueOf(counter) );
            parameters.put( "is_xlarge", String.valueOf(Tools.isTablet()) );
            parameters.put( "hash", hash );

            Net.HttpRequest request = new Net.HttpRequest("GET");
            String url = JedisService.getBaseUrl()+"/service/notification/index.php";

            request.setUrl(url);
            // For a GET request, libGDX appends this form-encoded content to the URL as the query
            // string.
            request.setContent(HttpParametersUtils.convertHttpParameters(parameters));
            Gdx.net.sendHttpRequest(request, new Net.HttpResponseListener() {
                @Override
                public void handleHttpResponse(Net.HttpResponse httpResponse) {

                    String result = httpResponse.getResultAsString();
                    LogUtil.i(result);
                    try {
                        // Only a response that parses replaces notificationData; a parse error is
                        // logged and the previous data stays in place.
                        JsonValue jsonValue = new JsonReader().parse(result);
                        notificationData = jsonValue;
                    } catch( Exception e ) {
                        LogUtil.e(e);
                    }
                }

                @Override
                public void failed(Throwable t) {

                }

                @Override
                public void cancelled() {

                }
            });
        } catch( Exception e ) {
            LogUtil.e(e);
        }
    }

    /**
     * modalGroup is looked up by the name "generic_modal" on the current stage and dereferenced in
     * the loop. If it is missing, the first modal entry throws, and the catch below ends the whole
     * pass.
     */
    public void proccessNotificationMessage() {
        final Group modalGroup = (Group) mStage.getRoot().findActor( "generic_modal" );

        if( notificationData != null ) {
            showedOneModal = false;
            try {

                final Preferences prefs = Gdx.app.getPreferences("PREFS_TUTE");

                // If the payload has no "signal" child, get returns null and the iterator call
                // throws, which the catch logs.
                JsonValue notifsArray = notificationData.get("signal");
                final Iterator<JsonValue> iterator = notifsArray.iterator();
                while( iterator.hasNext() ) {
                    final JsonValue notification = iterator.next();

                    String type = notification.getString("type");
                    // The flag is only set later, inside showNotificationModal on the render
                    // thread, so several modal entries can be posted in one pass. The recheck
                    // there lets only the first entry that passes its preference gate appear.
                    if( "modal".equals(type) && !showedOneModal && !modalGroup.isVisible() ) {

                        Gdx.app.postRunnable(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    showNotificationModal(notification);
                                } catch (Exception e) {
                                    LogUtil.e(e);
                                }
                            }
                        });

                    } else if( "pref".equals(type) ) {
                        // A pref entry carries key, var and value. var selects the typed put; an
                        // unrecognised var writes nothing but still reaches the flush.
                        String key = notification.getString("key");
                        String valueType = notification.getString("var");

                        if( "int".equals(valueType) ) {
                            int value = notification.getInt("value");
                            prefs.putInteger(key, value);
                        } else if( "bool".equals(valueType) ) {
                            boolean value = notification.getBoolean("value");
                            prefs.putBoolean(key, value);
                        } else if( "str".equals(valueType) ) {
                            String value = notification.getString("value");
                            prefs.putString(key, value);
                        }
                        prefs.flush();
                    }
                }
            } catch( Exception e ) {
                // Any exception stops the remaining entries, while prefs from entries already
                // handled in this pass have been flushed.
                LogUtil.i("NotificationService", "Processing of Notification Sercvice failed: "+e);
            }
        }

    }


    /**
     * The message's hash doubles as a preference key that defaults to true. It is set to false and
     * flushed before the modal shows, so a given hash opens at most once while those preferences
     * persist, however the dialog is dismissed.
     */
    private void showNotificationModal(JsonValue messageData) throws Exception {
        Preferences prefs = Gdx.app.getPreferences("PREFS_TUTE");
        String title = messageData.getString("title");
        String body = messageData.getString("body");
        String hash = messageData.getString("hash");
        boolean showModal = prefs.getBoolean(hash, true);

        if( showModal && !showedOneModal ) {
            showedOneModal = true;
            prefs.putBoolean(hash, false);
            prefs.flush();
            final GenericModal modal = new GenericModal(mStage);
            this.modal = modal;
            modal.setName("notif_modal");
            modal.setBody(body);
            modal.setTitle(title);
            // Options are applied in array order. A later link or info option overwrites the
            // positive text and callback set by an earlier one, and a later cancel-style option
            // overwrites the negative one.
            JsonValue buttonObject = messageData.get("option");

            Iterator<JsonValue> iterator = buttonObject.iterator();
            while( iterator.hasNext() ) {
                JsonValue option = iterator.next();
                String type = option.getString("type");
                String label = option.getString("label");
                if( "link".equals(type) ) {
                    final String href = option.getString("href");
                    modal.setPositiveButtonText(label);
                    modal.positiveCallback = new Callback<Object>() {
                        @Override
                        public void onCallback(Object pCallbackValue) {
                            Gdx.net.openURI(href);
                            modal.close();
                        }
                    };
                } else if( "cancel".equals(type) || "not_again".equals(type) ) {
                    modal.setNegativeButtonText(label);
                    modal.negativeCallback = new Callback<Object>() {
                        @Override
                        public void onCallback(Object pCallbackValue) {
                            modal.close();
                        }
                    };
                } else if( "info".equals(type) ) {
                    modal.setPositiveButtonText(label);
                    modal.hideNegative();
                    modal.positiveCallback = new Callback<Object>() {
                        @Override
                        public void onCallback(Object pCallbackValue) {
                            modal.close();
                        }
                    };
                } else if( "cancelable".equals(type) ) {
                    if( !Tools.isDesktop() ) {
                        modal.setCancelable(false);
                    }
                    modal.setNegativeButtonText(label);
                    modal.negativeCallback = new Callback<Object>() {
                        @Override
                        public void onCallback(Object pCallbackValue) {
                            ScreenManager.getPlatformUtils().exitGame();
                        }
                    };
                }
            }

            modal.show();
        }
    }

    /**
     * Returns false before any notification modal has been built.
     */
    public boolean isShowing() {
        return modal != null && modal.isShowing();
    }

    public GenericModal getModal() {
        return modal;
    }
}
