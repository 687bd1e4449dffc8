/*
 * Drives the app through GameHost, which taps and renders frames, and checks the regional tour:
 * opening the map, locked and open ranking rows, starting a pairs match, keeping and resuming a
 * match, scoring a win up to a new level, and the point, rank and opponent rules called directly.
 * The running match is read from GameplayScreen's private mMatch field by reflection. The local
 * helpers search every visible actor of every stage in the input multiplexer. Cards are played by
 * sending Android MotionEvents to the game's view, one frame after each.
 */
package com.lordalin.tute.jobs;

import android.os.SystemClock;
import android.view.MotionEvent;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.backends.android.AndroidGraphics;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.lordalin.tute.enums.Mode;
import com.lordalin.tute.enums.RegionEnum;
import com.lordalin.tute.host.GameHost;
import com.lordalin.tute.model.CPU;
import com.lordalin.tute.model.GameState;
import com.lordalin.tute.model.Match;
import com.lordalin.tute.model.Profile;
import com.lordalin.tute.model.User;
import com.lordalin.tute.screens.GameplayScreen;
import com.lordalin.tute.screens.NewLevelScreen;
import com.lordalin.tute.screens.RegionsRankingScreen;
import com.lordalin.tute.screens.RegionsScreen;
import com.lordalin.tute.services.DatabaseService;
import com.lordalin.tute.ui.PixHitImageButton;
import com.lordalin.tute.utils.AssetsHandler;
import com.lordalin.tute.utils.RankUtils;
import com.lordalin.tute.utils.RankingUtils;
import com.lordalin.tute.utils.Tools;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.*;

/** J4 national tour, J5 save and resume a tour match, J16 level up */
@RunWith(RobolectricTestRunner.class)
public class TourTest {

	/**
	 * play compares a card's whole colour with equals against this value, so only a card tinted
	 * exactly this colour counts as greyed; any other tint, white included, counts as playable.
	 */
	private static final Color GRAY = new Color(0.63f, 0.63f, 0.63f, 1.0f);

	@Test
	public void j4ChallengeFromTheMap() throws Exception {
		GameHost host = GameHost.launchToMenu();
		openMap(host);
		// Valencia asks 4000 points: tapping it does nothing
		host.tap(region(host, RegionEnum.VALENCIA));
		host.frames(30);
		assertTrue(host.screen() instanceof RegionsScreen);
		// back from a region's ranking, the map is built afresh, once
		int actors = host.stage().getActors().size;
		host.tap(region(host, RegionEnum.CASTILLA_NUEVA));
		host.frames(30);
		host.key(android.view.KeyEvent.KEYCODE_BACK);
		host.frames(30);
		assertTrue(host.screen() instanceof RegionsScreen);
		assertEquals(actors, host.stage().getActors().size);

		host.tap(region(host, RegionEnum.CASTILLA_NUEVA));
		host.frames(30);
		assertTrue(host.screen() instanceof RegionsRankingScreen);
		// with 0 points Paco (1700) is beyond the three CPUs above you: his row is locked
		host.tap(row(host, "Paco"));
		host.frames(30);
		// No EMPEZAR label means tapping the locked row opened no challenge dialog.
		assertNull(host.findText("EMPEZAR"));

		host.tap(host.findText("JUGAR A 4"));
		host.frames(30);
		assertNotNull(host.findText("EMPEZAR"));
		host.tap(host.findText("EMPEZAR"));
		host.frames(30);
		assertTrue(host.screen() instanceof GameplayScreen);
		Match match = match(host);
		assertEquals(Mode.REGIONAL, match.mode);
		assertEquals(RegionEnum.CASTILLA_NUEVA, match.region);
		assertTrue(match.isPairs());
		// Users 1 to 3 are the CPUs of the pairs match; each one's id must be among the three
		// listed.
		for (User cpu : match.users.subList(1, 4)) {
			assertTrue(Arrays.asList(103, 104, 105).contains(cpu.id));
		}
		host.close();
	}

