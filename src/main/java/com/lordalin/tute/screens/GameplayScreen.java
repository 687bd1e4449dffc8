/*
 * Runs one match of a trick-taking card game on two libGDX stages: it deals and animates every
 * hand, lets the local player drag or double-tap cards onto the table, and drives computer or
 * remote opponents. A single Match object holds the game state, and each step ends inside a
 * scene2d Action. A throw ends by changing turns, a full trick ends in pickCardsWinner, which
 * either draws new cards, starts the next trick through initTurns, or opens the end-of-round or
 * end-of-match modal. In multiplayer, moves go into mSendMessagesQueue, and render() polls every
 * half second: over REDIS with a pipe request, over BLUETOOTH from a shared queue. A per-second
 * turn counter turns late players into automatic moves or bots. Regional games are saved at each
 * of the user's turns and restored in the constructor through GameState and updateBaza.
 */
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
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.lordalin.tute.utils.ListenersUtil;
import com.lordalin.tute.utils.SoundsPlayer;
import com.badlogic.gdx.scenes.scene2d.ui.Label.LabelStyle;
import com.lordalin.tute.ui.SpineActor;
import com.lordalin.tute.utils.LocalCache;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.lordalin.tute.enums.CardSuit;
import com.lordalin.tute.enums.TuteAction;
import com.lordalin.tute.enums.CardRank;
import com.lordalin.tute.utils.RankingUtils;
import com.badlogic.gdx.math.Intersector;
import com.badlogic.gdx.utils.Array;
import com.lordalin.tute.model.CPU;
import com.lordalin.tute.ui.FlipActor;
import com.badlogic.gdx.scenes.scene2d.actions.SequenceAction;
import com.lordalin.tute.services.JedisService;
import com.lordalin.tute.utils.Cache;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.List;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;
import com.lordalin.tute.model.Profile;

/**
 * Screen that owns the whole match and also receives raw input as the last InputProcessor in the
 * multiplexer. Nearly all mutable state is shared between animation callbacks, network callbacks
 * posted to the render thread and the stage's act loop. The boolean busy flags (mThrowing,
 * mPickingUp, mAlphaing, mFlippingCard, mPickingCardsWinner, mWaitingCards) decide which handlers
 * may run at any moment.
 */
public class GameplayScreen extends BaseScreen implements InputProcessor {

	/**
	 * Seconds the dealing countdown starts from in startDealingTimer. The host adds 5 more after
	 * sending the hands, and a non-host adds 5 when it processes them, so a host normally waits up
	 * to 35 ticks before dealingTimeIsOver fires.
	 */
	private static final int DEALING_WAITING_TIME = 30;

	private static final float MAIN_DELAY = .5f;

	/**
	 * Scale of a card lying on the table. It is also the start scale of a card drawn from the
	 * deck, so the drawn card grows from table size to hand size while it moves.
	 */
	private static final float SCALE_TABLE_CARDS = 0.58f;

	/**
	 * Scale of the triumph card under the deck. A card swapped out of the hand shrinks to this
	 * scale as it moves to the triumph spot.
	 */
	private static final float SCALE_TRIUMPH_CARD = 0.45f;

	/**
	 * Duration in seconds of most card moves: throws, hand re-layouts and draws. The throw's end
	 * runnable, and with it every model change of a throw, fires only after this time.
	 */
	private static final float SPEED = 0.4f;

	/**
	 * Seconds a speech bubble stays fully opaque. showBubble adds a 0.5 second fade on each side,
	 * so a bubble is on screen for 4 seconds in all.
	 */
	private static final float TALK_TIME = 3f;

	/**
	 * Divided by the seconds left to get the Spine timer's time scale. With the usual 30 seconds
	 * the scale is 18.038 / 30 ≈ 0.601. A smaller remaining time would make the ring play faster.
	 */
	private static final float TIMER_SCALE = 18.038f;

	/**
	 * Tint of a card the user may not play, and of the triumph card while it is pressed. The drag,
	 * click and drop handlers compare colours with equals, so the tint doubles as the "not
	 * allowed" flag of an image; changing the value or tinting a card with a close colour changes
	 * that rule.
	 */
	private static final Color GRAY_COLOR = new Color(0.63f, 0.63f, 0.63f, 1.0f);

	/**
	 * Counts remote PICK_CARD messages in pairs: 0 means the next message is the first draw of the
	 * pair, 1 means it is the second, which also ends the draw phase.
	 */
	private int cantPicked;

	/**
	 * Seconds gathered since the last message poll; checkGameplayMessages polls once this reaches
	 * 0.5.
	 */
	private float deltaSum;

	/**
	 * Seconds gathered since the last check of incoming dealt hands; checkDealingCards works on
	 * the same 0.5 second step.
	 */
	private float deltaSumDealing;

	/**
	 * Seconds gathered since the last latency refresh; updateLatency refreshes once it reaches 4.
	 */
	private float deltaSumLatency;

	/**
	 * Seconds gathered in the main stage's act; processTimer runs once this passes 1 and the sum
	 * is then reset to zero.
	 */
	protected float deltaSumTimer;

	/**
	 * True while alphaCards is graying forbidden cards; it blocks drags and throws for the 0.5
	 * seconds the tint takes.
	 */
	private boolean mAlphaing;

	/**
	 * Consecutive turns the game has played for the user. It is reset by any manual drop or double
	 * tap; the 4th brings a warning and the 5th in a two-player match ends it as abandoned.
	 */
	private int mAutomaticMoves;

	/**
	 * Number of CARDS_OK acknowledgements the host has received for the current deal; it is reset
	 * in newRound.
	 */
	private int mCardsOK;

	private Image mChatAlertImage;

	/**
	 * Listener put on the triumph card image: a press greys it, a click asks for a triumph swap.
	 */
	private ClickListener mClickTriumphCardListener;

	/**
	 * Bubble now on screen; showBubble fades it out when a new bubble arrives before it has ended.
	 */
	private Group mCurrentBubble;

	/**
	 * libGDX Timer that ticks once a second during a multiplayer deal; see startDealingTimer.
	 */
	private Timer mDealingTimer;

	/**
	 * Set after any cante (twenties, forties or tute) so updateCantes disables every button for
	 * the rest of that turn. changeTurns clears it.
	 */
	private boolean mDisableAllCantes;

	/**
	 * Counts half-second polls made while offline after the turn time ran out. timeOver treats
	 * more than 10 such polls, about 5 seconds, as the local user's own disconnection.
	 */
	private int mDisconnectedTime;

	/**
	 * True from the moment doAutomaticMove starts a throw until the throw ends. While set, a drop
	 * in dragStopped only snaps the card back.
	 */
	private boolean mDoingAutomaticMove;

	/**
	 * Click listener on each user card; a double tap throws the card.
	 */
	private ClickListener mDoubleClick;

	/**
	 * Drag listener on each user card: it moves, fans and reorders the card and throws it when it
	 * is dropped over the table.
	 */
	private DragListener mDragCardListener;

	/**
	 * Set when a drag ends so the click event libGDX sends after that touch-up is ignored by
	 * mDoubleClick.
	 */
	protected boolean mDragStoppedUserCards;

	/**
	 * True while a FlipActor reveal is playing; only one flip runs at a time and drags and throws
	 * wait for it.
	 */
	private boolean mFlippingCard;

	/**
	 * Index of who starts the next round. In multiplayer it indexes mOriginalUsers; offline it is
	 * used directly as the seat. showEndOfRound advances it modulo the number of players.
	 */
	private int mMovingTurn;

	/**
	 * Wall-clock milliseconds at pause(); resume() subtracts it to charge the time spent away to
	 * the turn timer.
	 */
	private long mPausedTime;

	/**
	 * True from the start of pickCardsWinner until its delayed end runnable, which blocks the turn
	 * timer, message polling delays and automatic moves.
	 */
	private boolean mPickingCardsWinner;

	/**
	 * True while a drawn card is flying from the deck to a hand.
	 */
	private boolean mPickingUp;

	/**
	 * Seconds left in the dealing countdown; it goes negative only after dealingTimeIsOver has
	 * stopped the timer.
	 */
	private int mRemainingDealingTime;

	/**
	 * Seconds left for the current turn. Many places reset it to 30; processTimer lowers it by 1
	 * each second and keeps going below zero so timeOver can measure how late a player is.
	 */
	private int mRemainingTime;

	/**
	 * Set when a peer says it will not rematch; the end-of-match rematch button and the dealing
	 * timer then show the cancellation modal.
	 */
	protected boolean mRematchCancelled;

	/**
	 * True while a REDIS pipe send is pending. Throws asked for meanwhile are turned down and the
	 * card snaps back.
	 */
	private boolean mSendingMessage;

	/**
	 * True from the moment a bubble is added until its own end runnable removes it.
	 */
	private boolean mShowingBubble;

	/**
	 * True while a thrown card is moving to the table. doThrowAction returns at once when it is
	 * set, so two throws never overlap.
	 */
	private boolean mThrowing;

	/**
	 * Counts pauses in REDIS multiplayer matches; checkDisconnectedMessage warns at 4 and ends the
	 * match at 5.
	 */
	private int mTimesPaused;

	/**
	 * Image of the triumph card on the table. Its user object is the Card it shows, which
	 * changeTriumphCard reads.
	 */
	private Image mTriumphCardImage;

	/**
	 * Chat messages that arrived while the chat panel was closed; the alert badge is shown while
	 * this is above zero.
	 */
	protected int mUnreadAlerts;

	/**
	 * True from the start of a multiplayer deal until processMultiplayerCards has applied the
	 * hands.
	 */
	private boolean mUpdatingDealing;

	/**
	 * True while a REDIS poll is pending; it stops a second poll from starting.
	 */
	private boolean mUpdatingThread;

	private boolean mUserDisconnected;

	/**
	 * True while a multiplayer deal is in progress. For a host it means still waiting for CARDS_OK
	 * acknowledgements; for others it means still waiting for their hand.
	 */
	private boolean mWaitingCards;

	/**
	 * Images of the cards thrown in the current trick, in throw order. pickCardsWinner moves these
	 * to the winner, initTurns empties the list and doDeal replaces it.
	 */
	public ArrayList<Image> tableImageCards;

	/**
	 * Stage position of the dragged card when the drag began.
	 */
	protected float xOrigin;

	/**
	 * Last pointer position in stage coordinates; each drag event moves the card by the change
	 * from this point.
	 */
	protected float xStart;

	protected float yOrigin;

	protected float yStart;

	/**
	 * Users in the order passed to the constructor, copied before accomodateUsers rotates the
	 * shared list. The entries are the same User objects as in mMatch.users. Host flags, the first
	 * player of a multiplayer match and mMovingTurn all use this order.
	 */
	private ArrayList<User> mOriginalUsers = new ArrayList<User>();

	/**
	 * Main stage holding the table, the hands, the avatars, the bubbles, the chat and most modals.
	 * Its act override also drives the turn timer.
	 */
	private Stage mStage;

	/**
	 * Second stage drawn on top. It holds only the disconnected-opponent modal and keeps acting
	 * while render freezes the main stage.
	 */
	private SingleTouchStage mHUDStage;

	/**
	 * Outgoing game messages. doCheckGameplayMessages sends one per poll; the end-of-round and
	 * end-of-match code sends all that remain at once.
	 */
	public Queue<WebData> mSendMessagesQueue;

	/**
	 * Raw CARDS and TRIUMPH_CARD messages a non-host has received, kept until checkDealingCards
	 * sees enough of them to build the hands.
	 */
	public Queue<String> mLocalCardsCache;

	private boolean mWithAds;

	/**
	 * Card-back texture region. It hides opponent cards until they are flipped on the table.
	 */
	private TextureAtlas.AtlasRegion mDorsoRegion;

	private Match mMatch;

	/**
	 * Pixel width of one card region, read from the first deck card. Many layout formulas use it
	 * together with CARDS_HEIGHT.
	 */
	private int CARDS_WIDTH;

	private int CARDS_HEIGHT;

	/**
	 * Rank at the start of the match; levelUp compares it with the rank after the match.
	 */
	private Rank mCurrentRank;

	/**
	 * Saved regional game being restored, or null. It stays set through the first deal so
	 * dealCards replays the saved trick, and it is cleared at the end of the round or match.
	 */
	private GameState mGameState;

	/**
	 * Holds the local user's card images. Images are named with Card.toString(), which every
	 * findActor lookup of a card depends on.
	 */
	private Group GROUP_USER_CARDS;

	/**
	 * Holds opponent card images, face down until a card is thrown and flipped.
	 */
	private Group GROUP_OPPONENT_CARDS;

	/**
	 * Holds avatar boxes, turn timers, name and score labels and the exit, chat and sound buttons.
	 * Labels and timers are found later by the names set in createUsersData.
	 */
	private Group GROUP_AVATARS;

	/**
	 * Holds the table art, the deck, its counter, the triumph card and the cantes menu. Children
	 * use coordinates relative to the table.
	 */
	private Group GROUP_TABLE;

	/**
	 * Drop zone, in stage coordinates, that a released card must overlap to be thrown.
	 */
	private Rectangle mTableRect;

	private Image mDeck;

	private BitmapFont bmpFont;

	/**
	 * Counter of cards left in the deck, animated with spin.
	 */
	private ScoreLabel mLabelDeck;

	private Group GROUP_CHAT;

	private Group GROUP_BUBBLES;

	/**
	 * Four nine-patch bubble backgrounds, picked in getBubbleGroup by the speaker's seat and the
	 * match type.
	 */
	private NinePatch mNinePatchRightBot;

	private NinePatch mNinePatchLeftBot;

	private NinePatch mNinePatchRightTop;

	private NinePatch mNinePatchLeftTop;

	/**
	 * Black band across the top of the stage, as tall as 165 scaled pixels, shown only when ads
	 * are on so the game art stays clear of the ad.
	 */
	private RectActor mAdActor;

	/**
	 * Sort rule for the user's hand; the order button moves it to the next rule.
	 */
	private Order mOrder;

	private IngameModal mIngameModal;

	private NotificationsBar mNotificationsBar;

	private GenericModal mGenericModal;

	private UserInfoModal mUserInfoModal;

	/**
	 * Modal shown when an opponent drops out. Its progress callback ends the match as won when the
	 * wait runs out.
	 */
	private WaitingModal mDisconnectedOppModal;

	private LoadingModal mLoadingModal;

	private Chat mChat;

