/*
 * Computer opponent for the card game: it extends User, chooses which card to throw from its hand,
 * decides whether it may swap the triumph card, and builds its own profile. throwCard is the entry
 * point. In single matches while the deck still has cards, it asks singleMatchThrowStrategy for a
 * weighted random choice; otherwise it follows the follow-suit and triumph rules of the current
 * baza. Both paths read the match's baza, first card and triumph card, and the inherited hand in
 * cards. getInstance creates a fresh CPU on each call with a random gender and avatar.
 */
package com.lordalin.tute.model;

import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.Array;
import com.lordalin.tute.enums.CardRank;
import com.lordalin.tute.enums.CardSuit;
import com.lordalin.tute.enums.Gender;
import com.lordalin.tute.enums.RegionEnum;
import com.lordalin.tute.enums.TuteAction;
import com.lordalin.tute.utils.LogUtil;
import com.lordalin.tute.utils.Tools;

import java.util.ArrayList;

public class CPU extends User {

	public RegionEnum region;
    public int tourRanking;
	public ArrayList<Card> userPickedUpCards;
	
	/**
	 * The fixed id -1000 marks the CPU player, and profile stays null until getInstance assigns
	 * one.
	 */
	public CPU() {
		id = -1000;
		userPickedUpCards = new ArrayList<Card>();
        profile = null;
	}
	
	/**
	 * Always answers PICK_CARD, whatever the match state.
	 */
	public TuteAction pickCard(Match pMatch) {
		return TuteAction.PICK_CARD;
	}
	
	public Card throwCard(final Match pMatch) {
		Card returnCard;
		
		// The weighted strategy applies only in single matches while the Deck singleton still has
		// cards. Once the deck is empty, or in other modes, the follow-suit rules below decide.
		if (pMatch.isSingle() && Deck.getInstance().cards.size() > 0) {
            returnCard = singleMatchThrowStrategy(pMatch);
            if (returnCard == null) { // use default behaviour
                returnCard = getLowestCard(cards);
            } else {
                // An ELEVEN or TWELVE is kept only if the twenties flag for its suit is already
                // set; otherwise the lowest card replaces it. Example: the strategy picks the
                // TWELVE of CUPS while twentiesCups is false, so getLowestCard(cards) is thrown
                // instead.
                if (returnCard.getRank().equals(CardRank.ELEVEN) || returnCard.getRank().equals(CardRank.TWELVE)) {
                    if (returnCard.getSuit().equals(CardSuit.CLUBS) && twentiesClubs) {
                        LogUtil.i("PC THROWING ELEVEN OR TWELVE, BUT I ALREADY DID CANT OF CLUBS, THROW IT ANYWAY");
                    } else if (returnCard.getSuit().equals(CardSuit.CUPS) && twentiesCups) {
                        LogUtil.i("PC THROWING ELEVEN OR TWELVE, BUT I ALREADY DID CANT OF CUPS, THROW IT ANYWAY");
                    } else if (returnCard.getSuit().equals(CardSuit.GOLDS) && twentiesGolds) {
                        LogUtil.i("PC THROWING ELEVEN OR TWELVE, BUT I ALREADY DID CANT OF GOLDS, THROW IT ANYWAY");
                    } else if (returnCard.getSuit().equals(CardSuit.SWORDS) && twentiesSwords) {
                        LogUtil.i("PC THROWING ELEVEN OR TWELVE, BUT I ALREADY DID CANT OF SWORDS, THROW IT ANYWAY");
                    } else {
                        LogUtil.i("*************************************");
                        LogUtil.i("PC AVOID THROWING AN ELEVEN OR TWELVE");
                        LogUtil.i("*************************************");
                        returnCard = getLowestCard(cards);
                    }

                }
            }
		} else {
			if (pMatch.isCabron() && !pMatch.baza.isEmpty()) {
			}

			if (pMatch.baza.isEmpty()) {
				// always throw a card on top of baza
				int noRnd = MathUtils.random(cards.size() -1);
				returnCard = cards.remove(noRnd);
				LogUtil.i("Baza is empty, throw any card.");
			} else {
				Array<Card> firstSuitCards = getFirstSuitCards(pMatch);
				Array<Card> firstSuitBiggerCards = getFirstSuitBiggerCards(pMatch);
				Array<Card> thiumphSuitCards = getTriumphSuitCards(pMatch);
				Array<Card> thiumphSuitBiggerCards = getTriumphSuitBiggerCards(pMatch);
                boolean arrastro = pMatch.isArrastro();

				// Order of preference: beat the led suit with its highest bigger card, unless the
				// baza already holds a triumph outside arrastro. Next, follow suit with the lowest
				// card, then trump with the highest bigger triumph, then play a low triumph under
				// the same condition as the first case. Failing all of these, throw any card.
				if (firstSuitBiggerCards.size > 0 && (!pMatch.bazaHasTriumph() || arrastro)) {
					returnCard = getHighestCard(firstSuitBiggerCards);
					LogUtil.i("FirstSuitBiggerCards found. Throw any of those.");

				} else if (firstSuitCards.size > 0) {
					returnCard = getLowestCard(firstSuitCards);
					LogUtil.i("firstSuitCards found. Throw any of those.");

				} else if (thiumphSuitBiggerCards.size > 0) {
					returnCard = getHighestCard(thiumphSuitBiggerCards);
					LogUtil.i("thiumphSuitBiggerCards found. Throw any of those.");

				} else if (thiumphSuitCards.size > 0 && (!pMatch.bazaHasTriumph() || arrastro)) {
					returnCard = getLowestCard(thiumphSuitCards);
					LogUtil.i("thiumphSuitCards found. Throw any of those.");

				} else {
					// Not forced to throw any particular card: throw a random one.
					int noRnd = MathUtils.random(cards.size() -1);
					// Returns early because remove(index) already took the card out of the hand,
					// skipping the remove(returnCard) below.
					returnCard = cards.remove(noRnd);
					LogUtil.i("Not forced to throw any card. Throw randomly.");
					return returnCard;
				}
				// remove returnCard from list
				cards.remove(returnCard);
			}
		}
		return returnCard;
	}

