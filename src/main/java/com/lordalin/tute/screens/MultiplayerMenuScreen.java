/*
 * Builds the multiplayer menu: four buttons in a two-by-two grid that open fast match, lobby,
 * rankings or friends, and an info panel with three live counters for tables, registered players
 * and connected players. The constructor lays everything out once, positioning each piece relative
 * to the header and the info panel, and calls silentLogin when the profile has a linked account.
 * Each render frame adds the elapsed time, and about every two seconds, while no request is
 * outstanding, loadData asks JedisService for new counts and its callback writes them into the
 * labels. Hiding the screen clears the shared image cache.
 */
package com.lordalin.tute.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.lordalin.tute.enums.LoginMode;
import com.lordalin.tute.model.Profile;
import com.lordalin.tute.screens.modals.NotificationsBar;
import com.lordalin.tute.services.JedisService;
import com.lordalin.tute.utils.AssetsHandler;
import com.lordalin.tute.utils.Callback;
import com.lordalin.tute.utils.LocalCache;
import com.lordalin.tute.utils.ScreenManager;
import com.lordalin.tute.utils.Tools;

public class MultiplayerMenuScreen extends BaseScreen implements InputProcessor {


    private Stage mStage = new Stage(Tools.getViewport());

    /**
     * The counter labels start as "-" and are rewritten only by the loadData callback.
     */
    private Label mLabelRegisteredDynamic;
    private Label mLabelConnectedDynamic;
    private Label mLabelLobbyDynamic;
    private NotificationsBar mNotificationsBar;
    /**
     * Seconds since the last refresh request was sent; it is reset to zero each time loadData
     * runs.
     */
    private float deltaSum;
    /**
     * True from the moment a refresh request is sent until its callback arrives; render sends no
     * new request while it is set.
     */
    private boolean mUpdating;


