package com.lordalin.tute.screens;

import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Intersector;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.DragListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Array;
import com.lordalin.tute.enums.CardSuit;
import com.lordalin.tute.enums.MessageType;
import com.lordalin.tute.enums.TuteAction;
import com.lordalin.tute.model.CPU;
import com.lordalin.tute.model.Card;
import com.lordalin.tute.model.Deck;
import com.lordalin.tute.model.Match;
import com.lordalin.tute.model.User;
import com.lordalin.tute.model.WebData;
import com.lordalin.tute.screens.modals.GenericModal;
import com.lordalin.tute.ui.FlipActor;
import com.lordalin.tute.ui.ScoreLabel;
import com.lordalin.tute.utils.Callback;
import com.lordalin.tute.utils.JSONUtils;
import com.lordalin.tute.utils.LogUtil;
import com.lordalin.tute.utils.ScreenManager;
import com.lordalin.tute.utils.SoundsPlayer;
import com.lordalin.tute.utils.Tools;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Queue;

public class GameplayScreen extends BaseScreen implements InputProcessor {

	private boolean mAlphaing;
	private static final Color GRAY_COLOR = new Color(0.63f, 0.63f,
			0.63f, 1);
	private boolean mFlippingCard;
	private boolean mPickingUp;
	private int mRemainingTime;
	private boolean mThrowing;
	private Image mTriumphCardImage;
	public ArrayList<Image> tableImageCards;
	private Stage mStage;
	public Queue<WebData> mSendMessagesQueue;
	private DragListener mDragCardListener;
	private ClickListener mDoubleClick;
	// First Dorso Region
	private TextureAtlas.AtlasRegion mDorsoRegion;
	// Model
	private Match mMatch;
	private int CARDS_WIDTH, CARDS_HEIGHT;
	// Groups
	private Group GROUP_USER_CARDS, GROUP_OPPONENT_CARDS, GROUP_TABLE;
	// Extras
	private Rectangle mTableRect;
	private Image mDeck;
	private ScoreLabel mLabelDeck;
	private GenericModal mGenericModal;

	private Action getActionMovePickTableCards() {
		int pos = mMatch.getUserPosition(mMatch.handWinner);
		float x = 0, y = 0;
		if (mMatch.isPairs() || mMatch.isThreesome()) {
			switch (pos) {
			case 0:
				x = mStage.getWidth() / 2;
				y = (-CARDS_HEIGHT) - Tools.getScreenPixels(200);
				break;
			case 1:
				x = (mStage.getWidth()) + Tools.getScreenPixels(400);
				y = ((mStage.getHeight() / 2) - (CARDS_HEIGHT / 2))
						+ Tools.getScreenPixels(100);
				break;
			case 2:
				x = mStage.getWidth() / 2;
				y = (mStage.getHeight()) + Tools.getScreenPixels(400);
				break;
			case 3:
				x = (-CARDS_HEIGHT) - Tools.getScreenPixels(400);
				y = ((mStage.getHeight() / 2) - (CARDS_HEIGHT / 2))
						+ Tools.getScreenPixels(250);
				break;
			default:
				break;
			}
		} else {
			x = mStage.getWidth() / 2;
			switch (pos) {
			case 0:
				y = (-CARDS_HEIGHT) - Tools.getScreenPixels(200);
				break;
			case 1:
				y = (mStage.getHeight()) + Tools.getScreenPixels(400);
				break;
			default:
				break;
			}
		}
		return Actions.moveTo(x, y, 0.6f);
	}

	protected void playOpponent() {
		boolean isBot = mMatch
				.isSimulatedMultiplayerCurrentUser(mMatch.mode);
		// LOOKS FOR BOT ACTIONS IF GAME IS SIMULATED MULTIPLAYER ONLY IF IM THE HOST!!
		if (!Tools.isMultiplayer(mMatch.mode)
				|| isBot && (!isBot || (isBot && mMatch.iAmHost))) {
			LogUtil.i("playOpponent()");
			Action end = Actions.run(new Runnable() {

				@Override
				public void run() {
					boolean send = mMatch
							.isSimulatedMultiplayerCurrentUser(mMatch.mode);
					CPU opponent = (CPU) mMatch.getCurrentUser();
					if (opponent.canSwapTriumph(mMatch))
						doPlayOpponent(TuteAction.SWAP_TRIUMPH, null, null,
								send);
					else if (opponent.hasTute(mMatch))
						// Look first for tutes
						doPlayOpponent(TuteAction.TUTE, null, null, send);
					else if (opponent.hasForties(mMatch) && !opponent.talked)
						// Look for forties
						doPlayOpponent(TuteAction.FORTIES, null, null, send);
					else if (opponent.countTwenties(mMatch) > 0
							&& !opponent.talked)
						// Look for twenties
						doPlayOpponent(TuteAction.TWENTIES, null, null, send);
					else {
						Card card = opponent.throwCard(mMatch);
						doPlayOpponent(TuteAction.THROW_CARD, null, card, send);
					}

				}
			});
			mStage.addAction(Actions.sequence(Actions.delay(1), end));
		}
	}

