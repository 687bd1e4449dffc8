/*
 * Keeps the shared pool of undealt cards for a match behind a lazily created static instance.
 * loadDeck fills the pool with one card per suit and rank, leaving out twos in cabron matches, and
 * shuffles it. dealCards then moves cards from the pool into each user's hand, either at random,
 * from a saved GameState, or from the comma-separated list in Cache.cards. Lookups search by rank
 * and suit and build a new card when nothing matches, and the hardcoded methods replace a hand or
 * table list with fixed cards. clear drops both the pool and the instance, so the next getInstance
 * starts from an empty deck.
 */
package com.lordalin.tute.model;

import com.badlogic.gdx.math.MathUtils;
import com.lordalin.tute.enums.CardRank;
import com.lordalin.tute.enums.CardSuit;
import com.lordalin.tute.utils.AssetsHandler;
import com.lordalin.tute.utils.Cache;
import com.lordalin.tute.utils.LogUtil;
import com.lordalin.tute.utils.Tools;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

public class Deck{


    /**
     * Singleton slot filled by getInstance and reset to null by clear.
     */
    public static Deck instance;

        /**
         * Undealt cards; dealing, parsing and removeCards take cards out of it, so its size is the
         * number still available to draw.
         */
        public List<Card> cards = new ArrayList<Card>();

        /**
         * Nulls the list as well as the instance, so this object must not be used afterwards;
         * callers go back through getInstance, which builds a new deck with an empty list.
         */
        public void clear(){
            cards = null;
            instance = null;
        }

        public static Deck getInstance() {
            if(instance==null){
                instance = new Deck();
            }
            return instance;
        }

        public void loadDeck(Match pMatch) {
            // Emptying first lets loadDeck run again for a new round without doubling the pool.
            if(!cards.isEmpty()){
                cards.clear();
            }
            for(CardSuit cs: CardSuit.values()){
                for(CardRank cr:CardRank.values()){
                    // A TWO is added only when the match is not cabron, so a cabron pool holds no
                    // twos at all.
                    if(!CardRank.TWO.equals(cr) || !pMatch.isCabron()){
                        Card c = getCard(cs, cr);
                        cards.add(c);
                    }
                }
            }
            shuffleList(cards);
            LogUtil.i("Deck size on loadDeck: "+cards.size());
        }

        /**
         * Shuffles the elements in the list.
         * @param list the list of elements to shuffle
         */
        public void shuffleList(List<Card> list){
            int nElements = list.size();    //initialize the loop variables
            Random random = new Random();
            random.nextInt();

            // Fisher-Yates swap: position i trades with a random index in [i, n-1], so each
            // position is final after its step; with 3 cards, i=0 draws from 0..2, i=1 from 1..2
            // and i=2 can only swap with itself.
            for (int i=0; i<nElements; i++) {
                int change = i + random.nextInt( nElements - i );   //randomly pick a index for swapping
                swap( list, i, change );
            }
        }


        private void swap(List<Card> list, int i, int change) {
            Card helper = list.get(i);
            list.set(i, list.get(change));
            list.set(change, helper);
        }

        /**
         * Attaches the atlas region named card-<lower-case suit>-<rank value>, so a suit printing
         * as GOLDS with rank value 7 looks up card-golds-7. The new card is not added to the pool.
         */
        public Card getCard(CardSuit pSuit,CardRank pRank){
            Card c = new Card(pSuit,pRank);
            c.region = AssetsHandler.getInstance().findRegion("card-"+c.getSuit().toString().toLowerCase()+"-"+c.getRank().value);
            return c;
        }

        /**
         * Returns the pool's own instance when rank and suit match, so a caller can then remove it
         * from cards; otherwise returns a new card that belongs to no list.
         */
        public Card findDeckCard(CardSuit pSuit, CardRank pRank){
            for(Card c: cards){
                if(pRank.equals(c.rank)){
                    if(pSuit.equals(c.suit)){
                        return c;
                    }
                }
            }
            Card c = getCard(pSuit, pRank);
            return c;
        }

