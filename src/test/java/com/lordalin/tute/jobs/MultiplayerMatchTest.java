package com.lordalin.tute.jobs;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.backends.android.AndroidGraphics;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.lordalin.tute.host.GameHost;
import com.lordalin.tute.model.Card;
import com.lordalin.tute.model.Match;
import com.lordalin.tute.model.Profile;
import com.lordalin.tute.screens.GameplayScreen;
import com.lordalin.tute.screens.MultiplayerMenuScreen;
import com.lordalin.tute.ui.FlipActor;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import redis.clients.jedis.Jedis;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** J12: a match over the server, the other phone (the challenger, who deals) played here through redis */
@RunWith(RobolectricTestRunner.class)
public class MultiplayerMatchTest {

	/**
	 * Only twos, fours and fives, so the rival cannot beat the ace of cups led against CUPS_TWO.
	 */
	private static final String RIVAL_HAND = "CUPS_TWO,CUPS_FOUR,CLUBS_TWO,CLUBS_FOUR,SWORDS_TWO,SWORDS_FOUR,CLUBS_FIVE,SWORDS_FIVE";
	// the four kings, for a Tute once a baza is won
	private static final String MY_HAND = "CLUBS_TWELVE,GOLDS_TWELVE,CUPS_TWELVE,SWORDS_TWELVE,CUPS_ONE,CLUBS_SIX,SWORDS_SIX,CUPS_SIX";

	private final Jedis mRedis = new Jedis("127.0.0.1", 6379);
	private final String mRival = "rival" + System.nanoTime() + "@test.example";
	private String mMe;
	private GameHost mHost;
	private Match mMatch;

	@After
	public void close() {
		// Also closes the game when a test failed before finishing.
		mHost.close();
		mRedis.close();
	}

	@Test
	public void j12AcceptedChallengeIsPlayedToATuteAndRanked() throws Exception {
		start();
		send("GAME", "THROW_CARD", "CUPS_TWO", mRival);
		// Actors are named RANK_SUIT, while messages use SUIT_RANK: ONE_CUPS here, CUPS_ONE on the
		// wire.
		throwCard("ONE_CUPS");
		assertMessage("GAME", "THROW_CARD", "CUPS_ONE");
		// I won the baza: I draw for both and tell the rival which cards
		assertEquals("PICK_CARD", next().getString("value"));
		assertEquals(mMe, next().getString("player"));
		// Back to 8 cards once the draw is done.
		assertTrue(waitFor(() -> mMatch.isUserTurn() && mMatch.getUser().cards.size() == 8));
		tap(actor("buttonTute"), 1);
		assertMessage("GAME", "TUTE", "");
		assertTrue(waitFor(() -> text(game().getRoot(), "CONTINUAR") != null));

		assertTrue(waitFor(() -> mRedis.zscore("ranking", mMe) != null && mRedis.get("profile_" + mMe).contains("\"multiplayerTotalWon\":1")));
		// The ranking score equals the 70 points the match added to multiplayerTotalPts.
		assertEquals(70.0, mRedis.zscore("ranking", mMe), 0);
		JSONObject profile = new JSONObject(mRedis.get("profile_" + mMe));
		assertEquals(1, profile.getInt("multiplayerTotalPlayed"));
		assertEquals(70, profile.getInt("multiplayerTotalPts"));
	}

