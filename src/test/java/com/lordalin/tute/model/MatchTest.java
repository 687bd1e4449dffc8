/*
 * Drives Match's rules through its fields and methods, with no deck or UI. match() builds a
 * multiplayer table with seats "user0" up to "userN-1", golds as trumps and two rounds to win.
 * baza() then plays each trick card by card, picks the winner and adds the points. The tests read
 * team totals, round and match winners, cabrero losers, saved table cards and the trump-swap rule.
 * Seat 0 is the local player, and in 4-player matches the tests expect seats 0 and 2 to score as
 * one team.
 */
package com.lordalin.tute.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static com.lordalin.tute.enums.CardRank.*;
import static com.lordalin.tute.enums.CardSuit.*;

import com.lordalin.tute.TuteGame;
import com.lordalin.tute.enums.CardRank;
import com.lordalin.tute.enums.CardSuit;
import com.lordalin.tute.enums.ConnectionMode;
import com.lordalin.tute.enums.Mode;
import com.lordalin.tute.interfaces.ILanguagesManager;
import com.lordalin.tute.utils.GdxFakes;
import com.lordalin.tute.utils.LocalCache;
import com.lordalin.tute.utils.ScreenManager;

import org.junit.BeforeClass;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;

public class MatchTest {

	@BeforeClass
	public static void setUpClass() {
		// card names come from the languages manager; the local player is found by the Bluetooth id
		ScreenManager.getInstance().initialize(new TuteGame(null, GdxFakes.fake(ILanguagesManager.class, null), null, null, null, null, null));
		// Both values are static, so they are set once before any match is built, and they stay
		// set for any later test class in the same JVM.
		LocalCache.connectionMode = ConnectionMode.BLUETOOTH;
		Match.emailBluetoothPrefsKey = "user0";
	}

	/** A match of pPlayers, the local player in seat 0, golds as trumps */
	private static Match match(int pPlayers, boolean pCabrero) {
		Match match = new Match();
		match.mode = Mode.MULTIPLAYER;
		match.users = new ArrayList<User>();
		for (int i = 0; i < pPlayers; i++) {
			User user = new User();
			user.profile = new Profile();
			user.profile.emailId = "user" + i;
			match.users.add(user);
		}
		match.cabrero = pCabrero;
		// With two rounds to win, endOfMatchAndWinner expects a user with 2 rounds won to end the
		// match and one with 1 round not to.
		match.totalRounds = 2;
		match.triumphCard = new Card(GOLDS, SEVEN);
		return match;
	}

	private static void play(Match pMatch, int pSeat, CardSuit pSuit, CardRank pRank) {
		Card card = new Card(pSuit, pRank);
		card.player = pSeat;
		// The first card of an empty baza becomes firstCard, the led card that the led-suit and
		// arrastro checks compare against.
		if (pMatch.baza.isEmpty()) pMatch.firstCard = card;
		pMatch.baza.add(card);
	}

	/** Plays a baza of the given cards from seat 0 on, and gives it to its winner */
	private static User baza(Match pMatch, Card... pCards) {
		// The previous trick is cleared so each call scores only its own cards. Seats follow
		// argument order, so pCards[0] is always seat 0's card, whoever won before.
		pMatch.baza.clear();
		for (int i = 0; i < pCards.length; i++) play(pMatch, i, pCards[i].suit, pCards[i].rank);
		pMatch.calculateWinner();
		// The helper marks the winner itself; the cabrero rule treats a player without oneBazaWon
		// as a loser.
		pMatch.handWinner.oneBazaWon = true;
		// Points go to handWinner, so calculateWinner must run first.
		pMatch.sumRoundPoints();
		return pMatch.handWinner;
	}

	private static Card c(CardSuit pSuit, CardRank pRank) {
		return new Card(pSuit, pRank);
	}

	@Test
	public void bazaWinnerByTrumpThenLedSuitByRankOrder() {
		Match match = match(4, false);
		// led suit: the 1 beats the 3, the 3 beats the king; an off-suit ace does not count
		assertSame(match.getUser(2), baza(match, c(CUPS, TWELVE), c(CUPS, THREE), c(CUPS, ONE), c(SWORDS, ONE)));
		// The CLUBS ONE does not follow cups, so seat 1's SEVEN beats the cups TWO and FOUR.
		assertSame(match.getUser(1), baza(match, c(CUPS, TWO), c(CUPS, SEVEN), c(CLUBS, ONE), c(CUPS, FOUR)));
		assertEquals(CUPS, match.getFirstCardBestRank().suit);
		assertFalse(match.bazaHasTriumph());
		// any trump beats the led suit, the best trump wins
		assertSame(match.getUser(3), baza(match, c(CUPS, ONE), c(GOLDS, TWO), c(CUPS, THREE), c(GOLDS, TEN)));
		assertTrue(match.bazaHasTriumph());
		assertEquals(TEN, match.getTriumphCardBestRank().rank);
		assertFalse(match.isArrastro());
		assertTrue(match.getUser(3).lastBazaWon);
		assertFalse(match.getUser(2).lastBazaWon);
		// leading trumps is an arrastro
		baza(match, c(GOLDS, FOUR), c(CUPS, ONE), c(GOLDS, FIVE), c(SWORDS, TWO));
		assertTrue(match.isArrastro());
		assertSame(match.getUser(2), match.handWinner);
		// the winner leads: turns go up the seats from it
		match.setHandUser();
		assertEquals(2, match.currentTurn);
		// From seat 2 of 4, the turns go to 3 and then wrap to 0.
		match.changeTurns();
		match.changeTurns();
		assertEquals(0, match.currentTurn);
		assertTrue(match.isUserTurn());
	}

