package com.lordalin.tute.screens;

import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.DragListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.lordalin.tute.enums.CardSuit;
import com.lordalin.tute.model.Card;
import com.lordalin.tute.model.Deck;
import com.lordalin.tute.model.GameState;
import com.lordalin.tute.model.Match;
import com.lordalin.tute.model.User;
import com.lordalin.tute.screens.modals.NotificationsBar;
import com.lordalin.tute.ui.ScoreLabel;
import com.lordalin.tute.ui.SpineActor;
import com.lordalin.tute.utils.LogUtil;
import com.lordalin.tute.utils.Tools;
import java.util.ArrayList;

public class GameplayScreen extends BaseScreen implements InputProcessor
{

    // scene2d stuff
    private Stage mStage;
    private Image mTriumphCardImage;
    private ScoreLabel mLabelDeck;
    private Image mDeck;
    private Group GROUP_TABLE;


    private TextureAtlas.AtlasRegion mDorsoRegion;

    private NotificationsBar mNotificationsBar;

    private Match mMatch;
    private boolean mDisableAllCantes;

    // variable to hold multiple players with original positions, used to moves players on multiplayer and accordingly
    private ArrayList<User> mOriginalUsers = new ArrayList<>();
    private int mMovingTurn;
    private boolean mThrowing;
    private int mRemainingTime;

    public ArrayList<Image> tableImageCards;

    private int CARDS_WIDTH;
    private int CARDS_HEIGHT;

    private Group GROUP_USER_CARDS;
    private Group GROUP_OPPONENT_CARDS;
    private Group GROUP_AVATARS;
    private GameState mGameState;

    private ClickListener mDoubleClick;
    private ClickListener mClickTriumphCardListener;
    private DragListener mDragCardListener;

