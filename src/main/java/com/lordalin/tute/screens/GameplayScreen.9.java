package com.lordalin.tute.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.actions.SequenceAction;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Timer;
import com.lordalin.tute.enums.CardRank;
import com.lordalin.tute.enums.CardSuit;
import com.lordalin.tute.enums.ConnectionType;
import com.lordalin.tute.enums.MessageType;
import com.lordalin.tute.enums.TuteAction;
import com.lordalin.tute.model.Card;
import com.lordalin.tute.model.Chat;
import com.lordalin.tute.model.Deck;
import com.lordalin.tute.model.GameState;
import com.lordalin.tute.model.Match;
import com.lordalin.tute.model.User;
import com.lordalin.tute.model.WebData;
import com.lordalin.tute.screens.modals.GenericModal;
import com.lordalin.tute.screens.modals.IngameModal;
import com.lordalin.tute.screens.modals.LoadingModal;
import com.lordalin.tute.screens.modals.NotificationsBar;
import com.lordalin.tute.screens.modals.WaitingModal;
import com.lordalin.tute.services.JedisService;
import com.lordalin.tute.utils.Cache;
import com.lordalin.tute.utils.Callback;
import com.lordalin.tute.utils.JSONUtils;
import com.lordalin.tute.utils.LogUtil;
import com.lordalin.tute.utils.ScreenManager;
import com.lordalin.tute.utils.SoundsPlayer;
import com.lordalin.tute.utils.Tools;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;

public class GameplayScreen extends BaseScreen implements InputProcessor {

	private Timer mDealingTimer;
	private ArrayList<User> mOriginalUsers = new ArrayList<User>();
	private float deltaSum;
	private float deltaSumDealing;
	private boolean mUpdatingThread;
	private boolean mSendingMessage;
	private boolean mPickingCardsWinner;
	private boolean mUpdatingDealing;
	private boolean mUserDisconnected;
	private int mDisconnectedTime;
	private int mRemainingTime;
	private int mCardsOK;
	private int cantPicked;
	private boolean mWaitingCards;
	protected boolean mRematchCancelled;
	private int mRemainingDealingTime;
	protected int mUnreadAlerts;

	public Queue<WebData> mSendMessagesQueue;
	public Queue<String> mLocalCardsCache;

	private Stage mStage;
	private boolean mWithAds;
	private Match mMatch;

	private int CARDS_WIDTH;
	private int CARDS_HEIGHT;
	private GameState mGameState;
	private Group GROUP_TABLE;

	private IngameModal mIngameModal;
	private NotificationsBar mNotificationsBar;
	private GenericModal mGenericModal;
	private WaitingModal mDisconnectedOppModal;
	private LoadingModal mLoadingModal;
	private Chat mChat;

	private float setYDataThirdPosition(int pos) {
		float initY;
		initY = mStage.getHeight() + CARDS_HEIGHT / 2
				- Tools.getScreenPixels(100);

		if (mWithAds) {
			initY -= Tools.getScreenPixels(70);
		}
		return initY;
	}

	private float setYDataFourthPosition(int pos) {
		float initY;
		initY = setYDataSecondPosition(pos) + CARDS_WIDTH
				- Tools.getScreenPixels(100);
		if (mMatch.getUser(3).cards.size() < 6) {
			initY -= Tools.getScreenPixels(10);
		}
		return initY;
	}

	private float setXDataFirstPosition(int pos) {
		float cardWidth = Tools.getScreenPixels(CARDS_WIDTH) / 2;
		if (Tools.isMedDensity()) {
			cardWidth += Tools.getScreenPixels(70);
		}
		if (!Tools.keepAspectRatio()) {
			cardWidth -= Tools.getScreenPixels(20);
		}
		float extra = Tools.getScreenPixels(45);
		if (mMatch.isThreesome() && mMatch.getUser().cards.size() > 10) {
			extra = Tools.getScreenPixels(70);
		}
		float initX = this.GROUP_TABLE.getX() + (cardWidth - extra) * pos
				- Tools.getScreenPixels(105);
		if (!Tools.isHighDensity()) {
			initX += Tools.getScreenPixels(70);

		}
		if (!Tools.keepAspectRatio()) {
			initX += Tools.getScreenPixels(80);
		}

		if (mMatch.getUser().cards.size() > 10) {
			initX -= Tools.getScreenPixels(50);
		} else if (mMatch.getUser().cards.size() > 8) {
			initX -= Tools.getScreenPixels(60);
		} else if (mMatch.getUser().cards.size() > 6) {
			initX += Tools.getScreenPixels(50);
		} else if (mMatch.getUser().cards.size() > 4) {
			initX += Tools.getScreenPixels(150);
		} else if (mMatch.getUser().cards.size() > 2) {
			initX += Tools.getScreenPixels(250);
		} else {
			initX += Tools.getScreenPixels(400);
		}
		return initX;
	}