        /**
         * Searches in a fixed order, the pool, then each hand in match.users order, then
         * match.baza, and returns the first card with the same rank and suit. Only when all of
         * them miss does it log the pool and build a new card with its region, which is not added
         * to any list.
         */
        public Card findCard(CardSuit pSuit, CardRank pRank,Match match){
            for(Card c: cards){
                if(pRank.equals(c.rank)){
                    if(pSuit.equals(c.suit)){
                        return c;
                    }
                }
            }

            for (User user:match.users) {
                for(Card c: user.cards){
                    if(pRank.equals(c.rank)){
                        if(pSuit.equals(c.suit)){
                            return c;
                        }
                    }
                }
            }
            for(Card c: match.baza){
                if(pRank.equals(c.rank)){
                    if(pSuit.equals(c.suit)){
                        return c;
                    }
                }
            }
            LogUtil.i(pRank+" of "+ pSuit+" could not be found in deck.");
            LogUtil.i("------ Deck is: --------");
            LogUtil.i(cards);
            LogUtil.i("CREATING CARD NOW...");
            Card card = new Card(pSuit, pRank);
            initCard(card);
            return card;
        }

        public void logCards(Match match) {
            // The total adds exactly these four lists: the pool, the hands of getUser and
            // getCurrentUser, and the baza.
            int totalCards = cards.size() + match.getUser().cards.size() + match.getCurrentUser().cards.size() + match.baza.size();
            LogUtil.i("***************************");
            LogUtil.i("TOTAL CARDS IN THE GAME ARE: " + totalCards);
            LogUtil.i("Deck: " +cards);
            LogUtil.i("User: " +match.getUser().cards);
            LogUtil.i("Opp: " +match.getCurrentUser().cards);
            LogUtil.i("Table: " +match.baza);
        }

        public void log(){
            LogUtil.i("Deck: " +this.cards);
        }

        public void dealCards(Match pMatch){
            // A valid Cache.cards string takes priority over saved games and random dealing, and
            // in that branch ignoreSaved is left unchanged.
            if(Tools.isValidString(Cache.cards)){
                LogUtil.i("HARDCODING CARDS FOR USER: "+Cache.cards);
                getInstance().parseCards(pMatch);
            }else{
                GameState game = GameState.obtain();
                // Restoring needs all three: ignoreSaved still false, a game returned by
                // GameState.obtain and a mode accepted by Tools.isRegional.
                if(!pMatch.ignoreSaved && game != null && Tools.isRegional(pMatch.mode)){
                      int i=0;
                      // The saved lists are read by user position, so match.users has to be in the
                      // same order as the saved cardsUsers, roundsUsers and roundsLost lists.
                      for(User user:pMatch.users){
                          user.parseCardsFromStrings(game.cardsUsers.get(i),pMatch);
                          user.roundsWon=game.roundsUsers.get(i);
                          user.roundsLost=game.roundsLost.get(i);
                          i++;
                      }
                }else{
                    for(User u:pMatch.users){
                        dealCardsToUser(u, pMatch);
                    }
                }
                // Set after either branch so later deals in the same match draw random hands
                // instead of restoring the save again.
                pMatch.ignoreSaved = true;
                LogUtil.i("Deck size after dealing: "+cards.size());
            }
        }

        private void dealCardsToUser(User pUser, Match pMatch) {
            // Each user receives handCardsSize cards, drawn one at a time from the shrinking pool.
            int max = pMatch.handCardsSize();
            for(int i=0; i<max; i++){
                Card c = getRandomCard(pUser, pMatch);
                pUser.cards.add(c);
            }
        }

        public  Card getRandomCard(User pUser, Match pMatch){
            // MathUtils.random(n) returns an int from 0 to n inclusive, so random(size-1) can pick
            // any pool slot; removing the card means it is dealt only once.
            int noRnd = MathUtils.random(cards.size()-1);
            Card c = cards.remove(noRnd);
            return c;
        }