	@Test
	public void roundPointsWithCantesAndTheLastBaza() {
		Match match = match(4, false);
		// The expected totals imply these card values: ONE 11, THREE 10, TWELVE 4, ELEVEN 3, TEN
		// 2, the rest 0.
		baza(match, c(CUPS, ONE), c(CUPS, THREE), c(CUPS, TWELVE), c(CUPS, ELEVEN)); // 28 for the user
		// Called while the user holds the hand, so the expected 40 lands in the user's cantes.
		match.sumForties();
		baza(match, c(SWORDS, TEN), c(SWORDS, ONE), c(SWORDS, TWO), c(CLUBS, FOUR)); // 13 for seat 1
		// Called after seat 1 won, so the 20 goes to the opponents.
		match.sumTwenties();
		baza(match, c(CLUBS, TWO), c(CLUBS, SEVEN), c(CLUBS, SIX), c(CLUBS, THREE)); // 10 for seat 3
		// The last baza's 10 goes to seat 3. The opponents make 13 + 20 + 10 + 10 = 53 against the
		// user's 28 + 40 = 68.
		match.sumLastBazaPoints();
		// the user's team is seats 0 and 2, the opponents' seats 1 and 3
		assertEquals(28, match.getTotalUserBazaPoints());
		assertEquals(40, match.getTotalUserCantesPoints());
		assertEquals(0, match.getTotalUserLastBazaPoints());
		assertEquals(68, match.getTotalUserPoints());
		assertEquals(23, match.getTotalOpponentBazaPoints());
		assertEquals(20, match.getTotalOpponentCantesPoints());
		assertEquals(10, match.getTotalOpponentLastBazaPoints());
		assertEquals(53, match.getTotalOpponentPoints());
		// Both members of the higher team get the round: seats 0 and 2.
		match.sumRound();
		assertEquals(Arrays.asList(1, 0, 1, 0), roundsWon(match));

		// equal points: the 10 de ultimas wins
		match = match(2, false);
		baza(match, c(CUPS, ONE), c(CUPS, ELEVEN)); // 14
		// Seat 1's TWELVE takes 4, plus the 10 for the last baza, giving 14, the same as the
		// user's 11 + 3.
		baza(match, c(SWORDS, TWO), c(SWORDS, TWELVE)); // 4 + 10
		match.sumLastBazaPoints();
		assertEquals(match.getTotalUserPoints(), match.getTotalOpponentPoints());
		match.sumRound();
		assertEquals(Arrays.asList(0, 1), roundsWon(match));
	}

	@Test
	public void tuteWinsTheRound() {
		Match match = match(4, false);
		// Seat 0 wins this baza, but handWinner is then moved to seat 1, so the tute is credited
		// to seat 1's team, partner seat 3 included.
		baza(match, c(CUPS, ONE), c(CUPS, TWO), c(CUPS, THREE), c(CUPS, FOUR));
		match.handWinner = match.getUser(1);
		match.sumTute();
		assertTrue(match.isRoundWinner(match.getUser(3)));
		assertFalse(match.isRoundWinner(match.getUser()));
		match.sumRound();
		assertEquals(Arrays.asList(0, 1, 0, 1), roundsWon(match));
	}

	@Test
	public void endOfMatchAndWinner() {
		// 2 players
		Match match = match(2, false);
		assertTrue(match.isShortMatch());
		match.bazasPlayed = 1;
		// Once one baza has been played, the match no longer counts as short.
		assertFalse(match.isShortMatch());
		match.getUser(1).roundsWon = 1;
		assertFalse(match.checkEndOfMatch());
		match.getUser(1).roundsWon = 2;
		assertTrue(match.checkEndOfMatch());
		assertSame(match.getUser(1), match.getMatchWinner());
		assertFalse(match.isUserMatchWinner());
		match.getUser(1).roundsWon = 0;
		// An opponent abandoning ends the match with no rounds won, and the local player is then
		// the winner.
		match.opponentAbandoned = true;
		assertTrue(match.checkEndOfMatch());
		assertTrue(match.isUserMatchWinner());
		// 3 players
		match = match(3, false);
		// With three players there are no teams, so seat 2's win is not the local player's.
		match.getUser(2).roundsWon = 2;
		assertSame(match.getUser(2), match.getMatchWinner());
		assertFalse(match.isUserMatchWinner());
		// 4 players: the partner's win is the user's
		match = match(4, false);
		match.getUser(2).roundsWon = 2;
		assertTrue(match.checkEndOfMatch());
		assertTrue(match.isUserMatchWinner());
		// Abandoning cancels the team win for the local player.
		match.userAbandoned = true;
		assertFalse(match.isUserMatchWinner());
	}

