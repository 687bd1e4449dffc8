/*
 * Lists the four suits, each with a numeric value equal to its ordinal, a fixed key string and
 * display text from Tools.getString.
 */
package com.lordalin.tute.enums;

import com.badlogic.gdx.math.MathUtils;
import com.lordalin.tute.utils.Tools;

import java.util.ArrayList;
import java.util.List;

public enum CardSuit {

	CLUBS (0, "clubs", Tools.getString("clubs")), 
	GOLDS (1, "golds", Tools.getString("golds")), 
	CUPS (2, "cups", Tools.getString("cups")),
	SWORDS (3, "swords", Tools.getString("swords"));
	
		public String name, text;
		public int value;
		
		private CardSuit(int value, String name, String text){
			this.value = value;
			this.name = name;
			this.text = text;
		}
		
		/**
		 * Builds a fresh list in the fixed order CLUBS, GOLDS, CUPS, SWORDS on every call.
		 */
		public static List<CardSuit> getSuits(){
			List<CardSuit> cards = new ArrayList<CardSuit>();
			cards.add(CLUBS);
			cards.add(GOLDS);
			cards.add(CUPS);
			cards.add(SWORDS);
			return cards;
		}
		
		/**
		 * MathUtils.random(3) includes its upper bound, so any of the four suits can come back.
		 */
		public static CardSuit getRandom(){
			List<CardSuit> suits = getSuits();
			int rnd = MathUtils.random(suits.size() - 1);
			return suits.get(rnd);			
		}
}
