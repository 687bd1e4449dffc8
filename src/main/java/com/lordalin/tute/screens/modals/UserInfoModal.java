/*
 * Builds a profile popup on a scene2d Stage. The constructor lays out every actor once, adds the
 * hidden group to the stage, and names the value labels so that show can find them later with
 * findActor. Each show call fills in the title, the buttons, the avatar, a rank level badge and
 * the statistics, then makes the group visible. The multi flag picks single-player or multiplayer
 * figures. In multiplayer, updateRanks fetches points and position through JedisService and writes
 * them back on the render thread. close, or a click on the dimmed backdrop, hides the group and
 * removes any Facebook picture popup.
 */
package com.lordalin.tute.screens.modals;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Label.LabelStyle;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.ObjectMap;
import com.lordalin.tute.model.Level;
import com.lordalin.tute.model.Profile;
import com.lordalin.tute.model.Rank;
import com.lordalin.tute.services.JedisService;
import com.lordalin.tute.ui.OverlayerActor;
import com.lordalin.tute.utils.AssetsHandler;
import com.lordalin.tute.utils.Callback;
import com.lordalin.tute.utils.LocalCache;
import com.lordalin.tute.utils.LogUtil;
import com.lordalin.tute.utils.RankUtils;
import com.lordalin.tute.utils.Tools;

public class UserInfoModal {

	private Stage mStage;
	private Group mModalGroup;
	private Group mModal;
	private Label mLabelTitle;
	private TextButton mPositiveButton;
	private TextButton mNegativeButton;
	private ImageButton mImageFrame;
	private ImageButton mDenounceButton;

	/**
	 * When a callback is null, its button just calls close(). When it is set, only the callback
	 * runs, so the modal stays open unless the callback closes it.
	 */
	public Callback<Object> negativeCallback;
	public Callback<Object> positiveCallback;
	public Callback<Object> denounceCallback;

	/**
	 * Set true by show, and set false by close and setDenounceVisible. It is not derived from the
	 * group's actual visibility.
	 */
	private boolean mIsShowing;
	/**
	 * Non-null only while the shown profile has Facebook. Each show call replaces it, after
	 * removing the previous one from the stage.
	 */
	private FbImageModal mFbImageModal;
	public Image mImageAvatar;
	/**
	 * Rank badge rebuilt on every show call. The old one is removed first, so badges do not stack.
	 */
	private Level mLevel;
	private Label.LabelStyle mlabelStyleWhite;
	private Image mBkgImage;
	/**
	 * Read inside show, so setMultiplayer must be called before show to take effect.
	 */
	private boolean multi;
	/**
	 * Holds the frame listener added by the last show call so the next call can remove it. Without
	 * this, the frame would collect one listener per show.
	 */
	private ClickListener mFrameListener;