	@Test
	public void j5ExitKeepsTheMatchAndTheMapResumesIt() throws Exception {
		GameHost host = GameHost.launchToMenu();
		openMap(host);
		host.tap(region(host, RegionEnum.CASTILLA_NUEVA));
		host.frames(30);
		host.tap(row(host, "Julián"));
		host.frames(30);
		assertNotNull(host.findText("¿Quieres desafiar a Julián?"));
		host.tap(host.findText("EMPEZAR"));
		host.frames(30);
		final Preferences prefs = Gdx.app.getPreferences("PREFS_TUTE");
		// the match is kept whenever the turn comes back to you after a baza
		assertTrue("not saved", play(host, null, () -> prefs.contains("prefs_saved_game"), 600));

		host.tap(exitButton(host));
		host.frames(10);
		host.tap(host.findText("SALIR"));
		// playUntil's result is ignored here; the next assertion checks the screen instead.
		host.playUntil(() -> host.screen() instanceof RegionsScreen, 100);
		assertTrue(host.screen() instanceof RegionsScreen);
		GameState saved = GameState.obtain();
		assertEquals("CASTILLA_NUEVA", saved.region);
		// Index 0 is the player and the second id is Julián's, the row tapped above, in the order
		// the saved lists use.
		assertEquals(Arrays.asList(0, 105), saved.userIds);

		host.tap(region(host, RegionEnum.CASTILLA_NUEVA));
		host.frames(30);
		assertNotNull(host.findText("Tienes una partida contra Julián en Castilla Nueva. ¿Quieres continuarla?"));
		host.tap(host.findText("CONTINUAR"));
		host.frames(120);
		assertTrue(host.screen() instanceof GameplayScreen);
		Match match = match(host);
		assertEquals(105, match.getOpponent().id);
		// Both sides are sets of names, so hand order and duplicates do not affect the comparison.
		assertEquals(new HashSet<String>(saved.cardsUsers.get(0)), names(match.getUser().cards));
		assertEquals(new HashSet<String>(saved.cardsUsers.get(1)), names(match.getOpponent().cards));
		assertEquals(saved.baza, match.getBazaString());
		assertEquals(saved.triumphCard, match.triumphCard.toString());
		// The trump image's user object must equal the model's trump card, which shows the table
		// was built from the resumed match.
		assertEquals(match.triumphCard, find(host, "trimph_card").getUserObject());
		HashSet<String> hand = new HashSet<String>();
		for (Actor card : ((Group) find(host, "user_cards_group")).getChildren()) {
			hand.add(card.getName());
		}
		assertEquals(names(match.getUser().cards), hand);
		host.close();
	}

	@Test
	public void j16WinningByTuteShowsTheNewLevel() throws Exception {
		GameHost host = GameHost.launchToMenu();
		// 480 points (Dos de Copas, below 500) and a match against Julián kept with the four kings in your hand
		Profile profile = Profile.getProfile();
		// The points are saved before the map opens, so the level computed after the win starts
		// from 480.
		profile.r_0 = 480;
		profile.saveLocally();
		// Each per-user list holds two entries, the player first and then id 105, in the same
		// order as userIds.
		GameState state = new GameState();
		state.region = "CASTILLA_NUEVA";
		state.totalRounds = 1;
		state.tute = true;
		state.userIds = new ArrayList<Integer>(Arrays.asList(0, 105));
		state.triumphCard = "SEVEN_GOLDS";
		state.cardsUsers = new ArrayList<ArrayList<String>>(Arrays.asList(
				list("ONE_GOLDS", "TWELVE_GOLDS", "TWELVE_CUPS", "TWELVE_SWORDS", "TWELVE_CLUBS", "FOUR_CUPS", "FOUR_SWORDS", "FOUR_CLUBS"),
				list("TWO_CUPS", "FIVE_CUPS", "SIX_CUPS", "TWO_SWORDS", "FIVE_SWORDS", "TWO_CLUBS", "FIVE_CLUBS", "SIX_CLUBS")));
		state.cardsPicked = new ArrayList<ArrayList<String>>(Arrays.asList(list(), list()));
		state.baza = list();
		state.cantesUsers = new ArrayList<Integer>(Arrays.asList(0, 0));
		state.cantesNoLongerAvailable = new ArrayList<Boolean>(Arrays.asList(false, false));
		state.oneBazaWon = new ArrayList<Boolean>(Arrays.asList(false, false));
		state.roundsUsers = new ArrayList<Integer>(Arrays.asList(0, 0));
		state.roundsLost = new ArrayList<Integer>(Arrays.asList(0, 0));
		// Storing the state is what makes the region tap below offer CONTINUAR instead of a new
		// challenge.
		Tools.addSavedGame(state);

		openMap(host);
		host.tap(region(host, RegionEnum.CASTILLA_NUEVA));
		host.frames(30);
		host.tap(host.findText("CONTINUAR"));
		host.frames(60);
		// win a baza with the ace of trumps, then sing Tute
		assertTrue(play(host, "ONE_GOLDS", () -> find(host, "buttonTute") != null && find(host, "buttonTute").isTouchable(), 600));
		Vector2 tute = visiblePoint(find(host, "buttonTute"));
		// A drag whose two ends are the same point acts as a tap sent through the Android view, at
		// a spot visiblePoint found where the button really receives the touch.
		drag(host, tute, tute);
		assertTrue("no end of match", play(host, null, () -> findText(host, "CONTINUAR") != null, 600));
		host.tap(findText(host, "CONTINUAR"));
		host.frames(30);
		assertTrue(host.screen() instanceof NewLevelScreen);

		// won: 50 + 20 a round + 15 for Julián one place above
		profile = Profile.getProfile();
		// 50 + 20 + 15 = 85 gives 565, at least 500, so the rank limits checked in
		// regionalPointsAndRanks put the player at level 2.
		assertEquals(480 + 85, profile.r_0);
		assertEquals(1, profile.singleTotalPlayed);
		assertEquals(1, profile.singleTotalWon);
		assertEquals(2, RankUtils.getRankByPoints(profile.getTotalPoints()).level);
		// The kept match is removed once it ends.
		assertNull(GameState.obtain());

		host.tap(host.findText("CONTINUAR"));
		host.frames(30);
		assertTrue(host.screen() instanceof RegionsScreen);
		host.close();
	}

