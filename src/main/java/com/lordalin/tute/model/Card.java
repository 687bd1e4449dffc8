/*
 * Models one card as a rank and suit pair, plus public per-game fields such as player, selected
 * and alpha and the atlas region used to draw it. Equality and hashing use only rank and suit, so
 * a freshly built card with the same pair finds or removes an existing one in a list. Sorting goes
 * through getComparator, which wraps a SortParameter in a private comparator; the natural order
 * compares rank values only.
 */
package com.lordalin.tute.model;

import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.lordalin.tute.enums.CardRank;
import com.lordalin.tute.enums.CardSuit;

import java.util.Comparator;

public class Card implements Comparable<Card>{

	public CardRank rank;
	public CardSuit suit;
	
	public enum SortParameter{
		TUTE,
		RANK,
		RANK_BIG,
		SUIT,
		ALPHA
	}
	
	@Override
	public String toString() {
		return rank + "_" + suit;
	}
	
	/**
	 * Matches on rank and suit alone and ignores every other field, which is what lets Deck remove
	 * a card by an equal copy.
	 */
	public boolean equals(Object obj) {
		Card c = (Card)obj;
		return rank.equals(c.rank) && suit.equals(c.suit);
	}

	@Override
	public int hashCode() {
		// Built from the same two fields equals uses, so hash-based collections agree with equals.
		return 31 * rank.hashCode() + suit.hashCode();
	}
	
	private static class CardComparator implements Comparator<Card> {
		private SortParameter parameter;

		private CardComparator(SortParameter parameter){
			this.parameter = parameter;
		}
		
		@Override
		public int compare(Card o1, Card o2) {
			int i = 0;
			// RANK orders by the tute field and falls back to rank value only on a tie; TUTE uses
			// tute alone, so ties stay 0; RANK_BIG reverses rank value, highest first; SUIT uses
			// suit value only.
			switch(parameter){
			case RANK:
				if(o1.getRank().tute == o2.getRank().tute) {
					i = o1.getRank().value - o2.getRank().value;
				}else {
					i = o1.getRank().tute - o2.getRank().tute;
				}
				break;
			case TUTE:
				i = o1.getRank().tute - o2.getRank().tute;
				break;
			case RANK_BIG:
				i = o2.getRank().value - o1.getRank().value;
				break;
			case SUIT:
				i = o1.getSuit().value - o2.getSuit().value;
				break;
			// ALPHA puts cards with alpha set first: with o1 set and o2 unset,
			// Boolean.compare(false, true) gives -1. Cards with the same flag are grouped by suit
			// value, then ordered as in RANK within a suit.
			case ALPHA:
				if(o1.alpha == o2.alpha){
					if(o1.getSuit().equals(o2.getSuit())){
						if(o1.getRank().tute == o2.getRank().tute) {
							i = o1.getRank().value - o2.getRank().value;
						}else {
							i = o1.getRank().tute - o2.getRank().tute;
						}
					}else{
						i = o1.getSuit().value - o2.getSuit().value;
					}
				}else{
					i = Boolean.compare(o2.alpha,o1.alpha);
				}
				break;
			}
			return i;
		}
		
	}
	
	public Card(CardSuit pSuit,CardRank pRank) {
		this.rank=pRank;
		this.suit=pSuit;
	}

	public CardRank getRank() {
		return rank;
	}

	public void setRank(CardRank rank) {
		this.rank = rank;
	}

	public CardSuit getSuit() {
		return suit;
	}

	public int getSuitValue() {
		return suit.value;
	}

	public void setSuit(CardSuit suit) {
		this.suit = suit;
	}

	/**
	 * Set by Deck.getCard or Deck.initCard; it stays null for cards built only with the
	 * constructor.
	 */
	public TextureAtlas.AtlasRegion region;
	public boolean userCardThrown;
	
	public boolean selected;
	public String cardNumber;
	public boolean alpha;
	public boolean userCard;
	
	public int player;

	public Card simulatedCard;

	public boolean isAssociatedCard(Group actor){
		return actor.getName().equals(cardNumber);
	}
	
	public static Comparator<Card> getComparator(SortParameter sortParameters){
		return new CardComparator(sortParameters);
	}

	@Override
	public int compareTo(Card c) {
		return this.rank.value - c.rank.value;
	}

	public boolean isFigure() {
		return CardRank.ELEVEN.equals(rank) || CardRank.TWELVE.equals(rank) || CardRank.TEN.equals(rank);
	}
	
	public boolean isSevenChangable() {
		return CardRank.ELEVEN.equals(rank) || CardRank.TWELVE.equals(rank) || CardRank.TEN.equals(rank)
				|| CardRank.ONE.equals(rank) || CardRank.THREE.equals(rank);
	}
	
	public boolean isTwoChangable() {
		return CardRank.SEVEN.equals(rank) || CardRank.SIX.equals(rank) || CardRank.FIVE.equals(rank) || CardRank.FOUR.equals(rank);
	}
	
	public boolean isSevenGolds() {
		return CardRank.SEVEN.equals(rank) && CardSuit.GOLDS.equals(suit);
	}
	
	public boolean isTwelve() {
		return CardRank.TWELVE.equals(rank);
	}
	
	public boolean isEleven() {
		return CardRank.ELEVEN.equals(rank);
	}
	
	public boolean isTen() {
		return CardRank.TEN.equals(rank);
	}
	
	public boolean isFive() {
		return CardRank.FIVE.equals(rank);
	}
	
	public boolean isSix() {
		return CardRank.SIX.equals(rank);
	}
}