    private void updateCantes()
    {
        final User user = mMatch.getUser();

        boolean fortiesEnabled = false;

        if (user.hasForties(mMatch) && mMatch.isUserTurn() && !mDisableAllCantes && !user.cantesNoLongerAvailable) {
            if (!mMatch.isCabron()) {
                fortiesEnabled = true;
                user.hadATalk = true;
            }
        }

        ImageButton but;
        Group group;
        if (!fortiesEnabled && user.hasTwenties(mMatch, CardSuit.CLUBS) && mMatch.isUserTurn() && !mDisableAllCantes && !user.cantesNoLongerAvailable) {
            if (!mMatch.isCabron()) {
                group = (Group) GROUP_TABLE.findActor("groupclubs");
                group.addAction(Actions.alpha(1));

                but = (ImageButton) GROUP_TABLE.findActor("buttonclubs");
                but.setTouchable(Touchable.enabled);
                user.hadATalk = true;
            } else {
                group = (Group) GROUP_TABLE.findActor("groupclubs");
                group.addAction(Actions.alpha(0.5f));

                but = (ImageButton) GROUP_TABLE.findActor("buttonclubs");
                but.setTouchable(Touchable.disabled);
            }
        } else {
            group = (Group) GROUP_TABLE.findActor("groupclubs");
            group.addAction(Actions.alpha(0.5f));

            but = (ImageButton) GROUP_TABLE.findActor("buttonclubs");
            but.setTouchable(Touchable.disabled);
        }

        if (!fortiesEnabled && user.hasTwenties(mMatch, CardSuit.GOLDS) && mMatch.isUserTurn() && !mDisableAllCantes && !user.cantesNoLongerAvailable) {
            if (!mMatch.isCabron()) {
                group = (Group) GROUP_TABLE.findActor("groupgolds");
                group.addAction(Actions.alpha(1));

                but = (ImageButton) GROUP_TABLE.findActor("buttongolds");
                but.setTouchable(Touchable.enabled);
                user.hadATalk = true;
            } else {
                group = (Group) GROUP_TABLE.findActor("groupgolds");
                group.addAction(Actions.alpha(0.5f));

                but = (ImageButton) GROUP_TABLE.findActor("buttongolds");
                but.setTouchable(Touchable.disabled);
            }
        } else {
            group = (Group) GROUP_TABLE.findActor("groupgolds");
            group.addAction(Actions.alpha(0.5f));

            but = (ImageButton) GROUP_TABLE.findActor("buttongolds");
            but.setTouchable(Touchable.disabled);
        }

        if (!fortiesEnabled && user.hasTwenties(mMatch, CardSuit.SWORDS) && mMatch.isUserTurn() && !mDisableAllCantes && !user.cantesNoLongerAvailable) {
            if (!mMatch.isCabron()) {
                group = (Group) GROUP_TABLE.findActor("groupswords");
                group.addAction(Actions.alpha(1));

                but = (ImageButton) GROUP_TABLE.findActor("buttonswords");
                but.setTouchable(Touchable.enabled);
                user.hadATalk = true;
            } else {
                group = (Group) GROUP_TABLE.findActor("groupswords");
                group.addAction(Actions.alpha(0.5f));

                but = (ImageButton) GROUP_TABLE.findActor("buttonswords");
                but.setTouchable(Touchable.disabled);
            }
        } else {
            group = (Group) GROUP_TABLE.findActor("groupswords");
            group.addAction(Actions.alpha(0.5f));

            but = (ImageButton) GROUP_TABLE.findActor("buttonswords");
            but.setTouchable(Touchable.disabled);
        }

        if (!fortiesEnabled && user.hasTwenties(mMatch, CardSuit.CUPS) && mMatch.isUserTurn() && !mDisableAllCantes && !user.cantesNoLongerAvailable) {
            if (!mMatch.isCabron()) {
                group = (Group) GROUP_TABLE.findActor("groupcups");
                group.addAction(Actions.alpha(1));

                but = (ImageButton) GROUP_TABLE.findActor("buttoncups");
                but.setTouchable(Touchable.enabled);
                user.hadATalk = true;
            } else {
                group = (Group) GROUP_TABLE.findActor("groupcups");
                group.addAction(Actions.alpha(0.5f));

                but = (ImageButton) GROUP_TABLE.findActor("buttoncups");
                but.setTouchable(Touchable.disabled);
            }
        } else {
            group = (Group) GROUP_TABLE.findActor("groupcups");
            group.addAction(Actions.alpha(0.5f));

            but = (ImageButton) GROUP_TABLE.findActor("buttoncups");
            but.setTouchable(Touchable.disabled);
        }

        if (user.hasTute(mMatch) && mMatch.isUserTurn() && mMatch.withTute && !mDisableAllCantes && !user.cantesNoLongerAvailable) {
            if (!mMatch.isCabron()) {
                group = (Group) GROUP_TABLE.findActor("groupTute");
                group.addAction(Actions.alpha(1));

                but = (ImageButton) GROUP_TABLE.findActor("buttonTute");
                but.setTouchable(Touchable.enabled);
            } else {
                group = (Group) GROUP_TABLE.findActor("groupTute");
                group.addAction(Actions.alpha(0.5f));

                but = (ImageButton) GROUP_TABLE.findActor("buttonTute");
                but.setTouchable(Touchable.disabled);
            }
        } else {
            group = (Group) GROUP_TABLE.findActor("groupTute");
            group.addAction(Actions.alpha(0.5f));

            but = (ImageButton) GROUP_TABLE.findActor("buttonTute");
            but.setTouchable(Touchable.disabled);
        }

        if (fortiesEnabled) {
            String suit = mMatch.triumphCard.getSuit().toString().toLowerCase();

            group = (Group) GROUP_TABLE.findActor("group" + suit);
            group.addAction(Actions.alpha(1));

            but = (ImageButton) GROUP_TABLE.findActor("button" + suit);
            but.setTouchable(Touchable.enabled);
        }
    }

    private void logCards()
    {
        for(User u : mMatch.users) {
            LogUtil.i("Cards user  " + u.profile.emailId);

            String c = "";
            for (Card card : u.cards) {
                c += card + ",";
            }
            LogUtil.i(c);
        }

        Deck.getInstance().log();
    }

