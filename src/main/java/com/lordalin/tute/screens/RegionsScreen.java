/*
 * Shows a map of ten regions and decides what a region tap leads to. On each show(), addRegions()
 * clears the stage and rebuilds the map and the user box. Every region shares one callback that
 * goes to doRegionClick(). If a saved GameState exists, that tap opens a resume dialog, and
 * confirming it rebuilds the player list and pushes GameplayScreen. Otherwise the tap pushes
 * RegionsRankingScreen. Back presses close open modals first and only pop the screen when none is
 * visible.
 */
package com.lordalin.tute.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Label.LabelStyle;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.lordalin.tute.enums.Mode;
import com.lordalin.tute.enums.RegionEnum;
import com.lordalin.tute.model.GameConfig;
import com.lordalin.tute.model.GameState;
import com.lordalin.tute.model.Profile;
import com.lordalin.tute.model.Region;
import com.lordalin.tute.model.User;
import com.lordalin.tute.screens.modals.GenericModal;
import com.lordalin.tute.services.DatabaseService;
import com.lordalin.tute.ui.SingleTouchStage;
import com.lordalin.tute.utils.AssetsHandler;
import com.lordalin.tute.utils.Callback;
import com.lordalin.tute.utils.LocalCache;
import com.lordalin.tute.utils.LogUtil;
import com.lordalin.tute.utils.PixmapTextureAtlas;
import com.lordalin.tute.utils.ScreenManager;
import com.lordalin.tute.utils.Tools;

import java.util.ArrayList;

public class RegionsScreen extends BaseScreen implements InputProcessor {

	/**
	 * Stage for the whole screen; it is first in the input multiplexer, so UI actors see touches
	 * before this screen's own handlers.
	 */
	private Stage mStage = new SingleTouchStage(Tools.getViewport());
	private Profile mProfile;
	protected ArrayList<User> mUsers;

	/**
	 * Shared atlas when AssetsHandler has one under "region_atlas", otherwise a private copy
	 * loaded from disk; dispose() relies on that difference to decide ownership.
	 */
	private PixmapTextureAtlas mPixTexAtlas;
	private GenericModal mGenericModal;
	protected RegionEnum mSelectedRegion;

	/**
	 * References to the regions built by the latest addRegions() call; each call replaces them.
	 */
	private Region regNueva;
	private Region regVal;
	private Region regAragon;
	private Region regVieja;
	private Region regLeon;
	private Region regGalicia;
	private Region regExtr;
	private Region regAnda;
	private Region regCat;
	private Region regBal;

	public RegionsScreen() {
		mProfile = Profile.getProfile();

		// The cast assumes the "region_atlas" entry is a PixmapTextureAtlas; a null result falls
		// through to loading regions.png and regions.atlas directly.
		mPixTexAtlas = (PixmapTextureAtlas) AssetsHandler.getInstance().getImage("region_atlas");

		if (mPixTexAtlas == null) {
			mPixTexAtlas = new PixmapTextureAtlas(Gdx.files.internal("gfx/" + Tools.getDefFolder() + "regions.png"),
					Gdx.files.internal("gfx/" + Tools.getDefFolder() + "regions.atlas"));
		}
	}

	/**
	 * Builds a resume/cancel dialog for the saved game; only the positive button goes on to
	 * doResumeMatch(), and both buttons close the dialog first.
	 */
	protected void resumeMatch(final GameState game) {
		final RegionEnum region = RegionEnum.valueOf(game.region);

		mGenericModal = new GenericModal(mStage);
		mGenericModal.positiveCallback = new Callback<Object>() {
			@Override
			public void onCallback(Object pCallbackValue) {
				mGenericModal.close();
				doResumeMatch(game);
			}
		};
		mGenericModal.negativeCallback = new Callback<Object>() {
			@Override
			public void onCallback(Object pCallbackValue) {
				mGenericModal.close();
			}
		};
		
		// The region name comes from the saved game, not from the region that was tapped.
		String reg = region.text;
		String body;
		// The body text depends on how many hands the saved game holds: with 2, the opponent is
		// userIds[1]; with 3, userIds[1] and userIds[2] are both named.
		if (game.cardsUsers.size() == 2) {
			User opp = DatabaseService.getPlayer(game.userIds.get(1));
			body = Tools.getString("modal_resume_match_body_2", opp.profile.name, reg);
		} else if (game.cardsUsers.size() == 3) {
			User opp = DatabaseService.getPlayer(game.userIds.get(1));
			User opp2 = DatabaseService.getPlayer(game.userIds.get(2));
			body = Tools.getString("modal_resume_match_body_3", opp.profile.name, opp2.profile.name, reg);
		} else {
			// Any other count (for example 4) names only the player at userIds[2].
			User opp = DatabaseService.getPlayer(game.userIds.get(2));
			body = Tools.getString("modal_resume_match_body_4", opp.profile.name, reg);
		}
		mGenericModal.show(Tools.getString("modal_resume_match_title"), body, Tools.getString("resume"),
				Tools.getString("cancel"));
		// Raised so the dialog draws above the map and user box already on the stage.
		mGenericModal.toFront();
	}

