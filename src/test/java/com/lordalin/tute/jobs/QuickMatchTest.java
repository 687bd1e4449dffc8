package com.lordalin.tute.jobs;

import android.os.SystemClock;
import android.view.MotionEvent;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.backends.android.AndroidGraphics;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.EventListener;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.lordalin.tute.host.GameHost;
import com.lordalin.tute.model.Card;
import com.lordalin.tute.model.Match;
import com.lordalin.tute.model.Profile;
import com.lordalin.tute.model.User;
import com.lordalin.tute.screens.GameplayScreen;
import com.lordalin.tute.screens.modals.IngameModal;
import com.lordalin.tute.utils.AssetsHandler;
import com.lordalin.tute.utils.Cache;
import com.lordalin.tute.utils.Configuration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import static org.junit.Assert.*;

/** J2 quick match against the CPU, J3 playing it, J19 the test deal */
@RunWith(RobolectricTestRunner.class)
public class QuickMatchTest {

	/**
	 * WAIT is a frame limit passed to playUntil.
	 */
	private static final int WAIT = 20000;

	@Test
	public void j2QuickMatchStartsWithTheChosenPlayersAndRules() throws Exception {
		GameHost host = GameHost.launchToMenu();
		startQuickMatch(host, "players_4", "rounds_2", "tute_1");

		Match match = match(host);
		assertEquals(4, match.users.size());
		assertTrue(match.getUser(0).isHuman());
		for (int i = 1; i < 4; i++) {
			assertFalse(match.getUser(i).isHuman());
			// CPU players are recognised by the suffix of their address.
			assertTrue(match.getUser(i).profile.emailId.endsWith("_cpu@tutefree.com"));
		}
		assertEquals(2, match.totalRounds);
		assertFalse(match.withTute);
		assertFalse(match.cabrero);
		// With four players, each is dealt 10 cards.
		for (User user : match.users) assertEquals(10, user.cards.size());

		Preferences prefs = Gdx.app.getPreferences("PREFS_TUTE");
		assertEquals(4, prefs.getInteger("prefs_cant_players"));
		Profile profile = Profile.getProfile();
		assertEquals(2, profile.totalRounds);
		assertFalse(profile.tute);

		// forty seconds away from a match against the CPU do not end it
		host.screen().pause();
		// mPausedTime is moved 40 s back by reflection, so resume() sees forty seconds away.
		Field paused = GameplayScreen.class.getDeclaredField("mPausedTime");
		paused.setAccessible(true);
		paused.setLong(host.screen(), System.currentTimeMillis() - 40000);
		host.screen().resume();
		host.frames(30);
		assertFalse(match.userAbandoned);
		assertFalse(((IngameModal) get(host, "mIngameModal")).isShowing());
		host.close();
	}

	@Test
	public void j19TestDealGivesTheTappedCards() throws Exception {
		// testMode is static. It is reset in finally so other tests start without the test deal.
		Configuration.testMode = true;
		try {
			GameHost host = GameHost.launchToMenu();
			startQuickMatch(host);
			// Seventeen cards: the first 8 go to the player, the next 8 to the CPU, and the last
			// is the trump.
			List<String> deal = Arrays.asList("GOLDS_ONE", "GOLDS_TWELVE", "CUPS_TWELVE", "SWORDS_TWELVE", "CLUBS_TWELVE", "CUPS_FOUR",
					"SWORDS_FOUR", "CLUBS_FOUR", "CUPS_FIVE", "CUPS_SIX", "SWORDS_FIVE", "SWORDS_SIX", "CLUBS_FIVE", "CLUBS_SIX", "CUPS_SEVEN",
					"SWORDS_SEVEN", "GOLDS_TEN");
			// the close button leaves the deal
			host.tap(modalCard(host.stage().getRoot(), "GOLDS_ONE"));
			Actor close = host.findButton("modal_close");
			host.tap(close);
			assertFalse(close.getParent().getParent().isVisible());
			// The quick match is opened again, since the deal modal was closed.
			host.tap(host.findText("PARTIDA RÁPIDA"));
			host.frames(5);
			host.tap(host.findText("EMPEZAR"));
			for (String card : deal) host.tap(modalCard(host.stage().getRoot(), card));
			host.tap(host.findText("ACEPTAR"));
			host.playUntil(() -> host.screen() instanceof GameplayScreen, WAIT);

			Match match = match(host);
			assertEquals(sorted(deal.subList(0, 8)), sorted(names(match.getUser().cards)));
			assertEquals(sorted(deal.subList(8, 16)), sorted(names(match.getUser(1).cards)));
			assertEquals("GOLDS_TEN", name(match.triumphCard));
			// The deal is used up once the match has started.
			assertNull(Cache.cards);
			host.close();
		} finally {
			Configuration.testMode = false;
		}
	}

