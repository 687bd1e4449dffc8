package com.lordalin.tute.jobs;

import android.view.MotionEvent;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.backends.android.AndroidGraphics;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.lordalin.tute.host.GameHost;
import com.lordalin.tute.model.Card;
import com.lordalin.tute.model.Match;
import com.lordalin.tute.screens.BluetoothScreen;
import com.lordalin.tute.screens.GameplayScreen;
import com.lordalin.tute.ui.FlipActor;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.*;

/**
 * J13: two phones over Bluetooth through AndroidLauncher's radio (LoopbackBluetooth). The other phone is played
 * here on the radio's own link protocol: a second LoopbackBluetooth in this JVM would feed the game's static
 * Cache queues with the messages meant for the other phone.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothMatchTest {

	/**
	 * The two addresses differ only in the last byte, and 00 sorts before 01.
	 */
	private static final String GAME = "00:11:22:00:00:00";
	private static final String RIVAL = "00:11:22:00:00:01";

	private final Queue<String> mReceived = new ConcurrentLinkedQueue<String>();
	private GameHost mHost;
	private PrintWriter mWriter;

	@Test
	public void j13MatchOverTheLink() throws Exception {
		// The loopback radio publishes visible devices as files in this directory.
		File dir = Files.createTempDirectory("tute-bluetooth").toFile();
		System.setProperty("tute.bluetooth.dir", dir.getPath());
		// the game's radio sorts first, so the game hosts and deals
		System.setProperty("tute.bluetooth.address", GAME);
		mHost = GameHost.launchToMenu();
		for (String button : new String[] {"JUGAR", "BLUETOOTH", "ENCENDER", "HACERSE VISIBLE"}) {
			tap(button);
		}
		assertTrue(mHost.screen() instanceof BluetoothScreen);
		// The file is named by the address with dashes for colons, and its first line holds the
		// port to link to.
		File visible = new File(dir, GAME.replace(':', '-'));
		assertTrue("not visible", waitFor(visible::exists));
		// JUGAR stays disabled until a rival is linked.
		assertTrue(((TextButton) mHost.findText("JUGAR")).isDisabled());

		// the other phone links to the visible one and both send their profiles
		Socket socket = new Socket(InetAddress.getLoopbackAddress(), Integer.parseInt(Files.readAllLines(visible.toPath()).get(0)));
		mWriter = new PrintWriter(socket.getOutputStream(), true);
		// The first line names the linking radio by address and name, and the game answers the
		// same way.
		mWriter.println(RIVAL + " Rival");
		BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
		// Lines are collected on this thread and read by next() on the test thread.
		new Thread(() -> {
			try {
				for (String line; (line = reader.readLine()) != null; ) mReceived.add(line);
			} catch (Exception e) {
				// the link closed
			}
		}).start();
		assertTrue(next().startsWith(GAME + " "));
		JSONObject connected = new JSONObject(next());
		assertEquals("BLUETOOTH", connected.getString("type"));
		assertEquals("CONNECTED", connected.getString("value"));
		assertEquals(RIVAL, connected.getString("from"));
		assertTrue(new JSONObject(connected.getString("data")).has("emailId"));
		JSONObject rival = new JSONObject().put("emailId", "rival@test.example").put("name", "Rival Dos").put("gender", "MALE")
				.put("avatar", "default_man").put("tute", true).put("totalRounds", 1);
		send("BLUETOOTH", "CONNECTED", rival.toString(), GAME);
		assertTrue(waitFor(() -> !((TextButton) mHost.findText("JUGAR")).isDisabled()));

		// PLAY: the game deals to both phones, the other one answers, and the cards cross both ways
		mHost.tap(mHost.findText("JUGAR"));
		assertTrue(waitFor(() -> mHost.screen() instanceof GameplayScreen));
		Field field = GameplayScreen.class.getDeclaredField("mMatch");
		field.setAccessible(true);
		Match match = (Match) field.get(mHost.screen());
		// The deal arrives in this order: my hand, the rival's hand, then the triumph card.
		JSONObject mine = new JSONObject(next());
		JSONObject rivals = new JSONObject(next());
		JSONObject triumph = new JSONObject(next());
		assertEquals("CARDS", mine.getString("type"));
		assertEquals(GAME, mine.getString("player"));
		assertEquals(RIVAL, rivals.getString("player"));
		assertEquals("TRIUMPH_CARD", triumph.getString("type"));
		assertEquals(name(match.triumphCard), triumph.getString("data"));
		// Eight cards per hand with two players.
		assertEquals(8, rivals.getString("value").split(",").length);
		// The rival confirms its cards so play can go on.
		send("CARDS_OK", "", "", RIVAL);

		Card card = throwCard(match);
		JSONObject thrown = new JSONObject(next());
		assertEquals("THROW_CARD", thrown.getString("value"));
		assertEquals(name(card), thrown.getString("data"));
		// First card of the rival's hand with the brackets removed: "[a,b]" gives "a".
		String answer = rivals.getString("value").replaceAll("[\\[\\]]", "").split(",")[0];
		send("GAME", "THROW_CARD", answer, RIVAL);
		// The baza holds both cards once the game takes the answer.
		assertTrue(waitFor(() -> match.baza.size() == 2));
		assertEquals(answer, name(match.baza.get(1)));
		socket.close();
		mHost.close();
	}

	private static String name(Card pCard) {
		return pCard.getSuit() + "_" + pCard.getRank();
	}

	/** Sends a WebData line; BLUETOOTH messages tell the other phone its own address in "from", the game's tell the sender */
	private void send(String pType, String pValue, String pData, String pFrom) throws Exception {
		mWriter.println(new JSONObject().put("type", pType).put("value", pValue).put("data", pData).put("from", pFrom)
				.put("player", RIVAL).put("bot", ""));
	}

	/** The next line the game sent over the link */
	private String next() {
		String[] line = new String[1];
		// The array lets the lambda hand the polled line out.
		assertTrue("nothing received", waitFor(() -> (line[0] = mReceived.poll()) != null));
		return line[0];
	}

	/** Plays frames, giving the link and loader threads time, until pCondition holds (false after 1500 frames) */
	private boolean waitFor(BooleanSupplier pCondition) {
		// 1500 frames with a 4 ms sleep each give at least 6 s.
		for (int i = 0; i < 1500; i++) {
			if (pCondition.getAsBoolean()) return true;
			mHost.frames(1);
			try {
				Thread.sleep(4);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		return false;
	}

	/** Taps the button pText once it shows and stands still */
	private void tap(String pText) {
		float[] last = {-1};
		// Java reads last[0] before the assignment, so this holds when x equals the previous
		// frame's value, meaning the button has stopped moving.
		assertTrue(pText, waitFor(() -> mHost.findText(pText) != null && mHost.find("loading_modal") == null
				&& last[0] == (last[0] = mHost.findText(pText).localToStageCoordinates(new Vector2()).x)));
		mHost.tap(mHost.findText(pText));
	}

	/** Throws, with a double tap on a visible point, a card of the dealt hand once all stands still; answers the card */
	private Card throwCard(Match pMatch) {
		// The gameplay stage is the multiplexer's second processor.
		Stage stage = (Stage) ((InputMultiplexer) Gdx.input.getInputProcessor()).getProcessors().get(1);
		Group hand = stage.getRoot().findActor("user_cards_group");
		// Waits until no card in hand is moving, no card is flipping, it is my turn and 8 cards
		// are held.
		assertTrue(waitFor(() -> {
			for (Actor actor : hand.getChildren()) {
				if (actor.hasActions()) return false;
			}
			for (Actor actor : stage.getActors()) {
				if (actor instanceof FlipActor) return false;
			}
			return pMatch.isUserTurn() && hand.getChildren().size == 8;
		}));
		for (Actor card : hand.getChildren()) {
			Vector2 at = visiblePoint(stage, card);
			if (at != null) {
				// Down, up, down, up with one frame each makes a double tap.
				for (int i = 0; i < 4; i++) {
					MotionEvent event = MotionEvent.obtain(0, 0, i % 2 == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP, at.x, at.y, 0);
					((AndroidGraphics) Gdx.graphics).getView().dispatchTouchEvent(event);
					event.recycle();
					mHost.frames(1);
				}
				// The card counts as thrown once it has left the user's hand.
				assertTrue(waitFor(() -> !pMatch.getUser().cards.contains(card.getUserObject())));
				return (Card) card.getUserObject();
			}
		}
		fail("no card to tap");
		return null;
	}

	/** A screen point where pActor is on top (the cards in hand overlap and hang below the screen), or null */
	private static Vector2 visiblePoint(Stage pStage, Actor pActor) {
		// Scans from the card's top edge downward in 10-pixel steps.
		for (float y = pActor.getHeight() - 5; y > 0; y -= 10) {
			for (float x = 5; x < pActor.getWidth(); x += 10) {
				Vector2 at = pActor.localToStageCoordinates(new Vector2(x, y));
				// stageToScreenCoordinates converts at in place, so the returned point is in
				// screen coordinates, as MotionEvent needs; y < HEIGHT - 5 keeps it on screen.
				if (pStage.hit(at.x, at.y, true) == pActor && pStage.stageToScreenCoordinates(at).y < GameHost.HEIGHT - 5) return at;
			}
		}
		return null;
	}
}
