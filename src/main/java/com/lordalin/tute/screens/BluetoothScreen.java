/*
 * Runs the two-device Bluetooth pairing menu. The flow is: turn Bluetooth on, make the device
 * visible or connect to a listed peer, exchange profiles, then start a two-player match. The
 * constructor builds the buttons and registers three callbacks on the platform Bluetooth
 * interface. The "enabled" callback unlocks the connect and visibility buttons. The "connected"
 * callback sends a CONNECTED message carrying this player's profile. Incoming messages land in
 * Cache.multiplayerBluetoothQueue, and render drains them one every two seconds. Play unlocks once
 * the link is up and the peer's profile has arrived. The lower of the two addresses becomes host.
 */
package com.lordalin.tute.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.actions.SequenceAction;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Label.LabelStyle;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.lordalin.tute.enums.ConnectionMode;
import com.lordalin.tute.enums.GameStatus;
import com.lordalin.tute.enums.MessageType;
import com.lordalin.tute.enums.Mode;
import com.lordalin.tute.enums.RegionEnum;
import com.lordalin.tute.interfaces.IBluetooth;
import com.lordalin.tute.model.CPU;
import com.lordalin.tute.model.GameConfig;
import com.lordalin.tute.model.Match;
import com.lordalin.tute.model.Profile;
import com.lordalin.tute.model.User;
import com.lordalin.tute.model.WebData;
import com.lordalin.tute.screens.modals.BluetoothListModal;
import com.lordalin.tute.screens.modals.LoadingModal;
import com.lordalin.tute.screens.modals.NotificationsBar;
import com.lordalin.tute.utils.AssetsHandler;
import com.lordalin.tute.utils.Cache;
import com.lordalin.tute.utils.Callback;
import com.lordalin.tute.utils.JSONUtils;
import com.lordalin.tute.utils.LocalCache;
import com.lordalin.tute.utils.LogUtil;
import com.lordalin.tute.utils.ScreenManager;
import com.lordalin.tute.utils.SoundsPlayer;
import com.lordalin.tute.utils.Tools;

import java.util.ArrayList;
import java.util.Collections;

public class BluetoothScreen extends BaseScreen implements InputProcessor {
    private Stage mStage;

    private com.badlogic.gdx.scenes.scene2d.ui.TextButton turnOnButton;
    private com.badlogic.gdx.scenes.scene2d.ui.TextButton mButtonDiscoverImage;
    private com.badlogic.gdx.scenes.scene2d.ui.TextButton mButtonPlayImage;
    private com.badlogic.gdx.scenes.scene2d.ui.TextButton mButtonConnectImage;
    private IBluetooth mBluetoothInterface;
    private LoadingModal mLoadingModal;
    private NotificationsBar mNotificationsBar;
    private Profile mOpponentsProfile;
    private Profile mProfile;
    protected boolean mOpponentConnected;
    private BluetoothListModal mBluetoothModal;
    /**
     * Seconds since the last Bluetooth queue poll; reset at 2.
     */
    private float deltaSum;
    /**
     * Set from the "from" field of a received CONNECTED message, which the peer fills with its
     * opponent's address. It therefore holds this device's address as the peer sees it, and stays
     * null until that message arrives.
     */
    private String mMacAddress;