    private void initTurns()
    {
        LogUtil.i("\n\n -----  initTurns() ----- \n\n");
        mMatch.baza.clear();
        tableImageCards.clear();

        // Reset throwing state...
        mThrowing = false;

        mMatch.setHandUser();

        if (mMatch.isUserTurn()) {
            mDeck.setTouchable(Touchable.enabled);
        } else {
            mDeck.setTouchable(Touchable.disabled);
            playOpponent();
        }

        updateAvatars();

        updateTimers();

        LogUtil.i("HAND USER: " + mMatch.handUser);
        LogUtil.i("CURRENT TURN: " + mMatch.currentTurn);

        updateCantes();
    }

    private void changeTurns()
    {
        LogUtil.i("\n\n****** changeTurns() ******\n");
        mMatch.changeTurns();

        // Re-enable cantes...
        mDisableAllCantes = false;
        updateCantes();

        // Reset throwing state...
        mThrowing = false;

        if (mMatch.isUserTurn()) {
            mDeck.setTouchable(Touchable.enabled);
            doSaveGame();
            alphaCards();
        } else {
            mDeck.setTouchable(Touchable.disabled);
        }

        updateAvatars();

        updateTimers();

        LogUtil.i("CURREN TURN: " + mMatch.currentTurn);
    }

    private void turnOffTimers()
    {
        // getting avatars
        SpineActor userOne = (SpineActor)GROUP_AVATARS.findActor("timerUser");
        SpineActor userTwo = (SpineActor)GROUP_AVATARS.findActor("timerOppOne");
        SpineActor userThree = (SpineActor)GROUP_AVATARS.findActor("timerOppTwo");
        SpineActor userFour = (SpineActor)GROUP_AVATARS.findActor("timerOppThree");

        Label timerUserOne = (Label) GROUP_AVATARS.findActor("labelTimeUser0");
        Label timerUserTwo = (Label) GROUP_AVATARS.findActor("labelTimeUser1");
        Label timerUserThree = (Label) GROUP_AVATARS.findActor("labelTimeUser2");
        Label timerUserFour = (Label) GROUP_AVATARS.findActor("labelTimeUser3");

        // set avatars non visibles
        userOne.setVisible(false);
        userTwo.setVisible(false);
        userThree.setVisible(false);
        userFour.setVisible(false);

        // set invisibles
        timerUserOne.setVisible(false);
        timerUserTwo.setVisible(false);
        timerUserThree.setVisible(false);
        timerUserFour.setVisible(false);
    }