        /**
         * Builds a fixed ten-card hand with regions and swaps it in for the user's hand; the pool
         * is left as it is.
         */
        public  void getHardcodedCardsUser1(User user){
            Card card1 = new Card(CardSuit.SWORDS,CardRank.TWELVE);
            initCard(card1);
            Card card2 = new Card(CardSuit.SWORDS,CardRank.ELEVEN);
            initCard(card2);
            Card card3 = new Card(CardSuit.GOLDS,CardRank.ONE);
            initCard(card3);
            Card card4 = new Card(CardSuit.GOLDS,CardRank.TWO);
            initCard(card4);
            Card card5 = new Card(CardSuit.GOLDS,CardRank.THREE);
            initCard(card5);
            Card card6 = new Card(CardSuit.CLUBS,CardRank.ONE);
            initCard(card6);
            Card card7 = new Card(CardSuit.CLUBS,CardRank.TWO);
            initCard(card7);
            Card card8 = new Card(CardSuit.CLUBS,CardRank.THREE);
            initCard(card8);
            Card card9 = new Card(CardSuit.SWORDS,CardRank.ONE);
            initCard(card9);
            Card card10 = new Card(CardSuit.CUPS,CardRank.ONE);
            initCard(card10);


            ArrayList<Card> cards1 = new ArrayList<Card>();
            cards1.add(card1);
            cards1.add(card2);
            cards1.add(card3);
            cards1.add(card4);
            cards1.add(card5);
            cards1.add(card6);
            cards1.add(card7);
            cards1.add(card8);
            cards1.add(card9);
            cards1.add(card10);
            // The hand object itself is replaced, so any other reference to the old list keeps the
            // old cards.
            user.cards=null;
            user.cards=cards1;
        }


        /**
         * Same pattern as getHardcodedCardsUser1 with a different fixed ten-card hand.
         */
        public  void getHardcodedCardsUser(User user){

            Card card1 = new Card(CardSuit.SWORDS,CardRank.FOUR);
            initCard(card1);
            Card card2 = new Card(CardSuit.CLUBS,CardRank.FOUR);
            initCard(card2);
            Card card3 = new Card(CardSuit.CUPS,CardRank.TWELVE);
            initCard(card3);
            Card card4 = new Card(CardSuit.CUPS,CardRank.ELEVEN);
            initCard(card4);
            Card card5 = new Card(CardSuit.CLUBS,CardRank.TWELVE);
            initCard(card5);
            Card card6 = new Card(CardSuit.CLUBS,CardRank.ELEVEN);
            initCard(card6);
            Card card7 = new Card(CardSuit.CLUBS,CardRank.FIVE);
            initCard(card7);
            Card card8 = new Card(CardSuit.CLUBS,CardRank.SIX);
            initCard(card8);
            Card card9 = new Card(CardSuit.CUPS,CardRank.TWO);
            initCard(card9);
            Card card10 = new Card(CardSuit.CUPS,CardRank.THREE);
            initCard(card10);

            ArrayList<Card> cards1 = new ArrayList<Card>();
            cards1.add(card1);
            cards1.add(card2);
            cards1.add(card3);
            cards1.add(card4);
            cards1.add(card5);
            cards1.add(card6);
            cards1.add(card7);
            cards1.add(card8);
            cards1.add(card9);
            cards1.add(card10);
            user.cards=null;
            user.cards=cards1;
        }