	public UserInfoModal(final Stage pStage) {

		mStage = pStage;

		mBkgImage = new Image(AssetsHandler
				.getInstance().findRegion("modal_user_bkg"));

		// Centres the modal on the stage. For example, a stage 1280 wide and a background 800 wide
		// give x = 640 - 400 = 240.
		float modalX = mStage.getWidth() / 2 - mBkgImage.getWidth()
				/ 2;
		float modalY = mStage.getHeight() / 2 - mBkgImage.getHeight()
				/ 2;

		mModal = new Group();
		mModal.setPosition(modalX, modalY);
		mModal.setWidth(mBkgImage.getWidth());
		mModal.setHeight(mBkgImage.getHeight());

		mModalGroup = new Group();

		// The backdrop covers the whole stage in half-transparent black. It is added to
		// mModalGroup before mModal, so it lies underneath, and any click outside the modal lands
		// on it and closes the popup.
		OverlayerActor overlayerActor = new OverlayerActor(0, 0,
				mStage.getWidth(), mStage.getHeight(), new Color(0f,
						0f, 0f, 0.5f));

		overlayerActor.addListener(new ClickListener() {

			@Override
			public void clicked(InputEvent event, float x, float y) {
				close();
			}
		});

		Label.LabelStyle lblStyleTitle = new Label.LabelStyle(AssetsHandler
				.getInstance().findBitmapFont("yanone_b_100"),
				Color.WHITE);

		final Image imageHeader = new Image(AssetsHandler.getInstance()
				.findRegion("mu_header"));

		// Header is centred horizontally, then shifted 100 screen pixels right and placed 35
		// pixels below the modal's top edge.
		imageHeader.setPosition(mModal.getWidth() / 2
				- imageHeader.getWidth() / 2 + Tools.getScreenPixels(100),
				mModal.getHeight() - imageHeader.getHeight()
						- Tools.getScreenPixels(35));


		mLabelTitle = new Label("Title", lblStyleTitle);
		mLabelTitle.setAlignment(Align.center);
		mLabelTitle.setFontScale(0.7f);
		// The title uses the header's exact bounds, so centred text sits over the header image. It
		// is made untouchable so clicks go through to what lies beneath.
		mLabelTitle.setBounds(imageHeader.getX(), imageHeader.getY(),
				imageHeader.getWidth(), imageHeader.getHeight());
		mLabelTitle.setWrap(true);
		mLabelTitle.setTouchable(Touchable.disabled);

		mPositiveButton = new TextButton("",
				Tools.getGenericModalPositiveButtonStyle());

		mPositiveButton.addListener(new ClickListener() {

			@Override
			public void clicked(InputEvent event, float x, float y) {
				if (positiveCallback == null) {
					close();
				} else {
					positiveCallback.onCallback(null);
				}
			}
		});

		mNegativeButton = new TextButton("",
				Tools.getGenericModalNegativeButtonStyle());

		mNegativeButton.addListener(new ClickListener() {

			@Override
			public void clicked(InputEvent event, float x, float y) {
				if (negativeCallback == null) {
					close();
				} else {
					negativeCallback.onCallback(null);
				}
			}
		});

		mImageFrame = new ImageButton(
				new TextureRegionDrawable(AssetsHandler
						.getInstance().findRegion("modal_user_frame")),
				new TextureRegionDrawable(AssetsHandler
						.getInstance()
						.findRegion("modal_user_frame_over")));

		// The frame sits at the modal's left edge with its vertical centre on the modal's top
		// edge, so half of it rises above the background.
		mImageFrame.setPosition(
				0,
				mModal.getHeight() - mImageFrame.getHeight()
						/ 2);


		mImageAvatar = new Image(AssetsHandler.getInstance().findRegion(
				"default_man"));

		mImageAvatar.setSize(Tools.getScreenPixels(233),
				Tools.getScreenPixels(233));

		// Avatar is centred inside the frame and raised 3 screen pixels, since y grows upward in
		// scene2d.
		mImageAvatar.setPosition(
				mImageFrame.getX() + mImageFrame.getWidth() / 2
						- mImageAvatar.getWidth() / 2
						+ Tools.getScreenPixels(0),
				mImageFrame.getY() + mImageFrame.getHeight() / 2
						- mImageAvatar.getHeight() / 2
						+ Tools.getScreenPixels(3));

		final Group dataGroup = new Group();
		final Image imageBaseData = new Image(AssetsHandler.getInstance()
				.findRegion("single_base_data"));
		// The group is sized to the image scaled by 0.92 and also given scale 0.92, so all its
		// children draw at 92 percent.
		float scale = 0.92f;
		dataGroup.setSize(imageBaseData.getWidth() * scale, imageBaseData.getHeight() * scale);
		dataGroup.setPosition(Tools.getScreenPixels(55), Tools.getScreenPixels(190));
		dataGroup.setScale(scale);

		dataGroup.addActor(imageBaseData);

		final BitmapFont bmpFont = AssetsHandler.getInstance().findBitmapFont("yanone");
		final BitmapFont bmpFontReg = AssetsHandler.getInstance().findBitmapFont("yanone_reg");

		final LabelStyle labelStyleStatic = new LabelStyle(bmpFont, new Color(244/255f, 189/255f, 2/255f, 1f));
		final LabelStyle labelStyleDyn = new LabelStyle(bmpFontReg, new Color(244/255f, 189/255f, 2/255f, 1f));

		mlabelStyleWhite = new LabelStyle(bmpFont, Color.WHITE);

		// The variable is reused here as the font scale for the value labels.
		scale = 0.9f;

		// Left labels
		Label playedStatic = new Label(Tools.getString("played"), labelStyleStatic);
		playedStatic.setWrap(true);
		playedStatic.setAlignment(Align.center);

		// Each caption gets the panel's full width and centred text, so the column comes only from
		// the x offset: -160 for the left column, +90 for the right. Rows step down by roughly 140
		// pixels.
		playedStatic.setBounds(dataGroup.getX() - Tools.getScreenPixels(160),
				dataGroup.getY() - Tools.getScreenPixels(0),
				dataGroup.getWidth(), dataGroup.getHeight());
		dataGroup.addActor(playedStatic);

		Label playedDyn = new Label("-", labelStyleDyn);
		// These names are the keys show and updateRanks pass to findActor. If one is renamed, that
		// lookup returns null and the setText call after it fails.
		playedDyn.setName("label_played");
		playedDyn.setWrap(true);
		playedDyn.setAlignment(Align.center);
		playedDyn.setBounds(playedStatic.getX(), playedStatic.getY()- Tools.getScreenPixels(55),
				playedStatic.getWidth(), playedStatic.getHeight());
		playedDyn.setFontScale(scale);
		dataGroup.addActor(playedDyn);

		Label wonStatic = new Label(Tools.getString("won"), labelStyleStatic);
		wonStatic.setWrap(true);
		wonStatic.setAlignment(Align.center);
		wonStatic.setBounds(playedStatic.getX(), playedStatic.getY()
				- Tools.getScreenPixels(140), dataGroup.getWidth(), dataGroup.getHeight());
		dataGroup.addActor(wonStatic);

		Label wonDyn= new Label("-", labelStyleDyn);
		wonDyn.setName("label_won");
		wonDyn.setWrap(true);
		wonDyn.setAlignment(Align.center);
		wonDyn.setBounds(wonStatic.getX(), wonStatic.getY() - Tools.getScreenPixels(50),
				wonStatic.getWidth(), wonStatic.getHeight());
		wonDyn.setFontScale(scale);
		dataGroup.addActor(wonDyn);

		Label lostStatic= new Label(Tools.getString("lost"), labelStyleStatic);
		lostStatic.setWrap(true);
		lostStatic.setAlignment(Align.center);
		lostStatic.setBounds(playedStatic.getX(), wonStatic.getY() - Tools.getScreenPixels(145),
				dataGroup.getWidth(), dataGroup.getHeight());
		dataGroup.addActor(lostStatic);

		Label lostDyn = new Label("-", labelStyleDyn);
		lostDyn.setName("label_lost");
		lostDyn.setWrap(true);
		lostDyn.setAlignment(Align.center);
		lostDyn.setBounds(wonDyn.getX(), lostStatic.getY() - Tools.getScreenPixels(50),
				lostStatic.getWidth(), lostStatic.getHeight());
		lostDyn.setFontScale(scale);
		dataGroup.addActor(lostDyn);


		// Right labels
		Label efStatic = new Label(Tools.getString("efficiency"), labelStyleStatic);
		efStatic.setWrap(true);
		efStatic.setAlignment(Align.center);

		efStatic.setBounds(dataGroup.getX() + Tools.getScreenPixels(90),
				dataGroup.getY(),
				dataGroup.getWidth(), dataGroup.getHeight());
		dataGroup.addActor(efStatic);

		Label efDyn = new Label("-", labelStyleDyn);
		efDyn.setName("label_ef");
		efDyn.setWrap(true);
		efDyn.setAlignment(Align.center);
		efDyn.setBounds(efStatic.getX(), efStatic.getY() - Tools.getScreenPixels(55), efStatic.getWidth(), efStatic.getHeight());
		efDyn.setFontScale(scale);
		dataGroup.addActor(efDyn);

		Label ptsStatic = new Label(Tools.getString("points"), labelStyleStatic);
		ptsStatic.setWrap(true);
		ptsStatic.setAlignment(Align.center);
		ptsStatic.setBounds(efStatic.getX(), wonStatic.getY(), dataGroup.getWidth(), dataGroup.getHeight());
		dataGroup.addActor(ptsStatic);

		Label ptsDyn = new Label("-", labelStyleDyn);
		ptsDyn.setName("label_pts");
		ptsDyn.setWrap(true);
		ptsDyn.setAlignment(Align.center);
		ptsDyn.setBounds(ptsStatic.getX(), ptsStatic.getY() - Tools.getScreenPixels(50), ptsStatic.getWidth(), ptsStatic.getHeight());
		ptsDyn.setFontScale(scale);
		dataGroup.addActor(ptsDyn);

		Label positionStatic = new Label(Tools.getString("position"), labelStyleStatic);
		positionStatic.setWrap(true);
		positionStatic.setAlignment(Align.center);
		positionStatic.setBounds(ptsStatic.getX(), lostStatic.getY(), dataGroup.getWidth(), dataGroup.getHeight());
		dataGroup.addActor(positionStatic);

		Label positionDyn = new Label("-", labelStyleDyn);
		positionDyn.setName("label_position");
		positionDyn.setWrap(true);
		positionDyn.setAlignment(Align.center);
		positionDyn.setBounds(positionStatic.getX() + Tools.getScreenPixels(5), positionStatic.getY() - Tools.getScreenPixels(50), positionStatic.getWidth(), positionStatic.getHeight());
		positionDyn.setFontScale(scale);
		dataGroup.addActor(positionDyn);


		// Disabling touch on the whole panel stops the stats from catching clicks meant for the
		// modal.
		dataGroup.setTouchable(Touchable.disabled);

		multi = false;

		// The order of addActor is the drawing order. The avatar goes before the frame so the
		// frame overlays it, and the title goes after the header image.
		this.mModal.addActor(mBkgImage);
		this.mModal.addActor(mImageAvatar);
		this.mModal.addActor(mImageFrame);
		this.mModal.addActor(mPositiveButton);
		this.mModal.addActor(mNegativeButton);
		this.mModal.addActor(imageHeader);
		this.mModal.addActor(mLabelTitle);
		this.mModal.addActor(dataGroup);
		this.mModalGroup.addActor(overlayerActor);
		this.mModalGroup.addActor(mModal);
		this.mModalGroup.setVisible(false);
		this.mModalGroup.setName("user_info_modal");
		this.mStage.addActor(mModalGroup);

		// Puts the popup group at index 200 among the stage's root actors; updateZIndex reapplies
		// the same value.
		mModalGroup.setZIndex(200);
	}

