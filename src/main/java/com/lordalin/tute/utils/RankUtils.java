/*
 * Defines a fixed ladder of 40 ranks keyed 1 to 40, each pairing a card suit and card rank with a
 * rising point limit, and maps point totals onto it. getRankByPoints finds the first rank whose
 * limit exceeds a total. getPreviousRank and getNextRank step along level numbers.
 * getCompletedeRankPercentage measures progress between the previous limit and the current one,
 * and getMedal picks a medal name from the card rank and suit.
 */
package com.lordalin.tute.utils;

import com.lordalin.tute.enums.CardRank;
import com.lordalin.tute.enums.CardSuit;
import com.lordalin.tute.model.Rank;

import java.util.SortedMap;
import java.util.TreeMap;

public class RankUtils {

	/**
	 * TreeMap iterates keys in ascending order, which the scan in getRankByPoints relies on.
	 * Limits rise with the key, and lookups by level assume each key matches its rank's level.
	 */
	public static SortedMap<Integer, Rank> mRanks;

	static {
		mRanks = new TreeMap<Integer, Rank>();
		mRanks.put(1, new Rank(CardSuit.CUPS, CardRank.TWO, 500, 1));
		mRanks.put(2, new Rank(CardSuit.CLUBS, CardRank.TWO, 1000, 2));
		mRanks.put(3, new Rank(CardSuit.SWORDS, CardRank.TWO, 1500, 3));
		mRanks.put(4, new Rank(CardSuit.GOLDS, CardRank.TWO, 2000, 4));
		mRanks.put(5, new Rank(CardSuit.CUPS, CardRank.FOUR, 2700, 5));
		mRanks.put(6, new Rank(CardSuit.CLUBS, CardRank.FOUR, 3500, 6));
		mRanks.put(7, new Rank(CardSuit.SWORDS, CardRank.FOUR, 4300, 7));
		mRanks.put(8, new Rank(CardSuit.GOLDS, CardRank.FOUR, 5100, 8));
		mRanks.put(9, new Rank(CardSuit.CUPS, CardRank.FIVE, 6000, 9));
		mRanks.put(10, new Rank(CardSuit.CLUBS, CardRank.FIVE, 6900, 10));
		mRanks.put(11, new Rank(CardSuit.SWORDS, CardRank.FIVE, 7800, 11));
		mRanks.put(12, new Rank(CardSuit.GOLDS, CardRank.FIVE, 9000, 12));
		mRanks.put(13, new Rank(CardSuit.CUPS, CardRank.SIX, 10000, 13));
		mRanks.put(14, new Rank(CardSuit.CLUBS, CardRank.SIX, 11000, 14));
		mRanks.put(15, new Rank(CardSuit.SWORDS, CardRank.SIX, 12000, 15));
		mRanks.put(16, new Rank(CardSuit.GOLDS, CardRank.SIX, 13500, 16));
		mRanks.put(17, new Rank(CardSuit.CUPS, CardRank.SEVEN, 15000, 17));
		mRanks.put(18, new Rank(CardSuit.CLUBS, CardRank.SEVEN, 16500, 18));
		mRanks.put(19, new Rank(CardSuit.SWORDS, CardRank.SEVEN, 18000, 19));
		mRanks.put(20, new Rank(CardSuit.GOLDS, CardRank.SEVEN, 20000, 20));
		mRanks.put(21, new Rank(CardSuit.CUPS, CardRank.TEN, 23000, 21));
		mRanks.put(22, new Rank(CardSuit.CLUBS, CardRank.TEN, 26000, 22));
		mRanks.put(23, new Rank(CardSuit.SWORDS, CardRank.TEN, 30000, 23));
		mRanks.put(24, new Rank(CardSuit.GOLDS, CardRank.TEN, 34000, 24));
		mRanks.put(25, new Rank(CardSuit.CUPS, CardRank.ELEVEN, 38000, 25));
		mRanks.put(26, new Rank(CardSuit.CLUBS, CardRank.ELEVEN, 42000, 26));
		mRanks.put(27, new Rank(CardSuit.SWORDS, CardRank.ELEVEN, 46000, 27));
		mRanks.put(28, new Rank(CardSuit.GOLDS, CardRank.ELEVEN, 50000, 28));
		mRanks.put(29, new Rank(CardSuit.CUPS, CardRank.TWELVE, 55000, 29));
		mRanks.put(30, new Rank(CardSuit.CLUBS, CardRank.TWELVE, 60000, 30));
		mRanks.put(31, new Rank(CardSuit.SWORDS, CardRank.TWELVE, 65000, 31));
		mRanks.put(32, new Rank(CardSuit.GOLDS, CardRank.TWELVE, 70000, 32));
		mRanks.put(33, new Rank(CardSuit.CUPS, CardRank.THREE, 75000, 33));
		mRanks.put(34, new Rank(CardSuit.CLUBS, CardRank.THREE, 80000, 34));
		mRanks.put(35, new Rank(CardSuit.SWORDS, CardRank.THREE, 90000, 35));
		mRanks.put(36, new Rank(CardSuit.GOLDS, CardRank.THREE, 100000, 36));
		mRanks.put(37, new Rank(CardSuit.CUPS, CardRank.ONE, 150000, 37));
		mRanks.put(38, new Rank(CardSuit.CLUBS, CardRank.ONE, 250000, 38));
		mRanks.put(39, new Rank(CardSuit.SWORDS, CardRank.ONE, 500000, 39));
		mRanks.put(40, new Rank(CardSuit.GOLDS, CardRank.ONE, 1000000, 40));
	}

