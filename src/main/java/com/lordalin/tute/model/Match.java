package com.lordalin.tute.model;

import com.lordalin.tute.enums.CardRank;
import com.lordalin.tute.enums.CardSuit;
import com.lordalin.tute.enums.ConnectionMode;
import com.lordalin.tute.enums.Mode;
import com.lordalin.tute.enums.RegionEnum;
import com.lordalin.tute.utils.LocalCache;
import com.lordalin.tute.utils.Tools;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * State and rules of a Tute match. Seats are indexes of users: the local player is seat 0
 * once GameplayScreen has rotated them, and turns go up the seats.
 */
public class Match {

	/** Local Bluetooth address, the local player's id in Bluetooth matches */
	public static String emailBluetoothPrefsKey;

	public ArrayList<User> users;
	public boolean iAmHost;
	public int totalRounds;
	public boolean withTute;
	public boolean cabrero;
	public RegionEnum region;
	public Mode mode;
	public ConnectionMode connectionMode = LocalCache.connectionMode;

	/** Cards on the table, in the order thrown */
	public ArrayList<Card> baza = new ArrayList<Card>();
	public Card firstCard;
	public Card triumphCard;
	public int currentTurn;
	public User handUser;
	public User handWinner;
	public int bazasPlayed;
	public boolean firstBazaEnded;
	public boolean ignoreSaved;

	public boolean userAbandoned;
	public boolean opponentAbandoned;
	public boolean userDisconnected;
	public boolean reachedDisconnectedMax;
	public boolean matchCoulntStart;

	public boolean isSingle() {
		return users.size() == 2;
	}

	public boolean isThreesome() {
		return users.size() == 3;
	}

	public boolean isPairs() {
		return users.size() == 4;
	}

	public boolean isCabron() {
		return cabrero && isThreesome();
	}

	public boolean isNotCabron() {
		return !isCabron();
	}

	public int handCardsSize() {
		switch (users.size()) {
			case 2: return 8;
			case 3: return isCabron() ? 12 : 13;
			default: return 10;
		}
	}

	/** The local player */
	public User getUser() {
		for (User user : users) {
			if (user.isUser(this)) {
				return user;
			}
		}
		return null;
	}

	public User getUser(int pSeat) {
		return users.get(pSeat);
	}

	public User getUser(String pEmail) {
		return findUser(pEmail);
	}

	public User findUser(String pEmail) {
		for (User user : users) {
			if (user.profile.emailId.equals(pEmail)) {
				return user;
			}
		}
		return null;
	}

	public User getOpponent() {
		return getUser(1);
	}

	public int getUserPosition(User pUser) {
		return users.indexOf(pUser);
	}

	public boolean isYou(User pUser) {
		return pUser.isUser(this);
	}

	/** The player sitting in front, only in the pairs game */
	public User getPartner(User pUser) {
		return isPairs() ? getUser((getUserPosition(pUser) + 2) % 4) : null;
	}

	public boolean isUserPartner(User pUser) {
		return pUser != null && pUser == getPartner(getUser());
	}

	public int getAliveUsers() {
		int alive = 0;
		for (User user : users) {
			if (user.isHuman()) {
				alive++;
			}
		}
		return alive;
	}

	public User getCurrentUser() {
		return getUser(currentTurn);
	}

	public boolean isUserTurn() {
		return isYou(getCurrentUser());
	}

	/** The current player is a bot of a multiplayer match, played by the host */
	public boolean isSimulatedMultiplayerCurrentUser(Mode pMode) {
		return Tools.isMultiplayer(pMode) && getCurrentUser().bot;
	}

	public void changeTurns() {
		currentTurn = (currentTurn + 1) % users.size();
	}

	/** The winner of the last baza leads the next one */
	public void setHandUser() {
		handUser = handWinner;
		currentTurn = getUserPosition(handWinner);
	}

	/** The hand moves to the next seat on every deal */
	public void changeHandUser() {
		handUser = getUser((getUserPosition(handUser) + 1) % users.size());
	}

	/** The current player has closed the baza */
	public boolean isLastUser() {
		return baza.size() == users.size();
	}