	/**
	 * Short overload: no negative button, and both flags false.
	 */
	public void show(Profile pUser, String pPositiveButton) {
		show(pUser, pPositiveButton, null, false, false);
	}

	public void show(Profile pUser, String pPositiveButton, boolean pRemoteLoad) {
		show(pUser, pPositiveButton, null, pRemoteLoad, false);
	}

	public void show(Profile pProfile, String pPositiveButton, String pNegativeButton,
					 boolean pRemoteLoad) {
		show(pProfile, pPositiveButton, pNegativeButton, pRemoteLoad, false);
	}

	public void show(Profile pProfile, String pPositiveButton, String pNegativeButton) {
		show(pProfile, pPositiveButton, pNegativeButton, false, false);
	}

	public void show(final Profile pProfile,
			String pPositiveButton, String pNegativeButton,
			boolean pRemoteLoad, boolean withoutDenounce) {


		// Falls back to the shared LocalCache.imagesCache for the Facebook avatar lookup.
		show(pProfile, pPositiveButton, pNegativeButton, pRemoteLoad, withoutDenounce, LocalCache.imagesCache);
	}

	public void show(final Profile pProfile,
			String pPositiveButton, String pNegativeButton,
			boolean pRemoteLoad, boolean withoutDenounce,
			ObjectMap<String, TextureRegionDrawable> imagesCache) {

		// Captures this call's profile, so a frame click opens that profile's Facebook picture and
		// brings it above the modal.
		ClickListener listener = new ClickListener() {

			@Override
			public void clicked(InputEvent event, float x, float y) {
				mFbImageModal.show(pProfile.facebookId);
				mFbImageModal.toFront();
			}
		};
		// Tears down the previous call's listener and picture popup before deciding afresh.
		// Without this, repeated shows would stack listeners and leave old popups on the stage.
		if (mFbImageModal != null) {
			mImageFrame.removeListener(mFrameListener);
			mFbImageModal.close();
			mFbImageModal.remove();
		}

		// Only profiles with Facebook get a clickable frame and a new picture popup.
		if (pProfile.hasFacebook()) {
			mImageFrame.setTouchable(Touchable.enabled);
			mFbImageModal = new FbImageModal(mStage);
			mImageFrame.addListener(mFrameListener = listener);
		} else {
			mImageFrame.setTouchable(Touchable.disabled);
			mFbImageModal = null;
		}

		mIsShowing = true;

		mLabelTitle.setText(pProfile.getName());

		// pPositiveButton must be non-null, because toUpperCase is called on it.
		mPositiveButton.setText(pPositiveButton.toUpperCase());

		if (pNegativeButton != null) {

			mNegativeButton.setText(pNegativeButton.toUpperCase());
			mNegativeButton.setVisible(true);

			// Two-button layout: the positive button's right edge sits 20 pixels left of centre
			// and the negative button starts 50 pixels right of centre. Both sit 30 pixels above
			// the bottom.
			mPositiveButton.setPosition(mModal.getWidth() / 2
					- mPositiveButton.getWidth()
					- Tools.getScreenPixels(20),
					Tools.getScreenPixels(30));
			mNegativeButton.setPosition(mModal.getWidth() / 2
					+ Tools.getScreenPixels(50),
					mPositiveButton.getY());
		} else {
			mNegativeButton.setVisible(false);

			// With one button, the positive button is centred, then nudged 20 pixels right.
			mPositiveButton.setPosition(mModal.getWidth() / 2
					- mPositiveButton.getWidth() / 2
					+ Tools.getScreenPixels(20),
					Tools.getScreenPixels(30));
		}

		// A placeholder avatar is set first; the Facebook loader may then replace it, using the
		// given cache.
		mImageAvatar
				.setDrawable(new TextureRegionDrawable(new TextureRegion(
						Tools.getAvatarRegion(pProfile))));

		Tools.loadFixedSizeFacebookImage(pProfile, mImageAvatar, imagesCache);

		// The level shown is derived from the profile's total points, in either mode.
		Rank r = RankUtils.getRankByPoints(pProfile.getTotalPoints());

		if (mLevel != null) {
			mLevel.remove();
		}
		float scale = 1.4f;
		mLevel = new Level(mModal, r);
		mLevel.setScale(scale);
		// Placement uses the scaled size: the badge's right edge sits 150 screen pixels in from
		// the modal's right edge, and it is vertically centred then lowered 50.
		mLevel.setPosition(
				mModal.getWidth() - mLevel.getWidth() * scale
						- Tools.getScreenPixels(150),
				mModal.getHeight() / 2 - mLevel.getHeight() / 2 * scale
						- Tools.getScreenPixels(50));

		Label levelValue = new Label(Tools.getString("level") + " " + r.level, mlabelStyleWhite);
		levelValue.setWrap(true);
		levelValue.setFontScale(0.7f);
		levelValue.setAlignment(Align.bottom);
		// The label reaches 25 pixels past each side of the badge and 50 below it, with bottom
		// alignment, so the text sits under the badge.
		levelValue.setBounds(-Tools.getScreenPixels(25), -Tools.getScreenPixels(50),
				mLevel.getWidth() + Tools.getScreenPixels(50),
				mLevel.getHeight());
		mLevel.addActor(levelValue);

		// findActor searches descendants recursively, which is how these labels inside dataGroup
		// are reached from mModal.
		Label played= (Label) mModal.findActor("label_played");
		Label lost = (Label) mModal.findActor("label_lost");
		Label ef = (Label) mModal.findActor("label_ef");
		Label won = (Label) mModal.findActor("label_won");
		Label ptsLabel = (Label) mModal.findActor("label_pts");
		Label positionLabel = (Label) mModal.findActor("label_position");

		if (multi) {
			// Losses are derived as played minus won. For example, 10 played and 6 won show 4
			// lost.
			int lostInt = pProfile.multiplayerTotalPlayed - pProfile.multiplayerTotalWon;
			played.setText(pProfile.multiplayerTotalPlayed + "");
			lost.setText(lostInt + "");
			won.setText(pProfile.multiplayerTotalWon + "");
			ef.setText(pProfile.getMultiplayerEficciency() + "%");
			ptsLabel.setText(pProfile.multiplayerTotalPts + "");
			// Placeholder for now; in multiplayer, updateRanks replaces it if a valid ranking
			// arrives.
			positionLabel.setText("-");

			updateRanks(pProfile);
		} else {
			int lostInt = pProfile.singleTotalPlayed - pProfile.singleTotalWon;
			played.setText(pProfile.singleTotalPlayed + "");
			lost.setText(lostInt + "");
			won.setText(pProfile.singleTotalWon + "");
			ef.setText(pProfile.getLocalEficciency() + "%");
			ptsLabel.setText(pProfile.getTotalLocalPoints() + "");
			positionLabel.setText("-");
		}

		mModalGroup.setVisible(true);
	}