	@Test
	public void j3PlayARoundWithCantesAndSwapThenATuteAndRematch() throws Exception {
		GameHost host = GameHost.launchToMenu();
		// the player: the 40 and the 20 in clubs, the two to swap the six of golds
		Cache.cards = "GOLDS_ONE,GOLDS_THREE,GOLDS_TWELVE,GOLDS_ELEVEN,CLUBS_TWELVE,CLUBS_ELEVEN,GOLDS_TWO,CUPS_FOUR,"
				+ "CUPS_FIVE,CUPS_SIX,SWORDS_FIVE,SWORDS_SIX,CLUBS_FIVE,CLUBS_SIX,CUPS_SEVEN,SWORDS_SEVEN,GOLDS_SIX";
		startQuickMatch(host, "rounds_2", "tute_0");
		Match match = match(host);
		User user = match.getUser();
		IngameModal modal = (IngameModal) get(host, "mIngameModal");
		assertTrue(host.playUntil(() -> ready(host), WAIT));

		// order the hand: by suit, then by rank
		host.tap(button(host, "btn_order"));
		host.tap(button(host, "btn_order"));
		host.frames(40);
		List<Card> shown = new ArrayList<Card>(user.cards);
		// Cards in hand are named by Card.toString(), for example ONE_GOLDS. Sorting by x gives
		// the order on screen.
		shown.sort(Comparator.comparingDouble(card -> userCards(host).findActor(card.toString()).getX()));
		List<Card> byRank = new ArrayList<Card>(shown);
		Collections.sort(byRank, Card.getComparator(Card.SortParameter.RANK));
		assertEquals(byRank, shown);

		// a throw by drag, the CPU answers: the baza is the player's, who sings the 40 and swaps the trump
		leadAndWin(host, "ONE_GOLDS", true);
		host.tap(host.find("buttongolds"));
		assertEquals(40, user.cantesPoints);
		host.tap(host.find("trimph_card"));
		// After the swap, the two of golds is the trump and the six is in the player's hand.
		assertTrue(host.playUntil(() -> ready(host) && "GOLDS_TWO".equals(name(match.triumphCard)), WAIT));
		assertTrue(names(user.cards).contains("GOLDS_SIX"));
		host.tap(host.find("trimph_card"));
		assertTrue(notice(host, "No puedes cantar y cambiar la pinta a la vez."));

		// a throw by double tap wins the next baza, then the 20 in clubs
		leadAndWin(host, "THREE_GOLDS", false);
		host.tap(host.find("buttonclubs"));
		assertEquals(60, user.cantesPoints);

		// the rest of the round, always a card that is not greyed, to the end of the round
		while (host.playUntil(() -> ready(host) || modal.isShowing(), WAIT) && !modal.isShowing()) {
			for (Card card : user.cards) {
				// A red channel of 1 marks a card that may be played; greyed cards have less.
				if (userCards(host).findActor(card.toString()).getColor().r == 1) {
					throwCard(host, card.toString(), false);
					break;
				}
			}
		}
		// Exactly one of the two players has won the round.
		assertEquals(1, user.roundsWon + match.getUser(1).roundsWon);
		assertEquals(0, match.getUser(1).cards.size());

		// the next round: the four kings make a Tute, the match is won
		Cache.cards = "GOLDS_ONE,GOLDS_TWELVE,CUPS_TWELVE,SWORDS_TWELVE,CLUBS_TWELVE,CUPS_FOUR,SWORDS_FOUR,CLUBS_FOUR,"
				+ "CUPS_FIVE,CUPS_SIX,SWORDS_FIVE,SWORDS_SIX,CLUBS_FIVE,CLUBS_SIX,CUPS_SEVEN,SWORDS_SEVEN,GOLDS_TEN";
		host.tap(host.findText("CONTINUAR"));
		// the turn to lead moves on: the CPU has led when the player's turn comes
		assertTrue(host.playUntil(() -> ready(host), WAIT));
		// The CPU's card already lies on the table.
		assertEquals(1, match.baza.size());
		leadAndWin(host, "ONE_GOLDS", false);
		host.tap(host.find("buttonTute"));
		assertTrue(host.playUntil(modal::isShowing, WAIT));
		assertEquals(2, user.roundsWon);
		assertNotNull(host.findText("¡Has ganado!"));

		// rematch
		host.tap(host.findText("REVANCHA"));
		assertTrue(host.playUntil(() -> ready(host), WAIT));
		assertEquals(0, user.roundsWon + match.getUser(1).roundsWon);
		// The CPU's 8 cards are split between its hand and the table.
		assertEquals(8, match.getUser(1).cards.size() + match.baza.size());

		// the sound goes off; the chat opens (its text and emoticons work only in multiplayer)
		host.tap(button(host, "btn_sound_on"));
		assertEquals("OFF", Gdx.app.getPreferences("PREFS_TUTE").getString("sounds_state"));
		assertNotNull(button(host, "btn_sound_off"));
		host.tap(button(host, "btn_chat"));
		host.frames(30);
		Actor chat = host.findText("Chat desactivado");
		// An x inside the stage width means the chat has slid onto the screen.
		assertTrue(chat.localToStageCoordinates(new Vector2()).x < chat.getStage().getWidth());
		host.close();
	}

