/*
 * Shows the multiplayer ranking: a box with the current player's avatar, name, rank and points,
 * plus a vertically scrolling table with one row per ranked player. Each show() calls loadData,
 * which makes two JedisService requests, one for the player list and one for this player's rank
 * and score; their callbacks use Gdx.app.postRunnable so that setupRows and the label updates run
 * on the rendering thread. During act, each row counts the frames in which it is inside the camera
 * frustum and, at 50, pushes its FacebookData onto facebookQueue. render then takes one entry off
 * that queue every half second to load the picture. The Back key hides a visible friend request
 * modal, or otherwise pops the screen.
 */
package com.lordalin.tute.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.lordalin.tute.model.FacebookData;
import com.lordalin.tute.model.Profile;
import com.lordalin.tute.model.User;
import com.lordalin.tute.screens.modals.LoadingModal;
import com.lordalin.tute.screens.modals.UserInfoModal;
import com.lordalin.tute.services.JedisService;
import com.lordalin.tute.utils.AssetsHandler;
import com.lordalin.tute.utils.Callback;
import com.lordalin.tute.utils.LocalCache;
import com.lordalin.tute.utils.LogUtil;
import com.lordalin.tute.utils.ScreenManager;
import com.lordalin.tute.utils.Tools;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;

/**
 * Implements InputProcessor so it can sit behind the stage in an InputMultiplexer and receive the
 * Back key that the stage leaves unhandled.
 */
public class MultiplayerRankingScreen extends BaseScreen implements InputProcessor {

    private Profile mProfile;
    private Stage mStage;

    private Label mRankingLabel;
    private Label mEloLabelDyn;
    private Label.LabelStyle mLblStyleRank;
    private Label.LabelStyle mLblStylePts;
    private ImageButton mBackButton;
    private Group mGroupUserInfoBox;
    private Image mImageAvatar;
    private Table mTable;
    /**
     * Replaced by the ranking callback; row numbers shown in the table come from this list's
     * order, starting at 1.
     */
    private ArrayList<User> mPlayers;
    /**
     * Reset to -1 by loadData; after the rank callback it holds the server's value plus one, so 0
     * means the player has no rank.
     */
    private Long mUserRank;
    private double mPts;
    private LoadingModal mLoadingModal;
    /**
     * Filled by the rows' act() and drained by processFacebookImages, one entry per poll; loadData
     * clears it so entries queued by an earlier load are dropped.
     */
    private Queue<FacebookData> facebookQueue;
    private UserInfoModal mUserInfoModal;
    /**
     * Seconds gathered since the last poll of facebookQueue; reset to 0 on each poll.
     */
    private float deltaSum;

