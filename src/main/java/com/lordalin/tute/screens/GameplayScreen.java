package com.lordalin.tute.screens;

import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.NinePatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.DragListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Timer;
import com.lordalin.tute.enums.ConnectionType;
import com.lordalin.tute.enums.MessageType;
import com.lordalin.tute.enums.Mode;
import com.lordalin.tute.enums.Order;
import com.lordalin.tute.enums.RegionEnum;
import com.lordalin.tute.model.Card;
import com.lordalin.tute.model.Chat;
import com.lordalin.tute.model.Deck;
import com.lordalin.tute.model.GameConfig;
import com.lordalin.tute.model.GameState;
import com.lordalin.tute.model.Match;
import com.lordalin.tute.model.Rank;
import com.lordalin.tute.model.User;
import com.lordalin.tute.model.WebData;
import com.lordalin.tute.screens.modals.GenericModal;
import com.lordalin.tute.screens.modals.IngameModal;
import com.lordalin.tute.screens.modals.LoadingModal;
import com.lordalin.tute.screens.modals.NotificationsBar;
import com.lordalin.tute.screens.modals.UserInfoModal;
import com.lordalin.tute.screens.modals.WaitingModal;
import com.lordalin.tute.ui.RectActor;
import com.lordalin.tute.ui.ScoreLabel;
import com.lordalin.tute.ui.SingleTouchStage;
import com.lordalin.tute.utils.AssetsHandler;
import com.lordalin.tute.utils.Callback;
import com.lordalin.tute.utils.JSONUtils;
import com.lordalin.tute.utils.LogUtil;
import com.lordalin.tute.utils.RankUtils;
import com.lordalin.tute.utils.ScreenManager;
import com.lordalin.tute.utils.Tools;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.Queue;

public class GameplayScreen extends BaseScreen implements InputProcessor {

	private static final int DEALING_WAITING_TIME = 30;

	private static final float MAIN_DELAY = .5f;

	private static final float SCALE_TABLE_CARDS = 0.58f;

	private static final float SCALE_TRIUMPH_CARD = 0.45f;

	private static final float SPEED = 0.4f;

	private static final float TALK_TIME = 3f;

	private static final float TIMER_SCALE = 18.038f;

	private static final Color GRAY_COLOR = new Color(0.63f, 0.63f, 0.63f, 1.0f);

	private int cantPicked;

	private float deltaSum;

	private float deltaSumDealing;

	private int deltaSumLatency;

	protected float deltaSumTimer;

	private boolean mAlphaing;

	private int mAutomaticMoves;

	private int mCardsOK;

	private Image mChatAlertImage;

	private ClickListener mClickTriumphCardListener;

	private Group mCurrentBubble;

	private Timer mDealingTimer;

	private boolean mDisableAllCantes;

	private int mDisconnectedTime;

	private boolean mDoingAutomaticMove;

	private ClickListener mDoubleClick;

	private DragListener mDragCardListener;

	protected boolean mDragStoppedUserCards;

	private boolean mFlippingCard;

	private int mMovingTurn;

	private long mPausedTime;

	private boolean mPickingCardsWinner;

	private boolean mPickingUp;

	private int mRemainingDealingTime;

	private int mRemainingTime;

	protected boolean mRematchCancelled;

	private boolean mSendingMessage;

	private boolean mShowingBubble;

	private boolean mThrowing;

	private int mTimesPaused;

	private Image mTriumphCardImage;

	protected int mUnreadAlerts;

	private boolean mUpdatingDealing;

	private boolean mUpdatingThread;

	private boolean mUserDisconnected;

	private boolean mWaitingCards;

	public ArrayList<Image> tableImageCards;

	protected float xOrigin;

	protected float xStart;

	protected float yOrigin;

	protected float yStart;

	private ArrayList<User> mOriginalUsers = new ArrayList<User>();

	private Stage mStage;

	private SingleTouchStage mHUDStage;

	public Queue<WebData> mSendMessagesQueue;

	public Queue<String> mLocalCardsCache;

	private boolean mWithAds;

	private TextureAtlas.AtlasRegion mDorsoRegion;

