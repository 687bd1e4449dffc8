package com.lordalin.tute.screens;

import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.NinePatch;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.lordalin.tute.model.Chat;
import com.lordalin.tute.model.Match;
import com.lordalin.tute.model.User;
import com.lordalin.tute.screens.modals.IngameModal;
import com.lordalin.tute.utils.AssetsHandler;
import com.lordalin.tute.utils.ListenersUtil;
import com.lordalin.tute.utils.SoundsPlayer;
import com.lordalin.tute.utils.Tools;

public class GameplayScreen extends BaseScreen implements InputProcessor {
	private Stage mStage;
	private Group GROUP_AVATARS;
	private BitmapFont bmpFont;
	private Match mMatch;
	private Chat mChat;
	protected int mUnreadAlerts;
	private Image mChatAlertImage;
	private NinePatch mNinePatchRightBot;
	private NinePatch mNinePatchLeftBot;
	private NinePatch mNinePatchRightTop;
	private NinePatch mNinePatchLeftTop;

	private IngameModal mIngameModal;

	private Group getBubbleGroup(String msg, User owner) {
		// Add bubble to chat
		if (owner.isUser(mMatch) || mMatch.isUserPartner(owner)) {
			// Comes from the user or his teammate
			mChat.addUserBubble(msg, owner);
		} else {
			// Comes from the oponents
			mChat.addOpponentBubble(msg, owner);
		}

		msg = msg.trim();

		// Get user Groups
		Group groupOne = GROUP_AVATARS.findActor("groupUserBox");
		Group oppOne = GROUP_AVATARS.findActor("oppOne");
		Group oppTwo = GROUP_AVATARS.findActor("oppTwo");
		Group oppThree = GROUP_AVATARS.findActor("oppThree");

		NinePatch patch = null;
		float x = 0;
		float y = 0;
		float marginRight = 0;
		float marginEmoticon = 0;

		// Get user position
		int pos = mMatch.getUserPosition(owner);

		// Update values depending on its position
		switch (pos) {
		case 0:
			// User
			patch = mNinePatchLeftBot;
			marginEmoticon = Tools.getScreenPixels(10);
			break;
		case 1:
			// Oponent number 1
			marginEmoticon = -Tools.getScreenPixels(20);

			if (mMatch.isSingle()) {
				patch = mNinePatchRightTop;
			} else {
				patch = mNinePatchRightBot;
			}

			marginRight = Tools.getScreenPixels(23.0F);
			break;
		case 2:
			// Only in threesome matches: User
			if (mMatch.isThreesome()) {
				patch = mNinePatchLeftTop;
				marginEmoticon = Tools.getScreenPixels(10);
			} else {
				// Oponent number 2
				patch = mNinePatchRightTop;
				marginEmoticon = -Tools.getScreenPixels(20);
				marginRight = Tools.getScreenPixels(23.0F);
			}

			break;
		case 3:
			// Oponent number 3
			marginEmoticon = Tools.getScreenPixels(10);
			patch = mNinePatchLeftTop;
			break;
		}

		Image imageBubble = new Image(new NinePatchDrawable(patch));

		// Measure the wrapped text
		GlyphLayout tBounds = new GlyphLayout();
		tBounds.setText(bmpFont, msg,
				new Color(0.74509805F, 0.3254902F, 0.24313726F, 1.0F),
				Tools.getScreenPixels(400.0F), Align.center, true);

		float bubWidth = Tools.getScreenPixels(60.0F);

		// Calculate the overall group height
		float height = Math.max(
				tBounds.height + Tools.getScreenPixels(130.0F),
				Tools.getScreenPixels(200.0F));

		Label.LabelStyle style = new Label.LabelStyle(bmpFont, new Color(0.74509805F,
				0.3254902F, 0.24313726F, 1.0F));
		Label msgLabel = new Label(msg, style);
		msgLabel.setAlignment(Align.center, Align.left);
		msgLabel.setWrap(true);
		msgLabel.setSize(tBounds.width, height);
		imageBubble.setSize(tBounds.width + bubWidth * 2, height);
		msgLabel.setPosition(imageBubble.getX() + bubWidth
				+ Tools.getScreenPixels(5.0F) - marginRight, Tools
				.getScreenPixels(15.0F));

		Group bubbleGroup = new Group();
		bubbleGroup.setSize(imageBubble.getWidth(), imageBubble.getHeight());
		bubbleGroup.addActor(imageBubble);
		bubbleGroup.addActor(msgLabel);

		// Place the bubble next to its owner
		switch (pos) {
		case 0:
			// User
			x = groupOne.getX() + groupOne.getWidth()
					- Tools.getScreenPixels(50.0F);
			y = groupOne.getY() + groupOne.getHeight()
					- Tools.getScreenPixels(130.0F);
			break;
		case 1:
			// Oponent number 1
			if (mMatch.isSingle()) {
				// In single matches needs to be placed near the top
				// partner
				x = oppTwo.getX() - bubbleGroup.getWidth();
				y = oppTwo.getY() - bubbleGroup.getHeight()
						+ Tools.getScreenPixels(180.0F);
			} else {
				x = oppOne.getX() - bubbleGroup.getWidth();
				y = oppOne.getY();
			}

			break;
		case 2:
			// [Threesomes only] User in his match
			if (mMatch.isThreesome()) {
				x = oppTwo.getX() + oppTwo.getWidth();
			} else {
				// Oponent number 2
				x = oppTwo.getX() - bubbleGroup.getWidth();
			}

			y = oppTwo.getY() - bubbleGroup.getHeight()
					+ Tools.getScreenPixels(190.0F);
			break;
		case 3:
			// Oponent number 3
			x = oppThree.getX() + groupOne.getWidth()
					- Tools.getScreenPixels(50.0F);
			y = oppThree.getY() - bubbleGroup.getHeight()
					+ Tools.getScreenPixels(190.0F);
			break;
		}

		// Check if it's an emoticon
		if (Tools.isEmoticon(msg)) {
			Image emoticonImage = new Image(AssetsHandler.getInstance()
					.findRegion("emoticon_" + msg.toLowerCase()));
			msgLabel.setText("");
			emoticonImage.setPosition(bubbleGroup.getWidth() / 2
					- emoticonImage.getWidth() / 2 + marginEmoticon,
					bubbleGroup.getHeight() / 2 - emoticonImage.getHeight() / 2
							+ Tools.getScreenPixels(10.0F));
			bubbleGroup.addActor(emoticonImage);
		}

		// Set group position
		bubbleGroup.setPosition(x, y);

		return bubbleGroup;
	}

