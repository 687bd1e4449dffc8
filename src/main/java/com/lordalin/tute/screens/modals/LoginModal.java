/*
 * Builds a modal sign-in dialog on a scene2d stage and controls it. The dialog is a dimmed overlay
 * over the whole stage plus a centred panel. The panel holds a title, four coloured option buttons
 * with warning labels beside them, a status label and a close button. The constructor lays
 * everything out once and adds it hidden to the stage. show() reads the current login mode from
 * Tools, picks which buttons and labels are visible, nudges some into place on the first call,
 * then reveals the group on top. Each option button passes the click to its public callback field,
 * or just closes the modal when that field is null.
 */
package com.lordalin.tute.screens.modals;

import com.badlogic.gdx.graphics.Color;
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
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.lordalin.tute.enums.LoginMode;
import com.lordalin.tute.model.Profile;
import com.lordalin.tute.ui.OverlayerActor;
import com.lordalin.tute.utils.AssetsHandler;
import com.lordalin.tute.utils.Callback;
import com.lordalin.tute.utils.LogUtil;
import com.lordalin.tute.utils.Tools;

public class LoginModal  {
	/**
	 * Root added to the stage; it holds both the overlay and the panel, so hiding or raising it
	 * affects them together.
	 */
	private Group mModalGroup;
	/**
	 * Panel group whose children are positioned in its local coordinates, with y measured up from
	 * its bottom edge.
	 */
	private Group mModal;
	private Stage mStage;
	private TextButton mFacebookButton;
	private Label mLabelFacebook;
	private TextButton mEmailButton;
	private Label mLabelEmail;
	private Label mLabelTitle;
	private TextButton mGuestButton;
	private Label mLabelGuest;
	private TextButton mLogoutButton;
	private Label mLabelLogout;
	private Label mLabelLoginType;
	/**
	 * Set by the owner; each is invoked with a null argument, and a null field makes its button
	 * close the modal instead.
	 */
	public Callback<Object> facebookCallback, emailCallback, guestCallback, logoutCallback,noConnectionCallback;
	/**
	 * mIsShowing mirrors visibility for isShowing(). updated lets only the first show() apply its
	 * one-time position shifts, which are never undone, so later calls in another mode keep the
	 * offsets from the first one.
	 */
	private boolean mIsShowing, updated;
	