	private float setXDataSecondPosition(int pos) {
		float x;
		x = mStage.getWidth() + Tools.getScreenPixels(70);
		return x;
	}

	private float setXDataThirdPosition(int pos) {
		float initX = mStage.getWidth() / 3 + Tools.getScreenPixels(10)
				+ Tools.getScreenPixels(90) * pos;
		User user;
		if (mMatch.isSingle()) {
			user = mMatch.getUser(1);
		} else {
			user = mMatch.getUser(2);
		}
		if (user.cards.size() > 10) {
			initX -= Tools.getScreenPixels(50);
		} else if (user.cards.size() > 8) {
			initX += Tools.getScreenPixels(30);
		} else if (user.cards.size() > 6) {
			initX += Tools.getScreenPixels(100);
		} else if (user.cards.size() > 4) {
			initX += Tools.getScreenPixels(180);
		} else if (user.cards.size() > 2) {
			initX += Tools.getScreenPixels(280);
		} else {
			initX += Tools.getScreenPixels(400);
		}
		return initX;
	}

	protected void sendMessage(final WebData webData, final Array<String> keys) {
		if (keys.size == 0) {
			LogUtil.i("No keys to send messages to...");
			return;
		}
		if (webData != null) {
			try {
				mSendingMessage = true;

				webData.from = mMatch.getUser().profile.emailId;
				switch (mMatch.connectionMode) {
				case REDIS:
					String pipe = "";
					for (String key : keys) {
						pipe += "q[]=rpush/" + key + "/"
								+ URLEncoder.encode(webData.toString(), "UTF-8")
								+ "&";
						LogUtil.i("Sending message: " + webData.toString()
								+ " to " + key);
					}

					JedisService.pipe(pipe, new Callback<String>() {

						@Override
						public void onCallback(String pCallbackValue) {
							LogUtil.i("pipe rpush finished: "
									+ pCallbackValue);
							mSendingMessage = false;
						}
					});
					break;

				case BLUETOOTH:
					mSendingMessage = false;
					Long val = ScreenManager.getBluetooth().sendMessage(
							webData.toString());
					LogUtil.i("Message sent result: " + val);
					break;

				default:
					break;
				}
			} catch (Exception e) {
				LogUtil.e(e);
			}
		}
	}

	private void processMessage(final String value) {

		try {
			WebData wData = WebData.toWebData(value);

			MessageType message = MessageType.valueOf(wData.type);

			switch (message) {
			case GAME:
				processGameMessage(wData);
				break;
			case CARDS:
			case TRIUMPH_CARD:
				mLocalCardsCache.add(value);
				LogUtil.i("Got cards in processing. Cache cards size is: "
						+ mLocalCardsCache.size());
				break;
			case CARDS_OK:
				mCardsOK++;
				LogUtil.i("receivedCards, cardsOK: " + mCardsOK);
				int size = mMatch.getAliveUsers() - 1;
				if (mCardsOK == size) {
					LogUtil.i("Finished waiting cards!");
					mWaitingCards = false;
				}
				break;
			case CHAT:
				processChatMessage(wData);
				break;

			case CONNECTION:
				processConnectionMessage(wData);
				break;

			case UPDATE_LOCAL_PROFILE:
				Tools.updateLocalInfo(wData.value);
			default:
				break;
			}
		} catch (Exception e) {
			LogUtil.e(e);
		}
	}

