/*
 * Shows a regional leaderboard made up of the region's stored players plus the local profile, and
 * lets the player start a regional game against one, two or three unlocked opponents. The
 * constructor builds only the fixed layout: header, flag, two queue buttons, an empty scroll pane
 * and a modal. show() then calls loadData(), which fetches and sorts the players and calls
 * setupRows() to fill the table and the mPlayablePlayers list that the queue buttons read. Every
 * challenge goes through showChallengeModal(), whose positive callback calls doStartGame() to push
 * the gameplay screen.
 */
package com.lordalin.tute.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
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
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton.ImageButtonStyle;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Label.LabelStyle;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.lordalin.tute.enums.Mode;
import com.lordalin.tute.enums.RegionEnum;
import com.lordalin.tute.model.CPU;
import com.lordalin.tute.model.GameConfig;
import com.lordalin.tute.model.Profile;
import com.lordalin.tute.model.User;
import com.lordalin.tute.model.User.SortParameter;
import com.lordalin.tute.screens.modals.GenericModal;
import com.lordalin.tute.services.DatabaseService;
import com.lordalin.tute.utils.AssetsHandler;
import com.lordalin.tute.utils.Callback;
import com.lordalin.tute.utils.LocalCache;
import com.lordalin.tute.utils.LogUtil;
import com.lordalin.tute.utils.RankingUtils;
import com.lordalin.tute.utils.ScreenManager;
import com.lordalin.tute.utils.SoundsPlayer;
import com.lordalin.tute.utils.Tools;

import java.util.ArrayList;
import java.util.Collections;

public class RegionsRankingScreen extends BaseScreen implements InputProcessor {

	private Stage mStage;
	private Profile mProfile;
	private LabelStyle mLblStylePts;
	private LabelStyle mLblStyleRank;
	private LabelStyle mLblStylePtsWhite;
	private LabelStyle mLblStyleRankWhite;
	/**
	 * Sorted by points in loadData and includes the local player; setupRows takes row positions
	 * from this order.
	 */
	private ArrayList<CPU> mPlayers;
	/**
	 * Rebuilt on every setupRows call with only the non-real users whose rows are unlocked; the
	 * queue buttons index into it, so it is null until the first load.
	 */
	private ArrayList<User> mPlayablePlayers;
	private ScrollPane mPanel;
	private Table mTable;
	/**
	 * Rank of the local profile within mPlayers, used only to decide the initial scroll position.
	 */
	private int mUserRank;
	private RegionEnum mRegion;

	private GenericModal mGenericModal;

