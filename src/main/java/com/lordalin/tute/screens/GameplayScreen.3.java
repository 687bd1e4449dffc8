package com.lordalin.tute.screens;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Label.LabelStyle;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.lordalin.tute.enums.Order;
import com.lordalin.tute.model.Match;
import com.lordalin.tute.model.User;
import com.lordalin.tute.screens.modals.UserInfoModal;
import com.lordalin.tute.ui.SpineActor;
import com.lordalin.tute.utils.AssetsHandler;
import com.lordalin.tute.utils.LocalCache;
import com.lordalin.tute.utils.Tools;

public class GameplayScreen extends BaseScreen implements InputProcessor {
	private Stage mStage;
	private boolean mWithAds;
	private Match mMatch;
	private Group GROUP_AVATARS;
	private Group GROUP_TABLE;
	private BitmapFont bmpFont;
	private Order mOrder;
	private UserInfoModal mUserInfoModal;

	/**
	 * Builds the avatar groups of the user and the opponents, with their
	 * timers, names and points, and adds them to GROUP_AVATARS.
	 */
	private void createUsersData() {
		TextureAtlas atlas = (TextureAtlas) AssetsHandler.getInstance().assetManager.get("gfx/"+Tools.getDefFolder()+"gameplay.atlas");
		
		// User lower part
		ImageButton userBox = new ImageButton(new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("avatar_box")), 
				new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("avatar_box_over")));
		userBox.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				showUserModal(mMatch.getUser());
			}
		});
		
		Group groupUserBox	= new Group();
		groupUserBox.setName("groupUserBox");
		groupUserBox.setSize(userBox.getWidth(), userBox.getHeight());
		groupUserBox.setPosition(Tools.getScreenPixels(10), -Tools.getScreenPixels(10));
		
		Image avatarUser = new Image(Tools.getAvatarRegion(mMatch.getUser().profile));
		avatarUser.setSize(Tools.getScreenPixels(170), Tools.getScreenPixels(170));
		avatarUser.setPosition(groupUserBox.getWidth()/2-avatarUser.getWidth()/2-Tools.getScreenPixels(13), groupUserBox.getWidth()-avatarUser.getWidth()-Tools.getScreenPixels(10));
		
		LabelStyle lblStyleName = new LabelStyle(bmpFont, Color.WHITE);;
		
		BitmapFont bmpFontBig = AssetsHandler.getInstance().findBitmapFont("yanone_b_100_stk");
		LabelStyle lblStyleTimer = new LabelStyle(bmpFontBig, Color.WHITE);
		Label labelTimeUser = new Label("", lblStyleTimer);
		labelTimeUser.setName("labelTimeUser0");
		labelTimeUser.setTouchable(Touchable.disabled);
		labelTimeUser.setAlignment(Align.center);
		labelTimeUser.setBounds(avatarUser.getX(), avatarUser.getY()+Tools.getScreenPixels(10), avatarUser.getWidth(), avatarUser.getHeight());
		labelTimeUser.setTouchable(Touchable.disabled);
		labelTimeUser.setVisible(false);
		
		if(mMatch.getUser().profile.hasFacebook())
			Tools.loadFixedSizeFacebookImage(mMatch.getUser().profile, avatarUser, LocalCache.imagesCache);

		groupUserBox.addActor(avatarUser);
		groupUserBox.addActor(userBox);
		groupUserBox.addActor(labelTimeUser);
		String animation = "static-green";
		if(Tools.isMultiplayer(mMatch.mode)) 
			animation = "animation";
		SpineActor timerUser = new SpineActor("gfx/spine/tute-timer.json", animation, 
				Tools.getScreenPixels(1), false, new TextureAtlas[]{atlas});
		timerUser.setName("timerUser");
		timerUser.setEnableMask(true);
		timerUser.setVisible(false);
		timerUser.setPause(true);
		timerUser.setPosition(Tools.getScreenPixels(142), groupUserBox.getHeight()-timerUser.getHeight()-Tools.getScreenPixels(95));
		groupUserBox.addActor(timerUser);
		
		BitmapFont bmpFontReg = AssetsHandler.getInstance().findBitmapFont("yanone_reg");
		LabelStyle lblStylePts = new LabelStyle(bmpFontReg, new Color(245f/255f, 221f/255f, 7f/255f, 1f));
		
		Label labelNameUser = new Label((mMatch.getUser().profile.getFirstName()), lblStyleName);
		labelNameUser.setTouchable(Touchable.disabled);
		labelNameUser.setEllipsis(true);
		labelNameUser.setAlignment(Align.center);
		labelNameUser.setBounds(-Tools.getScreenPixels(10), -Tools.getScreenPixels(41), groupUserBox.getWidth(), groupUserBox.getHeight());
		groupUserBox.addActor(labelNameUser);
		
		Label labelPtsUser = new Label("0", lblStylePts);
		labelPtsUser.setName("labelPtsUser");
		labelPtsUser.setTouchable(Touchable.disabled);
		labelPtsUser.setEllipsis(true);
		labelPtsUser.setAlignment(Align.center);
		labelPtsUser.setFontScale(0.8f);
		labelPtsUser.setBounds(-Tools.getScreenPixels(10), -Tools.getScreenPixels(100), groupUserBox.getWidth(), groupUserBox.getHeight());
		groupUserBox.addActor(labelPtsUser);
		
		GROUP_AVATARS.addActor(groupUserBox);
		
		// Order cards button
		ImageButton btnOrder = new ImageButton(new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("btn_order")), 
				new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("btn_order_over")));
		btnOrder.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				mOrder = Order.getNextOrder(mOrder);
				orderCards();
				postOrderCards();
			}
		});
		btnOrder.setPosition(groupUserBox.getX()+groupUserBox.getWidth()/2-btnOrder.getWidth()/2, groupUserBox.getY()+groupUserBox.getHeight()+Tools.getScreenPixels(20));
		GROUP_AVATARS.addActor(btnOrder);
		
		
		/*********** Opponent #1 data *************/
		ImageButton oppOneBox = new ImageButton(new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("avatar_box")), 
				new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("avatar_box_over")));
		oppOneBox.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				showUserModal(mMatch.getUser(1));
			}
		});

		float sc = 0.85f;
		Group oppOneGroup  = new Group();
		oppOneGroup.setName("oppOne");
		oppOneGroup.setSize(oppOneBox.getWidth()*sc, oppOneBox.getHeight()*sc);
		oppOneGroup.setPosition(mStage.getWidth() - oppOneGroup.getWidth() + Tools.getScreenPixels(15), Tools.getScreenPixels(190));
		
		Image avatarOpp1 = new Image(Tools.getAvatarRegion(mMatch.getUser(1).profile));
		avatarOpp1.setName("avatar_opp_1");
		avatarOpp1.setSize(Tools.getScreenPixels(190), Tools.getScreenPixels(190));
		avatarOpp1.setPosition(oppOneGroup.getWidth()/2-avatarOpp1.getWidth()*(sc)/2 - Tools.getScreenPixels(0), oppOneGroup.getWidth()-avatarOpp1.getWidth()*sc + Tools.getScreenPixels(5));

		Label labelTimeOpp1 = new Label("30", lblStyleTimer);
		labelTimeOpp1.setName("labelTimeUser1");
		labelTimeOpp1.setTouchable(Touchable.disabled);
		labelTimeOpp1.setAlignment(Align.center);
		labelTimeOpp1.setBounds(avatarOpp1.getX(), avatarOpp1.getY()+Tools.getScreenPixels(20), avatarOpp1.getWidth(), avatarOpp1.getHeight());
		labelTimeOpp1.setTouchable(Touchable.disabled);
		labelTimeOpp1.setVisible(false);
		
		if(mMatch.getUser(1).profile.hasFacebook())
			Tools.loadFixedSizeFacebookImage(mMatch.getUser(1).profile, avatarOpp1, LocalCache.imagesCache);
		
		if(!mMatch.getUser(1).isRealUser() || mMatch.getUser(1).bot) oppOneBox.setTouchable(Touchable.disabled);
		
		oppOneGroup.addActor(avatarOpp1);
		oppOneGroup.addActor(oppOneBox);
		oppOneGroup.addActor(labelTimeOpp1);
		oppOneGroup.setScale(sc);
		
		SpineActor timerOppOne = new SpineActor("gfx/spine/tute-timer.json", "static-green", Tools.getScreenPixels(sc), 
				false, new TextureAtlas[]{atlas});
		timerOppOne.setName("timerOppOne");
		timerOppOne.setEnableMask(true);
		timerOppOne.setVisible(false);
		timerOppOne.setPosition(Tools.getScreenPixels(142), groupUserBox.getHeight()-timerUser.getHeight()-Tools.getScreenPixels(95));
		oppOneGroup.addActor(timerOppOne);
		
		Label labelNameOppOne = new Label((mMatch.getUser(1).profile.getFirstName()), lblStyleName);
		labelNameOppOne.setTouchable(Touchable.disabled);
		labelNameOppOne.setName("label_name_opp_1");
		labelNameOppOne.setEllipsis(true);
		labelNameOppOne.setAlignment(Align.center);
		labelNameOppOne.setBounds(Tools.getScreenPixels(45), -Tools.getScreenPixels(19), oppOneGroup.getWidth()-Tools.getScreenPixels(60), oppOneGroup.getHeight());
		oppOneGroup.addActor(labelNameOppOne);
		
		Label labelPtsOppOne = new Label("0", lblStylePts);
		labelPtsOppOne.setName("labelPtsOppOne");
		labelPtsOppOne.setTouchable(Touchable.disabled);
		labelPtsOppOne.setEllipsis(true);
		labelPtsOppOne.setAlignment(Align.center);
		labelPtsOppOne.setFontScale(0.8f);
		labelPtsOppOne.setBounds(Tools.getScreenPixels(15), -Tools.getScreenPixels(75), oppOneGroup.getWidth(), oppOneGroup.getHeight());
		oppOneGroup.addActor(labelPtsOppOne);

		/*********** Opponent #2 data *************/
		ImageButton oppTwoBox = new ImageButton(new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("avatar_box")), 
				new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("avatar_box_over")));

		Group oppTwoGroup  = new Group();
		oppTwoGroup.setName("oppTwo");
		oppTwoGroup.setSize(oppOneGroup.getWidth(), oppOneGroup.getHeight());
		oppTwoGroup.setPosition(GROUP_TABLE.getX()+GROUP_TABLE.getWidth(), mStage.getHeight() - oppTwoGroup.getHeight() - Tools.getScreenPixels(5));
		
		User u2 = null;
		if(mMatch.isSingle()) u2 = mMatch.getUser(1); else u2 = mMatch.getUser(2);
		
		if(!u2.profile.emailId.contains("cpu@tutefree.com") && !u2.bot) {
			final User finalUser = u2;
			oppTwoBox.addListener(new ClickListener() {
				@Override
				public void clicked(InputEvent event, float x, float y) {
					showUserModal(finalUser);
				}
			});
		}
		else oppTwoBox.setTouchable(Touchable.disabled);

		Image avatarOpp2 = new Image(Tools.getAvatarRegion(u2.profile));
		avatarOpp2.setName("avatar_opp_2");
		avatarOpp2.setSize(Tools.getScreenPixels(190), Tools.getScreenPixels(190));
		avatarOpp2.setPosition(oppTwoGroup.getWidth()/2-avatarOpp1.getWidth()*sc/2 - Tools.getScreenPixels(0), oppTwoGroup.getWidth()-avatarOpp1.getWidth()*sc + Tools.getScreenPixels(5));

		Label labelTimeOpp2 = new Label("", lblStyleTimer);
		labelTimeOpp2.setName("labelTimeUser2");
		labelTimeOpp2.setTouchable(Touchable.disabled);
		labelTimeOpp2.setAlignment(Align.center);
		labelTimeOpp2.setBounds(avatarOpp2.getX(), avatarOpp2.getY()+Tools.getScreenPixels(20), avatarOpp2.getWidth(), avatarOpp2.getHeight());
		labelTimeOpp2.setTouchable(Touchable.disabled);
		labelTimeOpp2.setVisible(false);
		
		if(u2.profile.hasFacebook())
			Tools.loadFixedSizeFacebookImage(u2.profile, avatarOpp2, LocalCache.imagesCache);
		
		oppTwoGroup.addActor(avatarOpp2);
		oppTwoGroup.addActor(oppTwoBox);
		oppTwoGroup.addActor(labelTimeOpp2);
		oppTwoGroup.setScale(sc);
		
		SpineActor timerOppTwo = new SpineActor("gfx/spine/tute-timer.json", "static-green", Tools.getScreenPixels(sc), 
				false, new TextureAtlas[]{atlas});
		timerOppTwo.setName("timerOppTwo");
		timerOppTwo.setEnableMask(true);
		timerOppTwo.setVisible(false);
		timerOppTwo.setPosition(Tools.getScreenPixels(142), groupUserBox.getHeight()-timerUser.getHeight()-Tools.getScreenPixels(95));
		oppTwoGroup.addActor(timerOppTwo);
		
		String nameTwo = "";
		if(mMatch.isSingle()) nameTwo = mMatch.getUser(1).profile.getFirstName();
		else nameTwo = mMatch.getUser(2).profile.getFirstName();
		Label labelNameOppTwo = new Label(nameTwo, lblStyleName);
		labelNameOppTwo.setName("label_name_opp_2");
		labelNameOppTwo.setTouchable(Touchable.disabled);
		labelNameOppTwo.setEllipsis(true);
		labelNameOppTwo.setAlignment(Align.center);
		labelNameOppTwo.setBounds(Tools.getScreenPixels(45), -Tools.getScreenPixels(19), oppTwoGroup.getWidth()-Tools.getScreenPixels(60), oppTwoGroup.getHeight());
		oppTwoGroup.addActor(labelNameOppTwo);
		
		Label labelPtsOppTwo = new Label("", lblStylePts);
		labelPtsOppTwo.setName("labelPtsOppTwo");
		labelPtsOppTwo.setTouchable(Touchable.disabled);
		labelPtsOppTwo.setEllipsis(true);
		labelPtsOppTwo.setAlignment(Align.center);
		labelPtsOppTwo.setFontScale(0.8f);
		labelPtsOppTwo.setBounds(Tools.getScreenPixels(15), labelPtsOppOne.getY(), oppTwoGroup.getWidth(), oppTwoGroup.getHeight());
		oppTwoGroup.addActor(labelPtsOppTwo);
		
		/*********** Opponent #3 data *************/
		ImageButton oppThreeBox = new ImageButton(new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("avatar_box")), 
				new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("avatar_box_over")));

		Group oppThreeGroup  = new Group();
		oppThreeGroup.setName("oppThree");
		oppThreeGroup.setSize(oppOneGroup.getWidth(), oppOneGroup.getHeight());
		oppThreeGroup.setPosition(Tools.getScreenPixels(80), mStage.getHeight() - oppThreeGroup.getHeight() - Tools.getScreenPixels(5));
		if(mWithAds) oppThreeGroup.setPosition(oppThreeGroup.getX() + oppOneGroup.getWidth()/2, oppThreeGroup.getY()-oppOneGroup.getHeight()/2 - Tools.getScreenPixels(30));
		
		User u3 = null;
		if(mMatch.isPairs()) u3 = mMatch.getUser(3); else u3 = mMatch.getUser();
        
		if(!u3.profile.emailId.contains("cpu@tutefree.com") && !u3.bot) {
			final User finalUser = u3;
			oppThreeBox.addListener(new ClickListener() {
				@Override
				public void clicked(InputEvent event, float x, float y) {
					showUserModal(finalUser);
				}
			});
		}
		else oppThreeBox.setTouchable(Touchable.disabled);

		Image avatarOpp3 = new Image(Tools.getAvatarRegion(u3.profile));
		avatarOpp3.setName("avatar_opp_3");
		avatarOpp3.setSize(Tools.getScreenPixels(190), Tools.getScreenPixels(190));
		avatarOpp3.setPosition(oppThreeGroup.getWidth()/2-avatarOpp3.getWidth()*(sc)/2 - Tools.getScreenPixels(0), oppThreeGroup.getWidth()-avatarOpp3.getWidth()*sc + Tools.getScreenPixels(5));

		Label labelTimeOpp3 = new Label("", lblStyleTimer);
		labelTimeOpp3.setName("labelTimeUser3");
		labelTimeOpp3.setTouchable(Touchable.disabled);
		labelTimeOpp3.setAlignment(Align.center);
		labelTimeOpp3.setBounds(avatarOpp3.getX(), avatarOpp3.getY()+Tools.getScreenPixels(20), avatarOpp3.getWidth(), avatarOpp3.getHeight());
		labelTimeOpp3.setTouchable(Touchable.disabled);
		labelTimeOpp3.setVisible(false);
		
		if(u3.profile.hasFacebook())
			Tools.loadFixedSizeFacebookImage(u3.profile, avatarOpp3, LocalCache.imagesCache);
		
		oppThreeGroup.addActor(avatarOpp3);
		oppThreeGroup.addActor(oppThreeBox);
		oppThreeGroup.addActor(labelTimeOpp3);
		oppThreeGroup.setScale(sc);
		
		SpineActor timerOppThree = new SpineActor("gfx/spine/tute-timer.json", "static-green", Tools.getScreenPixels(sc), 
				false, new TextureAtlas[]{atlas});
		timerOppThree.setName("timerOppThree");
		timerOppThree.setEnableMask(true);
		timerOppThree.setVisible(false);
		timerOppThree.setPosition(Tools.getScreenPixels(142), groupUserBox.getHeight()-timerUser.getHeight()-Tools.getScreenPixels(95));
		oppThreeGroup.addActor(timerOppThree);

		String nameThree = "";
		if(mMatch.isPairs()) nameThree = mMatch.getUser(3).profile.getFirstName();
		Label labelNameOppThree = new Label(nameThree, lblStyleName);
		labelNameOppThree.setName("label_name_opp_3");
		labelNameOppThree.setTouchable(Touchable.disabled);
		labelNameOppThree.setEllipsis(true);
		labelNameOppThree.setAlignment(Align.center);
		labelNameOppThree.setBounds(Tools.getScreenPixels(45), -Tools.getScreenPixels(19), oppThreeGroup.getWidth()-Tools.getScreenPixels(60), oppThreeGroup.getHeight());
		oppThreeGroup.addActor(labelNameOppThree);
		
		Label labelPtsOppThree = new Label("0", lblStylePts);
		labelPtsOppThree.setName("labelPtsOppThree");
		labelPtsOppThree.setTouchable(Touchable.disabled);
		labelPtsOppThree.setEllipsis(true);
		labelPtsOppThree.setAlignment(Align.center);
		labelPtsOppThree.setFontScale(0.8f);
		labelPtsOppThree.setBounds(Tools.getScreenPixels(15), labelPtsOppOne.getY(), oppThreeGroup.getWidth(), oppThreeGroup.getHeight());
		oppThreeGroup.addActor(labelPtsOppThree);
		
		GROUP_AVATARS.addActor(oppOneGroup);
		GROUP_AVATARS.addActor(oppTwoGroup);
		GROUP_AVATARS.addActor(oppThreeGroup);
		
		if(mWithAds) {
			oppTwoGroup.setPosition(oppTwoGroup.getX()+Tools.getScreenPixels(100), oppTwoGroup.getY()-Tools.getScreenPixels(160));
		}
		
		// Hide the opponent slots not used in single and threesome matches
		if(mMatch.isSingle()) {
			oppOneGroup.setVisible(false);
			oppThreeGroup.setVisible(false);
			oppTwoGroup.setX(oppTwoGroup.getX() + Tools.getScreenPixels(50));
			labelNameOppTwo.setText(mMatch.getUser(1).profile.getFirstName());
		}
		else if(mMatch.isThreesome()) {
			oppThreeGroup.setVisible(false);
			oppTwoGroup.setX(oppThreeGroup.getX() - Tools.getScreenPixels(50));
			oppTwoGroup.setY(oppThreeGroup.getY());
		}
	}
	
	protected void showUserModal(User pUser) {
		if(!pUser.bot) {
			mUserInfoModal.negativeCallback = null;
			mUserInfoModal.positiveCallback = null;
			mUserInfoModal.setMultiplayer(Tools.isMultiplayer(mMatch.mode));
			mUserInfoModal.toFront();
			if(mWithAds) mUserInfoModal.moveDown();
			mUserInfoModal.show(pUser.profile, Tools.getString("ok"));
		}
	}
	
	/**
	 * Sorts the user's cards using the current order
	 */
	protected void orderCards() {
		try {
			mMatch.getUser().orderRegularArray(mOrder);
		} catch (Exception e) {
		}
	}
	
}