    public MultiplayerRankingScreen() {
        mProfile = Profile.getProfile();
        mStage = new Stage(Tools.getViewport());
        Tools.addMenuBackground(mStage);

        Group header = Tools.addHeaderRanking(mStage, Tools.getString("rankings"));
        // The X works out to stageWidth - width/2 - 40 scaled pixels, e.g. with a stage 1920 wide
        // and a header 600 wide it is 1920 - 300 - 40 = 1580.
        header.setX(mStage.getWidth() - header.getWidth() + (header.getWidth() / 2) - Tools.getScreenPixels(40));
        header.setY(header.getY() + Tools.getScreenPixels(50));

        BitmapFont bmpFont = AssetsHandler.getInstance().findBitmapFont("yanone");

        facebookQueue = new LinkedList<FacebookData>();
        //------- User Info Box

        Image imageBox = new Image(AssetsHandler.getInstance().findRegion("rank_box"));

        mGroupUserInfoBox = new Group();
        mGroupUserInfoBox.setWidth(imageBox.getWidth());
        mGroupUserInfoBox.setHeight(imageBox.getHeight());
        // Right-aligned with a 100 px margin, centred vertically and then raised by 30 px.
        mGroupUserInfoBox.setPosition(mStage.getWidth() - mGroupUserInfoBox.getWidth() - Tools.getScreenPixels(100),
                mStage.getHeight() / 2 - mGroupUserInfoBox.getHeight() / 2 + Tools.getScreenPixels(30));

        mImageAvatar = new Image(Tools.getAvatarRegion(mProfile));
        mImageAvatar.setHeight(Tools.getScreenPixels(270));
        mImageAvatar.setWidth(Tools.getScreenPixels(270));
        // Centred horizontally in the box, with its top 15 px below the box's top edge.
        mImageAvatar.setPosition(mGroupUserInfoBox.getWidth() / 2 - mImageAvatar.getWidth() / 2
                , mGroupUserInfoBox.getHeight() - mImageAvatar.getHeight() - Tools.getScreenPixels(15));

        // Cargo la imagen desde Facebook si existe
        if (mProfile.hasFacebook()) {
            // Replaces the default avatar region with the player's Facebook picture, going through
            // the shared LocalCache.imagesCache.
            Tools.loadFixedSizeFacebookImage(mProfile, mImageAvatar, LocalCache.imagesCache);
        }

        Label.LabelStyle lblStyleDynamic = new Label.LabelStyle(bmpFont, Color.WHITE);

        BitmapFont bmpFontChat = AssetsHandler.getInstance().findBitmapFont("yanone");
        Label labelName = new Label(mProfile.name, lblStyleDynamic);
        labelName.setEllipsis(true);
        labelName.setAlignment(Align.center);
        labelName.setFontScale(1.3f);
        // Spans the box width minus 10 px on each side and is moved down 35 px; ellipsis cuts long
        // names to fit that width.
        labelName.setBounds(Tools.getScreenPixels(10), Tools.getScreenPixels(-35),
                mGroupUserInfoBox.getWidth() - Tools.getScreenPixels(20),
                mGroupUserInfoBox.getHeight());

        BitmapFont bmpFontReg = AssetsHandler.getInstance().findBitmapFont("yanone_reg");
        // This gold colour is used both for the rank label and, through mLblStylePts, for the
        // points label and the row texts.
        mLblStyleRank = new Label.LabelStyle(bmpFontReg, new Color(0.9843137f, 0.7372549f, 0.20392157f, 1));
        mRankingLabel = new Label("-", mLblStyleRank);
        mRankingLabel.setWrap(true);
        mRankingLabel.setAlignment(Align.center);
        mRankingLabel.setBounds(-Tools.getScreenPixels(5), -Tools.getScreenPixels(115),
                mGroupUserInfoBox.getWidth(), mGroupUserInfoBox.getHeight());

        mLblStylePts = new Label.LabelStyle(bmpFontChat, new Color(0.9843137f, 0.7372549f, 0.20392157f, 1));
        mEloLabelDyn = new Label("-", mLblStylePts);
        mEloLabelDyn.setWrap(true);
        // The first argument places the text at the bottom of the bounds, the second centres each
        // wrapped line.
        mEloLabelDyn.setAlignment(Align.bottom, Align.center);
        mEloLabelDyn.setBounds(0,
                Tools.getScreenPixels(41),
                mGroupUserInfoBox.getWidth(),
                mGroupUserInfoBox.getHeight());

        // Others
        mGroupUserInfoBox.addActor(mImageAvatar);
        // The box image is added after the avatar, so it draws over it; the labels are added after
        // both so they draw on top.
        mGroupUserInfoBox.addActor(imageBox);
        mGroupUserInfoBox.addActor(labelName);
        mGroupUserInfoBox.addActor(mEloLabelDyn);
        mGroupUserInfoBox.addActor(mRankingLabel);

        mStage.addActor(mGroupUserInfoBox);

        // The back button is added before the scroll pane, which would then cover it; setupRows
        // brings it back to the front.
        mBackButton = Tools.addBackButton(mStage);

        mTable = new Table();

        ScrollPane scrollPane = new ScrollPane(mTable, Tools.getScrollPane());
        // Horizontal scrolling is off, so the table only moves vertically.
        scrollPane.setScrollingDisabled(true, false);
        // The list takes the left half of the stage plus 200 px, at full height, leaving the right
        // side for the user info box.
        scrollPane.setBounds(0, 0, mStage.getWidth() / 2 + Tools.getScreenPixels(200), mStage.getHeight());

        // Without a kept aspect ratio the list spans the whole width, and the info box and header
        // move right, with the header scaled to 80%.
        if (!Tools.keepAspectRatio()) {
            scrollPane.setWidth(mStage.getWidth());
            mGroupUserInfoBox.setX(mGroupUserInfoBox.getX() + Tools.getScreenPixels(80));
            header.setX(header.getX() + Tools.getScreenPixels(140));
            header.setScale(0.8f);
        }

        mStage.addActor(scrollPane);

        mLoadingModal = new LoadingModal(mStage);
        // This instance is replaced on every row click, since each click builds a new
        // UserInfoModal.
        mUserInfoModal = new UserInfoModal(mStage);
        
    }