	protected void doPlayOpponent(TuteAction pAction, Card pPickedCard,
			Card pThrownCard, boolean send) {
		LogUtil.i("doPlayOpponent()");
		LogUtil.i("Action is: " + pAction);
		User user = mMatch.getCurrentUser();
		mRemainingTime = 30;
		switch (pAction) {
		case PICK_CARD:
			updateTimers();
			break;
		case THROW_CARD:
			user.talked = false;
			doOpponentThrow(pThrownCard, send, false);
			break;
		case FORTIES:
			doUpdateForties(user, send);
			Action end = Actions.run(new Runnable() {

				@Override
				public void run() {
					playOpponent();
				}
			});
			mStage.addAction(Actions.sequence(Actions.delay(1.5f), end));
			break;
		case TWENTIES:
			CardSuit suit = user.getFirstTwenties(mMatch);
			doUpdateTwenties(user, suit, send);
			Action endTwenties = Actions.run(new Runnable() {

				@Override
				public void run() {
					playOpponent();
				}
			});
			mStage.addAction(Actions.sequence(Actions.delay(1.5f), endTwenties));
			break;
		case TUTE:
			doUpdateTute(user, send);
			break;
		case SWAP_TRIUMPH:
			changeTriumphCard(user, send);
			break;
		}

	}

	private void doPickupCard(Card pPickedCard, final User user,
			final boolean doEnd, boolean pSend) {
		updateDeckTotal(1);
		if (doEnd)
			turnOffTimers();
		mPickingUp = true;
		if (pPickedCard == null)
			pPickedCard = Deck.getInstance().cards.remove(0);
		else
			Deck.getInstance().cards.remove(pPickedCard);
		if (Tools.isMultiplayer(mMatch.mode) && pSend) {
			WebData webData = JSONUtils.getObject(MessageType.GAME,
					TuteAction.PICK_CARD.toString());
			webData.data = pPickedCard.getSuit() + "_" + pPickedCard.getRank();
			webData.player = user.profile.emailId;
			if (user.bot)
				webData.bot = "true";
			mSendMessagesQueue.add(webData);
		}
		final boolean isUser = mMatch.isYou(user);
		user.cards.add(pPickedCard);
		LogUtil.i("Added " + pPickedCard + " TO USER '" + user + "'s CARDS");
		final Image imageCard = new Image(new TextureRegion(pPickedCard.region));
		if (!isUser) {
			imageCard.setDrawable(new TextureRegionDrawable(
					new TextureRegion(mDorsoRegion)));
		}
		imageCard.setPosition(GROUP_TABLE.getX() + mDeck.getX(),
				GROUP_TABLE.getY() + mDeck.getY());
		imageCard.setName(pPickedCard.toString());
		imageCard.setScale(0.58f);
		LogUtil.i("isUser: " + isUser);
		float x, y, rotation;
		float scale;
		if (isUser) {
			int pos = 7;
			x = setXDataFirstPosition(pos);
			y = setYDataFirstPosition(pos);
			rotation = getCardRotation(x);
			scale = 1;
		} else {
			x = setXDataThirdPosition(7);
			y = setYDataThirdPosition(7);
			rotation = getOppCardRotationThird(x);
			scale = 0.6f;
		}
		Action move = Actions.moveTo(x, y, 0.4f);
		Action parallel = Actions.parallel(move, Actions.scaleTo(scale, scale,
				0.4f), Actions.rotateTo(rotation, 0.4f));
		imageCard.setUserObject(pPickedCard);

		Action order = Actions.run(new Runnable() {

			@Override
			public void run() {
				postOrderCards();

			}
		});

		Action end = Actions.run(new Runnable() {

			@Override
			public void run() {
				updateCantes();
				mPickingUp = false;
				if (Deck.getInstance().cards.isEmpty()) {
					mDeck.addAction(Actions.fadeOut(0.5f));
					mLabelDeck.addAction(Actions.fadeOut(0.5f));
					mTriumphCardImage.addAction(Actions.alpha(0.7f, 0.5f));
				}
				if (doEnd) {
					updateTimers();
					initTurns();
				}

			}
		});
		imageCard.addAction(Actions.sequence(parallel, order, end));
		if (isUser) {
			GROUP_USER_CARDS.addActor(imageCard);
			imageCard.addListener(mDragCardListener);
			imageCard.addListener(mDoubleClick);

		} else {
			GROUP_OPPONENT_CARDS.addActor(imageCard);
		}
	}

