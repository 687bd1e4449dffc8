/*
 * Models one player in a card match: the hand, the cards won, per-round scores, and flags for
 * which cantes (twenties, forties, tute) have been sung. Query methods read a Match to pick cards
 * to play, such as lead-suit cards that beat the table or trump cards. They also decide whether a
 * cante or trump swap is allowed now, and all of these checks are gated by isFirstBaza. Cards are
 * rebuilt from strings through the shared Deck singleton, which loses each parsed card.
 * Comparators order players by name, tour points or connection status.
 */
package com.lordalin.tute.model;

import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Array;
import com.lordalin.tute.enums.CardRank;
import com.lordalin.tute.enums.CardSuit;
import com.lordalin.tute.enums.Order;
import com.lordalin.tute.utils.LogUtil;
import com.lordalin.tute.utils.Tools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

public class User implements Comparable<User>  {
    
    public int bazaPoints;
    
    public int lastBazaPoints;
    
    public int cantesPoints;
    
    public int tourPoints;
    
    public int tempRanking;
    
    public String name;
    
    public String facebookId;
    
    public String pictureUrl;
    
    public boolean host;
    
    public boolean lastBazaWon;
    
    public boolean oneBazaWon;
    
    public boolean changedPinta;
    
    /**
     * Set once forties are sung; hasForties, hasTute and hasTwenties on the trump suit all refuse
     * while it is true.
     */
    public boolean forties;
    
    public boolean twentiesGolds;
    
    public boolean twentiesClubs;
    
    public boolean twentiesSwords;
    
    public boolean twentiesCups;
    
    public boolean over100;
    
    public boolean over120;
    
    public boolean bot;
    
    public boolean middle;

    public boolean talked;
    
    public boolean hadATalk;
    
    /**
     * This user cantes no longer available
     */
    public boolean cantesNoLongerAvailable;
    
    /**
     * Tute won
     */
    public boolean tute;
    
    public boolean playing;
    
    /**
     * Connected
     */
    public boolean connected;
    
    public boolean tie;
    
    /**
     * Facebook friend
     */
    public boolean facebookFriend;
    
    public int id;
    
    public int position;
    
    public int roundsWon;
    
    public int roundsLost;
    
    /**
     * The hand; pickedCards holds won cards and is only created by the no-argument constructor, so
     * the picked-card helpers need that constructor or a later assignment.
     */
    public ArrayList<Card> cards;
    
    public ArrayList<Card> pickedCards;
    
    public Profile profile;
    
    public TextureRegionDrawable avatarTextureRegion;
    
    /**
     * Clears the round scores only; tourPoints, cante flags and card lists keep their values.
     */
    public void initPoints() {
        this.bazaPoints = 0;
        this.lastBazaPoints = 0;
        this.cantesPoints = 0;
    }
    
    public User(boolean pFlag) {
        cards = new ArrayList<Card>();
    }
    
    public boolean hasAnyCante() {
        return forties || twentiesGolds || twentiesSwords || twentiesCups || twentiesClubs;
    }
    
    public User() {
        cards = new ArrayList<Card>();
        pickedCards = new ArrayList<Card>();
    }
    
    public User(String name, String id) {
        this.name = name;
        this.facebookId = id;
    }
    
    @Override
    public boolean equals(Object obj) {
        // Identity is the profile emailId: two users are equal only when both have a profile and
        // the emailIds match, so a user without a profile is not equal even to itself.
        if (!(obj instanceof User)) return false;
        User u = (User) obj;
        return this.profile != null && u.profile != null && this.profile.emailId.equals(u.profile.emailId);
    }
    
    /**
     * Each string is "RANK_SUIT": part 0 goes through CardRank.valueOf and part 1 through
     * CardSuit.valueOf, so "TWO_CUPS" gives rank TWO of suit CUPS, and an unknown name throws
     * IllegalArgumentException. Each found card is added to the hand and removed from the Deck
     * singleton's cards, so the deck no longer holds it.
     */
    public void parseCardsFromStrings(ArrayList<String> strCards, Match match) {
        for (String s : strCards) {
            String[] values = s.split("_");
            Card c = Deck.getInstance().findCard(CardSuit.valueOf(values[1]),
                    CardRank.valueOf(values[0]), match);
            this.cards.add(c);
            Deck.getInstance().cards.remove(c);
        }  
    }
    
    /**
     * Same parsing and deck removal as parseCardsFromStrings, but the cards go into pickedCards.
     */
    public void parsePickedCardsFromStrings(ArrayList<String> strCards, Match match) {
        for (String s : strCards) {
            String[] values = s.split("_");
            Card c = Deck.getInstance().findCard(CardSuit.valueOf(values[1]),
                    CardRank.valueOf(values[0]), match);
            this.pickedCards.add(c);
            Deck.getInstance().cards.remove(c);
        }  
    }