	private Match mMatch;

	private int CARDS_WIDTH;

	private int CARDS_HEIGHT;

	private Rank mCurrentRank;

	private GameState mGameState;

	private Group GROUP_USER_CARDS;

	private Group GROUP_OPPONENT_CARDS;

	private Group GROUP_AVATARS;

	private Group GROUP_TABLE;

	private Rectangle mTableRect;

	private Image mDeck;

	private BitmapFont bmpFont;

	private ScoreLabel mLabelDeck;

	private Group GROUP_CHAT;

	private Group GROUP_BUBBLES;

	private NinePatch mNinePatchRightBot;

	private NinePatch mNinePatchLeftBot;

	private NinePatch mNinePatchRightTop;

	private NinePatch mNinePatchLeftTop;

	private RectActor mAdActor;

	private Order mOrder;

	private IngameModal mIngameModal;

	private NotificationsBar mNotificationsBar;

	private GenericModal mGenericModal;

	private UserInfoModal mUserInfoModal;

	private WaitingModal mDisconnectedOppModal;

	private LoadingModal mLoadingModal;

	private Chat mChat;

	public GameplayScreen(ArrayList<User> pUsers, Mode pMode, RegionEnum pRegion,
			boolean pIamHost, GameConfig pGameConfig) {

		for (User user : pUsers) {
			mOriginalUsers.add(user);
		}


		mStage = new SingleTouchStage(Tools.getViewport()) {
			@Override
			public void act(float delta) {
				if (Tools.isMultiplayer(mMatch.mode)) {
					deltaSumTimer += delta;

					if (deltaSumTimer > 1f) {
						processTimer();
						deltaSumTimer = 0f;
					}
				}

				super.act(delta);
			}
		};
		mHUDStage = new SingleTouchStage(Tools.getViewport());
		mSendMessagesQueue = new LinkedList<WebData>();
		mLocalCardsCache = new LinkedList<String>();

		mWithAds = Tools.showAds();

		ScreenManager.getInstance().loadAds();

		mDorsoRegion = AssetsHandler.getInstance().findRegion("dorso");

		Tools.addGameplayBackground(mStage);

		mMatch = new Match();
		mMatch.users = pUsers;
		mMatch.iAmHost = pIamHost;
		mMatch.totalRounds = pGameConfig.rounds;
		mMatch.withTute = pGameConfig.tute;
		mMatch.region = pRegion;
		mMatch.mode = pMode;
		mMatch.cabrero = pGameConfig.cabrero;

		accomodateUsers();

		Deck.getInstance().loadDeck(mMatch);

		TextureRegion reg = Deck.getInstance().cards.get(0).region;

		CARDS_WIDTH = reg.getRegionWidth();
		CARDS_HEIGHT = reg.getRegionHeight();


		mCurrentRank = RankUtils.getRankByPoints(mMatch.getUser().getTotalPoints());


		mGameState = null;

		if (Tools.isRegional(mMatch.mode)) {
			mGameState = GameState.obtain();

			if (mGameState != null) {

				LogUtil.i("Found saved game!");

				mMatch.bazasPlayed = 1;
				mMatch.totalRounds = mGameState.totalRounds;
				mMatch.withTute = mGameState.tute;
				mMatch.cabrero = mGameState.cabrero;

				int i = 0;
				for (User user : mMatch.users) {
					user.parsePickedCardsFromStrings(mGameState.cardsPicked.get(i),
							mMatch);

					if (mGameState.cantesUsers != null) {
						user.cantesPoints = mGameState.cantesUsers.get(i);
					}
					if (mGameState.cantesNoLongerAvailable != null) {
						user.cantesNoLongerAvailable = mGameState.cantesNoLongerAvailable
								.get(i);
					}
					if (mGameState.oneBazaWon != null) {
						user.oneBazaWon = mGameState.oneBazaWon.get(i);
					}

					int tot = 0;

					for (Card c : user.pickedCards) {
						tot += c.getRank().tute;
					}

					user.bazaPoints = tot;

					i++;
				}
			}
		}

		GROUP_USER_CARDS = new Group();
		GROUP_USER_CARDS.setName("user_cards_group");

		GROUP_OPPONENT_CARDS = new Group();
		GROUP_OPPONENT_CARDS.setName("opponent_cards_group");

		GROUP_AVATARS = new Group();
		GROUP_AVATARS.setName("group_avatars");




		Image table = new Image(AssetsHandler.getInstance().findRegion("table"));
		GROUP_TABLE = new Group();
		GROUP_TABLE.addActor(table);
		GROUP_TABLE.setName("group_table");
		GROUP_TABLE.setHeight(table.getHeight());
		GROUP_TABLE.setWidth(table.getWidth());
		GROUP_TABLE.setPosition(
				mStage.getWidth() / 2f - (table.getWidth() / 2f),
				mStage.getHeight() / 2f - (table.getHeight() / 2f)
						+ Tools.getScreenPixels(70f));

		final float minusTable = Tools.getScreenPixels(100f);

		mTableRect = new Rectangle(GROUP_TABLE.getX() + minusTable, GROUP_TABLE.getY()
				+ 2f * minusTable, GROUP_TABLE.getWidth() / 2f - 2f * minusTable,
				GROUP_TABLE.getHeight() - (2f * minusTable));


		mDeck = new Image(new TextureRegion(
				AssetsHandler.getInstance().findRegion("deck")));
		mDeck.setName("deck");
		mDeck.setPosition(-mDeck.getWidth() - Tools.getScreenPixels(50f), GROUP_TABLE
				.getHeight()
				/ 2f - mDeck.getHeight() / 2f - Tools.getScreenPixels(30f));
		bmpFont = AssetsHandler.getInstance().findBitmapFont("yanone");
		bmpFont.getData().markupEnabled = true;
		Label.LabelStyle mLblStyleDeck = new Label.LabelStyle(bmpFont, Color.BLACK);
		mLabelDeck = new ScoreLabel(mLblStyleDeck);
		mLabelDeck.setFontScale(1.7f);
		mLabelDeck.setTouchable(Touchable.disabled);
		mLabelDeck.setWrap(true);
		mLabelDeck.setAlignment(Align.center);
		mLabelDeck.setBounds(
				mDeck.getX() - Tools.getScreenPixels(14f),
				mDeck.getY() + Tools.getScreenPixels(12f), mDeck.getWidth(),
				mDeck.getHeight());

		GROUP_TABLE.addActor(mDeck);
		GROUP_TABLE.addActor(mLabelDeck);

		mLabelDeck.setColor(new Color(1.0f, 1.0f, 1.0f, 0.0f));
		mDeck.setColor(new Color(1.0f, 1.0f, 1.0f, 0.0f));

		if (mMatch.isSingle()) {
			mDeck.addAction(Actions.fadeIn(0f));
			mLabelDeck.addAction(Actions.fadeIn(0f));

		} else {
			mDeck.setVisible(false);
			mLabelDeck.setVisible(false);
		}

		if (mMatch.isPairs()) {

		}

		final Image tableExtra = new Image(
				AssetsHandler.getInstance().findRegion("table_extra"));
		tableExtra.setName("tableExtra");
		tableExtra.setPosition(GROUP_TABLE.getWidth() - Tools.getScreenPixels(18f),
				GROUP_TABLE.getHeight() / 2f + Tools.getScreenPixels(40f));
		GROUP_TABLE.addActor(tableExtra);





		GROUP_CHAT = new Group();

		mStage.addActor(GROUP_TABLE);
		mStage.addActor(GROUP_OPPONENT_CARDS);
		mStage.addActor(GROUP_USER_CARDS);
		mStage.addActor(GROUP_AVATARS);

		createUsersData();

		createMenusData();

		createCantesButtons();

		GROUP_BUBBLES = new Group();
		mStage.addActor(GROUP_BUBBLES);
		mStage.addActor(GROUP_CHAT);


		mNinePatchRightBot = new NinePatch(
				AssetsHandler.getInstance().findRegion("gp_bubble_right"),
				(int) Tools.getScreenPixels(40f), (int) Tools.getScreenPixels(83f),
				(int) Tools.getScreenPixels(30f), (int) Tools.getScreenPixels(140f));

		mNinePatchLeftBot = new NinePatch(
				AssetsHandler.getInstance().findRegion("gp_bubble_left"),
				(int) Tools.getScreenPixels(60f), (int) Tools.getScreenPixels(45f),
				(int) Tools.getScreenPixels(30f), (int) Tools.getScreenPixels(140f));

		mNinePatchRightTop = new NinePatch(
				AssetsHandler.getInstance().findRegion("gp_bubble_right"),
				(int) Tools.getScreenPixels(40f), (int) Tools.getScreenPixels(83f),
				(int) Tools.getScreenPixels(120f), (int) Tools.getScreenPixels(55f));

		mNinePatchLeftTop = new NinePatch(
				AssetsHandler.getInstance().findRegion("gp_bubble_left"),
				(int) Tools.getScreenPixels(83f), (int) Tools.getScreenPixels(40f),
				(int) Tools.getScreenPixels(120f), (int) Tools.getScreenPixels(55f));

		mAdActor = new RectActor(mStage.getWidth(), Tools.getScreenPixels(165f));
		mAdActor.setColor(new Color(0f, 0f, 0f, 1f));
		mAdActor.setPosition(0, mStage.getHeight() - mAdActor.getHeight());
		mStage.addActor(mAdActor);
		mAdActor.setVisible(mWithAds);

		mOrder = Order.RANKSUIT;

		mIngameModal = new IngameModal(mStage);
		mNotificationsBar = new NotificationsBar(mStage);
		mGenericModal = new GenericModal(mStage);
		mUserInfoModal = new UserInfoModal(mStage);

		mDisconnectedOppModal = new WaitingModal(mHUDStage);
		mDisconnectedOppModal.discOppCallback = new Callback<Object>() {
			@Override
			public void onCallback(Object pCallbackValue) {
				LogUtil.i("DISCONNECTED TIME IS OVER");

				disconnectedTimeIsOver();
			}
		};

		mDisconnectedOppModal.setCompleteProgressOppBarCallback();

		mLoadingModal = new LoadingModal(mStage);

		mChat = new Chat(mStage, GROUP_CHAT, mMatch, mNotificationsBar);

		createListeners();
		deal();

		mAdActor.toFront();
	}