        /**
         * Another fixed ten-card hand, built and swapped in the same way.
         */
        public  void getHardcodedCardsUser2(User user){

            Card card1 = new Card(CardSuit.SWORDS,CardRank.TWO);
            initCard(card1);
            Card card2 = new Card(CardSuit.SWORDS,CardRank.THREE);
            initCard(card2);
            Card card3 = new Card(CardSuit.SWORDS,CardRank.FIVE);
            initCard(card3);
            Card card4 = new Card(CardSuit.SWORDS,CardRank.SIX);
            initCard(card4);
            Card card5 = new Card(CardSuit.SWORDS,CardRank.SEVEN);
            initCard(card5);
            Card card6 = new Card(CardSuit.CLUBS,CardRank.SEVEN);
            initCard(card6);
            Card card7 = new Card(CardSuit.CLUBS,CardRank.TEN);
            initCard(card7);
            Card card8 = new Card(CardSuit.GOLDS,CardRank.FOUR);
            initCard(card8);
            Card card9 = new Card(CardSuit.CUPS,CardRank.FOUR);
            initCard(card9);
            Card card10 = new Card(CardSuit.CUPS,CardRank.FIVE);
            initCard(card10);

            ArrayList<Card> cards1 = new ArrayList<Card>();
            cards1.add(card1);
            cards1.add(card2);
            cards1.add(card3);
            cards1.add(card4);
            cards1.add(card5);
            cards1.add(card6);
            cards1.add(card7);
            cards1.add(card8);
            cards1.add(card9);
            cards1.add(card10);
            user.cards=null;
            user.cards=cards1;
        }


        /**
         * Another fixed ten-card hand, built and swapped in the same way.
         */
        public  void getHardcodedCardsUser3(User user){

            Card card1 = new Card(CardSuit.GOLDS,CardRank.TWELVE);
            initCard(card1);
            Card card2 = new Card(CardSuit.GOLDS,CardRank.ELEVEN);
            initCard(card2);
            Card card3 = new Card(CardSuit.SWORDS,CardRank.TEN);
            initCard(card3);
            Card card4 = new Card(CardSuit.GOLDS,CardRank.FIVE);
            initCard(card4);
            Card card5 = new Card(CardSuit.GOLDS,CardRank.SIX);
            initCard(card5);
            Card card6 = new Card(CardSuit.GOLDS,CardRank.SEVEN);
            initCard(card6);
            Card card7 = new Card(CardSuit.GOLDS,CardRank.TEN);
            initCard(card7);
            Card card8 = new Card(CardSuit.CUPS,CardRank.SIX);
            initCard(card8);
            Card card9 = new Card(CardSuit.CUPS,CardRank.SEVEN);
            initCard(card9);
            Card card10 = new Card(CardSuit.CUPS,CardRank.TEN);
            initCard(card10);

            ArrayList<Card> cards1 = new ArrayList<Card>();
            cards1.add(card1);
            cards1.add(card2);
            cards1.add(card3);
            cards1.add(card4);
            cards1.add(card5);
            cards1.add(card6);
            cards1.add(card7);
            cards1.add(card8);
            cards1.add(card9);
            cards1.add(card10);
            user.cards=null;
            user.cards=cards1;

        }


        /**
         * Fixed eight-card hand, the same size parseCards gives each user in a two-user match.
         */
        public  void getHardcodedCardsSingleUser(User user){

            Card card1 = new Card(CardSuit.GOLDS,CardRank.FOUR);
                    initCard(card1);
            Card card2 = new Card(CardSuit.CLUBS,CardRank.TEN);
            initCard(card2);
            Card card3 = new Card(CardSuit.GOLDS,CardRank.TWELVE);
            initCard(card3);
            Card card4 = new Card(CardSuit.GOLDS,CardRank.ELEVEN);
            initCard(card4);
            Card card5 = new Card(CardSuit.CLUBS,CardRank.TWELVE);
            initCard(card5);
            Card card6 = new Card(CardSuit.CLUBS,CardRank.ELEVEN);
            initCard(card6);
            Card card7 = new Card(CardSuit.CLUBS,CardRank.FIVE);
            initCard(card7);
            Card card8 = new Card(CardSuit.SWORDS,CardRank.ONE);
            initCard(card8);

            ArrayList<Card> cards1 = new ArrayList<Card>();
            cards1.add(card1);
            cards1.add(card2);
            cards1.add(card3);
            cards1.add(card4);
            cards1.add(card5);
            cards1.add(card6);
            cards1.add(card7);
            cards1.add(card8);

            user.cards=null;
            user.cards=cards1;

        }