	private void doOpponentThrow(Card pThrownCard, boolean send,
			boolean init) {
		LogUtil.i("pThrownCard: " + pThrownCard);
		Image image = (Image) mStage.getRoot().findActor(
				pThrownCard.toString());
		LogUtil.i("Image: " + image);
		doThrowAction(mMatch.getCurrentUser(), image, send, init);
	}

	protected void flipThrownCard(final Image imCard, final float rotation,
			final float scale) {
		if (!mFlippingCard) {
			mFlippingCard = true;
			imCard.setVisible(false);
			final Card card = (Card) imCard.getUserObject();
			FlipActor flip = new FlipActor(card);
			final FlipActor f = flip;
			Callback<Object> endCallback = new Callback<Object>() {

				@Override
				public void onCallback(Object pCallbackValue) {
					imCard.setDrawable(new TextureRegionDrawable(
							new TextureRegion(card.region)));
					imCard.setVisible(true);
					f.remove();
					SoundsPlayer.getInstance().playSound(
							"card_" + card.getSuit().toString().toLowerCase());
					mFlippingCard = false;
					if (scale == 0.35f) {
						mTriumphCardImage.setVisible(true);
					}
				}
			};
			float extraX, extraY;
			if (rotation == 90) {
				extraX = -Tools.getScreenPixels(129);
				extraY = Tools.getScreenPixels(90);
			} else if (rotation == -90) {
				extraX = Tools.getScreenPixels(130);
				extraY = -Tools.getScreenPixels(90);
			} else if (rotation == 180) {
				extraX = -Tools.getScreenPixels(90);
				extraY = -Tools.getScreenPixels(130);
			} else {
				extraX = Tools.getScreenPixels(70);
				extraY = Tools.getScreenPixels(100);
			}
			flip.rotate(rotation);
			flip.setCallback(endCallback);
			flip.setPosition(imCard.getX() + extraX, imCard.getY() + extraY);
			flip.setScale(scale);
			flip.start();
			mStage.addActor(flip);
			flip.setZIndex(GROUP_TABLE.getZIndex() + 1);
		}

	}

	private Action getActionThrownCardMove() {
		float x = 0;
		float y = 0;

		if (mMatch.isPairs() || mMatch.isThreesome()) {
			switch (mMatch.currentTurn) {
			case 0:
				x = (GROUP_TABLE.getX() + GROUP_TABLE.getWidth() / 2)
						- Tools.getScreenPixels(110);
				y = GROUP_TABLE.getY() + Tools.getScreenPixels(50);
				break;
			case 1:
				x = (GROUP_TABLE.getX() + GROUP_TABLE.getWidth()) - CARDS_WIDTH
						/ 2 + Tools.getScreenPixels(50);
				y = (GROUP_TABLE.getY() + GROUP_TABLE.getHeight() / 2)
						- (CARDS_HEIGHT * 0.58f) / 2 + Tools.getScreenPixels(55);
				break;
			case 2:
				x = (GROUP_TABLE.getX() + GROUP_TABLE.getWidth() / 2)
						+ CARDS_WIDTH / 2 - Tools.getScreenPixels(90);
				y = GROUP_TABLE.getY() + GROUP_TABLE.getHeight()
						- Tools.getScreenPixels(50);
				break;
			case 3:
				x = GROUP_TABLE.getX() + Tools.getScreenPixels(50);
				y = (GROUP_TABLE.getY() + GROUP_TABLE.getHeight() / 2)
						+ Tools.getScreenPixels(100);
				break;
			default:
				break;
			}
		} else {
			switch (mMatch.currentTurn) {
			case 0:
				x = (GROUP_TABLE.getX() + GROUP_TABLE.getWidth() / 2)
						- Tools.getScreenPixels(110);
				y = GROUP_TABLE.getY() + Tools.getScreenPixels(50);
				break;
			case 1:
				x = (GROUP_TABLE.getX() + GROUP_TABLE.getWidth() / 2)
						+ CARDS_WIDTH / 2 - Tools.getScreenPixels(90);
				y = GROUP_TABLE.getY() + GROUP_TABLE.getHeight()
						- Tools.getScreenPixels(50);
				break;
			default:
				break;
			}
		}
		return Actions.moveTo(x, y, 0.4f);
	}

