/*
 * Builds the friends screen: an email search bar for adding friends, a scrolling table of friend
 * rows with status-coloured frames and, when available, a second section of invitable Facebook
 * friends. The constructor lays out the stage and starts loadFriends. loadFriends fetches server
 * friends, appends Facebook friends if the profile has Facebook, loads invitable friends, then
 * rebuilds the table on the render thread. Every two seconds render polls this player's message
 * queue and refreshes friend states; every half second it loads at most one avatar queued by rows
 * that have been visible long enough. Challenging a friend goes through modals and pushes request
 * or cancel messages onto that friend's queue, so mSelectedUser must be set before any send or
 * close method runs.
 */
package com.lordalin.tute.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Label.LabelStyle;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton.TextButtonStyle;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.ui.TextField.TextFieldListener;
import com.badlogic.gdx.scenes.scene2d.ui.TextField.TextFieldStyle;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.JsonReader;
import com.lordalin.tute.enums.GameStatus;
import com.lordalin.tute.enums.MessageType;
import com.lordalin.tute.model.FacebookData;
import com.lordalin.tute.model.Profile;
import com.lordalin.tute.model.User;
import com.lordalin.tute.model.WebData;
import com.lordalin.tute.screens.modals.GenericModal;
import com.lordalin.tute.screens.modals.LoadingModal;
import com.lordalin.tute.screens.modals.NotificationsBar;
import com.lordalin.tute.screens.modals.UserInfoModal;
import com.lordalin.tute.screens.modals.WaitingModal;
import com.lordalin.tute.services.JedisService;
import com.lordalin.tute.utils.AssetsHandler;
import com.lordalin.tute.utils.Callback;
import com.lordalin.tute.utils.JSONUtils;
import com.lordalin.tute.utils.LocalCache;
import com.lordalin.tute.utils.LogUtil;
import com.lordalin.tute.utils.ScreenManager;
import com.lordalin.tute.utils.Tools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.Queue;

/**
 * Serves as the screen and as a second InputProcessor behind the stage; its only handled input is
 * the BACK key on release.
 */
public class FriendsScreen extends BaseScreen implements InputProcessor {
	
	private Profile mProfile;
	/**
	 * Friend targeted by the current challenge; the waiting-modal callbacks, the send methods and
	 * closeWaitingModal all dereference it.
	 */
	private User mSelectedUser;
	/**
	 * Result of the latest email search; addFriend reads its email, so it is only valid after a
	 * successful search.
	 */
	private User mSearchedUser;
	
	private TextField mTextFieldSearch;
	private Label mHintLabel;
	private TextButton searchButton;
	private ImageButton mBackButton;
	
	private Stage mStage;
	/**
	 * Server friends followed by Facebook friends flagged facebookFriend; doUpdateView draws rows
	 * in this order, and validateActualFriends searches it.
	 */
	protected ArrayList<User> mUsers;
	/**
	 * Invitable Facebook friends shown under the invite header; loadNonInvitedFacebookFriends
	 * replaces the whole list rather than adding to it.
	 */
	private ArrayList<User> mFacebookFriends;
	/**
	 * Pending avatar loads, filled by row actors in act and drained one at a time by
	 * processFacebookImages.
	 */
	private Queue<FacebookData> facebookQueue;
	
	private BitmapFont bmpFontBold;
	private LabelStyle mLblStyleTable;
	private Table mTable;
	private GenericModal mGenericModal;
	private NotificationsBar mNotificationsBar;
	private LoadingModal mLoadingModal;
	private WaitingModal mWaitingModal;
	private UserInfoModal mUserInfoModal;
	
	/**
	 * True when the friend was reached by push notification instead of a direct queue request, so
	 * ending the wait must also send a closure notification.
	 */
	protected boolean mSentNotification;
	
	/**
	 * Seconds since the last avatar load, compared with 0.5 in processFacebookImages.
	 */
	private float deltaSum;	
	/**
	 * Seconds since the last message poll, compared with 2 in render.
	 */
	private float deltaSumMessages;
	