	@Test
	public void trumpSwapNeedsAWonBazaAndTheSevenUnderAFigure() throws Exception {
		GameHost host = GameHost.launchToMenu();
		// the CPU holds the seven of golds, so the player cannot draw it
		Cache.cards = "GOLDS_ONE,GOLDS_TWO,CUPS_TWELVE,SWORDS_TWELVE,CLUBS_TWELVE,CUPS_FOUR,SWORDS_FOUR,CLUBS_FOUR,"
				+ "CUPS_FIVE,CUPS_SIX,SWORDS_FIVE,SWORDS_SIX,CLUBS_FIVE,CLUBS_SIX,CUPS_SEVEN,GOLDS_SEVEN,GOLDS_TEN";
		startQuickMatch(host);
		Match match = match(host);
		assertTrue(host.playUntil(() -> ready(host), WAIT));
		host.tap(host.find("trimph_card"));
		assertTrue(notice(host, "Solo puedes cambiar la pinta después de ganar una baza."));
		leadAndWin(host, "ONE_GOLDS", false);
		host.tap(host.find("trimph_card"));
		assertTrue(notice(host, "Necesitas el siete de Oro para cambiar la pinta."));
		assertEquals("GOLDS_TEN", name(match.triumphCard));
		host.close();
	}

	@Test
	public void withNoDeckLeftTheCardsOffTheLedSuitAreGreyedAndStay() throws Exception {
		GameHost host = GameHost.launchToMenu();
		// pairs: the player leads the two of cups, the ace takes it, then a club is led and the player has one club
		Cache.cards = "CUPS_TWO,CLUBS_TWO,SWORDS_ONE,SWORDS_THREE,SWORDS_TWELVE,SWORDS_ELEVEN,SWORDS_TEN,SWORDS_SEVEN,SWORDS_SIX,SWORDS_FIVE,"
				+ "CUPS_ONE,CLUBS_ONE,CLUBS_THREE,CLUBS_TWELVE,CLUBS_ELEVEN,CLUBS_TEN,CLUBS_SEVEN,CLUBS_SIX,CLUBS_FIVE,CLUBS_FOUR,"
				+ "CUPS_THREE,CUPS_FOUR,CUPS_FIVE,CUPS_SIX,GOLDS_ONE,GOLDS_THREE,GOLDS_TWELVE,GOLDS_ELEVEN,GOLDS_TEN,SWORDS_TWO,"
				+ "CUPS_SEVEN,CUPS_TEN,CUPS_ELEVEN,CUPS_TWELVE,GOLDS_SEVEN,GOLDS_SIX,GOLDS_FIVE,GOLDS_FOUR,SWORDS_FOUR,GOLDS_TWO";
		startQuickMatch(host, "players_4");
		Match match = match(host);
		throwCard(host, "TWO_CUPS", false);
		// The first baza is over and the other three have already thrown to the second when the
		// player's turn comes.
		assertTrue(host.playUntil(() -> ready(host) && match.bazasPlayed == 1 && match.baza.size() == 3, WAIT));
		assertSame(match.getUser(1), match.handWinner);
		for (Card card : match.getUser().cards) {
			// Only the club may be played. Every other card is greyed.
			assertEquals(card.toString(), !card.toString().equals("TWO_CLUBS"), userCards(host).findActor(card.toString()).getColor().r < 1);
		}
		Actor grey = userCards(host).findActor("ONE_SWORDS");
		doubleTap(host, grey);
		host.frames(60);
		// A double tap on a greyed card leaves it in the hand.
		assertTrue(match.getUser().cards.contains(grey.getUserObject()));
		throwCard(host, "TWO_CLUBS", false);
		host.close();
	}