	/**
	 * Rebuilds the GameplayScreen inputs from a saved state: the local profile goes in slot 0,
	 * then the stored opponents in saved order, plus the saved tute flag and round count.
	 */
	protected void doResumeMatch(GameState gameState) {
		final RegionEnum region = RegionEnum.valueOf(gameState.region);

		ArrayList<User> users = new ArrayList<User>();
		User user = new User();
		user.profile = mProfile;
		users.add(0, user);

		// Id 0 marks the local player, who is already in slot 0; for userIds [0, 7, 9] the list
		// becomes [local, player 7, player 9].
		for (int id : gameState.userIds) {
			if (id != 0) {// no incluimos al usuario
				User opp = DatabaseService.getPlayer(id);
				users.add(opp);
			}
		}

		GameConfig game = new GameConfig();
		game.tute = gameState.tute;
		game.rounds = gameState.totalRounds;

		// The true argument, together with the saved config, is the only place this screen passes
		// state for a resumed match.
		ScreenManager.getInstance().pushScreen(new GameplayScreen(users, Mode.REGIONAL, region, true, game));
	}

	/**
	 * Rebuilds the full scene on every show(), so returning to this screen shows a fresh profile
	 * and map.
	 */
	private void addRegions() {
		// Removes from a copy, because removing actors changes the stage's own actor array while
		// it is being walked.
		Array<Actor> actors = new Array<Actor>(mStage.getActors());
		for (Actor actor : actors) {
			actor.remove();
		}

		Group mainMapGroup = new Group();

		Tools.addRegionsBackground(mStage, mainMapGroup);
		regNueva = new Region(mainMapGroup, RegionEnum.CASTILLA_NUEVA, mPixTexAtlas);
		regVal = new Region(mainMapGroup, RegionEnum.VALENCIA, mPixTexAtlas);
		regAragon = new Region(mainMapGroup, RegionEnum.ARAGON, mPixTexAtlas);
		regVieja = new Region(mainMapGroup, RegionEnum.CASTILLA_VIEJA, mPixTexAtlas);
		regLeon = new Region(mainMapGroup, RegionEnum.LEON, mPixTexAtlas);
		regGalicia = new Region(mainMapGroup, RegionEnum.GALICIA, mPixTexAtlas);
		regExtr = new Region(mainMapGroup, RegionEnum.EXTREMADURA, mPixTexAtlas);
		regAnda = new Region(mainMapGroup, RegionEnum.ANDALUCIA, mPixTexAtlas);
		regCat = new Region(mainMapGroup, RegionEnum.CATALUNA, mPixTexAtlas);
		regBal = new Region(mainMapGroup, RegionEnum.BALEARES, mPixTexAtlas);

		// One callback serves all regions; each Region passes its own RegionEnum as the value,
		// which the cast below relies on.
		final Callback<Object> callback = new Callback<Object>() {

			@Override
			public void onCallback(Object pCallbackValue) {
				Tools.playGenericClick();

				final RegionEnum reg = (RegionEnum) pCallbackValue;
				doRegionClick(reg);
			}
		};

		// callback
		regNueva.callback = callback;
		regVal.callback = callback;
		regAragon.callback = callback;
		regVieja.callback = callback;
		regLeon.callback = callback;
		regGalicia.callback = callback;
		regExtr.callback = callback;
		regAnda.callback = callback;
		regCat.callback = callback;
		regBal.callback = callback;

		// Added after the region shapes, so the line overlay draws above them.
		Tools.addRegionsLinesBackground(mStage, mainMapGroup);
		
		// adding the widgets in order to be drawn on top
		for (RegionEnum reg : RegionEnum.values()) {
			// Each RegionEnum value needs an actor named "content_" plus its name in the group; a
			// missing one gives null and toFront() throws.
			Actor content = mainMapGroup.findActor("content_" + reg);
			content.toFront();
		}

		mStage.addActor(mainMapGroup);

		// Added after the map group, so the user box and back button draw over the map.
		addUserBox(); 
		Tools.addBackButton(mStage);
	}