	@Test
	public void cabreroCountsLosses() {
		Match match = match(3, true);
		assertEquals(12, match.handCardsSize());
		// the king and the knight in one baza make the cante
		match.triumphCard = null;
		// triumphCard is cleared first. The cante is found from the king and knight of cups in one
		// baza, even with another card between them.
		play(match, 0, CUPS, ELEVEN);
		play(match, 1, SWORDS, TWO);
		play(match, 2, CUPS, TWELVE);
		assertEquals(CUPS, match.bazaHasCante());
		// a player without bazas loses
		User u0 = match.getUser(0), u1 = match.getUser(1), u2 = match.getUser(2);
		u0.oneBazaWon = u1.oneBazaWon = true;
		u0.bazaPoints = 60;
		u1.bazaPoints = 70;
		assertEquals(Arrays.asList(u2), match.getCabronLosers());
		// else who is over 100
		u2.oneBazaWon = true;
		u1.cantesPoints = 40;
		// u1 now has 70 + 40 = 110, which is over 100.
		assertEquals(Arrays.asList(u1), match.getCabronLosers());
		// else the middle score, or the players tied with it
		u1.cantesPoints = 0;
		u2.bazaPoints = 20;
		// The scores are 60, 70 and 20; the middle one is u0's 60.
		assertEquals(Arrays.asList(u0), match.getCabronLosers());
		u2.bazaPoints = 60;
		// u2 ties the middle 60, so both lose.
		assertEquals(Arrays.asList(u0, u2), match.getCabronLosers());
		// Each loser gets one lost round; u1 gets none.
		match.sumRound();
		assertEquals(1, u0.roundsLost);
		assertEquals(0, u1.roundsLost);
		assertFalse(match.checkEndOfMatch());
		// one lost the rounds, the other two are tied: they go on
		u0.roundsLost = 2;
		u2.roundsLost = 0;
		assertFalse(match.checkEndOfMatch());
		u2.roundsLost = 1;
		// u0 has 2 losses, u2 has 1 and u1 has none: the match ends and u1 wins.
		assertTrue(match.checkEndOfMatch());
		assertSame(u1, match.getMatchWinner());
	}

	@Test
	public void savedTableCardsRoundTrip() {
		Match match = match(3, false);
		// Fills the singleton deck so findDeckCard returns the deck's own Card objects.
		Deck.getInstance().loadDeck(match);
		match.baza.add(Deck.getInstance().findDeckCard(GOLDS, ONE));
		match.baza.add(Deck.getInstance().findDeckCard(SWORDS, TWELVE));
		ArrayList<String> saved = match.getBazaString();
		assertEquals(Arrays.asList("ONE_GOLDS", "TWELVE_SWORDS"), saved);
		// Parsed on a fresh match; the assertSame below expects the deck's own instance back, not
		// a new Card.
		ArrayList<Card> parsed = match(3, false).parseBazaFromStrings(saved);
		assertEquals(match.baza, parsed);
		assertSame(match.baza.get(1), parsed.get(1));
	}

	@Test
	public void trumpSwapNeedsAWonBazaAndTheSevenOrTheTwo() {
		Match match = match(2, false);
		Deck.getInstance().loadDeck(match);
		User user = match.getUser();
		match.triumphCard = new Card(GOLDS, TWELVE);
		user.cards.add(new Card(GOLDS, SEVEN));
		// Holding the seven is not enough until the last baza was won.
		assertFalse(user.canSwapTriumph(match));
		user.lastBazaWon = true;
		assertTrue(user.canSwapTriumph(match));
		// Once changedPinta is set, the swap is refused.
		user.changedPinta = true;
		assertFalse(user.canSwapTriumph(match));
		user.changedPinta = false;
		match.triumphCard = new Card(GOLDS, FOUR);
		// Against a FOUR the seven no longer allows the swap; the two does.
		assertFalse(user.canSwapTriumph(match));
		user.cards.add(new Card(GOLDS, TWO));
		assertTrue(user.canSwapTriumph(match));
		match.users.add(new User());
		match.users.add(new User());
		// With four users seated, the swap is refused even with the card and the won baza.
		assertFalse(user.canSwapTriumph(match));
	}

	private static ArrayList<Integer> roundsWon(Match pMatch) {
		ArrayList<Integer> rounds = new ArrayList<Integer>();
		for (User user : pMatch.users) rounds.add(user.roundsWon);
		return rounds;
	}
}
