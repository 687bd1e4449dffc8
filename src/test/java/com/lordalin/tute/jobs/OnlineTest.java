package com.lordalin.tute.jobs;

import android.net.ConnectivityManager;
import android.view.KeyEvent;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.lordalin.tute.enums.ConnectionMode;
import com.lordalin.tute.enums.Gender;
import com.lordalin.tute.enums.MessageType;
import com.lordalin.tute.host.GameHost;
import com.lordalin.tute.model.LoginInfo;
import com.lordalin.tute.model.Profile;
import com.lordalin.tute.model.WebData;
import com.lordalin.tute.screens.FriendsScreen;
import com.lordalin.tute.screens.GameplayScreen;
import com.lordalin.tute.screens.MenuScreen;
import com.lordalin.tute.screens.MultiplayerMenuScreen;
import com.lordalin.tute.screens.MultiplayerRankingScreen;
import com.lordalin.tute.stubs.FacebookStandIn;
import com.lordalin.tute.utils.AndroidJsonParser;
import com.lordalin.tute.utils.AssetsHandler;
import com.lordalin.tute.utils.LocalCache;
import com.lordalin.tute.utils.Tools;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import redis.clients.jedis.Jedis;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** J8-J11: logging in and out, the multiplayer menu, the online ranking and friends, with the other player played over redis */
@RunWith(RobolectricTestRunner.class)
public class OnlineTest {
	/**
	 * One parser, shared by all tests, reads stored profiles and queue messages and builds the
	 * JSON that the fake other player pushes.
	 */
	private static final AndroidJsonParser JSON = new AndroidJsonParser();

	private final Jedis mRedis = new Jedis("127.0.0.1", 6379);
	/**
	 * The test player's address; the nanoTime suffix gives each run its own profile, friends and
	 * queue keys.
	 */
	private final String mEmail = "ana" + System.nanoTime() + "@test.example";
	private GameHost mHost;

	@After
	public void close() {
		// mHost stays null if a test fails before launching, so the close is guarded.
		if (mHost != null) mHost.close();
		mRedis.close();
		// FacebookStandIn.account is static, so it is cleared here; otherwise a later test would
		// log in with the account set by the Facebook test.
		FacebookStandIn.account = null;
	}

	@Test
	public void j8LogInByEmailConfirmingTheKnownProfileThenLogOut() throws Exception {
		// Seeding a stored profile makes this a known e-mail, which is what brings up the
		// confirmation modal.
		mRedis.set("profile_" + mEmail, profileJson(mEmail, "Ana Conocida"));
		mHost = GameHost.launchToMenu();
		openLogin();
		tap("CORREO");
		typeAndTap(mEmail, "Aceptar");
		// a known profile asks to confirm the e-mail: not confirmed yet, the modal comes back
		assertTrue(until(() -> top("Confirmar") != null));
		tap("Confirmar");
		// The test waits until users_pending holds two entries for this e-mail. While the address
		// is not in users_confirmed, the game stays on the menu screen and the confirm modal comes
		// back.
		assertTrue(until(() -> mRedis.lrange("users_pending", 0, -1).stream().filter(s -> s.contains(mEmail)).count() == 2));
		assertTrue(until(() -> top("Confirmar") != null));
		assertTrue(mHost.screen() instanceof MenuScreen);
		// Adding the address to users_confirmed plays the server's confirmation, so the next
		// Confirmar tap completes the login.
		mRedis.sadd("users_confirmed", mEmail);
		tap("Confirmar");
		assertTrue(until(() -> mHost.screen() instanceof MultiplayerMenuScreen));
		assertEquals("EMAIL", prefs().getString("prefs_login_mode"));
		assertTrue(prefs().getBoolean("prefs_logged_in"));
		assertTrue(prefs().getBoolean("prefs_confirmed_email_key"));
		assertEquals("Ana Conocida", Profile.getProfile().name);
		// the login is tracked with its label
		assertTrue(ShadowLog.getLogsForTag("GAv4").stream().anyMatch(l -> l.msg.contains("&ea=Email") && l.msg.contains("&el=success")));

		logOut();
		assertFalse(prefs().getBoolean("prefs_logged_in"));
		assertFalse(Tools.isLoggedIn());
		// After logout the profile falls back to the default one with this address.
		assertEquals("default@cardgame.example", Profile.getProfile().emailId);
		// the e-mail field left no focus behind: BACK reaches the menu
		back();
		assertTrue(shows(Tools.getString("modal_exit_body")));
	}