    public BluetoothScreen() {
        super();
        mStage = new Stage(Tools.getViewport());

        Tools.addMenuBackground(mStage);

        mBluetoothInterface = ScreenManager.getBluetooth();
        mProfile = Profile.getProfile();

        Tools.addHeader(mStage, Tools.getString("bluetooth"));

        BitmapFont bmpFont = AssetsHandler.getInstance().findBitmapFont("yanone");

        LabelStyle styleLbl = new LabelStyle(bmpFont, Color.WHITE);
        Label lbl = new Label(Tools.getString("bluetooth_message"), styleLbl);
        lbl.setFontScale(1f);
        lbl.setAlignment(Align.center);
        lbl.setWrap(true);
        float labelSize = Tools.getScreenPixels(200);
        // Leaves a 100-scaled-pixel margin on each side: x starts at 100 and the width is the
        // stage width minus 200.
        lbl.setBounds(Tools.getScreenPixels(100), Tools.getScreenPixels(200), mStage.getWidth() - labelSize, mStage.getHeight());
        mStage.addActor(lbl);

        turnOnButton = new TextButton(Tools.getString("turn_on").toUpperCase(), Tools.getMenuButtonStyle("blue"));
        turnOnButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // Each handler checks isDisabled itself, so disabled buttons ignore clicks that
                // still reach the listener.
                if (!turnOnButton.isDisabled()) {
                    Tools.playGenericClick();
                    enableBluetooth();
                }
            }
        });

        mButtonConnectImage = new TextButton(Tools.getString("connect").toUpperCase(), Tools.getMenuButtonStyle("blue"));
        mButtonConnectImage.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if (!mButtonConnectImage.isDisabled()) {
                    Tools.playGenericClick();
                    mBluetoothModal.show();
                }
            }
        });


        mButtonDiscoverImage = new TextButton(Tools.getString("make_visible").toUpperCase(), Tools.getMenuButtonStyle("green"));
        mButtonDiscoverImage.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if (!mButtonDiscoverImage.isDisabled()) {
                    Tools.playGenericClick();
                    doDiscoverable();
                }
            }
        });

        mButtonPlayImage = new TextButton(Tools.getString("play").toUpperCase(), Tools.getMenuButtonStyle("blue"));
        mButtonPlayImage.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if (!mButtonPlayImage.isDisabled()) {
                    Tools.playGenericClick();
                    doPlayClick();
                }
            }
        });

        // Layout is relative to the connect button at the origin: turn-on to its left and
        // make-visible to its right, each 60 scaled pixels away, and play 120 scaled pixels above
        // the row.
        mButtonConnectImage.setPosition(0, 0);
        turnOnButton.setPosition(mButtonConnectImage.getX() - mButtonConnectImage.getWidth() - Tools.getScreenPixels(60), mButtonConnectImage.getY());
        mButtonDiscoverImage.setPosition(mButtonConnectImage.getX() + mButtonConnectImage.getWidth() + Tools.getScreenPixels(60), mButtonConnectImage.getY());
        mButtonPlayImage.setPosition(mButtonConnectImage.getX(), turnOnButton.getY() + turnOnButton.getHeight() + Tools.getScreenPixels(120));

        Group buttonsGroup = new Group();
        buttonsGroup.addActor(mButtonConnectImage);
        buttonsGroup.addActor(turnOnButton);
        buttonsGroup.addActor(mButtonDiscoverImage);
        buttonsGroup.addActor(mButtonPlayImage);
        buttonsGroup.setWidth(mButtonConnectImage.getWidth() + Tools.getScreenPixels(80));
        // Centres the group around the connect button's width plus 80, then shifts it right by 40
        // scaled pixels. When the aspect ratio is not kept, it moves another 22.
        buttonsGroup.setPosition((mStage.getWidth() / 2) - (buttonsGroup.getWidth() / 2) + Tools.getScreenPixels(40), Tools.getScreenPixels(160));
        if(!Tools.keepAspectRatio()) {
            buttonsGroup.setX(buttonsGroup.getX()+Tools.getScreenPixels(22));
        }
        mStage.addActor(buttonsGroup);


        Callback<Object> callbackMessage = new Callback<Object>() {

            @Override
            public void onCallback(Object pValue) {
                // Shows any text reported by the Bluetooth layer in the notification bar, passing
                // 2 as the second argument.
                mNotificationsBar.show(pValue.toString(), 2);
            }
        };

        Callback<Object> callbackEnabled = new Callback<Object>() {

            @Override
            public void onCallback(Object pValue) {
                LogUtil.i("CALLBACK");
                // The enabled callback is expected to deliver a Boolean. When it is false, only
                // the loading modal is closed and every button keeps its state.
                Boolean b = (Boolean) pValue;
                mLoadingModal.close();
                if (b) {
                    mBluetoothModal.addPanelList();
                    // Make-visible is enabled only when Bluetooth is on and the device is not
                    // already discoverable.
                    mButtonDiscoverImage.setDisabled(!mBluetoothInterface.isEnabled());
                    if (mBluetoothInterface.alreadyDiscoverable())
                        mButtonDiscoverImage.setDisabled(true);
                    mButtonConnectImage.setDisabled(false);
                    turnOnButton.setDisabled(true);
                }
            }
        };

        Callback<Object> callbackConnected = new Callback<Object>() {

            @Override
            public void onCallback(Object pValue) {
                // As soon as a link is made, this device's profile goes to the peer; the peer's
                // processMessage stores it and unlocks Play.
                sendMessage(GameStatus.CONNECTED);
            }
        };

        mBluetoothInterface.setCallbackMessage(callbackMessage);
        mBluetoothInterface.setCallbackConnected(callbackConnected);
        mBluetoothInterface.setCallbackEnabled(callbackEnabled);

        Tools.addBackButton(mStage);

        mLoadingModal = new LoadingModal(mStage);
        mNotificationsBar = new NotificationsBar(mStage);
        // All three action buttons start disabled; only turn-on is usable until the enabled
        // callback or checkPlayButton changes them.
        mButtonDiscoverImage.setDisabled(true);
        mButtonConnectImage.setDisabled(true);
        mButtonPlayImage.setDisabled(true);

        mBluetoothModal = new BluetoothListModal(mStage);
        Callback<Object> closeCallback = new Callback<Object>() {
            @Override
            public void onCallback(Object pValue) {
                mBluetoothModal.close();
            }
        };
        mBluetoothModal.closeCallback = closeCallback;

        // Initially start if BT is enabled
        if (mBluetoothInterface.isEnabled())
            mBluetoothInterface.start();


        // Clears both shared queues so messages left from an earlier session are not processed
        // here or in gameplay.
        Cache.multiplayerBluetoothQueue.clear();
        Cache.multiplayerGameplayQueue.clear();

        // Request location permission after a short delay
        Action end = Actions.run(new Runnable() {
            @Override
            public void run() {
                ScreenManager.getPlatformUtils().requestCoarseLocationPermission();
            }
        });
        // Delays the coarse-location permission request by 1.5 seconds, run through the stage's
        // action queue, so render must be acting on the stage for it to fire.
        SequenceAction sequence = Actions.sequence(Actions.delay(1.5f), end);
        mStage.addAction(sequence);
    }

    /**
     * Wraps a status in a BLUETOOTH WebData, attaches this player's profile JSON and sets "from"
     * to the peer's address. Any failure is logged and swallowed, so callers get no signal that
     * sending failed.
     */
    private void sendMessage(GameStatus gameStatus) {
        try {
            WebData webData = JSONUtils.getObject(MessageType.BLUETOOTH, gameStatus.toString());
            LogUtil.i("SENDING ************ "+gameStatus+" ************** SENDING");
            webData.data = mProfile.getJson();
            webData.from = mBluetoothInterface.getOpponentAddress();
            Long val = mBluetoothInterface.sendMessage(webData.toString());
            LogUtil.i("Message sent: " + val);
        } catch (Exception e) {
            LogUtil.e(e);
        }
    }

    /**
     * Both devices sort the same pair of addresses, so each reaches the same host choice
     * independently. For example, sorting "B" and "A" puts "A" first, so the device whose
     * mMacAddress is "A" hosts. mMacAddress must already be set, which the Play button guarantees
     * by waiting for mOpponentConnected.
     */
    protected void doPlayClick() {
        Tools.playMenuClick();
        ArrayList<String> macAddresses = new ArrayList<String>();
        macAddresses.add(mMacAddress);
        macAddresses.add(mBluetoothInterface.getOpponentAddress());
        Collections.sort(macAddresses);
        LogUtil.i("******** macAddresses: " + macAddresses);

        if (macAddresses.get(0).equals(mMacAddress)) {
            startGameplay(mOpponentsProfile, true);
        }
        else {
            startGameplay(mOpponentsProfile, false);
        }
    }

    /**
     * mUser.profile is mProfile itself, so assigning emailId below overwrites the cached profile's
     * email with the address; the opponent's profile is changed the same way.
     */
    private void startGameplay(Profile opponentsProfile, final boolean pIamHost) {
        final User mUser = new User();
        mUser.profile = mProfile;
        mUser.profile.emailId = mMacAddress;
        final User mOpponent = new CPU();
        mOpponent.profile = opponentsProfile;
        mOpponent.profile.emailId = ScreenManager.getBluetooth().getOpponentAddress();

        LogUtil.i("User name: "+mUser.profile.name);
        LogUtil.i("User email: "+mUser.profile.emailId);
        LogUtil.i("Opponent name: "+mOpponent.profile.name);
        LogUtil.i("Opponent email: "+mOpponent.profile.emailId);
        LogUtil.i("******** pIamHost: " + pIamHost);

        // Stores the user's address in Match.emailBluetoothPrefsKey.
        Match.emailBluetoothPrefsKey = mUser.profile.emailId;

        SoundsPlayer.getInstance().pauseMenuMusic();

        // The host's tute and total-rounds settings decide the match, so both sides use the same
        // configuration.
        final GameConfig game = new GameConfig();
        if (pIamHost) {
            game.tute = mProfile.tute;
            game.rounds = mProfile.totalRounds;
        }
        else {
            game.tute = mOpponent.profile.tute;
            game.rounds = mOpponent.profile.totalRounds;
        }
        // The host is always first in the user list on both devices, and only the host user gets
        // host = true.
        final ArrayList<User> users = new ArrayList<User>();
        if (pIamHost) {
            users.add(mUser);
            users.add(mOpponent);
        }
        else {
            users.add(mOpponent);
            users.add(mUser);
        }

        if (pIamHost) {
            mUser.host = true;
        }
        else {
            mOpponent.host = true;
        }
        // The screen push is posted to the render thread because this method is also reached from
        // message handling and Bluetooth callbacks.
        Gdx.app.postRunnable(new Runnable() {

            @Override
            public void run() {
                LogUtil.i("START GAMEPLAY");
                LocalCache.connectionMode = ConnectionMode.BLUETOOTH;
                ScreenManager.getInstance().pushScreen(
                        new GameplayScreen(users , Mode.MULTIPLAYER,
                                RegionEnum.CASTILLA_NUEVA, pIamHost, game));
            }
        });

    }

    /**
     * The loading modal stays up until resume() or the enabled callback closes it.
     */
    protected void doDiscoverable() {
        if (!mBluetoothInterface.alreadyDiscoverable()) {
            mLoadingModal.show(Tools.getString("making_visible"));
            mBluetoothInterface.makeDiscoverable();
        }
    }

    protected void enableBluetooth() {
        if (!mBluetoothInterface.isEnabled()) {
            mLoadingModal.show(Tools.getString("enabling_bluetooth"));
            mBluetoothInterface.start();
        }
    }

    /**
     * Handles the handshake. CONNECTED stores the peer profile and this device's address.
     * START_GAME replies CONFIRM_GAME and starts as host. CONFIRM_GAME starts as guest. An unknown
     * status or bad payload throws inside the try and is only logged.
     */
    private void processMessage(String value) {
        try {
            WebData wData = WebData.toWebData(value);
            GameStatus gameStatus = GameStatus.valueOf(wData.value);
            LogUtil.i("processMessage: "+value);
            Profile profile = Profile.toProfile(wData.data);
            LogUtil.i("RECEIVED ************ "+gameStatus+" ************** RECEIVED");
            switch (gameStatus) {
                case CONNECTED:
                    mOpponentsProfile = profile;
                    mOpponentConnected = true;
                    mMacAddress = wData.from;
                    break;
                case CONFIRM_GAME:
                    mLoadingModal.show(Tools.getString("starting_match"));
                    startGameplay(profile, false);
                    break;
                case START_GAME:
                    sendMessage(GameStatus.CONFIRM_GAME);
                    startGameplay(profile, true);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            LogUtil.e(e);
        }
    }

    /**
     * Takes at most one message per call, so with render calling it every two seconds a backlog of
     * three messages takes about six seconds to clear.
     */
    protected void checkMessages() {
        if (!Cache.multiplayerBluetoothQueue.isEmpty()) {
            final String value = Cache.multiplayerBluetoothQueue.poll();

            Gdx.app.postRunnable(new Runnable() {

                @Override
                public void run() {
                    processMessage(value);
                }
            });

        }
    }

    /**
     * Runs on the render thread. It only ever enables Play; once the link and the peer profile are
     * both present it also locks connect and make-visible.
     */
    protected void checkPlayButton() {
        Gdx.app.postRunnable(new Runnable() {

            @Override
            public void run() {
                if (mBluetoothInterface.isConnected() && mOpponentConnected) {
                    mButtonPlayImage.setDisabled(false);
                    mButtonConnectImage.setDisabled(true);
                    mButtonDiscoverImage.setDisabled(true);
                }
            }
        });
    }

    @Override
    public void show() {
        // The stage gets input first, and this screen receives only the events the stage leaves
        // unhandled, such as the back key.
        Gdx.input.setInputProcessor(new InputMultiplexer(mStage, this));
        // Drops anything that arrived while another screen was on top before polling resumes.
        Cache.multiplayerBluetoothQueue.clear();
        super.show();
    }


    @Override
    public void hide() {

    }

    @Override
    public void pause() {
        super.pause();
    }

    @Override
    public void resume() {
        super.resume();
        if (mBluetoothInterface.alreadyDiscoverable()) {


        }

        // A loading modal left open from before the pause is closed on return, since no callback
        // may arrive to close it.
        if (mLoadingModal.isShowing())
            mLoadingModal.close();

    }

    @Override
    public boolean keyDown(int keycode) {
        return false;
    }

    /**
     * Back closes the device list if it is open; otherwise it leaves this screen.
     */
    @Override
    public boolean keyUp(int keycode) {
        boolean handled = true;
        if (keycode == Keys.BACK) {
            if (mBluetoothModal.isShowing()) {
                mBluetoothModal.close();
            }
            else
                ScreenManager.getInstance().popScreen();
        }
        else
            handled = false;
        return handled;
    }

    @Override
    public void render(float delta) {
        // Also runs BaseScreen's server polling, because this screen is not one of the classes
        // that render excludes.
        super.render(delta);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

        mStage.act(delta);
        mStage.draw();

        // At 60 frames per second, about 121 frames pass between polls: deltaSum must reach 2
        // before the next message is handled and Play is rechecked.
        if (deltaSum >= 2) {
            checkMessages();
            checkPlayButton();
            deltaSum = 0;
        } else
            deltaSum += delta;
    }

    @Override
    public boolean keyTyped(char character) {
        return false;
    }

    @Override
    public boolean touchDown(int screenX, int screenY, int pointer, int button) {
        return false;
    }

    @Override
    public boolean touchUp(int screenX, int screenY, int pointer, int button) {
        return false;
    }

    @Override
    public boolean touchDragged(int screenX, int screenY, int pointer) {
        return false;
    }

    @Override
    public boolean mouseMoved(int screenX, int screenY) {
        return false;
    }

    /**
     * The stage is disposed after the loading modal that was built on it.
     */
    @Override
    public void dispose() {
        mLoadingModal.dispose();
        mStage.dispose();
    }

    @Override
    public boolean touchCancelled(int screenX, int screenY, int pointer, int button) {
        return false;
    }

    @Override
    public boolean scrolled(float amountX, float amountY) {
        return false;
    }

    /**
     * Both friend-request hooks draw on this screen's stage.
     */
    @Override
    public void showFriendRequest(Profile oppProfile) {
        Tools.showFriendRequestModal(this, mStage, oppProfile);
    }

    @Override
    public void cancelFriendRequest(Profile profile) {
        Tools.cancelFriendRequest(mStage, profile);
    }
}