	private void postOrderUserCardsWithoutThrown(Card discardedCard) {
		int pos = 0;
		ArrayList<Card> cards = new ArrayList<Card>();
		for (Card card : mMatch.getUser().cards) {
			if (!card.equals(discardedCard)) {
				cards.add(card);
			}
		}
		for (Card card : cards) {
			Image image = (Image) GROUP_USER_CARDS.findActor(card.toString());
			image.toFront();
			setCardData(mMatch.getUser(), image, pos, 0, 0.4f);
			pos++;
		}

	}

	protected boolean isOverTable(Image actor) {
		Rectangle actorRect = new Rectangle(actor.getX(), actor.getY(),
				actor.getWidth(), actor.getHeight());
		return Intersector.overlaps(mTableRect, actorRect);
	}

	protected void orderNonGrayCards() {
		try {
			Collections.sort(mMatch.getUser().cards,
					Card.getComparator(Card.SortParameter.ALPHA));
		} catch (Exception e) {

		}
	}

	private void postOrderCards() {
		postOrderCards(mMatch.getCurrentUser());
	}

	private void postOrderCards(User pUser) {
		LogUtil.i("postOrderCards()");
		int pos = 0;
		for (Card card : pUser.cards) {
			Image image;
			if (mMatch.isYou(pUser)) {
				image = (Image) GROUP_USER_CARDS.findActor(card.toString());
			} else {
				image = (Image) GROUP_OPPONENT_CARDS.findActor(card.toString());
			}
			if (image != null) {
				image.toFront();
				setCardData(pUser, image, pos, mMatch.getUserPosition(pUser),
						0.4f);
				pos++;
			}
		}

	}

	private void alphaCards() {
		if (mMatch.isSingle() && Deck.getInstance().cards.size() > 0) {
			mAlphaing = false;
		} else {
			mAlphaing = true;
			User user = mMatch.getUser();
			Array<Card> firstSuitCards = user.getFirstSuitCards(mMatch);
			Array<Card> firstSuitBiggerCards = user
					.getFirstSuitBiggerCards(mMatch);
			Array<Card> thiumphSuitCards = user.getTriumphSuitCards(mMatch);
			Array<Card> thiumphSuitBiggerCards = user
					.getTriumphSuitBiggerCards(mMatch);
			LogUtil.i("***** alphaCards() *****");
			LogUtil.i("firstSuitBiggerCards: " + firstSuitBiggerCards);
			LogUtil.i("firstSuitCards: " + firstSuitCards);
			LogUtil.i("thiumphSuitCards: " + thiumphSuitCards);
			LogUtil.i("thiumphSuitBiggerCards: " + thiumphSuitBiggerCards);
			boolean arrastro = mMatch.isArrastro();
			LogUtil.i("arrastro: " + arrastro);
			for (Card card : user.cards) {
				card.alpha = false;
				if (mMatch.baza.isEmpty()) {
					mAlphaing = false;
				} else if (firstSuitBiggerCards.size > 0
						&& (!mMatch.bazaHasTriumph() || arrastro)) {
					if (!firstSuitBiggerCards.contains(card, false))
						doAlphaCard(card);
				}
				// Empate chico o De lo mio poner lo justo
				else if (firstSuitCards.size > 0) {
					if (!firstSuitCards.contains(card, false))
						doAlphaCard(card);
				} else if (thiumphSuitBiggerCards.size > 0) {
					if (!thiumphSuitBiggerCards.contains(card, false))
						doAlphaCard(card);
				} else if (thiumphSuitCards.size > 0
						&& (!mMatch.bazaHasTriumph() || arrastro)) {
					if (!thiumphSuitCards.contains(card, false))
						doAlphaCard(card);
				} else
					mAlphaing = false;
			}
			orderNonGrayCards();
			postOrderCards();
			Action end = Actions.run(new Runnable() {

				@Override
				public void run() {
					mAlphaing = false;

				}
			});
			mStage.addAction(Actions.sequence(Actions.delay(.5f), end));
		}
	}