	/**
	 * Builds the avatar panel near the bottom right: avatar, frame, first name and total local
	 * points, sized from the "avatar_box" image.
	 */
	private void addUserBox() {

		Image imageBox = new Image(AssetsHandler.getInstance().findRegion("avatar_box"));

		Group mGroupUserInfoBox = new Group();
		mGroupUserInfoBox.setWidth(imageBox.getWidth());
		mGroupUserInfoBox.setHeight(imageBox.getHeight());
		// Right edge sits 350 scaled pixels in from the stage's right side, 30 scaled pixels above
		// the bottom.
		mGroupUserInfoBox.setPosition(mStage.getWidth() - mGroupUserInfoBox.getWidth() - Tools.getScreenPixels(350), Tools.getScreenPixels(30));

		Image mImageAvatar = new Image(Tools.getAvatarRegion(mProfile));
		mImageAvatar.setHeight(Tools.getScreenPixels(170));
		mImageAvatar.setWidth(Tools.getScreenPixels(170));
		// 170-pixel avatar, centred in the box then nudged 13 left, with its top 15 below the box
		// top.
		mImageAvatar.setPosition(mGroupUserInfoBox.getWidth() / 2 - mImageAvatar.getWidth() / 2 - Tools.getScreenPixels(13),
				mGroupUserInfoBox.getHeight() - mImageAvatar.getHeight() - Tools.getScreenPixels(15));

		BitmapFont bmpFont = AssetsHandler.getInstance().findBitmapFont("yanone");

		// For Facebook profiles the avatar image is loaded into mImageAvatar through the local
		// images cache.
		if (mProfile.hasFacebook()) {
			Tools.loadFixedSizeFacebookImage(mProfile, mImageAvatar, LocalCache.imagesCache);
		}

		LabelStyle lblStyleDynamic = new LabelStyle(bmpFont, Color.WHITE);

		final Label labelName = new Label(mProfile.getFirstName(), lblStyleDynamic);
		labelName.setEllipsis(true);
		labelName.setAlignment(Align.center);
		labelName.setBounds(Tools.getScreenPixels(32), -Tools.getScreenPixels(40), mGroupUserInfoBox.getWidth() - Tools.getScreenPixels(85),
				mGroupUserInfoBox.getHeight());

		LabelStyle mLblStylePts = new LabelStyle(bmpFont, new Color(251f / 255f, 188f / 255f, 52f / 255f, 1));

		Label mPoints = new Label("" + mProfile.getTotalLocalPoints(), mLblStylePts);
		mPoints.setEllipsis(true);
		mPoints.setAlignment(Align.bottom, Align.center);
		mPoints.setFontScale(0.8f);
		mPoints.setBounds(Tools.getScreenPixels(60), Tools.getScreenPixels(35), (mGroupUserInfoBox.getWidth() / 2) + Tools.getScreenPixels(20),
				mGroupUserInfoBox.getHeight());

		// Add order is draw order: the avatar goes in before the frame so the frame overlaps it,
		// and both labels go on top.
		mGroupUserInfoBox.addActor(mImageAvatar);
		mGroupUserInfoBox.addActor(imageBox);
		mGroupUserInfoBox.addActor(labelName);
		mGroupUserInfoBox.addActor(mPoints);

		mStage.addActor(mGroupUserInfoBox);
	}

	/**
	 * Any saved match takes priority over the tapped region; the ranking screen for that region
	 * opens only when GameState.obtain() returns null.
	 */
	protected void doRegionClick(final RegionEnum region) {
		LogUtil.i("clicked region!!!!!: " + region.text);

		GameState game = GameState.obtain();
		if (game != null) {
			resumeMatch(game);
		} else {
			ScreenManager.getInstance().pushScreen(new RegionsRankingScreen(region));
		}
	}

	@Override
	public void render(float delta) {
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

		mStage.act(delta);
		mStage.draw();

		// The base class render runs after the stage is drawn.
		super.render(delta);
	}

	@Override
	public void resize(int width, int height) {
	}

	@Override
	public void show() {
		// The stage comes first so its actors get input before this screen's key handlers.
		Gdx.input.setInputProcessor(new InputMultiplexer(mStage, this));
		// Re-read so the user box built next reflects changes made while another screen was
		// active.
		mProfile = Profile.getProfile();

		addRegions();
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
		mStage.dispose();
		// Only a privately loaded atlas is disposed; the shared "region_atlas" instance is left to
		// AssetsHandler.
		if (mPixTexAtlas != AssetsHandler.getInstance().getImage("region_atlas")) {
			mPixTexAtlas.dispose();
		}
	}

	@Override
	public boolean keyDown(int keycode) {
		boolean handled = false;
		return handled;
	}

	@Override
	public boolean keyUp(int keycode) {
		boolean handled = true;

		// Back closes the topmost thing first: a visible friend request modal, then an open
		// generic modal, and only then pops this screen; any other key is reported unhandled.
		if (keycode == Keys.BACK) {
			Actor requestModal = mStage.getRoot().findActor("friend_request_modal");
			if (requestModal != null && requestModal.isVisible()) {
				requestModal.setVisible(false);
			} else if(mGenericModal != null && mGenericModal.isShowing()){
				mGenericModal.close();
			}else {
				ScreenManager.getInstance().popScreen();
			}
		} else {
			handled = false;
		}

		return handled;
	}

	@Override
	public boolean keyTyped(char character) {
		boolean handled = false;
		return handled;
	}

	@Override
	public boolean touchDown(int screenX, int screenY, int pointer, int button) {
		// Touch events return false so they are left to the stage.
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

	@Override
	public void showFriendRequest(Profile profile) {
		Tools.showFriendRequestModal(this, mStage, profile);
	}

	@Override
	public void cancelFriendRequest(Profile profile) {
		Tools.cancelFriendRequest(mStage, profile);
	}

}