    /**
     * Needs a non-null profile; the player counts as human when the emailId lacks the CPU account
     * string and bot is false.
     */
    public boolean isHuman() {
        return !profile.emailId.contains("cpu@tutefree.com") && !bot;
    }
    
    @Override
    public String toString() {
        if(profile != null) {
            return profile.emailId + " - " + id;   
        } else {
            return name;
        }
    }

    /**
     * In Bluetooth mode the player is matched against Match.emailBluetoothPrefsKey, otherwise
     * against the signed-in Profile.getProfile(); profile must be non-null in both cases.
     */
    public boolean isUser(Match pMatch) {
        if(Tools.isBluetooth(pMatch.mode)) {
            return this.profile.emailId.equals(Match.emailBluetoothPrefsKey);
        } else {
            return Profile.getProfile().emailId.equals(profile.emailId);
        }
    }
    
    /**
     * Every player other than the local one counts, partners included.
     */
    public boolean isOpponent(Match pMatch) {
        return !isUser(pMatch);
    }

    /**
     * Scans the won cards, not the hand; hasFourOfCups does the same.
     */
    public boolean hasSevenGolds() {
        for (Card card : pickedCards) {
            if(card.isSevenGolds()) {
                return true;
            }
        }
        return false;
    }
    
    public boolean hasFourOfCups() {
        for (Card card : pickedCards) {
            if(CardRank.FOUR.equals(card.rank) && CardSuit.CUPS.equals(card.suit)) {
                return true;
            }
        }
        return false; 
    }

    /**
     * Returns the index of the first equal card, or cards.size() when the hand lacks it, e.g. 5
     * for a card absent from a five-card hand.
     */
    public int getCardPos(Card pCard) {
        int i = 0;
        for (Card card : cards) {
            if(card.equals(pCard)) {
                break;
            }
            i++;
        }
        return i;
    }

    /**
     * One string per hand card in hand order; getPickedStringCards does the same for won cards.
     */
    public ArrayList<String> getStringCards() {
        ArrayList<String> strCards = new ArrayList<String>();
        for (Card card : cards) {
            strCards.add(card.toString());
        }
        return strCards;
    }
    
    public ArrayList<String> getPickedStringCards() {
        ArrayList<String> strCards = new ArrayList<String>();
        for (Card card : pickedCards) {
            strCards.add(card.toString());
        }
        return strCards;
    }
    
    /**
     * Counts won cards of rank TEN across all suits.
     */
    public int sumSotas() {
        int ct = 0;
        for (Card card : pickedCards) {
            if(CardRank.TEN.equals(card.rank)) {
                ct++;
            }
        }
        return ct;
    }
    
    /**
     * Orders alphabetically by name; when either name is null the pair compares equal.
     */
    @Override
    public int compareTo(User o) {
        if(this.name != null && o.name != null) {
            return this.name.compareTo(o.name);
        } else {
            return 0;
        }
    }

    /**
     * POINTS sorts by tourPoints, highest first; STATUS sorts by the connection score computed in
     * compare.
     */
    public static Comparator<User> getComparator(SortParameter sortParameters) {
        return new UserComparator(sortParameters);
    }

    public enum SortParameter {
        POINTS, STATUS;
    }

    private static class UserComparator implements Comparator<User> {
        private SortParameter parameter;

        private UserComparator(SortParameter parameter) {
            this.parameter = parameter;
        }

        @Override
        public int compare(User o1, User o2) {
            int i = 0;
            switch (parameter) {
                case POINTS:
                    // Subtracting in reverse gives descending order: o1 with 30 and o2 with 50
                    // yields 20, so o2 sorts first.
                    i = o2.tourPoints - o1.tourPoints;
                    break;
                case STATUS:
                    // connected first, then playing, then disconnected
                    i = (o1.playing ? 1 : o1.connected ? 0 : 2) - (o2.playing ? 1 : o2.connected ? 0 : 2);
                    break;
            }
            return i;
        }
    }

    /**
     * Hand cards in the led card's suit; empty while no firstCard is set.
     */
    public Array<Card> getFirstSuitCards(Match pMatch) {
        Array<Card> fCards = new Array<Card>();
        if(pMatch.firstCard != null) {
            for (Card card : cards) {
                if(pMatch.firstCard.getSuit().equals(card.getSuit())) {
                    fCards.add(card);
                }
            }
        }
        return fCards;
    }
    