    /**
     * Rebuilds the table from mPlayers. reset() removes earlier rows and also the table's
     * alignment and padding, so those are set again right after it. A row that throws while being
     * built is logged and skipped, and the loop goes on with the next player.
     */
    private void setupRows() {

        mTable.reset();

        mTable.align(Align.topLeft);
        mTable.padLeft(Tools.getScreenPixels(80));
        mTable.padTop(Tools.getScreenPixels(30));

        // Incremented before use, so the first row shows "1", the second "2", and so on.
        int position = 0;
        for (final User user : mPlayers) {
            try {
                String regionName;
                if (user.profile.isFemale()) {
                    regionName = "rank_row";
                } else {
                    regionName = "rank_row";
                }

                // The "_over" region is the button's second drawable, shown while the row is
                // pressed.
                ImageButton imageRow = new ImageButton(new TextureRegionDrawable(AssetsHandler.getInstance().findRegion(regionName)),
                        new TextureRegionDrawable(AssetsHandler.getInstance().findRegion(regionName + "_over")));

                // The row image starts 150 px to the left of the group; the avatar and labels are
                // placed by offsets from this X.
                imageRow.setX(-Tools.getScreenPixels(150));

                TextureRegion avatarRegion = Tools.getAvatarRegion(user.profile);
                final Image image = new Image(avatarRegion);
                image.setSize(
                        Tools.getScreenPixels(137),
                        Tools.getScreenPixels(137)
                );
                // The avatar sits 238 px right of the row's start and is centred on the row's
                // height, plus 7 px up.
                image.setPosition(imageRow.getX() + Tools.getScreenPixels(238),
                        imageRow.getY() + imageRow.getHeight() / 2 - image.getHeight() / 2 + Tools.getScreenPixels(7));

                // On Click
                ClickListener listener = new ClickListener() {
                    @Override
                    public void clicked(InputEvent event, float x, float y) {

                        LogUtil.i("Clicked user: " + user.profile.emailId);

                        // Builds a new modal for each click, in multiplayer mode, showing the
                        // clicked player's profile.
                        mUserInfoModal = new UserInfoModal(mStage);
                        mUserInfoModal.setMultiplayer(true);
                        mUserInfoModal.show(user.profile, Tools.getString("ok"));

                    }
                };
                imageRow.addListener(listener);

                Label labelName = new Label(user.profile.getName(), mLblStylePts);
                labelName.setFontScale(1.2f);
                labelName.setAlignment(Align.left);
                labelName.setBounds(imageRow.getX() + Tools.getScreenPixels(440),
                        Tools.getScreenPixels(7),
                        imageRow.getWidth(),
                        imageRow.getHeight());
                labelName.setEllipsis(true);

                // Label bounds all use the row image's size, and the offsets (-450, +440, -80)
                // with the alignment set where each label sits in the row.
                Label labelPosition = new Label(String.valueOf(++position), mLblStylePts);
                labelPosition.setAlignment(Align.center);
                labelPosition.setFontScale(1.2f);
                labelPosition.setBounds(imageRow.getX() - Tools.getScreenPixels(450),
                        Tools.getScreenPixels(7),
                        imageRow.getWidth(),
                        imageRow.getHeight());
                labelPosition.setWrap(true);

                Label labelPts = new Label("" + user.profile.multiplayerTotalPts, mLblStyleRank);
                labelPts.setAlignment(Align.right);
                labelPts.setBounds(imageRow.getX() - Tools.getScreenPixels(80),
                        Tools.getScreenPixels(7),
                        imageRow.getWidth(),
                        imageRow.getHeight());
                labelPts.setWrap(true);

                // The avatar and labels are not touchable, so clicks on them fall through to
                // imageRow and its listener.
                image.setTouchable(Touchable.disabled);
                labelName.setTouchable(Touchable.disabled);
                labelPts.setTouchable(Touchable.disabled);
                labelPosition.setTouchable(Touchable.disabled);

                // counter counts frames in which the row was on screen and never resets, so it
                // adds up visible frames, not consecutive ones; updated keeps the row from being
                // queued more than once, and cached stops the cached picture from being applied
                // more than once.
                Group rowGroup = new Group() {
                    private int counter;
                    private boolean updated;
                    private boolean cached;

                    @Override
                    public void act(float delta) {
                        super.act(delta);

                        FacebookData data = (FacebookData) getUserObject();

                        // The test point uses half the row's width for X, and for Y the row's
                        // centre plus the table's Y, which changes as the pane scrolls.
                        float xPoint = getWidth() / 2;
                        float yPoint = getParent().getY() + getY() + getHeight() / 2;

                        // Solo las filas visibles se agregan al Queue
                        // para cargar la imagen desde Facebook si existe
                        boolean onScreen = getStage().getCamera().frustum.pointInFrustum(xPoint, yPoint, 0);

                        try {
                            if (onScreen && data != null && !updated && data.user.profile.hasFacebook()) {
                                counter++;

                                // Esperar algunos acts antes de mandar una descarga
                                // Generalmente la pantalla hace muchos scrolls y descargas
                                if (counter >= 50) {
                                    facebookQueue.add(data);
                                    updated = true;
                                }
                            }

                            // When the picture for this facebookId is already in the shared cache,
                            // for example loaded through the queue for another row with the same
                            // id, it is applied without waiting for the queue.
                            if (LocalCache.imagesCache.containsKey(data.user.profile.facebookId) && !cached) {
                                Tools.loadFacebookImage(data.user.profile.facebookId, data.image, LocalCache.imagesCache);
                                cached = true;
                            }

                        } catch(Exception e) {
                            LogUtil.e(e);
                        }

                    }
                };

                // Pairs the player with the avatar Image to update; it is stored as the group's
                // user object so act() and the queue can reach both.
                FacebookData data = new FacebookData(user, image);
                rowGroup.setUserObject(data);
                rowGroup.addActor(image);
                rowGroup.addActor(imageRow);
                rowGroup.addActor(labelPosition);
                rowGroup.addActor(labelName);
                rowGroup.addActor(labelPts);
                // The group takes the row image's size, which is the size the table cell lays out;
                // children at negative X reach outside these bounds.
                rowGroup.setBounds(0, 0, imageRow.getWidth(), imageRow.getHeight());

                mTable.add(rowGroup);
                mTable.row();

            } catch (Exception e) {
                LogUtil.e(e);
            }
        }

        // Puts the back button back above the scroll pane added after it in the constructor.
        mBackButton.toFront();
    }