    public MultiplayerMenuScreen() {
        Tools.addMenuBackground(mStage);

        Group header = Tools.addHeader(mStage, Tools.getString("multiplayer"));

        TextButton fastButton = new TextButton(Tools.getString("fast_match").toUpperCase(), Tools.getMenuButtonStyle("blue"));

        TextButton lobbyButton = new TextButton(Tools.getString("lobby").toUpperCase(), Tools.getMenuButtonStyle("red"));

        TextButton rankingButton = new TextButton(Tools.getString("rankings").toUpperCase(), Tools.getMenuButtonStyle("green"));

        TextButton friendsButton = new TextButton(Tools.getString("friends").toUpperCase(), Tools.getMenuButtonStyle("blue"));

        fastButton.addListener(
                new ClickListener() {
                    @Override
                    public void clicked(InputEvent event, float x, float y) {
                        Tools.playGenericClick();
                        ScreenManager.getInstance().pushScreen(new MultiplayerLobbyScreen(true));
                    }
                });

        lobbyButton.addListener(
                new ClickListener() {
                    @Override
                    public void clicked(InputEvent event, float x, float y) {
                        Tools.playGenericClick();
                        ScreenManager.getInstance().pushScreen(new MultiplayerLobbyScreen(false));
                    }
                });

        rankingButton.addListener(
                new ClickListener() {
                    @Override
                    public void clicked(InputEvent event, float x, float y) {
                        Tools.playGenericClick();
                        ScreenManager.getInstance().pushScreen(new MultiplayerRankingScreen());
                    }
                });

        friendsButton.addListener(
                new ClickListener() {
                    @Override
                    public void clicked(InputEvent event, float x, float y) {
                        Tools.playGenericClick();
                        // Guests get a notification instead of the friends list. mNotificationsBar
                        // is assigned later in the constructor, but it is read only when a click
                        // happens, after construction has finished.
                        if (LoginMode.GUEST.equals(Tools.getLoginMode())) {
                            mNotificationsBar.show(Tools.getString("friends_forbidden"));
                        } else {
                            ScreenManager.getInstance().pushScreen(new FriendsScreen());
                        }
                    }
                });

        mStage.addActor(fastButton);
        mStage.addActor(lobbyButton);
        mStage.addActor(rankingButton);
        mStage.addActor(friendsButton);


        Image centerInfoImage = new Image(AssetsHandler.getInstance().findRegion("base_menu_multiplayer"));
        Group infoGroup = new Group();

        infoGroup.setWidth(centerInfoImage.getWidth());
        infoGroup.setHeight(centerInfoImage.getHeight());
        // The panel is centred horizontally and placed 50 scaled pixels below the header's bottom
        // edge.
        infoGroup.setPosition(mStage.getWidth() / 2 - infoGroup.getWidth() / 2, header.getY() - infoGroup.getHeight() - Tools.getScreenPixels(50));

        infoGroup.addActor(centerInfoImage);
        mStage.addActor(infoGroup);

        //Text
        BitmapFont bmpFontHeader = AssetsHandler.getInstance().findBitmapFont("yanone");
        Label.LabelStyle lblStyle = new Label.LabelStyle(bmpFontHeader, new Color(0.937254902f, 0.729411765f, 0, 1));


        Label registeredLabel = new Label(Tools.getString("registered"), lblStyle);
        registeredLabel.setAlignment(Align.topLeft);
        registeredLabel.setWrap(true);
        // Every label in the panel spans the panel's full size. The offset passed here, together
        // with the alignment, decides where the text lands, so captions and counters are shifted
        // left, centre or right rather than sized into columns.
        registeredLabel.setBounds(Tools.getScreenPixels(145), -Tools.getScreenPixels(70), infoGroup.getWidth(), infoGroup.getHeight());
        infoGroup.addActor(registeredLabel);

        Label.LabelStyle lblStyleDyn = new Label.LabelStyle(bmpFontHeader, Color.WHITE);
        mLabelRegisteredDynamic = new Label("-", lblStyleDyn);
        mLabelRegisteredDynamic.setAlignment(Align.center);
        mLabelRegisteredDynamic.setWrap(true);
        mLabelRegisteredDynamic.setBounds(-Tools.getScreenPixels(25), (registeredLabel.getY() - Tools.getScreenPixels(15)), infoGroup.getWidth(), infoGroup.getHeight());
        mLabelRegisteredDynamic.setBounds(-Tools.getScreenPixels(420), -Tools.getScreenPixels(10), infoGroup.getWidth(), infoGroup.getHeight());
        infoGroup.addActor(mLabelRegisteredDynamic);


        Label connectedLabel = new Label(Tools.getString("connected"), lblStyle);
        connectedLabel.setAlignment(Align.center | Align.top);
        // Copies the first caption's scale so that all three captions render at one size.
        connectedLabel.setFontScale(registeredLabel.getFontScaleX());
        connectedLabel.setWrap(true);
        connectedLabel.setBounds(-Tools.getScreenPixels(10), registeredLabel.getY(), infoGroup.getWidth(), infoGroup.getHeight());
        infoGroup.addActor(connectedLabel);

        mLabelConnectedDynamic = new Label("-", lblStyleDyn);
        mLabelConnectedDynamic.setAlignment(Align.center);
        mLabelConnectedDynamic.setWrap(true);
        mLabelConnectedDynamic.setBounds(-Tools.getScreenPixels(5), -Tools.getScreenPixels(10), infoGroup.getWidth(), infoGroup.getHeight());
        infoGroup.addActor(mLabelConnectedDynamic);


        Label lobbyLabel = new Label(Tools.getString("tables"), lblStyle);
        lobbyLabel.setAlignment(Align.topRight);
        lobbyLabel.setFontScale(registeredLabel.getFontScaleX());
        lobbyLabel.setWrap(true);
        lobbyLabel.setBounds(-Tools.getScreenPixels(150), registeredLabel.getY(), infoGroup.getWidth(), infoGroup.getHeight());
        infoGroup.addActor(lobbyLabel);

        mLabelLobbyDynamic = new Label("-", lblStyleDyn);
        mLabelLobbyDynamic.setAlignment(Align.center);
        // The tables counter is drawn 0.1 smaller than the caption scale, for example at 0.9 when
        // the captions use 1.0.
        mLabelLobbyDynamic.setFontScale(registeredLabel.getFontScaleX() - 0.1f);
        mLabelLobbyDynamic.setWrap(true);
        mLabelLobbyDynamic.setBounds(Tools.getScreenPixels(405), -Tools.getScreenPixels(10), infoGroup.getWidth(), infoGroup.getHeight());
        infoGroup.addActor(mLabelLobbyDynamic);

        //Position buttons inside grid
        fastButton.setPosition(mStage.getWidth() / 2 - fastButton.getWidth() - Tools.getScreenPixels(100),
                                infoGroup.getY() - fastButton.getHeight() - Tools.getScreenPixels(100));

        // Lobby mirrors fast match across the stage centre: fast match ends 100 scaled pixels left
        // of the centre and lobby starts 100 to the right of it, on the same row 100 below the
        // info panel.
        lobbyButton.setPosition(mStage.getWidth() / 2 + Tools.getScreenPixels(100),
                                fastButton.getY());

        // The second row sits 30 scaled pixels below the first, and friends reuses lobby's x and
        // ranking's y to complete the two-by-two grid.
        rankingButton.setPosition(fastButton.getX(),
                                    fastButton.getY() - rankingButton.getHeight() - Tools.getScreenPixels(30));

        friendsButton.setPosition(lobbyButton.getX(), rankingButton.getY());

        Tools.addBackButton(mStage);

        mNotificationsBar = new NotificationsBar(mStage);

        // Only profiles with a linked account trigger silentLogin, once each time this screen is
        // constructed.
        if (Profile.getProfile().hasFacebook()) {
            ScreenManager.getFacebook().silentLogin();
        }
    }