    /**
     * Hand cards whose rank has tute value 0 and whose suit is not trump; empty while no
     * triumphCard is set.
     */
    public Array<Card> getNonValueCards(Match pMatch) {
        Array<Card> fCards = new Array<Card>();
        if(pMatch.triumphCard != null) {
            for (Card card : cards) {
                if(card.getRank().tute == 0) {
                    if(pMatch.triumphCard != null && !card.getSuit().equals(pMatch.triumphCard.getSuit())) {
                        fCards.add(card);
                    }
                }
            }   
        }
        return fCards;
    }

    /**
     * Hand cards of the led suit that beat the best led-suit card on the table: a higher tute
     * value wins, and when tute values tie the smaller rank number wins, so rank 4 beats rank 6 at
     * equal tute value.
     */
    public Array<Card> getFirstSuitBiggerCards(Match pMatch) {
        Array<Card> fCards = new Array<Card>();
        // Fetched before the firstCard check; when firstCard is null the loop is skipped and the
        // list stays empty.
        Card biggestBazaRank = pMatch.getFirstCardBestRank();
        LogUtil.i("biggestBazaRank: " + biggestBazaRank);
        if(pMatch.firstCard != null) {
            for (Card card : cards) {
                if (pMatch.firstCard.getSuit().equals(card.getSuit()) && card.getRank().tute > biggestBazaRank.getRank().tute) {
                    fCards.add(card);
                } else if (pMatch.firstCard.getSuit().equals(card.getSuit()) && card.getRank().tute == biggestBazaRank.getRank().tute){
                    if(card.getRank().rank < biggestBazaRank.getRank().rank) { /* In this case the smaller value wins  */
                        fCards.add(card);
                    }
                }
            }    
        }
        return fCards;
    }
    
    public Array<Card> getTriumphSuitCards(Match pMatch) {
        Array<Card> fCards = new Array<Card>();
        if(pMatch.triumphCard != null) {
            for (Card card : cards) {
                if(pMatch.triumphCard.getSuit().equals(card.getSuit())) {
                    fCards.add(card);
                }
            }   
        }
        return fCards;
    }
    
    /**
     * Hand trump cards that beat the best trump on the table by the same tute-then-rank rule; when
     * getTriumphCardBestRank returns null, every hand card of the trump suit qualifies. Empty
     * while no triumphCard is set.
     */
    public Array<Card> getTriumphSuitBiggerCards(Match pMatch) {
        Array<Card> fCards = new Array<Card>();
        if(pMatch.triumphCard != null) {
            Card biggestTriumph = pMatch.getTriumphCardBestRank();
            if(biggestTriumph != null) {
                for (Card card : cards) {
                    if (biggestTriumph.getSuit().equals(card.getSuit()) && card.getRank().tute > biggestTriumph.getRank().tute) {
                        fCards.add(card);
                    } else if (biggestTriumph.getSuit().equals(card.getSuit()) && card.getRank().tute == biggestTriumph.getRank().tute){
                        if(card.getRank().rank < biggestTriumph.getRank().rank) { /* Biggest rank has an smaller value */
                            fCards.add(card);
                        }
                    }
                }    
            } else {
                for (Card card : cards) {
                    if (pMatch.triumphCard.getSuit().equals(card.getSuit())) {
                        fCards.add(card);
                    } 
                }
            }
        }
        return fCards;
    }
    
    /**
     * Round score from bazaPoints, lastBazaPoints and cantesPoints; tourPoints is kept apart.
     */
    public int getTotalPoints() {
        return this.bazaPoints + this.lastBazaPoints + this.cantesPoints;
    }

    /**
     * Forties need the eleven and twelve of the trump suit in hand, forties not yet sung and
     * isFirstBaza true. Outside cabron, any twenty already sung rules them out first. Returns
     * false while no triumphCard is set.
     */
    public boolean hasForties(Match pMatch) {
        if(pMatch.triumphCard != null) {
            if(pMatch.isNotCabron()) {
                if(twentiesSwords || twentiesGolds || twentiesClubs || twentiesCups) {
                    return false;
                }   
            }
            boolean hasEleven = false;
            boolean hasTwelve = false;
            for (Card card : cards) {
                if (card.getSuit().equals(pMatch.triumphCard.getSuit()) && card.isEleven()) {
                    hasEleven = true;
                } else if (card.getSuit().equals(pMatch.triumphCard.getSuit()) && card.isTwelve()) {
                    hasTwelve = true;
                }
            }
            boolean firstBaza = isFirstBaza(pMatch);
            return hasEleven && hasTwelve && !forties && firstBaza;
        } else {
            return false;
        }
        
    }
    
