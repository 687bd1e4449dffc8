/*
 * Lists the ten Spanish-deck card ranks; eight and nine are absent. Each rank carries its face
 * value, a tute number, a rank order and display text that Tools.getString loads when the class
 * initializes.
 */
package com.lordalin.tute.enums;

import com.lordalin.tute.utils.Tools;

public enum CardRank
{	
	ONE (1, 11, 1, Tools.getString("one")), 
	
	TWO (2, 0, 10, Tools.getString("two")), 
	THREE (3, 10, 2, Tools.getString("three")), 
	FOUR (4, 0, 9, Tools.getString("four")), 
	FIVE (5, 0, 8, Tools.getString("five")), 
	SIX (6, 0, 7, Tools.getString("six")), 
	SEVEN (7, 0, 6, Tools.getString("seven")),
	
	TEN (10, 2, 5, Tools.getString("ten")),
	ELEVEN (11, 3, 4, Tools.getString("eleven")), 
	TWELVE (12, 4, 3, Tools.getString("twelve")),
	;
	
		public String text;
		public int value, rank, tute;

		/**
		 * The parameters run value, tute, rank, so in each constant the second number is tute and
		 * the third is rank; for example, TEN(10, 2, 5) gives tute 2 and rank 5.
		 */
		private CardRank(int value, int tute, int rank, String text){
			this.text = text;
			this.value = value;
			this.rank = rank;
			this.tute = tute;
		}
		
		/**
		 * Matches on face value, so 8, 9 or any unknown number returns null.
		 */
		public static CardRank getCardRank(int val){
			for (CardRank cardRank : CardRank.values()){
				if (val == cardRank.value) return cardRank;
			}
			return null;
		}
		
		public int getValue(){
			return value;
		}
}