	@Test
	public void j8LogInByFacebookThenLogOut() throws Exception {
		mHost = GameHost.launchToMenu();
		FacebookStandIn.account = new LoginInfo("fb" + System.nanoTime(), "Berta Face", Gender.FEMALE, mEmail);
		openLogin();
		tap("FACEBOOK");
		assertTrue(until(() -> mHost.screen() instanceof MultiplayerMenuScreen));
		assertEquals("FACEBOOK", prefs().getString("prefs_login_mode"));
		// facebook_ids is a redis hash from Facebook id to e-mail; the login writes the entry, and
		// the logout below must remove it again.
		assertTrue(until(() -> mEmail.equals(mRedis.hget("facebook_ids", FacebookStandIn.account.facebookId))));
		assertTrue(until(() -> mRedis.exists("profile_" + mEmail)));
		Profile stored = JSON.parseProfileFromJson(mRedis.get("profile_" + mEmail));
		assertEquals(FacebookStandIn.account.facebookId, stored.facebookId);
		assertEquals("Berta Face", stored.name);
		assertEquals("FEMALE", stored.gender);

		logOut();
		assertTrue(until(() -> mRedis.hget("facebook_ids", FacebookStandIn.account.facebookId) == null));
		assertFalse(Tools.isLoggedIn());
	}

	@Test
	public void j8EmailChecks() throws Exception {
		mHost = GameHost.launchToMenu();
		openLogin();
		tap("CORREO");
		// A blank address and "ana@test" each bring up their own error, and neither logs in.
		typeAndTap("", "Aceptar");
		assertTrue(shows(Tools.getString("modal_email_valid_error_2")));
		typeAndTap("ana@test", "Aceptar");
		assertTrue(shows(Tools.getString("modal_email_valid_error_1")));
		assertFalse(Tools.isLoggedIn());
	}

	@Test
	public void j8GuestLoginAndLimit() throws Exception {
		mHost = GameHost.launchToMenu();
		// the fifth guest of this install is refused, the fourth comes in
		prefs().putInteger("prefs_cant_guest", 4).flush();
		openLogin();
		tap("INVITADO");
		assertTrue(shows(Tools.getString("max_guest_warning")));
		assertFalse(Tools.isLoggedIn());
		prefs().putInteger("prefs_cant_guest", 3).flush();
		tap("INVITADO");
		assertTrue(until(() -> mHost.screen() instanceof MultiplayerMenuScreen));
		assertEquals("GUEST", prefs().getString("prefs_login_mode"));
		assertEquals(4, prefs().getInteger("prefs_cant_guest"));
		String guest = Profile.getProfile().emailId;
		assertTrue(guest, guest.matches("guest_[0-9]+@guest-mail.example"));
		assertTrue(until(() -> mRedis.exists("profile_" + guest)));
		// guests have no friends
		tap("AMIGOS");
		assertTrue(shows(Tools.getString("friends_forbidden")));
		assertTrue(mHost.screen() instanceof MultiplayerMenuScreen);
	}