	// ---- the player's route and touches

	/** MENU > JUGAR > PARTIDA RÁPIDA, the given check boxes, EMPEZAR */
	private static void startQuickMatch(GameHost pHost, String... pChecks) {
		pHost.tap(pHost.findText("JUGAR"));
		pHost.frames(60);
		pHost.tap(pHost.findText("PARTIDA RÁPIDA"));
		pHost.frames(5);
		for (String check : pChecks) pHost.tap(pHost.find(check));
		pHost.tap(pHost.findText("EMPEZAR"));
		// In test mode the deal modal opens instead of the game, so the wait ends at once.
		pHost.playUntil(() -> pHost.screen() instanceof GameplayScreen || Configuration.testMode, WAIT);
	}

	/** The player's turn, nothing moving */
	private static boolean ready(GameHost pHost) {
		try {
			Match m = match(pHost);
			// A full baza means it is still being collected.
			if (!m.isUserTurn() || m.baza.size() == m.users.size() || ((IngameModal) get(pHost, "mIngameModal")).isShowing()) return false;
			for (String flag : new String[] { "mThrowing", "mPickingUp", "mAlphaing", "mFlippingCard", "mPickingCardsWinner" }) {
				if ((Boolean) get(pHost, flag)) return false;
			}
			for (Actor card : userCards(pHost).getChildren()) {
				if (card.hasActions()) return false;
			}
			return true;
		} catch (Exception e) {
			// Reflection exceptions are wrapped, because the method is called from lambdas that
			// cannot throw checked exceptions.
			throw new RuntimeException(e);
		}
	}

	/** Leads pCard, the CPU answers and the player takes the baza */
	private static void leadAndWin(GameHost pHost, String pCard, boolean pDrag) throws Exception {
		Match match = match(pHost);
		int bazas = match.bazasPlayed;
		throwCard(pHost, pCard, pDrag);
		assertTrue(pHost.playUntil(() -> ready(pHost) && match.bazasPlayed == bazas + 1, WAIT));
		assertSame(match.getUser(), match.handWinner);
	}

	/** On the player's turn, throws the card named pCard (e.g. ONE_GOLDS) by drag onto the table or by double tap */
	private static void throwCard(GameHost pHost, String pCard, boolean pDrag) throws Exception {
		assertTrue(pHost.playUntil(() -> ready(pHost), WAIT));
		Actor card = userCards(pHost).findActor(pCard);
		if (pDrag) {
			Vector2 from = visiblePoint(card);
			Actor table = pHost.find("group_table");
			// The drop point is a quarter of the table's width and half of its height.
			Vector2 to = table.localToStageCoordinates(new Vector2(table.getWidth() / 4, table.getHeight() / 2));
			touch(pHost, card, MotionEvent.ACTION_DOWN, from);
			for (int i = 1; i <= 10; i++) touch(pHost, card, MotionEvent.ACTION_MOVE, from.cpy().lerp(to, i / 10f));
			touch(pHost, card, MotionEvent.ACTION_UP, to);
		} else {
			doubleTap(pHost, card);
		}
		List<Card> hand = match(pHost).getUser().cards;
		// A card's user object is its Card. The throw has landed once that Card has left the hand.
		assertTrue(pCard, pHost.playUntil(() -> !hand.contains(card.getUserObject()), 120));
	}

	/** Two taps on pActor; its listener counts taps in wall-clock time, which runs far faster than game time here, so its count starts afresh */
	private static void doubleTap(GameHost pHost, Actor pActor) {
		for (EventListener listener : pActor.getListeners()) {
			if (listener instanceof ClickListener) ((ClickListener) listener).setTapCount(0);
		}
		Vector2 at = visiblePoint(pActor);
		// The touches go DOWN, UP, DOWN, UP.
		for (int i = 0; i < 4; i++) touch(pHost, pActor, i % 2 == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP, at);
	}

