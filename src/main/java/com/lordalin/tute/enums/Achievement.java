/*
 * Maps each achievement to a fixed numeric key from 1 to 19 through a static table that covers all
 * nineteen constants once. Key order does not follow declaration order, so an ordinal cannot stand
 * in for a key: SOTA_FAN has ordinal 11 but key 19. getAchievement turns a key into a constant,
 * and getAchievementKey turns a constant back into its key.
 */
package com.lordalin.tute.enums;

import java.util.HashMap;
import java.util.Iterator;

public enum Achievement
{	
	WIN_ZERO_POINTS,
	SEVENTIES_FEVER,
	CARDS_FEVER,
	GOLDEN_FEVER,
	SEVEN_GOLDS_FEVER,
	ESCOBAS_FREE,
	EIGHT_ESCOBAS,
	FOUR_CUPS,
	ESCOBA_SIX_CARDS,
	ESCOBA_SOPLO,
	NO_CARDS_ROUND,
	SOTA_FAN,
	SUPER_GOLDEN_FEVER,
	SEVENTIES_KING,
	CUPS_TROPHY,
	SWORDS_TROPHY,
	CLUBS_TROPHY,
	GOLDS_TROPHY,
	END_OF_MAP,

	;
	
	/**
	 * The map is public and mutable, so entries changed elsewhere change both lookups below.
	 */
	public static HashMap<Integer, Achievement> achievements = new HashMap<Integer, Achievement>();
	
	static{
		achievements.put(1, Achievement.CUPS_TROPHY);
		achievements.put(2, Achievement.GOLDS_TROPHY);
		achievements.put(3, Achievement.CLUBS_TROPHY);
		achievements.put(4, Achievement.SWORDS_TROPHY);
		achievements.put(5, Achievement.GOLDEN_FEVER);
		achievements.put(6, Achievement.SEVEN_GOLDS_FEVER);
		achievements.put(7, Achievement.EIGHT_ESCOBAS);
		achievements.put(8, Achievement.NO_CARDS_ROUND);
		achievements.put(9, Achievement.ESCOBAS_FREE);
		achievements.put(10, Achievement.SEVENTIES_KING);
		achievements.put(11, Achievement.ESCOBA_SIX_CARDS);
		achievements.put(12, Achievement.ESCOBA_SOPLO);
		achievements.put(13, Achievement.WIN_ZERO_POINTS);
		achievements.put(14, Achievement.END_OF_MAP);
		achievements.put(15, Achievement.SEVENTIES_FEVER);
		achievements.put(16, Achievement.SUPER_GOLDEN_FEVER);
		achievements.put(17, Achievement.CARDS_FEVER);
		achievements.put(18, Achievement.FOUR_CUPS);
		achievements.put(19, Achievement.SOTA_FAN);
	}
	
	
	/**
	 * Returns null for any key outside 1 to 19, including null.
	 */
	public static Achievement getAchievement(Integer value){
		return achievements.get(value);
	}
	
	/**
	 * Scans the map's keys one by one for the matching constant, so the cost grows with the map
	 * size. If no key matches, it returns 1, which is CUPS_TROPHY's key. A null argument throws at
	 * the equals call.
	 */
	public static Integer getAchievementKey(Achievement ach){
		Integer val = Integer.valueOf(1);
		
		Iterator<Integer> iterator = achievements.keySet().iterator();
		while (iterator.hasNext()){
			Integer key = iterator.next();
			Achievement ach2 = achievements.get(key);
			if (ach.equals(ach2)){
				val = key;
				break;
			}
		}
		
		return val;
	}
}