    /**
     * Throttles picture loads to one per half second. Example: with 0.2 s frames deltaSum goes
     * 0.2, 0.4, 0.6; on the next call 0.6 >= 0.5, so it is reset to 0 and one entry is polled, and
     * that frame's delta is not added. An empty queue yields null and nothing is loaded;
     * exceptions here are dropped without logging.
     */
    private void processFacebookImages(float delta) {

        // Process one Facebook image every 0.5 seconds
        if (deltaSum >= 0.5f) {

            deltaSum = 0;

            try {
                FacebookData data = facebookQueue.poll();
                if (data != null) {
                    Tools.loadFacebookImage(data.user.profile.facebookId, data.image, LocalCache.imagesCache);
                }

            } catch (Exception e) {
            }
        } else {
            deltaSum += delta;
        }
    }

    /**
     * Starts two independent requests whose callbacks may finish in either order. Only the ranking
     * callback closes the loading modal; the rank callback only updates the two labels in the info
     * box.
     */
    private void loadData() {

        facebookQueue.clear();

        mPlayers = new ArrayList<User>();
        mUserRank = -1L;

        try {
            mLoadingModal.show(Tools.getString("loading"));
            JedisService.getRanking("ranking", new Callback<Object>() {
                @Override
                public void onCallback(Object pCallbackValue) {

                    // The callback value is cast unchecked to ArrayList<User>; its order sets the
                    // positions shown by setupRows.
                    mPlayers = (ArrayList<User>) pCallbackValue;
                    LogUtil.i("players:" + mPlayers);

                    // postRunnable defers the table rebuild and the closing of the modal to the
                    // rendering thread before a following frame.
                    Gdx.app.postRunnable(new Runnable() {
                        @Override
                        public void run() {
                            setupRows();
                            mLoadingModal.close();
                        }
                    });
                }
            });

            JedisService.getRanks("ranking", mProfile.emailId, new Callback<Object>() {
                @Override
                public void onCallback(final Object pCallbackValue) {
                    Gdx.app.postRunnable(new Runnable() {
                        @Override
                        public void run() {
                            // Valores recuperados
                            Object[] vals = (Object[]) pCallbackValue;
                            LogUtil.i(vals);
                            // vals[0] is the rank and vals[1] the score; adding one turns the rank
                            // into 1-based, so vals[0] = 0 shows "#1", and vals[0] = -1 becomes 0
                            // and shows "-".
                            mUserRank = (Long) vals[0];
                            mUserRank = mUserRank + 1;
                            mPts = (Double) vals[1];

                            // Rank
                            if (mUserRank > 0) {
                                mRankingLabel.setText("#" + String.valueOf(mUserRank));
                            } else {
                                mRankingLabel.setText("-");
                            }

                            // Pts
                            if (mPts < 0) {
                                mPts = 0;
                            }
                            mEloLabelDyn.setText(String.valueOf((int) mPts));
                        }
                    });
                }
            });
        } catch (Exception e) {
            LogUtil.e(e);
        }
    }