	/** A point of pActor's stage where pActor is the actor touched (the cards in hand overlap and hang below the screen) */
	private static Vector2 visiblePoint(Actor pActor) {
		Stage stage = pActor.getStage();
		// The scan runs from the top down in 4-unit steps and across in 6-unit steps, stopping
		// before the bottom edge.
		for (float y = pActor.getHeight() - 1; y > 0; y -= 4) {
			for (float x = 2; x < pActor.getWidth(); x += 6) {
				Vector2 at = stage.stageToScreenCoordinates(pActor.localToStageCoordinates(new Vector2(x, y)));
				// The point is rounded to whole screen pixels, so the hit test checks the same
				// point the touch event will carry.
				at = stage.screenToStageCoordinates(at.set(Math.round(at.x), Math.round(at.y)));
				if (at.y >= 1 && stage.hit(at.x, at.y, true) == pActor) return at;
			}
		}
		throw new AssertionError("cannot touch " + pActor);
	}

	private static void touch(GameHost pHost, Actor pActor, int pAction, Vector2 pStage) {
		// stageToScreenCoordinates changes its argument, so the caller's vector is copied first.
		Vector2 at = pActor.getStage().stageToScreenCoordinates(pStage.cpy());
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, pAction, at.x, at.y, 0);
		((AndroidGraphics) pHost.activity().getGraphics()).getView().dispatchTouchEvent(event);
		event.recycle();
		// One frame lets the game handle the touch.
		pHost.frames(1);
	}

	// ---- what the screen shows

	private static Group userCards(GameHost pHost) {
		return (Group) pHost.find("user_cards_group");
	}

	/** The button of the game's bar drawn with the region pRegion */
	private static Actor button(GameHost pHost, String pRegion) {
		Object region = AssetsHandler.getInstance().findRegion(pRegion);
		for (Actor actor : ((Group) pHost.find("group_avatars")).getChildren()) {
			if (actor instanceof ImageButton && ((ImageButton) actor).getStyle().imageUp instanceof TextureRegionDrawable
					&& ((TextureRegionDrawable) ((ImageButton) actor).getStyle().imageUp).getRegion() == region) return actor;
		}
		return null;
	}

	/** Whether the notifications bar tells pText within a few frames */
	private static boolean notice(GameHost pHost, String pText) {
		// 10 frames.
		return pHost.playUntil(() -> shows(pHost.find("notifications_bar"), pText), 10);
	}

	/** Whether a visible label under pActor has pText in its text */
	private static boolean shows(Actor pActor, String pText) {
		if (!pActor.isVisible()) return false;
		if (pActor instanceof Label && ((Label) pActor).getText().toString().contains(pText)) return true;
		if (pActor instanceof Group) {
			for (Actor child : ((Group) pActor).getChildren()) {
				if (shows(child, pText)) return true;
			}
		}
		return false;
	}

	/** The image of a card in HardcodedCardsModal, known by its picture */
	private static Actor modalCard(Actor pActor, String pCard) {
		String[] card = pCard.split("_");
		Card c = new Card(com.lordalin.tute.enums.CardSuit.valueOf(card[0]), com.lordalin.tute.enums.CardRank.valueOf(card[1]));
		// Region names have the form card-<suit in lower case>-<rank value>.
		Object region = AssetsHandler.getInstance().findRegion("card-" + c.getSuit().toString().toLowerCase() + "-" + c.getRank().value);
		if (pActor instanceof Image && ((Image) pActor).getDrawable() instanceof TextureRegionDrawable
				&& ((TextureRegionDrawable) ((Image) pActor).getDrawable()).getRegion() == region && pActor.isVisible()) return pActor;
		if (pActor instanceof Group) {
			for (Actor child : ((Group) pActor).getChildren()) {
				Actor found = modalCard(child, pCard);
				if (found != null) return found;
			}
		}
		return null;
	}

	private static Match match(GameHost pHost) throws Exception {
		return (Match) get(pHost, "mMatch");
	}

	private static Object get(GameHost pHost, String pField) throws Exception {
		// Private fields of GameplayScreen are read by name, so a renamed field fails here.
		Field field = GameplayScreen.class.getDeclaredField(pField);
		field.setAccessible(true);
		return field.get(pHost.screen());
	}

	private static String name(Card pCard) {
		// Gives SUIT_RANK, the form used by Cache.cards. Actors in the hand are named by
		// Card.toString(), for example ONE_GOLDS.
		return pCard.getSuit() + "_" + pCard.getRank();
	}

	private static List<String> sorted(List<String> pNames) {
		List<String> sorted = new ArrayList<String>(pNames);
		Collections.sort(sorted);
		return sorted;
	}

	private static List<String> names(List<Card> pCards) {
		List<String> names = new ArrayList<String>();
		for (Card card : pCards) names.add(name(card));
		return names;
	}
}