	public LoginModal(Stage pStage){
		mStage = pStage;
		
		// Background
		Image mBkgImage = new Image(AssetsHandler.getInstance().findRegion("modal_bkg"));
		mBkgImage.setScale(1.2f);
		float modalX = mStage.getWidth() / 2 - mBkgImage.getWidth() / 2 ;
		float modalY = mStage.getHeight() / 2 - mBkgImage.getHeight() / 2 ;
		mModal = new Group();
		mModal.setPosition(modalX, modalY);
		// setScale only affects drawing, so the group's size applies the same 1.2 factor by hand
		// to match the scaled background.
		mModal.setWidth(mBkgImage.getWidth() * 1.2f);
		mModal.setHeight(mBkgImage.getHeight() * 1.2f);
		mModal.addActor(mBkgImage);
		
		// Title Label
		Label.LabelStyle lblStyleTitle = new Label.LabelStyle(AssetsHandler.getInstance().findBitmapFont("yanone_b_100"), Color.WHITE);
		mLabelTitle = new Label(Tools.getString("login"), lblStyleTitle);
		mLabelTitle.setFontScale(0.8f);
		mLabelTitle.setAlignment(Align.top, Align.center);
		// Bounds span the whole panel with top alignment, so the negative y puts the text's top 45
		// scaled pixels below the panel top, and the x inset of 15 shifts its centring right.
		mLabelTitle.setBounds(Tools.getScreenPixels(15), -Tools.getScreenPixels(45), mModal.getWidth(), mModal.getHeight());
		mLabelTitle.setWrap(true);
		// Labels here cover the panel's full height, so they are made untouchable to keep them
		// from catching clicks meant for the buttons under them.
		mLabelTitle.setTouchable(Touchable.disabled);
		mModal.addActor(mLabelTitle);
				
		// Facebook Button				
		mFacebookButton = new TextButton(Tools.getString("facebook").toUpperCase(), Tools.getMenuButtonStyle("blue"));
		mFacebookButton.addListener(new ClickListener(){
			@Override
			public void clicked(InputEvent event, float x, float y) {
				// With a null callback the button just dismisses the modal; with a callback set
				// the modal stays open and closing is up to the callback. The other three option
				// buttons follow the same rule.
				if (facebookCallback == null){
					close();
				}else
					facebookCallback.onCallback(null);
			}
		});
					
		// Email Button
		mEmailButton = new TextButton(Tools.getString("email").toUpperCase(), Tools.getMenuButtonStyle("red"));
		mEmailButton.addListener(new ClickListener(){
			@Override
			public void clicked(InputEvent event, float x, float y) {
				if (emailCallback == null){
					close();
				}else
					emailCallback.onCallback(null);
			}
		});
		
		// Guest Button
		mGuestButton = new TextButton(Tools.getString("guest").toUpperCase(), Tools.getMenuButtonStyle("green"));
		mGuestButton.addListener(new ClickListener(){
			@Override
			public void clicked(InputEvent event, float x, float y) {
				if (guestCallback == null){
					close();
				}else
					guestCallback.onCallback(null);
			}
		});
		
		// Logout Button
		mLogoutButton = new TextButton(Tools.getString("logout").toUpperCase(), Tools.getMenuButtonStyle("gray"));
		mLogoutButton.addListener(new ClickListener(){
			@Override
			public void clicked(InputEvent event, float x, float y) {
				if (logoutCallback == null){
					close();
				}else
					logoutCallback.onCallback(null);
			}
		});
		
		
		// Position Buttons and Labels
		mModal.addActor(mFacebookButton);
		// The Facebook button's bottom sits half its height above the panel's middle. The email
		// and guest buttons stack below it, each one button height plus 30 scaled pixels lower.
		mFacebookButton.setPosition(Tools.getScreenPixels(100), 
				mModal.getHeight() / 2 + mFacebookButton.getHeight() / 2);
		
		mModal.addActor(mEmailButton);
		mEmailButton.setPosition(mFacebookButton.getX(),mFacebookButton.getY() - mEmailButton.getHeight() -Tools.getScreenPixels(30));
		
		mModal.addActor(mGuestButton);
		mGuestButton.setPosition(mEmailButton.getX(),mEmailButton.getY() -mGuestButton.getHeight() -Tools.getScreenPixels(30));
		
		mModal.addActor(mLogoutButton);
		// Logout takes the guest button's slot; show() never makes both visible in the same mode.
		mLogoutButton.setPosition(Tools.getScreenPixels(100),mGuestButton.getY());
		mLogoutButton.setVisible(false);
		
		// Facebook Label
		Label.LabelStyle lblStyleText = new Label.LabelStyle(AssetsHandler.getInstance().findBitmapFont("yanone"), new Color(252 / 255f,190 / 255f,0,1));
		mLabelFacebook = new Label(Tools.getString("facebook_login_warning"), lblStyleText);
		mLabelFacebook.setAlignment(Align.center, Align.left);
		// Each warning label starts at its button's right edge and is as tall as the panel, with
		// vertical centring. Its y offset therefore moves the text's centre relative to the panel
		// middle, and its width leaves a right margin of 100 scaled pixels here and 120 for the
		// others.
		mLabelFacebook.setBounds(mFacebookButton.getX() + mFacebookButton.getWidth()	
				, mFacebookButton.getHeight() - Tools.getScreenPixels(10)							
				, mModal.getWidth() - mFacebookButton.getX() - mFacebookButton.getWidth() - Tools.getScreenPixels(100), mModal.getHeight());
		mLabelFacebook.setWrap(true);
		mLabelFacebook.setTouchable(Touchable.disabled);
		mModal.addActor(mLabelFacebook);
		
		// Email Label
		mLabelEmail = new Label(Tools.getString("email_login_warning"), lblStyleText);
		mLabelEmail.setAlignment(Align.center, Align.left);
		mLabelEmail.setBounds(mEmailButton.getX() + mEmailButton.getWidth() 
				, -Tools.getScreenPixels(40)
				, mModal.getWidth() - mEmailButton.getX() - mEmailButton.getWidth() - Tools.getScreenPixels(120), mModal.getHeight());
		mLabelEmail.setWrap(true);
		mLabelEmail.setTouchable(Touchable.disabled);
		mModal.addActor(mLabelEmail);
		
		// Guest Label
		mLabelGuest = new Label(Tools.getString("guest_login_warning"), lblStyleText);
		mLabelGuest.setAlignment(Align.center, Align.left);
		mLabelGuest.setBounds(mGuestButton.getX() + mGuestButton.getWidth() + Tools.getScreenPixels(30) 
				, -mGuestButton.getHeight() - Tools.getScreenPixels(80)
				, mModal.getWidth() - mGuestButton.getX() - mGuestButton.getWidth() - Tools.getScreenPixels(120), mModal.getHeight());
		mLabelGuest.setWrap(true);
		mLabelGuest.setTouchable(Touchable.disabled);
		mModal.addActor(mLabelGuest);
		
		// Logout Label
		mLabelLogout = new Label(Tools.getString("logout_login_warning"), lblStyleText);
		mLabelLogout.setAlignment(Align.center, Align.left);
		mLabelLogout.setBounds(mLogoutButton.getX() + mLogoutButton.getWidth() + Tools.getScreenPixels(30)
				, -mLogoutButton.getHeight() - Tools.getScreenPixels(50)	
				, mModal.getWidth() - mLogoutButton.getX() - mLogoutButton.getWidth() - Tools.getScreenPixels(120), mModal.getHeight());
		mLabelLogout.setWrap(true);
		mLabelLogout.setTouchable(Touchable.disabled);
		mModal.addActor(mLabelLogout);
		
		// Login type Label
		mLabelLoginType = new Label(Tools.getString("no_loggin"), lblStyleText);
		mLabelLoginType.setAlignment(Align.top, Align.center);
		// Status label, hidden in the logged-out modes; show() sets its text for each logged-in
		// mode.
		mLabelLoginType.setBounds(0, -Tools.getScreenPixels(180), mModal.getWidth(), mModal.getHeight());
		mLabelLoginType.setWrap(true);
		mLabelLoginType.setTouchable(Touchable.disabled);
		mModal.addActor(mLabelLoginType);
		
		// Close Button
		ImageButton closeButton = new ImageButton(new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("modal_close")),
				new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("modal_close_over")));
		closeButton.addListener(new ClickListener(){
			@Override
			public void clicked(InputEvent event, float x, float y) {
				close();
			}
		});
		// Places the close button in the top-right corner with its top flush with the panel top.
		closeButton.setPosition(mModal.getWidth() - closeButton.getWidth() / 2 - Tools.getScreenPixels(43), 
				mModal.getHeight() - closeButton.getHeight());
		mModal.addActor(closeButton);
		
		// Black Background
		OverlayerActor overlayerActor = new OverlayerActor(0,0,mStage.getWidth(),mStage.getHeight(),new Color(0,0,0,0.5f));
		// Clicks on the panel land on the panel's own actors, so only taps on the dimmed area
		// outside it reach this listener and dismiss the modal.
		overlayerActor.addListener(new ClickListener(){
			@Override
			public void clicked(InputEvent event, float x, float y) {
				close();
			}
		});
		
		mModalGroup = new Group();
		mModalGroup.addActor(overlayerActor);
		mModalGroup.addActor(mModal);
		mModalGroup.setVisible(false);
		mModalGroup.setName("ingame_modal");
		mStage.addActor(mModalGroup);
	}
	
	public void show(){
		// Every mode sets visibility explicitly for each widget it touches, since an earlier
		// show() may have left another mode's layout.
		LoginMode loginMode = Tools.getLoginMode();
		LogUtil.i(" Login mode is: " + loginMode);
		switch (loginMode) {
		case EMPTY:
		case LOGGED_OUT:
			mLabelFacebook.setVisible(true);
			mFacebookButton.setVisible(true);
			mLabelEmail.setVisible(true);
			mEmailButton.setVisible(true);
			mLabelGuest.setVisible(true);
			mGuestButton.setVisible(true);
			
			mLabelLogout.setVisible(false);
			mLogoutButton.setVisible(false);
			mLabelLoginType.setVisible(false);
			// One-time shifts use instant moveBy actions, applied when the stage next acts: the
			// title drops 10 scaled pixels and the guest label rises 15.
			if (!updated){
				mLabelTitle.addAction(Actions.moveBy(0, -Tools.getScreenPixels(10)));
				mLabelGuest.addAction(Actions.moveBy(0, Tools.getScreenPixels(15)));
			}
			updated = true;
			break;
		case GUEST:
			mLabelFacebook.setVisible(true);
			mFacebookButton.setVisible(true);
			mLabelEmail.setVisible(true);
			mEmailButton.setVisible(true);
			mLabelLoginType.setVisible(true);
			
			mLabelLogout.setVisible(false);
			mLogoutButton.setVisible(false);
			mLabelGuest.setVisible(false);
			mGuestButton.setVisible(false);
			mLabelLoginType.setText(Tools.getString("guest_logged_in"));
			// With the guest row hidden, the Facebook and email rows move down 60 scaled pixels,
			// on the first show() only.
			if (!updated){
				mFacebookButton.addAction(Actions.moveBy(0,-Tools.getScreenPixels(60)));
				mLabelFacebook.addAction(Actions.moveBy(0,-Tools.getScreenPixels(60)));
				mEmailButton.addAction(Actions.moveBy(0,-Tools.getScreenPixels(60)));
				mLabelEmail.addAction(Actions.moveBy(0,-Tools.getScreenPixels(60)));
				updated = true;
			}
			break;
		case GOOGLE_PLAY_SERVICES:
		case EMAIL:
			mLabelFacebook.setVisible(true);
			mFacebookButton.setVisible(true);
			mLabelLogout.setVisible(true);
			mLogoutButton.setVisible(true);
			mLabelEmail.setVisible(false);
			mEmailButton.setVisible(false);
			mLabelGuest.setVisible(false);
			mGuestButton.setVisible(false);
			mLabelLoginType.setVisible(true);
			// Status text is formatted with the profile's emailId; Google Play Services logins use
			// the same text.
			mLabelLoginType.setText(Tools.getString("email_logged_in", Profile.getProfile().emailId));
			if (!updated){
				// On the first show only, the Facebook row drops 140 scaled pixels and the logout
				// row rises (button 50, label 40).
				mFacebookButton.addAction(Actions.moveBy(0,-Tools.getScreenPixels(140)));
				mLabelFacebook.addAction(Actions.moveBy(0,-Tools.getScreenPixels(140)));
				mLogoutButton.addAction(Actions.moveBy(0,Tools.getScreenPixels(50)));
				mLabelLogout.addAction(Actions.moveBy(0,Tools.getScreenPixels(40)));
				updated = true;
			}
			break;
		case FACEBOOK:
			// These status-label changes are applied directly on every Facebook show, re-centring
			// it at y 110 scaled pixels. They persist if a later show() uses another mode.
			mLabelLoginType.setAlignment(Align.center);
			mLabelLoginType.setY(Tools.getScreenPixels(110));
			
			mLabelLogout.setVisible(true);
			mLogoutButton.setVisible(true);
			if (!updated){
				// setY moves the logout row at once, not through an action, raising it 80 scaled
				// pixels.
				mLogoutButton.setY(mLogoutButton.getY() + Tools.getScreenPixels(80));
				mLabelLogout.setY(mLabelLogout.getY() + Tools.getScreenPixels(80));
				updated = true;
			}
			
			mLabelFacebook.setVisible(false);
			mFacebookButton.setVisible(false);
			mLabelEmail.setVisible(false);
			mEmailButton.setVisible(false);
			mLabelGuest.setVisible(false);
			mGuestButton.setVisible(false);
			mLabelLoginType.setVisible(true);
			mLabelLoginType.setText(Tools.getString("facebook_logged_in"));
			break;
		}
		mIsShowing = true;
		mIsShowing = true;
		mModalGroup.setVisible(true);
		// toFront moves the group to the end of the stage's children, so it draws above, and is
		// hit-tested before, actors added after it.
		mModalGroup.toFront();
	}
	
	/**
	 * Only hides the group; widget positions and visibility stay as show() left them.
	 */
	public void close(){
		mIsShowing = false;
		mModalGroup.setVisible(false);
	}

	
	public void dispose() {
	}

	public boolean isShowing() {
		return mIsShowing;
	}
	
	/**
	 * Re-raises the modal above actors added to the stage after it was shown.
	 */
	public void toFront(){
		mModalGroup.toFront();
	}
}