	@Test
	public void j9MultiplayerMenuCountersAndNoConnection() throws Exception {
		logIn();
		assertTrue("no heartbeat", until(() -> mRedis.exists("new_connected_" + mEmail)));
		Label tables = valueOf("Mesas"), registered = valueOf("Registrados"), connected = valueOf("Conectados");
		// The three counters are checked against the server: the count of table_game_* keys, the
		// profile_incr value and the size of the new_connected sorted set. The expected values are
		// re-read on every frame because the redis data is shared.
		assertTrue(until(() -> tables.getText().toString().equals("" + mRedis.keys("table_game_*").size())
				&& registered.getText().toString().equals(mRedis.get("profile_incr"))
				&& connected.getText().toString().equals("" + mRedis.zcard("new_connected"))));

		// without a network it stays closed
		back();
		// The shadow now reports no active network, so opening multiplayer must show the
		// no-connection message and stay on the menu.
		shadowOf(mHost.activity().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		tap("MULTIJUGADOR");
		assertTrue(shows(Tools.getString("multiplayer_no_connection")));
		assertTrue(mHost.screen() instanceof MenuScreen);
	}

	@Test
	public void j10OnlineRanking() throws Exception {
		String first = "first" + System.nanoTime() + "@test.example";
		mRedis.set("profile_" + first, profileJson(first, "Primera Jugadora"));
		try {
			// The scores put the seeded player first (1500000000) and the test player second. The
			// finally block removes both so the shared ranking set is left as it was.
			mRedis.zadd("ranking", 1.5e9, first);
			mRedis.zadd("ranking", 1.4e9, mEmail);
			logIn();
			tap("CLASIFICACIÓN");
			assertTrue(until(() -> top("Primera Jugadora") != null));
			assertTrue(mHost.screen() instanceof MultiplayerRankingScreen);
			Group row = top("Primera Jugadora").getParent();
			// In a ranking row, child 2 is the position label and child 4 the points label; child
			// 1 is tapped below to open the player card.
			assertEquals("1", ((Label) row.getChildren().get(2)).getText().toString());
			assertEquals("1500000000", ((Label) row.getChildren().get(4)).getText().toString());
			// own position and points
			assertTrue(shows("#2"));
			assertTrue(shows("1400000000"));
			// the player card of a row
			tap(row.getChildren().get(1));
			// contentEquals compares the expected string with the label's text builder without
			// copying it.
			assertTrue(until(() -> "#1".contentEquals(((Label) mHost.find("label_position")).getText())));
		} finally {
			mRedis.zrem("ranking", first, mEmail);
		}
	}

	@Test
	public void j11AddAnOnlineFriendAndChallengeThem() throws Exception {
		String friend = "berta" + System.nanoTime() + "@test.example";
		mRedis.set("profile_" + friend, profileJson(friend, "Berta Amiga"));
		// The 60 s key marks the friend as connected, which is what turns their row's frame green.
		mRedis.setex("new_connected_" + friend, 60, "1");
		logIn();
		tap("AMIGOS");
		assertTrue(until(() -> mHost.screen() instanceof FriendsScreen));
		((TextField) mHost.find("search")).setText(friend);
		tap("Buscar");
		tap("AÑADIR");
		assertTrue(until(() -> mHost.find("row_" + friend) != null));
		// The add is stored on the server in the friends_<email> set.
		assertTrue(mRedis.sismember("friends_" + mEmail, friend));
		Group row = (Group) mHost.find("row_" + friend);
		assertTrue("not shown online", until(() -> frame(row).equals("frame_green")));

		// challenge: a FRIEND_REQUEST with my profile goes to the friend's queue
		tap(row.getChildren().get(1));
		tap("DESAFIAR");
		// Popping the friend's queue plays the friend's client receiving the challenge.
		WebData request = popMessage("queue_" + friend);
		assertEquals(MessageType.FRIEND_REQUEST.toString(), request.type);
		assertEquals(mEmail, Profile.toProfile(request.value).emailId);
		// the friend accepts: the match starts
		mRedis.rpush("queue_" + mEmail, answer("START_GAME", profileJson(friend, "Berta Amiga")));
		assertTrue(until(() -> mHost.screen() instanceof GameplayScreen));
		assertEquals(ConnectionMode.REDIS, LocalCache.connectionMode);
	}

	@Test
	public void j11ReceiveAChallenge() throws Exception {
		String friend = "carla" + System.nanoTime() + "@test.example";
		logIn();
		// A FRIEND_REQUEST with the challenger's profile as its value, pushed onto the player's
		// own queue, brings up the Desafío modal.
		WebData request = new WebData(MessageType.FRIEND_REQUEST.toString(), profileJson(friend, "Carla Reta"), "");
		mRedis.rpush("queue_" + mEmail, JSON.parseWebData(request));
		assertTrue(until(() -> top("Desafío") != null));
		tap("Aceptar");
		WebData answer = popMessage("queue_" + friend);
		assertEquals(MessageType.FRIENDS.toString(), answer.type);
		assertEquals("START_GAME", answer.value);
		assertEquals(mEmail, Profile.toProfile(answer.data).emailId);
		assertTrue(until(() -> mHost.screen() instanceof GameplayScreen));
	}

	@Test
	public void j11FriendChecksRejectionAndRemoval() throws Exception {
		String friend = "dora" + System.nanoTime() + "@test.example";
		// The replace puts a facebookId field first in the profile JSON.
		mRedis.set("profile_" + friend, profileJson(friend, "Dora Amiga").replace("{", "{\"facebookId\":\"fb" + System.nanoTime() + "\","));
		mRedis.sadd("friends_" + mEmail, friend);
		mRedis.setex("new_connected_" + friend, 60, "1");
		logIn();
		tap("AMIGOS");
		assertTrue(until(() -> mHost.find("row_" + friend) != null));
		TextField search = (TextField) mHost.find("search");
		// Each case pairs a search text with the message it must bring up: blank, unknown address,
		// own address, existing friend.
		String[][] cases = { { "", Tools.getString("field_validation_blank") },
				{ "nadie" + System.nanoTime() + "@test.example", Tools.getString("no_user_found") },
				{ mEmail, Tools.getString("cannot_add_yourself") },
				{ friend, Tools.getString("user_is_already_friend", "Dora") } };
		for (String[] c : cases) {
			search.setText(c[0]);
			tap("Buscar");
			assertTrue(c[1], shows(c[1]));
		}

		// the friend rejects the challenge
		Group row = (Group) mHost.find("row_" + friend);
		assertTrue(until(() -> frame(row).equals("frame_green")));
		// her card shown twice keeps one listener on her picture's frame
		tap(row.getChildren().get(1));
		// Counting the frame's listeners before and after reopening the card catches a listener
		// that gets added again on each opening.
		int listeners = mHost.findButton("modal_user_frame").getListeners().size;
		tap("Cancelar");
		tap(row.getChildren().get(1));
		assertEquals(listeners, mHost.findButton("modal_user_frame").getListeners().size);
		tap("DESAFIAR");
		popMessage("queue_" + friend);
		mRedis.rpush("queue_" + mEmail, answer("REJECT_GAME", profileJson(friend, "Dora Amiga")));
		assertTrue(shows(Tools.getString("match_rejected", "Dora")));

		// removal
		tap(row.getChildren().get(2));
		tap("Aceptar");
		assertTrue(until(() -> mHost.find("row_" + friend) == null));
		assertFalse(mRedis.sismember("friends_" + mEmail, friend));
		back();
		assertTrue(mHost.screen() instanceof MultiplayerMenuScreen);
	}

	// the player's steps

	private void openLogin() {
		tap("JUGAR");
		tap("MULTIJUGADOR");
	}

	private void logIn() throws Exception {
		// The calling tests never seed a profile for mEmail, so the login goes straight to the
		// multiplayer menu with no confirmation step.
		mHost = GameHost.launchToMenu();
		openLogin();
		tap("CORREO");
		typeAndTap(mEmail, "Aceptar");
		assertTrue(until(() -> mHost.screen() instanceof MultiplayerMenuScreen));
	}

	/** The phone's BACK key */
	private void back() {
		mHost.key(KeyEvent.KEYCODE_BACK);
		// The 40 frames let the screen change or the modal settle before the next step.
		mHost.frames(40);
	}

	/** From the multiplayer menu: PROFILE > LOGOUT */
	private void logOut() {
		// Two BACK presses leave the multiplayer menu for the screen that shows PERFIL.
		back();
		back();
		tap("PERFIL");
		assertTrue(until(() -> mHost.find("login_button") != null));
		tap(mHost.find("login_button"));
		tap("SALIR");
		assertTrue(until(() -> mHost.screen() instanceof MenuScreen));
	}

	private void typeAndTap(String pText, String pButton) {
		// The last visible TextField in tree order is taken as the one on the topmost modal; it is
		// tapped for focus before its text is set.
		List<Actor> fields = all(mHost.stage().getRoot(), a -> a instanceof TextField);
		tap(fields.get(fields.size() - 1));
		((TextField) fields.get(fields.size() - 1)).setText(pText);
		tap(pButton);
	}

	private void tap(String pText) {
		assertTrue("no " + pText, until(() -> top(pText) != null));
		tap(top(pText));
	}

	/** Taps pActor once it stands still and nothing is loading */
	private void tap(Actor pActor) {
		// Neither wait result is checked: if loading or movement outlasts the limit, the tap still
		// happens.
		until(() -> mHost.find("loading_modal") == null);
		Vector2[] last = { null };
		// Standing still means two consecutive frames report the same stage position for the
		// actor's origin. The first check always fails because last starts null.
		until(() -> {
			Vector2 at = pActor.localToStageCoordinates(new Vector2());
			boolean still = at.equals(last[0]);
			last[0] = at;
			return still;
		});
		mHost.tap(pActor);
		mHost.frames(5);
	}

	/** The topmost visible button or label showing pText (ignoring case) */
	private Actor top(String pText) {
		// all visits a parent before its children, so the last match is the one drawn last, on
		// top.
		List<Actor> found = all(mHost.stage().getRoot(), a -> pText.equalsIgnoreCase(text(a)));
		return found.isEmpty() ? null : found.get(found.size() - 1);
	}

	/** Plays until pCondition holds, for at most a few seconds of the game's clock */
	private boolean until(BooleanSupplier pCondition) {
		return mHost.playUntil(pCondition, 1000);
	}

	private boolean shows(String pText) {
		// Gives false after the limit rather than failing, so callers wrap it in assertTrue.
		return until(() -> top(pText) != null);
	}

	/** The counter label that follows the caption pCaption */
	private Label valueOf(String pCaption) {
		Actor caption = top(pCaption);
		// The value label is the caption's next sibling, at the caption's z-index plus one in the
		// same parent.
		return (Label) caption.getParent().getChildren().get(caption.getZIndex() + 1);
	}

	private static String frame(Group pRow) {
		Image frame = pRow.findActor("image_frame");
		for (String name : new String[] { "frame_green", "frame_red", "frame_grey" }) {
			// The frame's region is compared by identity with each atlas region; the method
			// returns "" if none of the three matches.
			if (((TextureRegionDrawable) frame.getDrawable()).getRegion() == AssetsHandler.getInstance().findRegion(name)) return name;
		}
		return "";
	}

	private static String text(Actor pActor) {
		if (pActor instanceof TextButton) return ((TextButton) pActor).getText().toString();
		if (pActor instanceof Label) return ((Label) pActor).getText().toString();
		return null;
	}

	private static List<Actor> all(Actor pActor, Predicate<Actor> pWhich) {
		List<Actor> found = new ArrayList<>();
		// An invisible actor hides its whole subtree, so nothing under it is searched or returned.
		if (!pActor.isVisible()) return found;
		if (pWhich.test(pActor)) found.add(pActor);
		if (pActor instanceof Group) {
			for (Actor child : ((Group) pActor).getChildren()) found.addAll(all(child, pWhich));
		}
		return found;
	}

	// the other player's side

	private WebData popMessage(String pQueue) {
		String[] json = new String[1];
		// The lambda stores the popped string in the array because it cannot assign a local. lpop
		// removes it, so each message is read once.
		assertTrue("nothing in " + pQueue, until(() -> (json[0] = mRedis.lpop(pQueue)) != null));
		return JSON.parseWebDataFromJson(json[0]);
	}

	private static String answer(String pStatus, String pProfile) {
		return JSON.parseWebData(new WebData(MessageType.FRIENDS.toString(), pStatus, pProfile));
	}

	private static String profileJson(String pEmail, String pName) {
		// Email and name are concatenated without escaping, so they must not contain quotes or
		// backslashes.
		return "{\"emailId\":\"" + pEmail + "\",\"name\":\"" + pName + "\",\"gender\":\"FEMALE\",\"avatar\":\"default_woman\",\"lang\":\"es\",\"version\":5000,\"tute\":true,\"totalRounds\":3}";
	}

	private static Preferences prefs() {
		return Gdx.app.getPreferences("PREFS_TUTE");
	}
}