	@Test
	public void regionalPointsAndRanks() throws Exception {
		GameHost host = GameHost.launchToMenu();
		// A Match is built by hand and passed straight to RankingUtils, with no screen and no
		// play.
		Match match = new Match();
		match.mode = Mode.REGIONAL;
		match.region = RegionEnum.CASTILLA_NUEVA;
		match.totalRounds = 2;
		User user = new User();
		user.profile = Profile.getProfile();
		User julian = DatabaseService.getPlayer(105);
		match.users = new ArrayList<User>(Arrays.asList(user, julian));

		// no baza played: too short to count
		julian.roundsWon = 2;
		RankingUtils.updateRankings(match);
		assertEquals(0, Profile.getProfile().singleTotalPlayed);
		assertEquals(500, DatabaseService.getPlayer(105).tourPoints);

		// Julián (5th) beats you (6th): half of 50 + 2 x 20 to him (the bonus is for beating a stronger one), nothing to you
		match.bazasPlayed = 3;
		RankingUtils.updateRankings(match);
		// 50 + 2 × 20 = 90, and half of that is 45, so Julián goes from 500 to 545.
		assertEquals(500 + 90 / 2, DatabaseService.getPlayer(105).tourPoints);
		Profile profile = Profile.getProfile();
		assertEquals(1, profile.singleTotalPlayed);
		assertEquals(0, profile.singleTotalWon);
		assertEquals(0, profile.r_0);

		// ranks change at their limits
		assertEquals(1, RankUtils.getRankByPoints(499).level);
		assertEquals(2, RankUtils.getRankByPoints(500).level);
		// at and past the top limit: the top rank, completed
		assertEquals(40, RankUtils.getRankByPoints(1000000).level);
		assertEquals(100, RankUtils.getCompletedeRankPercentage(1200000));
		host.close();
	}