    /**
     * Chooses the card to throw in a single match.
     * @param pMatch Game current match
     * @return The card to throw
     */
    private Card singleMatchThrowStrategy(final Match pMatch) {
		LogUtil.i("*** singleMatchThrowStrategy() ***");

        // rnd takes one of 101 values (0..100), so rnd < 80 below takes the low-card path 80 times
        // in 101.
        int rnd = MathUtils.random(100);
        Array<Card> nonValueCards = getNonValueCards(pMatch);
        Card c;

        if (pMatch.baza.isEmpty()) {
            if(nonValueCards.size == 0) {
                LogUtil.i("No low 'non value' cards to throw...");
                c = getLowestCard(cards);
            } else {
                if(rnd < 80) {
					LogUtil.i("Get lowest non value card");
					// Prefers the lowest card outside the triumph suit. It falls back to the
					// lowest non-value card when that lookup returns null or when rnd2 >= 50,
					// which is 51 of 101 values.
					c = getNonTriumphLowestCard(cards, pMatch.triumphCard.getSuit());
                    int rnd2 = MathUtils.random(100);
                    if (c == null || rnd2 >= 50) {
                        c = getLowestCard(nonValueCards);
                    }
                } else {
                    LogUtil.i("Get random non value card");
                    int noRnd = MathUtils.random(nonValueCards.size -1);
                    c = nonValueCards.get(noRnd);
                }
            }
        } else {
			int rnd2 = MathUtils.random(100);
			Array<Card> firstSuitBiggerCards = getFirstSuitBiggerCards(pMatch);
			Array<Card> thiumphSuitBiggerCards = getTriumphSuitBiggerCards(pMatch);

			// A led card with a tute value above zero is worth capturing. The CPU beats it with a
			// bigger card of the same suit, or else with a bigger triumph, choosing highest or
			// lowest on rnd2 < 50.
			if (pMatch.firstCard.getRank().tute > 0) {
				LogUtil.i("Baza card has a value. Try to get it.");
				if (firstSuitBiggerCards.size > 0) {
					LogUtil.i("FirstSuitBiggerCards found. Throw any of those.");
					if (rnd2 < 50) {
						c = getHighestCard(firstSuitBiggerCards);
					} else {
						c = getLowestCard(firstSuitBiggerCards);
					}
				} else if (thiumphSuitBiggerCards.size > 0) {
					LogUtil.i("thiumphSuitBiggerCards found. Throw any of those.");
					if (rnd2 < 50) {
						c = getHighestCard(thiumphSuitBiggerCards);
					} else {
						c = getLowestCard(thiumphSuitBiggerCards);
					}
				} else {
					LogUtil.i("PC cannot get it, throw getLowestCard()");
					// The CPU cannot win the card, so it discards the lowest non-triumph card, or
					// the lowest card overall if that lookup returns null.
					c = getNonTriumphLowestCard(cards, pMatch.triumphCard.getSuit());
					if (c == null) {
						c = getLowestCard(cards);
					}
				}
			} else {
				// Da igual el baza que tire, no tiene valor...
				LogUtil.i("Thrown card cas tute value == 0.");
				LogUtil.i("getLowestCard() 2");

				// The led card is worthless, but the CPU still beats it with the highest bigger
				// card of its suit if it has one. Otherwise, with rnd2 < 70 (70 of 101 values), it
				// trumps with the highest bigger triumph if that card has value, or the lowest
				// bigger triumph if not. In the remaining cases it throws the lowest non-value
				// card.
				if (firstSuitBiggerCards.size > 0) {
					c = getHighestCard(firstSuitBiggerCards);
				} else if (thiumphSuitBiggerCards.size > 0) {
					if (rnd2 < 70) {
						Card bestTriumphCard = getHighestCard(thiumphSuitBiggerCards);
						if(bestTriumphCard.getRank().tute > 0) {
							c = bestTriumphCard;
						} else {
							c = getLowestCard(thiumphSuitBiggerCards);
						}

					} else {
						c = getLowestCard(nonValueCards);
					}
				} else {
					c = getLowestCard(cards);
				}
			}
        }
		return c;
	}