    // update timmers for the avatar to know who need to play
    private void updateTimers()
    {
        LogUtil.i("updateTimers()");
        mRemainingTime = 30;

        // getting avatars
        SpineActor userOne = (SpineActor)GROUP_AVATARS.findActor("timerUser");
        SpineActor userTwo = (SpineActor)GROUP_AVATARS.findActor("timerOppOne");
        SpineActor userThree = (SpineActor)GROUP_AVATARS.findActor("timerOppTwo");
        SpineActor userFour = (SpineActor)GROUP_AVATARS.findActor("timerOppThree");

        Label timerUserOne = (Label) GROUP_AVATARS.findActor("labelTimeUser0");
        Label timerUserTwo = (Label) GROUP_AVATARS.findActor("labelTimeUser1");
        Label timerUserThree = (Label) GROUP_AVATARS.findActor("labelTimeUser2");
        Label timerUserFour = (Label) GROUP_AVATARS.findActor("labelTimeUser3");

        int pos = mMatch.getUserPosition(mMatch.getCurrentUser());
        switch (pos) {
            case 0:
                userOne.setVisible(true);
                userOne.setPause(false);

                if (Tools.isMultiplayer(mMatch.mode))
                {
                    userOne.setTimeScale(18.038f / mRemainingTime);
                    userOne.setAnimation("animation", false);

                    timerUserOne.setVisible(true);
                    timerUserTwo.setVisible(false);
                    timerUserThree.setVisible(false);
                    timerUserFour.setVisible(false);

                }
                userTwo.setVisible(false);
                userThree.setVisible(false);
                userFour.setVisible(false);
                break;
            case 1:
                userOne.setVisible(false);
                if (mMatch.isSingle()) {
                    userTwo.setVisible(false);
                    userThree.setVisible(true);
                    userThree.setPause(false);

                    if (Tools.isMultiplayer(mMatch.mode)) {
                        userThree.setTimeScale(18.038f / mRemainingTime);
                        userThree.setAnimation("animation", false);
                        timerUserOne.setVisible(false);
                        timerUserTwo.setVisible(false);
                        timerUserThree.setVisible(true);
                        timerUserFour.setVisible(false);
                    }
                } else {
                    userTwo.setVisible(true);
                    userTwo.setPause(false);

                    if (Tools.isMultiplayer(mMatch.mode)) {
                        userTwo.setTimeScale(18.038f / mRemainingTime);
                        userTwo.setAnimation("animation", false);
                        timerUserOne.setVisible(false);
                        timerUserTwo.setVisible(true);
                        timerUserThree.setVisible(false);
                        timerUserFour.setVisible(false);
                    }
                    userThree.setVisible(false);
                }

                userFour.setVisible(false);
                break;
            case 2:
                userOne.setVisible(false);
                userTwo.setVisible(false);
                userThree.setVisible(true);
                userThree.setPause(false);

                if (Tools.isMultiplayer(mMatch.mode))
                {
                    userThree.setTimeScale(18.038f / mRemainingTime);
                    userThree.setAnimation("animation", false);

                    timerUserOne.setVisible(false);
                    timerUserTwo.setVisible(false);
                    timerUserThree.setVisible(true);
                    timerUserFour.setVisible(false);

                }

                userFour.setVisible(false);
                break;
            case 3:
                userOne.setVisible(false);
                userTwo.setVisible(false);
                userThree.setVisible(false);
                userFour.setVisible(true);
                userFour.setPause(false);

                if (Tools.isMultiplayer(mMatch.mode))
                {
                    userFour.setTimeScale(18.038f / mRemainingTime);
                    userFour.setAnimation("animation", false);

                    timerUserOne.setVisible(false);
                    timerUserTwo.setVisible(false);
                    timerUserThree.setVisible(false);
                    timerUserFour.setVisible(true);

                }

                break;
        }
    }
    private void updateViewTimer()
    {
        LogUtil.i("mRemainingTime: " + mRemainingTime);

        int pos = mMatch.getUserPosition(mMatch.getCurrentUser());
        Label timerUser = (Label) GROUP_AVATARS.findActor("labelTimeUser" + pos);

        timerUser.setText(String.valueOf(mRemainingTime));
    }

    private void updateViewPoints()
    {
        Label lblUser = (Label) GROUP_AVATARS.findActor("labelPtsUser");
        Label lblOppOne = (Label) GROUP_AVATARS.findActor("labelPtsOppOne");
        Label lblOppTwo = (Label) GROUP_AVATARS.findActor("labelPtsOppTwo");
        Label lblOppThree = (Label) GROUP_AVATARS.findActor("labelPtsOppThree");

        int roundsUser, roundsUserOne, roundsUserTwo  = 0;

        // getting rounds won

        if (mMatch.isCabron())
        {
            roundsUser = mMatch.getUser().roundsLost;
        }else {
            roundsUser = mMatch.getUser().roundsWon;
        }

        if (mMatch.isCabron())
        {
            roundsUserOne = mMatch.getUser(1).roundsLost;
        }else {
            roundsUserOne = mMatch.getUser(1).roundsWon;
        }

        if (mMatch.isPairs() || mMatch.isThreesome()) {
            if (mMatch.isCabron())
            {
                roundsUserTwo = mMatch.getUser(2).roundsLost;
            }else {
                roundsUserTwo = mMatch.getUser(2).roundsWon;
            }

        }

        lblUser.setText(roundsUser + " / " + mMatch.totalRounds);

        //if is pairs...
        if (mMatch.isPairs()) {
            lblOppOne.setText(roundsUserOne + " / " + mMatch.totalRounds);
            lblOppTwo.setText(roundsUser + " / " + mMatch.totalRounds);
            lblOppThree.setText(roundsUserOne + " / " + mMatch.totalRounds);
        } else if (mMatch.isThreesome()) {
            lblOppOne.setText(roundsUserOne + " / " + mMatch.totalRounds);
            lblOppTwo.setText(roundsUserTwo + " / " + mMatch.totalRounds);
        } else {
            lblOppTwo.setText(roundsUserOne + " / " + mMatch.totalRounds);
        }


    }

