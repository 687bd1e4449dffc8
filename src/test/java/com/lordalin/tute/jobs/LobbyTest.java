/*
 * Robolectric tests of the multiplayer lobby against a Redis server on the local default port.
 * Each test logs in as a guest through GameHost and plays the other players in two ways: it writes
 * JSON messages into the game's queue_lobby_<email> list and pops what the game writes into
 * theirs. The table_game_*, waiting_tute and playing keys show the stored state. Tables, requests,
 * rejections and fast-match pairing are followed until GameplayScreen starts and the host deals.
 */
package com.lordalin.tute.jobs;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.android.AndroidGraphics;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.lordalin.tute.host.GameHost;
import com.lordalin.tute.model.Match;
import com.lordalin.tute.model.Profile;
import com.lordalin.tute.screens.GameplayScreen;
import com.lordalin.tute.screens.MultiplayerLobbyScreen;
import com.lordalin.tute.screens.MultiplayerMenuScreen;
import com.lordalin.tute.utils.Tools;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import redis.clients.jedis.Jedis;

import java.lang.reflect.Field;

import static org.junit.Assert.*;

/** J20: MULTIPLAYER > LOBBY / FAST MATCH, the other players played here through redis */
@RunWith(RobolectricTestRunner.class)
public class LobbyTest {

	private final Jedis mRedis = new Jedis("127.0.0.1", 6379);
	/**
	 * The nanoTime suffix makes these emails new on each run, so queues and profiles left in Redis
	 * by earlier runs are never read.
	 */
	private final String mRival = "rival" + System.nanoTime() + "@test.example";
	private final String mCheat = "cheat" + System.nanoTime() + "@test.example";
	/**
	 * Set by openLobby from the guest profile; every queue and seat check depends on it.
	 */
	private String mMe;

	@Test
	public void j20TableRequestsAreDenouncedOrAcceptedAndTheFullTableStarts() throws Exception {
		GameHost host = openLobby("MESAS");
		String table = createTable(host);
		// leaving the lobby with BACK closes my table
		host.key(KeyEvent.KEYCODE_BACK);
		assertTrue(host.screen() instanceof MultiplayerMenuScreen);
		assertTrue(host.playUntil(() -> !mRedis.exists(table), 300));

		host.tap(host.findText("MESAS"));
		String key = createTable(host);

		// a denounce with no reason tells so, and the lobby's bar still tells a withdrawn request
		mRedis.rpush("queue_lobby_" + mMe, lobby("LOBBY", "REQUEST_GAME", profile(mCheat, "Tramposo")));
		assertTrue(host.playUntil(() -> host.findText("TRAMPOSO") != null, 600));
		host.tap(avatar(host));
		Group denounce = (Group) host.find("denounce_modal");
		// No reason is chosen before accepting, so the game is expected to show the denounce error
		// rather than reject.
		tapAt(host, button(denounce, "Aceptar"), 20, 20);
		assertTrue(host.playUntil(() -> host.findText(Tools.getString("denounce_error")) != null, 60));
		mRedis.rpush("queue_lobby_" + mMe, lobby("LOBBY", "CANCEL_GAME", profile(mCheat, "Tramposo")));
		assertTrue(host.playUntil(() -> host.findText(Tools.getString("match_canceled", "Tramposo")) != null, 600));

		// a request denounced for its language is rejected
		mRedis.rpush("queue_lobby_" + mMe, lobby("LOBBY", "REQUEST_GAME", profile(mCheat, "Tramposo")));
		assertTrue(host.playUntil(() -> host.findText("TRAMPOSO") != null, 600));
		host.tap(avatar(host));
		host.tap(host.findText("Lenguaje ofensivo"));
		// the placeholder modal is small: the last reason's label covers the middle of its button
		tapAt(host, button(denounce, "Aceptar"), 20, 20);
		// The rejection goes to the denounced player's own lobby queue, not to mine.
		JSONObject rejected = next(host, mCheat);
		assertEquals("ACK_LOBBY", rejected.getString("type"));
		assertEquals("REJECT_GAME", rejected.getString("value"));
		// The stored table keeps the denounced email in rejectedPlayersEmails, and the stored
		// profile gains "d_l":1.
		assertTrue(host.playUntil(() -> mRedis.get(key).contains("\"rejectedPlayersEmails\":[\"" + mCheat + "\"]"), 300));
		assertTrue(host.playUntil(() -> mRedis.get("profile_" + mCheat).contains("\"d_l\":1"), 300));

		// an accepted request fills the table of two: the match starts with me as host
		mRedis.rpush("queue_lobby_" + mMe, lobby("LOBBY", "REQUEST_GAME", profile(mRival, "Rival")));
		assertTrue(host.playUntil(() -> host.findText("RIVAL") != null, 600));
		host.tap(host.findText("Aceptar"));
		JSONObject start = next(host, mRival);
		assertEquals("START_GAME", start.getString("value"));
		// Owner first: the START_GAME data lists my email before the rival's.
		assertTrue(start.getString("data").contains("\"playersEmails\":[\"" + mMe + "\",\"" + mRival + "\"]"));
		assertMatchStarted(host);
		assertFalse(mRedis.exists(key));
		host.close();
	}