	// Rotates the users list until the local user is the first one.
	private void accomodateUsers() {

		String userEmail = mMatch.getUser().profile.emailId;

		while (!mMatch.users.get(0).profile.emailId.equals(userEmail)) {
			Collections.rotate(mMatch.users, 1);
		}
	}

	private void updateBaza() {

		final ArrayList<Card> baza = mMatch.parseBazaFromStrings(mGameState.baza);

		if (!baza.isEmpty()) {
			for (Card c : baza) {
				Deck.getInstance().cards.remove(c);

				Image imageCard = new Image(new TextureRegion(c.region));

				imageCard.setScale(0.6f);

				imageCard.setName(c.toString());
				imageCard.setUserObject(c);

				imageCard.setDrawable(new TextureRegionDrawable(mDorsoRegion));

				imageCard.setPosition(mStage.getWidth() / 2f, mStage.getHeight()
						+ CARDS_HEIGHT);

				GROUP_OPPONENT_CARDS.addActor(imageCard);
			}

			switch (mMatch.users.size()) {
			case 2:
				mMatch.currentTurn = 1;

				doOpponentThrow(baza.get(0), false, true);
				break;
			case 3:
				if (baza.size() == 1) {
					mMatch.currentTurn = 2;

					doOpponentThrow(baza.get(0), false, true);
				} else if (baza.size() == 2) {
					Action throw1 = Actions.run(new Runnable() {
						@Override
						public void run() {
							Image imageCard = (Image) GROUP_OPPONENT_CARDS
									.findActor(baza.get(0).toString());

							imageCard.setPosition(mStage.getWidth() + CARDS_WIDTH,
									mStage.getHeight() / 2f);

							mMatch.currentTurn = 1;

							doOpponentThrow(baza.get(0), false, true);
						}
					});

					Action throw2 = Actions.run(new Runnable() {
						@Override
						public void run() {
							mMatch.currentTurn = 2;

							doOpponentThrow(baza.get(1), false, true);
						}
					});
					mStage.addAction(Actions.sequence(throw1, Actions.delay(1.0f),
							throw2));
				}
				break;
			case 4:
				if (baza.size() == 1) {
					Image imageCard = (Image) GROUP_OPPONENT_CARDS.findActor(baza
							.get(0).toString());

					imageCard.setPosition(-CARDS_WIDTH, mStage.getHeight() / 2f);

					mMatch.currentTurn = 3;

					doOpponentThrow(baza.get(0), false, true);
				} else if (baza.size() == 2) {
					Action throw1 = Actions.run(new Runnable() {
						@Override
						public void run() {
							mMatch.currentTurn = 2;

							doOpponentThrow(baza.get(0), false, true);
						}
					});

					Action throw2 = Actions.run(new Runnable() {
						@Override
						public void run() {
							Image imageCard = (Image) GROUP_OPPONENT_CARDS
									.findActor(baza.get(1).toString());

							imageCard.setPosition(-CARDS_WIDTH, mStage.getHeight() / 2f);

							mMatch.currentTurn = 3;

							doOpponentThrow(baza.get(1), false, true);
						}
					});

					mStage.addAction(Actions.sequence(throw1, Actions.delay(1.0f),
							throw2));
				} else if (baza.size() == 3) {

					Action throw1 = Actions.run(new Runnable() {
						@Override
						public void run() {
							Image imageCard = (Image) GROUP_OPPONENT_CARDS
									.findActor(baza.get(0).toString());

							imageCard.setPosition(mStage.getWidth() + CARDS_WIDTH,
									mStage.getHeight() / 2f);

							mMatch.currentTurn = 1;

							doOpponentThrow(baza.get(0), false, true);
						}
					});

					Action throw2 = Actions.run(new Runnable() {
						@Override
						public void run() {
							mMatch.currentTurn = 2;

							doOpponentThrow(baza.get(1), false, true);
						}
					});

					Action throw3 = Actions.run(new Runnable() {
						@Override
						public void run() {
							Image imageCard = (Image) GROUP_OPPONENT_CARDS
									.findActor(baza.get(2).toString());

							imageCard.setPosition(-CARDS_WIDTH, mStage.getHeight() / 2f);

							mMatch.currentTurn = 3;

							doOpponentThrow(baza.get(2), false, true);
						}
					});

					mStage.addAction(Actions.sequence(throw1, Actions.delay(1.0f),
							throw2, Actions.delay(1.0f), throw3));
				}
				break;

			default:
				break;
			}

		}
	}