	public RegionsRankingScreen (RegionEnum pRegion) {

		mRegion = pRegion;

		mStage = new Stage(Tools.getViewport());
		Tools.addMenuBackground(mStage);

		mProfile = Profile.getProfile();

		Group grpHeader = Tools.addHeaderRanking(mStage, pRegion.text);
		// This reduces to stageWidth - headerWidth/2 - 40 scaled pixels, so the header's left edge
		// starts half its width in from the right side.
		grpHeader.setX(mStage.getWidth() - grpHeader.getWidth() + grpHeader.getWidth() / 2 - Tools.getScreenPixels(40));
		grpHeader.setY(grpHeader.getY() + Tools.getScreenPixels(50));

		BitmapFont yanoneRegularFont = AssetsHandler.getInstance().findBitmapFont("yanone_reg");
		BitmapFont yanoneFont = AssetsHandler.getInstance().findBitmapFont("yanone");
		// The channels 251, 188 and 52 are divided by 255 because libGDX colours take floats in
		// 0..1.
		mLblStylePts = new LabelStyle(yanoneFont, new Color(251f / 255f, 188f / 255f, 52f / 255f, 1));
		mLblStyleRank = new LabelStyle(yanoneRegularFont, new Color(251f / 255f, 188f / 255f, 52f / 255f, 1));
		
		mLblStylePtsWhite = new LabelStyle(yanoneFont, Color.WHITE);
		mLblStyleRankWhite = new LabelStyle(yanoneRegularFont, Color.WHITE);

		Tools.addBackButton(mStage);

		mTable = new Table();
		mPanel = new ScrollPane(mTable, Tools.getScrollPane());
		// Horizontal scrolling is off and vertical scrolling is on, so the ranking scrolls only up
		// and down.
		mPanel.setScrollingDisabled(true, false);

		// The panel spans the full stage height and covers the left half plus 240 scaled pixels,
		// which leaves the right side for the flag and the buttons.
		mPanel.setBounds(0, 0, mStage.getWidth() / 2 + Tools.getScreenPixels(240), mStage.getHeight());
		mStage.addActor(mPanel);

		// // Region Image
		// ///////////////////////////////////////////////////////////////////////////////////////////
		Image imgFlag = new Image(AssetsHandler.getInstance().findRegion("flag_" + pRegion.toString().toLowerCase()));
		imgFlag.setPosition(mStage.getWidth() - imgFlag.getWidth() - Tools.getScreenPixels(70),
		        mStage.getHeight() / 2 - imgFlag.getHeight() / 2 + Tools.getScreenPixels(170));
		mStage.addActor(imgFlag);

		// // Buttons
		// ///////////////////////////////////////////////////////////////////////////////////////////
		TextButton.TextButtonStyle btnStyleQueue = new TextButton.TextButtonStyle();
		btnStyleQueue.up = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("menu_button"));
		btnStyleQueue.down = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("menu_button_over"));
		btnStyleQueue.font = yanoneFont;
		btnStyleQueue.fontColor = new Color(241f / 255f, 208f / 255f, 73f / 255f, 1f);

		TextButton btnQueue3Players = new TextButton(Tools.getString("play_3").toUpperCase(), btnStyleQueue);
		// Takes the first two unlocked opponents in the order mPlayablePlayers currently holds.
		// This needs at least two entries and needs show() to have loaded data.
		btnQueue3Players.addListener(new ClickListener() {
			@Override
			public void clicked (InputEvent event, float x, float y) {
				Tools.playGenericClick();

				ArrayList<User> opponents = new ArrayList<User>();
				opponents.add(mPlayablePlayers.get(0));
				opponents.add(mPlayablePlayers.get(1));

				showChallengeModal(opponents);
			}
		});
		btnQueue3Players.setTransform(true);
		btnQueue3Players.padBottom(Tools.getScreenPixels(25));
		btnQueue3Players.setPosition(
		        imgFlag.getX() + imgFlag.getWidth() / 2 - btnQueue3Players.getWidth() / 2 + Tools.getScreenPixels(40),
		        imgFlag.getY() - btnQueue3Players.getHeight() - Tools.getScreenPixels(90));
		mStage.addActor(btnQueue3Players);

		// Queue buttons
		TextButton btnQueue4Players = new TextButton(Tools.getString("play_4").toUpperCase(), btnStyleQueue);
		btnQueue4Players.addListener(new ClickListener() {
			@Override
			public void clicked (InputEvent event, float x, float y) {
				Tools.playGenericClick();

				// The shuffle reorders mPlayablePlayers in place, so a later 3-player click picks
				// from this shuffled order and not from the ranking order.
				Collections.shuffle(mPlayablePlayers);

				ArrayList<User> opponents = new ArrayList<User>();
				opponents.add(mPlayablePlayers.get(0));
				opponents.add(mPlayablePlayers.get(1));
				opponents.add(mPlayablePlayers.get(2));

				showChallengeModal(opponents);
			}
		});
		btnQueue4Players.setTransform(true);
		btnQueue4Players.padBottom(Tools.getScreenPixels(25));
		btnQueue4Players.setPosition(btnQueue3Players.getX(),
		        btnQueue3Players.getY() - btnQueue3Players.getHeight() - Tools.getScreenPixels(10));
		mStage.addActor(btnQueue4Players);

		// Scaling works only because setTransform(true) was set on both buttons. It is applied
		// after positioning, so each button shrinks toward its origin, which is the bottom-left
		// corner by default.
		btnQueue3Players.setScale(.9f);
		btnQueue4Players.setScale(btnQueue3Players.getScaleX());

		mGenericModal = new GenericModal(mStage);
	}

	private void setupRows () {
		// reset() drops the earlier rows and settings, so rebuilding on each show() does not
		// duplicate rows.
		mTable.reset();
		mTable.align(Align.topLeft);
		mTable.padLeft(Tools.getScreenPixels(80));
		mTable.padTop(Tools.getScreenPixels(30));

		int position = 0;
		int regionalPoints = RankingUtils.getRegionPoints(mProfile, mRegion);
		mUserRank = RankingUtils.getUserRank(mPlayers, mProfile.emailId);
		// This walks from the end of the list. It counts down past real users and past players
		// whose points do not exceed the local points, and stops at the first stronger non-real
		// player. Example: with 10 players, if indices 9, 8 and 7 pass and index 6 has more
		// points, the result is 7.
		int firstRankToReach = mPlayers.size();
		for (int index = mPlayers.size() - 1; index >= 0; index--) {
			User user = mPlayers.get(index);
			if (user.isRealUser()) {
				firstRankToReach--;
				continue;
			}
			if (user.tourPoints > regionalPoints) {
				break;
			}
			firstRankToReach--;
		}

		LogUtil.i("First rank to challenge is: " + firstRankToReach);

		mPlayablePlayers = new ArrayList<User>();

		for (final User user : mPlayers) {
			try {
				boolean rankChallenged = true;
				// position is the number of rows built so far, counting from 0. With
				// firstRankToReach = 7, a stronger player is locked only at positions 0 to 3. The
				// three positions just before the reachable run (4, 5 and 6) stay challengeable
				// even when they have more points.
				if (user.tourPoints > regionalPoints && position + 3 < firstRankToReach) {
					rankChallenged = false;
				}

				ImageButton imgbBtnFilaRanking = new ImageButton(new TextureRegionDrawable(
				        AssetsHandler.getInstance().findRegion("rank_row")), new TextureRegionDrawable(
				        AssetsHandler.getInstance().findRegion("rank_row_over")));
				// The negative x shifts each row left by 150 scaled pixels. The avatar, labels and
				// lock are all placed relative to this x.
				imgbBtnFilaRanking.setX(-Tools.getScreenPixels(150));

				TextureRegion avatar = Tools.getAvatarRegion(user.profile);
				final Image imgAvatar = new Image(avatar);
				imgAvatar.setSize(Tools.getScreenPixels(137), Tools.getScreenPixels(137));
				imgAvatar.setPosition(imgbBtnFilaRanking.getX() + Tools.getScreenPixels(238), imgbBtnFilaRanking.getY()
				        + imgbBtnFilaRanking.getHeight() / 2 - imgAvatar.getHeight() / 2 + Tools.getScreenPixels(7));

				ClickListener listener = new ClickListener() {
					@Override
					public void clicked (InputEvent event, float x, float y) {
						// Tapping the local player's own row, matched by emailId, does nothing.
						if (!user.profile.emailId.equals(mProfile.emailId)) {
							LogUtil.i("Clicked user: " + user.profile.emailId);
							ArrayList<User> opponents = new ArrayList<User>();
							opponents.add(user);
							showChallengeModal(opponents);
						}
					}
				};

				imgbBtnFilaRanking.addListener(listener);

				String playerUserName = user.profile.getName();
				Label lblUser = new Label(playerUserName, mLblStylePts);
				lblUser.setFontScale(1.2f);
				lblUser.setAlignment(Align.left);
				lblUser.setBounds(imgbBtnFilaRanking.getX() + Tools.getScreenPixels(440), Tools.getScreenPixels(7),
				        imgbBtnFilaRanking.getWidth(), imgbBtnFilaRanking.getHeight());
				lblUser.setEllipsis(true);

				// position is incremented here. The lock test above therefore used the value
				// before this row, and a row that throws before this point does not advance the
				// numbering.
				Label lblPosition = new Label(String.valueOf(++position), mLblStylePts);
				lblPosition.setAlignment(Align.center);
				lblPosition.setFontScale(1.2f);
				lblPosition.setBounds(imgbBtnFilaRanking.getX() - Tools.getScreenPixels(450), Tools.getScreenPixels(7),
				        imgbBtnFilaRanking.getWidth(), imgbBtnFilaRanking.getHeight());
				lblPosition.setWrap(true);

				Label lblPuntos = new Label(user.tourPoints + "", mLblStyleRank);
				lblPuntos.setAlignment(Align.right);
				lblPuntos.setBounds(imgbBtnFilaRanking.getX() - Tools.getScreenPixels(80), Tools.getScreenPixels(7),
				        imgbBtnFilaRanking.getWidth(), imgbBtnFilaRanking.getHeight());
				lblPuntos.setWrap(true);

				// Without these, taps on the avatar or labels would be caught by them instead of
				// reaching the row button.
				imgAvatar.setTouchable(Touchable.disabled);
				lblUser.setTouchable(Touchable.disabled);
				lblPuntos.setTouchable(Touchable.disabled);
				lblPosition.setTouchable(Touchable.disabled);

				// For the real user, the picture loaded is always the local profile's picture, not
				// the row user's profile.
				if (user.isRealUser()) {
					lblUser.setStyle(mLblStylePtsWhite);
					lblPosition.setStyle(mLblStylePtsWhite);
					lblPuntos.setStyle(mLblStyleRankWhite);
					Tools.loadFixedSizeFacebookImage(mProfile, imgAvatar, LocalCache.imagesCache);
				}

				Image imgLock = new Image(AssetsHandler.getInstance().findRegion("lock"));
				imgLock.setPosition(imgbBtnFilaRanking.getX() + imgbBtnFilaRanking.getWidth() - imgLock.getWidth()
				        - Tools.getScreenPixels(200), imgbBtnFilaRanking.getY() + imgbBtnFilaRanking.getHeight() / 2
				        - imgLock.getHeight() / 2 + Tools.getScreenPixels(5));

				// A locked row loses touch, so its click listener never fires, and it shows the
				// disabled drawable for both image states.
				if (!rankChallenged && !user.isRealUser()) {
					imgLock.setVisible(true);
					imgbBtnFilaRanking.setTouchable(Touchable.disabled);

					imgbBtnFilaRanking.setStyle(new ImageButtonStyle(null, null, null, new TextureRegionDrawable(
					        AssetsHandler.getInstance().findRegion("rank_row_disabled")), new TextureRegionDrawable(
					        AssetsHandler.getInstance().findRegion("rank_row_disabled")), null));

				} else {
					// Real users are never added as playable opponents, even though their rows
					// stay unlocked.
					if (!user.isRealUser()) {
						mPlayablePlayers.add(user);
					}
					imgLock.setVisible(false);
				}

				// The avatar is added before the row button, so the button's texture draws on top
				// of it.
				Group poolRow = new Group();
				poolRow.addActor(imgAvatar);
				poolRow.addActor(imgbBtnFilaRanking);
				poolRow.addActor(lblPosition);
				poolRow.addActor(lblUser);
				poolRow.addActor(lblPuntos);
				poolRow.addActor(imgLock);
				poolRow.setBounds(0, 0, imgbBtnFilaRanking.getWidth(), imgbBtnFilaRanking.getHeight());

				mTable.add(poolRow);
				mTable.row();
			} catch (Exception e) {
				LogUtil.e(e);
			}

		}

		// Example: rank 20 of 40 players gives 20 * 100 / 40 = 50, then 0.5, which scrolls
		// halfway. validate() runs first so the pane knows its content height before the
		// percentage is applied.
		if (mUserRank >= 6) {
			float perc = mUserRank * 100f / mPlayers.size();
			perc = perc / 100f;
			mPanel.validate();
			mPanel.setScrollPercentY(perc);
		}
	}

	protected void showChallengeModal (final ArrayList<User> opponents) {
		// The callback is replaced on every call, so the modal always starts the game with the
		// most recent opponents list.
		mGenericModal.positiveCallback = new Callback<Object>() {
			@Override
			public void onCallback (Object callbackValue) {
				mGenericModal.close();
				doStartGame(opponents);
			}
		};

		String message = "";
		// One opponent uses the full name. Two use first names, with a "cabron_" key variant when
		// the profile has cabrero set. Three pass only the second opponent's first name. Any other
		// count leaves the message empty.
		if (opponents.size() == 1) {
			message = Tools.getString("modal_challenge_body_" + opponents.size(), opponents.get(0).profile.getName());
		} else if (opponents.size() == 2) {
			String key = "modal_challenge_body_";
			if (mProfile.cabrero) {
				key += "cabron_";
			}
			message = Tools.getString(key + opponents.size(), opponents.get(0).profile.getFirstName(),
			        opponents.get(1).profile.getFirstName());
		} else if (opponents.size() == 3) {
			message = Tools.getString("modal_challenge_body_" + opponents.size(), opponents.get(1).profile.getFirstName());
		}

		mGenericModal.show(Tools.getString("challenge_noun"), message, Tools.getString("start"), Tools.getString("cancel"));
	}

	/**
	 * Starts a regional game against the given players, with the local player added first as host.
	 */
	protected void doStartGame (ArrayList<User> players) {

		User localPlayer = new User();
		localPlayer.profile = mProfile;
		localPlayer.host = true;
		// This inserts into the caller's list. Every caller passes a freshly built opponents list,
		// so the local host ends up first in the player order.
		players.add(0, localPlayer);

		GameConfig config = new GameConfig();
		// The game rules are copied from the current profile settings at the moment the game
		// starts.
		config.tute = mProfile.tute;
		config.rounds = mProfile.totalRounds;
		config.cabrero = mProfile.cabrero;

		for (User pl : players) {
			LogUtil.i(pl);
		}

		// Menu music is paused before the gameplay screen is pushed, and this screen stays
		// underneath it on the stack.
		SoundsPlayer.getInstance().pauseMenuMusic();
		ScreenManager.getInstance().pushScreen(new GameplayScreen(players, Mode.REGIONAL, mRegion, true, config));
	}

	private void loadData () {
		// If the database call throws, mPlayers stays this empty list and setupRows is skipped, so
		// the table keeps whatever it showed before.
		mPlayers = new ArrayList<CPU>();

		try {

			mPlayers = DatabaseService.getPlayersByRegion(mRegion);

			CPU thisPlayer = new CPU();
			thisPlayer.profile = Profile.getProfile();
			// The local points come from the same RankingUtils call that setupRows uses as
			// regionalPoints, so the local player compares as equal to itself.
			thisPlayer.tourPoints = RankingUtils.getRegionPoints(thisPlayer.profile, mRegion);
			// The local player is appended to the list returned by the service, so the list is
			// modified in place.
			mPlayers.add(thisPlayer);

			// Sorting must happen before setupRows, because both the reachable-rank walk and the
			// row positions depend on this order.
			Collections.sort(mPlayers, User.getComparator(SortParameter.POINTS));

			setupRows();
		} catch (Exception e) {
			LogUtil.e(e);
		}
	}

	@Override
	public void render (float delta) {
		// The colour buffer is cleared each frame before the stage acts and draws.
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

		mStage.act(delta);
		mStage.draw();

		super.render(delta);
	}

	@Override
	public void resize (int width, int height) {
	}

	@Override
	public void show () {
		// The stage comes first in the multiplexer, so UI widgets receive events before this
		// screen's key handler.
		Gdx.input.setInputProcessor(new InputMultiplexer(mStage, this));

		// When the saved-game flag is set, the screen removes itself from the stack and clears the
		// flag instead of loading data.
		if (LocalCache.SAVED_GAME) {
			ScreenManager.getInstance().popScreen();
			LocalCache.SAVED_GAME = false;
		} else {
			loadData();
			super.show();
		}
	}

	@Override
	public void hide () {
	}

	@Override
	public void pause () {
		super.pause();
	}

	@Override
	public void resume () {
		super.resume();
	}

	@Override
	public void dispose () {
		mStage.dispose();
	}

	@Override
	public boolean touchDown (int screenX, int screenY, int pointer, int button) {

		return false;
	}

	@Override
	public boolean touchUp (int screenX, int screenY, int pointer, int button) {

		return false;
	}

	@Override
	public boolean touchDragged (int screenX, int screenY, int pointer) {

		return false;
	}

	@Override
	public boolean mouseMoved (int screenX, int screenY) {

		return false;
	}

	@Override
	public boolean keyDown (int keycode) {

		return false;
	}

	@Override
	public boolean keyUp (int keycode) {
		boolean success = false;
		switch (keycode) {
			case Keys.BACK:
				// The friend-request modal is looked up by actor name; if it is open, Back only
				// hides it.
				Actor friendRequestModal = mStage.getRoot().findActor("friend_request_modal");
				if (friendRequestModal != null && friendRequestModal.isVisible()) {
					friendRequestModal.setVisible(false);
				} else {
					ScreenManager.getInstance().popScreen();
				}
				// Back is always consumed, so later processors never see it.
				success = true;
				break;
		}
		return success;
	}

	@Override
	public boolean keyTyped (char character) {

		return false;
	}

	@Override
	public boolean touchCancelled(int screenX, int screenY, int pointer, int button) {
		return false;
	}

	@Override
	public boolean scrolled (float amountX, float amountY) {

		return false;
	}

	@Override
	public void showFriendRequest (Profile oppProfile) {
		// This hands the modal to Tools along with this screen and the stage it is shown on.
		Tools.showFriendRequestModal(this, mStage, oppProfile);
	}

	@Override
	public void cancelFriendRequest (Profile profile) {
		Tools.cancelFriendRequest(mStage, profile);
	}
}