	private void updateRanks(final Profile pProfile) {
		final Label ptsLabel = (Label) mModal.findActor("label_pts");
		final Label positionLabel = (Label) mModal.findActor("label_position");
		// The callback's thread is not guaranteed. postRunnable moves the label updates onto the
		// render thread, where scene2d actors may be changed.
		JedisService.getRanks("ranking", pProfile.emailId, new Callback<Object>() {
			@Override
			public void onCallback(final Object pCallbackValue) {
				Gdx.app.postRunnable(new Runnable() {
					@Override
					public void run() {
						if (pCallbackValue != null) {
							// The result is an array of {zero-based rank as Long, score as
							// Double}. The rank gets +1 so the top entry shows "#1". For example,
							// {0L, 1520.0} shows "1520" and "#1". A negative score returns early,
							// keeping the earlier points and the "-" position. The cast to int
							// drops any fraction.
							Object[] vals = (Object[] )pCallbackValue;

							LogUtil.i(vals[1]);
							double pts = ((Double)vals[1]).doubleValue();
							long rank = ((Long)vals[0]).longValue() + 1;
							if (pts < 0) {
								return;
							}
							pProfile.multiplayerTotalPts = (int) pts;
							ptsLabel.setText(pProfile.multiplayerTotalPts + "");

							positionLabel.setText("#" + rank);
						}
					}
				});
			}
		});
	}