	@Test
	public void j20AskerIsRejectedOnceThenStartsAsGuestOfTheOwner() throws Exception {
		// All table keys are cleared so only this test's tables can be listed.
		for (String k : mRedis.keys("table_game_*")) mRedis.del(k);
		GameHost host = openLobby("MESAS");
		String table = table(900, mRival);
		askToSit(host, table);
		assertEquals("REQUEST_GAME", next(host, mRival).getString("value"));
		// the owner rejects: the lobby's bar tells, and the table takes no second request
		mRedis.rpush("queue_lobby_" + mMe, lobby("ACK_LOBBY", "REJECT_GAME", table));
		String rejected = Tools.getString("match_rejected", "Rival");
		assertTrue(host.playUntil(() -> host.findText(rejected) != null, 600));
		askToSit(host, table);
		// 150 frames give the game time to send a second request; an empty rival queue shows none
		// was sent.
		host.frames(150);
		assertNull(mRedis.lpop("queue_lobby_" + mRival));

		// another owner accepts and fills the table: on my copy the owner hosts
		mRedis.del("table_game_900");
		String other = table(901, mCheat);
		askToSit(host, other);
		next(host, mCheat);
		// The table is deleted before START_GAME arrives; the full copy sent with it puts me at
		// seat 1 with my own profile.
		mRedis.del("table_game_901");
		JSONObject full = new JSONObject(other);
		full.getJSONArray("playersEmails").put(1, mMe);
		full.getJSONArray("players").put(1, new JSONObject(profile(mMe, "Yo")));
		mRedis.rpush("queue_lobby_" + mMe, lobby("ACK_LOBBY", "START_GAME", full.toString()));
		assertTrue(host.playUntil(() -> host.screen() instanceof GameplayScreen, 600));
		Field field = GameplayScreen.class.getDeclaredField("mMatch");
		field.setAccessible(true);
		Match match = (Match) field.get(host.screen());
		assertTrue(match.findUser(mCheat).host);
		assertFalse(match.getUser().host);
		host.close();
	}

	@Test
	public void j20FastMatchPairsWithTheLongestWaitingPlayer() throws Exception {
		// Removes every waiting_tute member with score 0, the score used here, so leftovers from
		// earlier runs cannot be paired first.
		mRedis.zremrangeByScore("waiting_tute", 0, 0);
		// the longest waiting one has no stored profile: passed over
		String ghost = "ghost" + System.nanoTime() + "@test.example";
		// Both members share score 0, and Redis orders equal scores by member bytes, so the
		// "ghost…" email sorts before the "rival…" one and is reached first; having no stored
		// profile, it is expected to be passed over and removed.
		mRedis.zadd("waiting_tute", 0, ghost);
		mRedis.zadd("waiting_tute", 0, mRival);
		GameHost host = openLobby("PARTIDA RÁPIDA");
		JSONObject start = next(host, mRival);
		assertEquals("ACK_LOBBY", start.getString("type"));
		assertEquals("START_GAME", start.getString("value"));
		assertMatchStarted(host);
		assertNull(mRedis.zscore("waiting_tute", mRival));
		assertNull(mRedis.zscore("waiting_tute", mMe));
		assertNull(mRedis.zscore("waiting_tute", ghost));
		host.close();
	}

	/** Logs in as a guest, stores the other players' profiles and opens the lobby button pButton */
	private GameHost openLobby(String pButton) throws Exception {
		// Both profiles are stored before launch: table() reads an owner's profile from Redis, and
		// the fast match needs a stored rival.
		mRedis.set("profile_" + mRival, profile(mRival, "Rival"));
		mRedis.set("profile_" + mCheat, profile(mCheat, "Tramposo"));
		GameHost host = GameHost.launchToMenu();
		host.tap(host.findText("JUGAR"));
		host.frames(30);
		host.tap(host.findText("MULTIJUGADOR"));
		host.frames(30);
		host.tap(host.findText("INVITADO"));
		assertTrue(host.playUntil(() -> host.screen() instanceof MultiplayerMenuScreen, 600));
		// The guest email exists only after login, so it is read here for the later queue and seat
		// checks.
		mMe = Profile.getProfile().emailId;
		host.tap(host.findText(pButton));
		assertTrue(host.screen() instanceof MultiplayerLobbyScreen);
		return host;
	}

