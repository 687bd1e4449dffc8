/*
 * Runs JedisService against a real GameServer on a free local port, backed by a local redis.
 * Gdx.net is routed to libGDX's Java HTTP client, so callbacks come back off the test thread, and
 * await() blocks for them. Every key carries the ID suffix so runs do not collide in the shared
 * database. Tests cover profiles, friend lists, rankings, the queue pipe and the null answers when
 * the server cannot be reached.
 */
package com.lordalin.tute.services;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Net;
import com.badlogic.gdx.net.NetJavaImpl;
import com.badlogic.gdx.utils.JsonReader;
import com.lordalin.tute.TuteGame;
import com.lordalin.tute.model.Profile;
import com.lordalin.tute.model.User;
import com.lordalin.tute.server.GameServer;
import com.lordalin.tute.utils.AndroidJsonParser;
import com.lordalin.tute.utils.Callback;
import com.lordalin.tute.utils.ScreenManager;

import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/** The backend rules, through JedisService, the server stand-in and the redis-server on 127.0.0.1:6379 */
public class JedisServiceTest {
	/**
	 * nanoTime makes the suffix differ per run; redis keeps data between runs.
	 */
	private static final String ID = "_" + System.nanoTime() + "@test.example";

	@BeforeClass
	public static void startServer() throws Exception {
		// Port 0 lets GameServer choose a port, and the URL uses the port it returns. JedisService
		// reads this property, as the server-down test shows by changing it.
		System.setProperty("tute.server.url", "http://127.0.0.1:" + GameServer.start(0, "127.0.0.1", 6379));
		final NetJavaImpl net = new NetJavaImpl();
		// Each call on the fake Net is forwarded to NetJavaImpl.sendHttpRequest with its two
		// arguments.
		Gdx.net = (Net) Proxy.newProxyInstance(Net.class.getClassLoader(), new Class[] { Net.class }, (p, m, a) -> {
			net.sendHttpRequest((Net.HttpRequest) a[0], (Net.HttpResponseListener) a[1]);
			return null;
		});
		// Methods returning long answer 0L; all others answer null.
		Gdx.app = (Application) Proxy.newProxyInstance(Application.class.getClassLoader(), new Class[] { Application.class },
				(p, m, a) -> m.getReturnType() == long.class ? 0L : null);
		ScreenManager.getInstance().initialize(new TuteGame(null, null, new AndroidJsonParser(), null, null, null, null));
	}

	@AfterClass
	public static void stopServer() {
		GameServer.stop();
		Gdx.net = null;
		Gdx.app = null;
		// Restores the globals so later test classes do not see these fakes or the server URL.
		ScreenManager.getInstance().dispose();
		System.clearProperty("tute.server.url");
	}

	@SuppressWarnings("unchecked")
	private static <T> T await(Consumer<Callback<T>> pCall) throws InterruptedException {
		// Each value is wrapped in an array because a BlockingQueue rejects null, and several
		// tests expect a null result.
		BlockingQueue<Object[]> values = new LinkedBlockingQueue<Object[]>();
		pCall.accept(v -> values.add(new Object[] { v }));
		// Waits at most 10 seconds; a callback that never arrives fails as "no callback" instead
		// of hanging.
		Object[] value = values.poll(10, TimeUnit.SECONDS);
		assertNotNull("no callback", value);
		return (T) value[0];
	}

	private static Profile saveProfile(String pEmail, String pName) throws InterruptedException {
		Profile profile = new Profile();
		profile.emailId = pEmail;
		profile.name = pName;
		assertEquals("OK", await(c -> JedisService.saveProfile(profile, c)));
		return profile;
	}

	private static String[] names(Object pUsers) {
		return ((ArrayList<User>) pUsers).stream().map(u -> u.profile.name).toArray(String[]::new);
	}

	@Test
	public void profileSavedIsReadBackAndUnknownIsNull() throws Exception {
		// Nothing is stored under this key yet, so the lookup answers null.
		assertNull(JedisServiceTest.<Profile>await(c -> JedisService.getProfile("me" + ID, c)));
		saveProfile("me" + ID, "Ana");
		// The second save overwrites the first; the slash and the accented letter must survive the
		// round trip.
		saveProfile("me" + ID, "Eva / María");
		Profile read = await(c -> JedisService.getProfile("me" + ID, c));
		assertEquals("me" + ID, read.emailId);
		assertEquals("Eva / María", read.name);
	}