        /**
         * Fixed eight-card hand for the other side, built and swapped in the same way.
         */
        public  void getHardcodedCardsSingleOpponent(User user){

            Card card1 = new Card(CardSuit.SWORDS,CardRank.FOUR);
            initCard(card1);
            Card card2 = new Card(CardSuit.CLUBS,CardRank.FOUR);
            initCard(card2);
            Card card3 = new Card(CardSuit.CUPS,CardRank.TWELVE);
            initCard(card3);
            Card card4 = new Card(CardSuit.CUPS,CardRank.ELEVEN);
            initCard(card4);
            Card card5 = new Card(CardSuit.SWORDS,CardRank.TWELVE);
            initCard(card5);
            Card card6 = new Card(CardSuit.SWORDS,CardRank.ELEVEN);
            initCard(card6);
            Card card7 = new Card(CardSuit.SWORDS,CardRank.TWO);
            initCard(card7);
            Card card8 = new Card(CardSuit.CLUBS,CardRank.ONE);
            initCard(card8);

            ArrayList<Card> cards1 = new ArrayList<Card>();
            cards1.add(card1);
            cards1.add(card2);
            cards1.add(card3);
            cards1.add(card4);
            cards1.add(card5);
            cards1.add(card6);
            cards1.add(card7);
            cards1.add(card8);

            user.cards=null;
            user.cards=cards1;

        }


        /**
         * Clears the caller's table list and fills it with four fixed cards, then removes equal
         * cards from the pool; since remove relies on Card.equals, the pool's own instances with
         * those rank and suit pairs are the ones that disappear.
         */
        public  void getHardcodedCardsTable(ArrayList<Card> tableCards){

        	tableCards.clear();

            Card card1 = new Card(CardSuit.GOLDS,CardRank.ONE);
            initCard(card1);
            Card card2 = new Card(CardSuit.SWORDS,CardRank.TEN);
            initCard(card2);
            Card card3 = new Card(CardSuit.CLUBS,CardRank.ONE);
            initCard(card3);
            Card card4 = new Card(CardSuit.CUPS,CardRank.FIVE);
            initCard(card4);

            tableCards.add(card1);
            tableCards.add(card2);
            tableCards.add(card3);
            tableCards.add(card4);

            cards.remove(card1);
            cards.remove(card2);
            cards.remove(card3);
            cards.remove(card4);

        }