	private void unAlphaCards() {
		User user = mMatch.getUser();
		for (Card card : user.cards) {
			card.alpha = false;
			Image image = (Image) GROUP_USER_CARDS.findActor(card.toString());
			if (image != null) {
				image.addAction(Actions.color(Color.WHITE, 0.5f));
			}
		}
	}

	private void doAlphaCard(Card card) {
		card.alpha = true;
		Image image = (Image) GROUP_USER_CARDS.findActor(card.toString());
		if (image != null) {
			image.addAction(Actions.color(GRAY_COLOR, 0.5f));
		}
	}

	protected float getCardRotation(float x) {
		float in_min = Tools.getScreenPixels(0);
		float in_max = Tools.getScreenPixels(CARDS_WIDTH * 3);
		float out_min = 10f;
		float out_max = -5f;
		if (Tools.isMedDensity()) {
			out_min = 15;
			out_max = 5;
		}
		return (x - in_min) * (out_max - out_min) / (in_max - in_min) + out_min;
	}

	private float getOppCardRotationSecond(float x) {
		return 90;
	}

	private float getOppCardRotationThird(float x) {
		return 180;
	}

	private float getOppCardRotationFourth(float x) {
		return -90;
	}

	private void swapCard(Card pCardOne, Card pCardTwo) {
		User user = mMatch.getUser();
		try {
			int iCardOne = user.getCardPos(pCardOne);
			int iCardTwo = user.getCardPos(pCardTwo);
			user.cards.set(iCardOne, pCardTwo);
			user.cards.set(iCardTwo, pCardOne);
			Image imgCardTwo = (Image) GROUP_USER_CARDS.findActor(pCardTwo
					.toString());
			setCardData(mMatch.getUser(), imgCardTwo, iCardOne, 0, 0.4f);
		} catch (Exception e) {
			LogUtil.e(e);
		}
	}

	private void deal() {
		mRemainingTime = 30;
		mMatch.changeHandUser();
		mThrowing = false;
		if (Tools.isMultiplayer(mMatch.mode) && mMatch.getAliveUsers() > 1) {
			dealMultiplayerCards();
		} else {
			Deck.getInstance().dealCards(mMatch);
			doDeal();
		}

	}

	private void doDeal() {
		updateAvatars();
		logCards();
		tableImageCards = new ArrayList<Image>();
		if (!Tools.isMultiplayer(mMatch.mode))
			setTriumphCard();
		LogUtil.i("TRIUMPH CARD: " + mMatch.triumphCard);
		if (!mMatch.isCabron())
			createTriumphCard();
		updateCantes();
		orderCards();
		dealCards();
		mLabelDeck.spin(40, Deck.getInstance().cards.size(), 30);
		updateViewPoints();
		checkCabronMessage();
	}

	private void checkCabronMessage() {
		boolean checked = Tools.getPreferenceBool("prefs_cabron_warn", false);
		if (!checked && mMatch.cabrero) {
			Tools.savePreference("prefs_cabron_warn", true);
			if (Tools.isMultiplayer(mMatch.mode)) {
				mGenericModal
						.show(Tools.getString("modal_cabron_warn_title"), Tools
								.getString("modal_cabron_warn_body"), Tools
								.getString("ok"));
			} else {
				mGenericModal.negativeCallback = new Callback<Object>() {

					@Override
					public void onCallback(Object pCallbackValue) {
						mGenericModal.close();
						ScreenManager.getInstance().pushScreen(
								new HelpScreen());
					}
				};
				mGenericModal.show(Tools
						.getString("modal_cabron_warn_title"), Tools
						.getString("modal_cabron_warn_body_help"), Tools
						.getString("cancel"), Tools
						.getString("help"));
			}
		}
	}
}