	public FriendsScreen() {
		// Empties the shared queue that processMessage fills with GAME, CARDS and CARDS_OK
		// messages, so this screen starts with none queued.
		LocalCache.cacheQueue.clear();
		
		mStage = new Stage(Tools.getViewport());
		mProfile = Profile.getProfile();
		
		mUsers = new ArrayList<User>();
		facebookQueue = new LinkedList<FacebookData>();
		mFacebookFriends = new ArrayList<User>();
		
		bmpFontBold = AssetsHandler.getInstance().findBitmapFont("yanone");
		
		Tools.addMenuBackground(mStage);
		
		final BitmapFont mBmpFontChat = AssetsHandler.getInstance().findBitmapFont("yanone");
		mLblStyleTable = new Label.LabelStyle(mBmpFontChat, new Color(1.0F, 0.8F, 0.0F, 1.0F));
		
		// Must run before the next line, because it creates searchButton, whose Y position sets
		// the scroll pane's height.
		addTopBar();
		
		// The list pane ends 50 scaled pixels below the search button, so the pane never overlaps
		// the top bar.
		final float finalPaneY = searchButton.getY() - Tools.getScreenPixels(50);	
		
		mTable = new Table();
		ScrollPane panel;
		// On low-density screens the pane is built without the styled skin from
		// Tools.getScrollPane.
		if (Tools.isLowDensity()) {
			panel = new ScrollPane(mTable);
		} else {
			panel = new ScrollPane(mTable, Tools.getScrollPane());
		}
		// Horizontal scrolling is disabled and vertical scrolling kept, since rows only stack
		// downward.
		panel.setScrollingDisabled(true, false);
		// The pane starts 350 scaled pixels from the left and is 650 narrower than the stage,
		// which leaves a 300-pixel right margin; its height is finalPaneY, measured from the
		// bottom.
		panel.setBounds(Tools.getScreenPixels(350), 0, mStage.getWidth() - Tools.getScreenPixels(650), finalPaneY);
		mStage.addActor(panel);
		
		// The platform key flags are also re-initialised after each handled Enter in the search
		// field and after each handled Back in render.
		ScreenManager.getPlatformUtils().init();
		
		mGenericModal = new GenericModal(mStage);
		mNotificationsBar = new NotificationsBar(mStage);
		mLoadingModal = new LoadingModal(mStage);
		mUserInfoModal = new UserInfoModal(mStage);
		mBackButton = Tools.addBackButton(mStage);
		
		mWaitingModal = new WaitingModal(mStage); 
        // Runs when the player closes the waiting modal: a FRIEND_CANCELLED message is pushed to
        // the friend, and a closure notification follows only if a push notification was sent.
        mWaitingModal.closeCallback = new Callback<Object>() {
            @Override
            public void onCallback(Object pCallbackValue) {
                closeWaitingModal();
                if (mSentNotification) {
                	sendClosureNotification();
                }
                
                mSentNotification = false;
            }
        };
        // Runs when the wait times out; it does the same as closing, and also tells the player
        // which friend did not answer.
        mWaitingModal.completeCallback = new Callback<Object>() {
            @Override
            public void onCallback(Object pCallbackValue) {
            	closeWaitingModal();
                LogUtil.i("TIME IS OVER FOR WAITING");
                mNotificationsBar.show(Tools.getString("opponent_no_answer_in_time", mSelectedUser.profile.getFirstName()));
                
                if (mSentNotification) {
                	sendClosureNotification();
                }
                
                mSentNotification = false;
            }
        };
		
        // Runs last, because it shows mLoadingModal and uses mProfile, both set above.
        loadFriends();
	}
	
	/**
	 * Places the header image, title, input background, hint label, text field and search button;
	 * every position is derived from the header image, so moving the header moves the whole bar.
	 */
	private void addTopBar() {
		final BitmapFont bmpFont = AssetsHandler.getInstance().findBitmapFont("yanone");
		Image header = new Image(AssetsHandler.getInstance().findRegion("rank_header"));
		header.setPosition(mStage.getWidth() / 2 - header.getWidth() / 2, mStage.getHeight() - header.getHeight() - Tools.getScreenPixels(70));
		
		final LabelStyle styleLbl = new Label.LabelStyle(bmpFont, new Color(1.0F, 0.8F, 0.0F, 1.0F));
		Label label = new Label(Tools.getString("friends"), styleLbl);
		label.setFontScale(1.2f);
		label.setPosition(header.getX() + Tools.getScreenPixels(50), 
				header.getY() + header.getHeight() / 2 - label.getHeight() / 2 + Tools.getScreenPixels(8));

		final TextureAtlas.AtlasRegion region = AssetsHandler.getInstance().findRegion("prof_input");
		// The scale stays 1, so widths computed with it equal the region's own width.
		final float scale = 1F;
		final Image inputImage = new Image(region);
    	inputImage.setScaleX(scale);
    	inputImage.setPosition(header.getX() + header.getWidth() / 2 - (inputImage.getWidth() * scale) / 2 - Tools.getScreenPixels(20), 
				header.getY() + header.getHeight() / 2 - inputImage.getHeight() / 2 + Tools.getScreenPixels(5));
		
    	final TextFieldStyle styleTextField = new TextField.TextFieldStyle();
    	styleTextField.font = bmpFont;
    	styleTextField.fontColor = styleLbl.fontColor;
    	styleTextField.cursor = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("cursor"));
    	
    	ScreenManager.getPlatformUtils().init();
    	
    	final float width = region.getRegionWidth() * scale;
		final float height = region.getRegionHeight();
		final LabelStyle lblStyle = new Label.LabelStyle(bmpFont, new Color(0.53333336F, 0.32941177F, 0.047058824F, 1.0F));
		// The hint label acts as a placeholder over the field: it hides on click and reappears
		// after a search hit, a cancel or a Back press.
		mHintLabel = new Label(Tools.getString("type_email"), lblStyle);
		mHintLabel.setAlignment(Align.left, Align.left);
		mHintLabel.setBounds(inputImage.getX() + Tools.getScreenPixels(30), inputImage.getY(), inputImage.getWidth() * scale - Tools.getScreenPixels(30), inputImage.getHeight());
		mHintLabel.setEllipsis(true);
		
