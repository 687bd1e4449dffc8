/*
 * Pairs a card suit with a card rank, with optional limit and level values that stay 0 unless the
 * longer constructors set them. toString gives a localized label, for example "<rank text> of
 * <suit text>".
 */
package com.lordalin.tute.model;

import com.lordalin.tute.enums.CardRank;
import com.lordalin.tute.enums.CardSuit;
import com.lordalin.tute.utils.Tools;

public class Rank {
    public CardSuit cardSuit;
    public CardRank cardRank;
    public int limit, level;

    public Rank(CardSuit suit, CardRank rank) {
        this.cardSuit = suit;
        this.cardRank = rank;
    }

    public Rank(CardSuit suit, CardRank rank, int limit) {
        this.cardSuit = suit;
        this.cardRank = rank;
        this.limit = limit;
    }

    public Rank(CardSuit suit, CardRank rank, int limit, int level) {
        this.cardSuit = suit;
        this.cardRank = rank;
        this.limit = limit;
        this.level = level;
    }

    @Override
    public String toString() {
        return cardRank.text + " " + Tools.getString("of") + " " + cardSuit.text;
    }
}