	private void processGameMessage(final WebData webData) {

		if (mLoadingModal.isShowing()) {
			mLoadingModal.close();
		}

		if (mNotificationsBar.isFixed()) {
			mUserDisconnected = false;
			mNotificationsBar.close();
		}
		final TuteAction action = TuteAction.valueOf(webData.value);

		final Card card = getCardFromString(webData.data);
		try {
			final User user = mMatch.getUser(webData.from);
			boolean bot = Boolean.valueOf(webData.bot);
			if (user.bot && !bot) {
				LogUtil.remark("User " + user.profile.emailId
						+ " is a bot. Ignore his messages");
				return;
			}
		} catch (Exception e) {
		}
		LogUtil.i("Card is: " + card);

		switch (action) {
		case PICK_CARD:
			float delay = 0;
			if (mPickingCardsWinner) {
				delay = 1;
			}
			// Every second pick of a pair ends the picking turn
			Action act = Actions.run(new Runnable() {

				@Override
				public void run() {
					final User user = mMatch.findUser(webData.player);
					if (GameplayScreen.this.cantPicked == 0) {
						LogUtil.i("doPickupCard 1: ");
						GameplayScreen.this.cantPicked++;
						GameplayScreen.this.doPickupCard(card, user, false,
								false);
					} else {
						LogUtil.i("doPickupCard 2: ");
						GameplayScreen.this.doPickupCard(card, user, true,
								false);
						GameplayScreen.this.cantPicked = 0;
					}
				}
			});
			mStage.addAction(Actions.sequence(Actions.delay(delay), act));
			break;
		case THROW_CARD:
			doPlayOpponent(action, null, card, false);
			break;
		case FORTIES:
			doPlayOpponent(TuteAction.FORTIES, null, null, false);
			break;
		case TWENTIES:
			doPlayOpponent(TuteAction.TWENTIES, null, null, false);
			break;
		case TUTE:
			doPlayOpponent(TuteAction.TUTE, null, null, false);
			break;
		case SWAP_TRIUMPH:
			doPlayOpponent(TuteAction.SWAP_TRIUMPH, null, null, false);
			break;

		default:
			break;
		}
	}

	private void oppDisconnectedDialogDismissed() {

		LogUtil.i("****** oppDisconnectedDialogDismissed ******");

		if (mMatch.checkEndOfMatch()) {
			LogUtil.i("****** end of match dialog is showing. Avoid opponentAbandoned=true");
		}
		mDisconnectedOppModal.cancelProgressAction();
		mDisconnectedOppModal.close();
	}

	private void processConnectionMessage(final WebData webData) {

		ConnectionType connType = ConnectionType.valueOf(webData.value);
		User user;
		switch (connType) {
		case DISCONNECTED:
			if (mDisconnectedOppModal.isShowing() || mIngameModal.isShowing()) {
				LogUtil.i("Disconnected modal already showing. Exit.");
				return;
			}
			break;
		case BOT:
			final User userBot = mMatch.findUser(webData.player);
			LogUtil.i("GOT NEW BOT MESSAGE, bot now is: " + userBot);
			userBot.bot = true;
			updateUserToBot(userBot);
			Gdx.app.postRunnable(new Runnable() {

				@Override
				public void run() {
					mNotificationsBar.show(
							Tools.getString("user_is_bot",
									userBot.profile.getFirstName()), false,
							true);

					if (userBot.equals(mMatch.getCurrentUser())) {
						Action end = Actions.run(new Runnable() {

							@Override
							public void run() {
								LogUtil.i("WARINING MESSAGE");
								Gdx.app.postRunnable(new Runnable() {

									@Override
									public void run() {
										playOpponent();
									}
								});
							}
						});
						mStage.addAction(Actions.sequence(Actions.delay(3),
								end));
					}

				}
			});

			break;
		case HOST:
			for (Iterator<User> iterator = mOriginalUsers.iterator(); iterator
					.hasNext();) {
				User u = iterator.next();
				u.host = false;
			}

			user = mMatch.findUser(webData.player);
			LogUtil.i("GOT NEW HOST MESSAGE, host now is: " + user);
			user.host = true;

			if (user.isUser(mMatch)) {
				mMatch.iAmHost = true;
			}
			break;
		case REMATCH_CANCELLED:
			LogUtil.i("GOT REMATCH CANCELLED MESSAGE");
			if (!Tools.isBluetooth(mMatch.mode)) {
				mRematchCancelled = true;
			}
			break;
		default:
			break;
		}
	}

	private void processChatMessage(final WebData wData) {
		if (mLoadingModal.isShowing()) {
			mLoadingModal.close();
		}
		boolean chatOn = Gdx.app.getPreferences("PREFS_TUTE").getBoolean(
				"prefs_chat", true);
		if (chatOn) {
			SoundsPlayer.getInstance().playSound("message_received");
			User user = mMatch.findUser(wData.from);
			if (!mChat.isShowing()) {
				mUnreadAlerts++;
				updateChatIcon();
			}
			Group bubble = getBubbleGroup(wData.value, user);
			showBubble(bubble, 3);
		} else {
			WebData json;
			json = JSONUtils.getObject(MessageType.CHAT,
					Tools.getString("chat_disabled_opp"));
			this.mSendMessagesQueue.add(json);
		}
	}