	public boolean noMoreUserCards() {
		for (User user : users) {
			if (!user.cards.isEmpty()) {
				return false;
			}
		}
		return true;
	}

	/** Best card of the suit in the baza, by Tute's rank order (a lower rank beats) */
	private Card getBestCard(CardSuit pSuit) {
		Card best = null;
		for (Card card : baza) {
			if (card.getSuit().equals(pSuit) && (best == null || card.getRank().rank < best.getRank().rank)) {
				best = card;
			}
		}
		return best;
	}

	public Card getFirstCardBestRank() {
		return firstCard == null ? null : getBestCard(firstCard.getSuit());
	}

	public Card getTriumphCardBestRank() {
		return triumphCard == null ? null : getBestCard(triumphCard.getSuit());
	}

	public boolean bazaHasTriumph() {
		return getTriumphCardBestRank() != null;
	}

	/** The baza was led with a trump */
	public boolean isArrastro() {
		return triumphCard != null && firstCard != null && firstCard.getSuit().equals(triumphCard.getSuit());
	}

	/** The best trump wins the baza, else the best card of the led suit */
	public void calculateWinner() {
		Card winnerCard = bazaHasTriumph() ? getTriumphCardBestRank() : getFirstCardBestRank();
		handWinner = getUser(winnerCard.player);
		for (User user : users) {
			user.lastBazaWon = user == handWinner;
		}
	}

	/** Cabrón: the king and the knight of a suit fell in the same baza */
	public CardSuit bazaHasCante() {
		if (isCabron()) {
			for (Card twelve : baza) {
				if (twelve.isTwelve() && baza.contains(new Card(twelve.getSuit(), CardRank.ELEVEN))) {
					return twelve.getSuit();
				}
			}
		}
		return null;
	}

	public boolean isFortiesTalked() {
		for (User user : users) {
			if (user.forties) {
				return true;
			}
		}
		return false;
	}

	public void sumRoundPoints() {
		for (Card card : baza) {
			handWinner.bazaPoints += card.getRank().tute;
		}
	}

	/** The 10 de últimas */
	public void sumLastBazaPoints() {
		handWinner.lastBazaPoints = 10;
	}

	public void sumTwenties() {
		handWinner.cantesPoints += 20;
	}

	public void sumForties() {
		handWinner.cantesPoints += 40;
	}

	/** Tute wins the round */
	public void sumTute() {
		handWinner.tute = true;
	}

	public boolean isRoundWinner(User pUser) {
		User partner = getPartner(pUser);
		return pUser.tute || (partner != null && partner.tute);
	}

	/** End of round: the winner (and partner) wins it, in Cabrón the losers lose it */
	public void sumRound() {
		if (isCabron()) {
			for (User loser : getCabronLosers()) {
				loser.roundsLost++;
			}
			return;
		}
		User winner = null;
		for (User user : users) {
			if (isRoundWinner(user)) {
				winner = user;
				break;
			}
			int[] points = getTeamPoints(user);
			int[] best = winner == null ? null : getTeamPoints(winner);
			// On equal points the 10 de últimas wins
			if (best == null || points[3] > best[3] || (points[3] == best[3] && points[2] > best[2])) {
				winner = user;
			}
		}
		winner.roundsWon++;
		User partner = getPartner(winner);
		if (partner != null) {
			partner.roundsWon++;
		}
	}

	/**
	 * Cabrón: who won no baza loses the round; else who is over 100 points; else the middle
	 * score, that is every player tied with it.
	 */
	public ArrayList<User> getCabronLosers() {
		ArrayList<User> losers = new ArrayList<User>();
		for (User user : users) {
			if (!user.oneBazaWon) {
				losers.add(user);
			}
		}
		if (losers.isEmpty()) {
			for (User user : users) {
				if (user.getTotalPoints() > 100) {
					losers.add(user);
				}
			}
		}
		if (losers.isEmpty()) {
			int[] totals = new int[users.size()];
			for (int i = 0; i < totals.length; i++) {
				totals[i] = getUser(i).getTotalPoints();
			}
			Arrays.sort(totals);
			for (User user : users) {
				if (user.getTotalPoints() == totals[totals.length / 2]) {
					losers.add(user);
				}
			}
		}
		return losers;
	}

