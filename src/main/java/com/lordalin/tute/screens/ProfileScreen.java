/*
 * Builds a libGDX scene2d stage for the player's profile: a top bar with avatar picker, name field
 * and login button, and a body with three switchable panels for settings, single-player map stats
 * with region browsing, and multiplayer stats with a rank progress bar. The constructor builds
 * these in a fixed order, because the body is placed under the top bar and the tab bar toggles
 * panels that must already exist. Toggle, checkbox and avatar changes are written to the Profile
 * or to the "PREFS_TUTE" preferences as soon as they are clicked, but the typed name is checked
 * and stored only when updateProfile runs on hide or pause. Login goes through LoginUtils with
 * modals and callbacks that refresh the screen. Logout resets profile and preferences and then
 * pops the screen. Labels that change later are given names when built and looked up by those
 * names.
 */
package com.lordalin.tute.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.lordalin.tute.enums.Gender;
import com.lordalin.tute.enums.LoginMode;
import com.lordalin.tute.enums.RegionEnum;
import com.lordalin.tute.interfaces.IFacebook;
import com.lordalin.tute.model.Level;
import com.lordalin.tute.model.Profile;
import com.lordalin.tute.model.Rank;
import com.lordalin.tute.screens.modals.EmailModal;
import com.lordalin.tute.screens.modals.GenericModal;
import com.lordalin.tute.screens.modals.LoadingModal;
import com.lordalin.tute.screens.modals.LoginModal;
import com.lordalin.tute.screens.modals.NotificationsBar;
import com.lordalin.tute.services.JedisService;
import com.lordalin.tute.utils.AssetsHandler;
import com.lordalin.tute.utils.Callback;
import com.lordalin.tute.utils.Configuration;
import com.lordalin.tute.utils.LogUtil;
import com.lordalin.tute.utils.LoginUtils;
import com.lordalin.tute.utils.RankUtils;
import com.lordalin.tute.utils.RankingUtils;
import com.lordalin.tute.utils.ScreenManager;
import com.lordalin.tute.utils.Tools;

import java.util.ArrayList;

/**
 * Also acts as an InputProcessor placed after the stage in an InputMultiplexer, so it only sees
 * key and touch events the stage's actors did not consume; of these it handles only the back key.
 */
public class ProfileScreen extends BaseScreen implements InputProcessor {

	/**
	 * Root of every actor on this screen; it gets the shared viewport and is disposed in dispose.
	 */
	private Stage mStage;
	/**
	 * Set just before the screen is popped after logout, so later updateProfile calls skip writing
	 * the name and the Redis save.
	 */
	protected boolean mLogout;
	/**
	 * Shared profile object; updateMultiplayerInformation fetches it again after a login.
	 */
	private Profile mProfile;
	private Image mRegFlag;
	/**
	 * Points value for the region currently picked; it is rewritten by updateRegionData.
	 */
	private Label mRegPointsDyn;
	/**
	 * Ranking position for the region currently picked, shown as "#n", or "-" while the region is
	 * locked.
	 */
	private Label mRegPosDyn;
	private Label mRegionText;
	/**
	 * The three styles are created in addSettingsTab but also used by the single-player panel and
	 * updateSexToggle, so addSettingsTab must run first. On toggles, red marks the selected side
	 * and yellow the other side.
	 */
	private Label.LabelStyle labelStyleRed;
	private Label.LabelStyle labelStyleYellowReg;
	private Label.LabelStyle labelStyleYellow;
	/**
	 * Created after the tabs are built; it is used only from click handlers, login callbacks and
	 * logout, all of which run later.
	 */
	private LoadingModal mLoadingModal;
	private Image mImageAvatar;
	private BitmapFont bmpFontBold;
	private BitmapFont bmpFontBoldReg;
	private Image mImageFrame;
	/**
	 * Avatar names for the current gender from Tools.getAvatars; loadAvatars reloads the list when
	 * the gender changes.
	 */
	private ArrayList<String> mAvatars;
	/**
	 * Position in mAvatars; doAvatarClick moves it and wraps it around at both ends.
	 */
	private int mAvatarIndex;
	private EmailModal mEmailModal;
	private GenericModal mGenericModal;
	private LoginModal mLoginModal;
	/**
	 * Body panel under the top bar; all three tab panels are children of it and are positioned
	 * relative to its size.
	 */
	private Group GROUP_BODY;
	private Group GROUP_TOP_BAR;
	/**
	 * Tab images and their labels, placed over the top of the body.
	 */
	private Group GROUP_TABS;
	private Group GROUP_SETTINGS_DATA;
	/**
	 * Rank progress bar inside the multiplayer panel, rebuilt by each updateLevel call.
	 */
	private Group groupLevel;
	/**
	 * Null until createLoginModal runs; it is passed to LoginUtils so that a finished login
	 * refreshes this screen.
	 */
	private Callback<Object> mEndLoginCallback;
	/**
	 * Selected tab: 1 is settings, 2 is the single-player map and 3 is multiplayer. Click handlers
	 * compare it against their own number so that clicking the tab already open does nothing.
	 */
	private int tab;
	/**
	 * Outer multiplayer panel; updateLevel adds groupLevel here, so hiding this group also hides
	 * the bar.
	 */
	private Group mDataGroup;
	private Group mDataGroupSingle;
	/**
	 * Maximum number of characters the name field accepts.
	 */
	private static final int MAX_LENGTH = 22;
	/**
	 * Ordinal into RegionEnum.values(); the arrow buttons wrap it, and it starts at 0 each time
	 * the screen is built.
	 */
	protected int mRegionIndex;

	public ProfileScreen() {

		// The stage uses the shared viewport from Tools, so every size and position below is in
		// that viewport's units, scaled by Tools.getScreenPixels.
		mStage = new Stage(Tools.getViewport());
		Tools.addMenuBackground(mStage);

		mProfile = Profile.getProfile();

		// Load fonts.
		bmpFontBold = AssetsHandler.getInstance().findBitmapFont("yanone");
		// Both fonts must be loaded before addTopBar, whose login button uses bmpFontBold, and
		// before the settings tab builds its label styles.
		bmpFontBoldReg = AssetsHandler.getInstance().findBitmapFont(
				"yanone_reg");

		// Must run before the body is placed, since the body's Y is worked out from
		// GROUP_TOP_BAR.getY().
		addTopBar();

		GROUP_BODY = new Group();
		Image body = new Image(AssetsHandler.getInstance().findRegion("prof_base_body"));
		GROUP_BODY.setSize(body.getWidth(), body.getHeight());
		// Centers the body horizontally and puts its top 50 scaled pixels below the bottom of the
		// top bar.
		GROUP_BODY.setPosition(mStage.getWidth() / 2 - GROUP_BODY.getWidth() / 2, GROUP_TOP_BAR.getY()
				- GROUP_BODY.getHeight() - Tools.getScreenPixels(50));
		GROUP_BODY.addActor(body);
		mStage.addActor(GROUP_BODY);
		// Moves the top bar so that its right edge sits 5 scaled pixels inside the body's right
		// edge; both edges then line up no matter how wide the header is.
		GROUP_TOP_BAR.setX(GROUP_BODY.getX() + GROUP_BODY.getWidth() - GROUP_TOP_BAR.getWidth() - Tools.getScreenPixels(5));

		// Runs first among the panels because it creates labelStyleYellow, which
		// addSingleplayerTab uses.
		addSettingsTab();
		addSingleplayerTab();
		// Creates mDataGroup, which updateLevel adds to and the multiplayer tab shows and hides.
		addMultiplayerTab();

		// Must come after all three panels, because it applies the saved tab at once by hiding and
		// showing them.
		addTabs();

		mLoadingModal = new LoadingModal(mStage);

		// Adds the shared back button to the stage.
		Tools.addBackButton(mStage);

		// A single confirmation modal, reused by the restart button and closed first when the back
		// key is pressed.
		mGenericModal = new GenericModal(mStage);
		
	}
	
	/**
	 * Runs when the restart confirmation is accepted: it zeroes the single-player counters, pushes
	 * the profile to Redis, refreshes the single panel's labels and deletes the saved game.
	 */
	private void doReinitMapData() {
		mProfile.singleTotalPlayed = 0;
		mProfile.singleTotalWon = 0;
		mProfile.saveInRedis();
		showSingleTab();
		Tools.removeSavedGame();
	}