	private void checkGameplayMessages(float delta) {

		if (deltaSum >= 0.5f) {
			if (!mUpdatingThread) {
				doCheckGameplayMessages();
			}
			processConnectionInformation();
			deltaSum = 0;
		} else {
			deltaSum += delta;
		}
	}

	private void processConnectionInformation() {
		if (Tools.hasInternetConnection()) {
			if (mRemainingTime > 0 && mDisconnectedTime > 0) {
				mNotificationsBar.close();
				mDisconnectedTime = 0;
			}
		} else {
			if (mRemainingTime > 0) {
				mNotificationsBar.fixedShow(Tools.getString("connection_lost"));
				mNotificationsBar.toFront();
			} else {
				mDisconnectedTime++;
				LogUtil.i("Disconnected time: " + mDisconnectedTime);
			}
		}
	}

	private void startDealingTimer() {
		LogUtil.i("************** startDealingTimer() **************");
		mMatch.matchCoulntStart = false;
		mRemainingDealingTime = 30;

		mDealingTimer = new Timer();
		Timer.Task timerTask = new Timer.Task() {
			@Override
			public void run() {

				LogUtil.i("mRemainingDealingTime: "
						+ mRemainingDealingTime);

				if (mRematchCancelled) {
					showRematchCancelled();
					mDealingTimer.stop();
				} else if (!mWaitingCards) {
					mDealingTimer.clear();
				} else {

					if (mRemainingDealingTime == 0) {
						dealingTimeIsOver();
					}

					mRemainingDealingTime--;
				}

			}
		};
		mDealingTimer.scheduleTask(timerTask, 0, 1);
	}

	protected void dealingTimeIsOver() {

		LogUtil.i("dealingTimeIsOver()");
		mDealingTimer.stop();
		mDealingTimer.clear();

		if (mNotificationsBar.isShowing()) {
			mNotificationsBar.close();
		}

		if (mGenericModal.isShowing() || mDisconnectedOppModal.isShowing()
				|| mIngameModal.isShowing()) {
			LogUtil.i("Modals are showing. Ignore dealing time over.");
			mLoadingModal.close();
			return;
		}
		mMatch.matchCoulntStart = true;

		if (mRematchCancelled) {
			mLoadingModal.close();
			showRematchCancelled();
		} else {

			mIngameModal.toFront();
			if (Tools.hasInternetConnection()) {
				mLoadingModal.close();
				mMatch.userAbandoned = false;
				if (mMatch.isSingle()) {
				}

			} else {
				mMatch.userAbandoned = true;
			}
			mLoadingModal.close();
			showEndOfMatch();
		}

	}

	protected void showRematchCancelled() {
		mLoadingModal.close();
		mGenericModal.positiveCallback = new Callback<Object>() {

			@Override
			public void onCallback(Object pCallbackValue) {
				exitGame();
			}
		};
		mGenericModal.disableClose();
		mGenericModal.negativeCallback = null;
		mGenericModal.show(Tools.getString("modal_rematch_title"),
				Tools.getString("modal_rematch_body", mMatch.getOpponent().profile.getFirstName()),
				Tools.getString("ok"), null);
	}

