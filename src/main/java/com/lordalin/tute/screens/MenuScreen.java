/*
 * Builds and drives the game's main menu: a stage holding a logo, a main button group (play,
 * profile, help), a sliding play group (fast match, map, multiplayer, bluetooth), side icon
 * buttons and a corner purchase badge. The constructor lays everything out, wires each click to a
 * screen push, a modal or a game start, then refreshes profile data, queues and the registration
 * id, and may pop the rate prompt. Several modals share the one stage and are reused, so each
 * caller overwrites a modal's callbacks just before showing it. Input reaches the stage first and
 * then this class, whose keyUp maps the back key onto closing the topmost open modal, sliding the
 * play group away or asking to exit.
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
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.lordalin.tute.enums.InApp;
import com.lordalin.tute.enums.LoginMode;
import com.lordalin.tute.enums.Mode;
import com.lordalin.tute.enums.Provider;
import com.lordalin.tute.enums.RegionEnum;
import com.lordalin.tute.interfaces.IFacebook;
import com.lordalin.tute.model.CPU;
import com.lordalin.tute.model.GameConfig;
import com.lordalin.tute.model.Profile;
import com.lordalin.tute.model.TableGame;
import com.lordalin.tute.model.User;
import com.lordalin.tute.screens.modals.CreateTableGameModal;
import com.lordalin.tute.screens.modals.EmailModal;
import com.lordalin.tute.screens.modals.GenericModal;
import com.lordalin.tute.screens.modals.HardcodedCardsModal;
import com.lordalin.tute.screens.modals.IOSInappModal;
import com.lordalin.tute.screens.modals.LoadingModal;
import com.lordalin.tute.screens.modals.LoginModal;
import com.lordalin.tute.screens.modals.NotificationsBar;
import com.lordalin.tute.services.DatabaseService;
import com.lordalin.tute.services.JedisService;
import com.lordalin.tute.utils.AssetsHandler;
import com.lordalin.tute.utils.Cache;
import com.lordalin.tute.utils.Callback;
import com.lordalin.tute.utils.Configuration;
import com.lordalin.tute.utils.ListenersUtil;
import com.lordalin.tute.utils.LocalCache;
import com.lordalin.tute.utils.LogUtil;
import com.lordalin.tute.utils.LoginUtils;
import com.lordalin.tute.utils.NotificationService;
import com.lordalin.tute.utils.ScreenManager;
import com.lordalin.tute.utils.SoundsPlayer;
import com.lordalin.tute.utils.Tools;

import java.util.ArrayList;

/**
 * Implements InputProcessor only to catch the back key; every other input method returns false so
 * events fall through.
 */
public class MenuScreen extends BaseScreen implements InputProcessor {
	/**
	 * Every actor and modal of the menu lives on this one stage, which is sized by the shared
	 * viewport and disposed in dispose().
	 */
	private Stage mStage = new Stage(Tools.getViewport());

	/**
	 * Holds profile, play and help buttons; slides off to the left while the play group is shown.
	 */
	private Group mMainButtonsGroup;
	/**
	 * Starts off-screen on the right and slides to the centre in showPlayGroup().
	 */
	private Group mPlayButtonsGroup;
	/**
	 * Kept as a field because its width is used to centre both groups in the slide animations.
	 */
	private TextButton mExhibitionButton;

	/**
	 * True while the play group is on screen; doClickExitButton() uses it to decide between
	 * sliding back and asking to exit.
	 */
	private boolean mShowingPlay;
	/**
	 * Parked off-screen to the right until the play group is shown.
	 */
	private ImageButton mBackButton;
	/**
	 * Corner badge that starts the purchase flow, hidden once a purchase is recorded or on
	 * platforms without it.
	 */
	private ImageButton mRemoveAdsImage;
	private Group mAdsText;

	private ImageButton mBtnSound;
	private NotificationsBar mNotificationsBar;

	private GenericModal mGenericModal;
	private LoadingModal mLoadingModal;
	/**
	 * Purchase confirmation modal for the non-iOS-trial path, also used to announce a finished
	 * purchase.
	 */
	private GenericModal mInappModal;
	/**
	 * iOS purchase modal with a purchase action (positive) and a restore action (middle).
	 */
	private IOSInappModal mInappModalIOS;

	/**
	 * Login and email modals are created fresh in showLoginModal() and stay null until the first
	 * multiplayer click while logged out, hence the null checks in keyUp.
	 */
	private LoginModal mLoginModal;
	private EmailModal mEmailModal;
	/**
	 * Kept as a field so resume() can hand the same end-of-login handler to LoginUtils after the
	 * app returns from an external login; null before any login attempt.
	 */
	private Callback<Object> mEndLoginCallback;

	private NotificationService mNotifService;