    private void loadData() {
        // Set before the request goes out so that render cannot send a second one while this one
        // is pending.
        mUpdating = true;
        JedisService.getMultiplayerMenuData(new Callback<Object>() {
            @Override
            public void onCallback(Object pCallbackValue) {
                mUpdating = false;
                // The result is read as three counts: index 0 for tables, 1 for registered players
                // and 2 for connected players.
                Long[] vals = (Long[])pCallbackValue;

                // Values below zero leave a label unchanged, so it keeps "-" or the last count it
                // showed; for example {-1, 57, 12} updates only the registered and connected
                // counters.
                if (vals[0] > -1) {
                    mLabelLobbyDynamic.setText("" + vals[0]);
                }

                if (vals[1] > -1) {
                    mLabelRegisteredDynamic.setText("" + vals[1]);
                }

                if (vals[2] >-1) {
                    mLabelConnectedDynamic.setText("" + vals[2]);
                }
            }
        });
    }

    @Override
    public void show() {
        Gdx.input.setInputProcessor(new InputMultiplexer(mStage, this));
        // Denounces are refreshed each time the screen becomes visible, before the base class show
        // runs.
        Profile.updateDenouncesFromRedis();
        super.show();
    }

    /**
     * Hiding the screen empties the shared image cache and, unlike show, does not call the base
     * class.
     */
    @Override
    public void hide() {
        //Unload cache
        LocalCache.imagesCache.clear();
    }

    @Override
    public void pause() {
        super.pause();
    }

    @Override
    public void resume() {
        super.resume();
    }

    @Override
    public boolean keyDown(int keycode) { return false; }

    @Override
    public boolean keyUp(int keycode) {
        boolean handled = false;
        // Back pops this screen whenever the stage has not already consumed the key.
        if (keycode == Input.Keys.BACK) {
            ScreenManager.getInstance().popScreen();
            handled = true;
        }
        return handled;
    }

    @Override
    public boolean keyTyped(char character) { return false; }

    @Override
    public boolean touchDown(int screenX, int screenY, int pointer, int button) { return false; }

    @Override
    public boolean touchUp(int screenX, int screenY, int pointer, int button) { return false; }

    @Override
    public boolean touchDragged(int screenX, int screenY, int pointer) { return false; }

    @Override
    public boolean mouseMoved(int screenX, int screenY) { return false; }

    @Override
    public boolean touchCancelled(int screenX, int screenY, int pointer, int button) {
        return false;
    }

    @Override
    public boolean scrolled(float amountX, float amountY) { return false; }

    @Override
    public void showFriendRequest(Profile oppProfile) {
        // The modal is built on this screen's stage, with the screen itself passed along.
        Tools.showFriendRequestModal(this, mStage, oppProfile);
    }

    @Override
    public void cancelFriendRequest(Profile profile) {
        Tools.cancelFriendRequest(mStage, profile);
    }

    @Override
    public void render(float delta) {
        // The base class renders first, and then the screen is cleared and the stage is drawn.
        super.render(delta);

        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
        mStage.act(delta);
        mStage.draw();

        //Refresh the counters every two seconds unless a request is pending
        if (deltaSum >= 2 && !mUpdating) {
            // With 0.5-second frames, deltaSum reads 0, 0.5, 1.0 and 1.5, then 2.0 on the fifth
            // frame, which sends the request; the counters therefore stay "-" for about two
            // seconds after the screen first renders.
            loadData();
            deltaSum = 0;
        } else {
            // While a request is pending the sum keeps growing, so the next request goes out on
            // the first frame after the callback clears mUpdating; the delta of a frame that sends
            // a request is not counted.
            deltaSum += delta;
        }
    }

    @Override
    public void dispose() {
        mStage.dispose();
    }
}