        /**
         * Reads Cache.cards as comma-separated SUIT_RANK tokens whose two parts must match the
         * enum constant names, and deals them in blocks: the first block to getUser(), the next to
         * getUser(1), and so on.
         */
        public  void parseCards(Match pMatch){
            try {
                ArrayList<Card> parsedCards = new ArrayList<Card>();
                String[] ss = Cache.cards.split(",");

                LogUtil.i("parseCards()");
                String[] values;
                // Two users take 8 tokens each: 0-7 and 8-15.
                if(pMatch.users.size() == 2){
                    User user1 = pMatch.getUser();
                    for(int i=0;i<8; i++){
                        values = ss[i].split("_");
                        // findDeckCard returns the pool instance when present, so the remove below
                        // takes that card out of the pool; a card already gone from the pool comes
                        // back as a new copy and the remove finds nothing.
                        Card c = findDeckCard(CardSuit.valueOf(values[0]), CardRank.valueOf(values[1]));
                        parsedCards.add(c);
                        cards.remove(c);
                        user1.cards.add(c);
                    }

                    User user2 = pMatch.getUser(1);
                    for(int i=8;i<16; i++){
                        values = ss[i].split("_");
                        Card c = findDeckCard(CardSuit.valueOf(values[0]), CardRank.valueOf(values[1]));
                        parsedCards.add(c);
                        cards.remove(c);
                        user2.cards.add(c);
                    }
                } else if(pMatch.users.size() == 3){
                    // Three users take 12 tokens each in cabron matches and 13 otherwise; with 12,
                    // user one gets tokens 0-11, user two 12-23 and user three 24-35.
                    int ca;
                    if(pMatch.isCabron()){
                        ca  =12;
                    }else{
                        ca = 13;
                    }

                    User user1 = pMatch.getUser();
                    for(int i=0;i<ca; i++){
                        values = ss[i].split("_");
                        Card c = findDeckCard(CardSuit.valueOf(values[0]), CardRank.valueOf(values[1]));
                        parsedCards.add(c);
                        cards.remove(c);
                        user1.cards.add(c);
                    }

                    User user2 = pMatch.getUser(1);
                    for(int i=ca;i<(ca*2); i++){
                        values = ss[i].split("_");
                        Card c = findDeckCard(CardSuit.valueOf(values[0]), CardRank.valueOf(values[1]));
                        parsedCards.add(c);
                        cards.remove(c);
                        user2.cards.add(c);
                    }

                    User user3 = pMatch.getUser(2);
                    for(int i=(ca*2);i<(ca*3); i++){
                        values = ss[i].split("_");
                        Card c = findDeckCard(CardSuit.valueOf(values[0]), CardRank.valueOf(values[1]));
                        parsedCards.add(c);
                        cards.remove(c);
                        user3.cards.add(c);
                    }
                }else if(pMatch.users.size() == 4){
                    // Four users take 10 tokens each, 40 in all; any user count other than 2, 3 or
                    // 4 deals nothing.
                    User user1 = pMatch.getUser();
                    for(int i=0;i<10; i++){
                        values = ss[i].split("_");
                        Card c = findDeckCard(CardSuit.valueOf(values[0]), CardRank.valueOf(values[1]));
                        parsedCards.add(c);
                        cards.remove(c);
                        user1.cards.add(c);
                    }

                    User user2 = pMatch.getUser(1);
                    for(int i=10;i<20; i++){
                        values = ss[i].split("_");
                        Card c = findDeckCard(CardSuit.valueOf(values[0]), CardRank.valueOf(values[1]));
                        parsedCards.add(c);
                        cards.remove(c);
                        user2.cards.add(c);
                    }

                    User user3 = pMatch.getUser(2);
                    for(int i=20;i<30; i++){
                        values = ss[i].split("_");
                        Card c = findDeckCard(CardSuit.valueOf(values[0]), CardRank.valueOf(values[1]));
                        parsedCards.add(c);
                        cards.remove(c);
                        user3.cards.add(c);
                    }

                    User user4 = pMatch.getUser(3);
                    for(int i=30;i<40; i++){
                        values = ss[i].split("_");
                        Card c = findDeckCard(CardSuit.valueOf(values[0]), CardRank.valueOf(values[1]));
                        parsedCards.add(c);
                        cards.remove(c);
                        user4.cards.add(c);
                    }
                }
            } catch (Exception e) {
                // A short string, an unknown enum name or a token without an underscore ends
                // parsing here; hands filled before the failure keep the cards already added.
                LogUtil.i("Could not parse cards, cards string cache is: "+ Cache.cards);
                LogUtil.e(e);
            }
        }


    /**
     * Same region lookup as getCard, for cards built outside this class.
     */
    public void initCard(Card c) {
        c.region = AssetsHandler.getInstance().findRegion("card-"+c.getSuit().toString().toLowerCase()+"-"+c.getRank().value);
    }

    /**
     * Only empties each hand; the cards are not put back into the pool, which loadDeck refills.
     */
    public void returnCards(ArrayList<User> users) {
            for(User user:users){
                user.cards.clear();
            }
        }

        /**
         * Takes out of the pool every card equal by rank and suit to one held by any listed user.
         */
        public void removeCards(ArrayList<User> users) {
            for(User user:users){
                for(Card card: user.cards){
                    cards.remove(card);
                }
            }
        }

        /**
         * Same draw as the dealing overload: a random index from 0 to size-1, removed from the
         * pool.
         */
        public  Card getRandomCard(){
            int noRnd = MathUtils.random(cards.size()-1);
            Card c = cards.remove(noRnd);
            return c;
        }

        /**
         * Index of the first pool card equal to pCard; returns 0 both when that card is first and
         * when none matches.
         */
        public int getIndexCard(Card pCard) {
            int i=0;
            for(Card c:cards){
                if(pCard.equals(c)){
                    return i;
                }
                i++;
            }
            return 0;
        }


}