	/**
	 * Click listeners read modal fields only when clicked, so buttons may be wired before the
	 * modals they use are created further down.
	 */
	public MenuScreen() {
		Image logoImage = new Image(AssetsHandler.getInstance().findRegion("logo"));
		// Centres the logo horizontally and places its top 200 scaled pixels below the stage top.
		logoImage.setPosition((mStage.getWidth() - logoImage.getWidth()) / 2, mStage.getHeight() - logoImage.getHeight() - Tools.getScreenPixels(200));

		Tools.addMenuBackground(mStage);

		mStage.addActor(logoImage);

		BitmapFont bmpFont = AssetsHandler.getInstance().findBitmapFont("yanone");

		TextButton.TextButtonStyle style = new TextButton.TextButtonStyle();
		style.up = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("menu_button"));
		style.down = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("menu_button_over"));
		style.font = bmpFont;
		// RGB components divided by 255 to fit the 0..1 range Color expects.
		style.fontColor = new Color(241f / 255f, 208f / 255f, 73f / 255f, 1);

		// The main play button stays at (0, 0) inside its group, so the other buttons are placed
		// relative to that origin.
		TextButton mainPlayButton = new TextButton(Tools.getString("play").toUpperCase(), style);
		mainPlayButton.padBottom(Tools.getScreenPixels(25));
		mainPlayButton.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				Tools.playGenericClick();
				showPlayGroup();
			}
		});

		TextButton profileButton = new TextButton(Tools.getString("profile").toUpperCase(), style);
		profileButton.padBottom(Tools.getScreenPixels(25));
		// With the play button at x = 0 this puts profile one button width plus 60 scaled pixels
		// to its left.
		profileButton.setPosition(mainPlayButton.getX() - profileButton.getWidth() - Tools.getScreenPixels(60), mainPlayButton.getY());
		profileButton.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				Tools.playGenericClick();
				ScreenManager.getInstance().pushScreen(new ProfileScreen());
			}
		});

		TextButton helpButton = new TextButton(Tools.getString("help").toUpperCase(), style);
		helpButton.padBottom(Tools.getScreenPixels(25));
		// Mirrors the profile button on the right; it uses the profile width, which matches
		// because all these buttons share one style.
		helpButton.setPosition(mainPlayButton.getX() + profileButton.getWidth() + Tools.getScreenPixels(60), mainPlayButton.getY());
		helpButton.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				Tools.playGenericClick();
				ScreenManager.getInstance().pushScreen(new HelpScreen());
			}
		});

		TextButton singleplayerButton = new TextButton(Tools.getString("map").toUpperCase(), style);
		singleplayerButton.padBottom(Tools.getScreenPixels(25));
		singleplayerButton.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				Tools.playGenericClick();
				ScreenManager.getInstance().pushScreen(new RegionsScreen());
			}
		});

		mExhibitionButton = new TextButton(Tools.getString("fast_match").toUpperCase(), style);
		mExhibitionButton.padBottom(Tools.getScreenPixels(25));
		mExhibitionButton.setName("button_exhibition");
		mExhibitionButton.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				Tools.playGenericClick();

				// Reads settings from a table-game modal; the positive callback gets a ModalData
				// with players, rounds and the two option indexes.
				final CreateTableGameModal modal = new CreateTableGameModal(mStage);
				modal.positiveCallback = new Callback<Object>() {
					@Override
					public void onCallback(Object pCallbackValue) {
						modal.close();
						CreateTableGameModal.ModalData data = (CreateTableGameModal.ModalData) pCallbackValue;

						final Profile prof = Profile.getProfile();
						final TableGame game = new TableGame();
						Array<String> emails = new Array<String>();
						emails.add(prof.emailId);
						game.playersEmails = emails;
						// The chosen player count drives how many CPU opponents
						// doStartExhibitionGame() adds.
						game.totalPlayers = data.cantPlayers;

						// 0 es con tute
						game.tute = (data.tute == 0);

						game.rounds = data.cantRounds;

						// Same encoding as tute: option index 0 turns the cabrero rule on.
						game.cabron = (data.cabrero == 0);

						// Stores the player count so the next fast-match modal can start from it.
						Tools.savePreference("prefs_cant_players", game.totalPlayers);

						Profile profile = Profile.getProfile();
						profile.tute = game.tute;
						profile.totalRounds = game.rounds;
						profile.cabrero = game.cabron;
						// Copies the choices onto the profile and saves it both remotely and
						// locally, so the next match starts from the same settings.
						profile.saveInRedisAndLocal();

						startExhibitionGame(game);
					}
				};
				modal.setTitle(Tools.getString("fast_match"), Tools.getString("start"));
				modal.show();
			}
		});
		// Before the platform tweak below, fast match sits left of the map button and multiplayer
		// right of it.
		mExhibitionButton.setPosition(singleplayerButton.getX() - mExhibitionButton.getWidth() - Tools.getScreenPixels(60), singleplayerButton.getY());

		TextButton multiplayerButton = new TextButton(Tools.getString("multiplayer").toUpperCase(), style);
		multiplayerButton.padBottom(Tools.getScreenPixels(25));
		multiplayerButton.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				Tools.playGenericClick();
				doMultiplayerClick();
			}
		});

		TextButton bluetoothButton = new TextButton(Tools.getString("bluetooth").toUpperCase(), style);
		bluetoothButton.padBottom(Tools.getScreenPixels(25));
		bluetoothButton.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				Tools.playGenericClick();
				ScreenManager.getInstance().pushScreen(new BluetoothScreen());
			}
		});
		// Bluetooth stays hidden unless the Android/desktop branch below shows it.
		bluetoothButton.setVisible(false);

		multiplayerButton.setPosition(singleplayerButton.getX() + multiplayerButton.getWidth() + Tools.getScreenPixels(60), singleplayerButton.getY());

		// Grupo con el menu inicial
		mMainButtonsGroup = new Group();
		// Positions the group so its first child at x = 0 is centred; groups have no size of their
		// own, so the width is set explicitly for the slide math.
		mMainButtonsGroup.setPosition(mStage.getWidth() / 2 - mainPlayButton.getWidth() / 2, Tools.getScreenPixels(160));
		// Three buttons plus two 60-pixel gaps, the spacing used above.
		mMainButtonsGroup.setWidth(mainPlayButton.getWidth() * 3 + Tools.getScreenPixels(120));
		mMainButtonsGroup.addActor(profileButton);
		mMainButtonsGroup.addActor(mainPlayButton);
		mMainButtonsGroup.addActor(helpButton);

		// Grupo con los botones de juego
		mPlayButtonsGroup = new Group();
		mPlayButtonsGroup.setWidth(mMainButtonsGroup.getWidth());
		// Starts one group width beyond the right edge so it is fully off-screen until
		// showPlayGroup().
		mPlayButtonsGroup.setPosition(mStage.getWidth() + mPlayButtonsGroup.getWidth(), mMainButtonsGroup.getY());

		// On Android and desktop the play group becomes a two-by-two grid: fast match and
		// multiplayer move half a width inward, and map and bluetooth sit one row below them.
		if (Tools.isAndroid() || Tools.isDesktop()) {
			// Acomoda la posicion de las cosas
			logoImage.setY(logoImage.getY() + Tools.getScreenPixels(30));

			mPlayButtonsGroup.setY(mPlayButtonsGroup.getY() + Tools.getScreenPixels(80));

			mExhibitionButton.setX(mExhibitionButton.getX() + mExhibitionButton.getWidth() / 2);

			multiplayerButton.setX(multiplayerButton.getX() - multiplayerButton.getWidth() / 2);

			bluetoothButton.setVisible(true);
			singleplayerButton.setPosition(mExhibitionButton.getX(), mExhibitionButton.getY() - singleplayerButton.getHeight() - Tools.getScreenPixels(20));
			bluetoothButton.setPosition(multiplayerButton.getX(), singleplayerButton.getY());
		}

		mBackButton = new ImageButton(new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("btn_back")), new TextureRegionDrawable(AssetsHandler.getInstance()
				.findRegion("btn_back_over")));
		mBackButton.padBottom(Tools.getScreenPixels(15));
		mBackButton.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				Tools.playMenuClick();
				hidePlayGroup();
			}
		});
		// Parked off-screen on the right; showPlayGroup() slides it in.
		mBackButton.setPosition(mStage.getWidth() + mMainButtonsGroup.getWidth(), Tools.getScreenPixels(10));

		mPlayButtonsGroup.addActor(mExhibitionButton);
		mPlayButtonsGroup.addActor(singleplayerButton);
		mPlayButtonsGroup.addActor(multiplayerButton);
		mPlayButtonsGroup.addActor(bluetoothButton);

		mStage.addActor(mPlayButtonsGroup);
		mStage.addActor(mMainButtonsGroup);
		mStage.addActor(mBackButton);

		SoundsPlayer.SoundsState soundsState = SoundsPlayer.getInstance().getState();
		// Picks the texture from the current sound state, e.g. a state named ON gives region
		// "m_btn_sound_on" and "m_btn_sound_on_over"; show() rebuilds it the same way.
		String soundsStateRegion = "m_btn_sound_" + soundsState.toString().toLowerCase();
		mBtnSound = new ImageButton(new TextureRegionDrawable(AssetsHandler.getInstance().findRegion(soundsStateRegion)),
				new TextureRegionDrawable(AssetsHandler.getInstance().findRegion(soundsStateRegion + "_over")));
		mBtnSound.addListener(ListenersUtil.getMenuSoundsListener("m_btn_sound_"));
		mBtnSound.setPosition(mStage.getWidth() - mBtnSound.getWidth() - Tools.getScreenPixels(50), logoImage.getY() + logoImage.getHeight() - Tools.getScreenPixels(50));

		ImageButton btnFacebook = new ImageButton(new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("btn_fb")), new TextureRegionDrawable(AssetsHandler.getInstance()
				.findRegion("btn_fb_over")));
		btnFacebook.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				Tools.playGenericClick();
				Gdx.net.openURI("http://www.facebook.com/cardgamepage");
			}
		});
		btnFacebook.setPosition(mBtnSound.getX(), mBtnSound.getY() - btnFacebook.getHeight() - Tools.getScreenPixels(25));

		ImageButton btnCopyright = new ImageButton(new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("btn_copyright")), new TextureRegionDrawable(AssetsHandler
				.getInstance().findRegion("btn_copyright_over")));
		btnCopyright.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				Tools.playGenericClick();

				mGenericModal.positiveCallback = new Callback<Object>() {
					@Override
					public void onCallback(Object pCallbackValue) {
						mGenericModal.close();
					}
				};
				mGenericModal.negativeCallback = mGenericModal.positiveCallback;
				mGenericModal.show(Tools.getString("modal_copyright_title"), Tools.getString("modal_copyright_body"), Tools.getString("ok").toUpperCase());
			}
		});
		btnCopyright.setPosition(btnFacebook.getX(), btnFacebook.getY() - btnFacebook.getHeight() - Tools.getScreenPixels(25));

		mStage.addActor(mBtnSound);
		mStage.addActor(btnFacebook);
		mStage.addActor(btnCopyright);

		// Runs before mLoadingModal exists; the purchase callback registered there only reads that
		// field when it fires.
		addRemoveAds();

		mNotificationsBar = new NotificationsBar(mStage);

		mGenericModal = new GenericModal(mStage);

		mLoadingModal = new LoadingModal(mStage);

		mInappModal = new GenericModal(mStage);
		mInappModalIOS = new IOSInappModal(mStage);

		// iOS purchase: closes the modal, shows loading, then after a one-second pause requests
		// the purchase on a worker thread and closes the loading modal when the request returns.
		Callback<Object> posIOSCallback = new Callback<Object>() {
			@Override
			public void onCallback(Object pCallbackValue) {
				mInappModalIOS.close();
				mLoadingModal.show(Tools.getString("loading"));

				Thread t = new Thread() {
					public void run() {
						try {
							Thread.sleep(1000);
							ScreenManager.getPlatformUtils().requestPurchase();
							mLoadingModal.close();

						} catch (Exception e) {
							(new NotificationsBar(mStage)).show(Tools.getString("billing_error"));
						}
					}
				};

				t.start();
			}
		};

		// iOS restore: same one-second background delay as purchase, without a loading modal.
		Callback<Object> middleCallback = new Callback<Object>() {
			@Override
			public void onCallback(Object pCallbackValue) {
				mInappModalIOS.close();

				Thread t = new Thread() {
					public void run() {
						try {
							Thread.sleep(1000);
							ScreenManager.getPlatformUtils().restorePurchase();

						} catch (Exception e) {
							(new NotificationsBar(mStage)).show(Tools.getString("billing_error"));
						}
					}
				};
				t.start();
			}
		};

		mInappModalIOS.positiveCallback = posIOSCallback;
		mInappModalIOS.middleCallback = middleCallback;

		// Handles any pending push-notification message, which may open the notification service's
		// modal.
		mNotifService = NotificationService.getInstance(mStage);
		mNotifService.proccessNotificationMessage();

		// A missing profile is created here so the queue and registration steps below have one;
		// updateProfile() currently does nothing.
		Profile profile = Profile.getProfile();
		if (profile == null) {
			profile = Tools.createNewProfile();
		} else {
			updateProfile();
		}

		// Clears this user's direct and lobby queues via JedisService, passing null as the
		// callback.
		if (Tools.isLoggedIn()) {
			JedisService.emptyQueue("queue_" + profile.emailId, null);
			JedisService.emptyQueue("queue_lobby_" + profile.emailId, null);
		}

		updateRegId();

		SoundsPlayer.getInstance().playMenuMusic();

		// Fetches the service and processes notifications a second time, after the profile and
		// registration id are settled.
		mNotifService = NotificationService.getInstance(mStage);
		mNotifService.proccessNotificationMessage();

		// Runs last so it can skip itself when a modal or notification opened above is already
		// showing.
		checkRateMessage();
	}

	/**
	 * Shows the rate prompt when the play counter is a positive multiple of 3, e.g. counters 3, 6
	 * and 9 show it while 4 does not, unless the user already rated or declined twice.
	 */
	private void checkRateMessage() {
		if (mGenericModal.isShowing() || mNotifService.isShowing()) {
			return;
		}
		// The play counter is read here but never written in this class.
		Preferences prefs = Gdx.app.getPreferences("PREFS_TUTE");
		int counter = prefs.getInteger("prefs_counter_played", 0);

		boolean showRate = prefs.getBoolean("prefs_show_rate_message", true);
		int cantAppeared = prefs.getInteger("prefs_show_rate_message_limit", 0);

		// Each decline raises the stored limit by one, so the prompt stops after the second
		// decline.
		boolean maxAppearancesReached = (cantAppeared == 2);

		LogUtil.i("Rate modal appearances: " + cantAppeared);
		LogUtil.i("Cant times opened game: " + counter);

		if (maxAppearancesReached || !showRate) {
			return;
		}

		if (counter <= 0 || counter % 3 != 0) {
			return;
		}

		// Other platforms, such as HTML5, never get the prompt.
		if (!(Tools.isAndroid() || Tools.isIOS() || Tools.isDesktop())) {
			return; // Rate is disabled in some platforms
		}

		// Accepting opens the provider's store link and turns the prompt off for good.
		mGenericModal.positiveCallback = new Callback<Object>() {
			@Override
			public void onCallback(Object pCallbackValue) {
				mGenericModal.enableClose();
				Gdx.net.openURI(Configuration.provider.uriFree);

				Preferences prefs = Gdx.app.getPreferences("PREFS_TUTE");
				prefs.putBoolean("prefs_show_rate_message", false);
				prefs.flush();

				mGenericModal.close();
			}
		};
		// The modal is made non-closable while the prompt shows; each callback calls enableClose()
		// before closing.
		mGenericModal.disableClose();
		// Declining counts one appearance toward the limit of 2 instead of disabling the prompt.
		mGenericModal.negativeCallback = new Callback<Object>() {
			@Override
			public void onCallback(Object pCallbackValue) {
				mGenericModal.enableClose();

				Preferences prefs = Gdx.app.getPreferences("PREFS_TUTE");
				int cant = prefs.getInteger("prefs_show_rate_message_limit", 0);
				cant++;
				prefs.putInteger("prefs_show_rate_message_limit", cant);
				prefs.flush();

				LogUtil.i("Rate modal counter updated to: " + cant);

				mGenericModal.close();
			}
		};
		mGenericModal.show(Tools.getString("modal_rate_title"), Tools.getString("modal_rate_body", Configuration.provider.name), Tools.getString("ok"), Tools.getString("cancel"));

	}

	/**
	 * Stores a push registration id on a logged-in profile: first a freshly received id from
	 * LocalCache, otherwise the platform token, but only when the profile has none.
	 */
	private void updateRegId() {
		if (Tools.isLoggedIn()) {
			final Profile p = Profile.getProfile();
			if (Tools.isValidString(LocalCache.REGISTRATION_ID)) {
				LogUtil.i("FIREBASE ID UPDATED: " + LocalCache.REGISTRATION_ID);
				p.regId = LocalCache.REGISTRATION_ID;
				p.saveInRedisAndLocal();

				// Cleared after saving so the same id is not written again on the next menu
				// creation.
				LocalCache.REGISTRATION_ID = null;
			} else if (!Tools.isValidString(p.regId)) {
				// Reached only when no new id is waiting and the profile has none.
				p.regId = ScreenManager.getPlatformUtils().getFirebaseToken();
				LogUtil.i("REGISTRATION ID UPDATED: " + LocalCache.REGISTRATION_ID);

				p.saveInRedisAndLocal();
			}
		}
	}

	/**
	 * Agrega el icono para pasar a premium
	 */
	private void addRemoveAds() {

		mRemoveAdsImage = new ImageButton(new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("ads_corner")), new TextureRegionDrawable(AssetsHandler.getInstance()
				.findRegion("ads_corner_over")));
		mRemoveAdsImage.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				Tools.playGenericClick();
				doInApp();
			}
		});
		// Transform is needed for the rotation to apply; rotating by -90 about the origin placed
		// at height puts the image flush in the bottom-left corner.
		mRemoveAdsImage.setTransform(true);
		mRemoveAdsImage.setPosition(0, mRemoveAdsImage.getHeight());
		mRemoveAdsImage.setRotation(-90);

		BitmapFont bmpFontAds = AssetsHandler.getInstance().findBitmapFont("yanone_reg");

		Label.LabelStyle lblStyleName = new Label.LabelStyle(bmpFontAds, new Color(.8f, .8f, .2f, 1));
		String text = Tools.getString("ads");
		Label adsLabel = new Label(text, lblStyleName);
		adsLabel.setWrap(true);
		adsLabel.setAlignment(Align.center);
		adsLabel.setWidth(mRemoveAdsImage.getWidth());

		mAdsText = new Group();
		mAdsText.addActor(adsLabel);
		mAdsText.setRotation(-45);

		// The label group is rotated 45 degrees and offset so its text runs diagonally across the
		// corner image.
		mAdsText.setBounds(mRemoveAdsImage.getX() - Tools.getScreenPixels(48), mRemoveAdsImage.getY() - Tools.getScreenPixels(118), mRemoveAdsImage.getWidth(), mRemoveAdsImage
				.getHeight());
		// Lets clicks on the text reach the corner image underneath.
		mAdsText.setTouchable(Touchable.disabled);

		mStage.addActor(mRemoveAdsImage);
		mStage.addActor(mAdsText);

		// By Java precedence this is (not Android and (not iOS or full version)) or the provider
		// check: the badge shows on Android and on the non-full iOS build unless the provider is
		// that store.
		if (!Tools.isAndroid() && (!Tools.isIOS() || Configuration.isFullVersion) || Provider.AMAZON_APPSTORE.equals(Configuration.provider)) {
			mRemoveAdsImage.setVisible(false);
			mAdsText.setVisible(false);
		} else {
			// Already-purchased users lose the badge, but the callback below is still registered
			// so restores are handled.
			if (Tools.hasPurchased()) {
				mRemoveAdsImage.setVisible(false);
				mAdsText.setVisible(false);
			}

			// The platform billing layer calls back with an InApp result; this also closes the
			// loading modal left open by the purchase flow.
			Callback<Object> inAppCallback = new Callback<Object>() {
				@Override
				public void onCallback(Object pCallbackValue) {
					mLoadingModal.close();

					LogUtil.i("IN APP CALLBACK: " + pCallbackValue);
					InApp inAppEnum = (InApp) pCallbackValue;
					switch (inAppEnum) {
					case ALREADY_PURCHASED:
					case RESTORE:
						restorePremium();
						break;
					case ERROR:
					case CANCEL:
						new NotificationsBar(mStage).show(Tools.getString("transaction_failed"), true);
						break;
					// A new purchase shows the thank-you modal and then records it again through
					// restorePremium().
					case PURCHASE:
						updateToPremium();
						restorePremium();
						break;
					}
				}
			};
			// Only one handler is kept by the platform layer; creating a new MenuScreen replaces
			// it.
			ScreenManager.getPlatformUtils().setInAppCallback(inAppCallback);
		}
	}

	/**
	 * Saves the purchase marker in preferences and hides the badge; the raw input is stored when
	 * Tools.MD5 returns null.
	 */
	protected void restorePremium() {
		String hash = Tools.MD5("1912");
		if (hash == null) {
			hash = "1912";
		}
		Preferences prefs = Gdx.app.getPreferences("PREFS_TUTE");
		prefs.putString("prefs_purchased", hash);
		prefs.flush();

		mRemoveAdsImage.setVisible(false);
		mAdsText.setVisible(false);
	}

	/**
	 * Writes the same marker as restorePremium() and also shows the purchase-complete modal.
	 */
	protected void updateToPremium() {
		String hash = Tools.MD5("1912");
		if (hash == null) {
			hash = "1912";
		}
		Preferences prefs = Gdx.app.getPreferences("PREFS_TUTE");
		prefs.putString("prefs_purchased", hash);
		prefs.flush();

		String body = Tools.getString("modal_purchase_exit_body");
		mInappModal.show(Tools.getString("modal_purchase_exit_title"), body, Tools.getString("ok").toUpperCase());

		mRemoveAdsImage.setVisible(false);
		mAdsText.setVisible(false);
	}

	/**
	 * Checks connectivity (skipped on iOS) and billing support, then shows either the iOS modal or
	 * a confirm modal that triggers the purchase.
	 */
	protected void doInApp() {
		if (Tools.isIOS() || ScreenManager.getPlatformUtils().hasInternetConnection()) {
			if (ScreenManager.getPlatformUtils().isBillingSupported()) {
				if (Tools.isIOS() && !Configuration.isFullVersion) {
					showIOSInappModal();
				} else {
					// Confirm path: closes the modal, shows loading and requests the purchase
					// after one second on a worker thread; on success the loading modal stays
					// until inAppCallback closes it.
					Callback<Object> dialogCallback = new Callback<Object>() {
						@Override
						public void onCallback(Object pCallbackValue) {
							mInappModal.close();

							mLoadingModal.show(Tools.getString("loading"));

							Thread t = new Thread() {
								public void run() {
									try {
										Thread.sleep(1000);
										ScreenManager.getPlatformUtils().requestPurchase();
									} catch (Exception e) {
										(new NotificationsBar(mStage)).show(Tools.getString("billing_error"));
										// The failure path closes the loading modal through
										// postRunnable so the actor change runs on the render
										// thread.
										Gdx.app.postRunnable(new Runnable() {
											@Override
											public void run() {
												mLoadingModal.close();
											}
										});
									}
								}
							};
							t.start();
						}
					};

					mInappModal.positiveCallback = dialogCallback;

					String title = Tools.getString("modal_purchase_title");
					String body = Tools.getString("modal_purchase_body");
					mInappModal.show(title, body, Tools.getString("ok"), Tools.getString("cancel"));
				}
			} else {
				(new NotificationsBar(mStage)).show(Tools.getString("billing_error"), true);
			}
		} else {
			(new NotificationsBar(mStage)).show(Tools.getString("modal_no_conection_title"), true);
		}
	}

	private void showIOSInappModal() {
		mInappModalIOS.show();

	}

	/**
	 * Logged-out users get the login flow; Android users without a connection get a notice;
	 * everyone else goes straight to the multiplayer menu.
	 */
	protected void doMultiplayerClick() {
		boolean loggedOut = LoginMode.LOGGED_OUT.equals(Tools.getLoginMode());

		if (loggedOut) {
			showLoginModal();
		} else if ((Tools.isAndroid() && !Tools.hasInternetConnection())) {
			mNotificationsBar.show(Tools.getString("multiplayer_no_connection"));
		} else {
			ScreenManager.getInstance().pushScreen(new MultiplayerMenuScreen());
		}
	}

	/**
	 * Builds new login and email modals on each call and hands them to LoginUtils, which drives
	 * the login and reports back through mEndLoginCallback.
	 */
	private void showLoginModal() {
		mEmailModal = new EmailModal(mStage);
		mLoginModal = new LoginModal(mStage);

		mEndLoginCallback = new Callback<Object>() {
			@Override
			public void onCallback(Object pCallbackValue) {
				// A result of 0 means the login failed; any other value opens the multiplayer
				// menu.
				long loginResult = (Long) pCallbackValue;
				if (loginResult == 0) {
					mLoadingModal.close();
					mNotificationsBar.show(Tools.getString("generic_error"), true);
				} else {
					ScreenManager.getInstance().pushScreen(new MultiplayerMenuScreen());
				}
			}
		};

		mLoginModal.noConnectionCallback = new Callback<Object>() {
			@Override
			public void onCallback(Object pCallbackValue) {
				mLoginModal.close();
				new NotificationsBar(mStage).show(Tools.getString("no_internet_connection"), true);
			}
		};

		// The facebook layer reports integer status codes, compared against IFacebook's constants;
		// codes matching none of them are ignored.
		Callback<Object> fbCallback = new Callback<Object>() {
			@Override
			public void onCallback(Object pCallbackValue) {
				int result = (Integer) pCallbackValue;
				if (result == IFacebook.LOGGED_IN.intValue()) { // Logged in
					LoginUtils.loginMode = LoginMode.FACEBOOK;
					LoginUtils.doResume(mLoadingModal, mEndLoginCallback);
				} else if (result == IFacebook.LOGGED_OUT.intValue()) { // Logged out
					new NotificationsBar(mStage).show(Tools.getString("logout_successful"), true);
				} else if (result == IFacebook.ERROR.intValue()) { // Error
					new NotificationsBar(mStage).show(Tools.getString("generic_error"), true);
				}
			}
		};
		// Replaces any earlier facebook callback so results come back to this screen.
		ScreenManager.getFacebook().setCallback(fbCallback);

		// LoginUtils keeps the stage statically, so it must be set before showing the login modal.
		LoginUtils.stage = mStage;
		LoginUtils.showLoginModal(mLoadingModal, mLoginModal, mEmailModal, mEndLoginCallback);
	}

	private void startExhibitionGame(final TableGame game) {
		// In test mode, except on HTML5, a modal first asks for a fixed card string, stored in
		// Cache.cards, before the match starts.
		if (Configuration.testMode && !Tools.isHtml5()) {
			final HardcodedCardsModal modal = new HardcodedCardsModal(mStage);
			modal.positiveCallback = new Callback<Object>() {
				@Override
				public void onCallback(Object pCallbackValue) {
					modal.close();
					String value = (String) pCallbackValue;
					Cache.cards = value;
					doStartExhibitionGame(game);
				}
			};
			modal.show(game.totalPlayers, game.cabron);
		} else {
			doStartExhibitionGame(game);
		}
	}

	/**
	 * Builds the player list: the local profile as host plus random CPU opponents, 1 for two
	 * players, 2 for three, 3 for four; any other count gets a single opponent.
	 */
	private void doStartExhibitionGame(TableGame game) {
		ArrayList<User> users = new ArrayList<User>();
		User user = new User();
		user.profile = Profile.getProfile();
		user.host = true;
		users.add(user);

		// Later picks receive the list built so far, unlike this first one.
		CPU user2 = DatabaseService.getRandomPlayer();
		users.add(user2);

		if (game.totalPlayers == 3) {
			CPU user3 = DatabaseService.getRandomPlayer(users);
			users.add(user3);
		} else if (game.totalPlayers == 4) {
			CPU user3 = DatabaseService.getRandomPlayer(users);
			users.add(user3);

			CPU user4 = DatabaseService.getRandomPlayer(users);
			users.add(user4);
		}

		GameConfig gameConfig = new GameConfig();
		gameConfig.tute = game.tute;
		gameConfig.rounds = game.rounds;
		gameConfig.cabrero = game.cabron;

		// Menu music pauses here; playMenuMusic() in the constructor starts it.
		SoundsPlayer.getInstance().pauseMenuMusic();
		ScreenManager.getInstance().pushScreen(new GameplayScreen(users, Mode.EXHIBITION, RegionEnum.ANDALUCIA, true, gameConfig));
	}

	private void updateProfile() {
	}

	/**
	 * Back-key fallback: first leaves the play group, and only from the main group asks to exit.
	 */
	protected void doClickExitButton() {
		if (mShowingPlay) {
			hidePlayGroup();
		} else {
			showExitModal();
		}
	}

	private void showExitModal() {
		mGenericModal.positiveCallback = new Callback<Object>() {
			@Override
			public void onCallback(Object pCallbackValue) {
				mGenericModal.close();
				exitGame();
			}
		};
		mGenericModal.negativeCallback = new Callback<Object>() {
			@Override
			public void onCallback(Object pCallbackValue) {
				mGenericModal.close();
			}
		};

		mGenericModal.show(Tools.getString("exit"), Tools.getString("modal_exit_body"), Tools.getString("ok"), Tools.getString("cancel"));
	}

	/**
	 * Exits directly when there is no profile, the user is logged out or the profile has the fixed
	 * default email id; otherwise removes the email from "new_connected" first and exits in that
	 * call's callback.
	 */
	protected void exitGame() {
		Profile p = Profile.getProfile();
		if (p == null || LoginMode.LOGGED_OUT.equals(Tools.getLoginMode()) || "default@cardgame.example".equals(p.emailId)) {
			ScreenManager.getPlatformUtils().exitGame();
		} else {
			JedisService.zrem("new_connected", Profile.getProfile().emailId, new Callback<String>() {
				@Override
				public void onCallback(String pCallbackValue) {
					LogUtil.i("leaveConnectedList() in exitGame(): " + pCallbackValue);
					// The JedisService callback may run off the render thread, so the exit is
					// posted back to it.
					Gdx.app.postRunnable(new Runnable() {
						public void run() {
							ScreenManager.getPlatformUtils().exitGame();
						}
					});
				}
			});
		}
	}

	/**
	 * Reverses showPlayGroup() with half-second exp10Out slides: main group back to centre, play
	 * group and back button off to the right.
	 */
	protected void hidePlayGroup() {
		mMainButtonsGroup.addAction(Actions.moveTo(mStage.getWidth() / 2 - mExhibitionButton.getWidth() / 2, mMainButtonsGroup.getY(), .5f, Interpolation.exp10Out));
		mPlayButtonsGroup.addAction(Actions.moveTo(mStage.getWidth() + mPlayButtonsGroup.getWidth(), mPlayButtonsGroup.getY(), .5f, Interpolation.exp10Out));
		mBackButton.addAction(Actions.moveTo(mStage.getWidth() + mMainButtonsGroup.getWidth(), mBackButton.getY(), .5f, Interpolation.exp10Out));
		mShowingPlay = false;
	}

	/**
	 * Main group slides past the left edge, play group centres on the fast-match button, back
	 * button moves to the right edge.
	 */
	protected void showPlayGroup() {
		mMainButtonsGroup.addAction(Actions.moveTo(-mMainButtonsGroup.getWidth(), mMainButtonsGroup.getY(), .5f, Interpolation.exp10Out));
		mPlayButtonsGroup.addAction(Actions.moveTo(mStage.getWidth() / 2 - mExhibitionButton.getWidth() / 2, mPlayButtonsGroup.getY(), .5f, Interpolation.exp10Out));
		mBackButton.addAction(Actions.moveTo(mStage.getWidth() - mBackButton.getWidth() - Tools.getScreenPixels(20), mBackButton.getY(), .5f, Interpolation.exp10Out));
		mShowingPlay = true;
	}

	/**
	 * Only keyUp handles anything; the other callbacks return false so the stage, which is first
	 * in the multiplexer, keeps them.
	 */
	@Override
	public boolean keyDown(int keycode) {
		return false;
	}

	@Override
	public boolean keyUp(int keycode) {
		boolean handled = true;
		// Back closes at most one thing per press, in priority order: a non-cancelable
		// notification modal swallows it, then the notification, generic, in-app, login and email
		// modals, and only when none is open does it fall to doClickExitButton().
		if (keycode == Keys.BACK) {
			// Si el modal de la notificacion no es cancelable, se ignora el back
			if (mNotifService != null && mNotifService.getModal() != null && mNotifService.getModal().isShowing() && !mNotifService.getModal().isCancelable()) {

				// No hago nada
			} else if (mNotifService != null && mNotifService.getModal() != null && mNotifService.getModal().isShowing()) {

				mNotifService.getModal().close();
			} else if (mGenericModal.isShowing()) {
				mGenericModal.close();
			} else if (mInappModal.isShowing()) {
				mInappModal.close();
			} else if (mLoginModal != null && mLoginModal.isShowing()) {
				mLoginModal.close();
			} else if (mEmailModal != null && mEmailModal.isShowing()) {
				mEmailModal.close();
			} else {
				doClickExitButton();
			}
		} else {
			handled = false;
		}
		return handled;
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

	/**
	 * Clears the screen, then advances and draws the stage; checkNotificactions() then runs each
	 * frame with the frame delta.
	 */
	@Override
	public void render(float delta) {
		super.render(delta);
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
		mStage.act(delta);
		mStage.draw();
		checkNotificactions(delta);
	}

	@Override
	public void resize(int width, int height) {
	}

	/**
	 * Runs each time the menu becomes visible, including after returning from a pushed screen.
	 */
	@Override
	public void show() {
		// Stage goes first so widgets get input before the back-key logic in this class.
		Gdx.input.setInputProcessor(new InputMultiplexer(mStage, this));

		SoundsPlayer.SoundsState soundsState = SoundsPlayer.getInstance().getState();
		String soundsStateRegion = "m_btn_sound_" + soundsState.toString().toLowerCase();
		Drawable drawUp = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion(soundsStateRegion));
		Drawable drawDown = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion(soundsStateRegion + "_over"));
		// Rebuilds the sound button style because the sound state may have changed on another
		// screen.
		mBtnSound.setStyle(new ImageButton.ImageButtonStyle(null, null, null, drawUp, drawDown, null));

		// Drops any test-mode fixed cards so they do not carry into the next match.
		Cache.cards = null;
		Tools.addToConnectedList();

		super.show();
	}

	@Override
	public void hide() {
	}

	@Override
	public void pause() {
		super.pause();
	}

	/**
	 * After returning from an external login, lets LoginUtils finish it with the stored
	 * end-of-login callback, which is null if no login was started.
	 */
	@Override
	public void resume() {
		super.resume();
		LoginUtils.doResume(mLoadingModal, mEndLoginCallback);
	}

	/**
	 * Other modals are not disposed here; only the loading modal and the stage are.
	 */
	@Override
	public void dispose() {
		mLoadingModal.dispose();
		mStage.dispose();
	}

	/**
	 * Friend request display and cancellation go through Tools on this menu's stage.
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