	private void createMenusData() {
		float scale = 1.3F;

		ImageButton exitBtn = new ImageButton(new TextureRegionDrawable(
				AssetsHandler.getInstance().findRegion("btn_exit")),
				new TextureRegionDrawable(AssetsHandler.getInstance()
						.findRegion("btn_exit_over")));

		exitBtn.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				showExitDialog();
			}
		});

		exitBtn.setTransform(true);
		exitBtn.setScale(scale);
		exitBtn.setPosition(
				mStage.getWidth() - exitBtn.getWidth() * exitBtn.getScaleX()
						- Tools.getScreenPixels(10.0F),
				Tools.getScreenPixels(10.0F));
		GROUP_AVATARS.addActor(exitBtn);

		ImageButton chatBtn = new ImageButton(new TextureRegionDrawable(
				AssetsHandler.getInstance().findRegion("btn_chat")),
				new TextureRegionDrawable(AssetsHandler.getInstance()
						.findRegion("btn_chat_over")));
		chatBtn.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				if (!mIngameModal.isShowing()) {
					Tools.playGenericClick();

					// Reset chat icon
					mUnreadAlerts = 0;
					updateChatIcon();

					// Open chat
					mChat.show();
				}
			}
		});
		chatBtn.setTransform(true);
		chatBtn.setScale(scale);
		chatBtn.setPosition(
				exitBtn.getX() - chatBtn.getWidth() * exitBtn.getScaleX()
						- Tools.getScreenPixels(10.0F), exitBtn.getY());
		GROUP_AVATARS.addActor(chatBtn);

		mChatAlertImage = new Image(new TextureRegionDrawable(AssetsHandler
				.getInstance().findRegion("btn_chat_alert")));
		mChatAlertImage.setPosition(chatBtn.getX(), chatBtn.getY());
		mChatAlertImage.setVisible(false);
		mChatAlertImage.setTouchable(Touchable.disabled);
		mChatAlertImage.setScale(scale);
		GROUP_AVATARS.addActor(mChatAlertImage);

		SoundsPlayer.SoundsState soundsState = SoundsPlayer.getInstance().getState();
		final String soundsStateRegion = "btn_sound_"
				+ soundsState.toString().toLowerCase();

		ImageButton soundButton = new ImageButton(new TextureRegionDrawable(
				AssetsHandler.getInstance().findRegion(soundsStateRegion)),
				new TextureRegionDrawable(AssetsHandler.getInstance()
						.findRegion(soundsStateRegion + "_over")));
		soundButton
				.addListener(ListenersUtil.getGameplaySoundsListener("btn_sound_"));
		soundButton.setTransform(true);
		soundButton.setScale(scale);
		soundButton.setPosition(
				chatBtn.getX() - soundButton.getWidth() * exitBtn.getScaleX()
						- Tools.getScreenPixels(10.0F), exitBtn.getY());
		GROUP_AVATARS.addActor(soundButton);

	}
	
	protected void updateChatIcon() {
		mChatAlertImage.setVisible(mUnreadAlerts > 0);
	}
}