	/**
	 * Builds a new CPU on every call rather than a shared instance, with a fixed email, the
	 * localized cpu_name string, and a random gender and avatar.
	 */
	public static User getInstance() {
		User opp = new CPU();
        Profile profileOpp = new Profile();
        profileOpp.emailId = "cpu@tute.example";
        profileOpp.name = Tools.getString("cpu_name");
		profileOpp.gender = getRandomGender();
		profileOpp.avatar = getRandomAvatar(profileOpp.gender);
        opp.profile = profileOpp;
		return opp;
	}

	private static String getRandomGender() {
		// random(100) yields 0..100, so 51..100 gives MALE (50 of 101 values) and 0..50 gives
		// FEMALE (51 of 101).
		return (MathUtils.random(100) > 50) ? Gender.MALE.toString() : Gender.FEMALE.toString();
	}

	private static String getRandomAvatar(String genderStr) {
		// random(1, 11) is inclusive, so names run from default_man1 to default_man11 or from
		// default_woman1 to default_woman11. Gender.valueOf throws for any string that is not a
		// Gender constant.
		int random = MathUtils.random(1, 11);
		Gender gender = Gender.valueOf(genderStr);
		String s;
		switch (gender) {
		case MALE:
			s = "default_man" + random;
			break;
		case FEMALE:
			s = "default_woman" + random;
			break;
		default:
			s = "default_man";
		}
		return s;
	}
	
	/**
	 * Refuses a swap once the pinta was changed, in cabron or pairs matches, or when isFirstBaza
	 * is false. Otherwise the swap is allowed if the triumph card exists and either it is
	 * seven-changeable and getTriumphSeven returns a card, or it is two-changeable and
	 * getTriumphTwo returns a card.
	 */
	@Override
	public boolean canSwapTriumph(Match mMatch) {
        if (changedPinta) {
            LogUtil.i("USER ALREADY CHANGED PINTA, CANNOT CHANGE AGAIN...");
            return false;
        } else if (mMatch.isCabron() || mMatch.isPairs()) {
            return false;
        } else {
            if(!isFirstBaza(mMatch)) {
				LogUtil.i("No first baza won yet...");
				return false;
			}

			Card seven = getTriumphSeven(mMatch);
			Card two = getTriumphTwo(mMatch);
            Card card = mMatch.triumphCard;

            return (card != null && card.isSevenChangable() && seven != null) || (card != null && card.isTwoChangable() && two != null);
        }
	}
}