	public static Rank getRank(Integer pSpecialty) {
		return mRanks.get(pSpecialty);
	}

	/**
	 * The limit is exclusive. Example: 1000 points passes keys 1 (500) and 2 (1000) and stops at
	 * key 3 (limit 1500). A total at or above 1000000 matches none and gets the last rank.
	 */
	public static Rank getRankByPoints(int points) {
		for( Rank rank : mRanks.values() ) {
			if( points < rank.limit ) {
				return rank;
			}
		}
		Rank lastRank = mRanks.get(mRanks.lastKey());
		return lastRank;
	}

	/**
	 * Levels above 40 return null; otherwise the map entry for the next level is used.
	 */
	public static Rank getNextRank(Rank pCurrentRank) {
		int nextIdx = pCurrentRank.level + 1;
        Rank nextRank = null;
        if( nextIdx > 40 ) {
            nextRank = null;
        } else {
            nextRank = mRanks.get(nextIdx);
            if( nextRank == null ) {
                nextRank = new Rank(CardSuit.CUPS, CardRank.FOUR, 500, 1);
            }
        }
		return nextRank;
	}

	/**
	 * Level 1 has no predecessor and returns null; any other level reads the map at level minus
	 * one.
	 */
	public static Rank getPreviousRank(Rank pCurrentRank) {
		int previousIdx = pCurrentRank.level - 1;
		if( previousIdx == 0 ) {
            return null;
        }
		return mRanks.get(previousIdx);
	}

	/**
	 * Example: 1200 points gives rank 3 (limit 1500) and a previous limit of 1000, so 200 * 100 /
	 * 500 = 40. For the first rank, the previous limit is taken as 0.
	 */
	public static int getCompletedeRankPercentage( int totalPoints ) {
		Rank myRank = getRankByPoints(totalPoints);
		Rank previousRank = getPreviousRank(myRank);
		
		int levelTotalSpecialties;
		int previousLimit = previousRank == null ? 0 : previousRank.limit;
		levelTotalSpecialties = myRank.limit - previousLimit;
		int myLevelSpecialties = totalPoints - previousLimit;
		
		// The division is on ints, so the fraction is truncated before it becomes a float.
		// Math.min caps totals beyond the top limit at 100.
		float percentageCompleted =  myLevelSpecialties * 100 / levelTotalSpecialties;
		
		return Math.min(100, Math.round(percentageCompleted));
	}
	
	/**
	 * A null rank and the unlisted card ranks FOUR, FIVE and SIX keep "stone". Example: SEVEN of
	 * GOLDS is gold and SEVEN of CUPS is bronze; ONE of CLUBS is gold and ONE of GOLDS is silver.
	 */
	public static String getMedal(Rank pRank) {
		String medal = "stone";
		
		if( pRank == null ){
			medal = "stone";
		} else {
			switch(pRank.cardRank) {
				case ONE:
					medal = (CardSuit.SWORDS.equals(pRank.cardSuit) || CardSuit.CLUBS.equals(pRank.cardSuit)) ? "gold" : "silver";
					break;
				case TEN:
					medal = "bronze";
					break;
				case ELEVEN:
					medal = "bronze";
					break;
				case TWELVE:
					medal = "bronze";
					break;
				case THREE:
					medal = "silver";
					break;
				case TWO:
					medal = "silver";
					break;
				case SEVEN:
					medal = (CardSuit.SWORDS.equals(pRank.cardSuit) || CardSuit.GOLDS.equals(pRank.cardSuit)) ? "gold" : "bronze";
					break;
				}
		}
		
		return medal;
	}
	
}