    /**
     * True when this user or, if it has one, its partner has lastBazaWon set; without a partner
     * only its own flag counts. Cantes, tute and the trump swap all depend on this result.
     */
    public boolean isFirstBaza(Match pMatch) {
        User partner;
        partner = pMatch.getPartner(this);
        boolean ret = false;
        if(partner != null) {
            if(partner.lastBazaWon || this.lastBazaWon) {
                ret = true;
            }
        } else {
            ret = this.lastBazaWon;
        }
        // Checked last so it overrides the partner result whenever the match is single and the
        // deck is empty.
        if(pMatch.isSingle() && Deck.getInstance().cards.isEmpty()) {
            ret = false; // Avoid TUTE or Cante at the last turn on single
        }
        return ret;
    }
    
    /**
     * Tries every CardSuit, trump included, so the count runs from 0 to the number of suits.
     */
    public int countTwenties(Match pMatch) {
        int ct = 0;
        for (CardSuit suit : CardSuit.values()) {
            if(hasTwenties(pMatch, suit)) {
                ct++;
            }
        }
        return ct;
    }

    /**
     * Returns the first suit in CardSuit declaration order that can sing twenties, or null when
     * none can.
     */
    public CardSuit getFirstTwenties(Match pMatch) {
        for (CardSuit suit : CardSuit.values()) {
            if(hasTwenties(pMatch, suit)) {
                return suit;
            }
        }
        return null;
    }
    
    /**
     * A twenty in a suit needs that suit's eleven and twelve in hand, that suit's twenty flag
     * still unset and isFirstBaza true; for the trump suit it is also barred once forties are
     * sung. Returns false while no triumphCard is set.
     */
    public boolean hasTwenties(Match pMatch, CardSuit suit) {
        if(pMatch.triumphCard != null) {
            boolean hasEleven = false;
            boolean hasTwelve = false;
            for (Card card : cards) {
                if (card.getSuit().equals(suit) && card.isEleven()) {
                    hasEleven = true;
                } else if (card.getSuit().equals(suit) && card.isTwelve()) {
                    hasTwelve = true;
                }
            }
            boolean twentyAvailable = false;
            if(CardSuit.GOLDS.equals(suit) && !twentiesGolds) {
                twentyAvailable = true;
            } else if(CardSuit.CLUBS.equals(suit) && !twentiesClubs) {
                twentyAvailable = true;
            } else if(CardSuit.SWORDS.equals(suit) && !twentiesSwords) {
                twentyAvailable = true;
            } else if(CardSuit.CUPS.equals(suit) && !twentiesCups) {
                twentyAvailable = true;
            }
            boolean firstBaza = isFirstBaza(pMatch);
            boolean avoid = suit.equals(pMatch.triumphCard.getSuit()) && forties ? true : false;
            return hasEleven && hasTwelve && twentyAvailable && firstBaza && !avoid;
        } else {
            return false;
        }
    }
    
    /**
     * Tute needs all four elevens or all four twelves in hand, no cante of any kind sung yet and
     * isFirstBaza true; three elevens and two twelves give counts 3 and 2, so no tute. Returns
     * false while no triumphCard is set.
     */
    public boolean hasTute(Match pMatch) {
        if(pMatch.triumphCard != null) {
            int eleven = 0;
            int twelve = 0;
            for (Card card : cards) {
                if (card.isEleven()) {
                    eleven++;
                } else if (card.isTwelve()) {
                    twelve++;
                }
            }
            boolean firstBaza = isFirstBaza(pMatch);
            return !forties && !twentiesCups && !twentiesGolds && !twentiesSwords &&
                    !twentiesClubs && (eleven == 4 || twelve == 4) && firstBaza &&
                    !twentiesGolds && !twentiesCups && !twentiesClubs && !twentiesSwords;
        } else {
            return false;
        }
    }
    
    /**
     * Null or any other suit sets no flag.
     */
    public void setTwenty(CardSuit suit) {
        if(CardSuit.GOLDS.equals(suit)) {
            twentiesGolds = true;
        } else if(CardSuit.CLUBS.equals(suit)) {
            twentiesClubs = true;
        } else if(CardSuit.SWORDS.equals(suit)) {
            twentiesSwords = true;
        } else if(CardSuit.CUPS.equals(suit)) {
            twentiesCups = true;
        }
    }
    