	private void dealMultiplayerCards() {
		LogUtil.i("dealMultiplayerCards()");

		turnOffTimers();
		mWaitingCards = true;
		mUpdatingDealing = true;
		mLoadingModal.show(Tools.getString("dealing"));
		startDealingTimer();

		if (mMatch.iAmHost) {
			LogUtil.i("User is HOST");
			LogUtil.i("User is dealing...");
			Deck.getInstance().dealCards(mMatch);

			final Array<WebData> objects = new Array<WebData>();

			for (User user : mOriginalUsers) {
				WebData objectCards = getJsonObjectCards(MessageType.CARDS,
						user.cards);
				objectCards.player = user.profile.emailId;
				objects.add(objectCards);
			}
			setTriumphCard();
			WebData triumph = null;
			if (!mMatch.isCabron()) {
				triumph = JSONUtils.getObjectData(MessageType.TRIUMPH_CARD, mMatch.triumphCard.getSuit() + "_"
						+ mMatch.triumphCard.getRank());
			}

			LogUtil.remark("triumph card: " + mMatch.triumphCard);
			LogUtil.remark("Deck: " + Deck.getInstance().cards);

			final WebData objectTriumph = triumph;
			final Array<String> keys = getOpponentKeys();

			if (Tools.isBluetooth(mMatch.mode)) {
				try {
					SequenceAction seq = Actions.sequence(Actions.delay(0.5f));

					for (final WebData webData : objects) {

						Action run;
						run = Actions.run(new Runnable() {

							@Override
							public void run() {
								LogUtil.i("sending cards..");
								sendMessage(webData, keys);
							}
						});
						seq.addAction(run);
						seq.addAction(Actions.delay(0.5f));
					}

					if (objectTriumph != null) {

						Action runFinal = Actions.run(new Runnable() {

							@Override
							public void run() {
								LogUtil.i("sending trimuph..");
								sendMessage(objectTriumph, keys);
							}
						});

						seq.addAction(runFinal);
						mStage.addAction(seq);
					}
				} catch (Exception e) {
					LogUtil.i("Error sending cards over bluetooth: " + e);
				}

			} else {
				JedisService.sendDealingCards(keys, objects, objectTriumph);
			}

			mRemainingDealingTime += 5;
		} else {
			LogUtil.i("User is NOT HOST");
			LogUtil.i("User is NOT dealing.");
		}
	}

	private void setTriumphCard() {
		if (mMatch.isCabron()) {
			mMatch.triumphCard = null;
		} else if (Tools.isValidString(Cache.cards)) {
			String[] split = Cache.cards.split(",");
			String val = split[split.length - 1];
			String[] v = val.split("_");
			Card card = Deck.getInstance().findDeckCard(CardSuit.valueOf(v[0]),
					CardRank.valueOf(v[1]));
			mMatch.triumphCard = card;
			Cache.cards = null;
		} else if (mGameState != null && Tools.isRegional(mMatch.mode)) {
			String[] values = mGameState.triumphCard.split("_");
			Card c = Deck.getInstance().findCard(CardSuit.valueOf(values[1]),
					CardRank.valueOf(values[0]), mMatch);
			int pos = Deck.getInstance().getIndexCard(c);
			try {
				Collections.swap(Deck.getInstance().cards, pos,
						Deck.getInstance().cards.size() - 1);
			} catch (Exception e) {
			}
			mMatch.triumphCard = c;
		} else {
			if (mMatch.isSingle()) {
				mMatch.triumphCard = Deck.getInstance().cards
						.get(Deck.getInstance().cards.size() - 1);
			} else if (mMatch.isThreesome()) {
				mMatch.triumphCard = Deck.getInstance().cards.get(0);
			} else {
				User last = mMatch.getUser(mMatch.users.size() - 1);
				mMatch.triumphCard = last.cards.get(last.cards.size() - 1);
			}
		}
	}

	private Array<String> getOpponentKeys() {
		String key;
		Array<String> keys = new Array<String>();
		for (User user : mOriginalUsers) {
			if (!user.isUser(mMatch) && !user.bot) {
				key = "queue_" + user.profile.emailId;
				keys.add(key);
			}
		}
		return keys;
	}

	private void checkDealingCards(float delta) {

		if (mUpdatingDealing) {
			if (deltaSumDealing >= 0.5f && !mUpdatingThread) {
				deltaSumDealing = 0;
				if (!mMatch.iAmHost) {

					LogUtil.i("Listening to opponent's cards. Cards size is: "
							+ mLocalCardsCache.size());
					int size = mMatch.users.size();
					if (!mMatch.isCabron()) {
						size++;
					}
					if (mLocalCardsCache.size() < size) {
						LogUtil.i("mLocalCardsCache size is: "
								+ mLocalCardsCache.size());
						return;
					}
				} else {
					if (mWaitingCards) {
						return;
					}
				}
				processMultiplayerCards();
			} else {
				deltaSumDealing += delta;
			}
		}
	}

	public WebData getJsonObjectCards(MessageType type, List<Card> cards) {
		String cardsStr = "[";
		for (Card card : cards) {
			cardsStr += card.getSuit() + "_" + card.getRank() + ",";
		}
		cardsStr = cardsStr.substring(0, cardsStr.length() - 1);
		cardsStr += "]";

		WebData object = new WebData();
		object.value = cardsStr;
		object.type = type.toString();

		return object;
	}
}