	@Test
	public void noThrowWithoutConnectionChatAndAbandon() throws Exception {
		start();
		send("GAME", "THROW_CARD", "CUPS_TWO", mRival);
		ready();
		ConnectivityManager connectivity = mHost.activity().getSystemService(ConnectivityManager.class);
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		shadowOf(connectivity).setActiveNetworkInfo(null);
		// Two taps, as throwCard uses to play a card.
		tap(actor("ONE_CUPS"), 2);
		// Expected false: the card stays in hand for all 300 frames while there is no network.
		assertFalse(waitFor(() -> !mMatch.getUser().cards.toString().contains("ONE_CUPS"), 300));
		shadowOf(connectivity).setActiveNetworkInfo(network);

		// chat: shown when on, else the rival is told it is off
		send("CHAT", "hola", "", "");
		assertTrue(waitFor(() -> text(game().getRoot(), "hola") != null));
		// shrunk for the keyboard, the chat still goes away when closed
		tap(mHost.findButton("btn_chat"), 1);
		mHost.frames(30);
		Actor field = mHost.find(a -> a instanceof TextField);
		tap(field, 1);
		mHost.frames(30);
		tap(mHost.findButton("btn_close_chat"), 1);
		mHost.frames(60);
		// Once closed, the field lies right of the stage's edge.
		assertTrue(field.localToStageCoordinates(new Vector2()).x >= game().getWidth());
		// Chat is turned off, so the next chat is answered with the notice instead of being shown.
		Gdx.app.getPreferences("PREFS_TUTE").putBoolean("prefs_chat", false).flush();
		send("CHAT", "hola otra vez", "", "");
		assertMessage("CHAT", "Tu rival ha desactivado el chat.", "");

		// abandon: BACK, confirm; a lost match (a 2-player match sends no BOT/HOST message)
		mHost.key(KeyEvent.KEYCODE_BACK);
		mHost.frames(10);
		tap(text(game().getRoot(), "ACEPTAR"), 1);
		assertTrue(waitFor(() -> mHost.screen() instanceof MultiplayerMenuScreen));
		// Abandoning sends nothing to the rival's game queue.
		assertNull(mRedis.lpop("queue_" + mRival));
		assertTrue(waitFor(() -> mRedis.get("profile_" + mMe).contains("\"multiplayerAbandoned\":1")));
		JSONObject profile = new JSONObject(mRedis.get("profile_" + mMe));
		assertEquals(1, profile.getInt("multiplayerTotalPlayed"));
		// An abandoned match adds no ranking entry.
		assertNull(mRedis.zscore("ranking", mMe));
	}

	@Test
	public void silentHostIsReplacedAndPlayedByABot() throws Exception {
		start();
		// the rival leads and says nothing: 30 s of turn, 20 more of grace (the game's clock is the real one);
		// then I become the host and play the rival's cards as a bot
		assertTrue(waitFor(() -> mMatch.baza.size() == 1, 15000));
		assertTrue(mMatch.iAmHost);
		assertTrue(mMatch.getOpponent().bot);
		Card thrown = mMatch.baza.get(0);
		assertTrue(RIVAL_HAND.contains(thrown.getSuit() + "_" + thrown.getRank()));
		// nobody is left to tell: the only other player is the bot
		assertNull(mRedis.lpop("queue_" + mRival));
	}

	/** Logs in as a guest, takes the rival's challenge and gets the rival's deal */
	private void start() throws Exception {
		mHost = GameHost.launchToMenu();
		for (String button : new String[] {"JUGAR", "MULTIJUGADOR", "INVITADO"}) {
			// once shown, standing still, and nothing loading
			float[] last = {-1};
			// last[0] holds the previous frame's x and is updated here. The check passes only when
			// x is unchanged across two frames; the initial -1 makes the first check fail.
			assertTrue(button, waitFor(() -> mHost.findText(button) != null && mHost.find("loading_modal") == null
					&& last[0] == (last[0] = mHost.findText(button).localToStageCoordinates(new Vector2()).x)));
			mHost.tap(mHost.findText(button));
		}
		assertTrue(waitFor(() -> mHost.screen() instanceof MultiplayerMenuScreen));
		mMe = Profile.getProfile().emailId;
		JSONObject rival = new JSONObject().put("emailId", mRival).put("name", "Rival Uno").put("gender", "MALE")
				.put("avatar", "default_man").put("tute", true).put("totalRounds", 1).put("version", 4000);
		send("FRIEND_REQUEST", rival.toString(), "", "");
		assertTrue(waitFor(() -> mHost.findText("ACEPTAR") != null));
		mHost.tap(mHost.findText("ACEPTAR"));
		JSONObject accepted = next();
		assertEquals("FRIENDS", accepted.getString("type"));
		assertEquals("START_GAME", accepted.getString("value"));
		// The acceptance carries my own profile as its data.
		assertEquals(mMe, new JSONObject(accepted.getString("data")).getString("emailId"));
		assertTrue(waitFor(() -> mHost.screen() instanceof GameplayScreen));
		Field field = GameplayScreen.class.getDeclaredField("mMatch");
		field.setAccessible(true);
		mMatch = (Match) field.get(mHost.screen());

		// The dealer sends each hand to everyone, tagged by player, and then the trump card.
		send("CARDS", "[" + RIVAL_HAND + "]", "", mRival);
		send("CARDS", "[" + MY_HAND + "]", "", mMe);
		send("TRIUMPH_CARD", "", "GOLDS_SEVEN", "");
		// The game acknowledges the deal with CARDS_OK.
		assertEquals("CARDS_OK", next().getString("type"));
		assertEquals(Arrays.stream(MY_HAND.split(",")).sorted().collect(Collectors.toList()),
				mMatch.getUser().cards.stream().map(c -> c.getSuit() + "_" + c.getRank()).sorted().collect(Collectors.toList()));
		// toString gives RANK_SUIT, unlike the SUIT_RANK names in messages.
		assertEquals("SEVEN_GOLDS", mMatch.triumphCard.toString());
	}