	/**
	 * Builds three tab images, each with a centered label, whose clicks swap the visible panel,
	 * restyle all labels and save the choice under "prefs_selected_tab". It then applies the saved
	 * tab without any click sound.
	 */
	private void addTabs() {
		
		final Preferences prefs = Gdx.app.getPreferences("PREFS_TUTE");
		
		GROUP_TABS = new Group();
		
		final Label.LabelStyle labelStyleWhite = new Label.LabelStyle(bmpFontBold, Color.WHITE);
		// Style for labels of tabs that are not selected; the selected tab's label uses
		// labelStyleWhite.
		final Label.LabelStyle labelStyleBlue = new Label.LabelStyle(bmpFontBold, new Color(241.0f/255.0f,184.0f/255.0f,2.0f/255.0f,1));
		
		// Places the tab strip 130 scaled pixels below the top edge of the body.
		GROUP_TABS.setPosition(GROUP_BODY.getX(), GROUP_BODY.getY() + GROUP_BODY.getHeight() - Tools.getScreenPixels(130));
		
		// Defaults to 1, the settings tab, when nothing is stored; logout also writes 1 here.
		int selectedTab = prefs.getInteger("prefs_selected_tab", 1);
		
		tab = selectedTab;
		
		final Image tabSettings = new Image(AssetsHandler.getInstance().findRegion("prof_tab_off"));
		tabSettings.setPosition(Tools.getScreenPixels(140), Tools.getScreenPixels(8));
		final Label settingsLabel = new Label(Tools.getString("settings"), labelStyleWhite);
		settingsLabel.setWrap(true);
		settingsLabel.setFontScale(1.2f);
		settingsLabel.setAlignment(Align.center);
		// The label covers exactly the bounds of its tab image, so the centered, wrapped text sits
		// in the middle of the tab.
		settingsLabel.setBounds(tabSettings.getX(), tabSettings.getY(), tabSettings.getWidth(), tabSettings.getHeight());
		// Touch is off on every tab label, so clicks fall through to the tab image below, which
		// owns the listener.
		settingsLabel.setTouchable(Touchable.disabled);
		// The settings and multiplayer labels are each wrapped in a group, so the group can be
		// raised above the tab images with toFront.
		final Group grSettings = new Group();
		grSettings.addActor(settingsLabel);
		
		final Image tabSingle = new Image(AssetsHandler.getInstance().findRegion("prof_tab_off"));
		// Tabs are laid out left to right with an 85 scaled pixel gap between them.
		tabSingle.setPosition(tabSettings.getX() + tabSettings.getWidth() + Tools.getScreenPixels(85), tabSettings.getY());
		final Label singleLabel = new Label(Tools.getString("map"), labelStyleWhite);
		singleLabel.setWrap(true);
		singleLabel.setFontScale(1.2f);
		singleLabel.setAlignment(Align.center);
		singleLabel.setBounds(tabSingle.getX(), tabSingle.getY(), tabSingle.getWidth(), tabSingle.getHeight());
		singleLabel.setTouchable(Touchable.disabled);
		
		final Image tabMulti = new Image(AssetsHandler.getInstance().findRegion("prof_tab_off"));
		tabMulti.setPosition(tabSingle.getX() + tabSingle.getWidth() + Tools.getScreenPixels(85), tabSettings.getY());
		final Label multiLabel = new Label(Tools.getString("multiplayer"), labelStyleWhite);
		multiLabel.setWrap(true);
		multiLabel.setFontScale(1.2f);
		multiLabel.setAlignment(Align.center);
		multiLabel.setBounds(tabMulti.getX(), tabMulti.getY(), tabMulti.getWidth(), tabMulti.getHeight());
		multiLabel.setTouchable(Touchable.disabled);
		final Group grMulti = new Group();
		grMulti.addActor(multiLabel);
		
		tabSingle.addListener(new ClickListener(){
			@Override
			public void clicked(InputEvent event, float x, float y) {
				// Clicks on the tab that is already selected are ignored, so the panel is not
				// refreshed and the preference is not written again.
				if (tab!=2) {
					tab=2;
					Tools.playGenericClick();
					// Raising the chosen tab makes it overlap its neighbours; its label is raised
					// afterwards so it stays drawn above the image.
					tabSingle.toFront();
					singleLabel.setStyle(labelStyleWhite);
					settingsLabel.setStyle(labelStyleBlue);
					multiLabel.setStyle(labelStyleBlue);
					singleLabel.toFront();
					hideMultiplayerTab();
					hideSettingsTab();
					// Showing the single panel also refreshes its labels from the profile.
					showSingleTab();
					tabSingle.setDrawable(new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("prof_tab_on")));
					tabSettings.setDrawable(new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("prof_tab_off")));
					tabMulti.setDrawable(new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("prof_tab_off")));
					
					// Saves the choice at once, so the screen opens on this tab next time.
					prefs.putInteger("prefs_selected_tab", tab);
					prefs.flush();
				}
			}
		});
		
		tabMulti.addListener(new ClickListener(){
			@Override
			public void clicked(InputEvent event, float x, float y) {
				if (tab!=3) {
					// A guest cannot open multiplayer. A login modal opens instead and tab keeps
					// its old value, so after logging in the next click switches normally.
					if (!Tools.isLoggedIn()) {
						// Must run before showLoginModal, because it creates mLoginModal,
						// mEmailModal and mEndLoginCallback, which are passed on here.
						createLoginModal();
						LoginUtils.stage = mStage;
						LoginUtils.showLoginModal(mLoadingModal, mLoginModal, mEmailModal, mEndLoginCallback);
					} else {
						tab=3;
						Tools.playGenericClick();
						tabMulti.toFront();
						multiLabel.setStyle(labelStyleWhite);
						singleLabel.setStyle(labelStyleBlue);
						settingsLabel.setStyle(labelStyleBlue);
						grMulti.toFront();
						hideSingleTab();
						hideSettingsTab();
						// Shows the panel and starts a Redis rank lookup whose reply updates the
						// labels later.
						showMultiplayerTab();
						tabMulti.setDrawable(new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("prof_tab_on")));
						tabSettings.setDrawable(new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("prof_tab_off")));
						tabSingle.setDrawable(new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("prof_tab_off")));
						
						prefs.putInteger("prefs_selected_tab", tab);
						prefs.flush();
					}
				}
			}
		});
		
		tabSettings.addListener(new ClickListener(){
			@Override
			public void clicked(InputEvent event, float x, float y) {
				if (tab!=1) {
					tab=1;
						Tools.playGenericClick();
						tabSettings.toFront();
						singleLabel.setStyle(labelStyleBlue);
						settingsLabel.setStyle(labelStyleWhite);
						multiLabel.setStyle(labelStyleBlue);
						grSettings.toFront();
						hideSingleTab();
						hideMultiplayerTab();
						// The settings panel is shown directly, with nothing to refresh, because
						// its toggles redraw themselves when clicked.
						GROUP_SETTINGS_DATA.setVisible(true);						
						tabSettings.setDrawable(new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("prof_tab_on")));
						tabMulti.setDrawable(new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("prof_tab_off")));
						tabSingle.setDrawable(new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("prof_tab_off")));
						
						prefs.putInteger("prefs_selected_tab", tab);
						prefs.flush();
				}
			}
		});
		
		// Images are added before labels so the labels draw over them; singleLabel is added alone
		// and not inside a group.
		GROUP_TABS.addActor(tabSettings);
		GROUP_TABS.addActor(tabSingle);
		GROUP_TABS.addActor(tabMulti);
		
		GROUP_TABS.addActor(singleLabel);
		
		GROUP_TABS.addActor(grSettings);
		GROUP_TABS.addActor(grMulti);
		
		//Select initial tab
		switch (selectedTab) {
		case 1:
			tabSettings.setDrawable(new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("prof_tab_on")));
			singleLabel.setStyle(labelStyleBlue);
			settingsLabel.setStyle(labelStyleWhite);
			multiLabel.setStyle(labelStyleBlue);
			tabSettings.toFront();
			grSettings.toFront();
			hideMultiplayerTab();
			hideSingleTab();
			GROUP_SETTINGS_DATA.setVisible(true);
			break;
		case 2:
			tabSingle.setDrawable(new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("prof_tab_on")));
			singleLabel.setStyle(labelStyleWhite);
			settingsLabel.setStyle(labelStyleBlue);
			multiLabel.setStyle(labelStyleBlue);
			tabSingle.toFront();
			singleLabel.toFront();
			hideSettingsTab();
			hideMultiplayerTab();
			showSingleTab();
			break;
		case 3:
			tabMulti.setDrawable(new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("prof_tab_on")));
			singleLabel.setStyle(labelStyleBlue);
			settingsLabel.setStyle(labelStyleBlue);
			multiLabel.setStyle(labelStyleWhite);
			tabMulti.toFront();
			grMulti.toFront();
			hideSingleTab();
			hideSettingsTab();
			// The multiplayer tab is restored without a login check; when logged out,
			// updateMultiplayerData fills the count labels with "-".
			showMultiplayerTab();
			break;
		}
		
		mStage.addActor(GROUP_TABS);
	}

	/**
	 * Rebuilds the rank progress bar: the current rank badge sits above the left end of the bar,
	 * the next rank badge above its right end, a fill image scaled to the completed percentage,
	 * and the percentage text centered above.
	 */
	private void updateLevel() {
		// Any earlier bar is removed first, so repeated calls from tab switches and Redis replies
		// never stack copies.
		if (groupLevel != null) {
			groupLevel.remove();
		}
		
		Image levelBkgImage = new Image(AssetsHandler.getInstance().findRegion("level_base"));
		groupLevel = new Group();
		groupLevel.setName("level_group");
		groupLevel.setWidth(levelBkgImage.getWidth());
		groupLevel.setPosition(GROUP_BODY.getWidth() / 2 + Tools.getScreenPixels(100), Tools.getScreenPixels(150));
		// Starts fully transparent; each caller adds Actions.fadeIn so the bar appears gradually.
		groupLevel.setColor(new Color(1, 1, 1, 0));

		Label.LabelStyle lblStyleStatic = new Label.LabelStyle(bmpFontBold,
				new Color(244.0f / 255.0f, 189.0f / 255.0f, 2.0f / 255.0f, 1));

		Rank actualRank = RankUtils
				.getRankByPoints(mProfile.getTotalPoints());
		// getNextRank may return null for the last rank; in that case nextRankGroup stays empty
		// but is still added.
		Rank nextRank = RankUtils.getNextRank(actualRank);

		float scaleRank = 1.0f;

		Group actualRankGroup = new Group();
		Level actualLevel = new Level(actualRankGroup, actualRank);
		actualRankGroup.setScale(scaleRank);
		actualRankGroup.setWidth(actualLevel.getWidth() * scaleRank);
		actualRankGroup.setX(0);
		actualRankGroup.setY(levelBkgImage.getHeight()
					+ Tools.getScreenPixels(10));


		Group nextRankGroup = new Group();
		if (nextRank != null) {
			Level nextLevel = new Level(nextRankGroup, nextRank);
			// Right-aligns the next rank badge with the bar: bar width minus badge width, measured
			// from the current badge's X.
			nextRankGroup.setPosition(
					actualRankGroup.getX()
							+ levelBkgImage.getWidth()
							- nextLevel.getWidth() * scaleRank,
					actualRankGroup.getY());
			nextRankGroup.setScale(scaleRank);
			nextRankGroup.setWidth(nextLevel.getWidth() * scaleRank);
		}

		int percentage = RankUtils.getCompletedeRankPercentage(mProfile
				.getTotalPoints());
		// Turns a whole percentage into a fraction; for example 45 becomes 0.45.
		float f = ((float) percentage) / 100.0f;
		Image levelUsedBkgImage = new Image(
				AssetsHandler.getInstance().findRegion("level_base_data"));
		levelUsedBkgImage.setPosition(levelBkgImage.getX(), levelBkgImage.getY()
				+ levelBkgImage.getHeight() / 2 - levelUsedBkgImage.getHeight()
				/ 2);
		// Image's origin defaults to its bottom-left corner, so scaling X by 0.45 makes the fill
		// cover the left 45 percent of its own width.
		levelUsedBkgImage.setScaleX(f);

		float sc = 1.2f;

		Label percentageLabel = new Label(String.valueOf(percentage) + "%",
				lblStyleStatic);
		percentageLabel.setFontScale(sc);
		// Centers the text above the bar. The label's width does not yet reflect the 1.2 font
		// scale, so it is multiplied by sc: a width of 50 gives a left shift of 30.
		percentageLabel.setPosition(levelBkgImage.getX()
				+ levelBkgImage.getWidth() / 2 - percentageLabel.getWidth()
				* sc / 2, levelBkgImage.getY() + levelBkgImage.getHeight()
				+ Tools.getScreenPixels(10));

		groupLevel.addActor(actualRankGroup);
		groupLevel.addActor(levelBkgImage);
		groupLevel.addActor(levelUsedBkgImage);
		groupLevel.addActor(nextRankGroup);
		groupLevel.addActor(percentageLabel);

		// Parented to the multiplayer panel, so the bar hides together with that panel.
		mDataGroup.addActor(groupLevel);
	}

	/**
	 * Builds the settings panel: three two-way toggles for gender, chat and tute, a row of four
	 * round-count checkboxes, and a cabrero toggle. Every click repaints its own control and saves
	 * at once.
	 */
	private void addSettingsTab() {
		final Preferences prefs = Gdx.app.getPreferences("PREFS_TUTE");
		
		GROUP_SETTINGS_DATA = new Group();
		
		labelStyleRed = new Label.LabelStyle(bmpFontBold, new Color(125.0f/255.0f,39.0f/255.0f,24.0f/255.0f,1));
		labelStyleYellow = new Label.LabelStyle(bmpFontBold, new Color(244.0f/255.0f,189.0f/255.0f,2.0f/255.0f,1));
		labelStyleYellowReg = new Label.LabelStyle(bmpFontBoldReg, new Color(244.0f/255.0f,189.0f/255.0f,2.0f/255.0f,1));
		
		// Shrinks each toggle group to 80 percent; the rounds group is not scaled, and its title
		// uses a font scale of 0.8 instead.
		float scaleGroup = 0.8f;
		
		//Sex toggle.
		final Image sexToggle = new Image(AssetsHandler.getInstance().findRegion("prof_toggle_left"));
		sexToggle.setName("sex_toggle");
		// 96 scaled pixels from the left edge of the body, and two toggle heights plus 20 scaled
		// pixels below its top; the other toggles are placed relative to this one.
		sexToggle.setPosition(Tools.getScreenPixels(96), GROUP_BODY.getHeight()-sexToggle.getHeight()*2-Tools.getScreenPixels(20));
		final Label labelSex = new Label(Tools.getString("sex").toUpperCase(), labelStyleYellow);
		labelSex.setWrap(true);
		labelSex.setAlignment(Align.center);
		// The title sits 100 scaled pixels above the toggle; the two option labels split the
		// toggle's width in half, male on the left and female on the right.
		labelSex.setBounds(sexToggle.getX(), sexToggle.getY()+Tools.getScreenPixels(100), sexToggle.getWidth(), sexToggle.getHeight());
		labelSex.setTouchable(Touchable.disabled);
		Label labelMan = new Label(Tools.getString("man").toUpperCase(), labelStyleRed);
		// The name lets updateSexToggle find this label again after a login.
		labelMan.setName("label_man");
		labelMan.setWrap(true);
		labelMan.setAlignment(Align.center);
		labelMan.setBounds(sexToggle.getX(), sexToggle.getY(), sexToggle.getWidth()/2, sexToggle.getHeight());
		labelMan.setTouchable(Touchable.disabled);
		Label labelWoman = new Label(Tools.getString("woman").toUpperCase(), labelStyleRed);
		labelWoman.setName("label_woman");
		labelWoman.setWrap(true);
		labelWoman.setAlignment(Align.center);
		labelWoman.setBounds(sexToggle.getX() + sexToggle.getWidth()/2, sexToggle.getY(), sexToggle.getWidth()/2, sexToggle.getHeight());
		labelWoman.setTouchable(Touchable.disabled);
		
		// Gender.valueOf throws IllegalArgumentException if the stored string is not one of the
		// enum's constant names.
		Gender gender = Gender.valueOf(mProfile.gender);
		if (Gender.FEMALE.equals(gender)) {
			labelMan.setStyle(labelStyleYellow);
			labelWoman.setStyle(labelStyleRed);
			sexToggle.setDrawable(new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("prof_toggle_right")));
		} else {
			sexToggle.setDrawable(new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("prof_toggle_left")));
			labelMan.setStyle(labelStyleRed);
			labelWoman.setStyle(labelStyleYellow);
		}
		
		sexToggle.addListener(new ClickListener() {
				// Each listener keeps its own on/off state, seeded from the value at build time,
				// and flips it on every accepted click without reading the profile again.
				private boolean toggleOn = (Gender.FEMALE.equals(gender));
	            @Override
	            public void clicked(InputEvent event, float x, float y) {

					
					// Gender cannot be changed on a Facebook-linked profile; the click only shows
					// a notification, and no sound plays and no state changes.
					if (mProfile.hasFacebook()) {
						new NotificationsBar(mStage).show(Tools.getString("sex_denied_fb"), true);
					} else {
						Tools.playGenericClick();
						Gender gender;
						if (toggleOn) {
							sexToggle.setDrawable(new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("prof_toggle_left")));
							gender = Gender.MALE;
							labelWoman.setStyle(labelStyleYellow);
							labelMan.setStyle(labelStyleRed);
						} else {
							sexToggle.setDrawable(new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("prof_toggle_right")));
							gender = Gender.FEMALE;
							labelMan.setStyle(labelStyleYellow);
							labelWoman.setStyle(labelStyleRed);
						}
						toggleOn = Gender.FEMALE.equals(gender);
						// Changing gender also resets the avatar to that gender's default and
						// saves the profile locally.
						mProfile.gender = gender.toString();
						mProfile.avatar = Tools.getStringAvatar(gender);
			    		mProfile.saveLocally();
			    		// Shows the default image for the new gender; updateAvatar stores that
			    		// name as the avatar and saves once more.
			    		updateAvatar(Gender.MALE.toString().equals(mProfile.gender) ? "default_man" : "default_woman");
						// Reloads the avatar list for the new gender, which also decides whether
						// the arrow buttons are visible.
						loadAvatars();
		            }
				}
	        }
		);
		
		Group groupSex = new Group();
		groupSex.setScale(scaleGroup);
		groupSex.addActor(sexToggle);
		groupSex.addActor(labelMan);
		groupSex.addActor(labelWoman);
		groupSex.addActor(labelSex);
		GROUP_SETTINGS_DATA.addActor(groupSex);
		
		
		//Chat toggle.
		final Image chatToggle = new Image(AssetsHandler.getInstance().findRegion("prof_toggle_left"));
		chatToggle.setPosition(sexToggle.getX() + sexToggle.getWidth() + Tools.getScreenPixels(100), sexToggle.getY());
		final Label labelChat = new Label(Tools.getString("chat").toUpperCase(), labelStyleYellow);
		labelChat.setWrap(true);
		labelChat.setAlignment(Align.center);
		labelChat.setBounds(chatToggle.getX(), chatToggle.getY()+Tools.getScreenPixels(100), chatToggle.getWidth(), chatToggle.getHeight());
		labelChat.setTouchable(Touchable.disabled);
		final Label labelYes = new Label(Tools.getString("yes").toUpperCase(), labelStyleRed);
		labelYes.setWrap(true);
		labelYes.setAlignment(Align.center);
		labelYes.setBounds(chatToggle.getX(), chatToggle.getY(), chatToggle.getWidth()/2, chatToggle.getHeight());
		labelYes.setTouchable(Touchable.disabled);
		Label labelNo = new Label(Tools.getString("no").toUpperCase(), labelStyleRed);
		labelNo.setWrap(true);
		labelNo.setAlignment(Align.center);
		labelNo.setBounds(chatToggle.getX()+chatToggle.getWidth()/2, chatToggle.getY(), chatToggle.getWidth()/2, chatToggle.getHeight());
		labelNo.setTouchable(Touchable.disabled);
		
		// The chat setting lives in preferences, defaulting to on, not in the profile.
		final boolean withChat = prefs.getBoolean("prefs_chat", true);
		
		if (withChat) {
			chatToggle.setDrawable(new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("prof_toggle_left")));
			labelYes.setStyle(labelStyleRed);
			labelNo.setStyle(labelStyleYellow);
		} else {
			labelYes.setStyle(labelStyleYellow);
			labelNo.setStyle(labelStyleRed);
			chatToggle.setDrawable(new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("prof_toggle_right")));
		}
		
		chatToggle.addListener(new ClickListener(){
			private boolean toggleOn = withChat;
            @Override
            public void clicked(InputEvent event, float x, float y) {
    			Tools.playGenericClick();
    			boolean on;
				if (toggleOn) {
					chatToggle.setDrawable(new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("prof_toggle_right")));
					on=false;
					labelYes.setStyle(labelStyleYellow);
					labelNo.setStyle(labelStyleRed);
				} else {
					chatToggle.setDrawable(new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("prof_toggle_left")));
					on=true;
					labelNo.setStyle(labelStyleYellow);
					labelYes.setStyle(labelStyleRed);
				}
				toggleOn = on;
				LogUtil.i("chat: " + on);
				
				// Flushing writes the preference to storage right away instead of waiting for a
				// later flush.
				prefs.putBoolean("prefs_chat", on);
				prefs.flush();
            }
			}
		);
		
		
		Group groupChat = new Group();
		groupChat.setScale(scaleGroup);
		groupChat.addActor(chatToggle);
		groupChat.addActor(labelChat);
		groupChat.addActor(labelNo);
		groupChat.addActor(labelYes);
		GROUP_SETTINGS_DATA.addActor(groupChat);
		
		//Tute toggle.
		final Image tuteToggle = new Image(AssetsHandler.getInstance().findRegion("prof_toggle_left"));
		tuteToggle.setPosition(chatToggle.getX() + chatToggle.getWidth() + Tools.getScreenPixels(100), sexToggle.getY());
		final Label labelTute = new Label(Tools.getString("tute").toUpperCase(), labelStyleYellow);
		labelTute.setWrap(true);
		labelTute.setAlignment(Align.center);
		labelTute.setBounds(tuteToggle.getX(), tuteToggle.getY()+Tools.getScreenPixels(100), tuteToggle.getWidth(), tuteToggle.getHeight());
		labelTute.setTouchable(Touchable.disabled);
		final Label labelTuteYes = new Label(Tools.getString("yes").toUpperCase(), labelStyleRed);
		labelTuteYes.setWrap(true);
		labelTuteYes.setAlignment(Align.center);
		labelTuteYes.setBounds(tuteToggle.getX(), tuteToggle.getY(), tuteToggle.getWidth()/2, tuteToggle.getHeight());
		labelTuteYes.setTouchable(Touchable.disabled);
		Label labelTuteNo = new Label(Tools.getString("no").toUpperCase(), labelStyleRed);
		labelTuteNo.setWrap(true);
		labelTuteNo.setAlignment(Align.center);
		labelTuteNo.setBounds(tuteToggle.getX()+tuteToggle.getWidth()/2, tuteToggle.getY(), tuteToggle.getWidth()/2, tuteToggle.getHeight());
		labelTuteNo.setTouchable(Touchable.disabled);
		
		// The tute and cabrero settings live on the profile and are saved with saveLocally.
		final boolean withTute = mProfile.tute;
		
		if (withTute) {
			tuteToggle.setDrawable(new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("prof_toggle_left")));
			labelTuteYes.setStyle(labelStyleRed);
			labelTuteNo.setStyle(labelStyleYellow);
		} else {
			labelTuteYes.setStyle(labelStyleYellow);
			labelTuteNo.setStyle(labelStyleRed);
			tuteToggle.setDrawable(new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("prof_toggle_right")));
		}
		
		tuteToggle.addListener(new ClickListener(){
			private boolean toggleOn = withTute;
            @Override
            public void clicked(InputEvent event, float x, float y) {
    			Tools.playGenericClick();
    			boolean on;
				if (toggleOn) {
					tuteToggle.setDrawable(new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("prof_toggle_right")));
					on=false;
					labelTuteYes.setStyle(labelStyleYellow);
					labelTuteNo.setStyle(labelStyleRed);
				} else {
					tuteToggle.setDrawable(new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("prof_toggle_left")));
					on=true;
					labelTuteNo.setStyle(labelStyleYellow);
					labelTuteYes.setStyle(labelStyleRed);
				}
				toggleOn = on;
				LogUtil.i("tute: " + on);
				mProfile.tute = on;
				mProfile.saveLocally();
            }
			}
		);
		
		
		Group groupTute = new Group();
		groupTute.setScale(scaleGroup);
		groupTute.addActor(tuteToggle);
		groupTute.addActor(labelTute);
		groupTute.addActor(labelTuteNo);
		groupTute.addActor(labelTuteYes);
		GROUP_SETTINGS_DATA.addActor(groupTute);
		
		//Rounds toggle.

		final Label labelRounds = new Label(Tools.getString("rounds").toUpperCase(), labelStyleYellow);
		labelRounds.setWrap(true);
		labelRounds.setFontScale(scaleGroup);
		labelRounds.setAlignment(Align.center);
		// The title is placed 60 scaled pixels left of and 250 scaled pixels below the gender
		// toggle.
		labelRounds.setBounds(sexToggle.getX()-Tools.getScreenPixels(60), sexToggle.getY()-Tools.getScreenPixels(250), sexToggle.getWidth(), sexToggle.getHeight());
		labelRounds.setTouchable(Touchable.disabled);
		
		Group groupRounds = new Group();
		groupRounds.addActor(labelRounds);
		
		final TextureRegion checkOff = AssetsHandler.getInstance().findRegion("prof_checkbox_off");
		final TextureRegion checkOn = AssetsHandler.getInstance().findRegion("prof_checkbox_on");
		
		// The checkbox row starts 10 scaled pixels left of the gender toggle and one toggle height
		// plus 180 scaled pixels below it.
		float initX = sexToggle.getX()-Tools.getScreenPixels(10);
		float initY = sexToggle.getY()-sexToggle.getHeight()-Tools.getScreenPixels(180);
		
		// Treats a stored 0 as one round, so one checkbox starts ticked. This changes only the
		// in-memory profile until a later save writes it.
		if (mProfile.totalRounds==0) {
			mProfile.totalRounds = 1;
		}
		
		// Builds checkboxes for the values 1 through 4; a stored value outside that range ticks
		// none of them.
		for (int i = 1; i < 5 ; i ++) {
			TextureRegion check;
			if (i==mProfile.totalRounds) {
				check = checkOn;
			} else {
				check = checkOff;
			}
			final Image checkbox = new Image(check);
			// The name "rounds_i" lets the shared click logic find all four boxes in groupRounds.
			checkbox.setName("rounds_"+i);
			checkbox.setPosition(initX, initY);
			// Each next checkbox starts one checkbox width plus 60 scaled pixels further right.
			initX += checkbox.getWidth() + Tools.getScreenPixels(60);
			Label labelCheck = new Label(""+i, labelStyleYellow);
			labelCheck.setPosition(checkbox.getX() + checkbox.getWidth() + Tools.getScreenPixels(5), checkbox.getY()-Tools.getScreenPixels(3));
			groupRounds.addActor(checkbox);
			groupRounds.addActor(labelCheck);
			
			// Copies the loop value into a final local so each listener captures its own count.
			final int cant = i;
			
			// The same listener goes on the box and on its number, so clicking either one selects
			// it. It clears all four boxes, ticks this one and saves the count.
			ClickListener clickListener = new ClickListener(){
				@Override
				public void clicked(InputEvent event, float x, float y) {
					Tools.playGenericClick();
					for (int k = 1; k < 5 ; k ++) {
						Image im = (Image) groupRounds.findActor("rounds_"+k);
						im.setDrawable(new TextureRegionDrawable(checkOff));
					}
					checkbox.setDrawable(new TextureRegionDrawable(checkOn));
					mProfile.totalRounds = cant;
	    			mProfile.saveLocally();
				}
			};
			
			checkbox.addListener(clickListener);
			labelCheck.addListener(clickListener);
		}
		
		GROUP_SETTINGS_DATA.addActor(groupRounds);
		
		//Cabrero toggle.
		final Image cabreroToggle = new Image(AssetsHandler.getInstance().findRegion("prof_toggle_left"));
		// Sits directly below the tute toggle, 280 scaled pixels lower.
		cabreroToggle.setPosition(tuteToggle.getX(), tuteToggle.getY()-Tools.getScreenPixels(280));
		final Label labelcabrero = new Label(Tools.getString("cabrero").toUpperCase(), labelStyleYellow);
		labelcabrero.setWrap(true);
		labelcabrero.setAlignment(Align.center);
		labelcabrero.setBounds(cabreroToggle.getX(), cabreroToggle.getY()+Tools.getScreenPixels(100), cabreroToggle.getWidth(), cabreroToggle.getHeight());
		labelcabrero.setTouchable(Touchable.disabled);
		final Label labelCabreroYes = new Label(Tools.getString("yes").toUpperCase(), labelStyleRed);
		labelCabreroYes.setWrap(true);
		labelCabreroYes.setAlignment(Align.center);
		labelCabreroYes.setBounds(cabreroToggle.getX(), cabreroToggle.getY(), cabreroToggle.getWidth()/2, cabreroToggle.getHeight());
		labelCabreroYes.setTouchable(Touchable.disabled);
		Label labelCabreroNo = new Label(Tools.getString("no").toUpperCase(), labelStyleRed);
		labelCabreroNo.setWrap(true);
		labelCabreroNo.setAlignment(Align.center);
		labelCabreroNo.setBounds(cabreroToggle.getX()+cabreroToggle.getWidth()/2, cabreroToggle.getY(), cabreroToggle.getWidth()/2, cabreroToggle.getHeight());
		labelCabreroNo.setTouchable(Touchable.disabled);
		
		final boolean withCabrero = mProfile.cabrero;
		
		if (withCabrero) {
			cabreroToggle.setDrawable(new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("prof_toggle_left")));
			labelCabreroYes.setStyle(labelStyleRed);
			labelCabreroNo.setStyle(labelStyleYellow);
		} else {
			labelCabreroYes.setStyle(labelStyleYellow);
			labelCabreroNo.setStyle(labelStyleRed);
			cabreroToggle.setDrawable(new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("prof_toggle_right")));
		}
		
		cabreroToggle.addListener(new ClickListener(){
			private boolean toggleOn = withCabrero;
            @Override
            public void clicked(InputEvent event, float x, float y) {
    			Tools.playGenericClick();
    			boolean on;
				if (toggleOn) {
					cabreroToggle.setDrawable(new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("prof_toggle_right")));
					on=false;
					labelCabreroYes.setStyle(labelStyleYellow);
					labelCabreroNo.setStyle(labelStyleRed);
				} else {
					cabreroToggle.setDrawable(new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("prof_toggle_left")));
					on=true;
					labelCabreroNo.setStyle(labelStyleYellow);
					labelCabreroYes.setStyle(labelStyleRed);
				}
				toggleOn = on;
				LogUtil.i("cabrero: " + on);
				mProfile.cabrero = on;
				mProfile.saveLocally();
            }
			}
		);
		
		Group groupCabrero = new Group();
		groupCabrero.setScale(scaleGroup);
		groupCabrero.addActor(cabreroToggle);
		groupCabrero.addActor(labelcabrero);
		groupCabrero.addActor(labelCabreroNo);
		groupCabrero.addActor(labelCabreroYes);
		GROUP_SETTINGS_DATA.addActor(groupCabrero);
		
		GROUP_BODY.addActor(GROUP_SETTINGS_DATA);
}

	private void hideSettingsTab() {
		GROUP_SETTINGS_DATA.setVisible(false);
	}

	/**
	 * Builds the single-player panel: won/played, efficiency and total point labels, a restart
	 * button behind a confirmation modal, and a region box whose arrows step through RegionEnum to
	 * show that region's points and ranking.
	 */
	private void addSingleplayerTab() {
		mDataGroupSingle = new Group();
		Image imageBaseData = new Image(AssetsHandler.getInstance().findRegion("single_base_data"));
		imageBaseData.setPosition(Tools.getScreenPixels(70),
				GROUP_BODY.getHeight() / 2 - imageBaseData.getHeight() / 2 - Tools.getScreenPixels(70));

		mDataGroupSingle.addActor(imageBaseData);

		Label playedStatic = new Label(Tools.getString("won"), labelStyleYellow);
		playedStatic.setWrap(true);
		playedStatic.setAlignment(Align.top);
		// The three static labels share the same box, 125 scaled pixels left of the base image,
		// and are told apart by top, center and bottom alignment plus small Y offsets.
		playedStatic.setBounds(imageBaseData.getX()-Tools.getScreenPixels(125), imageBaseData.getY()-Tools.getScreenPixels(45), imageBaseData.getWidth(), imageBaseData.getHeight());
		mDataGroupSingle.addActor(playedStatic);

		Label efStatic = new Label(Tools.getString("efficiency"), labelStyleYellow);
		efStatic.setWrap(true);
		efStatic.setAlignment(Align.center);
		efStatic.setBounds(imageBaseData.getX()-Tools.getScreenPixels(125), imageBaseData.getY()+Tools.getScreenPixels(5), imageBaseData.getWidth(), imageBaseData.getHeight());
		mDataGroupSingle.addActor(efStatic);
		
		Label totalPointsStatic = new Label(Tools.getString("total_points"), labelStyleYellow);
		totalPointsStatic.setWrap(true);
		totalPointsStatic.setAlignment(Align.bottom);
		totalPointsStatic.setBounds(imageBaseData.getX()-Tools.getScreenPixels(125), imageBaseData.getY()+Tools.getScreenPixels(25), imageBaseData.getWidth(), imageBaseData.getHeight());
		mDataGroupSingle.addActor(totalPointsStatic);
		
		Label totalPointsDyn = new Label("-", labelStyleYellow);
		// The value labels are named so updateSingleplayerData can find them through the stage
		// root.
		totalPointsDyn.setName("label_total_points");
		totalPointsDyn.setWrap(true);
		totalPointsDyn.setAlignment(Align.bottom);
		totalPointsDyn.setBounds(imageBaseData.getX()+Tools.getScreenPixels(125), totalPointsStatic.getY()+Tools.getScreenPixels(25), imageBaseData.getWidth(), imageBaseData.getHeight());
		mDataGroupSingle.addActor(totalPointsDyn);
		
		Label playedDyn = new Label("-", labelStyleYellow);
		// Despite its name, this label shows "won / played", next to the static "won" title.
		playedDyn.setName("label_single_played");
		playedDyn.setWrap(true);
		playedDyn.setAlignment(Align.top);
		playedDyn.setBounds(totalPointsDyn.getX(), playedStatic.getY(), imageBaseData.getWidth(), imageBaseData.getHeight());
		mDataGroupSingle.addActor(playedDyn);
		
		Label efDyn = new Label("-", labelStyleYellow);
		efDyn.setName("label_single_ef");
		efDyn.setWrap(true);
		efDyn.setAlignment(Align.center);
		efDyn.setBounds(totalPointsDyn.getX(), efStatic.getY(), imageBaseData.getWidth(), imageBaseData.getHeight());
		mDataGroupSingle.addActor(efDyn);

		ImageButton restartButton = new ImageButton(new TextureRegionDrawable(
				AssetsHandler.getInstance().findRegion("button_restart")),
				new TextureRegionDrawable(AssetsHandler
						.getInstance().findRegion(
								"button_restart_over")));
		restartButton.addListener(new ClickListener() {

			@Override
			public void clicked(InputEvent event, float x, float y) {
				Tools.playGenericClick();
				// The modal's positive callback is replaced on every click; on confirm it closes
				// the modal and then resets the map data.
				mGenericModal.positiveCallback = new Callback<Object>() {

					@Override
					public void onCallback(Object pCallbackValue) {
						mGenericModal.close();
						doReinitMapData();
					}
				};
				mGenericModal.show(
						Tools.getString("modal_restart_title"),
						Tools.getString("modal_restart_body"), Tools.getString("ok").toUpperCase(),
						Tools.getString("cancel").toUpperCase());
			}
		});
		restartButton.setPosition(GROUP_BODY.getWidth()
				- restartButton.getWidth() - Tools.getScreenPixels(50),
				Tools.getScreenPixels(70));

		mDataGroupSingle.addActor(restartButton);

		Image regBox = new Image(AssetsHandler.getInstance().findRegion("prof_box_regions"));
		regBox.setPosition(GROUP_BODY.getWidth()
				- regBox.getWidth() - Tools.getScreenPixels(60),
				GROUP_BODY.getHeight() / 2 - Tools.getScreenPixels(140));

		ImageButton regButtonRight = new ImageButton(new TextureRegionDrawable(
				AssetsHandler.getInstance().findRegion("reg_select_right")),
				new TextureRegionDrawable(AssetsHandler
						.getInstance().findRegion(
								"reg_select_right_over")));
		regButtonRight.addListener(new ClickListener() {

			@Override
			public void clicked(InputEvent event, float x, float y) {
				Tools.playGenericClick();
				// Wraps around: with N regions, index N-1 plus a right click becomes 0, and index
				// 0 plus a left click becomes N-1.
				if (mRegionIndex==RegionEnum.values().length-1) {
					mRegionIndex=0;
				} else {
					mRegionIndex++;
				}
				updateRegionData();
			}
		});
		regButtonRight.setPosition(regBox.getX() + regBox.getWidth() - regButtonRight.getWidth() - Tools.getScreenPixels(5),
				regBox.getY() + regBox.getHeight() / 2 - regButtonRight.getHeight()/2);
		
		ImageButton regButtonLeft = new ImageButton(new TextureRegionDrawable(
				AssetsHandler.getInstance().findRegion("reg_select_left")),
				new TextureRegionDrawable(AssetsHandler
						.getInstance().findRegion("reg_select_left_over")));
		regButtonLeft.addListener(new ClickListener() {

			@Override
			public void clicked(InputEvent event, float x, float y) {
				Tools.playGenericClick();
				if (mRegionIndex==0) {
					mRegionIndex=RegionEnum.values().length-1;
				} else {
					mRegionIndex--;
				}
				updateRegionData();
			}
		});
		regButtonLeft.setPosition(regBox.getX() + Tools.getScreenPixels(5),
				regButtonRight.getY());
		
		Label regPosStatic = new Label(Tools.getString("position") + ":", labelStyleYellow);
		regPosStatic.setPosition(regBox.getX()+Tools.getScreenPixels(136), regBox.getY() + Tools.getScreenPixels(78));
		// These texts only fill the labels until updateRegionData runs below, before the screen is
		// shown.
		mRegPosDyn = new Label("#34", labelStyleYellow);
		mRegPosDyn.setPosition(regPosStatic.getX()+regPosStatic.getWidth()+Tools.getScreenPixels(20), regPosStatic.getY());
		
		Label regPointsStatic = new Label(Tools.getString("points") + ":", labelStyleYellow);
		regPointsStatic.setPosition(regPosStatic.getX(), regPosStatic.getY() - Tools.getScreenPixels(70));
		mRegPointsDyn = new Label("343223", labelStyleYellow);
		mRegPointsDyn.setPosition(regPointsStatic.getX()+regPointsStatic.getWidth() + Tools.getScreenPixels(20), regPointsStatic.getY());
		
		mRegionText = new Label("Extremadura", labelStyleYellowReg);
		mRegionText.setEllipsis(true);
		mRegionText.setFontScale(1.2f);
		mRegionText.setAlignment(Align.top);
		mRegionText.setBounds(regBox.getX(), regBox.getY() - Tools.getScreenPixels(30), regBox.getWidth(), regBox.getHeight());
		
		mRegFlag = new Image(AssetsHandler.getInstance().findRegion("flag_extremadura"));
		mRegFlag.setScale(0.35f);
		// Scaling does not change getWidth or getHeight, so the scaled size is computed by hand to
		// center the flag under the box, 30 scaled pixels lower.
		mRegFlag.setPosition(regBox.getX()+regBox.getWidth()/2-mRegFlag.getWidth()*0.35f/2, regBox.getY() - mRegFlag.getHeight()*0.35f - Tools.getScreenPixels(30));
		
		mDataGroupSingle.addActor(regBox);
		mDataGroupSingle.addActor(regButtonRight);
		mDataGroupSingle.addActor(regButtonLeft);
		mDataGroupSingle.addActor(regPosStatic);
		mDataGroupSingle.addActor(regPointsStatic);
		mDataGroupSingle.addActor(mRegPointsDyn);
		mDataGroupSingle.addActor(mRegPosDyn);
		mDataGroupSingle.addActor(mRegionText);
		mDataGroupSingle.addActor(mRegFlag);
		
		// These display actors ignore touch, so clicks reach the arrow buttons and box underneath.
		mRegFlag.setTouchable(Touchable.disabled);
		regPosStatic.setTouchable(Touchable.disabled);
		regPointsStatic.setTouchable(Touchable.disabled);
		mRegPointsDyn.setTouchable(Touchable.disabled);
		mRegPosDyn.setTouchable(Touchable.disabled);
		mRegionText.setTouchable(Touchable.disabled);
		
		mRegionIndex = 0;
		updateRegionData();
		
		GROUP_BODY.addActor(mDataGroupSingle);

	}

	/**
	 * Shows the name and flag of the region at mRegionIndex. The flag atlas name is "flag_" plus
	 * the lowercased enum name. A region is locked, showing "-" for position and points, while the
	 * local point total is below its limit. For example, 300 points against a limit of 500 is
	 * locked, and 500 against 500 is not.
	 */
	protected void updateRegionData() {
		
		RegionEnum reg = RegionEnum.getRegionFromOrdinal(mRegionIndex);
		mRegionText.setText(reg.text);
		
		int totalPoints = mProfile.getTotalLocalPoints();
		
		mRegFlag.setDrawable(new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("flag_"+reg.toString().toLowerCase())));
		
		boolean isDisabled = (totalPoints<reg.limit);
		
		if (isDisabled) {
			mRegPosDyn.setText("-");
			mRegPointsDyn.setText("-");
		} else {
			// Points and rank for an unlocked region come from RankingUtils; the rank is shown
			// with a "#" prefix.
			int points = RankingUtils.getRegionPoints(mProfile, reg);
			
			mRegPointsDyn.setText(String.valueOf(points));
			
			int userRank = RankingUtils.getUserRank(reg);
			
			mRegPosDyn.setText("#"+String.valueOf(userRank));	
			
		}
		
	}

	/**
	 * Builds the multiplayer panel as mDataGroup with an inner dataGroup: a left column for
	 * played, won and abandoned, and a right column for efficiency, points and position. Each
	 * value label sits about 50 scaled pixels under its title at 80 percent font scale.
	 */
	private void addMultiplayerTab() {
		Image imageBaseData = new Image(AssetsHandler.getInstance()
				.findRegion("single_base_data"));
		imageBaseData.setPosition(Tools.getScreenPixels(100), GROUP_BODY.getHeight()
				/ 2 - imageBaseData.getHeight() / 2 - Tools.getScreenPixels(70));

		BitmapFont bmpFont = AssetsHandler.getInstance().findBitmapFont(
				"yanone");
		BitmapFont bmpFontReg = AssetsHandler.getInstance().findBitmapFont(
				"yanone_reg");

		Label.LabelStyle labelStyleStatic = new Label.LabelStyle(bmpFont,
				new Color(244.0f / 255.0f, 189.0f / 255.0f, 2.0f / 255.0f, 1));
		Label.LabelStyle labelStyleDyn = new Label.LabelStyle(bmpFontReg,
				new Color(244.0f / 255.0f, 189.0f / 255.0f, 2.0f / 255.0f, 1));

		mDataGroup = new Group();
		Group dataGroup = new Group();
		dataGroup.addActor(imageBaseData);
		mDataGroup.addActor(dataGroup);
		// Added to the body before the labels are made; updateLevel later adds the rank bar to
		// mDataGroup next to dataGroup.
		GROUP_BODY.addActor(mDataGroup);

		float scale = 0.8f;

		Label playedStatic = new Label(Tools.getString("played"), labelStyleStatic);
		playedStatic.setWrap(true);
		playedStatic.setAlignment(Align.center);
		playedStatic.setBounds(imageBaseData.getX() - Tools.getScreenPixels(130),
				imageBaseData.getY() + Tools.getScreenPixels(160), imageBaseData.getWidth(),
				imageBaseData.getHeight());
		dataGroup.addActor(playedStatic);
		Label playedDyn = new Label("-", labelStyleDyn);
		// These names are how updateMultiplayerData finds the labels again.
		playedDyn.setName("label_played");
		playedDyn.setWrap(true);
		playedDyn.setAlignment(Align.center);
		playedDyn.setBounds(playedStatic.getX(), playedStatic.getY() - Tools.getScreenPixels(54),
				playedStatic.getWidth(), playedStatic.getHeight());
		playedDyn.setFontScale(scale);
		dataGroup.addActor(playedDyn);
		

		Label wonStatic = new Label(Tools.getString("won"), labelStyleStatic);
		wonStatic.setWrap(true);
		wonStatic.setAlignment(Align.center);
		wonStatic.setBounds(playedStatic.getX(), imageBaseData.getY() + Tools.getScreenPixels(25),
				imageBaseData.getWidth(), imageBaseData.getHeight());
		dataGroup.addActor(wonStatic);
		Label wonDyn = new Label("-", labelStyleDyn);
		wonDyn.setName("label_won");
		wonDyn.setWrap(true);
		wonDyn.setAlignment(Align.center);
		wonDyn.setBounds(wonStatic.getX(), wonStatic.getY() - Tools.getScreenPixels(50),
				wonStatic.getWidth(), wonStatic.getHeight());
		wonDyn.setFontScale(scale);
		dataGroup.addActor(wonDyn);

		Label abandonedStatic = new Label(Tools.getString("abandoned"), labelStyleStatic);
		abandonedStatic.setWrap(true);
		abandonedStatic.setAlignment(Align.center);
		abandonedStatic.setBounds(playedStatic.getX(), imageBaseData.getY() - Tools.getScreenPixels(110),
				imageBaseData.getWidth(), imageBaseData.getHeight());
		dataGroup.addActor(abandonedStatic);
		Label abandonedDyn = new Label("-", labelStyleDyn);
		abandonedDyn.setName("label_abandoned");
		abandonedDyn.setWrap(true);
		abandonedDyn.setAlignment(Align.center);
		abandonedDyn.setBounds(wonDyn.getX(), abandonedStatic.getY() - Tools.getScreenPixels(50),
				abandonedStatic.getWidth(), abandonedStatic.getHeight());
		abandonedDyn.setFontScale(scale);
		dataGroup.addActor(abandonedDyn);
		
		Label efStatic = new Label(Tools.getString("efficiency"), labelStyleStatic);
		efStatic.setWrap(true);
		efStatic.setAlignment(Align.center);
		efStatic.setBounds(imageBaseData.getX() + Tools.getScreenPixels(120),
				imageBaseData.getY() + Tools.getScreenPixels(160), imageBaseData.getWidth(),
				imageBaseData.getHeight());
		dataGroup.addActor(efStatic);
		Label efDyn = new Label("-", labelStyleDyn);
		efDyn.setName("label_ef");
		efDyn.setWrap(true);
		efDyn.setAlignment(Align.center);
		efDyn.setBounds(efStatic.getX(), efStatic.getY() - Tools.getScreenPixels(55),
				efStatic.getWidth(), efStatic.getHeight());
		efDyn.setFontScale(scale);
		dataGroup.addActor(efDyn);
		
		
		Label ptsStatic = new Label(Tools.getString("points"), labelStyleStatic);
		ptsStatic.setWrap(true);
		ptsStatic.setAlignment(Align.center);
		ptsStatic.setBounds(efStatic.getX(), imageBaseData.getY() + Tools.getScreenPixels(25),
				imageBaseData.getWidth(), imageBaseData.getHeight());
		dataGroup.addActor(ptsStatic);
		Label ptsDyn = new Label("-", labelStyleDyn);
		ptsDyn.setName("label_pts");
		ptsDyn.setWrap(true);
		ptsDyn.setAlignment(Align.center);
		ptsDyn.setBounds(ptsStatic.getX(), ptsStatic.getY() - Tools.getScreenPixels(50),
				ptsStatic.getWidth(), ptsStatic.getHeight());
		ptsDyn.setFontScale(scale);
		dataGroup.addActor(ptsDyn);
		
		Label positionStatic = new Label(Tools.getString("position"), labelStyleStatic);
		positionStatic.setWrap(true);
		positionStatic.setAlignment(Align.center);
		positionStatic.setBounds(ptsStatic.getX(), imageBaseData.getY() - Tools.getScreenPixels(110),
				imageBaseData.getWidth(), imageBaseData.getHeight());
		dataGroup.addActor(positionStatic);
		Label positionDyn = new Label("-", labelStyleDyn);
		positionDyn.setName("label_position");
		positionDyn.setWrap(true);
		positionDyn.setAlignment(Align.center);
		// Shifted 5 scaled pixels right of its title, unlike the other value labels.
		positionDyn.setBounds(positionStatic.getX() + Tools.getScreenPixels(5), positionStatic.getY() - Tools.getScreenPixels(50),
				positionStatic.getWidth(), positionStatic.getHeight());
		positionDyn.setFontScale(scale);
		dataGroup.addActor(positionDyn);

	}

	private void hideSingleTab() {
		mDataGroupSingle.setVisible(false);
	}
	
	/**
	 * Every time the panel is shown its labels are refreshed from the current profile values.
	 */
	private void showSingleTab() {
		mDataGroupSingle.setVisible(true);
		updateSingleplayerData();
	}
	
	/**
	 * Looks up the labels by name through the stage root, whose findActor searches all
	 * descendants. Shows won over played, efficiency as a percentage and the local point total.
	 */
	private void updateSingleplayerData() {
		((Label)mStage.getRoot().findActor("label_single_played")).setText(mProfile.singleTotalWon + " / " + mProfile.singleTotalPlayed);
		((Label)mStage.getRoot().findActor("label_single_ef")).setText(mProfile.getLocalEficciency() + "%");
		((Label)mStage.getRoot().findActor("label_total_points")).setText("" + mProfile.getTotalLocalPoints());
	}

	private void showMultiplayerTab() {
		
		mDataGroup.setVisible(true);
		
		updateMultiplayerData();		
		
	}

	/**
	 * Refreshes the multiplayer panel. Offline on Android, the rank bar is drawn at once from
	 * local data. Points show the cached profile value until Redis answers with the player's rank
	 * and score. The counts show only when logged in, and "-" otherwise.
	 */
	private void updateMultiplayerData() {
		if (!Tools.hasInternetConnection() && Tools.isAndroid()) {
			updateLevel();
			groupLevel.addAction(Actions.fadeIn(0.5f));
		}
		
		final Label rankLabel = (Label)mStage.getRoot().findActor("label_pts");
		rankLabel.setText(""+mProfile.multiplayerTotalPts);
		
		final Label positionLabel = (Label)mStage.getRoot().findActor("label_position");
		
		// The callback gets an Object array of {zero-based rank as Long, score as Double}, or
		// null, in which case nothing changes.
		JedisService.getRanks("ranking", mProfile.emailId, new Callback<Object>() {

			@Override
			public void onCallback(Object pCallbackValue) {

				if (pCallbackValue!=null) {
					Object[] vals = (Object[])pCallbackValue;
					LogUtil.i(vals[1]);
					double pts = (Double) vals[1];
					// Adds one to the zero-based rank, so a reply of 0 is shown as "#1".
					long rank = (Long) vals[0]+1;
					
					// A negative score only brings up the rank bar and leaves the points and
					// position labels as they were.
					if (pts<0) {
						updateLevel();
						groupLevel.addAction(Actions.fadeIn(0.5f));
					} else {
						updateLevel();
						// Stores the score in the profile cut down to an int, so 1234.9 becomes
						// 1234.
						mProfile.multiplayerTotalPts = (int) pts;
						groupLevel.addAction(Actions.fadeIn(0.5f));
						rankLabel.setText(""+mProfile.multiplayerTotalPts);
						positionLabel.setText("#"+rank);
					}
				}
			}
        });
		
		final Label played = (Label)mStage.getRoot().findActor("label_played");
		final Label abandoned = (Label)mStage.getRoot().findActor("label_abandoned");
		final Label ef = (Label)mStage.getRoot().findActor("label_ef");
		final Label won = (Label)mStage.getRoot().findActor("label_won");
		
		if (Tools.isLoggedIn()) {
			played.setText(mProfile.multiplayerTotalPlayed+"");
			abandoned.setText(mProfile.multiplayerAbandoned+"");
			won.setText(mProfile.multiplayerTotalWon+"");
			ef.setText(mProfile.getMultiplayerEficciency()+"%");
		} else {
			played.setText("-");
			abandoned.setText("-");
			ef.setText("-");
			won.setText("-");
		}
	}

	/**
	 * Hides the panel and sets the rank bar's alpha to 0 on the next stage act, so it stays
	 * invisible until the next rebuild fades it in.
	 */
	private void hideMultiplayerTab() {

		mDataGroup.setVisible(false);
		if (groupLevel!=null) {
			groupLevel.addAction(Actions.fadeOut(0));
		}
		
	}

	/**
	 * Builds the header: avatar frame with left and right arrows, avatar image, name input and
	 * login button. With a Facebook link the avatar comes from Facebook and the frame moves. Ends
	 * with loadAvatars, which needs the arrows to be in GROUP_TOP_BAR already.
	 */
	private void addTopBar() {

		GROUP_TOP_BAR = new Group();

		// Header.
		Image header = new Image(AssetsHandler.getInstance().findRegion("prof_base_header"));
		GROUP_TOP_BAR.setSize(header.getWidth(), header.getHeight());
		// Centers the header horizontally, 66 scaled pixels below the top of the stage.
		GROUP_TOP_BAR.setPosition(mStage.getWidth() / 2 - GROUP_TOP_BAR.getWidth() / 2, mStage.getHeight()
				- header.getHeight() - Tools.getScreenPixels(66));
		GROUP_TOP_BAR.addActor(header);

		mImageFrame = new Image(AssetsHandler.getInstance().findRegion(
				"prof_frame_user"));
		mImageFrame.setPosition(Tools.getScreenPixels(75), GROUP_TOP_BAR.getHeight() / 2
				- mImageFrame.getHeight() / 2);

		ImageButton arrowLeft = new ImageButton(new TextureRegionDrawable(
				AssetsHandler.getInstance().findRegion("avatar_select_left")),
				new TextureRegionDrawable(AssetsHandler
						.getInstance().findRegion(
								"avatar_select_left_over")));
		arrowLeft.addListener(new ClickListener() {

			@Override
			public void clicked(InputEvent event, float x, float y) {
				doAvatarClick(false);
			}
		});
		// The arrow names let loadAvatars and updateMultiplayerInformation show or hide them.
		arrowLeft.setName("arrow_left_fb");

		ImageButton arrowRight = new ImageButton(new TextureRegionDrawable(
				AssetsHandler.getInstance().findRegion("avatar_select_right")),
				new TextureRegionDrawable(AssetsHandler
						.getInstance().findRegion(
								"avatar_select_right_over")));
		arrowRight.addListener(new ClickListener() {

			@Override
			public void clicked(InputEvent event, float x, float y) {
				doAvatarClick(true);
			}
		});
		arrowRight.setName("arrow_right_fb");
		arrowRight.setPosition(
				mImageFrame.getX() + mImageFrame.getWidth()
						+ Tools.getScreenPixels(15),
				mImageFrame.getY() + mImageFrame.getHeight() / 2
						- arrowRight.getHeight() / 2);

		arrowLeft.setPosition(
				mImageFrame.getX() - arrowLeft.getWidth()
						- Tools.getScreenPixels(15),
				mImageFrame.getY() + mImageFrame.getHeight() / 2
						- arrowLeft.getHeight() / 2);

		mImageAvatar = new Image(Tools.getAvatarRegion(mProfile));
		mImageAvatar.setSize(Tools.getScreenPixels(164), Tools.getScreenPixels(167));
		// Sized 164 by 167 scaled pixels and centered in the frame, nudged 2 left and 3 down.
		mImageAvatar.setPosition(
				mImageFrame.getX() + mImageFrame.getWidth() / 2
						- mImageAvatar.getWidth() / 2 - Tools.getScreenPixels(2),
				mImageFrame.getY() + mImageFrame.getHeight() / 2
						- mImageAvatar.getHeight() / 2 - Tools.getScreenPixels(3));

		if (mProfile.hasFacebook()) {

			// For a linked profile, the Facebook picture replaces the atlas avatar in the same
			// Image.
			Tools.loadFacebookImage(
					mProfile.facebookId,
					mImageAvatar, null);
		}

		// Load fonts.
		BitmapFont bmpFont = AssetsHandler.getInstance().findBitmapFont(
				"yanone_reg");
		
		TextureAtlas.AtlasRegion region = AssetsHandler
				.getInstance().findRegion("prof_input");
		Image inputImage = new Image(region);
		inputImage.setPosition(
				arrowRight.getX() + arrowRight.getWidth()
						+ Tools.getScreenPixels(40), GROUP_TOP_BAR.getHeight() / 2
						- inputImage.getHeight() / 2);

		TextField.TextFieldStyle styleTextField = new TextField.TextFieldStyle();
		styleTextField.font = bmpFont;
		styleTextField.fontColor = new Color(251.0f / 255.0f,
				177.0f / 255.0f, 28.0f / 255.0f, 1);
		styleTextField.cursor = new TextureRegionDrawable(
				AssetsHandler.getInstance().findRegion("cursor"));

		// Resets the platform back-key state, the same call render makes after handling a back
		// press.
		ScreenManager.getPlatformUtils().init();

		float width = region.getRegionWidth();
		float height = region.getRegionHeight();
		final TextField textFieldName = new TextField(
				mProfile.name, styleTextField);
		textFieldName.setName("name");
		// The field is 70 scaled pixels narrower than its box and offset 35 to the right, so its
		// text stays inside the box's padding.
		textFieldName.setWidth(width - Tools.getScreenPixels(70));
		textFieldName.setHeight(height);
		textFieldName.setPosition(
				inputImage.getX() + Tools.getScreenPixels(35),
				inputImage.getY());
		textFieldName.setMaxLength(MAX_LENGTH);
		final boolean blocked = Tools.getPreferences().getBoolean("prefs_name_blocked", false);
		// Editing is off for Facebook-linked profiles and when the "prefs_name_blocked" preference
		// is set; clicks then only show the reason.
		textFieldName.setDisabled(mProfile.hasFacebook() || blocked);
		textFieldName.addListener(new ClickListener(){
			@Override
			public void clicked(InputEvent event, float x, float y) {
				
				// The blocked message takes priority over the Facebook one when both apply.
				if (blocked) {
					new NotificationsBar(mStage).show(ScreenManager.getLanguagesManager().getString("name_blocked"), 6.0f, true, false);
					
				} else {
					if (mProfile.hasFacebook()) {
						new NotificationsBar(mStage).show(Tools.getString("name_denied_fb"), true);
					}
				}

			}});
		textFieldName.setTextFieldListener(new TextField.TextFieldListener() {

			@Override
			public void keyTyped(TextField textField, char key) {
			}
		});

		GROUP_TOP_BAR.addActor(arrowRight);
		GROUP_TOP_BAR.addActor(arrowLeft);
		// The avatar is added before the frame, so the frame draws over the picture's edges.
		GROUP_TOP_BAR.addActor(mImageAvatar);
		GROUP_TOP_BAR.addActor(mImageFrame);

		GROUP_TOP_BAR.addActor(inputImage);
		GROUP_TOP_BAR.addActor(textFieldName);

		TextButton.TextButtonStyle style = new TextButton.TextButtonStyle();
		style.up = new TextureRegionDrawable(AssetsHandler
				.getInstance().findRegion("btn_login"));
		style.down = new TextureRegionDrawable(
				AssetsHandler.getInstance().findRegion(
						"btn_login_over"));
		style.font = bmpFontBold;
		// The gray look is used when the button is disabled, which happens when
		// Configuration.embedFacebook is set.
		style.disabled = new TextureRegionDrawable(
				AssetsHandler.getInstance().findRegion("btn_gray"));
		style.fontColor = new Color(241.0f / 255.0f, 184.0f / 255.0f, 2.0f / 255.0f, 1);
		TextButton loginButton = new TextButton(Tools.getString("login"), style);
		loginButton.setName("login_button");
		// The same handler runs whether the text reads login or logout; the login modal it opens
		// carries the logout callback.
		loginButton.addListener(new ClickListener() {

			@Override
			public void clicked(InputEvent event, float x, float y) {
				LoginUtils.stage = mStage;
				createLoginModal();
				Tools.playMenuClick();
				LoginUtils.showLoginModal(mLoadingModal, mLoginModal, mEmailModal, mEndLoginCallback);
			}
		});

		if (Tools.isLoggedIn()) {
			loginButton.setText(Tools.getString("logout"));
		}
		
		if (Configuration.embedFacebook) {
			loginButton.setDisabled(true);
			loginButton.setTouchable(Touchable.disabled);
		}

		Group btnGroup = new Group();
		btnGroup.setPosition(inputImage.getX()
				+ inputImage.getWidth() + Tools.getScreenPixels(15),
				GROUP_TOP_BAR.getHeight() / 2 - loginButton.getHeight() / 2);
		btnGroup.addActor(loginButton);
		GROUP_TOP_BAR.addActor(btnGroup);

		

		if (mProfile.hasFacebook()) {
			
			// With a Facebook link the frame moves 20 scaled pixels right and the avatar is
			// centered again without the small nudges used above.
			mImageFrame.setX(mImageFrame.getX()+Tools.getScreenPixels(20));
			
			mImageAvatar.setPosition(
					mImageFrame.getX() + mImageFrame.getWidth() / 2
							- mImageAvatar.getWidth() / 2,
					mImageFrame.getY() + mImageFrame.getHeight() / 2
							- mImageAvatar.getHeight() / 2);
		}

		mStage.addActor(GROUP_TOP_BAR);

		loadAvatars();
	}

	/**
	 * Loads the avatar names for the profile's gender and shows the arrow buttons only when at
	 * least one non-default avatar exists and the profile is not Facebook-linked.
	 */
	private void loadAvatars() {
		mAvatars = Tools.getAvatars(mProfile.gender.toString());

		Actor leftImage = GROUP_TOP_BAR.findActor("arrow_left_fb");
		Actor rightImage = GROUP_TOP_BAR.findActor("arrow_right_fb");

		if (!areAvatarsEmpty() && !mProfile.hasFacebook()) {
			// Enable it.
			leftImage.setVisible(true);
			rightImage.setVisible(true);
		} else {
			// Disable it.
			leftImage.setVisible(false);
			rightImage.setVisible(false);
		}
	}

	/**
	 * Returns true when every name is "default_man" or "default_woman", and also for an empty
	 * list. For example, ["default_man"] gives true and ["default_man", "x"] gives false.
	 */
	private boolean areAvatarsEmpty() {
		for (String avatar : mAvatars) {
			if (!"default_man".equals(avatar)
					&& !"default_woman".equals(avatar)) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Steps through mAvatars with wraparound and applies the new avatar. For a list of 3, index 2
	 * moving right goes to 0, and index 0 moving left goes to 2. Facebook-linked profiles only get
	 * a notification.
	 */
	protected void doAvatarClick(boolean right) {
		if (mProfile.hasFacebook()) {
			new NotificationsBar(mStage).show(Tools.getString("facebook_avatar_blocked"), true);
		} else {
			Tools.playGenericClick();

			if (right) {
				if (mAvatarIndex == mAvatars.size() - 1) {
					mAvatarIndex = 0;
				} else {
					mAvatarIndex++;
				}
			} else {
				if (mAvatarIndex == 0) {
					mAvatarIndex = mAvatars.size() - 1;
				} else {
					mAvatarIndex--;
				}
			}

			updateAvatar(mAvatars.get(mAvatarIndex));
		}
	}

	/**
	 * Shows the atlas region with the given name, stores that name as the profile avatar and saves
	 * locally.
	 */
	private void updateAvatar(String avatar) {
		mImageAvatar.setDrawable(new TextureRegionDrawable(new TextureRegion(
				AssetsHandler.getInstance().findRegion(avatar))));
		mProfile.avatar = avatar;
		mProfile.saveLocally();
	}

	/**
	 * Creates new email and login modals on each call and wires their callbacks. It also replaces
	 * the callback on the shared Facebook object, so only the latest login attempt's handlers
	 * react.
	 */
	protected void createLoginModal() {
		
		mEmailModal = new EmailModal(mStage);
		
		mLoginModal = new LoginModal(mStage);
		mLoginModal.logoutCallback = new Callback<Object>(){

			@Override
			public void onCallback(Object pCallbackValue) {
				mLoginModal.close();
				Tools.playGenericClick();
				
				// Closes the modal before logout shows its own loading modal.
				logout();
				
			}};

		mEndLoginCallback = new Callback<Object>() {

			@Override
			public void onCallback(Object pCallbackValue) {
				
				// The login result is a Long, and 0 means failure: the loading modal closes and an
				// error shows. Any other value refreshes the screen with the logged-in profile.
				if ((Long)pCallbackValue==0l) {
					mLoadingModal.close();
					new NotificationsBar(mStage).show(Tools.getString("generic_error"), true);
				} else {
					updateMultiplayerInformation();	
				}
			}
		};
		
		mLoginModal.noConnectionCallback = new Callback<Object> () {

			@Override
			public void onCallback(Object pCallbackValue) {
				mLoginModal.close();
				new NotificationsBar(mStage).show(Tools.getString("no_internet_connection"), true);
			}
			
		};
		
		
		Callback<Object> fbCallback = new Callback<Object>(){
			@Override
			public void onCallback(Object pCallbackValue) {
				int result = (Integer) pCallbackValue;

				// LOGGED_IN switches the login mode to Facebook and continues the login with this
				// screen's callback. LOGGED_OUT and ERROR only show a notification, and other
				// results are ignored.
				if (result == IFacebook.LOGGED_IN) {
					
					LoginUtils.loginMode = LoginMode.FACEBOOK;
					LoginUtils.doResume(mLoadingModal, mEndLoginCallback);
				} else if (result == IFacebook.LOGGED_OUT) {
					LogUtil.i("Got to logout callback..");
					new NotificationsBar(mStage).show(Tools.getString("logout_successful"), true);
				} else if (result == IFacebook.ERROR) {
					new NotificationsBar(mStage).show(Tools.getString("generic_error"), true);
				}
				
            }

           };
       ScreenManager.getFacebook().setCallback(fbCallback);
	}

	/**
	 * Runs after a successful login. It fetches the profile again and pushes it into every part of
	 * the screen: name, Facebook picture and locked controls, logout text, gender toggle, frame,
	 * avatar, and both stat panels.
	 */
	protected void updateMultiplayerInformation() {
		mLoadingModal.close();
		
		mProfile = Profile.getProfile();
		
		TextField nameField = (TextField) mStage.getRoot().findActor(
				"name");
		nameField.setText(mProfile.name);
		
		if (mProfile.hasFacebook()) {
			Tools.loadFacebookImage(
					mProfile.facebookId,
					mImageAvatar, null);
			ImageButton leftImage = (ImageButton) mStage.getRoot().findActor("arrow_left_fb");
			leftImage.setVisible(false);
			ImageButton rightImage = (ImageButton) mStage.getRoot().findActor("arrow_right_fb");
			rightImage.setVisible(false);
			nameField.setDisabled(true);
		} 
		
		TextButton loginButton = (TextButton) mStage.getRoot().findActor("login_button");
		// Any mode other than GUEST counts as logged in, so the button then offers logout.
		if (!LoginMode.GUEST.equals(Tools.getLoginMode())) {
			loginButton.setText(Tools.getString("logout"));
		}
		
		updateSexToggle();
		updatePointsToggle();
		
		mImageFrame.setDrawable(new TextureRegionDrawable(
				AssetsHandler.getInstance().findRegion("prof_frame_user")));
		
		// updateAvatar also saves the profile locally again.
		updateAvatar(mProfile.getAvatar());

		updateSingleplayerData();
		updateMultiplayerData();
	}

	private void updatePointsToggle() {
	}

	/**
	 * Redraws the gender toggle from the stored profile, using the same rule as addSettingsTab:
	 * red marks the chosen side. It changes only the visuals, not the toggle listener's own state.
	 */
	private void updateSexToggle() {
		final Image sexToggle = (Image) mStage.getRoot().findActor("sex_toggle");
		Label labelMan = (Label) mStage.getRoot().findActor("label_man");
		Label labelWoman = (Label) mStage.getRoot().findActor("label_woman");
		
		Gender gender = Gender.valueOf(Profile.getProfile().gender);
		if (Gender.FEMALE.equals(gender)) {
			labelMan.setStyle(labelStyleYellow);
			labelWoman.setStyle(labelStyleRed);
			sexToggle.setDrawable(new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("prof_toggle_right")));
		} else {
			sexToggle.setDrawable(new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("prof_toggle_left")));
			labelMan.setStyle(labelStyleRed);
			labelWoman.setStyle(labelStyleYellow);
		}
		
	}

	/**
	 * Shows a loading modal, resets the profile's stats, name and emailId, and unlinks Facebook
	 * when that is the login mode. It then resets the login preferences and, on the render thread,
	 * closes the modal and pops the screen.
	 */
	protected void logout() {

		mLoadingModal.show(Tools.getString("logging_out"));
		
		Tools.leaveConnectedList();
		
		mProfile.multiplayerAbandoned = 0;
		mProfile.multiplayerTotalPlayed= 0;
		mProfile.multiplayerTotalPts = 0;
		mProfile.multiplayerTotalWon = 0;
		mProfile.multiplayerAbandoned = 0;
		mProfile.d_a = 0;
		mProfile.d_c = 0;
		mProfile.d_l = 0;
		mProfile.d_n = 0;
		mProfile.singleTotalPlayed = 0;
		mProfile.singleTotalWon = 0;
		mProfile.name = Tools.getNoName();
		mProfile.emailId = "default@cardgame.example";
		// Facebook logout is posted to the render thread. The hdel must run here, before
		// facebookId is cleared below, because it removes the Redis entry keyed by that id.
		if (LoginMode.FACEBOOK.equals(Tools.getLoginMode())) {
			final IFacebook fb = ScreenManager.getFacebook();
			Gdx.app.postRunnable(new Runnable(){

				@Override
				public void run() {
					fb.logout();					
				}});
			JedisService.hdel("facebook_ids", mProfile.facebookId, null);
			Preferences prefs = Gdx.app.getPreferences("PREFS_TUTE");
			prefs.putBoolean("prefs_fb_friends_imported", false);
			prefs.flush();
		}
		// Cleared for every login mode and saved locally, so no later save writes the old link
		// back.
		mProfile.facebookId="";
		mProfile.saveLocally();
		
		Preferences prefs = Gdx.app.getPreferences("PREFS_TUTE");
		// Sends the next visit back to the settings tab and drops the saved game along with the
		// login state.
		prefs.putInteger("prefs_selected_tab", 1);
		prefs.putBoolean("prefs_logged_in", false);
		prefs.putBoolean("prefs_guest_login_warning", false);
		prefs.putString("prefs_login_mode", "");
		prefs.remove("prefs_saved_game");
		prefs.flush();
		
		Gdx.app.postRunnable(new Runnable() {
		      @Override
		      public void run()
		      {
		    	  mLoadingModal.close();
		    	  // Set before popScreen so that any updateProfile run afterwards, such as from
		    	  // hide or pause, returns without writing the reset profile's name or saving to
		    	  // Redis.
		    	  mLogout = true;
		    	  ScreenManager.getInstance().popScreen();
		      }
		});
		
	}

	/**
	 * Saves the profile when the screen is hidden or paused, unless a logout is in progress. The
	 * trimmed name from the field is used only if it is not empty, passes both Tools checks and
	 * has more than 4 characters; otherwise the previous name stays. For example, "abcd" is
	 * rejected and "abcde" is accepted.
	 */
	private void updateProfile() {
		if (!mLogout) {
			TextField nameField = (TextField) mStage.getRoot().findActor(
					"name");
			String name = mProfile.name;
			if (nameField!=null) {
				name = nameField.getText().trim();	
			}
			boolean validNum = Tools.isValidNameNumber(name);
			boolean validLang = Tools.isValidLanguage(name);
			boolean minValid = name.length() > 4;
			if (!"".equals(name) && name != null && validNum && validLang && minValid) {
				mProfile.name = name;
			}

			// The local save always happens, even when the name was rejected.
			mProfile.saveLocally();

			// Pushes to Redis only when logged in and the emailId differs from the fixed value
			// that logout writes.
			if (!LoginMode.LOGGED_OUT.equals(Tools
					.getLoginMode()) && !"default@cardgame.example".equals(mProfile.emailId)) {
				mProfile.saveInRedis();
			} else {
				LogUtil.i("User is not logged in. Avoid redis.");
			}
		}
	}

	@Override
	public boolean keyDown(int keycode) {
		return false;
	}

	/**
	 * The back key closes the confirmation modal if it is open, otherwise the login modal, and
	 * only then leaves the screen. The key is always consumed.
	 */
	@Override
	public boolean keyUp(int keycode) {
		boolean result = false;
		
		if (keycode == Keys.BACK) {
			if (mGenericModal!=null && mGenericModal.isShowing()) {
				mGenericModal.close();
			} else if (mLoginModal!= null && mLoginModal.isShowing()) {
				mLoginModal.close();
			} else {
				ScreenManager.getInstance().popScreen();
			}
			
			result = true;
		}
		return result;
	}

	/**
	 * The remaining input callbacks return false, so events the stage ignored are not handled here
	 * either.
	 */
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

	@Override
	public void render(float delta) {
		super.render(delta);
		
		// Clear the screen.
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

		// Updates actions such as the level bar fades before drawing, so this frame shows the
		// current state.
		mStage.act(delta);
		mStage.draw();
		
		// After a platform back press it resets the flag and clears keyboard focus, so the name
		// field stops editing.
		if (ScreenManager.getPlatformUtils().isKeyBackPressed()) {
			LogUtil.i("Back clicked");
			ScreenManager.getPlatformUtils().init();
			mStage.setKeyboardFocus(null);
		}
	}

	@Override
	public void resize(int width, int height) {
	}

	@Override
	public void show() {

		// The stage comes first in the multiplexer, so its actors get events before this screen's
		// keyUp.
		Gdx.input.setInputProcessor(new InputMultiplexer(mStage, this));

		loadFacebook();
		
		super.show();

	}

	@Override
	public void hide() {
		// Leaving the screen stores the edited name and settings through updateProfile.
		updateProfile();
	}

	@Override
	public void pause() {
		
		super.pause();
		
		LogUtil.i("Profile pause");
		updateProfile();
	}

	@Override
	public void resume() {
		
		super.resume();
		
		loadFacebook();
		
		// A Google Play Services login in progress when the app was paused is continued on resume,
		// using the same end-of-login callback.
		if (LoginMode.GOOGLE_PLAY_SERVICES.equals(LoginUtils.loginMode)) {
			LoginUtils.doResume(mLoadingModal, mEndLoginCallback);
		}
	}

	private void loadFacebook() {
	}
	
	@Override
	public void dispose() {
		// Disposes the loading modal and the stage; the other modals are not disposed here.
		mLoadingModal.dispose();
		mStage.dispose();
	}

	@Override
	public void showFriendRequest(Profile oppProfile) {
		// Hands the request to Tools, passing this screen and its stage so the modal appears here.
		Tools.showFriendRequestModal(this, mStage, oppProfile);
	}
	
	@Override
	public void cancelFriendRequest(Profile profile) {
		Tools.cancelFriendRequest(mStage, profile);
	}
}