    private void dealCards()
    {
        float speed = 0.5f;
        int cardPos = 0;

        setupInitialTurn();

        LogUtil.i("USER TURN: " + mMatch.currentTurn);

        // turn on the timmer for the player willing to play
        updateTimers();

        // Deal cards...
        int i = mMatch.getUserPosition(mMatch.getUser());
        LogUtil.i("User position: " + i);
        int cant = mMatch.users.size();
        for (int j = 0; j < cant; j++) {
            User user = mMatch.users.get(i);
            int userPos = i;
            for (Card card : user.cards) {

                Image imageCard = new Image(new TextureRegion(card.region));
                imageCard.setName(card.toString());
                imageCard.setUserObject(card);

                if (userPos > 0) {
                    imageCard.setDrawable(new TextureRegionDrawable(mDorsoRegion));
                    if (userPos == 1) {
                        if (mMatch.isSingle()) {
                            imageCard.setPosition(mStage.getWidth() / 2, mStage.getHeight() + CARDS_HEIGHT);
                        } else {
                            imageCard.setPosition(mStage.getWidth() + CARDS_WIDTH, mStage.getHeight() / 2);
                        }
                    } else if (userPos == 2) {
                        imageCard.setPosition(mStage.getWidth() / 2, mStage.getHeight() + CARDS_HEIGHT);
                    } else {
                        imageCard.setPosition( - CARDS_WIDTH, mStage.getHeight() / 2);
                    }
                    imageCard.setScale(0.6f);

                    GROUP_OPPONENT_CARDS.addActor(imageCard);

                    if ((mMatch.isSingle() && userPos == 1) || userPos == 2 || userPos == 3) {
                        imageCard.toBack();
                    }
                } else {
                    imageCard.addListener(mDragCardListener);
                    imageCard.addListener(mDoubleClick);

                    imageCard.setPosition(mStage.getWidth() / 2, - CARDS_HEIGHT);
                    GROUP_USER_CARDS.addActor(imageCard);
                }

                setCardData(user, imageCard, cardPos, userPos, speed);

                cardPos++;
            }

            cardPos = 0;

            userPos++;
            i++;
            if (i == cant) {
                i = 0;
            }
        }

        // Now that cards have been dealt, activate the logic/action

        Action end = Actions.run(new Runnable() {
            @Override
            public void run() {
                if (mMatch.isUserTurn()) {
                    alphaCards();
                } else {
                    if (mGameState == null) {     // continue game...
                        playOpponent();
                    }
                }
            }
        });
        mStage.addAction(Actions.sequence(Actions.delay(speed), end));

        if (mGameState != null) {
            updateBaza();
        }
    }

    private void setupInitialTurn()
    {
        mThrowing = false;

        if (Tools.isMultiplayer(mMatch.mode)) {
            if (mMatch.handWinner == null) {
                // First hand: the host (first original user) starts...
                User userHost = mOriginalUsers.get(0);
                mMatch.currentTurn = mMatch.getUserPosition(userHost);
            } else {
                LogUtil.i("MOVING TURN: " + mMovingTurn);
                // Updating moving user...
                User userTurn = mOriginalUsers.get(mMovingTurn);
                mMatch.currentTurn = mMatch.getUserPosition(userTurn);
            }
        } else {
            if (mMatch.handWinner == null) {
                LogUtil.i("FIRST DEAL!");
                doSaveGame();
            }

            mMatch.currentTurn = mMovingTurn;
        }
    }