	protected void disconnectedTimeIsOver() {
		mDisconnectedOppModal.close();

		LogUtil.i("Opponent never came back. You won.");

		WebData json = JSONUtils.getObject(MessageType.CONNECTION,
				ConnectionType.ENDED_LOST.toString());
		sendMessage(json, getOpponentKeys());

		mMatch.opponentAbandoned = true;

		showEndOfMatch();
	}

	private void showBubble(final Group bubble, float delay) {

		if (mShowingBubble && mCurrentBubble != null) {
			mCurrentBubble.clearActions();
			mCurrentBubble.addAction(Actions.fadeOut(0.5f));
		}

		mCurrentBubble = bubble;

		bubble.setColor(new Color(1f, 1f, 1f, 0f));

		mShowingBubble = true;

		Action end = Actions.run(new Runnable() {
			@Override
			public void run() {
				bubble.remove();

				mShowingBubble = false;
			}
		});

		bubble.setOrigin(
bubble.getWidth() / 2F, bubble.getHeight() / 2F);

		bubble.addAction(Actions.sequence(Actions.fadeIn(0.5f), Actions.delay(delay),
				Actions.fadeOut(0.5f), end));

		GROUP_BUBBLES.addActor(bubble);
		GROUP_BUBBLES.toFront();

		GROUP_CHAT.toFront();

		mGenericModal.toFront();
		mAdActor.toFront();
	}

}