	@Test
	public void regionalOpponentsComeFromTheRangeAndAreNotTakenTwice() throws Exception {
		GameHost host = GameHost.launchToMenu();
		ArrayList<CPU> players = DatabaseService.getPlayersByRegion(RegionEnum.CASTILLA_NUEVA);
		// first of the region: there is an opponent all the same
		Profile profile = Profile.getProfile();
		// 5000 points puts the player first of the region, the edge case where no CPU ranks above.
		profile.r_0 = 5000;
		profile.saveLocally();
		// The choice is random, so it is repeated to make a null result likely to show up.
		for (int i = 0; i < 30; i++) {
			assertNotNull(DatabaseService.getRandomPlayer(RegionEnum.CASTILLA_NUEVA));
		}
		// every one taken: none left
		assertNull(DatabaseService.getRandomPlayer(RegionEnum.CASTILLA_NUEVA, players.toArray(new CPU[0])));
		// all but Paco taken: Paco, first of the region
		ArrayList<User> taken = new ArrayList<User>(players.subList(1, players.size()));
		// Repeated because the pick is random; every draw must give the one player left.
		for (int i = 0; i < 5; i++) {
			CPU left = DatabaseService.getRandomPlayer(RegionEnum.CASTILLA_NUEVA, taken);
			assertEquals(101, left.id);
			assertEquals(1, left.tourRanking);
		}
		host.close();
	}

	private static void openMap(GameHost pHost) {
		pHost.tap(pHost.findText("JUGAR"));
		pHost.frames(30);
		pHost.tap(pHost.findText("MAPA"));
		pHost.frames(30);
	}

	/**
	 * Reflection reaches the private field of the current screen; Field.get throws when the
	 * current screen is not a GameplayScreen.
	 */
	private static Match match(GameHost pHost) throws Exception {
		java.lang.reflect.Field field = GameplayScreen.class.getDeclaredField("mMatch");
		field.setAccessible(true);
		return (Match) field.get(pHost.screen());
	}

	/** The map image of pRegion, shown or not (locked regions are hidden) */
	private static Actor region(GameHost pHost, RegionEnum pRegion) {
		// Counts the PixHitImageButton siblings of the CASTILLA_NUEVA content actor and returns
		// the one whose position equals the enum's ordinal, so the buttons must be added in
		// RegionEnum's order.
		int i = 0;
		for (Actor actor : pHost.find("content_CASTILLA_NUEVA").getParent().getChildren()) {
			if (actor instanceof PixHitImageButton && i++ == pRegion.ordinal()) return actor;
		}
		return null;
	}

	/** The ranking row of the player named pName */
	private static Actor row(GameHost pHost, String pName) {
		// The row's button is the first ImageButton among the siblings of the name label.
		for (Actor actor : pHost.findText(pName).getParent().getChildren()) {
			if (actor instanceof ImageButton) return actor;
		}
		return null;
	}

	private static Actor exitButton(GameHost pHost) {
		// The exit button is recognised by identity between its up image's region and the btn_exit
		// atlas region, not by name.
		return find(pHost, new Finder() {
			public boolean is(Actor pActor) {
				return pActor instanceof ImageButton && ((ImageButton) pActor).getStyle().imageUp instanceof TextureRegionDrawable
						&& ((TextureRegionDrawable) ((ImageButton) pActor).getStyle().imageUp).getRegion() == AssetsHandler.getInstance().findRegion("btn_exit");
			}
		});
	}

	/**
	 * Plays until pCondition holds: frames, and when your timer runs and your hand stands still, a card (pCard, or any
	 * that is not greyed) dragged by its part on the screen to the table; false if pCondition still fails after pMaxTurns
	 */
	private static boolean play(GameHost pHost, String pCard, BooleanSupplier pCondition, int pMaxTurns) {
		// The condition is checked before each turn, so a condition that already holds returns at
		// once without playing; 600 turns is at most 6000 frames.
		for (int turn = 0; turn < pMaxTurns && !pCondition.getAsBoolean(); turn++) {
			pHost.frames(10);
			Group cards = (Group) find(pHost, "user_cards_group");
			// Nothing is dragged until both the hand and the player's timer are shown.
			if (cards == null || find(pHost, "timerUser") == null) continue;
			// Children are walked from the last, drawn on top, backwards; any card still running
			// actions ends the turn's search, so no card is dragged while the hand moves.
			for (int i = cards.getChildren().size - 1; i >= 0; i--) {
				Actor card = cards.getChildren().get(i);
				if (card.hasActions()) break;
				// A card can be wholly covered, so visiblePoint may return null; such a card is
				// skipped even when it matches.
				Vector2 at = visiblePoint(card);
				if ((pCard == null ? !card.getColor().equals(GRAY) : pCard.equals(card.getName())) && at != null) {
					Actor table = find(pHost, "group_table");
					// The drop point is a quarter across the table and 100 units above its middle.
					drag(pHost, at, table.localToStageCoordinates(new Vector2(table.getWidth() / 4, table.getHeight() / 2 + 100)));
					break;
				}
			}
		}
		return pCondition.getAsBoolean();
	}