	/** Creates a table of two from the lobby; answers its key once stored with me at seat 0 */
	private String createTable(GameHost pHost) {
		// Creation starts once no loading_modal is found; the loop then scans every table key for
		// me at seat 0 with seat 1 null, the last match found winning.
		assertTrue(pHost.playUntil(() -> pHost.find("loading_modal") == null, 300));
		pHost.tap(pHost.findText("CREAR MESA"));
		pHost.tap(pHost.findText("Crear"));
		String[] key = new String[1];
		assertTrue("no table", pHost.playUntil(() -> {
			for (String k : mRedis.keys("table_game_*")) {
				if (mRedis.get(k).contains("\"playersEmails\":[\"" + mMe + "\",null]")) key[0] = k;
			}
			return key[0] != null;
		}, 300));
		return key[0];
	}

	/** Stores pOwner's table of two with its second seat free */
	private String table(long pId, String pOwner) throws Exception {
		// The free seat is JSONObject.NULL, written as null, the same form createTable looks for;
		// the owner's profile is read from Redis, so it must be stored first.
		String table = new JSONObject().put("id", pId).put("totalPlayers", 2).put("tute", true).put("cabron", false).put("rounds", 1)
				.put("playersEmails", new JSONArray().put(pOwner).put(JSONObject.NULL)).put("rejectedPlayersEmails", new JSONArray())
				.put("players", new JSONArray().put(new JSONObject(mRedis.get("profile_" + pOwner))).put(JSONObject.NULL)).toString();
		mRedis.set("table_game_" + pId, table);
		return table;
	}

	/** Taps the free seat of the listed table pTable */
	private static void askToSit(GameHost pHost, String pTable) throws Exception {
		// The table's label is the table_name string formatted with the id read back from pTable;
		// the seat tapped is the first child of the group holding the register label.
		String name = Tools.getString("table_name", new JSONObject(pTable).getLong("id"));
		assertTrue(pHost.playUntil(() -> pHost.findText(name) != null && pHost.find("loading_modal") == null, 600));
		pHost.tap(((Group) pHost.findText(Tools.getString("register")).getParent()).getChild(0));
	}

	private void assertMatchStarted(GameHost pHost) throws Exception {
		assertTrue(pHost.playUntil(() -> pHost.screen() instanceof GameplayScreen, 300));
		assertNotNull(mRedis.zscore("playing", mMe));
		// as host I deal: the rival's hand comes through his queue
		String[] cards = new String[1];
		// The dealt hand is polled from queue_<rival>, the game queue, separate from the
		// queue_lobby_ list used for lobby messages.
		assertTrue(pHost.playUntil(() -> (cards[0] = mRedis.lpop("queue_" + mRival)) != null, 600));
		assertEquals("CARDS", new JSONObject(cards[0]).getString("type"));
	}

	/** The next message the game sent to pEmail's lobby queue */
	private JSONObject next(GameHost pHost, String pEmail) throws Exception {
		String[] message = new String[1];
		// lpop removes what it reads, so each call consumes one message, and with rpush the
		// messages come out in send order.
		assertTrue("no message", pHost.playUntil(() -> (message[0] = mRedis.lpop("queue_lobby_" + pEmail)) != null, 600));
		return new JSONObject(message[0]);
	}

	/** The avatar of the request modal: the image that takes taps */
	private static Actor avatar(GameHost pHost) {
		// The modal's second child holds its content; the avatar is the Image with at least one
		// listener, null if none has one.
		for (Actor actor : ((Group) ((Group) pHost.find("request_match_modal")).getChild(1)).getChildren()) {
			if (actor instanceof Image && actor.getListeners().size > 0) return actor;
		}
		return null;
	}

	private static void tapAt(GameHost pHost, Actor pActor, float pX, float pY) {
		// The local point goes to stage and then to screen coordinates, because the touch enters
		// through the Android view in screen pixels.
		Vector2 at = pActor.getStage().stageToScreenCoordinates(pActor.localToStageCoordinates(new Vector2(pX, pY)));
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
			MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, at.x, at.y, 0);
			((AndroidGraphics) Gdx.graphics).getView().dispatchTouchEvent(event);
			event.recycle();
			// A frame after each event lets DOWN be processed before UP arrives.
			pHost.frames(1);
		}
	}

	private static Actor button(Group pGroup, String pText) {
		for (Actor actor : pGroup.getChildren()) {
			if (actor instanceof TextButton && pText.contentEquals(((TextButton) actor).getText())) return actor;
			// Depth-first: returns the first TextButton in child order whose text equals pText,
			// searching nested Groups; on a hit inside a Group the recursion runs a second time to
			// return it.
			if (actor instanceof Group && button((Group) actor, pText) != null) return button((Group) actor, pText);
		}
		return null;
	}

	private static String profile(String pEmail, String pName) throws Exception {
		return new JSONObject().put("emailId", pEmail).put("name", pName).put("gender", "MALE").put("avatar", "default_man")
				.put("tute", true).put("totalRounds", 1).put("version", 4000).toString();
	}

	private static String lobby(String pType, String pStatus, String pData) throws Exception {
		return new JSONObject().put("type", pType).put("value", pStatus).put("data", pData).toString();
	}
}