	@Test
	public void friendsAreListedByNameAndRemoved() throws Exception {
		String me = "host" + ID;
		for (String name : new String[] { "Zoe", "Ana", "Luis" }) {
			saveProfile(name + ID, name);
			await(c -> JedisService.addFriend(me, name + ID, c));
		}
		// Friends come back sorted by name, not in the order they were added.
		assertArrayEquals(new String[] { "Ana", "Luis", "Zoe" }, names(await(c -> JedisService.getOrderedFriends("friends_" + me, c))));
		await(c -> JedisService.removeFriend(me, "Luis" + ID, c));
		assertArrayEquals(new String[] { "Ana", "Zoe" }, names(await(c -> JedisService.getOrderedFriends("friends_" + me, c))));
		// A key with no friends gives an empty list, not null.
		assertEquals(0, ((ArrayList<?>) await(c -> JedisService.getOrderedFriends("friends_nobody" + ID, c))).size());
	}

	@Test
	public void rankingIsBestFirstWithOwnRankAndUnranked() throws Exception {
		String key = "ranking" + ID;
		int[] points = { 10, 30, 20 };
		for (int i = 0; i < 3; i++) {
			saveProfile("p" + i + ID, "P" + i);
			final int pts = points[i], n = i;
			// The explicit Callback<String> type tells the compiler the lambda's type; zincrby
			// adds pts to the member's score.
			await((Callback<String> c) -> JedisService.zincrby(key, pts, "p" + n + ID, c));
		}
		Object ranking = await(c -> JedisService.getRanking(key, c));
		// Highest score first: 30, 20, 10.
		assertArrayEquals(new String[] { "P1", "P2", "P0" }, names(ranking));
		assertEquals(30, ((ArrayList<User>) ranking).get(0).profile.multiplayerTotalPts);
		// getRanks answers {rank from the top counting from 0, score}, so p2 with 20 is second, at
		// rank 1.
		assertArrayEquals(new Object[] { 1L, 20.0 }, (Object[]) await(c -> JedisService.getRanks(key, "p2" + ID, c)));
		// A member not in the ranking answers -1 and -1.0.
		assertArrayEquals(new Object[] { -1L, -1.0 }, (Object[]) await(c -> JedisService.getRanks(key, "nobody" + ID, c)));
	}

	@Test
	public void queuedMessagesArePoppedInOrderByThePollingPipe() throws Exception {
		String email = "player" + ID, chat = "{\"type\":\"CHAT\",\"value\":\"a/b + c & d=é\"}";
		// One request pops a queued message and sets new_connected_<email> to 1 for 5 seconds.
		// Slashes separate each command's arguments.
		String poll = "q[]=lpop/queue_" + email + "&q[]=setex/new_connected_" + email + "/5/1";
		await((Callback<String> c) -> JedisService.rpush("queue_" + email, chat, c));
		// The value is URL-encoded so its slash is not read as an argument separator.
		String push = "q[]=rpush/queue_" + email + "/" + URLEncoder.encode("{\"v\":\"x/y\"}", "UTF-8") + "&";
		await((Callback<String> c) -> JedisService.pipe(push, c));
		// rpush adds at the tail and lpop takes from the head, so messages come out in the order
		// they were queued.
		assertEquals(chat, new JsonReader().parse(await((Callback<String> c) -> JedisService.pipe(poll, c))).getString(0));
		assertEquals("{\"v\":\"x/y\"}", new JsonReader().parse(await((Callback<String> c) -> JedisService.pipe(poll, c))).getString(0));
		// Polling an empty queue yields null as the first element.
		assertNull(new JsonReader().parse(await((Callback<String> c) -> JedisService.pipe(poll, c))).getString(0));

		User user = new User();
		user.profile = new Profile();
		user.profile.emailId = email;
		ArrayList<User> users = new ArrayList<User>(Arrays.asList(user));
		await(c -> JedisService.updateUsersState(users, "new_connected", c));
		await(c -> JedisService.updateUsersState(users, "playing", c));
		// The test expects connected to be true and playing false after both updates.
		assertTrue(user.connected);
		assertFalse(user.playing);
	}

	@Test
	public void callbacksAnswerNullWhenTheServerIsDown() throws Exception {
		assertEquals("PONG", await((Callback<String> c) -> JedisService.ping(c)));
		String url = System.getProperty("tute.server.url");
		// try-with-resources closes the socket at once, leaving a port that nothing listens on.
		try (ServerSocket socket = new ServerSocket(0)) {
			System.setProperty("tute.server.url", "http://127.0.0.1:" + socket.getLocalPort());
		}
		try {
			assertNull(await((Callback<String> c) -> JedisService.ping(c)));
			assertNull(await((Callback<String> c) -> JedisService.zrem("new_connected", "me" + ID, c)));
			// A failed pipe still answers JSON, whose first element is null.
			assertNull(new JsonReader().parse(await((Callback<String> c) -> JedisService.pipe("q[]=lpop/queue_x&q[]=setex/y/5/1", c))).getString(0));
		} finally {
			// Restored in finally so the other tests keep reaching the live server.
			System.setProperty("tute.server.url", url);
		}
	}
}