    /**
     * Returns a list of 16 default-constructed User objects.
     */
    protected ArrayList<User> getMockPlayers() {

        ArrayList<User> users = new ArrayList<User>();
        users.add(new User());
        users.add(new User());
        users.add(new User());
        users.add(new User());
        users.add(new User());
        users.add(new User());
        users.add(new User());
        users.add(new User());
        users.add(new User());
        users.add(new User());
        users.add(new User());
        users.add(new User());
        users.add(new User());
        users.add(new User());
        users.add(new User());
        users.add(new User());

        return users;
    }

    /**
     * Acting the stage runs each row's visibility check, which may queue pictures; the queue is
     * polled after drawing, so a picture applied here shows from the next frame.
     */
    @Override
    public void render(float delta) {

        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

        mStage.act(delta);
        mStage.draw();

        processFacebookImages(delta);

        super.render(delta);
    }

    @Override
    public void resize(int width, int height) {
    }

    @Override
    public void show() {
        // The stage gets each event first; keys it leaves unhandled, such as Back, reach this
        // screen's keyUp.
        Gdx.input.setInputProcessor(new InputMultiplexer(mStage, this));
        // Runs on every show, so returning to this screen reloads the ranking and this player's
        // rank.
        loadData();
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
    }

    @Override
    public void dispose() {
        mLoadingModal.dispose();
        mStage.dispose();
    }

    @Override
    public boolean keyDown(int keycode) {
        return false;
    }

    /**
     * Only Back is consumed (returns true): it hides the stage actor named "friend_request_modal"
     * if that actor exists and is visible, and otherwise pops this screen.
     */
    @Override
    public boolean keyUp(int keycode) {
        boolean defaultInputResult = true;

        if (keycode == Input.Keys.BACK) {
            // Se está mostrando un Modal
            Actor friendRequestModal = mStage.getRoot().findActor("friend_request_modal");
            // Si el modal está visible se oculta
            if (friendRequestModal != null && friendRequestModal.isVisible()) {
                friendRequestModal.setVisible(false);
            } else {
                ScreenManager.getInstance().popScreen();
            }
        } else {
            defaultInputResult = false;
        }

        return defaultInputResult;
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

    @Override
    public boolean touchCancelled(int screenX, int screenY, int pointer, int button) {
        return false;
    }

    @Override
    public boolean scrolled(float amountX, float amountY) {
        return false;
    }

    // -------------- FRIEND REQUESTS
    @Override
    public void showFriendRequest(Profile oppProfile) {
        // Passes this screen and its stage to Tools; keyUp later looks for an actor named
        // "friend_request_modal" on the same stage.
        Tools.showFriendRequestModal(this, mStage, oppProfile);
    }

    @Override
    public void cancelFriendRequest(Profile profile) {
        Tools.cancelFriendRequest(mStage, profile);
    }
}