    /**
     * Collections.sort is stable, so for RANKSUIT sorting by rank and then by suit leaves cards
     * grouped by suit with rank order kept inside each group.
     */
    public void orderRegularArray(Order pOrder) {
        switch (pOrder) {
            case RANKSUIT:
                Collections.sort(cards, Card.getComparator(Card.SortParameter.RANK));
                Collections.sort(cards, Card.getComparator(Card.SortParameter.SUIT));
                break;
            case RANK:
                Collections.sort(cards, Card.getComparator(Card.SortParameter.RANK));
                break;
            case SUIT:
                Collections.sort(cards, Card.getComparator(Card.SortParameter.SUIT));
                break;
        }
    }
    
    /**
     * First hand card of rank SEVEN in the trump suit, or null; getTriumphTwo does the same for
     * TWO.
     */
    public Card getTriumphSeven(Match pMatch) {
        if(pMatch.triumphCard != null) {
            for (Card card : cards) {
                if(CardRank.SEVEN.equals(card.rank) && pMatch.triumphCard.getSuit().equals(card.getSuit())) {
                    return card;
                }
            }   
        }
        return null;
    }

    public Card getTriumphTwo(Match pMatch) {
        if(pMatch.triumphCard != null) {
            for (Card card : cards) {
                if(CardRank.TWO.equals(card.rank) && pMatch.triumphCard.getSuit().equals(card.getSuit())) {
                    return card;
                }
            }   
        }
        return null;
    }

    /** Swap the trump card for the trump 7 (figure, 1 or 3 shown) or the trump 2 (4 to 7 shown), once a baza is won */
    public boolean canSwapTriumph(Match pMatch) {
        // Besides the rule above, the swap is refused in cabron and pairs matches, after one swap
        // has set changedPinta, and while isFirstBaza is false.
        Card card = pMatch.triumphCard;
        return !pMatch.isCabron() && !pMatch.isPairs() && !changedPinta && isFirstBaza(pMatch) && card != null
                && ((card.isSevenChangable() && getTriumphSeven(pMatch) != null) || (card.isTwoChangable() && getTriumphTwo(pMatch) != null));
    }

    /**
     * Picks the weakest card: lowest tute value, and on a tie the bigger rank number; null for an
     * empty array. The ArrayList overload further down works the same way.
     */
    public Card getLowestCard(Array<Card> cards) {
        Card lowestCard = null;
        for (Card card : cards) {
            if(lowestCard == null || card.getRank().tute < lowestCard.getRank().tute) {
                lowestCard = card;
            } else if (card.getRank().tute == lowestCard.getRank().tute){
                if(card.getRank().rank > lowestCard.getRank().rank) { /* The weaker card has the bigger rank */
                    lowestCard = card;
                }
            }
        }
        return lowestCard;
    }

    /**
     * Same rule as getLowestCard but skips trump-suit cards, so it returns null when every card is
     * trump or the list is empty.
     */
    public Card getNonTriumphLowestCard(ArrayList<Card> cards, CardSuit triumphSuit) {
        Card lowestCard = null;
        
        for (Card card : cards) {
            if(!triumphSuit.equals(card.getSuit())) {
                if(lowestCard == null || card.getRank().tute < lowestCard.getRank().tute) {
                    lowestCard = card;
                } else if (card.getRank().tute == lowestCard.getRank().tute){
                    if(card.getRank().rank > lowestCard.getRank().rank) { /* The weaker card has the bigger rank */
                        lowestCard = card;
                    }
                }    
            }
        }
        return lowestCard;
    }
    
    
    /**
     * Picks the strongest card: highest tute value, and on a tie the smaller rank number; null for
     * an empty array.
     */
    public Card getHighestCard(Array<Card> cards) {
        Card highestCard = null;
        for (Card card : cards) {
            if(highestCard == null || card.getRank().tute > highestCard.getRank().tute) {
                highestCard = card;
            } else if (card.getRank().tute == highestCard.getRank().tute){
                if(card.getRank().rank < highestCard.getRank().rank) { /* The stronger card has the smaller rank */
                    highestCard = card;
                }
            }
        }
        return highestCard;
    }

    public Card getLowestCard(ArrayList<Card> cards) {
        Card lowestCard = null;
        for (Card card : cards) {
            if(lowestCard == null || card.getRank().tute < lowestCard.getRank().tute) {
                lowestCard = card;
            } else if (card.getRank().tute == lowestCard.getRank().tute){
                if(card.getRank().rank > lowestCard.getRank().rank) { /* The weaker card has the bigger rank */
                    lowestCard = card;
                }
            }
        }
        return lowestCard;
    }

    /**
     * Unlike isHuman, a null profile gives false instead of failing, and the bot flag is ignored.
     */
    public boolean isRealUser() {
        return profile != null && !profile.emailId.contains("cpu@tutefree.com");
    }
}