	public void setMultiplayer(boolean value) {
		multi = value;
	}

	public void setDenounceVisible() {
		mIsShowing = false;
		mDenounceButton.setVisible(true);
	}

	public void close() {
		// The picture popup is removed from the stage but the reference is kept. The next show
		// call closes and removes it again before replacing it.
		mIsShowing = false;
		if (mFbImageModal != null) {
			mFbImageModal.close();
			mFbImageModal.remove();
		}
		mModalGroup.setVisible(false);
	}

	/**
	 * Detaches the whole popup from the stage; nothing in this class re-adds it.
	 */
	public void dispose() {
		mModalGroup.remove();
	}

	public boolean isShowing() {
		return mIsShowing;
	}

	public boolean isFbShowing() {
		// False whenever the profile had no Facebook, since the popup is then null.
		return mFbImageModal == null? false: mFbImageModal.isShowing();
	}

	public void setZIndex(int zIndex) {
		mModalGroup.setZIndex(zIndex);
	}

	/**
	 * Acts on the inner modal only, so moving it never shifts the full-stage backdrop.
	 */
	public float getY() {
		return mModal.getY();
	}

	public void setY(float y) {
		mModal.setY(y);
	}

	public void updateZIndex() {
		mModalGroup.setZIndex(200);
	}

	public Image getAvatarImage() {
		return mImageAvatar;
	}

	/**
	 * The picture popup is raised after the group so it stays above the modal.
	 */
	public void toFront() {
		mModalGroup.toFront();
		if (mFbImageModal != null) {
			mFbImageModal.toFront();
		}
	}

	/**
	 * Only hides the picture popup, leaving it on the stage, unlike close.
	 */
	public void closeFb() {
		if (mFbImageModal != null) {
			mFbImageModal.close();
		}

	}

	public void moveDown() {
		// Recomputes the centred y and lowers it by 120 screen pixels. The position is absolute,
		// so repeated calls give the same y rather than moving further down.
		float modalY = mStage.getHeight() / 2 - mBkgImage.getHeight()
				/ 2 - Tools.getScreenPixels(120);

		mModal.setY(modalY);

	}
}