    // Spins the deck counter down by the given cant of cards
    protected void updateDeckTotal(final int cant)
    {
        LogUtil.i("------updateDeckTotal: " + cant);
        mLabelDeck.spin(Deck.getInstance().cards.size(), Deck.getInstance().cards.size() - cant);
    }

    private void createTriumphCard()
    {
        if (mTriumphCardImage != null) {
            mTriumphCardImage.remove();
        }

        Image tableExtra = (Image) GROUP_TABLE.findActor("tableExtra");

        mTriumphCardImage = new Image(new TextureRegion(mMatch.triumphCard.region));
        mTriumphCardImage.setName("trimph_card");
        mTriumphCardImage.setPosition(tableExtra.getX() - (CARDS_WIDTH / 2) * 0.45f + Tools.getScreenPixels(8.0f), tableExtra.getY() + Tools.getScreenPixels(13.0f));
        mTriumphCardImage.setUserObject(mMatch.triumphCard);
        mTriumphCardImage.setScale(0.45f);
        mTriumphCardImage.setVisible(true);

        mTriumphCardImage.setColor(new Color(1, 1, 1, 0));

        if (mMatch.isPairs() || mMatch.isCabron()) {
            mTriumphCardImage.addAction(Actions.alpha(0.7f, 1));
        } else if (mMatch.isSingle() || mMatch.isNotCabron()) {
            mTriumphCardImage.addAction(Actions.alpha(1, 1));

            // Listener to be able to change pinta card...
            mTriumphCardImage.addListener(mClickTriumphCardListener);
        }

        GROUP_TABLE.addActor(mTriumphCardImage);

        // Puts in front the deck to make the spin playable...
        mDeck.toFront();
        mLabelDeck.toFront();

        Label myLabel;

        Label labelGolds = (Label) GROUP_TABLE.findActor("labelgolds");
        labelGolds.setText(Tools.getString("the_twenties"));

        Label labelcups = (Label) GROUP_TABLE.findActor("labelcups");
        labelcups.setText(Tools.getString("the_twenties"));

        Label labelclubs = (Label) GROUP_TABLE.findActor("labelclubs");
        labelclubs.setText(Tools.getString("the_twenties"));

        Label labelswords = (Label) GROUP_TABLE.findActor("labelswords");
        labelswords.setText(Tools.getString("the_twenties"));

        // The triumph suit shows forties instead of twenties
        myLabel = (Label) GROUP_TABLE.findActor("label" + mMatch.triumphCard.getSuit().toString().toLowerCase());
        myLabel.setText(Tools.getString("the_forties"));
    }

    protected void changeTriumphCard(User user, boolean send)
    {
        LogUtil.i("changeTriumphCard");
        if (!mMatch.isCabron() && !mMatch.isPairs()) {
            if (!user.isFirstBaza(mMatch)) {
                LogUtil.i("No first baza won yet...");
                mNotificationsBar.show(Tools.getString("cant_change_pinta_baza"), false, true);
            } else if (user.changedPinta) {
                LogUtil.i("Already changed pinta here...");
                mNotificationsBar.show(Tools.getString("cant_change_pinta_same_time"), false, true);
            } else {
                Card seven = user.getTriumphSeven(mMatch);
                Card two = user.getTriumphTwo(mMatch);

                if (mMatch.triumphCard.isSevenChangable() && seven == null) {
                    mNotificationsBar.show(Tools.getString("cant_change_pinta_no_seven", mMatch.triumphCard.getSuit().text), false, true);
                } else if (mMatch.triumphCard.isTwoChangable() && two == null) {
                    mNotificationsBar.show(Tools.getString("cant_change_pinta_no_two", mMatch.triumphCard.getSuit().text), false, true);
                } else {
                    Card card = (Card) mTriumphCardImage.getUserObject();
                    if (card.isSevenChangable() && seven != null) {
                        doChangeTriumphCard(user, seven, send);
                    } else if (card.isTwoChangable() && two != null) {
                        doChangeTriumphCard(user, two, send);
                    }
                }
            }
        }
    }
}