	public String getCabronStringLost(User pUser) {
		if (!pUser.oneBazaWon) {
			return "0 " + Tools.getString("bazas");
		} else if (pUser.getTotalPoints() > 100) {
			return "+100 " + Tools.getString("pts");
		}
		return Tools.getString("lost");
	}

	/**
	 * The player who won the rounds; in Cabrón, once someone lost them, the only player with
	 * the fewest losses. Null while the match goes on.
	 */
	public User getMatchWinner() {
		User winner = null;
		if (isCabron()) {
			boolean lost = false;
			boolean tied = false;
			for (User user : users) {
				lost |= user.roundsLost >= totalRounds;
				if (winner == null || user.roundsLost < winner.roundsLost) {
					winner = user;
					tied = false;
				} else if (user.roundsLost == winner.roundsLost) {
					tied = true;
				}
			}
			return lost && !tied ? winner : null;
		}
		for (User user : users) {
			if (user.roundsWon >= totalRounds) {
				winner = user;
			}
		}
		return winner;
	}

	public boolean checkEndOfMatch() {
		return userAbandoned || opponentAbandoned || getMatchWinner() != null;
	}

	public boolean isUserMatchWinner() {
		User winner = getMatchWinner();
		return !userAbandoned && (opponentAbandoned || winner == getUser() || isUserPartner(winner));
	}

	/** No baza was played: too short to count for rankings */
	public boolean isShortMatch() {
		return bazasPlayed == 0;
	}

	public void newMatch() {
		bazasPlayed = 0;
		for (User user : users) {
			user.roundsWon = 0;
			user.roundsLost = 0;
		}
	}

	public void newRound() {
		Deck.getInstance().returnCards(users);
		Deck.getInstance().loadDeck(this);
		for (User user : users) {
			user.initPoints();
			user.pickedCards.clear();
			user.lastBazaWon = user.oneBazaWon = user.tute = user.forties = false;
			user.twentiesGolds = user.twentiesClubs = user.twentiesSwords = user.twentiesCups = false;
		}
		baza.clear();
		firstCard = null;
		triumphCard = null;
	}

	/** Points of the player plus the partner's: bazas, cantes, 10 de últimas, total */
	private int[] getTeamPoints(User pUser) {
		int[] points = {pUser.bazaPoints, pUser.cantesPoints, pUser.lastBazaPoints, pUser.getTotalPoints()};
		User partner = getPartner(pUser);
		if (partner != null) {
			points[0] += partner.bazaPoints;
			points[1] += partner.cantesPoints;
			points[2] += partner.lastBazaPoints;
			points[3] += partner.getTotalPoints();
		}
		return points;
	}

	public int getTotalUserBazaPoints() {
		return getTeamPoints(getUser())[0];
	}

	public int getTotalUserCantesPoints() {
		return getTeamPoints(getUser())[1];
	}

	public int getTotalUserLastBazaPoints() {
		return getTeamPoints(getUser())[2];
	}

	public int getTotalUserPoints() {
		return getTeamPoints(getUser())[3];
	}

	public int getTotalOpponentBazaPoints() {
		return getTeamPoints(getOpponent())[0];
	}

	public int getTotalOpponentCantesPoints() {
		return getTeamPoints(getOpponent())[1];
	}

	public int getTotalOpponentLastBazaPoints() {
		return getTeamPoints(getOpponent())[2];
	}

	public int getTotalOpponentPoints() {
		return getTeamPoints(getOpponent())[3];
	}

	/** The cards on the table as "RANK_SUIT", as the saved game keeps them */
	public ArrayList<String> getBazaString() {
		ArrayList<String> strCards = new ArrayList<String>();
		for (Card card : baza) {
			strCards.add(card.toString());
		}
		return strCards;
	}

	public ArrayList<Card> parseBazaFromStrings(ArrayList<String> pStrCards) {
		ArrayList<Card> cards = new ArrayList<Card>();
		for (String s : pStrCards) {
			String[] values = s.split("_");
			cards.add(Deck.getInstance().findCard(CardSuit.valueOf(values[1]), CardRank.valueOf(values[0]), this));
		}
		return cards;
	}
}