	/**
	 * Builds the match from the given users and config, restores a saved regional game if one
	 * exists, creates every group, label, modal and listener, and ends by dealing the first hand.
	 * Much of the setup depends on this order: fonts before labels, the table before the cantes
	 * menu and the deck image, and listeners before deal() attaches them to card images.
	 */
	public GameplayScreen(ArrayList<User> pUsers, Mode pMode, RegionEnum pRegion,
			boolean pIamHost, GameConfig pGameConfig) {

		// Copies the users before accomodateUsers rotates mMatch.users, which is the same list
		// object as pUsers, so mOriginalUsers keeps the caller's order.
		for (User user : pUsers) {
			mOriginalUsers.add(user);
		}


		// The main stage ticks the turn timer from its own act, so the timer stops whenever render
		// stops acting the stage, for example while the end-of-match or disconnected modal is
		// shown.
		mStage = new SingleTouchStage(Tools.getViewport()) {
			@Override
			public void act(float delta) {
				// mMatch is assigned further down in this constructor; act first runs from render,
				// after construction has finished.
				if (Tools.isMultiplayer(mMatch.mode)) {
					deltaSumTimer += delta;

					// The sum is reset to zero rather than reduced by one, so each tick comes just
					// after a full second of frames. At 60 frames a second that is the 61st frame.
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

		// Whether ads show is read once; it sets the ad band, the avatar offsets and the card rows
		// for the whole match.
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

		// After the rotation the local user is seat 0, and every seat index used for layout, turns
		// and bubbles counts from the user.
		accomodateUsers();

		Deck.getInstance().loadDeck(mMatch);

		// All cards are assumed to share one region size, so the first card gives the card
		// dimensions.
		TextureRegion reg = Deck.getInstance().cards.get(0).region;

		CARDS_WIDTH = reg.getRegionWidth();
		CARDS_HEIGHT = reg.getRegionHeight();


		// The rank is taken before any points of this match are added, so levelUp can tell whether
		// the match crossed a rank boundary.
		mCurrentRank = RankUtils.getRankByPoints(mMatch.getUser().profile.getTotalPoints());


		mGameState = null;

		// Only regional matches restore a saved game; GameState.obtain() returns null when nothing
		// is saved.
		if (Tools.isRegional(mMatch.mode)) {
			mGameState = GameState.obtain();

			if (mGameState != null) {

				LogUtil.i("Found saved game!");

				// Restored settings override those passed in pGameConfig.
				mMatch.bazasPlayed = 1;
				mMatch.totalRounds = mGameState.totalRounds;
				mMatch.withTute = mGameState.tute;
				mMatch.cabrero = mGameState.cabrero;

				// The saved per-user lists are matched by index with mMatch.users. doSaveGame
				// writes them in that same order, after the same rotation, so index i is the same
				// player in both.
				int i = 0;
				for (User user : mMatch.users) {
					user.parsePickedCardsFromStrings(mGameState.cardsPicked.get(i),
							mMatch);

					// Each optional saved list is applied only when it is present; a missing list
					// leaves that user's field as the User object already has it.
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

					// Trick points are rebuilt from the picked cards, not read from the save. For
					// example, two picked cards whose ranks have tute values 11 and 10 give
					// bazaPoints 21.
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




		// The table group is centred on the stage and lifted by 70 scaled pixels to leave room for
		// the user's hand below it.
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

		// Inset for the drop zone, applied unevenly: the left and right sides shrink by one inset
		// each, the bottom rises by two, and the top edge stays at the table's top. With a 1000 by
		// 600 table at (100, 200) and an inset of 100, the zone is x 200–1000, y 400–800.
		final float minusTable = Tools.getScreenPixels(100f);

		mTableRect = new Rectangle(GROUP_TABLE.getX() + minusTable, GROUP_TABLE.getY()
				+ 2f * minusTable, GROUP_TABLE.getWidth() - 2f * minusTable,
				GROUP_TABLE.getHeight() - (2f * minusTable));


		// The deck sits outside the table art on its left side; the negative x is relative to the
		// table group.
		mDeck = new Image(new TextureRegion(
				AssetsHandler.getInstance().findRegion("deck")));
		mDeck.setName("deck");
		mDeck.setPosition(-mDeck.getWidth() - Tools.getScreenPixels(50f), GROUP_TABLE
				.getHeight()
				/ 2f - mDeck.getHeight() / 2f - Tools.getScreenPixels(30f));
		bmpFont = AssetsHandler.getInstance().findBitmapFont("yanone");
		// Markup is turned on for the shared font, so colour tags in any label or bubble text
		// using it are read as markup, not as text.
		bmpFont.getData().markupEnabled = true;
		Label.LabelStyle mLblStyleDeck = new Label.LabelStyle(bmpFont, Color.BLACK);
		mLabelDeck = new ScoreLabel(mLblStyleDeck);
		mLabelDeck.setFontScale(1.7f);
		mLabelDeck.setTouchable(Touchable.disabled);
		mLabelDeck.setWrap(true);
		mLabelDeck.setAlignment(Align.center);
		// The counter is laid over the deck, shifted 14 pixels left and 12 up.
		mLabelDeck.setBounds(
				mDeck.getX() - Tools.getScreenPixels(14f),
				mDeck.getY() + Tools.getScreenPixels(12f), mDeck.getWidth(),
				mDeck.getHeight());

		GROUP_TABLE.addActor(mDeck);
		GROUP_TABLE.addActor(mLabelDeck);

		// Deck and counter start fully transparent. Only two-player matches have a draw pile, so
		// only they are faded in; other types hide both.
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

		// A small table piece on the right edge. createTriumphCard places the triumph card
		// relative to it, and it is found later by the name set next.
		final Image tableExtra = new Image(
				AssetsHandler.getInstance().findRegion("table_extra"));
		tableExtra.setName("tableExtra");
		tableExtra.setPosition(GROUP_TABLE.getWidth() - Tools.getScreenPixels(18f),
				GROUP_TABLE.getHeight() / 2f + Tools.getScreenPixels(40f));
		GROUP_TABLE.addActor(tableExtra);





		GROUP_CHAT = new Group();

		// Add order sets draw order: table, then opponent cards, user cards and avatars above it.
		// Bubbles and chat are added later so they draw over all of these.
		mStage.addActor(GROUP_TABLE);
		mStage.addActor(GROUP_OPPONENT_CARDS);
		mStage.addActor(GROUP_USER_CARDS);
		mStage.addActor(GROUP_AVATARS);

		// Avatars are built before the menus and cantes because their layout reads the avatar and
		// table groups created just above.
		createUsersData();

		createMenusData();

		createCantesButtons();

		GROUP_BUBBLES = new Group();
		mStage.addActor(GROUP_BUBBLES);
		mStage.addActor(GROUP_CHAT);


		// The four numbers are the left, right, top and bottom stretch margins in scaled pixels.
		// The "Bot" patches keep a tall bottom part (140) for a tail pointing down; the "Top"
		// patches keep a tall top part (120).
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

		// The band is as wide as the stage and sits along its top edge.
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

		// This modal goes on the HUD stage because render stops acting the main stage while it is
		// shown; on the main stage its own progress bar would freeze.
		mDisconnectedOppModal = new WaitingModal(mHUDStage);
		mDisconnectedOppModal.discOppCallback = new Callback<Object>() {
			@Override
			public void onCallback(Object pCallbackValue) {
				LogUtil.i("DISCONNECTED TIME IS OVER");

				disconnectedTimeIsOver();
			}
		};

		// Arms the modal's progress bar so that, once it completes, discOppCallback above runs.
		mDisconnectedOppModal.setCompleteProgressOppBarCallback();

		mLoadingModal = new LoadingModal(mStage);

		mChat = new Chat(mStage, GROUP_CHAT, mMatch, mNotificationsBar);

		// Listeners must exist before deal(), because dealCards puts the drag and double-tap
		// listeners on each new user card image.
		createListeners();
		deal();

		// Keeps the ad band above the actors that dealing has just added.
		mAdActor.toFront();
	}

	// Rotates the users list until the local user is the first one.
	private void accomodateUsers() {

		String userEmail = mMatch.getUser().profile.emailId;

		// Collections.rotate by one moves the last element to the front, so the circular seat
		// order is kept. With users [A, B, C] and local user C, one rotation gives [C, A, B]. With
		// local user B, two rotations give [B, C, A].
		while (!mMatch.users.get(0).profile.emailId.equals(userEmail)) {
			Collections.rotate(mMatch.users, 1);
		}
	}

	/**
	 * Replays the trick that was in progress when the regional game was saved. It builds face-down
	 * images of the cards already thrown, takes those cards out of the deck, and throws them onto
	 * the table as if the seats before the user had just played. init=true keeps these replayed
	 * throws from starting the computer opponents.
	 */
	private void updateBaza() {

		// An empty saved trick means the save was made at the start of a trick, so nothing is
		// replayed.
		final ArrayList<Card> baza = mMatch.parseBazaFromStrings(mGameState.baza);

		if (!baza.isEmpty()) {
			for (Card c : baza) {
				// The thrown cards are already out of play, so they must not remain in the draw
				// pile.
				Deck.getInstance().cards.remove(c);

				Image imageCard = new Image(new TextureRegion(c.region));

				imageCard.setScale(0.6f);

				imageCard.setName(c.toString());
				imageCard.setUserObject(c);

				// The image is made with the face region but shows the back until doThrowAction's
				// end flips it.
				imageCard.setDrawable(new TextureRegionDrawable(mDorsoRegion));

				// Default start: just above the top edge, where the top opponent's cards come
				// from. Some branches below move the image before throwing.
				imageCard.setPosition(mStage.getWidth() / 2f, mStage.getHeight()
						+ CARDS_HEIGHT);

				GROUP_OPPONENT_CARDS.addActor(imageCard);
			}

			// The number of cards on the table tells which seats have thrown: they are always the
			// seats just before the user. In three-player matches one card means seat 2 and two
			// cards mean seats 1 then 2; in four-player matches three cards mean seats 1, 2, 3.
			// currentTurn is set before each throw because doThrowAction picks the target spot and
			// rotation from it.
			switch (mMatch.users.size()) {
			case 2:
				mMatch.currentTurn = 1;

				// Two players: the single card on the table can only be the opponent's, seat 1.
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

							// Seat 1 in a three-player match sits on the right, so the card starts
							// just beyond the right edge.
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
					// Throws are chained with a 1 second gap. doThrowAction returns at once while
					// mThrowing is set, so the second throw must wait for the first move (SPEED
					// seconds) to end.
					mStage.addAction(Actions.sequence(throw1, Actions.delay(1.0f),
							throw2));
				}
				break;
			case 4:
				if (baza.size() == 1) {
					Image imageCard = (Image) GROUP_OPPONENT_CARDS.findActor(baza
							.get(0).toString());

					// Seat 3 sits on the left, so its card starts just beyond the left edge.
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

							// The second card came from seat 3, so it starts from the left.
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

					// Three throws, each a second apart, so each move ends before the next starts.
					mStage.addAction(Actions.sequence(throw1, Actions.delay(1.0f),
							throw2, Actions.delay(1.0f), throw3));
				}
				break;

			default:
				break;
			}

		}
	}

	/**
	 * Runs when the wait for a dropped opponent runs out. The opponents are told the match ended
	 * as lost for them, and the local user is treated as winner by abandonment.
	 */
	protected void disconnectedTimeIsOver() {
		mDisconnectedOppModal.close();

		LogUtil.i("Opponent never came back. You won.");

		// Sent straight away instead of being queued, since showEndOfMatch follows at once.
		WebData json = JSONUtils.getObject(MessageType.CONNECTION,
				ConnectionType.ENDED_LOST.toString());
		sendMessage(json, getOpponentKeys());

		mMatch.opponentAbandoned = true;

		showEndOfMatch();
	}

	/**
	 * Shows a speech bubble: it fades in over 0.5 seconds, stays `delay` seconds, fades out over
	 * 0.5 seconds and then removes itself. Only one bubble is meant to be visible, so a bubble
	 * still showing is faded out first.
	 */
	private void showBubble(final Group bubble, float delay) {

		// clearActions drops the old bubble's own timed sequence and replaces it with a plain
		// fade-out.
		if (mShowingBubble && mCurrentBubble != null) {
			mCurrentBubble.clearActions();
			mCurrentBubble.addAction(Actions.fadeOut(0.5f));
		}

		mCurrentBubble = bubble;

		// Starts transparent so fadeIn has something to fade from.
		bubble.setColor(new Color(1f, 1f, 1f, 0f));

		mShowingBubble = true;

		// Runs after the fade-out: it detaches the bubble and clears the showing flag.
		Action end = Actions.run(new Runnable() {
			@Override
			public void run() {
				bubble.remove();

				mShowingBubble = false;
			}
		});

		bubble.setOrigin(
bubble.getWidth() / 2F, bubble.getHeight() / 2F);

		// With delay = TALK_TIME (3), the bubble is visible for 0.5 + 3 + 0.5 = 4 seconds.
		bubble.addAction(Actions.sequence(Actions.fadeIn(0.5f), Actions.delay(delay),
				Actions.fadeOut(0.5f), end));

		// The bubble layer is raised above the cards and avatars. Chat, the generic modal and the
		// ad band are then raised above it, so a bubble never covers them.
		GROUP_BUBBLES.addActor(bubble);
		GROUP_BUBBLES.toFront();

		GROUP_CHAT.toFront();

		mGenericModal.toFront();
		mAdActor.toFront();
	}


	/**
	 * Builds, without showing it, a bubble for a message spoken by `owner`, and also adds the text
	 * to the chat log on the user's or the opponents' side. The background patch, the text margin
	 * and the position all depend on the owner's seat. A message that names an emoticon is drawn
	 * as that emoticon image.
	 */
	private Group getBubbleGroup(String msg, User owner) {
		// Add bubble to chat
		if (owner.isUser(mMatch) || mMatch.isUserPartner(owner)) {
			// Comes from the user or his teammate
			mChat.addUserBubble(msg, owner);
		} else {
			// Comes from the oponents
			mChat.addOpponentBubble(msg, owner);
		}

		// Trimmed only after the chat copy, so the chat log keeps the text as received while the
		// bubble uses the trimmed text.
		msg = msg.trim();

		// Get user Groups
		Group groupOne = GROUP_AVATARS.findActor("groupUserBox");
		// Avatar groups found by the names given in createUsersData; positions below are taken
		// from them.
		Group oppOne = GROUP_AVATARS.findActor("oppOne");
		Group oppTwo = GROUP_AVATARS.findActor("oppTwo");
		Group oppThree = GROUP_AVATARS.findActor("oppThree");

		// patch stays null for a seat outside 0–3.
		NinePatch patch = null;
		float x = 0;
		float y = 0;
		float marginRight = 0;
		float marginEmoticon = 0;

		// Get user position
		int pos = mMatch.getUserPosition(owner);

		// Update values depending on its position
		switch (pos) {
		// Seat 0 is the local user at the bottom left; its bubble uses a left patch with its tail
		// at the bottom.
		case 0:
			// User
			patch = mNinePatchLeftBot;
			marginEmoticon = Tools.getScreenPixels(10);
			break;
		case 1:
			// Oponent number 1
			marginEmoticon = -Tools.getScreenPixels(20);

			// In two-player matches the only opponent is drawn in the top slot, so it gets a top
			// patch; in other matches seat 1 is on the right.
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

		// The background is sized below, after the text has been measured.
		Image imageBubble = new Image(new NinePatchDrawable(patch));

		// Measure the wrapped text
		GlyphLayout tBounds = new GlyphLayout();
		// Measures the text wrapped at 400 scaled pixels and centred; tBounds.width and
		// tBounds.height then give the text block's size.
		tBounds.setText(bmpFont, msg,
				new Color(0.74509805F, 0.3254902F, 0.24313726F, 1.0F),
				Tools.getScreenPixels(400.0F), Align.center, true);

		// Horizontal padding on each side of the text inside the bubble.
		float bubWidth = Tools.getScreenPixels(60.0F);

		// Calculate the overall group height
		float height = Math.max(
				tBounds.height + Tools.getScreenPixels(130.0F),
				Tools.getScreenPixels(200.0F));

		// Same colour as the measured text.
		Label.LabelStyle style = new Label.LabelStyle(bmpFont, new Color(0.74509805F,
				0.3254902F, 0.24313726F, 1.0F));
		Label msgLabel = new Label(msg, style);
		msgLabel.setAlignment(Align.center, Align.left);
		msgLabel.setWrap(true);
		msgLabel.setSize(tBounds.width, height);
		// Width is the text plus 60 pixels of padding on each side. A text 300 wide gives a bubble
		// 420 wide.
		imageBubble.setSize(tBounds.width + bubWidth * 2, height);
		// Right-side bubbles pull the text 23 pixels left through marginRight so it stays off the
		// tail.
		msgLabel.setPosition(imageBubble.getX() + bubWidth
				+ Tools.getScreenPixels(5.0F) - marginRight, Tools
				.getScreenPixels(15.0F));

		// Background and label are grouped so fades and moves act on both.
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
				// In two-player matches the opponent's avatar is in the top slot (oppTwo), so the
				// bubble hangs to the left of that slot.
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
				// In three-player matches seat 2's avatar is moved to the top left, so its bubble
				// goes to its right.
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
			// The region name comes from the message in lower case, so "SMILE" would look up
			// "emoticon_smile". The label text is cleared so only the image shows, centred with a
			// seat-based nudge.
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

	/**
	 * Builds the exit, chat and sound buttons in a row at the bottom right, each placed to the
	 * left of the previous one and all drawn at 1.3 times their size.
	 */
	private void createMenusData() {
		float scale = 1.3F;

		// First drawable is the normal state, second the pressed state.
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

		// Transform must be on for setScale to change how a button is drawn.
		exitBtn.setTransform(true);
		exitBtn.setScale(scale);
		// Placed by its scaled width so that, after scaling, the button ends 10 pixels from the
		// right edge.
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
				// The chat opens only when no end-of-round or end-of-match modal is up.
				if (!mIngameModal.isShowing()) {
					Tools.playGenericClick();

					// Reset chat icon
					mUnreadAlerts = 0;
					// Opening the chat counts every alert as read, which hides the badge.
					updateChatIcon();

					// Open chat
					mChat.show();
				}
			}
		});
		chatBtn.setTransform(true);
		chatBtn.setScale(scale);
		// Uses the exit button's scale, which is the same 1.3 as this button's.
		chatBtn.setPosition(
				exitBtn.getX() - chatBtn.getWidth() * exitBtn.getScaleX()
						- Tools.getScreenPixels(10.0F), exitBtn.getY());
		GROUP_AVATARS.addActor(chatBtn);

		// Badge drawn over the chat button. It is not touchable, so taps go through to the button
		// under it.
		mChatAlertImage = new Image(new TextureRegionDrawable(AssetsHandler
				.getInstance().findRegion("btn_chat_alert")));
		mChatAlertImage.setPosition(chatBtn.getX(), chatBtn.getY());
		mChatAlertImage.setVisible(false);
		mChatAlertImage.setTouchable(Touchable.disabled);
		mChatAlertImage.setScale(scale);
		GROUP_AVATARS.addActor(mChatAlertImage);

		SoundsPlayer.SoundsState soundsState = SoundsPlayer.getInstance().getState();
		// Region name from the current sound state in lower case. The listener from ListenersUtil
		// gets the same prefix, so it can switch the button's image when the state changes.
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
	
	/**
	 * Shows the badge only while there is at least one unread chat message.
	 */
	protected void updateChatIcon() {
		mChatAlertImage.setVisible(mUnreadAlerts > 0);
	}

	/**
	 * Builds the avatar groups of the user and the opponents, with their
	 * timers, names and points, and adds them to GROUP_AVATARS.
	 */
	private void createUsersData() {
		// The gameplay atlas is passed to each Spine timer so its animation can find its images.
		TextureAtlas atlas = (TextureAtlas) AssetsHandler.getInstance().assetManager.get("gfx/"+Tools.getDefFolder()+"gameplay.atlas");
		
		// User lower part
		ImageButton userBox = new ImageButton(new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("avatar_box")), 
				new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("avatar_box_over")));
		// Tapping the user's own box opens that user's profile modal.
		userBox.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				showUserModal(mMatch.getUser());
			}
		});
		
		Group groupUserBox	= new Group();
		groupUserBox.setName("groupUserBox");
		groupUserBox.setSize(userBox.getWidth(), userBox.getHeight());
		// The user's box sits at the bottom left, slightly below the stage edge.
		groupUserBox.setPosition(Tools.getScreenPixels(10), -Tools.getScreenPixels(10));
		
		Image avatarUser = new Image(Tools.getAvatarRegion(mMatch.getUser().profile));
		avatarUser.setSize(Tools.getScreenPixels(170), Tools.getScreenPixels(170));
		// Avatar centred in the box and pulled 13 pixels left; its y is taken from the box width,
		// which treats the box as square.
		avatarUser.setPosition(groupUserBox.getWidth()/2-avatarUser.getWidth()/2-Tools.getScreenPixels(13), groupUserBox.getWidth()-avatarUser.getWidth()-Tools.getScreenPixels(10));
		
		LabelStyle lblStyleName = new LabelStyle(bmpFont, Color.WHITE);;
		
		BitmapFont bmpFontBig = AssetsHandler.getInstance().findBitmapFont("yanone_b_100_stk");
		LabelStyle lblStyleTimer = new LabelStyle(bmpFontBig, Color.WHITE);
		// Countdown digits over the avatar. updateTimers and processTimer reach it by the name
		// labelTimeUser0; the suffix is the seat or slot index.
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
		// In multiplayer the user's timer plays the countdown ring, which lasts as long as the
		// turn time; offline it only marks whose turn it is.
		String animation = "static-green";
		if(Tools.isMultiplayer(mMatch.mode)) 
			animation = "animation";
		SpineActor timerUser = new SpineActor("gfx/spine/tute-timer.json", animation, 
				Tools.getScreenPixels(1), false, new TextureAtlas[]{atlas});
		timerUser.setName("timerUser");
		timerUser.setEnableMask(true);
		timerUser.setVisible(false);
		// Starts paused and hidden; updateTimers unpauses it and shows it on the user's turn.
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
		
		// Score label found by name in updateViewPoints, which writes "won / total".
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
		// Each tap moves to the next sort rule, sorts the hand model and animates the images into
		// their new slots. The two calls must stay in this order, because postOrderCards lays out
		// the images in list order.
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
		// Opponent boxes open the same profile modal for the player in that slot.
		oppOneBox.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				showUserModal(mMatch.getUser(1));
			}
		});

		// Opponent groups are drawn at 85%; their children are laid out in unscaled group
		// coordinates, and setScale shrinks everything together.
		float sc = 0.85f;
		Group oppOneGroup  = new Group();
		oppOneGroup.setName("oppOne");
		oppOneGroup.setSize(oppOneBox.getWidth()*sc, oppOneBox.getHeight()*sc);
		// Pinned to the right edge, 15 pixels past it, at a fixed height.
		oppOneGroup.setPosition(mStage.getWidth() - oppOneGroup.getWidth() + Tools.getScreenPixels(15), Tools.getScreenPixels(190));
		
		Image avatarOpp1 = new Image(Tools.getAvatarRegion(mMatch.getUser(1).profile));
		avatarOpp1.setName("avatar_opp_1");
		avatarOpp1.setSize(Tools.getScreenPixels(190), Tools.getScreenPixels(190));
		avatarOpp1.setPosition(oppOneGroup.getWidth()/2-avatarOpp1.getWidth()*(sc)/2 - Tools.getScreenPixels(0), oppOneGroup.getWidth()-avatarOpp1.getWidth()*sc + Tools.getScreenPixels(5));

		// Name suffix 1 ties this label to slot index 1 in updateTimers and processTimer.
		Label labelTimeOpp1 = new Label("30", lblStyleTimer);
		labelTimeOpp1.setName("labelTimeUser1");
		labelTimeOpp1.setTouchable(Touchable.disabled);
		labelTimeOpp1.setAlignment(Align.center);
		labelTimeOpp1.setBounds(avatarOpp1.getX(), avatarOpp1.getY()+Tools.getScreenPixels(20), avatarOpp1.getWidth(), avatarOpp1.getHeight());
		labelTimeOpp1.setTouchable(Touchable.disabled);
		labelTimeOpp1.setVisible(false);
		
		if(mMatch.getUser(1).profile.hasFacebook())
			Tools.loadFixedSizeFacebookImage(mMatch.getUser(1).profile, avatarOpp1, LocalCache.imagesCache);
		
		// Computer or bot players have no profile to show, so their box ignores touches.
		if(!mMatch.getUser(1).isRealUser() || mMatch.getUser(1).bot) oppOneBox.setTouchable(Touchable.disabled);
		
		oppOneGroup.addActor(avatarOpp1);
		oppOneGroup.addActor(oppOneBox);
		oppOneGroup.addActor(labelTimeOpp1);
		oppOneGroup.setScale(sc);
		
		// Opponent timers start on the static animation; updateTimers switches them to the
		// countdown in multiplayer.
		SpineActor timerOppOne = new SpineActor("gfx/spine/tute-timer.json", "static-green", Tools.getScreenPixels(sc), 
				false, new TextureAtlas[]{atlas});
		timerOppOne.setName("timerOppOne");
		timerOppOne.setEnableMask(true);
		timerOppOne.setVisible(false);
		// Positioned from the user's group and timer heights, so every timer sits at the same
		// offset in its group.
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
		// Top slot: right of the table, against the top edge.
		oppTwoGroup.setPosition(GROUP_TABLE.getX()+GROUP_TABLE.getWidth(), mStage.getHeight() - oppTwoGroup.getHeight() - Tools.getScreenPixels(5));
		
		User u2 = null;
		// In two-player matches the only opponent (seat 1) is shown in this top slot; in other
		// match types the slot is seat 2.
		if(mMatch.isSingle()) u2 = mMatch.getUser(1); else u2 = mMatch.getUser(2);
		
		// Only a player whose email lacks the computer-opponent marker and who is not a bot gets a
		// click listener; others get a box that ignores touches.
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
		
		// Starts empty; updateViewPoints fills it for every match type.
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
		// Top-left slot. With ads it moves half a group right and down by half a group plus 30
		// pixels, to stay clear of the ad band.
		oppThreeGroup.setPosition(Tools.getScreenPixels(80), mStage.getHeight() - oppThreeGroup.getHeight() - Tools.getScreenPixels(5));
		if(mWithAds) oppThreeGroup.setPosition(oppThreeGroup.getX() + oppOneGroup.getWidth()/2, oppThreeGroup.getY()-oppOneGroup.getHeight()/2 - Tools.getScreenPixels(30));
		
		User u3 = null;
		// Only four-player matches have a seat 3. Otherwise the local user only fills the slot,
		// which is hidden below for two- and three-player matches.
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

		// Name stays empty unless there is a seat 3.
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
		
		// With ads the top slot moves 100 right and 160 down, below the band.
		if(mWithAds) {
			oppTwoGroup.setPosition(oppTwoGroup.getX()+Tools.getScreenPixels(100), oppTwoGroup.getY()-Tools.getScreenPixels(160));
		}
		
		// Hide the opponent slots not used in single and threesome matches
		if(mMatch.isSingle()) {
			// Two-player matches show only the top slot. The name is set again here; it is the
			// same seat-1 name chosen above.
			oppOneGroup.setVisible(false);
			oppThreeGroup.setVisible(false);
			oppTwoGroup.setX(oppTwoGroup.getX() + Tools.getScreenPixels(50));
			labelNameOppTwo.setText(mMatch.getUser(1).profile.getFirstName());
		}
		else if(mMatch.isThreesome()) {
			// Three-player matches drop the top-left slot and move the top slot 50 pixels left of
			// where that slot was, on its row, so seat 2 sits top left.
			oppThreeGroup.setVisible(false);
			oppTwoGroup.setX(oppThreeGroup.getX() - Tools.getScreenPixels(50));
			oppTwoGroup.setY(oppThreeGroup.getY());
		}
	}
	
	/**
	 * Opens the profile modal for a human player; a bot's profile is not shown.
	 */
	protected void showUserModal(User pUser) {
		if(!pUser.bot) {
			// Callbacks are cleared because the modal is reused and may still hold handlers from
			// earlier use.
			mUserInfoModal.negativeCallback = null;
			mUserInfoModal.positiveCallback = null;
			mUserInfoModal.setMultiplayer(Tools.isMultiplayer(mMatch.mode));
			mUserInfoModal.toFront();
			// With ads the modal is moved down to clear the ad band.
			if(mWithAds) mUserInfoModal.moveDown();
			mUserInfoModal.show(pUser.profile, Tools.getString("ok"));
		}
	}
	
	/**
	 * Sorts the user's cards using the current order
	 */
	protected void orderCards() {
		// Any exception from the sort is caught and the hand keeps its current order.
		try {
			mMatch.getUser().orderRegularArray(mOrder);
		} catch (Exception e) {
		}
	}

    /**
     * The user's tute button handler. It acts only on the user's turn and only when the hand holds
     * a tute.
     */
    protected void doTute(boolean send) {
        if (mMatch.isUserTurn()) {
            User user = mMatch.getUser();
            if (user.hasTute(mMatch)){
                doUpdateTute(user, send);
            }
        }
    }

    /**
     * Announces a tute by `user`, which wins the whole match: the user becomes hand winner, the
     * tute is scored, a bubble and voice play, the round is summed, and the player's rounds won
     * (and the partner's in pairs) are set to the total so the match is decided. The end-of-match
     * modal follows after 3 seconds so the bubble can be heard.
     */
    private void doUpdateTute(User user, boolean send) {
        user.talked = true;
        mMatch.handWinner = mMatch.getCurrentUser();
        mMatch.sumTute();
        String message = "\u00a1" + Tools.getString("tute")+"!";
        // Voice clip name from the player's gender in lower case plus the action.
        String sound = user.profile.gender.toLowerCase()+"_tute";
        playSound(sound);

        Group bubbleGroup = getBubbleGroup(message, user);
        showBubble(bubbleGroup, TALK_TIME);
        // Only local decisions are sent; a tute received from a peer comes in with send=false so
        // it is not echoed back.
        if (Tools.isMultiplayer(mMatch.mode) && send) {
            WebData webData = JSONUtils.getObject(MessageType.GAME, TuteAction.TUTE.toString());
            if (user.bot){
                webData.bot = "true";
            }
            // Queued, not sent: doCheckGameplayMessages sends one queued message per half-second
            // poll.
            mSendMessagesQueue.add(webData);
        }
        mMatch.sumRound();
        // No other cante can follow in this turn.
        mDisableAllCantes = true;
        updateCantes();

        user.tute = true;
        // Setting the rounds won to the total meets the match-end test as soon as showEndOfMatch
        // runs.
        user.roundsWon = mMatch.totalRounds;
        if (mMatch.isPairs()) {
            User partner = mMatch.getPartner(user);
            partner.roundsWon = mMatch.totalRounds;
        }
        Action end = Actions.run(new Runnable() {

            @Override
            public void run() {
                showEndOfMatch();
            }
        });
        mStage.addAction(Actions.sequence(Actions.delay(3f), end));
    }

    /**
     * Button handler for twenties in one suit. The triumph suit's button is labelled forties by
     * createTriumphCard, so a press in that suit calls doForties instead.
     */
    protected void doTwienties(CardSuit pSuit, boolean send) {

        User user = mMatch.getUser();
        if (pSuit.equals(mMatch.triumphCard.getSuit())) { // twenties in the triumph suit are the forties
            doForties(true);
        } else {
            // Scores only on the user's own turn and only when the hand holds the king and knight
            // pair of that suit, as hasTwenties decides.
            if (mMatch.isUserTurn() && user.hasTwenties(mMatch, pSuit)){
                doUpdateTwenties(user, pSuit, send);
            }
        }
    }

    /**
     * Announces twenties in `pSuit` for `user`: scores them, records the suit, shows the bubble
     * and voice, queues the message when sending, refreshes the score labels and locks the cantes
     * for the rest of the turn.
     */
    private void doUpdateTwenties(User user, CardSuit pSuit, boolean send) {
        user.talked = true;
        mMatch.sumTwenties();
        // Records which suit was sung, so hasTwenties should not offer the same suit again.
        user.setTwenty(pSuit);
        String message = Tools.getString("the_twenties")+" "+Tools.getString("in").toLowerCase()+" "+Tools.getString(pSuit.name).toLowerCase();
        // The voice clip name takes the translated suit name in lower case, so clip names follow
        // the current language's strings.
        String sound = user.profile.gender.toLowerCase()+"_20_"+Tools.getString(pSuit.name).toLowerCase();
        playSound(sound);

        Group bubbleGroup = getBubbleGroup(message, user);
        showBubble(bubbleGroup, TALK_TIME);
        if (Tools.isMultiplayer(mMatch.mode) && send) {
            WebData webData = JSONUtils.getObject(MessageType.GAME, TuteAction.TWENTIES.toString());
            if (user.bot){
                webData.bot = "true";
            }
            mSendMessagesQueue.add(webData);
        }
        // Twenties refresh the score labels here; forties and tute do not.
        updateViewPoints();
        mDisableAllCantes = true;
        updateCantes();

    }

    private void playSound(String sound) {
        Tools.playSound(sound);
    }

    /**
     * Button handler for forties; like doTute it needs the user's turn and a hand that holds the
     * forties.
     */
    protected void doForties(boolean send) {
        if (mMatch.isUserTurn()) {
            User user = mMatch.getUser();
            if (user.hasForties(mMatch)){
                doUpdateForties(user, send);
            }
        }
    }

    /**
     * Announces forties for `user`. Like doUpdateTwenties but without a suit argument, since
     * forties are always in the triumph suit.
     */
    private void doUpdateForties(User user, boolean send) {
        user.talked = true;
        mMatch.sumForties();
        // Marks the forties as sung; pickCardsWinner checks isFortiesTalked before it turns a
        // later cante into twenties.
        user.forties = true;
        String message = Tools.getString("the_forties");
        String sound = user.profile.gender.toLowerCase()+"_las_40";
        playSound(sound);

        Group bubbleGroup = getBubbleGroup(message, user);
        showBubble(bubbleGroup, TALK_TIME);
        if (Tools.isMultiplayer(mMatch.mode) && send) {
            WebData webData = JSONUtils.getObject(MessageType.GAME, TuteAction.FORTIES.toString());
            if (user.bot){
                webData.bot = "true";
            }
            mSendMessagesQueue.add(webData);
        }
        // Locks all cante buttons until changeTurns clears the flag.
        mDisableAllCantes = true;
        updateCantes();
    }

    /**
     * Creates the three listeners shared by card images: drag-to-throw, double-tap-to-throw and
     * the triumph card's press and click. dealCards, doPickupCard and doChangeTriumphCard put the
     * first two on each user card image.
     */
    private void createListeners() {

        // Dragging is allowed only on the user's turn while nothing else is animating. The dragged
        // card re-sorts itself among its neighbours as it passes them and tilts by its x position.
        // The drop is handled by dragStopped.
        mDragCardListener = new DragListener() {

            @Override
            public void dragStart(InputEvent event, float x, float y, int pointer) {

                // A drag during any running animation is ignored completely, so the card stays
                // where the layout put it.
                if (!mMatch.isUserTurn() || mThrowing || mPickingUp || mAlphaing || mFlippingCard) {
                    return;
                }
                // Cleared here and set on dragStop, so a drag that started and ended suppresses
                // the click that follows.
                mDragStoppedUserCards = false;
                Image card = (Image) event.getListenerActor();
                // A greyed card cannot be moved.
                if (card.getColor().equals(GRAY_COLOR)) {
                    return;
                }
                // Remembers where the drag began; dragStopped receives these values.
                xOrigin= card.getX();
                yOrigin= card.getY();

                // Input coordinates have y pointing down from the top; unproject turns them into
                // stage coordinates with y up from the bottom.
                Vector3 pos = new Vector3(Gdx.input.getX(), Gdx.input.getY(), 0);
                mStage.getCamera().unproject(pos);

                xStart= pos.x; //x is 0-based with zero at left of the screen
                yStart= pos.y; //y is 0-based with zero at bottom of the screen
                // Raises the card above its neighbours in the hand group while it moves.
                card.toFront();
                super.dragStart(event, x, y, pointer);
            }

            // Moves the card with the pointer and swaps it with a neighbour once it fully passes
            // that neighbour's edge.
            @Override
            public void drag(InputEvent event, float x, float y, int pointer) {

                // Same guard as dragStart, so a drag that started before an animation freezes
                // while it runs.
                if (!mMatch.isUserTurn() || mThrowing || mPickingUp || mAlphaing || mFlippingCard) {
                    return;
                }
                Actor actor = event.getListenerActor();
                Image card = (Image) actor;
                if (card.getColor().equals(GRAY_COLOR)) {
                    return;
                }

                Vector3 pos = new Vector3(Gdx.input.getX(), Gdx.input.getY(), 0);
                mStage.getCamera().unproject(pos);

                // Moves by the pointer's change since the last event rather than to an absolute
                // spot, so the point where the card was grabbed stays under the finger.
                float xMove= pos.x - xStart;
                float yMove= pos.y - yStart;
                xStart= pos.x;
                yStart= pos.y;

                // swap with the neighbouring card once the dragged card passes it
                Card c = (Card)card.getUserObject();
                // Index of the dragged card in the user's hand list, which is also its layout
                // slot.
                int iCard = mMatch.getUser().getCardPos(c);

                // Left neighbour's index, never below 0. For the first card (index 0) it is the
                // card itself; its x is never below its own x, so no swap happens.
                int leftPos = iCard - 1 > 0 ? iCard - 1: 0;
                Card leftCard = mMatch.getUser().cards.get(leftPos);
                Image imgLeftCard = (Image)GROUP_USER_CARDS.findActor(leftCard.toString());
                if (imgLeftCard != null && card.getX() < imgLeftCard.getX()) {
                    swapCard(c, leftCard);
                }
                // Right neighbour, clamped to the last index. For the last card it is the card
                // itself and getRight never exceeds itself. Example: 8 cards, dragging index 7
                // compares with index 7.
                int cardsSize = mMatch.getUser().cards.size() - 1;
                int i = iCard + 1 < cardsSize ? iCard + 1 : cardsSize;
                Card rightCard = mMatch.getUser().cards.get(i);
                Image imgRightCard = (Image) GROUP_USER_CARDS.findActor(rightCard.toString());
                // Swaps once the dragged card's right edge passes the neighbour's right edge.
                if (imgRightCard != null && card.getRight() > imgRightCard.getRight()) {
                    swapCard(c, rightCard);
                }
                // Tilt from the current x; rotateTo with no duration sets it at once.
                float rot = getCardRotation(card.getX());
                actor.addAction(Actions.rotateTo(rot));
                card.setPosition(card.getX() + xMove, card.getY() + yMove);
            }

            @Override
            public void dragStop(InputEvent event, float x, float y, int pointer) {
                // Drops when it is not the user's turn are ignored, and mDragStoppedUserCards
                // keeps its old value.
                if (!mMatch.isUserTurn()) {
                    return;
                }
                // Makes mDoubleClick ignore the click event that closes this drag.
                mDragStoppedUserCards = true;
                dragStopped(event, x, y, xOrigin, yOrigin, false);
            }
        };

        // Throws a card on a double tap, on the user's turn only. A single tap does nothing.
        mDoubleClick = new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if (mMatch.isUserTurn()) {
                    if (mDragStoppedUserCards) { // ignore the click that ends a drag
                        mDragStoppedUserCards = false;
                        return;
                    }
                    // Unlike dragging, this guard does not check mFlippingCard.
                    if (mThrowing || mPickingUp || mAlphaing) {
                        return;
                    }
                    Image image = (Image) event.getListenerActor();
                    if (image.getColor().equals(GRAY_COLOR)) {
                        return;
                    }
                    // getTapCount counts taps within ClickListener's tap interval; the second tap
                    // throws.
                    if (getTapCount() == 2) {
                        if (mMatch.isUserTurn()) {
                            dragStopped(event, x, y, xOrigin, yOrigin, true);
                        }
                    }
                }
            }

        };

        // Gives press feedback on the triumph card and asks for a triumph swap on click. `down`
        // records a held press so the grey tint comes back if the pointer leaves and re-enters.
        mClickTriumphCardListener = new ClickListener() {

            boolean down = false;

            @Override
            public boolean touchDown(InputEvent event, float x, float y,
                                     int pointer, int button) {
                down = true;
                // Greys the triumph card while it is held; Actions.color with no duration applies
                // at once.
                mTriumphCardImage.addAction(Actions.color(GRAY_COLOR));
                return super.touchDown(event, x, y, pointer, button);
            }

            @Override
            public void touchUp(InputEvent event, float x, float y,
                                int pointer, int button) {
                down = false;
                mTriumphCardImage.addAction(Actions.color(Color.WHITE));
                super.touchUp(event, x, y, pointer, button);
            }

            // Leaving the card restores white even though the press may still be held.
            @Override
            public void exit(InputEvent event, float x, float y, int pointer,
                             Actor toActor) {
                mTriumphCardImage.addAction(Actions.color(Color.WHITE));
                super.exit(event, x, y, pointer, toActor);
            }

            @Override
            public void enter(InputEvent event, float x, float y, int pointer,
                              Actor fromActor) {
                // Comes back grey only if the press that began on the card is still held.
                if (down) mTriumphCardImage.addAction(Actions.color(GRAY_COLOR));
                super.enter(event, x, y, pointer, fromActor);
            }

            @Override
            public void clicked(InputEvent event, float x, float y) {
                // A swap needs the user's turn and a quiet table.
                if (!mMatch.isUserTurn() || mThrowing || mPickingUp || mAlphaing || mFlippingCard) {
                    return;
                }
                // Four-player matches never allow a triumph swap.
                if (mMatch.isPairs()) { // no triumph card exchange in pairs mode
                    return;
                }
                // changeTriumphCard checks the remaining rules and shows a notice when one fails.
                changeTriumphCard(mMatch.getUser(), true);
            }
        };

    }

    /**
     * Builds the cantes menu at the table's right edge: buttons for twenties in golds, cups,
     * swords and clubs, top to bottom, with the tute button under them, each under an
     * icon-and-label overlay group. The group, button and label names ("group"+suit,
     * "button"+suit, "label"+suit, with the suit in lower case) are the keys that updateCantes and
     * createTriumphCard look up.
     */
    private void createCantesButtons(){
        BitmapFont bmpFont = AssetsHandler.getInstance().findBitmapFont("yanone");
        Label.LabelStyle lblStyle = new Label.LabelStyle(bmpFont, Color.WHITE);
        // Final so the anonymous listeners could reach it.
        final Group groupBox = new Group();

        final Image box = new Image(new TextureRegion(AssetsHandler.getInstance().findRegion("menu_box")));
        groupBox.setName("group_box");
        groupBox.addActor(box);
        groupBox.setSize(box.getWidth(), box.getHeight());
        // Inside the table group, past its right edge and 20 pixels below its bottom.
        groupBox.setPosition(GROUP_TABLE.getWidth() - Tools.getScreenPixels(100), - Tools.getScreenPixels(20));

        // Top button with its own end art; the middle buttons share "menu_btn_mid" and the last
        // uses "menu_btn_bot".
        final ImageButton buttonGolds = new ImageButton(new TextureRegionDrawable(AssetsHandler
                .getInstance()
                .findRegion("menu_btn_top")), new TextureRegionDrawable(
                AssetsHandler.getInstance().findRegion("menu_btn_top_over")));
        buttonGolds.addListener(new ClickListener(){

            @Override
            public void clicked(InputEvent event, float x, float y) {
                doTwienties(CardSuit.GOLDS, true);
            }
        });
        // The first button sets the column's x; each later button sits under the one above with a
        // small gap.
        buttonGolds.setPosition(Tools.getScreenPixels(23), groupBox.getHeight() - buttonGolds.getHeight() - Tools.getScreenPixels(11));
        buttonGolds.setName("buttongolds");
        groupBox.addActor(buttonGolds);

        final ImageButton buttonCups = new ImageButton(new TextureRegionDrawable(AssetsHandler
                .getInstance()
                .findRegion("menu_btn_mid")), new TextureRegionDrawable(
                AssetsHandler.getInstance().findRegion("menu_btn_mid_over")));
        buttonCups.addListener(new ClickListener(){

            @Override
            public void clicked(InputEvent event, float x, float y) {
                doTwienties(CardSuit.CUPS, true);
            }
        });
        buttonCups.setPosition(buttonGolds.getX(), buttonGolds.getY() - buttonCups.getHeight() - Tools.getScreenPixels(4));
        buttonCups.setName("buttoncups");
        groupBox.addActor(buttonCups);

        final ImageButton buttonSwords = new ImageButton(new TextureRegionDrawable(AssetsHandler
                .getInstance()
                .findRegion("menu_btn_mid")), new TextureRegionDrawable(
                AssetsHandler.getInstance().findRegion("menu_btn_mid_over")));
        buttonSwords.addListener(new ClickListener(){

            @Override
            public void clicked(InputEvent event, float x, float y) {
                doTwienties(CardSuit.SWORDS, true);
            }
        });
        buttonSwords.setPosition(buttonGolds.getX(), buttonCups.getY() - buttonSwords.getHeight() - Tools.getScreenPixels(2));
        buttonSwords.setName("buttonswords");
        groupBox.addActor(buttonSwords);

        final ImageButton buttonClubs = new ImageButton(new TextureRegionDrawable(AssetsHandler
                .getInstance()
                .findRegion("menu_btn_mid")), new TextureRegionDrawable(
                AssetsHandler.getInstance().findRegion("menu_btn_mid_over")));
        buttonClubs.addListener(new ClickListener(){
            @Override
            public void clicked(InputEvent event, float x, float y) {
                doTwienties(CardSuit.CLUBS, true);
            }
        });
        buttonClubs.setName("buttonclubs");
        buttonClubs.setPosition(buttonGolds.getX(), buttonSwords.getY() - buttonClubs.getHeight() - Tools.getScreenPixels(2));
        groupBox.addActor(buttonClubs);

        final ImageButton buttonTute = new ImageButton(new TextureRegionDrawable(AssetsHandler
                .getInstance()
                .findRegion("menu_btn_bot")), new TextureRegionDrawable(
                AssetsHandler.getInstance().findRegion("menu_btn_bot_over")));
        // The tute button's name uses a capital T; updateCantes looks it up by this exact name.
        buttonTute.setName("buttonTute");
        buttonTute.addListener(new ClickListener(){

            @Override
            public void clicked(InputEvent event, float x, float y) {
                doTute(true);
            }
        });
        buttonTute.setPosition(buttonGolds.getX(), buttonClubs.getY() - buttonTute.getHeight() - Tools.getScreenPixels(2));
        groupBox.addActor(buttonTute);

        // Icon and label overlays are not touchable, so taps reach the buttons under them. They
        // are separate groups so updateCantes can fade a whole row with one alpha action.
        final Group groupTute = new Group();
        groupTute.setName("groupTute");
        final Image tuteIcon = new Image(new TextureRegion(AssetsHandler.getInstance().findRegion("ic_tute")));
        tuteIcon.setTouchable(Touchable.disabled);
        tuteIcon.setName("tuteIcon");
        // Positioned from the tute button, which this group does not hold; both share groupBox
        // coordinates.
        tuteIcon.setPosition(buttonTute.getX() + Tools.getScreenPixels(20), buttonTute.getY()+buttonTute.getHeight()/2 - tuteIcon.getHeight()/2);
        Label labelBottom = new Label(Tools.getString("tute"), lblStyle);
        labelBottom.setTouchable(Touchable.disabled);
        labelBottom.setName("labelFourth");
        labelBottom.setEllipsis(true);
        labelBottom.setAlignment(Align.center);
        labelBottom.setBounds(buttonTute.getX() + Tools.getScreenPixels(30),buttonTute.getY(),buttonTute.getWidth(),buttonTute.getHeight());
        groupTute.addActor(labelBottom);
        groupTute.addActor(tuteIcon);

        final Group groupClubs = new Group();
        groupClubs.setName("groupclubs");
        final Image iconClubs = new Image(new TextureRegion(AssetsHandler.getInstance().findRegion("ic_clubs")));
        iconClubs.setTouchable(Touchable.disabled);
        iconClubs.setName("iconClubs");
        iconClubs.setPosition(buttonClubs.getX() + Tools.getScreenPixels(10), buttonClubs.getY()+buttonClubs.getHeight()/2 - iconClubs.getHeight()/2);
        Label labelFourth = new Label(Tools.getString("the_twenties"), lblStyle);
        labelFourth.setTouchable(Touchable.disabled);
        labelFourth.setName("labelclubs");
        labelFourth.setEllipsis(true);
        labelFourth.setAlignment(Align.center);
        labelFourth.setBounds(buttonClubs.getX() + Tools.getScreenPixels(20),buttonClubs.getY(),buttonClubs.getWidth(),buttonClubs.getHeight());
        groupClubs.addActor(labelFourth);
        groupClubs.addActor(iconClubs);

        final Group groupSwords = new Group();
        groupSwords.setName("groupswords");
        final Image iconSwords = new Image(new TextureRegion(AssetsHandler.getInstance().findRegion("ic_swords")));
        iconSwords.setTouchable(Touchable.disabled);
        iconSwords.setName("iconSwords");
        iconSwords.setPosition(buttonSwords.getX() + Tools.getScreenPixels(10), buttonSwords.getY()+buttonSwords.getHeight()/2 - iconSwords.getHeight()/2);
        Label labelThird = new Label(Tools.getString("the_twenties"), lblStyle);
        labelThird.setTouchable(Touchable.disabled);
        labelThird.setName("labelswords");
        labelThird.setEllipsis(true);
        labelThird.setAlignment(Align.center);
        labelThird.setBounds(buttonSwords.getX() + Tools.getScreenPixels(20),buttonSwords.getY(),buttonSwords.getWidth(),buttonSwords.getHeight());
        groupSwords.addActor(labelThird);
        groupSwords.addActor(iconSwords);

        final Group groupCups = new Group();
        groupCups.setName("groupcups");
        final Image iconCups = new Image(new TextureRegion(AssetsHandler.getInstance().findRegion("ic_cups")));
        iconCups.setName("iconCups");
        iconCups.setPosition(buttonCups.getX() + Tools.getScreenPixels(10), buttonCups.getY()+buttonCups.getHeight()/2 - iconCups.getHeight()/2);
        iconCups.setTouchable(Touchable.disabled);
        Label labelSecond = new Label(Tools.getString("the_twenties"), lblStyle);
        labelSecond.setTouchable(Touchable.disabled);
        labelSecond.setName("labelcups");
        labelSecond.setEllipsis(true);
        labelSecond.setAlignment(Align.center);
        labelSecond.setBounds(buttonCups.getX() + Tools.getScreenPixels(20),buttonCups.getY(),buttonCups.getWidth(),buttonCups.getHeight());
        groupCups.addActor(labelSecond);
        groupCups.addActor(iconCups);

        final Group groupGolds = new Group();
        groupGolds.setName("groupgolds");
        final Image iconGolds = new Image(new TextureRegion(AssetsHandler.getInstance().findRegion("ic_golds")));
        iconGolds.setTouchable(Touchable.disabled);
        iconGolds.setName("iconGolds");
        iconGolds.setPosition(buttonGolds.getX() + Tools.getScreenPixels(10), buttonGolds.getY()+buttonGolds.getHeight()/2 - iconGolds.getHeight()/2);
        Label labelTop = new Label(Tools.getString("the_twenties"), lblStyle);
        labelTop.setTouchable(Touchable.disabled);
        labelTop.setName("labelgolds");
        labelTop.setEllipsis(true);
        labelTop.setAlignment(Align.center);
        labelTop.setBounds(buttonGolds.getX() + Tools.getScreenPixels(20),buttonGolds.getY(),buttonGolds.getWidth(),buttonGolds.getHeight());
        groupGolds.addActor(labelTop);
        groupGolds.addActor(iconGolds);

        // Overlays are added after the buttons so they draw on top.
        groupBox.addActor(groupSwords);
        groupBox.addActor(groupClubs);
        groupBox.addActor(groupCups);
        groupBox.addActor(groupGolds);
        groupBox.addActor(groupTute);
        // Lives inside the table group, so it moves with the table.
        GROUP_TABLE.addActor(groupBox);
    }

    /**
     * Handles the end of a drag or a double tap. It throws the card when the double tap or drop is
     * valid, and otherwise restores the card's face and snaps the hand back into its slots. It
     * does nothing while any animation runs or while the card is greyed.
     */
    protected void dragStopped(InputEvent event, float x, float y, float xOrig, float yOrig, boolean doubleClick) {
        // Returns at once when the match reports the user as round winner.
        if (mMatch.isRoundWinner(mMatch.getUser())) return;
        if (mPickingUp) return;
        if (mAlphaing) return;
        if (mFlippingCard) return;
        if (mThrowing) return;

        // The card image that owns the listener which fired.
        Image actor = (Image) event.getListenerActor();

        if (actor.getColor().equals(GRAY_COLOR))return;

        final Card card = (Card) actor.getUserObject();
        // While an automatic move is playing, a card the user drops is only put back in place.
        if (mDoingAutomaticMove) {
            actor.setDrawable(new TextureRegionDrawable(card.region));
            postOrderCards();
        } else {
            Vector3 pos = new Vector3(Gdx.input.getX(), Gdx.input.getY(), 0);
            mStage.getCamera().unproject(pos);

            // A manual play ends any run of automatic moves, so the abandon countdown starts over.
            mAutomaticMoves = 0;

            // A double tap throws wherever the card is; a drop throws only over the table.
            if (doubleClick) {
                // While a REDIS send is pending, a throw is turned down and the card snaps back,
                // so outgoing messages are not interleaved.
                if (mSendingMessage) {
                    actor.setDrawable(new TextureRegionDrawable(card.region));
                    postOrderCards(mMatch.getUser());
                } else {
                    doThrowAction(mMatch.getUser(), actor, true);
                }
            } else {
                // The card's unscaled bounds must overlap the drop zone.
                if (isOverTable(actor) && mMatch.isUserTurn()) {
                    if (mSendingMessage) {
                        actor.setDrawable(new TextureRegionDrawable(card.region));
                    } else {
                        doThrowAction(mMatch.getUser(), actor, true);
                    }
                } else {
                    // Dropped elsewhere: the face is restored and the whole hand is re-laid out,
                    // so the card returns to its slot.
                    actor.setDrawable(new TextureRegionDrawable(card.region));
                    postOrderCards(mMatch.getUser());
                }
            }
        }
    }

    /**
     * Starts a rematch: the match model is reset and the hand winner cleared, so setupInitialTurn
     * treats the next deal as the first.
     */
    protected void newMatch() {
        mMatch.newMatch();
        // A null handWinner is how setupInitialTurn recognises the first hand.
        mMatch.handWinner = null;   // new match, new HAND
        this.newRound();
    }

    /**
     * Clears the table for another round of the same match and deals again. Images are removed
     * before deal() creates new ones for the new hands.
     */
    protected void newRound() {
        for (User user : mMatch.users) {
            LogUtil.i("User '" + user + "' rounds won: " + user.roundsWon);
        }
        // Host-side count of CARDS_OK acknowledgements starts again for the new deal.
        mCardsOK = 0;
        mMatch.newRound();
        // The deck was faded out when it ran empty last round.
        if (mMatch.isSingle()) {
            mDeck.addAction(Actions.fadeIn(0));
            mLabelDeck.addAction(Actions.fadeIn(0));
        }

        GROUP_USER_CARDS.clear();
        GROUP_OPPONENT_CARDS.clear();

        // The triumph image is rebuilt by createTriumphCard during the deal unless the match is
        // cabron.
        if (mTriumphCardImage != null) {
            mTriumphCardImage.remove();
        }
        updateViewPoints();
        LogUtil.i("NEW ROUND - BAZA IS: " + mMatch.baza);
        this.deal();
    }

    /**
     * Throw without init, used for local throws.
     */
    private void doThrowAction(final User user, Image thrownCard, boolean send) {
        doThrowAction(user, thrownCard, send, false);
    }

    /**
     * Moves a card from `user`'s hand to that seat's spot on the table. Model changes (removing
     * from the hand, adding to baza, firstCard, card.player) wait for the move to finish, so
     * during the SPEED seconds the card is still in user.cards. The end then either schedules the
     * trick winner, when the last seat has thrown, or advances the turn and may start the computer
     * opponent. `init` marks throws replayed by updateBaza, which must not start the computer.
     */
    private void doThrowAction(final User user, final Image thrownCard, boolean send, final boolean init) {
        LogUtil.i("doThrowAction");
        LogUtil.i("mThrowing: "  + mThrowing);
        LogUtil.i("mUserTurn: "  + mMatch.isUserTurn());
        // In multiplayer no throw starts while offline; the user's card simply stays in hand.
        if (Tools.isMultiplayer(mMatch.mode) && !Tools.hasInternetConnection()) {
            return;
        }
        // A throw already moving wins; this call is dropped.
        if (mThrowing) return;

        // A notice still on screen is closed because the game has moved on.
        if (mNotificationsBar.isShowing()) {
            mNotificationsBar.close();
        }
        // Set first so every other input path sees the throw at once; the end runnable clears it.
        mThrowing = true;
        // The flying card cannot be grabbed again.
        thrownCard.setTouchable(Touchable.disabled);
        final Card card = (Card) thrownCard.getUserObject();

        LogUtil.i("Throwing card user: " + user.profile.emailId);
        LogUtil.i("Thrown card is: " + thrownCard);

        if (mMatch.isYou(user)) {
            // Lays out the rest of the hand without this card so the gap closes while the card
            // flies; the model still holds it until the end runnable.
            postOrderUserCardsWithoutThrown(card);
        }

        // show the card back while it is not the user's turn
        if (!mMatch.isUserTurn()) {
            // A card thrown on another seat's turn is face down until flipThrownCard reveals it on
            // arrival.
            thrownCard.setDrawable(new TextureRegionDrawable(mDorsoRegion));
        }


        // A triumph-suit card that leads a trick is announced as "arrastro". In two-player matches
        // this applies only once the deck is empty. Example: triumph in cups, empty trick, deck
        // empty, and a cups card leads — the bubble and voice play.
        if (mMatch.baza.isEmpty() && mMatch.triumphCard != null
                && (card.getSuit().equals(mMatch.triumphCard.getSuit())) &&
                (!mMatch.isSingle() || Deck.getInstance().cards.size() <= 0)) {

            String sound = user.profile.gender.toLowerCase() + "_arrastro";
            playSound(sound);
            showBubble(getBubbleGroup(Tools.getString("arrastro"), user), TALK_TIME);
        }

        thrownCard.toFront();
        // Only local decisions are sent; throws replayed from peers come with send=false.
        if (Tools.isMultiplayer(mMatch.mode) && send) {
            WebData webData = JSONUtils.getObject(MessageType.GAME, TuteAction.THROW_CARD.toString());
            // Payload is SUIT_RANK from the enums' names, the same format that getCardFromString
            // reads back.
            webData.data = card.getSuit() + "_" + card.getRank();
            if (user.bot) {
                webData.bot = "true";
            }
            mSendMessagesQueue.add(webData);
        }
        // Lays out the current seat's remaining hand; for the user this repeats the layout that
        // postOrderUserCardsWithoutThrown started.
        this.postOrderCards();
        // Target spot and rotation come from mMatch.currentTurn, which must still be the thrower's
        // seat here.
        Action move = this.getActionThrownCardMove();
        final float rotation = getThrownCardRotation();

        Action end = Actions.run(new Runnable() {
            @Override
            public void run() {
                LogUtil.i("THROW ACTION ENDED");
                mDoingAutomaticMove = false;
                mThrowing = false;
                // The hand and the trick change only now, after the move, so the model lags the
                // animation by SPEED seconds.
                user.cards.remove(card);
                // Records the thrower's seat on the card, for calculateWinner and the trick logic.
                card.player = mMatch.currentTurn;
                // The first card of the trick sets the lead suit for alphaCards.
                if (mMatch.baza.isEmpty()) {
                    mMatch.firstCard = card;
                }
                mMatch.baza.add(card);
                tableImageCards.add(thrownCard);
                // Cards thrown on another seat's turn are revealed with a flip at scale 0.43; the
                // user's own cards only play a suit sound.
                if (!mMatch.isUserTurn()) {
                    float scale = .43f;
                    flipThrownCard(thrownCard, rotation, scale);
                } else {

                    SoundsPlayer.getInstance().playSound("card_" + card.getSuit().toString().toLowerCase());
                }

                // currentTurn has not advanced yet, so this is the thrower. After a human throws,
                // all greying is removed from the user's hand.
                if (mMatch.getCurrentUser().isHuman()) {
                    unAlphaCards();
                }

                postOrderCards();
                LogUtil.i("Baza: " + mMatch.baza);

                // After the last seat throws, the timers stop and the trick is scored after 1
                // second, so every card can be seen on the table.
                if (mMatch.isLastUser()) {
                    turnOffTimers();
                    Action end = Actions.run(new Runnable() {
                        @Override
                        public void run() {
                            pickCardsWinner();
                        }
                    });
                    mStage.addAction(Actions.sequence(Actions.delay(1), end));
                } else {
                    // Otherwise the turn passes, and the next seat's cantes, timer and greying are
                    // updated.
                    changeTurns();
                    // The computer is started only by the host, only when the next seat is not
                    // human, and never for a replayed throw. Non-hosts wait for the host's
                    // messages instead.
                    if (mMatch.getCurrentUser().isHuman() || init || !mMatch.iAmHost) {
                        LogUtil.i("mMatch.getCurrentUser(): " + mMatch.getCurrentUser() +", is bot: " + mMatch.getCurrentUser().bot);
                        LogUtil.i("Avoiding playOpponent, init is: " + init);

                    } else {
                        playOpponent();
                    }
                }
            }
        });
        // Move, rotate and shrink to table scale together over SPEED seconds; the end runnable
        // runs after all three.
        Action parallel = Actions.parallel(move, Actions.rotateTo(rotation, SPEED), Actions.scaleTo(SCALE_TABLE_CARDS, SCALE_TABLE_CARDS, SPEED));
        LogUtil.i("THROW ACTION STARTED");
        thrownCard.addAction(Actions.sequence(parallel, end));
    }

    /**
     * Angle of a thrown card by seat: in three- and four-player matches 0, 90, 180 and -90 for
     * seats 0 to 3, so each card points at its thrower; in two-player matches 0 and 180. Any other
     * seat gives 0.
     */
    private float getThrownCardRotation() {
        float rotation = 0;
        if (mMatch.isPairs() || mMatch.isThreesome()) {
            switch (mMatch.currentTurn) {
                case 0:
                    rotation = 0;
                    break;
                case 1:
                    rotation = 90;
                    break;
                case 2:
                    rotation = 180;
                    break;
                case 3:
                    rotation = -90;
                    break;
            }
        } else {
            switch (mMatch.currentTurn) {
                case 0:
                    rotation = 0;
                    break;
                case 1:
                    rotation = 180;
                    break;
            }
        }
        return rotation;
    }

    /**
     * Ends a trick. The model picks the winner and gives them the trick's cards, every table image
     * flies toward the winner's seat over 0.6 seconds, and then a delayed runnable scores, checks
     * cantes on the trick, and either ends the round or match, draws new cards, or starts the next
     * trick.
     */
    protected void pickCardsWinner() {
        LogUtil.i("pickCardsWinner()");
        this.turnOffTimers();
        mPickingCardsWinner = true;
        // Sets mMatch.handWinner, used for the rest of this method.
        mMatch.calculateWinner();
        mMatch.firstBazaEnded = true;
        LogUtil.i("*** HAND winner: " + mMatch.handWinner);
        // The won cards are added before the animation, so the winner's picked cards are already
        // complete when points are summed.
        for (Card card : mMatch.baza) {
            mMatch.handWinner.pickedCards.add(card);
        }
        // Allows every player one triumph swap again for the next trick.
        for (User user : mOriginalUsers) {
            user.changedPinta = false;
        }
        LogUtil.i("*** tableImageCards: " + tableImageCards);
        for (Image cardImage : tableImageCards) {
            Action move = this.getActionMovePickTableCards();
            // Each table card turns to face the winner's seat while it moves, on the same 0.6
            // seconds as the move.
            Action rotate = Actions.rotateTo(getPickedCardRotation(mMatch.handWinner), .6f);
            cardImage.addAction(Actions.parallel(rotate, move));
            cardImage.toFront();
            // Depending on who won, the other hand's group is raised over the departing cards.
            // Avatars, chat, the ad band and the notification bar are then raised again so the
            // cards pass beneath them.
            if (mMatch.isYou(mMatch.handWinner)) {
                GROUP_OPPONENT_CARDS.toFront();
            } else {
                GROUP_USER_CARDS.toFront();
                mGenericModal.toFront();
            }
            GROUP_AVATARS.toFront();
            GROUP_CHAT.toFront();
            mAdActor.toFront();
            mNotificationsBar.toFront();
        }

        // Keeps an open profile modal above the cards that were just raised.
        mUserInfoModal.toFront();

        // Runs when the cards have left the table, 0.6 seconds after the moves start.
        Action end = Actions.run(new Runnable() {
            @Override
            public void run() {
                // One more trick is counted, and the winner is marked as having won at least one,
                // which changeTriumphCard's isFirstBaza check and the saved state use.
                mMatch.bazasPlayed++;
                mMatch.handWinner.oneBazaWon = true;
                mMatch.sumRoundPoints();
                updateViewPoints();

                mPickingCardsWinner = false;
                // Returns the suit of a cante completed by this trick, or null.
                CardSuit suitCante = mMatch.bazaHasCante();
                LogUtil.remark("pick cards winner");
                LogUtil.i("mMatch.triumphCard: " + mMatch.triumphCard);

                if (suitCante != null) {
                    // With no triumph card set, the first cante makes the twelve of its suit the
                    // triumph and counts as forties for the winner.
                    if (mMatch.triumphCard == null) {
                        mMatch.triumphCard = Deck.getInstance().getCard(suitCante, CardRank.TWELVE);
                        createTriumphCard();
                        // send=false: each device detects this cante itself from the same trick,
                        // so nothing is sent.
                        doUpdateForties(mMatch.handWinner, false);
                    } else {
                        // +20
                        if (mMatch.isFortiesTalked()) {
                            // With a triumph already set, a later cante counts as twenties only
                            // after the forties have been sung.
                            doUpdateTwenties(mMatch.handWinner, suitCante, false);
                        }
                    }
                }

                // No cards left in any hand: the last trick's bonus and the round result are
                // added, and the match or round ends.
                if (mMatch.noMoreUserCards()) {
                    mMatch.sumLastBazaPoints();
                    mMatch.sumRound();
                    boolean end = mMatch.checkEndOfMatch();
                    if (end) {
                        showEndOfMatch();
                    } else {
                        showEndOfRound();
                    }
                } else {
                    // Two-player matches with cards left in the deck draw one card each before the
                    // next trick. In multiplayer only one device runs the draws: the computer, a
                    // simulated match, a bot winner's host, or the device of the local winner. The
                    // peer replays them from PICK_CARD messages.
                    if (!Deck.getInstance().cards.isEmpty() && mMatch.isSingle()) {
                        if (!Tools.isMultiplayer(mMatch.mode) ||
                                mMatch.isSimulatedMultiplayerCurrentUser(mMatch.mode)
                                        || (Tools.isMultiplayer(mMatch.mode) && mMatch.handWinner.bot) ||
                                (Tools.isMultiplayer(mMatch.mode) && mMatch.getUser().equals(mMatch.handWinner))
                                ) {

                            LogUtil.i("-------- PICKING CARDS ---------");
                            LogUtil.i("-------- PICKING CARDS ---------");
                            // The user's draw has doEnd=true, so its end restarts the timers and
                            // calls initTurns.
                            Action pickUserAction = Actions.run(new Runnable() {
                                @Override
                                public void run() {
                                    doPickupCard(null, mMatch.getUser(), true, true);
                                    updateCantes();
                                }
                            });

                            Action pickOppAction = Actions.run(new Runnable() {
                                @Override
                                public void run() {
                                    doPickupCard(null, mMatch.getOpponent(), false, true);
                                }
                            });

                            // Opponent first, then the user half a second later, so the two draws
                            // do not overlap.
                            mStage.addAction(Actions.sequence(pickOppAction, Actions.delay(.5f),
                                    pickUserAction));
                        }
                    } else {
                        LogUtil.i("NOT PICKING UP CARDS HERE.");
                        // No draw this trick: the triumph card is dimmed to show the pile is done,
                        // except in three-player matches.
                        if (!mMatch.isThreesome()) {
                            mTriumphCardImage.addAction(Actions.alpha(0.7f, 1.0f));
                        }
                        initTurns();
                    }
                }
            }
        });
        // Waits as long as the 0.6-second move so the scoring runs after the cards are gone.
        mStage.addAction(Actions.sequence(Actions.delay(.6f), end));
    }

    /**
     * Angle for cards flying to the winner by seat: 0 for the user, 90 right, 180 top, -90 left.
     */
    private float getPickedCardRotation(User handWinner) {
        float rotation;
        int userPos = mMatch.getUserPosition(handWinner);
        if (userPos == 1) rotation = 90;
        else if (userPos == 3) rotation = -90;
        else if (userPos == 2) rotation = 180;
        else rotation = 0;
        return rotation;
    }

    private void showEndOfMatch() {
        mThrowing = false;
        // A second call while the modal is up does nothing, so two triggers show only one modal.
        if (mIngameModal.isShowing()) {
            LogUtil.i("END OF MATCH was showing, ignore and exit.");
        } else {
            // resend pending messages
            for (WebData m : mSendMessagesQueue) {
                LogUtil.remark("Rending unsent message: " + m);
                sendMessage(m, getOpponentKeys());
            }
            // All queued messages are sent at once; the per-poll sender stops when the modal
            // freezes the stage.
            mSendMessagesQueue.clear();
            // Other modals are closed so the end modal is the only one open.
            if (mUserInfoModal.isShowing()) mUserInfoModal.close();
            if (mDisconnectedOppModal.isShowing()) mDisconnectedOppModal.close();

            LogUtil.i("END OF MATCH!");
            updateViewPoints();
            // Rankings are updated when the result is shown, before any button is pressed.
            RankingUtils.updateRankings(mMatch);

            ScreenManager.getHandler().showAds(false);
            // A finished match can no longer be resumed, so the save is removed.
            GameState.delete();
            mGameState = null;
            // Matches that cannot be replayed here get only a continue button that exits:
            // abandoned matches, regional wins, and multiplayer matches with more than two
            // players.
            if (mMatch.userAbandoned || mMatch.opponentAbandoned ||
                    (mMatch.isUserMatchWinner() && Tools.isRegional(mMatch.mode)) ||
                    (Tools.isMultiplayer(mMatch.mode) && !mMatch.isSingle())) {
                // Continue exits after turning the ad banner back to its match setting.
                mIngameModal.positiveCallback = new Callback<Object>() {
                    @Override
                    public void onCallback(final Object pCallbackValue) {
                        mIngameModal.close();
                        ScreenManager.getHandler().showAds(mWithAds);
                        exitGame();
                    }
                };
                mIngameModal.show(mMatch, Tools.getString("continue"));

            } else {
                // Two-player matches offer rematch and continue.
                if (mMatch.isSingle()) {
                    mIngameModal.positiveCallback = new Callback<Object>() {
                        @Override
                        public void onCallback(final Object pCallbackValue) {
                            mIngameModal.close();
                            // A peer that already declined the rematch turns the rematch button
                            // into the cancellation notice.
                            if (mRematchCancelled) {
                                showRematchCancelled();
                            } else {
                                ScreenManager.getHandler().showAds(mWithAds);
                                newMatch();
                            }
                        }
                    };
                    // Declining tells a multiplayer opponent so their rematch shows as cancelled,
                    // then exits.
                    mIngameModal.negativeCallback = new Callback<Object>() {
                        @Override
                        public void onCallback(final Object pCallbackValue) {
                            mIngameModal.close();
                            if (Tools.isMultiplayer(mMatch.mode) && mMatch.isSingle()) {
                                WebData json = JSONUtils.getObject(MessageType.CONNECTION, ConnectionType.REMATCH_CANCELLED.toString());
                                sendMessage(json, getOpponentKeys());
                            }
                            ScreenManager.getHandler().showAds(mWithAds);
                            exitGame();
                        }
                    };
                    // First label is the positive (rematch) button, second the negative (continue
                    // and exit).
                    mIngameModal.show(mMatch, Tools.getString("rematch"), Tools.getString("continue"));
                } else {
                    mIngameModal.positiveCallback = new Callback<Object>() {
                        @Override
                        public void onCallback(final Object pCallbackValue) {
                            mIngameModal.close();
                            ScreenManager.getHandler().showAds(mWithAds);
                            exitGame();
                        }
                    };
                    mIngameModal.show(mMatch, Tools.getString("continue"));
                }
            }

            // don't show message indicators if it's exhibition
            if (!Tools.isExhibition(mMatch.mode)) {
                // Exhibition matches get no result bar. The bar shows opponent abandoned, user
                // abandoned, or a win with RankingUtils.POINTS_SUM.
                if (mMatch.opponentAbandoned) {
                    mIngameModal.showMessageBar(mMatch, Tools.getString("modal_end_of_match_body_9", mMatch.getOpponent().profile.getFirstName()));
                } else if (mMatch.userAbandoned) {
                    mIngameModal.showMessageBar(mMatch, Tools.getString("modal_end_of_match_body_6"));
                } else if (mMatch.isUserMatchWinner()) {
                    if (Tools.isSinglePlayer(mMatch.mode)) {
                        mIngameModal.showMessageBar(mMatch, Tools.getString("modal_end_of_match_body_14", RankingUtils.POINTS_SUM));
                    } else {
                        mIngameModal.showMessageBar(mMatch, Tools.getString("modal_end_of_match_body_15", RankingUtils.POINTS_SUM));
                    }
                }
            }
        }
    }

    /**
     * Ends a round that did not end the match: the next starter advances, pending messages are
     * sent, and the continue button of the modal starts the next round.
     */
    private void showEndOfRound() {
        mThrowing = false;
        LogUtil.i("END OF ROUND!");
        updateViewPoints();
        // A restored game is only replayed on its first deal.
        mGameState = null;

        ScreenManager.getHandler().showAds(false);
        // Starter rotates through the players; with 3 players it goes 0, 1, 2, 0.
        mMovingTurn++;
        if (mMovingTurn == mOriginalUsers.size()) mMovingTurn = 0;

        // resend pending messages
        for (WebData m : mSendMessagesQueue) {
            LogUtil.remark("Rending unsent message: " + m);
            sendMessage(m, getOpponentKeys());
        }
        // Emptied after sending so nothing goes out twice.
        mSendMessagesQueue.clear();

        // Continue turns ads back on and deals the next round.
        mIngameModal.positiveCallback = new Callback<Object>() {
            @Override
            public void onCallback(final Object pCallbackValue) {
                ScreenManager.getHandler().showAds(true);
                mIngameModal.close();
                newRound();
            }
        };
        mIngameModal.show(mMatch, Tools.getString("continue"));
    }

	/**
	 * Destination off screen past the winner's seat for won cards. In three- and four-player
	 * matches: below for seat 0, right for 1, above for 2, left for 3. In two-player matches the x
	 * is centred and only the y differs. Any other seat leaves (0, 0).
	 */
	private Action getActionMovePickTableCards() {
		int pos = mMatch.getUserPosition(mMatch.handWinner);
		float x = 0, y = 0;
		// Offsets differ per side so the cards clear the screen even when turned.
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
		// Same 0.6 seconds as the rotation started in pickCardsWinner.
		return Actions.moveTo(x, y, 0.6f);
	}

	/**
	 * Lets the computer play the current seat after 1 second. It runs offline, or in multiplayer
	 * when the seat is a simulated or bot player and this device is host, so only one device
	 * decides bot moves. Priority: triumph swap, tute, forties, twenties, and otherwise a throw.
	 */
	protected void playOpponent() {
		// True when the current seat is played by a bot within a multiplayer match.
		boolean isBot = mMatch
				.isSimulatedMultiplayerCurrentUser(mMatch.mode);
		// LOOKS FOR BOT ACTIONS IF GAME IS SIMULATED MULTIPLAYER ONLY IF IM THE HOST!!
		if (!Tools.isMultiplayer(mMatch.mode)
				|| isBot && (!isBot || (isBot && mMatch.iAmHost))) {
			// The boolean expression reduces to: not multiplayer, or the current seat is a bot and
			// this device is host.
			LogUtil.i("playOpponent()");
			Action end = Actions.run(new Runnable() {

				@Override
				public void run() {
					// Bot moves in multiplayer are sent so peers replay them; offline nothing is
					// sent.
					boolean send = mMatch
							.isSimulatedMultiplayerCurrentUser(mMatch.mode);
					// Computer seats are CPU instances; this cast requires the current user to be
					// one.
					CPU opponent = (CPU) mMatch.getCurrentUser();
					// Checks run in this order each time; forties and twenties need !talked, so a
					// player who just sang goes on to throw when playOpponent runs again.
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
			// One second of pause so the human sees the turn change before the computer acts.
			mStage.addAction(Actions.sequence(Actions.delay(1), end));
		}
	}

	/**
	 * Carries out one action for the current seat, chosen by the computer or received from a peer.
	 * The turn clock restarts at 30. Forties and twenties call playOpponent again after 1.5
	 * seconds so the same seat goes on to throw; for a peer's message that call does nothing on
	 * non-host devices.
	 */
	protected void doPlayOpponent(TuteAction pAction, Card pPickedCard,
			Card pThrownCard, boolean send) {
		LogUtil.i("doPlayOpponent()");
		LogUtil.i("Action is: " + pAction);
		User user = mMatch.getCurrentUser();
		mRemainingTime = 30;
		switch (pAction) {
		// A pick is only the timer reset; the draw itself arrives separately as PICK_CARD and is
		// handled in processGameMessage.
		case PICK_CARD:
			updateTimers();
			break;
		case THROW_CARD:
			// Throwing ends the talking phase, so the next turn may sing again.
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
			// The seat sings the first suit in which it holds twenties.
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

	/**
	 * Draws a card for `user`, the deck's top card (index 0) when pPickedCard is null, or the
	 * named card when a peer says which. It adds the card to the hand at once, queues a PICK_CARD
	 * message when sending, and flies a new image from the deck to the hand. `doEnd` marks the
	 * last draw of the phase: it stops the timers first and afterwards restarts them and begins
	 * the next trick.
	 */
	private void doPickupCard(Card pPickedCard, final User user,
			final boolean doEnd, boolean pSend) {
		// The counter spins before the card leaves the deck, from the current size to one less,
		// for example 12 down to 11.
		updateDeckTotal(1);
		if (doEnd)
			turnOffTimers();
		mPickingUp = true;
		// Index 0 is the top of the pile, so a triumph card moved to the end of the list is drawn
		// last.
		if (pPickedCard == null)
			pPickedCard = Deck.getInstance().cards.remove(0);
		else
			Deck.getInstance().cards.remove(pPickedCard);
		if (Tools.isMultiplayer(mMatch.mode) && pSend) {
			WebData webData = JSONUtils.getObject(MessageType.GAME,
					TuteAction.PICK_CARD.toString());
			webData.data = pPickedCard.getSuit() + "_" + pPickedCard.getRank();
			// Names the drawer, because a peer's second PICK_CARD may be for a seat other than the
			// sender.
			webData.player = user.profile.emailId;
			if (user.bot)
				webData.bot = "true";
			mSendMessagesQueue.add(webData);
		}
		final boolean isUser = mMatch.isYou(user);
		// The hand gains the card now, before the animation; postOrderCards after the move puts it
		// in its slot.
		user.cards.add(pPickedCard);
		LogUtil.i("Added " + pPickedCard + " TO USER '" + user + "'s CARDS");
		final Image imageCard = new Image(new TextureRegion(pPickedCard.region));
		// Opponents' draws stay face down.
		if (!isUser) {
			imageCard.setDrawable(new TextureRegionDrawable(
					new TextureRegion(mDorsoRegion)));
		}
		// Deck position is inside the table group, so the table's position is added for stage
		// coordinates.
		imageCard.setPosition(GROUP_TABLE.getX() + mDeck.getX(),
				GROUP_TABLE.getY() + mDeck.getY());
		imageCard.setName(pPickedCard.toString());
		imageCard.setScale(SCALE_TABLE_CARDS);
		LogUtil.i("isUser: " + isUser);
		float x, y, rotation;
		float scale;
		if (isUser) {
			// Slot 7 is only the flight target; the order runnable then moves the card to its real
			// slot.
			int pos = 7;
			x = setXDataFirstPosition(pos);
			y = setYDataFirstPosition(pos);
			rotation = getCardRotation(x);
			scale = 1;
		} else {
			// Opponent draws head for slot 7 of the top row, the two-player opponent's row.
			x = setXDataThirdPosition(7);
			y = setYDataThirdPosition(7);
			rotation = getOppCardRotationThird(x);
			scale = 0.6f;
		}
		Action move = Actions.moveTo(x, y, SPEED);
		Action parallel = Actions.parallel(move, Actions.scaleTo(scale, scale,
				SPEED), Actions.rotateTo(rotation, SPEED));
		imageCard.setUserObject(pPickedCard);

		// Re-lays out the current seat's hand once the card lands.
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
				// When the deck is empty, the deck and counter fade out and the triumph card dims
				// to 0.7.
				if (Deck.getInstance().cards.isEmpty()) {
					mDeck.addAction(Actions.fadeOut(0.5f));
					mLabelDeck.addAction(Actions.fadeOut(0.5f));
					mTriumphCardImage.addAction(Actions.alpha(0.7f, 0.5f));
				}
				// Only the last draw of a phase restarts timers and starts the next trick.
				if (doEnd) {
					updateTimers();
					initTurns();
				}

			}
		});
		imageCard.addAction(Actions.sequence(parallel, order, end));
		// A drawn user card gets the same drag and double-tap listeners as a dealt one.
		if (isUser) {
			GROUP_USER_CARDS.addActor(imageCard);
			imageCard.addListener(mDragCardListener);
			imageCard.addListener(mDoubleClick);

		} else {
			GROUP_OPPONENT_CARDS.addActor(imageCard);
		}
	}

	/**
	 * Throws a card for the current seat, found on stage by its name, the card's toString. The
	 * search covers the whole stage, so it works whether the image is in the user or opponent
	 * group.
	 */
	private void doOpponentThrow(Card pThrownCard, boolean send,
			boolean init) {
		LogUtil.i("pThrownCard: " + pThrownCard);
		Image image = (Image) mStage.getRoot().findActor(
				pThrownCard.toString());
		LogUtil.i("Image: " + image);
		doThrowAction(mMatch.getCurrentUser(), image, send, init);
	}

	/**
	 * Reveals a face-down thrown card. The image is hidden, a FlipActor plays the flip at the
	 * card's spot, and at the end the image gets its face, becomes visible again, and a suit sound
	 * plays. A call while a flip is running is dropped and that card stays face down.
	 */
	protected void flipThrownCard(final Image imCard, final float rotation,
			final float scale) {
		if (!mFlippingCard) {
			mFlippingCard = true;
			// The real image stays hidden for the whole flip, so only the flip is seen.
			imCard.setVisible(false);
			final Card card = (Card) imCard.getUserObject();
			FlipActor flip = new FlipActor(card);
			// Runs when the flip animation ends.
			Callback<Object> endCallback = new Callback<Object>() {

				@Override
				public void onCallback(Object pCallbackValue) {
					imCard.setDrawable(new TextureRegionDrawable(
							new TextureRegion(card.region)));
					imCard.setVisible(true);
					flip.remove();
					SoundsPlayer.getInstance().playSound(
							"card_" + card.getSuit().toString().toLowerCase());
					mFlippingCard = false;
					// Scale 0.35 is only passed by doThrowToTriumph, so it marks a triumph swap,
					// and the hidden triumph image is shown again.
					if (scale == 0.35f) {
						mTriumphCardImage.setVisible(true);
					}
				}
			};
			// Offsets line the flip actor up with the rotated image, one pair per angle; any other
			// angle uses the upright offsets.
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
			// Drawn just above the table so hands and avatars still cover it.
			flip.setZIndex(GROUP_TABLE.getZIndex() + 1);
		}

	}

	/**
	 * Table spot a thrown card moves to, from the thrower's seat mMatch.currentTurn. In three- and
	 * four-player matches each of the four sides has its own spot; in two-player matches seat 1
	 * uses the top spot. Any other seat moves to (0, 0).
	 */
	private Action getActionThrownCardMove() {
		float x = 0;
		float y = 0;

		// Side seats are offset by the scaled card height so a turned card stays on the table.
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
						- (CARDS_HEIGHT * SCALE_TABLE_CARDS) / 2 + Tools.getScreenPixels(55);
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
		return Actions.moveTo(x, y, SPEED);
	}

	/**
	 * Lays out the user's hand as if discardedCard were already gone: every other card moves to a
	 * slot numbered without it. This closes the gap as soon as a throw starts, while the model
	 * still holds the card.
	 */
	private void postOrderUserCardsWithoutThrown(Card discardedCard) {
		int pos = 0;
		// A filtered copy, so the hand list itself is not changed yet.
		ArrayList<Card> cards = new ArrayList<Card>();
		for (Card card : mMatch.getUser().cards) {
			if (!card.equals(discardedCard)) {
				cards.add(card);
			}
		}
		for (Card card : cards) {
			Image image = (Image) GROUP_USER_CARDS.findActor(card.toString());
			image.toFront();
			// Seat 0 layout, slot by slot: with cards A, B, C and B thrown, A goes to slot 0 and C
			// to slot 1.
			setCardData(mMatch.getUser(), image, pos, 0, SPEED);
			pos++;
		}

	}

	/**
	 * True when the card's unscaled bounds overlap the drop zone. The hand group sits at the stage
	 * origin, so card coordinates are already stage coordinates.
	 */
	protected boolean isOverTable(Image actor) {
		Rectangle actorRect = new Rectangle(actor.getX(), actor.getY(),
				actor.getWidth(), actor.getHeight());
		// Any overlap counts, even a corner.
		return Intersector.overlaps(mTableRect, actorRect);
	}

	protected void orderNonGrayCards() {
		try {
			// Sorts the hand with Card's SortParameter.ALPHA comparator; any exception is caught
			// and the order kept.
			Collections.sort(mMatch.getUser().cards,
					Card.getComparator(Card.SortParameter.ALPHA));
		} catch (Exception e) {

		}
	}

	/**
	 * Lays out the hand of whoever's turn it is now.
	 */
	private void postOrderCards() {
		postOrderCards(mMatch.getCurrentUser());
	}

	/**
	 * Moves every image of `pUser`'s hand to the slot given by its index in pUser.cards. The local
	 * user's images come from the user group, anyone else's from the opponent group.
	 */
	private void postOrderCards(User pUser) {
		LogUtil.i("postOrderCards()");
		// Slots count only cards that have an image, so a card without one leaves no gap.
		int pos = 0;
		for (Card card : pUser.cards) {
			Image image;
			if (mMatch.isYou(pUser)) {
				image = (Image) GROUP_USER_CARDS.findActor(card.toString());
			} else {
				image = (Image) GROUP_OPPONENT_CARDS.findActor(card.toString());
			}
			// A card added to the hand before its image exists is skipped until the next layout.
			if (image != null) {
				image.toFront();
				setCardData(pUser, image, pos, mMatch.getUserPosition(pUser),
						SPEED);
				pos++;
			}
		}

	}

	/**
	 * Greys the cards the user may not play in the current trick, then reorders the hand. In
	 * two-player matches with cards still in the deck any card may be played, so nothing is
	 * greyed. mAlphaing blocks throws until the 0.5-second tint has finished.
	 */
	private void alphaCards() {
		// Draw phase of a two-player match: no follow rules yet.
		if (mMatch.isSingle() && Deck.getInstance().cards.size() > 0) {
			mAlphaing = false;
		} else {
			mAlphaing = true;
			User user = mMatch.getUser();
			// Subsets of the hand: cards of the lead suit, lead-suit cards that beat the trick,
			// triumph cards, and triumph cards that beat the trick.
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
			// Whether the trick was led with triumph.
			boolean arrastro = mMatch.isArrastro();
			LogUtil.i("arrastro: " + arrastro);
			for (Card card : user.cards) {
				// Every card starts allowed; the rules below may set it again.
				card.alpha = false;
				// Empty trick: the user leads, so every card is allowed.
				if (mMatch.baza.isEmpty()) {
					mAlphaing = false;
				} else if (firstSuitBiggerCards.size > 0
						&& (!mMatch.bazaHasTriumph() || arrastro)) {
					// First rule: with lead-suit cards that win, and the trick not yet trumped (or
					// led with triumph), only those may be played. Example: cups led with a 4 and
					// the hand holds cups 7 and cups 2 — if only the 7 beats the trick, every card
					// except the cups 7 is greyed.
					if (!firstSuitBiggerCards.contains(card, false))
						doAlphaCard(card);
				}
				// Empate chico o De lo mio poner lo justo
				else if (firstSuitCards.size > 0) {
					// Else with any lead-suit card, the user must follow suit.
					if (!firstSuitCards.contains(card, false))
						doAlphaCard(card);
				} else if (thiumphSuitBiggerCards.size > 0) {
					// Else with a triumph that beats the trick, only such triumphs may be played.
					if (!thiumphSuitBiggerCards.contains(card, false))
						doAlphaCard(card);
				} else if (thiumphSuitCards.size > 0
						&& (!mMatch.bazaHasTriumph() || arrastro)) {
					// Else with any triumph, while the trick is not trumped or was led with
					// triumph, the user must trump.
					if (!thiumphSuitCards.contains(card, false))
						doAlphaCard(card);
				} else
					mAlphaing = false;
			}
			// Sorting and re-laying out follow the greying, so the allowed cards take their new
			// slots at once.
			orderNonGrayCards();
			postOrderCards();
			Action end = Actions.run(new Runnable() {

				@Override
				public void run() {
					mAlphaing = false;

				}
			});
			// Throws stay blocked until the 0.5-second tint has ended.
			mStage.addAction(Actions.sequence(Actions.delay(.5f), end));
		}
	}

	private void unAlphaCards() {
		User user = mMatch.getUser();
		for (Card card : user.cards) {
			card.alpha = false;
			Image image = (Image) GROUP_USER_CARDS.findActor(card.toString());
			if (image != null) {
				// Fades every card back to white over half a second and clears its flag.
				image.addAction(Actions.color(Color.WHITE, 0.5f));
			}
		}
	}

	private void doAlphaCard(Card card) {
		card.alpha = true;
		Image image = (Image) GROUP_USER_CARDS.findActor(card.toString());
		if (image != null) {
			// The grey tint is the flag the input handlers test, so it must be exactly GRAY_COLOR
			// once the half-second fade ends.
			image.addAction(Actions.color(GRAY_COLOR, 0.5f));
		}
	}

	/**
	 * Tilt of a user card from its x, mapped linearly from [0, scaled 3 × card width] onto [10°,
	 * -5°] (medium density: [15°, 5°]). At x = 0 the tilt is 10°; at the range end -5°; halfway
	 * 2.5°. Values outside the range extrapolate, so cards to the right tilt further.
	 */
	protected float getCardRotation(float x) {
		float in_min = Tools.getScreenPixels(0);
		float in_max = Tools.getScreenPixels(CARDS_WIDTH * 3);
		float out_min = 10f;
		float out_max = -5f;
		if (Tools.isMedDensity()) {
			out_min = 15;
			out_max = 5;
		}
		// Linear map: (x - in_min) * (out_max - out_min) / (in_max - in_min) + out_min.
		return (x - in_min) * (out_max - out_min) / (in_max - in_min) + out_min;
	}

	/**
	 * Right-hand seat cards stand at 90°.
	 */
	private float getOppCardRotationSecond(float x) {
		return 90;
	}

	/**
	 * Top seat cards are upside down.
	 */
	private float getOppCardRotationThird(float x) {
		return 180;
	}

	/**
	 * Left-hand seat cards stand at -90°.
	 */
	private float getOppCardRotationFourth(float x) {
		return -90;
	}

	/**
	 * Exchanges two cards in the user's hand list and moves only pCardTwo's image into pCardOne's
	 * old slot. The dragged card, pCardOne, keeps following the pointer and finds its slot when it
	 * is dropped.
	 */
	private void swapCard(Card pCardOne, Card pCardTwo) {
		User user = mMatch.getUser();
		try {
			// Both indexes are read before either set, so the second set writes to the right
			// place.
			int iCardOne = user.getCardPos(pCardOne);
			int iCardTwo = user.getCardPos(pCardTwo);
			user.cards.set(iCardOne, pCardTwo);
			user.cards.set(iCardTwo, pCardOne);
			Image imgCardTwo = (Image) GROUP_USER_CARDS.findActor(pCardTwo
					.toString());
			// Seat 0 layout for the neighbour in its new slot.
			setCardData(mMatch.getUser(), imgCardTwo, iCardOne, 0, SPEED);
		} catch (Exception e) {
			LogUtil.e(e);
		}
	}

	/**
	 * Starts a deal: turn clock to 30, next hand user, throwing flag cleared. Multiplayer matches
	 * with at least two live players deal over the network; all other cases deal locally and lay
	 * out at once.
	 */
	private void deal() {
		mRemainingTime = 30;
		// Moves the hand role to the next player before the new cards come.
		mMatch.changeHandUser();
		mThrowing = false;
		// With one or no live human left, the local deck is used even in multiplayer.
		if (Tools.isMultiplayer(mMatch.mode) && mMatch.getAliveUsers() > 1) {
			dealMultiplayerCards();
		} else {
			Deck.getInstance().dealCards(mMatch);
			doDeal();
		}

	}

	/**
	 * Lays out a deal whose hands are already in the model. It picks the triumph (offline only; in
	 * multiplayer it comes from the host), builds the triumph image unless the match is cabron,
	 * updates cantes, sorts the user's hand, animates the deal and spins the deck counter.
	 */
	private void doDeal() {
		updateAvatars();
		logCards();
		tableImageCards = new ArrayList<Image>();
		// In multiplayer, setTriumphCard already ran on the host and the others read the triumph
		// from TRIUMPH_CARD.
		if (!Tools.isMultiplayer(mMatch.mode))
			setTriumphCard();
		LogUtil.i("TRIUMPH CARD: " + mMatch.triumphCard);
		// Cabron matches have no triumph card image.
		if (!mMatch.isCabron())
			createTriumphCard();
		updateCantes();
		// Sorted before dealCards so the images fly straight to their sorted slots.
		orderCards();
		dealCards();
		// The counter spins from 40 down to what is left after the deal; the 30 is passed to
		// ScoreLabel.spin as its third argument.
		mLabelDeck.spin(40, Deck.getInstance().cards.size(), 30);
		updateViewPoints();
		// Shows the cabron explanation the first time a cabron match is dealt.
		checkCabronMessage();
	}

	private void checkCabronMessage() {
		// A preference flag makes the warning appear once per install.
		boolean checked = Tools.getPreferenceBool("prefs_cabron_warn", false);
		if (!checked && mMatch.cabrero) {
			// The flag is saved before the modal shows, so quitting from the modal does not bring
			// it back.
			Tools.savePreference("prefs_cabron_warn", true);
			// Multiplayer gets a plain notice; offline also offers a help button that opens the
			// help screen.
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

    /**
     * Turns the cante buttons on or off for the user's current hand. A cante needs the user's
     * turn, no cante yet this turn (mDisableAllCantes), cantes still allowed for the user, and a
     * match that is not cabron. Disabled rows fade to alpha 0.5 and ignore touches. Forties take
     * precedence: when they are available every twenties button stays off and only the
     * triumph-suit row is lit.
     */
    private void updateCantes()
    {
        final User user = mMatch.getUser();

        // When set, all four twenties buttons stay off and only the triumph row is switched on at
        // the end.
        boolean fortiesEnabled = false;

        // Forties need the same turn and lock conditions; cabron matches never enable them.
        if (user.hasForties(mMatch) && mMatch.isUserTurn() && !mDisableAllCantes && !user.cantesNoLongerAvailable) {
            if (!mMatch.isCabron()) {
                fortiesEnabled = true;
                // hadATalk records that the user was offered a cante this turn.
                user.hadATalk = true;
            }
        }

        ImageButton but;
        Group group;
        // Clubs row: on only when forties are off and clubs twenties are in hand. In cabron
        // matches it stays dimmed even when held. The golds, swords and cups rows below repeat
        // this test with their own suit.
        if (!fortiesEnabled && user.hasTwenties(mMatch, CardSuit.CLUBS) && mMatch.isUserTurn() && !mDisableAllCantes && !user.cantesNoLongerAvailable) {
            // Cabron matches keep the row visible but dimmed and untouchable.
            if (!mMatch.isCabron()) {
                group = (Group) GROUP_TABLE.findActor("groupclubs");
                group.addAction(Actions.alpha(1));

                but = (ImageButton) GROUP_TABLE.findActor("buttonclubs");
                but.setTouchable(Touchable.enabled);
                user.hadATalk = true;
            } else {
                group = (Group) GROUP_TABLE.findActor("groupclubs");
                group.addAction(Actions.alpha(0.5f));

                but = (ImageButton) GROUP_TABLE.findActor("buttonclubs");
                but.setTouchable(Touchable.disabled);
            }
        } else {
            group = (Group) GROUP_TABLE.findActor("groupclubs");
            group.addAction(Actions.alpha(0.5f));

            but = (ImageButton) GROUP_TABLE.findActor("buttonclubs");
            but.setTouchable(Touchable.disabled);
        }

        // Golds row, same rule as clubs.
        if (!fortiesEnabled && user.hasTwenties(mMatch, CardSuit.GOLDS) && mMatch.isUserTurn() && !mDisableAllCantes && !user.cantesNoLongerAvailable) {
            if (!mMatch.isCabron()) {
                group = (Group) GROUP_TABLE.findActor("groupgolds");
                group.addAction(Actions.alpha(1));

                but = (ImageButton) GROUP_TABLE.findActor("buttongolds");
                but.setTouchable(Touchable.enabled);
                user.hadATalk = true;
            } else {
                group = (Group) GROUP_TABLE.findActor("groupgolds");
                group.addAction(Actions.alpha(0.5f));

                but = (ImageButton) GROUP_TABLE.findActor("buttongolds");
                but.setTouchable(Touchable.disabled);
            }
        } else {
            group = (Group) GROUP_TABLE.findActor("groupgolds");
            group.addAction(Actions.alpha(0.5f));

            but = (ImageButton) GROUP_TABLE.findActor("buttongolds");
            but.setTouchable(Touchable.disabled);
        }

        if (!fortiesEnabled && user.hasTwenties(mMatch, CardSuit.SWORDS) && mMatch.isUserTurn() && !mDisableAllCantes && !user.cantesNoLongerAvailable) {
            if (!mMatch.isCabron()) {
                group = (Group) GROUP_TABLE.findActor("groupswords");
                group.addAction(Actions.alpha(1));

                but = (ImageButton) GROUP_TABLE.findActor("buttonswords");
                but.setTouchable(Touchable.enabled);
                user.hadATalk = true;
            } else {
                group = (Group) GROUP_TABLE.findActor("groupswords");
                group.addAction(Actions.alpha(0.5f));

                but = (ImageButton) GROUP_TABLE.findActor("buttonswords");
                but.setTouchable(Touchable.disabled);
            }
        } else {
            group = (Group) GROUP_TABLE.findActor("groupswords");
            group.addAction(Actions.alpha(0.5f));

            but = (ImageButton) GROUP_TABLE.findActor("buttonswords");
            but.setTouchable(Touchable.disabled);
        }

        if (!fortiesEnabled && user.hasTwenties(mMatch, CardSuit.CUPS) && mMatch.isUserTurn() && !mDisableAllCantes && !user.cantesNoLongerAvailable) {
            if (!mMatch.isCabron()) {
                group = (Group) GROUP_TABLE.findActor("groupcups");
                group.addAction(Actions.alpha(1));

                but = (ImageButton) GROUP_TABLE.findActor("buttoncups");
                but.setTouchable(Touchable.enabled);
                user.hadATalk = true;
            } else {
                group = (Group) GROUP_TABLE.findActor("groupcups");
                group.addAction(Actions.alpha(0.5f));

                but = (ImageButton) GROUP_TABLE.findActor("buttoncups");
                but.setTouchable(Touchable.disabled);
            }
        } else {
            group = (Group) GROUP_TABLE.findActor("groupcups");
            group.addAction(Actions.alpha(0.5f));

            but = (ImageButton) GROUP_TABLE.findActor("buttoncups");
            but.setTouchable(Touchable.disabled);
        }

        // Tute also needs the match to be played with tute.
        if (user.hasTute(mMatch) && mMatch.isUserTurn() && mMatch.withTute && !mDisableAllCantes && !user.cantesNoLongerAvailable) {
            if (!mMatch.isCabron()) {
                group = (Group) GROUP_TABLE.findActor("groupTute");
                group.addAction(Actions.alpha(1));

                but = (ImageButton) GROUP_TABLE.findActor("buttonTute");
                but.setTouchable(Touchable.enabled);
            } else {
                group = (Group) GROUP_TABLE.findActor("groupTute");
                group.addAction(Actions.alpha(0.5f));

                but = (ImageButton) GROUP_TABLE.findActor("buttonTute");
                but.setTouchable(Touchable.disabled);
            }
        } else {
            group = (Group) GROUP_TABLE.findActor("groupTute");
            group.addAction(Actions.alpha(0.5f));

            but = (ImageButton) GROUP_TABLE.findActor("buttonTute");
            but.setTouchable(Touchable.disabled);
        }

        // Lights the row of the triumph suit, whose label createTriumphCard set to forties.
        // Example: triumph in cups lights "groupcups" and "buttoncups".
        if (fortiesEnabled) {
            String suit = mMatch.triumphCard.getSuit().toString().toLowerCase();

            group = (Group) GROUP_TABLE.findActor("group" + suit);
            group.addAction(Actions.alpha(1));

            but = (ImageButton) GROUP_TABLE.findActor("button" + suit);
            but.setTouchable(Touchable.enabled);
        }
    }

    /**
     * Logs every hand and the deck.
     */
    private void logCards()
    {
        for(User u : mMatch.users) {
            LogUtil.i("Cards user  " + u.profile.emailId);

            String c = "";
            for (Card card : u.cards) {
                c += card + ",";
            }
            LogUtil.i(c);
        }

        Deck.getInstance().log();
    }

    /**
     * Begins a new trick: it empties the trick and its images, sets the player who leads, and
     * either waits for the user or starts the computer. Then the avatars, timers and cante buttons
     * are refreshed.
     */
    private void initTurns()
    {
        LogUtil.i("\n\n -----  initTurns() ----- \n\n");
        // Both lists must be empty before the next throw; pickCardsWinner has already used them.
        mMatch.baza.clear();
        tableImageCards.clear();

        // Reset throwing state...
        mThrowing = false;

        // The trick winner becomes the next hand user and the player to lead.
        mMatch.setHandUser();

        // The deck is touchable only on the user's turn.
        if (mMatch.isUserTurn()) {
            mDeck.setTouchable(Touchable.enabled);
        } else {
            mDeck.setTouchable(Touchable.disabled);
            playOpponent();
        }

        updateAvatars();

        updateTimers();

        LogUtil.i("HAND USER: " + mMatch.handUser);
        LogUtil.i("CURRENT TURN: " + mMatch.currentTurn);

        // Called last so the buttons reflect the new turn.
        updateCantes();
    }

    /**
     * Passes the turn inside a trick. Cantes are unlocked for the new player; on the user's turn
     * the game is saved and the forbidden cards are greyed.
     */
    private void changeTurns()
    {
        LogUtil.i("\n\n****** changeTurns() ******\n");
        // The model advances currentTurn to the next seat.
        mMatch.changeTurns();

        // Re-enable cantes...
        mDisableAllCantes = false;
        // Refreshed after the unlock so the new player's cantes can light.
        updateCantes();

        // Reset throwing state...
        mThrowing = false;

        // The deck is touchable only on the user's turn.
        if (mMatch.isUserTurn()) {
            mDeck.setTouchable(Touchable.enabled);
            // Regional matches are saved at the start of each of the user's turns.
            doSaveGame();
            // Greys the cards that cannot follow the trick just played.
            alphaCards();
        } else {
            mDeck.setTouchable(Touchable.disabled);
        }

        updateAvatars();

        updateTimers();

        LogUtil.i("CURREN TURN: " + mMatch.currentTurn);
    }

    private void turnOffTimers()
    {
        // getting avatars
        SpineActor userOne = (SpineActor)GROUP_AVATARS.findActor("timerUser");
        SpineActor userTwo = (SpineActor)GROUP_AVATARS.findActor("timerOppOne");
        SpineActor userThree = (SpineActor)GROUP_AVATARS.findActor("timerOppTwo");
        SpineActor userFour = (SpineActor)GROUP_AVATARS.findActor("timerOppThree");

        Label timerUserOne = (Label) GROUP_AVATARS.findActor("labelTimeUser0");
        Label timerUserTwo = (Label) GROUP_AVATARS.findActor("labelTimeUser1");
        Label timerUserThree = (Label) GROUP_AVATARS.findActor("labelTimeUser2");
        Label timerUserFour = (Label) GROUP_AVATARS.findActor("labelTimeUser3");

        // set avatars non visibles
        userOne.setVisible(false);
        // All four Spine timers and all four digit labels are hidden.
        userTwo.setVisible(false);
        userThree.setVisible(false);
        userFour.setVisible(false);

        // set invisibles
        timerUserOne.setVisible(false);
        timerUserTwo.setVisible(false);
        timerUserThree.setVisible(false);
        timerUserFour.setVisible(false);
    }


    // update timmers for the avatar to know who need to play
    private void updateTimers()
    {
        LogUtil.i("updateTimers()");
        // Every turn change restarts the clock at 30 seconds.
        mRemainingTime = 30;

        // getting avatars
        SpineActor userOne = (SpineActor)GROUP_AVATARS.findActor("timerUser");
        SpineActor userTwo = (SpineActor)GROUP_AVATARS.findActor("timerOppOne");
        SpineActor userThree = (SpineActor)GROUP_AVATARS.findActor("timerOppTwo");
        SpineActor userFour = (SpineActor)GROUP_AVATARS.findActor("timerOppThree");

        Label timerUserOne = (Label) GROUP_AVATARS.findActor("labelTimeUser0");
        Label timerUserTwo = (Label) GROUP_AVATARS.findActor("labelTimeUser1");
        Label timerUserThree = (Label) GROUP_AVATARS.findActor("labelTimeUser2");
        Label timerUserFour = (Label) GROUP_AVATARS.findActor("labelTimeUser3");

        // Shows only the current seat's timer. In multiplayer it plays the countdown ring at
        // TIMER_SCALE / seconds left and shows its digits; offline only the static marker shows.
        // In two-player matches seat 1 uses the top slot's timer and digits (index 2), matching
        // createUsersData.
        int pos = mMatch.getUserPosition(mMatch.getCurrentUser());
        switch (pos) {
            case 0:
                userOne.setVisible(true);
                userOne.setPause(false);

                if (Tools.isMultiplayer(mMatch.mode))
                {
                    // With 30 seconds left the ring plays at 18.038 / 30 ≈ 0.60, so the
                    // 18.038-second animation lasts 30 seconds.
                    userOne.setTimeScale(TIMER_SCALE / mRemainingTime);
                    userOne.setAnimation("animation", false);

                    timerUserOne.setVisible(true);
                    timerUserTwo.setVisible(false);
                    timerUserThree.setVisible(false);
                    timerUserFour.setVisible(false);

                }
                userTwo.setVisible(false);
                userThree.setVisible(false);
                userFour.setVisible(false);
                break;
            case 1:
                userOne.setVisible(false);
                // The two-player opponent lives in the top slot, so its timer and digit label are
                // the third ones.
                if (mMatch.isSingle()) {
                    userTwo.setVisible(false);
                    userThree.setVisible(true);
                    userThree.setPause(false);

                    if (Tools.isMultiplayer(mMatch.mode)) {
                        userThree.setTimeScale(TIMER_SCALE / mRemainingTime);
                        userThree.setAnimation("animation", false);
                        timerUserOne.setVisible(false);
                        timerUserTwo.setVisible(false);
                        timerUserThree.setVisible(true);
                        timerUserFour.setVisible(false);
                    }
                } else {
                    userTwo.setVisible(true);
                    userTwo.setPause(false);

                    if (Tools.isMultiplayer(mMatch.mode)) {
                        userTwo.setTimeScale(TIMER_SCALE / mRemainingTime);
                        userTwo.setAnimation("animation", false);
                        timerUserOne.setVisible(false);
                        timerUserTwo.setVisible(true);
                        timerUserThree.setVisible(false);
                        timerUserFour.setVisible(false);
                    }
                    userThree.setVisible(false);
                }

                userFour.setVisible(false);
                break;
            case 2:
                userOne.setVisible(false);
                userTwo.setVisible(false);
                userThree.setVisible(true);
                userThree.setPause(false);

                if (Tools.isMultiplayer(mMatch.mode))
                {
                    userThree.setTimeScale(TIMER_SCALE / mRemainingTime);
                    userThree.setAnimation("animation", false);

                    timerUserOne.setVisible(false);
                    timerUserTwo.setVisible(false);
                    timerUserThree.setVisible(true);
                    timerUserFour.setVisible(false);

                }

                userFour.setVisible(false);
                break;
            case 3:
                userOne.setVisible(false);
                userTwo.setVisible(false);
                userThree.setVisible(false);
                userFour.setVisible(true);
                userFour.setPause(false);

                if (Tools.isMultiplayer(mMatch.mode))
                {
                    userFour.setTimeScale(TIMER_SCALE / mRemainingTime);
                    userFour.setAnimation("animation", false);

                    timerUserOne.setVisible(false);
                    timerUserTwo.setVisible(false);
                    timerUserThree.setVisible(false);
                    timerUserFour.setVisible(true);

                }

                break;
        }
    }
    private void updateViewTimer()
    {
        LogUtil.i("mRemainingTime: " + mRemainingTime);

        int pos = mMatch.getUserPosition(mMatch.getCurrentUser());
        // Label by seat index. Unlike processTimer, this does not shift seat 1 to slot 2 in
        // two-player matches.
        Label timerUser = (Label) GROUP_AVATARS.findActor("labelTimeUser" + pos);

        timerUser.setText(String.valueOf(mRemainingTime));
    }

    /**
     * Writes "won / total" on each score label. In cabron matches, rounds lost are shown instead
     * of rounds won. In four-player matches partners show their team's count: the top slot repeats
     * the user's and the left slot repeats seat 1's.
     */
    private void updateViewPoints()
    {
        Label lblUser = (Label) GROUP_AVATARS.findActor("labelPtsUser");
        Label lblOppOne = (Label) GROUP_AVATARS.findActor("labelPtsOppOne");
        Label lblOppTwo = (Label) GROUP_AVATARS.findActor("labelPtsOppTwo");
        Label lblOppThree = (Label) GROUP_AVATARS.findActor("labelPtsOppThree");

        // Only roundsUserTwo starts at zero; the other two are always assigned below.
        int roundsUser, roundsUserOne, roundsUserTwo  = 0;

        // getting rounds won

        if (mMatch.isCabron())
        {
            roundsUser = mMatch.getUser().roundsLost;
        }else {
            roundsUser = mMatch.getUser().roundsWon;
        }

        if (mMatch.isCabron())
        {
            roundsUserOne = mMatch.getUser(1).roundsLost;
        }else {
            roundsUserOne = mMatch.getUser(1).roundsWon;
        }

        // Seat 2 exists only in three- and four-player matches.
        if (mMatch.isPairs() || mMatch.isThreesome()) {
            if (mMatch.isCabron())
            {
                roundsUserTwo = mMatch.getUser(2).roundsLost;
            }else {
                roundsUserTwo = mMatch.getUser(2).roundsWon;
            }

        }

        // For example 2 won out of 5 shows "2 / 5".
        lblUser.setText(roundsUser + " / " + mMatch.totalRounds);

        //if is pairs...
        if (mMatch.isPairs()) {
            lblOppOne.setText(roundsUserOne + " / " + mMatch.totalRounds);
            // The top slot is the user's partner in four-player matches.
            lblOppTwo.setText(roundsUser + " / " + mMatch.totalRounds);
            lblOppThree.setText(roundsUserOne + " / " + mMatch.totalRounds);
        } else if (mMatch.isThreesome()) {
            lblOppOne.setText(roundsUserOne + " / " + mMatch.totalRounds);
            lblOppTwo.setText(roundsUserTwo + " / " + mMatch.totalRounds);
        } else {
            // Two-player: the only opponent's count goes in the top slot's label.
            lblOppTwo.setText(roundsUserOne + " / " + mMatch.totalRounds);
        }


    }

    /**
     * Animates the deal. It sets the starting turn and timer, then creates one image per card for
     * every seat, starting from the user and going around the table, each card flying from its
     * seat's edge of the screen to its slot. Half a second later the user's cards are greyed or
     * the computer plays. A restored game then replays its saved trick.
     */
    private void dealCards()
    {
        // Deal animation length; the follow-up runnable waits the same time.
        float speed = 0.5f;
        int cardPos = 0;

        // Must run before updateTimers, which reads the current turn.
        setupInitialTurn();

        LogUtil.i("USER TURN: " + mMatch.currentTurn);

        // turn on the timmer for the player willing to play
        updateTimers();

        // Deal cards...
        int i = mMatch.getUserPosition(mMatch.getUser());
        LogUtil.i("User position: " + i);
        // Goes around all seats once, wrapping the index at the player count.
        int cant = mMatch.users.size();
        for (int j = 0; j < cant; j++) {
            // User at index i; mMatch.users puts the local user at 0, so this starts with the
            // user.
            User user = mMatch.users.get(i);
            int userPos = i;
            // Each card gets an image named after the card and carrying it as user object; every
            // later lookup by card depends on this.
            for (Card card : user.cards) {

                Image imageCard = new Image(new TextureRegion(card.region));
                imageCard.setName(card.toString());
                imageCard.setUserObject(card);

                // Opponent cards start face down at 60% scale, just off screen beside their seat.
                if (userPos > 0) {
                    imageCard.setDrawable(new TextureRegionDrawable(mDorsoRegion));
                    // Seat 1 comes from above in two-player matches, where it sits at the top, and
                    // from the right otherwise.
                    if (userPos == 1) {
                        if (mMatch.isSingle()) {
                            imageCard.setPosition(mStage.getWidth() / 2, mStage.getHeight() + CARDS_HEIGHT);
                        } else {
                            imageCard.setPosition(mStage.getWidth() + CARDS_WIDTH, mStage.getHeight() / 2);
                        }
                    } else if (userPos == 2) {
                        imageCard.setPosition(mStage.getWidth() / 2, mStage.getHeight() + CARDS_HEIGHT);
                    } else {
                        // Seat 3 comes from the left.
                        imageCard.setPosition( - CARDS_WIDTH, mStage.getHeight() / 2);
                    }
                    imageCard.setScale(0.6f);

                    GROUP_OPPONENT_CARDS.addActor(imageCard);

                    // The top and left seats' cards are pushed to the back so later cards in that
                    // hand draw under earlier ones.
                    if ((mMatch.isSingle() && userPos == 1) || userPos == 2 || userPos == 3) {
                        imageCard.toBack();
                    }
                } else {
                    // Only the user's cards get the drag and double-tap listeners.
                    imageCard.addListener(mDragCardListener);
                    imageCard.addListener(mDoubleClick);

                    // User cards rise from below the screen's centre.
                    imageCard.setPosition(mStage.getWidth() / 2, - CARDS_HEIGHT);
                    GROUP_USER_CARDS.addActor(imageCard);
                }

                // Flies the card to its slot in its seat's layout over the deal time.
                setCardData(user, imageCard, cardPos, userPos, speed);

                cardPos++;
            }

            // Slot numbers restart for each seat.
            cardPos = 0;

            userPos++;
            i++;
            // Wraps so every seat is dealt once.
            if (i == cant) {
                i = 0;
            }
        }

        // Now that cards have been dealt, activate the logic/action

        Action end = Actions.run(new Runnable() {
            @Override
            public void run() {
                // After the deal the user's forbidden cards are greyed, or the computer plays the
                // first card.
                if (mMatch.isUserTurn()) {
                    alphaCards();
                } else {
                    // When restoring, updateBaza replays the saved throws, so the computer is not
                    // started here.
                    if (mGameState == null) {     // continue game...
                        playOpponent();
                    }
                }
            }
        });
        // Waits for the deal animation.
        mStage.addAction(Actions.sequence(Actions.delay(speed), end));

        // Replays the saved trick right away; its throws are spaced by their own delays.
        if (mGameState != null) {
            updateBaza();
        }
    }

    /**
     * Sets who leads the first trick of a round. In multiplayer the first hand belongs to the
     * first original user, and later rounds to mOriginalUsers[mMovingTurn] mapped to its local
     * seat. Offline mMovingTurn is used as the seat directly, and the very first deal is saved.
     */
    private void setupInitialTurn()
    {
        mThrowing = false;

        if (Tools.isMultiplayer(mMatch.mode)) {
            if (mMatch.handWinner == null) {
                // First hand: the host (first original user) starts...
                User userHost = mOriginalUsers.get(0);
                // Seats differ between devices because each rotates its own user to seat 0, so the
                // original user is turned into this device's seat.
                mMatch.currentTurn = mMatch.getUserPosition(userHost);
            } else {
                LogUtil.i("MOVING TURN: " + mMovingTurn);
                // Updating moving user...
                User userTurn = mOriginalUsers.get(mMovingTurn);
                // Same mapping for the rotating starter.
                mMatch.currentTurn = mMatch.getUserPosition(userTurn);
            }
        } else {
            if (mMatch.handWinner == null) {
                LogUtil.i("FIRST DEAL!");
                // Saves the game at the first deal of a match.
                doSaveGame();
            }

            mMatch.currentTurn = mMovingTurn;
        }
    }

    // Spins the deck counter down by the given cant of cards
    protected void updateDeckTotal(final int cant)
    {
        LogUtil.i("------updateDeckTotal: " + cant);
        // Spins from the deck size to that size minus `cant`; call it before removing the cards,
        // otherwise the counter starts one card low.
        mLabelDeck.spin(Deck.getInstance().cards.size(), Deck.getInstance().cards.size() - cant);
    }

    /**
     * Builds or rebuilds the triumph card image at the small table piece and relabels the cante
     * rows, so the triumph suit reads forties and the others twenties.
     */
    private void createTriumphCard()
    {
        // An old image is removed so only one triumph image stays on the table.
        if (mTriumphCardImage != null) {
            mTriumphCardImage.remove();
        }

        // The triumph card is placed relative to the table piece created in the constructor.
        Image tableExtra = (Image) GROUP_TABLE.findActor("tableExtra");

        // The image carries its Card as user object, which changeTriumphCard reads.
        mTriumphCardImage = new Image(new TextureRegion(mMatch.triumphCard.region));
        mTriumphCardImage.setName("trimph_card");
        // Shifted left by half the scaled card width plus 8 pixels, and 13 pixels above the table
        // piece.
        mTriumphCardImage.setPosition(tableExtra.getX() - (CARDS_WIDTH / 2) * SCALE_TRIUMPH_CARD + Tools.getScreenPixels(8.0f), tableExtra.getY() + Tools.getScreenPixels(13.0f));
        mTriumphCardImage.setUserObject(mMatch.triumphCard);
        mTriumphCardImage.setScale(SCALE_TRIUMPH_CARD);
        mTriumphCardImage.setVisible(true);

        // Starts transparent; the branches below fade it in.
        mTriumphCardImage.setColor(new Color(1, 1, 1, 0));

        // Four-player and cabron matches show the card dimmed and cannot swap it. Other match
        // types show it fully and accept taps for a swap.
        if (mMatch.isPairs() || mMatch.isCabron()) {
            mTriumphCardImage.addAction(Actions.alpha(0.7f, 1));
        } else if (mMatch.isSingle() || mMatch.isNotCabron()) {
            mTriumphCardImage.addAction(Actions.alpha(1, 1));

            // Listener to be able to change pinta card...
            mTriumphCardImage.addListener(mClickTriumphCardListener);
        }

        // Added to the table group, then deck and counter are raised so they draw over it.
        GROUP_TABLE.addActor(mTriumphCardImage);

        // Puts in front the deck to make the spin playable...
        mDeck.toFront();
        // The counter must stay above the deck so its spin can be seen.
        mLabelDeck.toFront();

        Label myLabel;

        // All four suit labels are reset to twenties first, which clears any forties label from an
        // earlier triumph.
        Label labelGolds = (Label) GROUP_TABLE.findActor("labelgolds");
        labelGolds.setText(Tools.getString("the_twenties"));

        Label labelcups = (Label) GROUP_TABLE.findActor("labelcups");
        labelcups.setText(Tools.getString("the_twenties"));

        Label labelclubs = (Label) GROUP_TABLE.findActor("labelclubs");
        labelclubs.setText(Tools.getString("the_twenties"));

        Label labelswords = (Label) GROUP_TABLE.findActor("labelswords");
        labelswords.setText(Tools.getString("the_twenties"));

        // The triumph suit shows forties instead of twenties
        myLabel = (Label) GROUP_TABLE.findActor("label" + mMatch.triumphCard.getSuit().toString().toLowerCase());
        // The triumph suit's row is relabelled forties. Example: triumph in swords sets
        // "labelswords".
        myLabel.setText(Tools.getString("the_forties"));
    }

    /**
     * Tries to swap the triumph card for `user`. It needs a match that is neither cabron nor
     * four-player, a trick already won by that user, and no swap yet in this trick. Then the
     * triumph card decides the needed card: a seven or a two of triumphs. Any failed check shows a
     * notice and nothing changes.
     */
    protected void changeTriumphCard(User user, boolean send)
    {
        LogUtil.i("changeTriumphCard");
        // Cabron and four-player matches ignore swap requests without any notice.
        if (!mMatch.isCabron() && !mMatch.isPairs()) {
            // A player must have won a trick before swapping.
            if (!user.isFirstBaza(mMatch)) {
                LogUtil.i("No first baza won yet...");
                mNotificationsBar.show(Tools.getString("cant_change_pinta_baza"), false, true);
            } else if (user.changedPinta) {
                LogUtil.i("Already changed pinta here...");
                mNotificationsBar.show(Tools.getString("cant_change_pinta_same_time"), false, true);
            } else {
                // The player's seven and two of triumphs, either of which may be null.
                Card seven = user.getTriumphSeven(mMatch);
                Card two = user.getTriumphTwo(mMatch);

                // A triumph card that needs the seven, with no seven in hand, is refused with a
                // notice naming the suit; the same for the two below.
                if (mMatch.triumphCard.isSevenChangable() && seven == null) {
                    mNotificationsBar.show(Tools.getString("cant_change_pinta_no_seven", mMatch.triumphCard.getSuit().text), false, true);
                } else if (mMatch.triumphCard.isTwoChangable() && two == null) {
                    mNotificationsBar.show(Tools.getString("cant_change_pinta_no_two", mMatch.triumphCard.getSuit().text), false, true);
                } else {
                    // The card is read from the image's user object; it should match
                    // mMatch.triumphCard, which the image mirrors.
                    Card card = (Card) mTriumphCardImage.getUserObject();
                    if (card.isSevenChangable() && seven != null) {
                        doChangeTriumphCard(user, seven, send);
                    } else if (card.isTwoChangable() && two != null) {
                        doChangeTriumphCard(user, two, send);
                    }
                }
            }
        }
    }

    /**
     * Swaps the triumph card into `user`'s hand and sends `pCard` to the triumph spot. The old
     * triumph joins the hand and flies from the table into it, leaving the deck. When it lands,
     * doThrowToTriumph moves pCard under the deck and makes it the new triumph.
     */
    private void doChangeTriumphCard(final User user, final Card pCard, boolean send) {
        showBubble(getBubbleGroup(Tools.getString("pinta_change"), user), TALK_TIME);
        playSound(user.profile.gender.toLowerCase() + "_pinta");
        // Blocks a second swap by this player in this trick.
        user.changedPinta = true;
        final boolean isUser = mMatch.isYou(user);
        // The hand gains the old triumph at once, before the animation.
        user.cards.add(mMatch.triumphCard);
        LogUtil.i("Added TRIUMPH " + mMatch.triumphCard + " TO USER '" + user + "'s CARDS");
        Image imageCard = new Image(new TextureRegion(mMatch.triumphCard.region));
        // An opponent's new card flies face down.
        if (!isUser) {
            imageCard.setDrawable(new TextureRegionDrawable(new TextureRegion(mDorsoRegion)));
        }
        // The message carries the card given up, pCard, as SUIT_RANK.
        if (Tools.isMultiplayer(mMatch.mode) && send) {
            WebData webData = JSONUtils.getObject(MessageType.GAME, TuteAction.SWAP_TRIUMPH.toString());
            webData.data = pCard.getSuit() + "_" + pCard.getRank();
            if (user.bot) {
                webData.bot = "true";
            }
            mSendMessagesQueue.add(webData);
        }
        // The flight starts at the triumph card's spot; both positions are in table coordinates,
        // so the table offset is added.
        imageCard.setPosition(GROUP_TABLE.getX() + mTriumphCardImage.getX(), GROUP_TABLE.getY() + mTriumphCardImage.getY());
        imageCard.setName(mMatch.triumphCard.toString());
        imageCard.setScale(SCALE_TRIUMPH_CARD);
        // The old triumph card leaves the deck; pCard is added to the deck when the swap ends.
        Deck.getInstance().cards.remove((Card) mTriumphCardImage.getUserObject());
        // The triumph image is hidden while the swap runs.
        mTriumphCardImage.setVisible(false);
        float x;
        float y;
        float rotation;
        float scale;
        // The same targets and scale as a drawn card: slot 7 of the user's hand or of the top row.
        if (isUser) {
            x = setXDataFirstPosition(7);
            y = setYDataFirstPosition(7);
            rotation = getCardRotation(x);
            scale = 1.0F;
        } else {
            x = setXDataThirdPosition(7);
            y = setYDataThirdPosition(7);
            rotation = getOppCardRotationThird(x);
            scale = 0.6F;
        }
        Action move = Actions.moveTo(x, y, 0.5F);
        Action parallel = Actions.parallel(move, Actions.scaleTo(scale, scale, 0.5F), Actions.rotateTo(rotation, 0.5F));
        imageCard.setUserObject(mMatch.triumphCard);
        // When the old triumph lands, the hand is re-laid out and the given card starts toward the
        // triumph spot.
        Action end = Actions.run(new Runnable() {
            @Override
            public void run() {
                postOrderCards();
                doThrowToTriumph(user, pCard);
            }
        });
        // The card moves over 0.5 seconds, not SPEED.
        imageCard.addAction(Actions.sequence(parallel, end));
        if (isUser) {
            GROUP_USER_CARDS.addActor(imageCard);
            imageCard.addListener(mDragCardListener);
            imageCard.addListener(mDoubleClick);
        } else {
            GROUP_OPPONENT_CARDS.addActor(imageCard);
        }
    }

    /**
     * Moves `pCard` from `user`'s hand to the triumph spot and makes it the new triumph. When it
     * arrives, the image is removed, the triumph image shows pCard, the card leaves the hand and
     * joins the end of the deck, and the host starts the computer again if the turn belongs to it.
     */
    private void doThrowToTriumph(final User user, final Card pCard) {
        final Image thrownCard;
        // The card image is looked up in the group of the hand it comes from.
        if (mMatch.isYou(user)) {
            thrownCard = (Image)GROUP_USER_CARDS.findActor(pCard.toString());
        }else{
            thrownCard = (Image)GROUP_OPPONENT_CARDS.findActor(pCard.toString());
        }
        // Target is the triumph image's spot in stage coordinates.
        Action move = Actions.moveTo(GROUP_TABLE.getX() + mTriumphCardImage.getX(), GROUP_TABLE.getY() + mTriumphCardImage.getY() , 0.5F);
        Action end = Actions.run(new Runnable() {
            @Override
            public void run() {
                // Ends the swap's busy state.
                mThrowing = false;
                mDoingAutomaticMove = false;
                // On another seat's turn the card is face down and flips at scale 0.35, which
                // tells flipThrownCard to show the triumph image when the flip ends; on the user's
                // turn the image shows at once.
                if (!mMatch.isUserTurn()) {
                    float scale = 0.35F;
                    flipThrownCard(thrownCard, 0, scale);
                }else{
                    mTriumphCardImage.setVisible(true);
                }
                // Removed from whichever group holds it; removing it from the other group does
                // nothing.
                GROUP_OPPONENT_CARDS.removeActor(thrownCard);
                GROUP_USER_CARDS.removeActor(thrownCard);
                LogUtil.i("Throw to triumph finished: " + String.valueOf(pCard));
                // The model's triumph and the image's user object both change to pCard.
                mMatch.triumphCard = pCard;
                mTriumphCardImage.setDrawable(new TextureRegionDrawable(pCard.region));
                mTriumphCardImage.setUserObject(mMatch.triumphCard);
                // The hand loses pCard only now, at the end of the move.
                user.cards.remove(pCard);
                // Added at the end of the list, while draws take index 0, so the new triumph is
                // drawn last.
                Deck.getInstance().cards.add(pCard);
                LogUtil.i("********* CAMBIO DE PINTA **********");
                Deck.getInstance().log();
                postOrderCards();
                // The computer seat keeps playing after its swap, on the host only.
                if (!mMatch.getCurrentUser().isHuman() && mMatch.iAmHost) {
                    playOpponent();
                }

            }
        });
        // Rotation resets to 0 and the card shrinks to triumph scale while it moves.
        Action parallel = Actions.parallel(move, Actions.rotateTo(0, SPEED), Actions.scaleTo(SCALE_TRIUMPH_CARD, SCALE_TRIUMPH_CARD, SPEED));
        thrownCard.addAction(Actions.sequence(parallel, end));
    }

    private void updateAvatars() {

    }

    // counts the time for the current turn
    protected void processTimer() {
        // Does not count while dealing, while a trick is being picked, while a card is being
        // drawn, while the end or disconnected modal is up, or after an opponent abandoned.
        if (!mWaitingCards && !mPickingCardsWinner && !mPickingUp && !mIngameModal.isShowing() && !mDisconnectedOppModal.isShowing()
                && !mMatch.opponentAbandoned) {
            // Digit label by seat; in two-player matches seat 1 uses slot 2, the top slot.
            int pos = mMatch.getUserPosition(mMatch.getCurrentUser());
            if (mMatch.isSingle() && pos == 1) {
                pos++;
            }
            Label labelTimer = (Label)GROUP_AVATARS.findActor("labelTimeUser" + pos);
            // While time is left, the digits show it; the last five seconds beep on the user's
            // turn.
            if (mRemainingTime > 0) {
                labelTimer.setText(String.valueOf(mRemainingTime));
                if ((mRemainingTime == 5 || mRemainingTime == 1 || mRemainingTime == 2 || mRemainingTime == 3 || mRemainingTime == 4) &&
                        mMatch.isUserTurn()) {
                    SoundsPlayer.getInstance().playSound("beep");
                }
            } else {
                // At 0 the digits show 0 once. Each tick at 0 or below calls timeOver, which acts
                // on how far below zero the clock is.
                if (mRemainingTime == 0) {
                    labelTimer.setText(String.valueOf(mRemainingTime));
                }
                timeOver();
            }
            // Decrements even after time ran out; timeOver reads the growing overrun, for example
            // -20 after 20 late ticks.
            mRemainingTime--;
        }
    }

    // method called ONLY when the time for a turn is over
    private void timeOver() {
        LogUtil.i("TIME OVER!!!");
        // Checked once, and used for every branch below.
        boolean hasConnection = Tools.hasInternetConnection();
        LogUtil.i("Time is over: " + mRemainingTime);
        // At exactly 0 on the user's own turn, and online, the game plays for the user.
        if (mRemainingTime == 0 && hasConnection && mMatch.isUserTurn()) {
            LogUtil.i("Turn time is over. Automatic move.");
            doAutomaticMove();
        } else if (mRemainingTime < 0 && mRemainingTime > -6) {
            LogUtil.i("Ignore  timeOver() for the first 5 secs");
        } else {
            // Later ticks show a countdown notice, and at -20 the late player is replaced or the
            // local user loses.
            mNotificationsBar.toFront();
            // Between -8 and -19 the notice counts down the seconds left before -20. Example: at
            // -12, time = |-20 - (-12)| = 8.
            if (mRemainingTime < -7 && mRemainingTime > -20) {
                int time = Math.abs(-20 - mRemainingTime);
                String message;
                // While online and not offline for more than 10 polls, the opponent is blamed;
                // otherwise the local connection is.
                if (hasConnection && mDisconnectedTime <= 10) {
                    message = Tools.getString("opponent_signal_lost", mMatch.getCurrentUser().profile.getFirstName(), time);
                } else {
                    message = Tools.getString("user_signal_lost", time);
                }
                // An open notice only gets its text updated, so it does not flicker.
                if (mNotificationsBar.isShowing()) {
                    mNotificationsBar.updateText(message);
                } else {
                    mNotificationsBar.fixedShow(message);
                }
            }
            // At exactly -20 a decision is taken.
            if (mRemainingTime == -20) {
                // Online: the silent player is turned into a bot.
                if (hasConnection) {
                    LogUtil.i("User " + mMatch.getCurrentUser() + " has disconnected. Force him to be bot.");
                    doHosts(mMatch.getCurrentUser());
                } else {
                    // Offline too long: the match ends as lost by the local user, and the losing
                    // ranking is recorded first.
                    LogUtil.i("Disconnected time was >10. YOU LOST!");
                    mMatch.opponentAbandoned = false;
                    mMatch.userAbandoned = true;
                    mMatch.userDisconnected = true;
                    updateLosingRanking();
                    showEndOfMatch();
                }
            }
        }
    }

    /**
     * Turns `user` into a bot and makes sure one device plays it. The host does this itself.
     * Otherwise, if the dropped player was the host and this device is next in line, this device
     * takes over as host and announces it. Any other device waits for a BOT or HOST message.
     */
    private void doHosts(User user) {
        // Marked as bot on this device first, whoever ends up playing it.
        user.bot = true;
        if (mMatch.iAmHost) {
            doBotAction(user, false);
        } else {
            // Checked before getNextHost, which moves the host flag.
            boolean isDisconnectedUserHost = isUserHost(user);
            if (isDisconnectedUserHost) {
                LogUtil.i("Disconnected user IS HOST");
            }
            // getNextHost also updates the users' host flags.
            User nextHost = getNextHost();
            LogUtil.i("NEXT HOST: " +nextHost);
            // Takes over only when the dropped player was host and the next host is this device.
            if (isDisconnectedUserHost && nextHost.equals(mMatch.getUser())) {
                LogUtil.i("User " + user + " has disconnected. I AM NOT HOST, BUT I AM NEXT HOST. CARGARSE LA PATRIA AL HOMBRO.");
                // Queued, so peers learn the new host on the next send.
                WebData webData = JSONUtils.getObject(MessageType.CONNECTION, ConnectionType.HOST.toString());
                webData.player = nextHost.profile.emailId;
                mSendMessagesQueue.add(webData);
                // The new host records itself on both the user and the match.
                nextHost.host = true;
                mMatch.iAmHost = true;
                doBotAction(user, false);
            } else {
                LogUtil.i("DISCONNECTED USER IS NOT THE HOST, AND I AM NEITHER NEXT. JUST WAIT.");
            }
        }
    }

    private void sendEndedMatchMessage() {

    }

    /**
     * Announces to all peers that `user` is now a bot. Unless `abandon` is set, the local device
     * also plays it: after 3 seconds it shows a notice, swaps the avatar to the bot image and
     * starts the computer. With abandon=true, as used when the local user quits, only the message
     * is sent.
     */
    private void doBotAction(final User user, boolean abandon) {
        LogUtil.remark("doBotAction");
        // Sent straight away rather than queued.
        WebData webData = JSONUtils.getObject(MessageType.CONNECTION, ConnectionType.BOT.toString());
        webData.player = user.profile.emailId;
        sendMessage(webData, getOpponentKeys());
        if (!abandon) {
            // Scheduled on the render thread, since stage actions are not thread-safe.
            Gdx.app.postRunnable(new Runnable() {
                @Override
                public void run() {
                    Action end = Actions.run(new Runnable() {
                        @Override
                        public void run() {
                            LogUtil.i("WARINING MESSAGE");
                            mNotificationsBar.show(Tools.getString("user_is_bot", user.profile.getFirstName()), false, true);
                            updateUserToBot(user);
                            Gdx.app.postRunnable(new Runnable() {
                                @Override
                                public void run() {
                                    playOpponent();
                                }
                            });
                        }
                    });
                    // Three seconds before the bot acts, so players can read the notice.
                    mStage.addAction(Actions.sequence(Actions.delay(3), end));
                }
            });
        }
    }

    /**
     * Swaps the avatar of `user`'s slot for the bot picture. Slot names are "avatar_opp_" plus the
     * seat, shifted by one in two-player matches where seat 1 sits in slot 2. No avatar is named
     * "avatar_opp_0", so the user's own slot is only logged.
     */
    private void updateUserToBot(User user) {
        LogUtil.i("updateUserToBot: " + user);
        int p = mMatch.getUserPosition(user);
        LogUtil.i("p: " + p);
        // In two-player matches the opponent's avatar is avatar_opp_2.
        if (mMatch.isSingle()) {
            p++;
        }
        Image image = (Image)GROUP_AVATARS.findActor("avatar_opp_" + p);
        LogUtil.i("image: " + image);
        if (image == null) {
            LogUtil.i("Could not find avatar for position: " + p);
        }else{
            image.setDrawable(new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("avatar_bot")));
        }
    }

    /**
     * True when `currentUser` is the user flagged as host among the original users.
     */
    private boolean isUserHost(User currentUser) {
        return currentUser.equals(getHost());
    }

    /**
     * First original user with the host flag, or null when none is flagged.
     */
    private User getHost() {
        for (User user : mOriginalUsers) {
            if (user.host) {
                LogUtil.i("HOST USER IS: " + user);
                return user;
            }
        }
        return null;
    }

    /**
     * Picks the original user after the current host and moves the host flag to it. Past the end
     * it goes back to the first non-bot position; a bot is skipped by recursing. Example: users [A
     * host, B bot, C]: A is at 0, so 1 is tried; B is a bot, so flags are cleared, B is flagged
     * and the search restarts from B, giving C. C is flagged and returned.
     */
    public User getNextHost() {
        int i =0;
        LogUtil.i("mOriginalUsers: " + mOriginalUsers);
        // i ends at the host's index, or at the list size when no one is host.
        for (User user : mOriginalUsers) {
            if (user.host) {
                break;
            }
            i++;
        }
        LogUtil.i("host pos: " + i);
        // Moves to the user after the host.
        i++;
        // Past the last user, the search restarts at the first non-bot.
        if (mOriginalUsers.size() == i) {
            i = getFirstRealUserPos();
            LogUtil.i("getFirstRealUserPos: " + i);
        }
        User user = mOriginalUsers.get(i);
        // A bot cannot host: it gets the flag only so the recursive call starts from it.
        if (user.bot) {
            for (User u : mOriginalUsers) {
                u.host = false;
            }
            user.host = true;
            LogUtil.i("Next user " +user.profile.emailId + " is a bot. Cant be host... moving to next one");
            user = getNextHost();
        }else{
            user.host = true;
        }
        return user;
    }

    /**
     * Index of the first non-bot original user, or 1 when all are bots.
     */
    private int getFirstRealUserPos() {
        int i = 0;
        for (User u : mOriginalUsers) {
            if (!u.bot) {
                return i;
            }
            i++;
        }
        return 1;
    }

    // Automatically throws a card when user doesn't throw a card in
    // turn time
    private void doAutomaticMove() {
        // Called at time-out and on resume.
        LogUtil.i("doAutomaticMove()");
        // Nothing is done while a throw, draw or trick pickup is running.
        if (!mThrowing && !mPickingUp && !mPickingCardsWinner) {
            // A queued message means the user already acted this turn, so no automatic move is
            // made.
            if (!mSendMessagesQueue.isEmpty()) {
                LogUtil.i("User clicked before automatic move. Ignore  doAutomaticMove()");
            } else {
                LogUtil.i("QUEUE: " + mSendMessagesQueue);
                // Only counted while other live humans are in the match.
                if (mMatch.getAliveUsers() > 1) {
                    mAutomaticMoves++;
                }
                LogUtil.i("Automatic moves:" + mAutomaticMoves);
                // Warns at the 4th automatic move in a row.
                if (mAutomaticMoves == 4) {
                    LogUtil.i("SHOWING WARNING FOR AUTOMATIC MOVE");
                    mNotificationsBar.toFront();
                    mNotificationsBar.show(Tools.getString("automatic_responses_warning"), false, true);
                }
                // At the 5th in a two-player match the user abandons and the match ends; in other
                // match types the game keeps playing for the user.
                if (mAutomaticMoves == 5 && mMatch.isSingle()) {
                    sendAbandonMessages();
                    mMatch.userAbandoned = true;
                    showEndOfMatch();
                } else {
                    // Flag checked by dragStopped so a manual drop during the move only snaps
                    // back.
                    mDoingAutomaticMove = true;
                LogUtil.i("About to execute automatic...");
                User user = mMatch.getUser();
                    // Plays the last card of the hand list as it is now ordered.
                    Card c = user.cards.get(user.cards.size() - 1);
                Image image = (Image) GROUP_USER_CARDS.findActor(c.toString());
                doThrowAction(user, image, true);
                }
                }
            }
        }

    /**
     * Saves a regional match in progress: hands, picked cards, triumph, rounds won and lost, ids,
     * cante points, trick wins, cante locks, rules and the cards on the table. Short matches and
     * matches already ending are not saved. Lists follow mMatch.users order, which the constructor
     * reads back by the same index.
     */
    public void doSaveGame() {
        // Only regional, long, still-running matches are saved.
        if (Tools.isRegional(mMatch.mode) && !mMatch.isShortMatch() && !mIngameModal.isShowing()) {
            LogUtil.i("******* doSaveGame() ********");
            GameState gameState = new GameState();
            // One list of card strings per seat, in seat order.
            ArrayList<ArrayList<String>> cards = new ArrayList<>();
            for (User user : mMatch.users) {
                cards.add(user.getStringCards());
            }
            gameState.cardsUsers = cards;
            ArrayList<ArrayList<String>> picked = new ArrayList<>();
            for (User user : mMatch.users) {
                picked.add(user.getPickedStringCards());
            }
            gameState.cardsPicked = picked;
            // Cabron matches have no triumph card, so the field is left unset.
            if (mMatch.triumphCard != null) {
                gameState.triumphCard = mMatch.triumphCard.toString();
            }
            ArrayList<Integer> rounds = new ArrayList<>();
            ArrayList<Integer> roundsLost = new ArrayList<>();
            for (User user : mMatch.users) {
                rounds.add(user.roundsWon);
                roundsLost.add(user.roundsLost);
            }
            gameState.roundsUsers = rounds;
            gameState.roundsLost = roundsLost;
            ArrayList<Integer> ids = new ArrayList<>();
            ArrayList<Boolean> bazasWon = new ArrayList<>();
            ArrayList<Integer> cantes = new ArrayList<>();
            ArrayList<Boolean> cantesNoLonger = new ArrayList<>();
            for (User user : mMatch.users) {
                ids.add(user.id);
                cantes.add(user.cantesPoints);
                bazasWon.add(user.oneBazaWon);
                cantesNoLonger.add(user.cantesNoLongerAvailable);
            }
            gameState.userIds = ids;
            gameState.cantesUsers = cantes;
            gameState.oneBazaWon = bazasWon;
            gameState.cantesNoLongerAvailable = cantesNoLonger;
            // Region and rules come from the match, so a restore does not depend on the new
            // config.
            gameState.region = mMatch.region.toString();
            gameState.tute = mMatch.withTute;
            gameState.totalRounds = mMatch.totalRounds;
            gameState.cabrero = mMatch.cabrero;
            gameState.baza = mMatch.getBazaString();
            // Hands the snapshot to Tools to store.
            Tools.addSavedGame(gameState);
            LogUtil.i("**** GAME SAVED ****");
        }
    }

    // Recalculates the new card position to the correct one
    private void setCardData(User user, Image imageCard, int pos, int userPos, float speed) {
        // -1 values stay when the seat has no case below, which sends the card to (-1, -1).
        float initX = -1;
        float finalY = -1;
        float rotation = 0;
        // Three- and four-player matches lay out all four sides; two-player matches use the bottom
        // row for the user and the top row for seat 1.
        if (mMatch.isPairs() || mMatch.isThreesome()) {
            switch (userPos) {
                case 0:
                    initX = setXDataFirstPosition(pos);
                    finalY = setYDataFirstPosition(pos);
                    rotation = getCardRotation(initX);
                    break;
                case 1:
                    initX = setXDataSecondPosition(pos);
                    finalY = setYDataSecondPosition(pos);
                    rotation = getOppCardRotationSecond(initX);
                    break;
                case 2:
                    initX = setXDataThirdPosition(pos);
                    finalY = setYDataThirdPosition(pos);
                    rotation = getOppCardRotationThird(initX);
                    break;
                case 3:
                    initX = setXDataFourthPosition(pos);
                    finalY = setYDataFourthPosition(pos);
                    rotation = getOppCardRotationFourth(initX);
                    break;
            }
        }else{
            // Two-player: seat 1 uses the top row at 180°.
            switch (userPos) {
                case 0:
                    initX = setXDataFirstPosition(pos);
                    finalY = setYDataFirstPosition(pos);
                    rotation = getCardRotation(initX);
                    break;
                case 1:
                    initX = setXDataThirdPosition(pos);
                    finalY = setYDataThirdPosition(pos);
                    rotation = getOppCardRotationThird(initX);
                    break;
            }
        }
        // Move and rotate together over `speed`; scale is left as it is.
        imageCard.addAction(Actions.parallel(Actions.moveTo(initX, finalY, speed), Actions.rotateTo(rotation, speed)));
    }

    /**
     * Vertical slot of a card in the user's fanned hand. Slots 0–3 climb from initY and slots 4
     * and up drop again from initY2, giving an arch. Before screen scaling, slot 0 is -210+36 =
     * -174, slot 2 is -210+70 = -140, slot 4 is -70-54 = -124. Hands over 10 cards use smaller
     * steps in slots 6–9. Slots above 12 fall back to 0.
     */
    private float setYDataFirstPosition(int pos) {
        float initY = - Tools.getScreenPixels(210);
        float initY2 = - Tools.getScreenPixels(70);
        float finalY = 0;
        switch (pos) {
            case 0:
                // Slots 0 and 1 use fixed offsets; slots 2 and 3 use a step times the slot.
                finalY =  initY + Tools.getScreenPixels(36);
                break;
            case 1:
                finalY =  initY + Tools.getScreenPixels(58);
                break;
            case 2:
                finalY =  initY + Tools.getScreenPixels(35) * pos;
                if (Tools.isMedDensity()) {
                }
                break;
            case 3:
                finalY =  initY + Tools.getScreenPixels(27) * pos;
                break;
            case 4:
                // From slot 4 the step is multiplied by (slot − 3), so the row descends to the
                // right.
                finalY = initY2 - Tools.getScreenPixels(54) * (pos - 3);
                break;
            case 5:
                finalY = initY2 - Tools.getScreenPixels(27) * (pos - 3);
                break;
            case 6:
                // Hands over 10 cards use a smaller step so the right side does not drop too low.
                if (mMatch.getUser().cards.size() > 10) {
                    finalY = initY2 - Tools.getScreenPixels(16) * (pos - 3);
                }else{
                    finalY = initY2 - Tools.getScreenPixels(18) * (pos - 3);
                }
                break;
            case 7:
                if (mMatch.getUser().cards.size() > 10) {
                    finalY = initY2 - Tools.getScreenPixels(12) * (pos - 3);
                }else{
                    finalY = initY2 - Tools.getScreenPixels(15) * (pos - 3);
                }
                break;
            case 8:
                if (mMatch.getUser().cards.size() > 10) {
                    finalY = initY2 - Tools.getScreenPixels(10) * (pos - 3);
                }else{
                    finalY = initY2 - Tools.getScreenPixels(14) * (pos - 3);
                }
                break;
            case 9:
                if (mMatch.getUser().cards.size() > 10) {
                    finalY = initY2 - Tools.getScreenPixels(9) * (pos - 3);
                }else{
                    finalY = initY2 - Tools.getScreenPixels(13) * (pos - 3);
                }
                break;
            case 10:
                // Slots 10–12 exist only in large hands and use their own steps.
                finalY = initY2 - Tools.getScreenPixels(9) * (pos - 3);
                break;
            case 11:
                finalY = initY2 - Tools.getScreenPixels(9) * (pos - 3);
                break;
            case 12:
                finalY = initY2 - Tools.getScreenPixels(10) * (pos - 3);
                break;
        }
        return finalY;
    }

    /**
     * Vertical slot of the right-hand seat: from the stage's middle, each slot 50 higher. Fewer
     * than 6 cards lift the column 100 more, fewer than 2 lift it 140, keeping a short hand near
     * the centre.
     */
    private float setYDataSecondPosition(int pos) {
        float initY = mStage.getHeight() / 2 - CARDS_HEIGHT/2 + Tools.getScreenPixels(50) + Tools.getScreenPixels(50) * pos;
        // Counts seat 1's cards, the right-hand seat.
        if (mMatch.getUser(1).cards.size() < 2) {
            initY += Tools.getScreenPixels(140);
        } else if (mMatch.getUser(1).cards.size() < 6) {
            initY += Tools.getScreenPixels(100);
        }
        return initY;
    }

	/**
	 * The top seat's row is a single height, above the stage top by half a card less 100, and 70
	 * lower when ads are shown. The slot does not change it.
	 */
	private float setYDataThirdPosition(int pos) {
		float initY;
		initY = mStage.getHeight() + CARDS_HEIGHT / 2
				- Tools.getScreenPixels(100);

		if (mWithAds) {
			initY -= Tools.getScreenPixels(70);
		}
		return initY;
	}

	/**
	 * Left seat's vertical slot: the right seat's formula shifted by a card width less 100, and 10
	 * lower when seat 3 holds fewer than 6 cards.
	 */
	private float setYDataFourthPosition(int pos) {
		float initY;
		// Builds on the right seat's formula, which also reads seat 1's card count.
		initY = setYDataSecondPosition(pos) + CARDS_WIDTH
				- Tools.getScreenPixels(100);
		if (mMatch.getUser(3).cards.size() < 6) {
			initY -= Tools.getScreenPixels(10);
		}
		return initY;
	}

	/**
	 * Horizontal slot in the user's hand. Slots are spaced by half a scaled card width less an
	 * overlap, starting near the table's left edge, with density and aspect adjustments. The whole
	 * row then shifts by hand size so small hands stay centred: more than 10 cards −50, 9–10 −60,
	 * 7–8 +50, 5–6 +150, 3–4 +250, up to 2 +400.
	 */
	private float setXDataFirstPosition(int pos) {
		// Half of the scaled card width is the basic step between cards.
		float cardWidth = Tools.getScreenPixels(CARDS_WIDTH) / 2;
		if (Tools.isMedDensity()) {
			cardWidth += Tools.getScreenPixels(70);
		}
		// Without a kept aspect ratio, cards overlap 20 more.
		if (!Tools.keepAspectRatio()) {
			cardWidth -= Tools.getScreenPixels(20);
		}
		// Overlap between cards; large three-player hands overlap 70 instead of 45.
		float extra = Tools.getScreenPixels(45);
		if (mMatch.isThreesome() && mMatch.getUser().cards.size() > 10) {
			extra = Tools.getScreenPixels(70);
		}
		// slot × (step − overlap), from the table's x less 105.
		float initX = this.GROUP_TABLE.getX() + (cardWidth - extra) * pos
				- Tools.getScreenPixels(105);
		if (!Tools.isHighDensity()) {
			initX += Tools.getScreenPixels(70);

		}
		if (!Tools.keepAspectRatio()) {
			initX += Tools.getScreenPixels(80);
		}

		// Example: a 4-card hand adds 250, so four cards sit further right than eight.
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

	/**
	 * Right seat cards all sit just past the right edge; the slot does not change x.
	 */
	private float setXDataSecondPosition(int pos) {
		return mStage.getWidth() + Tools.getScreenPixels(70);
	}

	/**
	 * Top row x: one third across the stage plus 10, and 90 per slot, then shifted by the top
	 * seat's hand size the same way the user's row is.
	 */
	private float setXDataThirdPosition(int pos) {
		float initX = mStage.getWidth() / 3 + Tools.getScreenPixels(10)
				+ Tools.getScreenPixels(90) * pos;
		User user;
		// The top row belongs to seat 1 in two-player matches and to seat 2 otherwise.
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

	/**
	 * Sends one message to every queue key. With no keys, for example when every other player is a
	 * bot, it returns at once. Over REDIS it sends one pipe request with an rpush per key and
	 * marks a send as pending until the reply. Over BLUETOOTH it sends once to the link, whatever
	 * the keys. Any exception is logged and the message is dropped.
	 */
	protected void sendMessage(final WebData webData, final Array<String> keys) {
		if (keys.size == 0) {
			LogUtil.i("No keys to send messages to...");
			return;
		}
		// A null message is ignored.
		if (webData != null) {
			try {
				// Set before sending; over BLUETOOTH it is cleared again at once.
				mSendingMessage = true;

				// Every message carries the sender's email, which the receiver uses to find the
				// player.
				webData.from = mMatch.getUser().profile.emailId;
				switch (mMatch.connectionMode) {
				case REDIS:
					// One URL-style query with an rpush per key. Keys "queue_a" and "queue_b" give
					// "q[]=rpush/queue_a/ENC&q[]=rpush/queue_b/ENC&", where ENC is the URL-encoded
					// JSON text.
					String pipe = "";
					for (String key : keys) {
						pipe += "q[]=rpush/" + key + "/"
								+ URLEncoder.encode(webData.toString(), "UTF-8")
								+ "&";
						LogUtil.i("Sending message: " + webData.toString()
								+ " to " + key);
					}

					// The pending flag clears when the pipe answers, which unblocks throws.
					JedisService.pipe(pipe, new Callback<String>() {

						@Override
						public void onCallback(String pCallbackValue) {
							LogUtil.i("pipe rpush finished: "
									+ pCallbackValue);
							mSendingMessage = false;
						}
					});
					break;

				// Bluetooth has a single peer, so the keys are not used.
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

	/**
	 * Dispatches one received message by its type: game moves, dealt hands, deal acknowledgements,
	 * chat and connection events. A message that cannot be parsed is logged and dropped.
	 */
	private void processMessage(final String value) {

		try {
			// Parses the raw JSON text into WebData.
			WebData wData = WebData.toWebData(value);

			MessageType message = MessageType.valueOf(wData.type);

			switch (message) {
			case GAME:
				processGameMessage(wData);
				break;
			// Hands and the triumph are only stored; checkDealingCards applies them once all have
			// arrived.
			case CARDS:
			case TRIUMPH_CARD:
				mLocalCardsCache.add(value);
				LogUtil.i("Got cards in processing. Cache cards size is: "
						+ mLocalCardsCache.size());
				break;
			// The host counts acknowledgements and stops waiting when every other live player has
			// confirmed. Example: 3 live players need 2 CARDS_OK.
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

			// Bot, host and rematch events.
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

	/**
	 * Applies a move received from a peer. It also closes a loading modal or a fixed notice, since
	 * a move shows the peer is active. Moves from a player this device knows as a bot are ignored
	 * unless the message is flagged as sent for that bot, so a returning player cannot move for a
	 * seat now played by the host.
	 */
	private void processGameMessage(final WebData webData) {

		if (mLoadingModal.isShowing()) {
			mLoadingModal.close();
		}

		if (mNotificationsBar.isFixed()) {
			mUserDisconnected = false;
			mNotificationsBar.close();
		}
		// TuteAction from the message's value; an unknown name throws and processMessage logs it.
		final TuteAction action = TuteAction.valueOf(webData.value);

		// Null when the message has no card data.
		final Card card = getCardFromString(webData.data);
		// A sender this device cannot find is not filtered; the exception is swallowed and the
		// move is applied.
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
			// A draw that arrives while the previous trick is still being picked up waits 1 extra
			// second, so it does not start before the table is clear.
			float delay = 0;
			if (mPickingCardsWinner) {
				delay = 1;
			}
			// Every second pick of a pair ends the picking turn
			Action act = Actions.run(new Runnable() {

				@Override
				public void run() {
					// The drawer named in the message, not the sender.
					final User user = mMatch.findUser(webData.player);
					// Draws come in pairs: the first does not end the phase, and the second ends
					// it, starting the next trick and resetting the counter. Example: the host
					// sends its opponent's draw, then the local user's draw, and this device
					// starts the trick after the second.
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
			// A zero delay still runs the draw through the stage, in frame order.
			mStage.addAction(Actions.sequence(Actions.delay(delay), act));
			break;
		// Thrown cards go through the same path as computer throws, with send=false so they are
		// not echoed.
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

	/**
	 * Closes the disconnected-opponent modal and stops its progress bar, so discOppCallback does
	 * not fire. checkEndOfMatch is only logged here.
	 */
	private void oppDisconnectedDialogDismissed() {

		LogUtil.i("****** oppDisconnectedDialogDismissed ******");

		if (mMatch.checkEndOfMatch()) {
			LogUtil.i("****** end of match dialog is showing. Avoid opponentAbandoned=true");
		}
		// Cancelled before closing so the callback cannot run after the modal is gone.
		mDisconnectedOppModal.cancelProgressAction();
		mDisconnectedOppModal.close();
	}

	/**
	 * Handles connection events from peers: disconnects, bots, a host change and rematch refusals.
	 */
	private void processConnectionMessage(final WebData webData) {

		ConnectionType connType = ConnectionType.valueOf(webData.value);
		User user;
		switch (connType) {
		// A disconnect report only ends early here when a disconnect or end modal is already up;
		// nothing further is done in this method.
		case DISCONNECTED:
			if (mDisconnectedOppModal.isShowing() || mIngameModal.isShowing()) {
				LogUtil.i("Disconnected modal already showing. Exit.");
				return;
			}
			break;
		// Another device now plays `player` as a bot: it is marked here, its avatar changes and a
		// notice shows. If it is that player's turn, the computer is started after 3 seconds;
		// playOpponent runs only when this device is host.
		case BOT:
			final User userBot = mMatch.findUser(webData.player);
			LogUtil.i("GOT NEW BOT MESSAGE, bot now is: " + userBot);
			userBot.bot = true;
			updateUserToBot(userBot);
			// UI changes run on the render thread.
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
						// Same 3-second pause as doBotAction.
						mStage.addAction(Actions.sequence(Actions.delay(3),
								end));
					}

				}
			});

			break;
		// A new host was chosen: all flags are cleared and set on the named user, and this device
		// takes the host role if that user is the local one.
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
			// Bluetooth matches ignore the refusal here.
			if (!Tools.isBluetooth(mMatch.mode)) {
				mRematchCancelled = true;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Shows a peer's chat message as a bubble and in the chat log, and adds to the unread badge
	 * while the chat is closed. When the local user has turned chat off, an automatic "chat
	 * disabled" reply is queued instead.
	 */
	private void processChatMessage(final WebData wData) {
		if (mLoadingModal.isShowing()) {
			mLoadingModal.close();
		}
		// Chat is on unless the preference says otherwise.
		boolean chatOn = Gdx.app.getPreferences("PREFS_TUTE").getBoolean(
				"prefs_chat", true);
		if (chatOn) {
			SoundsPlayer.getInstance().playSound("message_received");
			User user = mMatch.findUser(wData.from);
			// Only messages that arrive while the panel is closed count as unread.
			if (!mChat.isShowing()) {
				mUnreadAlerts++;
				updateChatIcon();
			}
			Group bubble = getBubbleGroup(wData.value, user);
			showBubble(bubble, TALK_TIME);
		} else {
			WebData json;
			// The reply goes back to every opponent through the normal queue.
			json = JSONUtils.getObject(MessageType.CHAT,
					Tools.getString("chat_disabled_opp"));
			this.mSendMessagesQueue.add(json);
		}
	}

	/**
	 * Every half second polls for one incoming message (unless a poll is pending) and checks the
	 * connection. The frame that reaches 0.5 does not add its own delta.
	 */
	private void checkGameplayMessages(float delta) {

		if (deltaSum >= 0.5f) {
			// Skips the poll while the previous REDIS request has not answered, so polls do not
			// pile up.
			if (!mUpdatingThread) {
				doCheckGameplayMessages();
			}
			// Runs every half second even when the poll is skipped.
			processConnectionInformation();
			deltaSum = 0;
		} else {
			deltaSum += delta;
		}
	}

	/**
	 * Tracks the connection on each half-second tick. Coming back online while turn time remains
	 * closes the banner and resets the offline count. Being offline shows a fixed banner while
	 * turn time remains, and once time has run out counts offline ticks instead.
	 */
	private void processConnectionInformation() {
		if (Tools.hasInternetConnection()) {
			// Closes the banner only if the player had been counted offline.
			if (mRemainingTime > 0 && mDisconnectedTime > 0) {
				mNotificationsBar.close();
				mDisconnectedTime = 0;
			}
		} else {
			if (mRemainingTime > 0) {
				mNotificationsBar.fixedShow(Tools.getString("connection_lost"));
				mNotificationsBar.toFront();
			} else {
				// Counted only after the turn time has run out; timeOver compares it with 10,
				// about 5 seconds.
				mDisconnectedTime++;
				LogUtil.i("Disconnected time: " + mDisconnectedTime);
			}
		}
	}

	/**
	 * Starts the dealing countdown: a libGDX Timer task runs at once and then once a second,
	 * counting mRemainingDealingTime down while cards are awaited. Arriving cards clear the timer;
	 * a cancelled rematch shows its notice; reaching zero gives up the deal.
	 */
	private void startDealingTimer() {
		LogUtil.i("************** startDealingTimer() **************");
		// Cleared so a deal can start again after an earlier failure.
		mMatch.matchCoulntStart = false;
		mRemainingDealingTime = DEALING_WAITING_TIME;

		// A new Timer each deal; processMultiplayerCards and dealingTimeIsOver stop it.
		mDealingTimer = new Timer();
		Timer.Task timerTask = new Timer.Task() {
			@Override
			public void run() {

				LogUtil.i("mRemainingDealingTime: "
						+ mRemainingDealingTime);

				// A refused rematch ends the wait at once.
				if (mRematchCancelled) {
					showRematchCancelled();
					mDealingTimer.stop();
				} else if (!mWaitingCards) {
					mDealingTimer.clear();
				} else {

					// Checked before the decrement, so with 30 seconds the deal is given up on the
					// 31st tick.
					if (mRemainingDealingTime == 0) {
						dealingTimeIsOver();
					}

					mRemainingDealingTime--;
				}

			}
		};
		// First run after 0 seconds, then every 1 second.
		mDealingTimer.scheduleTask(timerTask, 0, 1);
	}

	/**
	 * Gives up a multiplayer deal that did not finish in time. If another modal is already
	 * showing, only the loading modal is closed. Otherwise the match is marked as not started and
	 * ends: as a cancelled rematch, as the local user's abandonment when offline, or as a plain
	 * end when online.
	 */
	protected void dealingTimeIsOver() {

		LogUtil.i("dealingTimeIsOver()");
		// The timer is stopped and its tasks cleared, so this runs once.
		mDealingTimer.stop();
		mDealingTimer.clear();

		if (mNotificationsBar.isShowing()) {
			mNotificationsBar.close();
		}

		// Another modal already shows the outcome, so nothing more is done.
		if (mGenericModal.isShowing() || mDisconnectedOppModal.isShowing()
				|| mIngameModal.isShowing()) {
			LogUtil.i("Modals are showing. Ignore dealing time over.");
			mLoadingModal.close();
			return;
		}
		// Tells pause and resume the match never began, so they do nothing.
		mMatch.matchCoulntStart = true;

		if (mRematchCancelled) {
			mLoadingModal.close();
			showRematchCancelled();
		} else {

			mIngameModal.toFront();
			// Online, the local user is not blamed for the failed deal; offline, the user is
			// counted as having abandoned.
			if (Tools.hasInternetConnection()) {
				mLoadingModal.close();
				mMatch.userAbandoned = false;
				if (mMatch.isSingle()) {
				}

			} else {
				mMatch.userAbandoned = true;
			}
			mLoadingModal.close();
			// Shows the end-of-match modal for a match that never started.
			showEndOfMatch();
		}

	}

	/**
	 * Tells the user the opponent declined the rematch. The modal has only OK, cannot be closed
	 * otherwise, and OK exits the game.
	 */
	protected void showRematchCancelled() {
		mLoadingModal.close();
		mGenericModal.positiveCallback = new Callback<Object>() {

			@Override
			public void onCallback(Object pCallbackValue) {
				exitGame();
			}
		};
		// Without a close button the user can only leave through OK.
		mGenericModal.disableClose();
		mGenericModal.negativeCallback = null;
		mGenericModal.show(Tools.getString("modal_rematch_title"),
				Tools.getString("modal_rematch_body", mMatch.getOpponent().profile.getFirstName()),
				Tools.getString("ok"), null);
	}

	/**
	 * Starts a multiplayer deal. Every device shows the loading modal and starts the dealing
	 * countdown. The host shuffles, chooses the triumph and sends every hand to every peer: over
	 * Bluetooth as a timed stage sequence, otherwise through JedisService. Other devices wait for
	 * the cards to arrive through polling.
	 */
	private void dealMultiplayerCards() {
		LogUtil.i("dealMultiplayerCards()");

		// Timers stay off until the cards are laid out.
		turnOffTimers();
		// Set before the host's sends, so a fast CARDS_OK cannot arrive before the flag it clears.
		mWaitingCards = true;
		mUpdatingDealing = true;
		mLoadingModal.show(Tools.getString("dealing"));
		startDealingTimer();

		if (mMatch.iAmHost) {
			LogUtil.i("User is HOST");
			LogUtil.i("User is dealing...");
			// Only the host deals, filling each player's hand in the model.
			Deck.getInstance().dealCards(mMatch);

			final Array<WebData> objects = new Array<WebData>();

			// One CARDS message per original user, tagged with that player's email. Every peer
			// receives every hand and processGameCards files each by player.
			for (User user : mOriginalUsers) {
				WebData objectCards = getJsonObjectCards(MessageType.CARDS,
						user.cards);
				objectCards.player = user.profile.emailId;
				objects.add(objectCards);
			}
			// The triumph is chosen after dealing, from the deal's own cards.
			setTriumphCard();
			WebData triumph = null;
			// Cabron matches send no triumph message, so non-hosts expect one message fewer.
			if (!mMatch.isCabron()) {
				triumph = JSONUtils.getObjectData(MessageType.TRIUMPH_CARD, mMatch.triumphCard.getSuit() + "_"
						+ mMatch.triumphCard.getRank());
			}

			LogUtil.remark("triumph card: " + mMatch.triumphCard);
			LogUtil.remark("Deck: " + Deck.getInstance().cards);

			final WebData objectTriumph = triumph;
			// Keys are read once, so all sends of this deal go to the same peers.
			final Array<String> keys = getOpponentKeys();

			if (Tools.isBluetooth(mMatch.mode)) {
				try {
					// Bluetooth sends are spaced 0.5 seconds apart in a stage sequence, with the
					// triumph message appended when there is one.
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
				// Non-Bluetooth matches hand the hands and the triumph to JedisService in one
				// call.
				JedisService.sendDealingCards(keys, objects, objectTriumph);
			}

			// The host gets 5 extra seconds to collect the acknowledgements.
			mRemainingDealingTime += 5;
		} else {
			LogUtil.i("User is NOT HOST");
			LogUtil.i("User is NOT dealing.");
		}
	}

	/**
	 * Chooses the triumph card for a new deal. Cabron matches have none. A card list left in
	 * Cache.cards names the triumph as its last entry. A restored regional game names it in its
	 * saved state. Otherwise it depends on the match type: the deck's last card in two-player
	 * matches, the deck's first card in three-player matches, and the last card of the last seat's
	 * hand in four-player matches.
	 */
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
			// In two-player matches the triumph is moved to the end of the deck, so index-0 draws
			// reach it last.
			if (mMatch.isSingle() && Deck.getInstance().cards.remove(card)) Deck.getInstance().cards.add(card); // the trump is drawn last
			// Cleared so the next deal does not reuse it.
			Cache.cards = null;
		} else if (mGameState != null && Tools.isRegional(mMatch.mode)) {
			// This branch reads the rank from the first part and the suit from the second.
			String[] values = mGameState.triumphCard.split("_");
			Card c = Deck.getInstance().findCard(CardSuit.valueOf(values[1]),
					CardRank.valueOf(values[0]), mMatch);
			// The triumph is swapped to the last deck position so it is drawn last; a failed swap
			// is caught and the deck order is kept.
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
				// Four-player matches show the last card dealt to the last seat.
				User last = mMatch.getUser(mMatch.users.size() - 1);
				mMatch.triumphCard = last.cards.get(last.cards.size() - 1);
			}
		}
	}

	/**
	 * Queue keys of every original player except the local user and bots, as "queue_" plus the
	 * email. Empty when only bots are left.
	 */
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

	/**
	 * Every half second during a multiplayer deal, checks whether the deal can be applied. A
	 * non-host needs one CARDS message per player plus the triumph message (unless cabron) in its
	 * cache; for example 2 players outside cabron need 3. The host needs every CARDS_OK. Then
	 * processMultiplayerCards lays out the deal.
	 */
	private void checkDealingCards(float delta) {

		if (mUpdatingDealing) {
			// Waits for a pending REDIS poll, which may be about to add a message.
			if (deltaSumDealing >= 0.5f && !mUpdatingThread) {
				deltaSumDealing = 0;
				if (!mMatch.iAmHost) {

					LogUtil.i("Listening to opponent's cards. Cards size is: "
							+ mLocalCardsCache.size());
					int size = mMatch.users.size();
					// Cabron deals come without a triumph message.
					if (!mMatch.isCabron()) {
						size++;
					}
					if (mLocalCardsCache.size() < size) {
						LogUtil.i("mLocalCardsCache size is: "
								+ mLocalCardsCache.size());
						return;
					}
				} else {
					// The host waits until processMessage has counted every CARDS_OK.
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

	/**
	 * Encodes a hand as "[S_R,S_R,...]" in the value field, each card as suit and rank names
	 * joined by "_". Example: two cards give "[S1_R1,S2_R2]".
	 */
	public WebData getJsonObjectCards(MessageType type, List<Card> cards) {
		String cardsStr = "[";
		for (Card card : cards) {
			cardsStr += card.getSuit() + "_" + card.getRank() + ",";
		}
		// Removes the trailing comma added after the last card.
		cardsStr = cardsStr.substring(0, cardsStr.length() - 1);
		cardsStr += "]";

		WebData object = new WebData();
		object.value = cardsStr;
		object.type = type.toString();

		return object;
	}

    /**
     * Lays out a completed multiplayer deal. A non-host first applies every cached hand and the
     * triumph, clears the cache and acknowledges with CARDS_OK. Both host and non-host then remove
     * the dealt cards from their deck, stop the dealing countdown and run doDeal. Any exception
     * marks the match as not started.
     */
    private void processMultiplayerCards() {
        LogUtil.i("processMultiplayerCards");
        try {
            if( !mMatch.iAmHost) {
                // A non-host gets 5 more seconds while it lays out.
                mRemainingDealingTime += 5;
                // The cache holds the raw JSON text, read both as a JSON tree and as WebData.
                for ( String value : mLocalCardsCache) {
                    JsonValue jsonValue = new JsonReader().parse(value);

                    WebData webData = WebData.toWebData(value);
                    MessageType message = MessageType.valueOf(webData.type);

                    // A CARDS message fills one player's hand.
                    if( MessageType.CARDS.equals( message) ){
                        processGameCards( jsonValue);

                    }else if( MessageType.TRIUMPH_CARD.equals( message) ){
                        // A TRIUMPH_CARD message sets the triumph and moves it to the last deck
                        // position, so it is drawn last.
                        mMatch.triumphCard = getCardFromString( jsonValue.getString("data"));
                        int triumphIndex = Deck.getInstance().getIndexCard(mMatch.triumphCard);
                        try {
                            Collections.swap( Deck.getInstance().cards, triumphIndex, Deck.getInstance().cards.size()-1);
                        }catch (Exception e){
                            // Ignore a failed swap
                        }
                    }
                }
                // Emptied so the next deal starts with an empty cache.
                mLocalCardsCache.clear();

                mWaitingCards = false;
                LogUtil.i("Waiting: " + mWaitingCards);
                LogUtil.i("Got cards!!");

                LogUtil.i("RECEIVER");
                LogUtil.remark("triumph card: " + mMatch.triumphCard);
                LogUtil.remark("Deck: " + Deck.getInstance().cards);

                // Bluetooth sends the acknowledgement at once; REDIS queues it for the next poll.
                WebData cardsOk = JSONUtils.getObject(MessageType.CARDS_OK, "");
                if( Tools.isBluetooth(mMatch.mode))
                    sendMessage( cardsOk, getOpponentKeys());
                else
                    mSendMessagesQueue.add(cardsOk);
            }else{
                LogUtil.i("OK received!");
            }

            // Every device removes the dealt cards from its own deck, so all decks match.
            Deck.getInstance().removeCards(mMatch.users);
            LogUtil.i("Deck size is now: " + Deck.getInstance().cards.size());

            LogUtil.i("Dealing ended.");

            // Deal finished: the flags clear, the countdown stops and the loading modal closes
            // before the layout.
            mUpdatingDealing = false;
            mMatch.matchCoulntStart = false;
            mDealingTimer.clear();
            mDealingTimer.stop();
            mLoadingModal.close();
            doDeal();
        }catch (Exception e){
            LogUtil.e(e);
            // A failed deal is recorded, so dealingTimeIsOver or pause handling treats the match
            // as never started.
            mMatch.matchCoulntStart = true;
        }
    }

    /**
     * Turns "SUIT_RANK" into the matching deck card, or returns null for null, a malformed string
     * or unknown names.
     */
    private Card getCardFromString( String val){
        Card card = null;
        try {
            LogUtil.i("getCardFromString(): " + val);
            // The first part is the suit name, the second the rank name.
            String[] values = val.split("_");
            card = Deck.getInstance().findCard(CardSuit.valueOf(values[0]), CardRank.valueOf(values[1]), mMatch);
        }catch (Exception e){
        }
        return card;
    }

    /**
     * Assigns the hand in a CARDS message to the player named in it, and marks the local user's
     * cards as user cards.
     */
    private void processGameCards( JsonValue jsonValue) throws Exception{
        // The value array holds the "SUIT_RANK" entries.
        JsonValue array = jsonValue.get("value");

        ArrayList<Card> cards = parseArrayCards( array.toString());
        String emailid = jsonValue.getString("player");

        // The hand is replaced by the parsed list.
        User user = mMatch.getUser(emailid);
        user.cards = cards;

        // Only the local user's cards get the userCard flag.
        if( user.isUser(mMatch)){
            for( Card card : mMatch.getUser().cards){
                card.userCard = true;
            }
        }

        mWaitingCards = false;
        LogUtil.i("Waiting: " + mWaitingCards);
    }

    /**
     * Parses the printed JSON array of a CARDS value into cards: brackets, a "value:" prefix and
     * quotes are stripped, the rest split on commas, and each "SUIT_RANK" looked up in the deck.
     * Example: value:["S1_R1","S2_R2"] becomes S1_R1 and S2_R2.
     */
    private ArrayList<Card> parseArrayCards( String arrayCards){
        String[] cards = arrayCards.replace("[","")
                .replace("]","")
                .replace("value:","")
                .replace("\"","")
                .trim()
                .split(",");

        ArrayList<Card> cardsFinal = new ArrayList<Card>();

        // An entry that does not name a deck card throws; processMultiplayerCards catches it.
        for( String entry : cards){
            String[] values = entry.split("_");
            Card card = Deck.getInstance().findCard(CardSuit.valueOf(values[0]), CardRank.valueOf(values[1]), mMatch);
            cardsFinal.add(card);
        }

        return cardsFinal;
    }

    // /////////////////////////////
    // MULTIPLAYER ONLY
    // /////////////////////////////
    private void doCheckGameplayMessages( ){
        // Incoming moves wait while a card is being thrown or drawn, so a move is never applied
        // mid-animation; the outgoing queue waits too.
        if( !mPickingUp && !mThrowing ) {

            // Bluetooth messages come from a shared in-memory queue, one per poll.
            if( Tools.isBluetooth(mMatch.mode)){
                if (!Cache.multiplayerGameplayQueue.isEmpty()) {
                    final String value = Cache.multiplayerGameplayQueue.poll();
                    // Processed on the render thread.
                    Gdx.app.postRunnable( new Runnable() {
                        @Override
                        public void run() {
                            processMessage(value);
                        }
                    });
                }
            }else {
                // Marks the poll as pending; the callback clears it.
                mUpdatingThread = true;
                Callback<String> callback = new Callback<String>() {
                    @Override
                    public void onCallback(String pCallbackValue) {
                        // Cleared first, so the next poll may start even if parsing fails.
                        mUpdatingThread = false;
                        JsonValue json = new JsonReader().parse(pCallbackValue);
                        // The first result of the pipe is the popped message, or an empty value
                        // when the queue was empty.
                        final String finalValue = json.getString(0);

                        if (Tools.isValidString(finalValue)) {
                            Gdx.app.postRunnable(new Runnable() {
                                @Override
                                public void run() {
                                    LogUtil.i("GOT MESSAGE IN GAMEPLAY: " + finalValue);
                                    processMessage(finalValue);
                                }
                            });
                        }
                    }
                };
                // One request pops the next message from this player's queue and refreshes two
                // presence keys that expire after 5 seconds. Because polls come every half second,
                // the keys stay set while the game polls and lapse about 5 seconds after it stops.
                String pipe = "q[]=lpop/queue_" + mMatch.getUser().profile.emailId + "&";
                pipe += "q[]=setex/new_connected_" + mMatch.getUser().profile.emailId + "/5/1";
                pipe += "&q[]=setex/playing_" + mMatch.getUser().profile.emailId + "/5/1";
                JedisService.pipe(pipe, callback);
            }

            // Sends at most one queued outgoing message per poll, oldest first.
            if (!mSendMessagesQueue.isEmpty()) {
                sendMessage(mSendMessagesQueue.poll(), getOpponentKeys());
            }
        }else {
            LogUtil.i("doCheckGameplayMessages not running");
            LogUtil.i("mPickingUp: " + mPickingUp);
            LogUtil.i("mThrowing: " + mThrowing);

        }
    }

    // ///////////////////////////////////////////
    // //////////////////////////////////////////
    /// BASE SCREEN OVERRIDES
    ///
    /// //////////////////////////////////////////

    @Override
    public void render(float delta) {

        // Rebuilt every frame: the HUD stage gets input first, then the main stage, then this
        // screen's own key handling. This replaces the two-part multiplexer set in show().
        Gdx.input.setInputProcessor( new InputMultiplexer( mHUDStage, mStage, this));

        super.render(delta);

        // Colour and depth buffers are cleared before drawing.
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
        Gdx.gl.glClearDepthf(1f);
        Gdx.gl.glClear(GL20.GL_DEPTH_BUFFER_BIT);
        // The main stage, and with it every animation, queued runnable and the turn timer, stops
        // while the disconnected or end modal is shown; the HUD stage keeps acting.
        if( !mDisconnectedOppModal.isShowing()
                && !mIngameModal.isShowing()){
            mStage.act(delta);
        }

        // The HUD stage is acted every frame so its modal's progress can finish.
        mHUDStage.act(delta);

        mStage.draw();
        mHUDStage.draw();

        // The back key first enlarges a shrunk chat and drops keyboard focus.
        if( ScreenManager.getPlatformUtils().isKeyBackPressed() && mChat.isShrinked()){
            mChat.enlargeChat();
            mStage.setKeyboardFocus(null);
        }

        // Only multiplayer matches refresh latency, check the deal and poll messages.
        if( Tools.isMultiplayer(mMatch.mode)){

            updateLatency( delta);
            checkDealingCards(delta);
            checkGameplayMessages(delta);
        }
    }

    /**
     * Refreshes the measured latency every 4 seconds.
     */
    private void updateLatency(float delta) {
        if( deltaSumLatency >= 4){
            Tools.updateLatency();
            deltaSumLatency = 0;
        }else{
            deltaSumLatency+=delta;
        }
    }

    // ///////////////////////////////////////////
    // //////////////////////////////////////////
    /// INPUT PROCESSOR OVERRIDES
    ///
    /// //////////////////////////////////////////

    /**
     * Called when a key was pressed
     *
     * @param keycode one of the constants in {@link com.badlogic.gdx.Input.Keys}
     * @return whether the input was processed
     */
    @Override
    public boolean keyDown(int keycode) {
        return false;
    }

    /**
     * Called when a key was released
     *
     * @param keycode one of the constants in {@link com.badlogic.gdx.Input.Keys}
     * @return whether the input was processed
     */
    @Override
    public boolean keyUp(int keycode) {
        // Consumes every BACK press, even when nothing happens; other keys are passed on.
        boolean consumed = true;

        if( keycode==Keys.BACK){
            // With the end modal up, BACK does nothing.
            if( !mIngameModal.isShowing()){
                // Closes the most recent layer first: the profile's social view, then, when no
                // deal is running, the chat, the profile modal, the generic modal, and finally the
                // exit dialog.
                if( mUserInfoModal!=null && mUserInfoModal.isFbShowing()){
                    mUserInfoModal.closeFb();
                }else if( !mWaitingCards){
                    if( mChat.isShowing()){
                        mChat.hide();
                    }else if( mUserInfoModal.isShowing()){
                        mUserInfoModal.close();
                    }else if( mGenericModal.isShowing()){
                        mGenericModal.close();
                    }else {
                        showExitDialog();
                    }
                }
            }
        }else{
            consumed = false;
        }
        return consumed;
    }

    /**
     * Called when a key was typed
     *
     * @param character The character
     * @return whether the input was processed
     */
    @Override
    public boolean keyTyped(char character) {
        return false;
    }

    /**
     * Called when the screen was touched or a mouse button was pressed. The button parameter will be {@link com.badlogic.gdx.Input.Buttons#LEFT} on iOS.
     *
     * @param screenX The x coordinate, origin is in the upper left corner
     * @param screenY The y coordinate, origin is in the upper left corner
     * @param pointer the pointer for the event.
     * @param button  the button
     * @return whether the input was processed
     */
    @Override
    public boolean touchDown(int screenX, int screenY, int pointer, int button) {
        return false;
    }

    /**
     * Called when a finger was lifted or a mouse button was released. The button parameter will be {@link com.badlogic.gdx.Input.Buttons#LEFT} on iOS.
     *
     * @param screenX
     * @param screenY
     * @param pointer the pointer for the event.
     * @param button  the button
     * @return whether the input was processed
     */
    @Override
    public boolean touchUp(int screenX, int screenY, int pointer, int button) {
        return false;
    }

    /**
     * Called when a finger or the mouse was dragged.
     *
     * @param screenX
     * @param screenY
     * @param pointer the pointer for the event.
     * @return whether the input was processed
     */
    @Override
    public boolean touchDragged(int screenX, int screenY, int pointer) {
        return false;
    }

    /**
     * Called when the mouse was moved without any buttons being pressed. Will not be called on iOS.
     *
     * @param screenX
     * @param screenY
     * @return whether the input was processed
     */
    @Override
    public boolean mouseMoved(int screenX, int screenY) {
        return false;
    }

    @Override
    public boolean touchCancelled(int screenX, int screenY, int pointer, int button) {
        return false;
    }

    /**
     * Called when the mouse wheel was scrolled. Will not be called on iOS.
     *
     * @param amount
     * @return whether the input was processed.
     */
    @Override
    public boolean scrolled(float amountX, float amountY) {
        return false;
    }

    // ///////////////////////////////////////////
    // //////////////////////////////////////////
    /// MULTIPLAYER PROCESS
    ///
    /// //////////////////////////////////////////

    @Override
    public void showFriendRequest( final Profile profile) {

    }

    @Override
    public void cancelFriendRequest( Profile profile) {

    }

    /**
     * Left seat's cards all sit just past the left edge.
     */
    private float setXDataFourthPosition(int pos) {
        float offset = - Tools.getScreenPixels(50f);
        return offset;
    }

    // //////////////////////////////////////
    // GAME CONTROLLER
    //
    // /////////////////////////////////////

    protected void showExitDialog(){

        // Confirming in multiplayer tells the peers the user left before exiting; other modes exit
        // directly.
        mGenericModal.positiveCallback = new Callback<Object>() {
            @Override
            public void onCallback(Object pCallbackValue) {

                switch ( mMatch.mode){
                    case MULTIPLAYER:
                        sendAbandonMessages();
                        break;
                    default:
                        break;
                }

                exitGame();
            }
        };

        // Cancel only closes the dialog.
        mGenericModal.negativeCallback = new Callback<Object>() {
            @Override
            public void onCallback(Object pCallbackValue) {
                mGenericModal.close();
            }
        };

        String body = "";

        // The dialog text depends on the mode; regional matches show the save dialog instead.
        if( Mode.MULTIPLAYER.equals( mMatch.mode)) {

            body = Tools.getString("modal_abandon_match_body_1");

        }else if( Mode.REGIONAL.equals(mMatch.mode)) {

            // Regional matches can be kept for later, so they use their own dialog.
            showSaveGameDialog();
            return;

        }else if( Mode.EXHIBITION.equals( mMatch.mode)){

            body = Tools.getString("modal_abandon_match_body_2");
        }

        // Modes other than the three named here show an empty body.
        mGenericModal.show(Tools.getString("modal_abandon_match_title"), body, Tools.getString("ok"), Tools.getString("cancel"));
        mGenericModal.toFront();
    }

    /**
     * Records that the local user abandoned a multiplayer match and hands their seat to others.
     * The profile counts the abandonment first. In matches of three or more, a host with no human
     * peers updates the rankings itself. A host with peers chooses and announces the next host and
     * announces itself as a bot. A non-host only announces itself as a bot. Two-player matches
     * only count the abandonment.
     */
    protected void sendAbandonMessages(){
        // Counts the abandonment in the profile before any message is sent.
        updateLosingRanking();
        if( !mMatch.isSingle()){
            LogUtil.i("I have abandoned. Send BOT messages.");
            User user = mMatch.getUser();
            // A host that leaves must hand over hosting, or no device would run the bots.
            if( mMatch.iAmHost){
                Array<String> keys = getOpponentKeys();
                mMatch.userAbandoned = true;
                // No human peers left: the rankings are updated locally since no one else will.
                if( keys.size == 0 ){
                    LogUtil.i("I WAS THE LAST USER PLAYING WITH BOTS AND ABANDONED. UPDATE RANKINGS.");
                    RankingUtils.updateRankings( mMatch);
                }else{
                    LogUtil.i("User " + user + " has abandoned. I AM HOST");
                    // getNextHost also moves the host flag on this device.
                    User nextHost = getNextHost();
                    LogUtil.i("Next host is " + nextHost);
                    WebData webData = JSONUtils.getObject(MessageType.CONNECTION, ConnectionType.HOST.toString());
                    webData.player = nextHost.profile.emailId;
                    sendMessage(webData, keys);
                    // abandon=true: only the message is sent; the game is not continued locally.
                    doBotAction( user, true);
                }
            }else{
                LogUtil.i("User " + user + " has abandoned. I AM NOT HOST");
                WebData webData = JSONUtils.getObject(MessageType.CONNECTION, ConnectionType.BOT.toString());
                webData.player = mMatch.getUser().profile.emailId;
                sendMessage(webData, getOpponentKeys());
            }
        }
    }

    /**
     * Exit dialog for regional matches. The positive button exits and leaves the saved game for
     * later. The negative button abandons: the save is deleted, the match is counted as abandoned
     * and ranked, and the game exits. Short matches with no restored state turn the buttons into
     * OK (exit) and Cancel (close).
     */
    protected void showSaveGameDialog(){
        mGenericModal.positiveCallback = new Callback<Object>() {
            @Override
            public void onCallback(Object pCallbackValue) {
                exitGame();
            }
        };

        // The negative button's effect depends on the same short-match test used for the labels
        // below.
        mGenericModal.negativeCallback = new Callback<Object>() {
            @Override
            public void onCallback(Object pCallbackValue) {
                if( mMatch.isShortMatch() && mGameState == null){
                    mGenericModal.close();
                }else{
                    GameState.delete();
                    mGameState = null;
                    mMatch.userAbandoned = true;
                    RankingUtils.updateRankings(mMatch);
                    exitGame();
                }
            }
        };

        // The close button dismisses the dialog and removes this callback so later uses of the
        // modal do not run it.
        mGenericModal.closeCallback = new Callback<Object>() {
            @Override
            public void onCallback(Object pCallbackValue) {
                mGenericModal.close();
                mGenericModal.closeCallback = null;
            }
        };
        // This dialog, unlike the rematch notice, can be dismissed.
        mGenericModal.enableClose();

        String pos = Tools.getString("exit");
        String neg = Tools.getString("abandon");
        String body = Tools.getString("modal_abandon_match_body_5");

        // A short match with no restored state cannot be saved, so the dialog only asks for
        // confirmation.
        if( mMatch.isShortMatch() && mGameState == null){
            body = Tools.getString("modal_abandon_match_body_6");
            pos = Tools.getString("ok");
            neg = Tools.getString("cancel");
        }
        mGenericModal.show(Tools.getString("modal_abandon_match_title"), body, pos, neg);
    }

    // ///////////////////////////////////////////////////
    // ///////////////////////////////////////////////////
    // BASE METHODS
    //
    // ///////////////////////////////////////////////////
    protected void exitGame(){
        // Music stops before any screen change.
        SoundsPlayer.getInstance().pauseGameplayMusic();

        // A rank change shows the new-level screen instead of going back.
        if( levelUp() ) {
            // Level up
            ScreenManager.getInstance().changeScreen( new NewLevelScreen());
        }else {
            // Without ads, the previous screen comes back at once.
            if( !Tools.showAds()){
                ScreenManager.getInstance().popScreen();
            }else {
                // When the interstitial does show, the return is handled after it; resume() sees
                // resumeFromInterAd.
                boolean showAd = ScreenManager.getInstance().showInterAds();
                if (!showAd) {
                    // No interstitial was shown, so the flag is cleared and the screen pops now.
                    ScreenManager.getInstance().resumeFromInterAd = false;
                    ScreenManager.getInstance().popScreen();
                }
            }
        }
    }

    /**
     * True when the user's rank now differs from the rank at the start. Exhibition matches never
     * level up.
     */
    private boolean levelUp() {
        boolean result = false;

        if( !Tools.isExhibition(mMatch.mode)) {
            Rank actual = RankUtils.getRankByPoints( mMatch.getUser().profile.getTotalPoints());

            // A rank computed from the points now, compared with the rank saved in the
            // constructor.
            if( !mCurrentRank.equals(actual)){
                result = true;
            }
        }

        return result;
    }

    @Override
    public void show(){
        LogUtil.i("show()");
        // render() replaces this multiplexer every frame with one that also includes the HUD
        // stage.
        Gdx.input.setInputProcessor(new InputMultiplexer(mStage, this));


        // The interstitial is loaded in advance so exitGame can show it.
        ScreenManager.getHandler().loadInterstitial();
        ScreenManager.getHandler().showAds(mWithAds);

        SoundsPlayer.getInstance().initGameplayMusic();
        SoundsPlayer.getInstance().playGameplayMusic();

        super.show();
    }

    @Override
    public void hide(){

        ScreenManager.getHandler().showAds( false);

        // Reads whether a saved game still exists, so the menu can offer to resume it.
        GameState state = GameState.obtain();

        SoundsPlayer.getInstance().pauseGameplayMusic();
        SoundsPlayer.getInstance().playMenuMusic();

        // The flag for the menus is set from the saved state read above.
        LocalCache.SAVED_GAME = ( state != null);
    }


    @Override
    public void pause(){

        // The desktop build ignores pauses.
        if( Tools.isDesktop()) {
            LogUtil.i("Avoid pause(). Is desktop version.");

            return;
        }

        super.pause();
        // Time of the pause, from which resume() charges the time away to the turn.
        mPausedTime = System.currentTimeMillis();
        // Handles ads and the multiplayer effects of the pause.
        pauseGame();
    }

    private void pauseGame(){

        ScreenManager.getHandler().showAds( false);

        // A match that never started has nothing to pause.
        if( mMatch.matchCoulntStart){
            LogUtil.i("Match couldnt start. Exit pause game.");
            return;
        }

        // Leaves the list of players counted as playing.
        Tools.leavePlayingList();

        switch ( mMatch.mode){
            case MULTIPLAYER:

                // Pauses are counted only in REDIS matches; checkDisconnectedMessage compares the
                // count.
                if( Tools.isRedis(mMatch.mode))
                    mTimesPaused++;

                //Check if the dealing process is going on.
                if( mWaitingCards){
                    // A pause during the deal sends nothing.
                    LogUtil.i("Dealing process is on. Dont send disconnected message.");
                    return;
                }

                //If match is over do nothing
                if( mMatch.checkEndOfMatch() || mIngameModal.isShowing()){
                    LogUtil.i("Match is over. Don't send disconnected message.");

                    // On Android, pausing at the end of a multiplayer two-player match refuses the
                    // rematch.
                    if( Tools.isMultiplayer( mMatch.mode) && Tools.isAndroid() && mMatch.isSingle() ){
                        sendMessage(JSONUtils.getObject(MessageType.CONNECTION, ConnectionType.REMATCH_CANCELLED.toString()), getOpponentKeys());
                        LogUtil.i("Cancelled Rematch sent.");
                    }

                    return;
                }

                if( !mDisconnectedOppModal.isShowing()) {

                    if( mMatch.isSingle() ) {
                    }
                }


                break;

            default:
                break;
        }
    }

    /**
     * Counts one more played and one more abandoned multiplayer match in the local profile, and
     * saves it both locally and remotely.
     */
    private void updateLosingRanking() {
        LogUtil.remark("updateLosingRanking");

        User user = mMatch.getUser();

        // Both counters rise together, so the abandonment also counts as a played match.
        user.profile.multiplayerTotalPlayed++;
        user.profile.multiplayerAbandoned++;

        LogUtil.i("Multi total played: " + user.profile.multiplayerTotalPlayed);
        LogUtil.i("Multi total abandoned: " + user.profile.multiplayerAbandoned);

        // Saved in both places.
        user.profile.saveLocally();
        user.profile.saveInRedis();
    }

    /**
     * Undoes updateLosingRanking's two increments and saves both copies.
     */
    private void restoreLosingRanking() {
        LogUtil.remark("restoreLosingRanking");

        User user = mMatch.getUser();

        // Reverses both counters by one.
        user.profile.multiplayerTotalPlayed--;
        user.profile.multiplayerAbandoned--;

        LogUtil.i("Multi total played: " + user.profile.multiplayerTotalPlayed);
        LogUtil.i("Multi total abandoned: " + user.profile.multiplayerAbandoned);

        user.profile.saveLocally();
        user.profile.saveInRedis();
    }

    /**
     * Restores ads and the counters after a resume, unless the match never started or is already
     * over.
     */
    private void resumeGame(){

        // Ads are turned on and then set to the match's own setting below.
        ScreenManager.getHandler().showAds( true);

        if( mMatch.matchCoulntStart){
            LogUtil.i("Match couldnt start. Exit resume game.");
            return;
        }

        ScreenManager.getHandler().showAds( mWithAds);

        // Nothing to restore once the match has ended.
        if( mMatch.checkEndOfMatch()){
            LogUtil.i("MATCH is over. Don't do anything on Resume");
        }else {
            switch (mMatch.mode){
                case MULTIPLAYER:

                    if( Tools.isRedis(mMatch.mode) && mMatch.isSingle()){
                    }

                    // Multiplayer resumes reverse the losing ranking.
                    restoreLosingRanking();

                    if( mMatch.isSingle()) {
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Enforces the pause limit: the 4th pause warns after 3 seconds, the 5th tells the opponent
     * the user abandoned and ends the match as a loss.
     */
    private void checkDisconnectedMessage(){

        LogUtil.i("checkDisconnectedMessage, times paused:" + mTimesPaused);
        // Exactly 4 pauses warn.
        if( mTimesPaused == 4 ){
            LogUtil.i("Show warning!, times paused:" + mTimesPaused);
            // The warning waits 3 seconds and is shown on the render thread.
            final Action end = Actions.run(new Runnable() {
                @Override
                public void run() {
                    LogUtil.i("WARINING MESSAGE");
                    Gdx.app.postRunnable( new Runnable() {
                        @Override
                        public void run() {
                            mNotificationsBar.toFront();
                            mNotificationsBar.show(Tools.getString("match_over_warning"), false, true);
                        }
                    });
                }
            });

            mStage.addAction(Actions.sequence(Actions.delay(3f), end));

        } else if( mTimesPaused == 5 ){
            // At the 5th pause only the two-player opponent's queue is told.
            WebData abandonMessage = JSONUtils.getObject(MessageType.CONNECTION, ConnectionType.ABANDONED.toString());
            Array<String> keys = new Array<String>();
            keys.add("queue_" + mMatch.getOpponent().profile.emailId);
            sendMessage(abandonMessage, keys);

            // The match is lost by abandonment and flagged as having reached the pause limit.
            mMatch.userAbandoned = true;
            mMatch.opponentAbandoned = false;
            mMatch.reachedDisconnectedMax = true;

            showEndOfMatch();
        }
    }


    @Override
    public void resume(){

        // The desktop build ignores resumes, matching pause().
        if( Tools.isDesktop()) {
            LogUtil.i("Avoid pause(). Is desktop version.");
            return;
        }

        // A return from the interstitial only clears the flag.
        if( ScreenManager.getInstance().resumeFromInterAd && !Tools.isDesktop()){
            ScreenManager.getInstance().resumeFromInterAd = false;
            LogUtil.i("POP SCREEN");
            return;
        }

        // Time away in whole seconds. Example: 7,900 ms away gives 7.
        long resumed = System.currentTimeMillis();
        int diff = (int)( resumed - mPausedTime) / 1000;
        LogUtil.i("TIME OFF SCREEN: " + diff);


        // Time away counts against the turn. With 12 seconds left and 7 away, 5 remain.
        mRemainingTime -= diff;
        LogUtil.i("mRemainingTime: " + mRemainingTime);

        // only a match over the network runs the turn timers
        if( mRemainingTime < 0 && Tools.isMultiplayer(mMatch.mode) ) {

            // In multiplayer, 5 or more seconds over the limit loses by abandonment. Example: 3
            // left and 9 away gives -6, a loss.
            if( mRemainingTime <= -5 ){
                mMatch.userAbandoned = true;
                showEndOfMatch();

                return;
            }

            // Up to 4 seconds over: the clock is set to 0 and an automatic move is played.
            // Example: 3 left and 6 away gives -3, so a card is thrown for the user.
            mRemainingTime = 0;
            doAutomaticMove();
        }

        // Restores ads and the losing-ranking counters.
        resumeGame();

        super.resume();
    }

    @Override
    public void dispose(){
        // Only the main stage, the loading modal and the ad actor are disposed here.
        mStage.dispose();
        mLoadingModal.dispose();
        mAdActor.dispose();
    }
}