	/** A point on the screen where pActor is touched (hand cards and the cante buttons lie partly below it), or null */
	private static Vector2 visiblePoint(Actor pActor) {
		// Samples every 6 units from 2 below the top edge; a point counts only if the stage hit
		// test returns the actor or one of its children and the point lies at least 2 units above
		// the stage's bottom.
		for (float y = pActor.getHeight() - 2; y > 0; y -= 6) {
			for (float x = 2; x < pActor.getWidth(); x += 6) {
				Vector2 at = pActor.localToStageCoordinates(new Vector2(x, y));
				Actor hit = pActor.getStage().hit(at.x, at.y, true);
				if (at.y >= 2 && hit != null && hit.isDescendantOf(pActor)) return at;
			}
		}
		return null;
	}

	private static void drag(GameHost pHost, Vector2 pFrom, Vector2 pTo) {
		Stage stage = pHost.stage();
		// Both ends are turned into screen coordinates once; the loop then sends 12 events: DOWN
		// at the start, ten MOVEs at steps 0.1 to 1.0, and UP at the end, since the step is capped
		// at 1.
		Vector2 from = stage.stageToScreenCoordinates(pFrom.cpy());
		Vector2 to = stage.stageToScreenCoordinates(pTo.cpy());
		for (int i = 0; i <= 11; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 11 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			float step = Math.min(i, 10) / 10f;
			long now = SystemClock.uptimeMillis();
			MotionEvent event = MotionEvent.obtain(now, now, action, from.x + (to.x - from.x) * step, from.y + (to.y - from.y) * step, 0);
			((AndroidGraphics) pHost.activity().getGraphics()).getView().dispatchTouchEvent(event);
			event.recycle();
			// One frame after each event lets the game handle it before the next one is sent.
			pHost.frames(1);
		}
	}

	private interface Finder {
		boolean is(Actor pActor);
	}

	private static Actor find(GameHost pHost, final String pName) {
		return find(pHost, new Finder() {
			public boolean is(Actor pActor) {
				return pName.equals(pActor.getName());
			}
		});
	}

	private static Actor findText(GameHost pHost, final String pText) {
		return find(pHost, new Finder() {
			public boolean is(Actor pActor) {
				// The whole text must match, ignoring case, unlike a substring search.
				return pActor instanceof Label && pText.equalsIgnoreCase(((Label) pActor).getText().toString());
			}
		});
	}

	/** The first visible actor pFinder accepts on any stage of the screen (the gameplay one comes after its HUD) */
	private static Actor find(GameHost pHost, Finder pFinder) {
		// Stages are searched in the multiplexer's order and the first match wins; the cast
		// assumes the input processor is an InputMultiplexer.
		for (InputProcessor processor : ((InputMultiplexer) Gdx.input.getInputProcessor()).getProcessors()) {
			if (processor instanceof Stage) {
				Actor found = find(((Stage) processor).getRoot(), pFinder);
				if (found != null) return found;
			}
		}
		return null;
	}

	private static Actor find(Actor pActor, Finder pFinder) {
		// A hidden actor hides its whole subtree, so hidden labels and buttons never match; the
		// search is depth first, parent before children.
		if (!pActor.isVisible()) return null;
		if (pFinder.is(pActor)) return pActor;
		if (pActor instanceof Group) {
			for (Actor child : ((Group) pActor).getChildren()) {
				Actor found = find(child, pFinder);
				if (found != null) return found;
			}
		}
		return null;
	}

	private static ArrayList<String> list(String... pCards) {
		return new ArrayList<String>(Arrays.asList(pCards));
	}

	/**
	 * Uses each card's toString form, the same form as the saved state's strings, such as
	 * ONE_GOLDS.
	 */
	private static HashSet<String> names(ArrayList<com.lordalin.tute.model.Card> pCards) {
		HashSet<String> names = new HashSet<String>();
		for (com.lordalin.tute.model.Card card : pCards) {
			names.add(card.toString());
		}
		return names;
	}
}