	/** Plays frames, giving the network threads time, until pCondition holds (false after 1500 frames, 6 s at least) */
	private boolean waitFor(BooleanSupplier pCondition) {
		return waitFor(pCondition, 1500);
	}

	private boolean waitFor(BooleanSupplier pCondition, int pFrames) {
		for (int i = 0; i < pFrames; i++) {
			if (pCondition.getAsBoolean()) return true;
			mHost.frames(1);
			try {
				// The sleep lets the network threads run between frames.
				Thread.sleep(4);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		return false;
	}

	private void send(String pType, String pValue, String pData, String pPlayer) throws Exception {
		// Every message comes from the rival; an empty bot field marks it as sent by a person.
		mRedis.rpush("queue_" + mMe, new JSONObject().put("type", pType).put("value", pValue).put("data", pData).put("from", mRival)
				.put("player", pPlayer).put("bot", "").toString());
	}

	/** The next message the game sent to the rival's queue */
	private JSONObject next() throws Exception {
		String[] message = new String[1];
		assertTrue("no message", waitFor(() -> (message[0] = mRedis.lpop("queue_" + mRival)) != null));
		return new JSONObject(message[0]);
	}

	private void assertMessage(String pType, String pValue, String pData) throws Exception {
		JSONObject message = next();
		assertEquals(mMe, message.getString("from"));
		assertEquals(pType, message.getString("type"));
		assertEquals(pValue, message.getString("value"));
		assertEquals(pData, message.getString("data"));
	}

	/** The actor named pName on the game's own stage (the first stage of the input is the HUD) */
	private static Actor actor(String pName) {
		return game().getRoot().findActor(pName);
	}

	private static Stage game() {
		// Index 0 is the HUD and index 1 the game's stage.
		return (Stage) ((InputMultiplexer) Gdx.input.getInputProcessor()).getProcessors().get(1);
	}

	/** The visible label or button of pActor showing pText (ignoring case) */
	private static Actor text(Actor pActor, String pText) {
		if (!pActor.isVisible()) return null;
		// Returns the label's parent, which is the button when the label is a button's text.
		if (pActor instanceof Label && pText.equalsIgnoreCase(((Label) pActor).getText().toString())) return pActor.getParent();
		if (pActor instanceof Group) {
			for (Actor child : ((Group) pActor).getChildren()) {
				Actor found = text(child, pText);
				if (found != null) return found;
			}
		}
		return null;
	}

	/** Waits for the player's turn and the end of the last card's flip */
	private void ready() {
		assertTrue(waitFor(() -> {
			for (Actor actor : game().getActors()) {
				// While any FlipActor is on the stage, a card is still turning.
				if (actor instanceof FlipActor) return false;
			}
			return mMatch.isUserTurn();
		}));
	}

	private void throwCard(String pCard) {
		ready();
		tap(actor(pCard), 2);
		assertTrue(waitFor(() -> !mMatch.getUser().cards.toString().contains(pCard)));
	}

	/** Taps pTaps times a visible point of pActor (the cards in hand overlap and hang below the screen) */
	private void tap(Actor pActor, int pTaps) {
		// Scans from the top down in 10-unit steps, 5 units inside the edges, for the first point
		// that hits pActor or one of its children.
		for (float y = pActor.getHeight() - 5; y > 0; y -= 10) {
			for (float x = 5; x < pActor.getWidth(); x += 10) {
				Vector2 at = pActor.localToStageCoordinates(new Vector2(x, y));
				Actor hit = pActor.getStage().hit(at.x, at.y, true);
				// The point must also be more than 5 pixels above the screen's bottom edge, since
				// cards in hand hang off it.
				if (hit != null && hit.isDescendantOf(pActor) && pActor.getStage().stageToScreenCoordinates(at).y < GameHost.HEIGHT - 5) {
					for (int i = 0; i < pTaps; i++) {
						touch(MotionEvent.ACTION_DOWN, at);
						touch(MotionEvent.ACTION_UP, at);
					}
					return;
				}
			}
		}
		fail("not visible: " + pActor);
	}

	private void touch(int pAction, Vector2 pAt) {
		// Down time and event time are both 0.
		MotionEvent event = MotionEvent.obtain(0, 0, pAction, pAt.x, pAt.y, 0);
		((AndroidGraphics) Gdx.graphics).getView().dispatchTouchEvent(event);
		event.recycle();
		mHost.frames(1);
	}
}