		mTextFieldSearch = new TextField("", styleTextField);
		mTextFieldSearch.setName("search");
		mTextFieldSearch.setWidth(width - Tools.getScreenPixels(70));
		mTextFieldSearch.setHeight(height);
		// Input is capped at 100 characters, which also bounds the email sent to
		// JedisService.getProfile.
		mTextFieldSearch.setMaxLength(100);
		mTextFieldSearch.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				mHintLabel.setVisible(false);
			}
		});
		mTextFieldSearch.setPosition(inputImage.getX() + Tools.getScreenPixels(35), inputImage.getY());
		// Enter is detected two ways: on Android and iOS through the platform flag set from the
		// typed character, and elsewhere through Gdx.input.isKeyPressed.
		mTextFieldSearch.setTextFieldListener(new TextFieldListener() {
			@Override
			public void keyTyped(TextField textField, char key) {
				// Both newline and carriage return count as Enter, since keyboards differ in which
				// one they send.
				boolean enterPressed = key == '\n' || key == '\r';
				ScreenManager.getPlatformUtils().setKeyEnterPressed(enterPressed);
				
				if (ScreenManager.getPlatformUtils().isKeyEnterPressed() && (Tools.isAndroid() || Tools.isIOS())) {
					doSearch(textField.getText());
					ScreenManager.getPlatformUtils().init();
		        }
				
				if (Gdx.input.isKeyPressed(Keys.ENTER)) {
		        	doSearch(textField.getText());
				}
			}
		});
		
		final TextButtonStyle style = new TextButtonStyle();
		style.up = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("btn_login"));
		style.down = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("btn_login_over"));
		style.font = bmpFontBold;
		style.fontColor = new Color(1.0F, 0.8F, 0.0F, 1.0F);
		searchButton = new TextButton(Tools.getString("search"), style);
		searchButton.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				Tools.playMenuClick();
				
				// The raw field text goes to doSearch, which only rejects the exact empty string.
				final String email = mTextFieldSearch.getText();
				doSearch(email);
			}
		});
		searchButton.setPosition(inputImage.getX() + inputImage.getWidth() * scale + Tools.getScreenPixels(20), 
				inputImage.getY() + inputImage.getHeight() / 2 - searchButton.getHeight() / 2 + Tools.getScreenPixels(5));
		
		// Actors are added in draw order, so the hint label sits above the input background and
		// the text field sits above the hint.
		mStage.addActor(header);
		mStage.addActor(label);
		mStage.addActor(inputImage);
		mStage.addActor(mHintLabel);
		mStage.addActor(mTextFieldSearch);
		mStage.addActor(searchButton);
	}
	
	/**
	 * The request chain runs server friends, then the sorted Facebook friends appended after them,
	 * then the invitable friends, then updateView. Without Facebook it goes straight to updateView
	 * and leaves mFacebookFriends as it was.
	 */
	protected void loadFriends() {
		mLoadingModal.show(Tools.getString("loading"));
		// Cleared before the request so that a reload after add or remove does not duplicate rows.
		mUsers.clear();
		
		LogUtil.i("Loading friends...");
		
		JedisService.getOrderedFriends("friends_" + mProfile.emailId, new Callback<Object>() {
			@SuppressWarnings("unchecked")
			@Override
			public void onCallback(Object pCallbackValue) {
				final ArrayList<User> array = (ArrayList<User>) pCallbackValue;
				mUsers.addAll(array);
				
				if (!mProfile.hasFacebook()) {
					updateView();
				} else {
					Callback<Object> finalCallback = new Callback<Object>() {
						@SuppressWarnings("unchecked")
						@Override
						public void onCallback(Object pCallbackValue) {
							// A null result appends no Facebook friends, but the chain still goes
							// on to load invitable friends and refresh the view.
							if (pCallbackValue != null) {
								ArrayList<User> allFbFriends = (ArrayList<User>) pCallbackValue;
								
								for (User user : allFbFriends) {
									// The flag makes addMatchRow show the Facebook icon and hide
									// the delete button. It also leaves the row unnamed, so
									// updateStates never recolours these rows.
									user.facebookFriend = true;
								}
								
								Collections.sort(allFbFriends);
								mUsers.addAll(allFbFriends);
							}
							
							loadNonInvitedFacebookFriends(new Callback<Object>() {
								@Override
								public void onCallback(Object pCallbackValue) {
									updateView();
								}
							});	
						}
					};
					Tools.getFacebookFriends(finalCallback);
				}
			}
		});
	}
	
	/**
	 * Two state requests are sent, "new_connected" without a callback and "playing" with one.
	 * Frames are recoloured on the render thread by looking up each row by name, and unnamed rows
	 * are skipped.
	 */
	private void updateStates() {
		if (!mUsers.isEmpty()) {
			JedisService.updateUsersState(mUsers, "new_connected", null);
			JedisService.updateUsersState(mUsers, "playing", new Callback<Object>() {
				@Override
				public void onCallback(Object pCallbackValue) {
					Gdx.app.postRunnable(new Runnable() {
						@Override
						public void run() {
							for (final User user : mUsers) {
								final Group row = (Group)mTable.findActor("row_" + user.profile.emailId);
								if (row == null) continue;
								
								// addMatchRow renames every frame to "image_frame", which is what
								// makes this lookup work.
								final Image image = (Image)row.findActor("image_frame");
								
								// Playing wins over connected: playing false and connected true
								// gives frame_green, and both false gives frame_grey.
								final String frameName = user.playing ? "frame_red" : (user.connected ? "frame_green" : "frame_grey");
								image.setDrawable(new TextureRegionDrawable(AssetsHandler.getInstance().findRegion(frameName)));
							}
						}
					});
				}
			});
		}
	}

	protected void updateView() {
		final Comparator<User> cp = User.getComparator(User.SortParameter.STATUS);
		// Comparator exceptions are swallowed, so the view is still rebuilt even if sorting by
		// status fails.
		try {
			Collections.sort(mUsers, cp);
		} catch (final Exception e) {}
		
		// Table changes and the modal close are posted to the render thread, since this method is
		// reached from network callbacks.
		Gdx.app.postRunnable(new Runnable() {
			@Override
			public void run() {
				LogUtil.i("Done! Updating view now...");
				doUpdateView();
				mLoadingModal.close();
			}
		});
	}
	
	/**
	 * Rebuilds the table from scratch: one row per entry of mUsers, then, only if there are
	 * invitable friends, a divider with an invite-all button and one invite row each. Any
	 * exception closes the loading modal and shows a generic error.
	 */
	protected void doUpdateView() {
		try {
			// reset drops all cells and table settings, so the top alignment has to be applied
			// again each time.
			mTable.reset();
			mTable.align(Align.top);
			
			for (final User user : mUsers) {
				addMatchRow(user, false);
			}
			
			if (!mFacebookFriends.isEmpty()) {
				final Group divisorGroup = new Group();
				
				final Image image = new Image(AssetsHandler.getInstance().findRegion("rank_header"));
				
				final TextButtonStyle style = new TextButtonStyle();
				style.up = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("btn_green_small"));
				style.down = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("btn_green_small_over"));
				style.font = bmpFontBold;
				style.fontColor = new Color(1.0F, 0.8F, 0.0F, 1.0F);
				 
				final TextButton inviteButton = new TextButton(Tools.getString("all"), style);
				inviteButton.addListener(new ClickListener() {
					@Override
					public void clicked(InputEvent event, float x, float y) {
						Tools.playMenuClick();
						
						sendMultipleRequests();
					}
				});
				inviteButton.setPosition(image.getX() + image.getWidth() - inviteButton.getWidth() - Tools.getScreenPixels(40), 
						image.getHeight() / 2 - inviteButton.getHeight() / 2 + Tools.getScreenPixels(5));
				
				final BitmapFont bmpFont = AssetsHandler.getInstance().findBitmapFont("yanone");
				final LabelStyle invStyle = new Label.LabelStyle(bmpFont, new Color(1.0F, 0.8F, 0.0F, 1.0F));
				
				divisorGroup.setSize(image.getWidth(), image.getHeight());
				final Label label = new Label(Tools.getString("invite"), invStyle);
				label.setPosition(image.getX() + Tools.getScreenPixels(50), 
						image.getY() + image.getHeight() / 2 - label.getHeight() / 2 + Tools.getScreenPixels(8));
				label.setFontScale(1.2f);
				divisorGroup.addActor(image);
				divisorGroup.addActor(inviteButton);
				divisorGroup.addActor(label);
				
				// The 120-pixel top padding separates the invite section from the friends list
				// above it.
				mTable.add(divisorGroup).padBottom(Tools.getScreenPixels(5)).padTop(Tools.getScreenPixels(120));
				mTable.row();
				
				for (final User user : mFacebookFriends) {
					addMatchRow(user, true);
				}
				
				// Brings the back button above the rebuilt content so the rows do not cover it.
				mBackButton.toFront();
			}
		} catch (final Exception e) {
			LogUtil.e(e);
			mLoadingModal.close();
			mNotificationsBar.show(Tools.getString("generic_error"));
		}
	}
	
	/**
	 * Sends one Facebook app request to the set of invitable friends that
	 * Tools.getRandomFriendsAsString picks from mFacebookFriends.
	 */
	protected void sendMultipleRequests() {
		final String nonLfIds = Tools.getRandomFriendsAsString(mFacebookFriends);
		ScreenManager.getFacebook().sendAppRequest(nonLfIds);
	}
	
	/**
	 * Builds one row Group; invite is true for invitable Facebook friends, which get a blue frame,
	 * the default avatar and user.name in place of the profile name. Any exception is logged and
	 * that row is skipped.
	 */
	private void addMatchRow(final User user, boolean invite) {
		try {
			final ImageButton imageRow = new ImageButton(
					new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("friend_row")), 
					new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("friend_row_over")));
			imageRow.setPosition(0, 0);
			 
			// The connection check comes first, so no request starts while offline.
			final ClickListener listener = new ClickListener() {
				@Override
				public void clicked(InputEvent event, float x, float y) {
					LogUtil.i("Clicked user: " + user);
					if (!Tools.hasInternetConnection()) {
						Tools.showNoConnectionModal(mGenericModal);
					} else {
						doClickRow(user, invite);
					}
				}
			};
			imageRow.addListener(listener);
			
			// Invite rows are always blue; otherwise a playing user gets red, a connected idle
			// user gets green and anyone else grey, the same rule updateStates applies later.
			final String frameName = invite ? "frame_blue" : 
				(user.playing ? "frame_red" : (user.connected ? "frame_green" : "frame_grey"));
			final Image imageFrame = new Image(AssetsHandler.getInstance().findRegion(frameName));
			imageFrame.setName(frameName);
			imageFrame.setPosition(Tools.getScreenPixels(82), imageRow.getHeight() / 2 - imageFrame.getHeight() / 2);
			
			final TextureRegion tr = invite ? AssetsHandler.getInstance().findRegion("default_man") : Tools.getAvatarRegion(user.profile);
			final Image image = new Image(tr);
			image.setSize(Tools.getScreenPixels(158), Tools.getScreenPixels(158));
			image.setPosition(imageFrame.getX() + imageFrame.getWidth() / 2 - image.getWidth() / 2 + Tools.getScreenPixels(1), 
					imageFrame.getY() + imageFrame.getHeight() / 2 - image.getHeight() / 2);
			
			// Overwrites the frame-colour name set above, so updateStates can find the frame by
			// one fixed name.
			imageFrame.setName("image_frame");
			
			final String name = invite ? user.name : user.profile.getName();
			final Label labelName = new Label(name, mLblStyleTable);
			labelName.setAlignment(Align.center | Align.left);
			labelName.setFontScale(1.2f);
			labelName.setEllipsis(true);
			labelName.setBounds(image.getX() + image.getWidth() + Tools.getScreenPixels(60), -Tools.getScreenPixels(23), 
					Tools.getScreenPixels(820), imageFrame.getHeight());
			
			// The decorations ignore touches so that clicks reach the row button instead.
			image.setTouchable(Touchable.disabled);
			imageFrame.setTouchable(Touchable.disabled);
			labelName.setTouchable(Touchable.disabled);
			
			final ImageButton deleteImage = new ImageButton(
					new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("fr_delete")), 
					new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("fr_delete_over")));
			deleteImage.addListener(new ClickListener() {
				@Override
				public void clicked(InputEvent event, float x, float y) {
					Tools.playGenericClick();
					
					// The positive callback is replaced on every click, so the modal always
					// removes the friend of the row last clicked.
					mGenericModal.positiveCallback = new Callback<Object>() {
						@Override
						public void onCallback(Object pCallbackValue) {
							mGenericModal.close();
							removeFriend(user);
						}
					};
					mGenericModal.show(Tools.getString("modal_remove_friend_title"), 
							Tools.getString("modal_remove_friend_body", user.profile.getFirstName()), 
							Tools.getString("ok"), Tools.getString("cancel"));
				}
			});
			deleteImage.setPosition(imageRow.getX() + imageRow.getWidth() - deleteImage.getWidth() - Tools.getScreenPixels(50), 
					imageFrame.getHeight() / 2 - deleteImage.getHeight() / 2 - Tools.getScreenPixels(25));
			
			final Image im = new Image(AssetsHandler.getInstance().findRegion("fb_icon"));
			// Facebook and invite rows cannot be deleted here; the Facebook icon takes the delete
			// button's place at the right edge.
			if (invite || user.facebookFriend) {
				deleteImage.setVisible(false);
				im.setTouchable(Touchable.disabled);
				im.setPosition(imageRow.getX() + imageRow.getWidth() - im.getWidth() - Tools.getScreenPixels(40), 
						imageFrame.getHeight() / 2 - im.getHeight() / 2 - Tools.getScreenPixels(25));
			}
			
			// Each frame, a row whose centre is inside the camera frustum increments its counter.
			// At 50 it queues its avatar once, and the updated flag stops further queuing. The
			// counter is never reset, so the 50 frames can be spread over several scrolls.
			final Group g = new Group() {
				private int counter;
				private boolean updated;
				
				@Override
				public void act(float delta) {
					super.act(delta);
					
					final FacebookData data = (FacebookData) getUserObject();
					
					final float xPoint = getWidth() / 2;
					// Adding the parent's Y tracks scrolling, since the pane moves the table
					// rather than the rows.
					final float yPoint = getParent().getY() + getY() + getHeight() / 2;
					final boolean onScreen = getStage().getCamera().frustum.pointInFrustum(xPoint, yPoint, 0);
					
					// Only invite rows and users whose profile has Facebook take part in avatar
					// loading.
					if ((invite || data.user.profile.hasFacebook()) && onScreen && data != null) {
						try {
							if (data.user != null && !updated) {
								counter++;
								
								if (counter >= 50) { // wait 50 frames on screen before queuing the image load
									updated = true;
									facebookQueue.add(data); // add to the queue
								}
							}
						} catch (final Exception e) {
							LogUtil.e(e);
							LogUtil.e("List: " + facebookQueue);
						}
					}
				}
			};
			// Pairs the user with the avatar Image, so a later load can draw into this row's
			// image.
			final FacebookData data = new FacebookData(user, image);
			g.setUserObject(data);
			g.setHeight(imageFrame.getHeight());
			// Child order is draw order: avatar, row background, delete button, frame, name, and
			// for Facebook rows the icon last.
			g.addActor(image);
			g.addActor(imageRow);
			g.addActor(deleteImage);
			g.addActor(imageFrame);
			g.addActor(labelName);
			// Bounds are set after setHeight, so the row takes the background button's size.
			g.setBounds(0, 0, imageRow.getWidth(), imageRow.getHeight());
			
			if (invite || user.facebookFriend) {
				g.addActor(im);
			} else {
				// Only plain friend rows get the "row_<email>" name that updateStates looks up.
				g.setName("row_" + user.profile.emailId);
			}
			mTable.add(g).padBottom(Tools.getScreenPixels(20)).padTop(Tools.getScreenPixels(60)).padRight(Tools.getScreenPixels(40));
			mTable.padBottom(Tools.getScreenPixels(30));
			
			mTable.row();
		} catch (final Exception e) {
			LogUtil.e(e);
		}
	}
	
	/**
	 * Uses user.pictureUrl with user.facebookId when the URL is valid, otherwise the profile's
	 * Facebook id; both paths go through LocalCache.imagesCache.
	 */
	private void loadFacebookImage(User user, Image pImage) {
		if (Tools.isValidString(user.pictureUrl)) {
	        Tools.loadFacebookImageFromURL(user.facebookId, user.pictureUrl, pImage, LocalCache.imagesCache);
		} else {
	        Tools.loadFacebookImage(user.profile.facebookId, pImage, LocalCache.imagesCache);
		}
	}
	
	/**
	 * Invite rows send a single Facebook app request. For friends the order is: playing shows a
	 * notice; offline with profile version 4000 or more shows a disconnected notice; offline below
	 * 4000 offers a push-notification challenge; connected opens the info modal to challenge
	 * directly. For example, an offline friend on version 3999 gets the notification modal.
	 */
	protected void doClickRow(final User user, boolean invite) {
		if (invite) {
			ScreenManager.getFacebook().sendAppRequest(user.facebookId);
		} else {
			if (user.playing) {
				mNotificationsBar.show(Tools.getString("friend_playing", user.profile.getFirstName()));
			} else if (!user.connected) {
				if (user.profile.version >= 4000) {
					String message = "friend_disconnected";
					if (user.profile.isFemale()) {
						// Female profiles use the key friend_disconnected_female, so the message
						// can be worded for them.
						message += "_female";
					}
					
					mNotificationsBar.show(Tools.getString(message, user.profile.getFirstName()));
				} else {
					mGenericModal.positiveCallback = new Callback<Object>() {
						@Override
						public void onCallback(Object pCallbackValue) {
							// The selection is only set on confirmation; cancelling leaves
							// mSelectedUser unchanged.
							mSelectedUser = user;
							mGenericModal.close();
							sendNotificationRequest();
						}
					};
					mGenericModal.show(Tools.getString("modal_send_notif_title"), 
							Tools.getString("modal_send_notif_body", user.profile.getFirstName()), 
							Tools.getString("to_challenge").toUpperCase(), 
							Tools.getString("cancel"));
				}
			} else {
				mUserInfoModal.positiveCallback = new Callback<Object>() {
			        @Override
			        public void onCallback(Object pCallbackValue) {
			            mUserInfoModal.close();
						mSelectedUser = user;
						sendMatchRequest();
			        }
			    };
			    mUserInfoModal.show(user.profile, Tools.getString("to_challenge").toUpperCase(), Tools.getString("cancel"), true, false);
			}
		}
	}
	
	/**
	 * Sends a "close_notifications" GCM message to the selected friend's regId; the flag is
	 * cleared first so no caller sends it twice.
	 */
	protected void sendClosureNotification() {
		LogUtil.i("sendClosureNotification");
		mSentNotification = false;
		Tools.sendGcmMessage(
				"GCM", 
				mSelectedUser.profile.regId, 
				mProfile.emailId, 
				"close_notifications", 
				Tools.getString("notif_multi_title"), 
				Tools.getString("notif_multi_body", mProfile.getFirstName()));
	}
	
	/**
	 * Shows the waiting modal, then asks for the friend's rank in the new_connected sorted set. A
	 * non-empty rank means the friend is a member, so a direct queue request is sent; otherwise a
	 * push notification is sent and mSentNotification marks that a closure notice is owed.
	 */
	protected void sendNotificationRequest() {
		mWaitingModal.show(null, 
				Tools.getString("modal_waiting_body", mSelectedUser.profile.getFirstName()), 
				mSelectedUser.profile, 80);
		
		JedisService.zrank("new_connected", mSelectedUser.profile.emailId, new Callback<String>() {
			@Override
			public void onCallback(String pCallbackValue) {
				if (Tools.isValidString(pCallbackValue)) {
					doSendMatchRequest();
					mSentNotification = false;
				} else {
					mSentNotification = true;
					Tools.sendGcmMessage(
							"multiplayer", 
							mSelectedUser.profile.regId, 
							mProfile.emailId, 
							mSelectedUser.profile.emailId, 
							Tools.getString("notif_multi_title"), 
							Tools.getString("notif_multi_body", mProfile.getFirstName()));
				}
			}
		});
	}
	
	/**
	 * Used for connected friends: the request is pushed right away, with no presence check.
	 */
	protected void sendMatchRequest() {
		mWaitingModal.show(mSelectedUser.profile);
		doSendMatchRequest();
	}
	
	/**
	 * Wraps this player's profile JSON in a FRIEND_REQUEST message and appends it to the friend's
	 * "queue_<email>" list; the friend's checkMessages pops it from the front. The push result is
	 * only logged.
	 */
	private void doSendMatchRequest() {
		final WebData web = JSONUtils.getObject(MessageType.FRIEND_REQUEST, mProfile.getJson());
		JedisService.rpush("queue_" + mSelectedUser.profile.emailId, web.toString(), new Callback<String>() {
			@Override
			public void onCallback(String pCallbackValue) {
				LogUtil.i("Rpush for request friend match is: " + pCallbackValue);
			}
		});
	}
	
	/**
	 * On HTML5 it continues at once and leaves mFacebookFriends unchanged; otherwise it replaces
	 * the list with the loaded friends in natural sort order before continuing.
	 */
	private void loadNonInvitedFacebookFriends(final Callback<Object> callback) {
		if (Tools.isHtml5()) {
			callback.onCallback(null);
		} else {
			Callback<Object> pCallback = new Callback<Object>() {
				@SuppressWarnings("unchecked")
				@Override
				public void onCallback(Object pCallbackValue) {
					mFacebookFriends = (ArrayList<User>) pCallbackValue;
					Collections.sort(mFacebookFriends);
					
					LogUtil.i("Found " + mFacebookFriends.size() + " non invited friends!");
					
					callback.onCallback(null);
				}
			};
			
			ScreenManager.getFacebook().loadInvitableFriends(pCallback);
		}
	}
	
	protected void doSearch(String searchString) {
		// Only the exact empty string is rejected; whitespace-only input is still searched.
		if ("".equals(searchString)) {
			mNotificationsBar.show(Tools.getString("field_validation_blank"));
		} else {
			ScreenManager.getPlatformUtils().init();
			Gdx.input.setOnscreenKeyboardVisible(false);
			// Hides the keyboard and drops focus before any result appears, so modals are not
			// covered.
			mStage.setKeyboardFocus(null);
			
			// A match already in mUsers ends the search at once, with no server request.
			User u = validateActualFriends(searchString);
			if (u != null) {
				mNotificationsBar.show(Tools.getString("user_is_already_friend", u.profile.getFirstName()));
				mTextFieldSearch.setText("");
				mHintLabel.setVisible(true);
			} else {
				mLoadingModal.show(Tools.getString("searching"));
				
				JedisService.getProfile(searchString, new Callback<Profile>() {
					@Override
					public void onCallback(Profile pCallbackValue) {
						if (pCallbackValue != null) {
						    mSearchedUser = new User();
						    mSearchedUser.profile = pCallbackValue;
							
							if (mSearchedUser.profile.hasFacebook()) {
								// The avatar load into the modal's image starts before the modal
								// is shown, so it can fill in while the modal opens.
								Tools.loadFacebookImage(mSearchedUser.profile.facebookId, mUserInfoModal.mImageAvatar, LocalCache.imagesCache);
							}
							
							Gdx.app.postRunnable(new Runnable() {
								@Override
								public void run() {
									mLoadingModal.close();

									// Searching for your own email finds a profile but cannot be
									// added.
									if (mSearchedUser.profile.emailId.equals(mProfile.emailId)) {
										mNotificationsBar.show(Tools.getString("cannot_add_yourself"));
									} else {
										mUserInfoModal.positiveCallback = new Callback<Object>() {
									        @Override
									        public void onCallback(Object pCallbackValue) {
									            mUserInfoModal.close();
									            mTextFieldSearch.setText("");
												mHintLabel.setVisible(true);
												
												addFriend();
									        }
									    };
									    
									    mUserInfoModal.negativeCallback = new Callback<Object>() {
									        @Override
									        public void onCallback(Object pCallbackValue) {
									            mUserInfoModal.close();
									            mTextFieldSearch.setText("");
												mHintLabel.setVisible(true);
									        }
									    };
									    
									    mUserInfoModal.show(mSearchedUser.profile, Tools.getString("add"), Tools.getString("cancel"), false);
									}
								}
							});
						} else {
							// A null profile means no account exists for that email.
							mLoadingModal.close();
							mNotificationsBar.show(Tools.getString("no_user_found"));
						}
					}
				});
			}
		}
	}
	
	/**
	 * Linear, case-sensitive scan of mUsers by exact email, Facebook friends included; returns the
	 * first match or null.
	 */
	private User validateActualFriends(String email) {
		User u = null;
		for (final User user : mUsers) {
			if (email.equals(user.profile.emailId)) {
				u = user;
				break;
			}
		}
		return u;
	}
	
	/**
	 * After the server call the whole list is reloaded, which rebuilds every row; the loading
	 * modal closes in updateView's runnable.
	 */
	protected void addFriend() {
		mLoadingModal.show(Tools.getString("loading"));
		JedisService.addFriend(mProfile.emailId, mSearchedUser.profile.emailId, new Callback<Object>() {
			@Override
			public void onCallback(Object pCallbackValue) {
				Gdx.app.postRunnable(new Runnable() {
					@Override
					public void run() {
						loadFriends();
					}
				});
			}
		});
	}
	
	/**
	 * The same reload path as addFriend, reached only from the delete confirmation.
	 */
	protected void removeFriend(User user) {
		mLoadingModal.show(Tools.getString("loading"));
		JedisService.removeFriend(mProfile.emailId, user.profile.emailId, new Callback<Object>() {
			@Override
			public void onCallback(Object pCallbackValue) {
				Gdx.app.postRunnable(new Runnable() {
					@Override
					public void run() {
						loadFriends();
					}
				});
			}
		});
	}
	
	/**
	 * Parses a queued message. An unknown type or game status makes valueOf throw; that exception
	 * is caught and logged, and the message is dropped. FRIENDS messages carry a GameStatus in
	 * value; GAME, CARDS and CARDS_OK are kept in LocalCache.cacheQueue.
	 */
	private void processMessage(String value) {
		try {
			final WebData wData = WebData.toWebData(value);
			
			LogUtil.i("processMessage: " + value);
			
			final Profile profile = Profile.toProfile(wData.data);
			final MessageType type = MessageType.valueOf(wData.type);
			
			switch (type) {
			case UPDATE_LOCAL_PROFILE:
				Tools.updateLocalInfo(wData.value);
				break;
			case FRIEND_REQUEST:
				Tools.processFriendRequest(wData.value);
				break;
			case FRIEND_CANCELLED:
				Tools.processFriendCancelled(wData.value);
				break;
			case FRIENDS:
				final GameStatus gameStatus = GameStatus.valueOf(wData.value);
				
				LogUtil.i("RECEIVED ************ " + gameStatus + " ************** RECEIVED");
				switch (gameStatus) {
				case REJECT_GAME:
					LogUtil.i("Opponent rejected the match.");
					// Uses the private overload, so no FRIEND_CANCELLED is pushed back to an
					// opponent who has already answered.
					closeWaitingModal(false);
					mNotificationsBar.show(Tools.getString("match_rejected", profile.getFirstName()));
					break;
				case START_GAME:
					closeWaitingModal(false);
					Tools.startGameplay(profile, true);
					break;
				default:
					break;
				}
				break;
			case GAME:
			case CARDS:
			case CARDS_OK:
				// The case has no break, so it falls into default, which only breaks.
				LocalCache.cacheQueue.add(wData);
			default:
				break;
			}
		} catch (final Exception e) {
			LogUtil.e(e);
		}
	}
	
	/**
	 * Pushes a FRIEND_CANCELLED message with this profile to the selected friend's queue, then
	 * closes the modal; mSelectedUser must be non-null.
	 */
	protected void closeWaitingModal() {
		final WebData web = JSONUtils.getObject(MessageType.FRIEND_CANCELLED, mProfile.getJson());
		JedisService.rpush("queue_" + mSelectedUser.profile.emailId, web.toString(), new Callback<String>() {
			@Override
			public void onCallback(String pCallbackValue) {
				LogUtil.i("Rpush for cancel friend match is: " + pCallbackValue);
			}
		});
		
		closeWaitingModal(true);
	}
	
	private void closeWaitingModal(boolean notifyOpponent) {
		// Stops the modal's running progress action before closing it.
		mWaitingModal.cancelProgressAction();
		mWaitingModal.close();
	}
	
	/**
	 * Sends one pipelined request with two commands: lpop on this player's queue, and setex on
	 * new_connected_<email> with 5 and 1, which in Redis SETEX order is a five-second expiry and
	 * value 1. Polling every two seconds renews that key before it lapses.
	 */
	protected void checkMessages() {
		String pipe = "q[]=lpop/queue_" + mProfile.emailId + "&";
		pipe += "q[]=setex/new_connected_" + mProfile.emailId + "/5/1";
		
		JedisService.pipe(pipe, new Callback<String>() {
			@Override
			public void onCallback(String pCallbackValue) {
				// Element 0 of the reply array is the lpop result, so at most one message is
				// handled per poll.
				final String string = new JsonReader().parse(pCallbackValue).getString(0);
				
				if (Tools.isValidString(string)) {
					LogUtil.i("GOT MESSAGE IN FRIENDS SCREEN: " + string);
					processMessage(string);
				}
			}
		});
	}
	
	/**
	 * Once at least half a second has built up, it resets the timer and loads at most one queued
	 * avatar; at 60 frames per second that is about one load every 30 frames.
	 */
	private void processFacebookImages(float delta) {
		if (deltaSum >= .5f) {
			deltaSum = 0;
			try {
				final FacebookData data = facebookQueue.poll();
				if (data != null) {
					loadFacebookImage(data.user, data.image);
				}
			} catch (final Exception e) {
				
			}
		} else {
			deltaSum += delta;
		}
	}
	
	@Override
	public void render(float delta) {
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
		
		mStage.act(delta);
		mStage.draw();
		
		// When the two-second mark is reached, that frame's delta is dropped rather than carried
		// over, so polls come slightly more than two seconds apart.
		if (deltaSumMessages >= 2f) {
			checkMessages();
			updateStates();
			
			deltaSumMessages = 0;
		} else {
			deltaSumMessages += delta;
		}
		
		processFacebookImages(delta);
		
		// The platform Back flag clears the search field and focus in place of leaving the screen.
		if (ScreenManager.getPlatformUtils().isKeyBackPressed()) {
			ScreenManager.getPlatformUtils().init();
			mStage.setKeyboardFocus(null);
			mHintLabel.setVisible(true);
			mTextFieldSearch.setText("");
		}
	}

	@Override
	public boolean keyUp(int keycode) {
		boolean handled = true;
		if (keycode == Keys.BACK) {
			if (mUserInfoModal != null && mUserInfoModal.isFbShowing()) {
				mUserInfoModal.closeFb();
			} else if (mUserInfoModal != null && mUserInfoModal.isShowing()) {
				mUserInfoModal.close();
			} else {
				ScreenManager.getInstance().popScreen();
			}
		} else {
			handled = false;
		}
		return handled;
	}

	@Override
	public boolean keyDown(int keycode) {
		return false;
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

	@Override
	public void showFriendRequest(Profile oppProfile) {
		Tools.showFriendRequestModal(this, mStage, oppProfile);
	}

	@Override
	public void cancelFriendRequest(Profile profile) {
		Tools.cancelFriendRequest(mStage, profile);
	}

	@Override
	public void show() {
		Gdx.input.setInputProcessor(new InputMultiplexer(mStage, this));
		super.show();
	}

	@Override
	public void hide() {}

	@Override
	public void pause() {
		super.pause();
		if (mWaitingModal.isShowing()) {
			closeWaitingModal();
			if (mSentNotification) {
				sendClosureNotification();
			}
		}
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
	
}
