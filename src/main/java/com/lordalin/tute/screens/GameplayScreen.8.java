package com.lordalin.tute.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.DragListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.lordalin.tute.enums.ConnectionType;
import com.lordalin.tute.enums.MessageType;
import com.lordalin.tute.enums.TuteAction;
import com.lordalin.tute.model.Card;
import com.lordalin.tute.model.Deck;
import com.lordalin.tute.model.GameState;
import com.lordalin.tute.model.Match;
import com.lordalin.tute.model.User;
import com.lordalin.tute.model.WebData;
import com.lordalin.tute.screens.modals.IngameModal;
import com.lordalin.tute.screens.modals.NotificationsBar;
import com.lordalin.tute.screens.modals.WaitingModal;
import com.lordalin.tute.utils.AssetsHandler;
import com.lordalin.tute.utils.JSONUtils;
import com.lordalin.tute.utils.LogUtil;
import com.lordalin.tute.utils.SoundsPlayer;
import com.lordalin.tute.utils.Tools;
import java.util.ArrayList;
import java.util.Queue;

public class GameplayScreen extends BaseScreen implements InputProcessor {

    private int                    mRemainingTime;                 // count time related
    private int                    mDisconnectedTime;              // count disconnected time related
    public Queue<WebData>          mSendMessagesQueue;             // all messages that we should send
    private Stage                  mStage;                         // controls all UI
    private TextureAtlas.AtlasRegion mDorsoRegion;                 // card back image
    private int                    mAutomaticMoves;
    private DragListener           mDragCardListener;
    private Image                  mTriumphCardImage;              // triumph card image on the table
    private boolean                mPickingCardsWinner;
    private boolean                mPickingUp;                     // animation of picking up cards in progress
    private boolean                mWaitingCards;                  // animation of distributing cards in progress
    private boolean                mThrowing;                      // animation of throwing a card to the table
    private ClickListener          mDoubleClick;                   // double click listener for the user's cards
    private Match                  mMatch;                         // contains all the information about the match, users, current round, cards...
    private boolean                mDoingAutomaticMove;
    private ArrayList<User>        mOriginalUsers = new ArrayList<>();

    /* UI GROUPS */
    private int CARDS_HEIGHT;
    private Group GROUP_USER_CARDS;
    private Group GROUP_OPPONENT_CARDS;
    private Group GROUP_AVATARS;
    private Group GROUP_TABLE;

    /* UI MODALS */
    private IngameModal      mIngameModal;
    private NotificationsBar mNotificationsBar;
    private WaitingModal     mDisconnectedOppModal;

    private void doChangeTriumphCard(final User user, final Card pCard, boolean send) {
        showBubble(getBubbleGroup(Tools.getString("pinta_change"), user), 3.0F);
        playSound(user.profile.gender.toLowerCase() + "_pinta");
        user.changedPinta = true;
        final boolean isUser = mMatch.isYou(user);
        user.cards.add(mMatch.triumphCard);
        LogUtil.i("Added TRIUMPH " + mMatch.triumphCard + " TO USER '" + user + "'s CARDS");
        Image imageCard = new Image(new TextureRegion(mMatch.triumphCard.region));
        if (!isUser) {
            imageCard.setDrawable(new TextureRegionDrawable(new TextureRegion(mDorsoRegion)));
        }
        if (Tools.isMultiplayer(mMatch.mode) && send) {
            WebData webData = JSONUtils.getObject(MessageType.GAME, TuteAction.SWAP_TRIUMPH.toString());
            webData.data = pCard.getSuit() + "_" + pCard.getRank();
            if (user.bot) {
                webData.bot = "true";
            }
            mSendMessagesQueue.add(webData);
        }
        imageCard.setPosition(GROUP_TABLE.getX() + mTriumphCardImage.getX(), GROUP_TABLE.getY() + mTriumphCardImage.getY());
        imageCard.setName(mMatch.triumphCard.toString());
        imageCard.setScale(0.45F);
        Deck.getInstance().cards.remove((Card) mTriumphCardImage.getUserObject());
        mTriumphCardImage.setVisible(false);
        float x;
        float y;
        float rotation;
        float scale;
        if (isUser) {
            x = setXDataFirstPosition(7);
            y = setYDataFirstPosition(7);
            rotation = getCardRotation(x);
            scale = 1.0F;
        } else {
            x = setXDataThirdPosition(7);
            y = setYDataThirdPosition(7);
            rotation = getOppCardRotationThird(x);
            scale = 0.6F;
        }
        Action move = Actions.moveTo(x, y, 0.5F);
        Action parallel = Actions.parallel(move, Actions.scaleTo(scale, scale, 0.5F), Actions.rotateTo(rotation, 0.5F));
        imageCard.setUserObject(mMatch.triumphCard);
        Action end = Actions.run(new Runnable() {
            @Override
            public void run() {
                postOrderCards();
                doThrowToTriumph(user, pCard);
            }
        });
        imageCard.addAction(Actions.sequence(parallel, end));
        if (isUser) {
            GROUP_USER_CARDS.addActor(imageCard);
            imageCard.addListener(mDragCardListener);
            imageCard.addListener(mDoubleClick);
        } else {
            GROUP_OPPONENT_CARDS.addActor(imageCard);
        }
    }

    private void doThrowToTriumph(final User user, final Card pCard) {
        final Image thrownCard;
        if (mMatch.isYou(user)) {
            thrownCard = (Image)GROUP_USER_CARDS.findActor(pCard.toString());
        }else{
            thrownCard = (Image)GROUP_OPPONENT_CARDS.findActor(pCard.toString());
        }
        Action move = Actions.moveTo(GROUP_TABLE.getX() + mTriumphCardImage.getX(), GROUP_TABLE.getY() + mTriumphCardImage.getY() , 0.5F);
        Action end = Actions.run(new Runnable() {
            @Override
            public void run() {
                mThrowing = false;
                mDoingAutomaticMove = false;
                if (!mMatch.isUserTurn()) {
                    float scale = 0.35F;
                    flipThrownCard(thrownCard, 0, scale);
                }else{
                    mTriumphCardImage.setVisible(true);
                }
                GROUP_OPPONENT_CARDS.removeActor(thrownCard);
                GROUP_USER_CARDS.removeActor(thrownCard);
                LogUtil.i("Throw to triumph finished: " + String.valueOf(pCard));
                mMatch.triumphCard = pCard;
                mTriumphCardImage.setDrawable(new TextureRegionDrawable(pCard.region));
                mTriumphCardImage.setUserObject(mMatch.triumphCard);
                user.cards.remove(pCard);
                Deck.getInstance().cards.add(pCard);
                LogUtil.i("********* CAMBIO DE PINTA **********");
                Deck.getInstance().log();
                postOrderCards();
                if (!mMatch.getCurrentUser().isHuman() && mMatch.iAmHost) {
                    playOpponent();
                }

            }
        });
        Action parallel = Actions.parallel(move, Actions.rotateTo(0, 0.4F), Actions.scaleTo(0.45F, 0.45F, 0.4F));
        thrownCard.addAction(Actions.sequence(parallel, end));
    }

    private void updateAvatars() {

    }

    // counts the time for the current turn
    protected void processTimer() {
        if (!mWaitingCards && !mPickingCardsWinner && !mPickingUp && !mIngameModal.isShowing() && !mDisconnectedOppModal.isShowing()
                && !mMatch.opponentAbandoned) {
            int pos = mMatch.getUserPosition(mMatch.getCurrentUser());
            if (mMatch.isSingle() && pos == 1) {
                pos++;
            }
            Label labelTimer = (Label)GROUP_AVATARS.findActor("labelTimeUser" + pos);
            if (mRemainingTime > 0) {
                labelTimer.setText(String.valueOf(mRemainingTime));
                if ((mRemainingTime == 5 || mRemainingTime == 1 || mRemainingTime == 2 || mRemainingTime == 3 || mRemainingTime == 4) &&
                        mMatch.isUserTurn()) {
                    SoundsPlayer.getInstance().playSound("beep");
                }
            } else {
                if (mRemainingTime == 0) {
                    labelTimer.setText(String.valueOf(mRemainingTime));
                }
                timeOver();
            }
            mRemainingTime--;
        }
    }

    // method called ONLY when the time for a turn is over
    private void timeOver() {
        LogUtil.i("TIME OVER!!!");
        boolean hasConnection = Tools.hasInternetConnection();
        LogUtil.i("Time is over: " + mRemainingTime);
        if (mRemainingTime == 0 && hasConnection && mMatch.isUserTurn()) {
            LogUtil.i("Turn time is over. Automatic move.");
            doAutomaticMove();
        } else if (mRemainingTime < 0 && mRemainingTime > -6) {
            LogUtil.i("Ignore  timeOver() for the first 5 secs");
        } else {
            mNotificationsBar.toFront();
            if (mRemainingTime < -7 && mRemainingTime > -20) {
                int time = Math.abs(-20 - mRemainingTime);
                String message;
                if (hasConnection && mDisconnectedTime <= 10) {
                    message = Tools.getString("opponent_signal_lost", mMatch.getCurrentUser().profile.getFirstName(), time);
                } else {
                    message = Tools.getString("user_signal_lost", time);
                }
                if (mNotificationsBar.isShowing()) {
                    mNotificationsBar.updateText(message);
                } else {
                    mNotificationsBar.fixedShow(message);
                }
            }
            if (mRemainingTime == -20) {
                if (hasConnection) {
                    LogUtil.i("User " + mMatch.getCurrentUser() + " has disconnected. Force him to be bot.");
                    doHosts(mMatch.getCurrentUser());
                } else {
                    LogUtil.i("Disconnected time was >10. YOU LOST!");
                    mMatch.opponentAbandoned = false;
                    mMatch.userAbandoned = true;
                    mMatch.userDisconnected = true;
                    updateLosingRanking();
                    showEndOfMatch();
                }
            }
        }
    }

    private void doHosts(User user) {
        user.bot = true;
        if (mMatch.iAmHost) {
            doBotAction(user, false);
        } else {
            boolean isDisconnectedUserHost = isUserHost(user);
            if (isDisconnectedUserHost) {
                LogUtil.i("Disconnected user IS HOST");
            }
            User nextHost = getNextHost();
            LogUtil.i("NEXT HOST: " +nextHost);
            if (isDisconnectedUserHost && nextHost.equals(mMatch.getUser())) {
                LogUtil.i("User " + user + " has disconnected. I AM NOT HOST, BUT I AM NEXT HOST. CARGARSE LA PATRIA AL HOMBRO.");
                WebData webData = JSONUtils.getObject(MessageType.CONNECTION, ConnectionType.HOST.toString());
                webData.player = nextHost.profile.emailId;
                mSendMessagesQueue.add(webData);
                nextHost.host = true;
                mMatch.iAmHost = true;
                doBotAction(user, false);
            } else {
                LogUtil.i("DISCONNECTED USER IS NOT THE HOST, AND I AM NEITHER NEXT. JUST WAIT.");
            }
        }
    }

    private void sendEndedMatchMessage() {

    }

    private void doBotAction(final User user, boolean abandon) {
        LogUtil.remark("doBotAction");
        WebData webData = JSONUtils.getObject(MessageType.CONNECTION, ConnectionType.BOT.toString());
        webData.player = user.profile.emailId;
        sendMessage(webData, getOpponentKeys());
        if (!abandon) {
            Gdx.app.postRunnable(new Runnable() {
                @Override
                public void run() {
                    Action end = Actions.run(new Runnable() {
                        @Override
                        public void run() {
                            LogUtil.i("WARINING MESSAGE");
                            mNotificationsBar.show(Tools.getString("user_is_bot", user.profile.getFirstName()), false, true);
                            updateUserToBot(user);
                            Gdx.app.postRunnable(new Runnable() {
                                @Override
                                public void run() {
                                    playOpponent();
                                }
                            });
                        }
                    });
                    mStage.addAction(Actions.sequence(Actions.delay(3), end));
                }
            });
        }
    }

    private void updateUserToBot(User user) {
        LogUtil.i("updateUserToBot: " + user);
        int p = mMatch.getUserPosition(user);
        LogUtil.i("p: " + p);
        if (mMatch.isSingle()) {
            p++;
        }
        Image image = (Image)GROUP_AVATARS.findActor("avatar_opp_" + p);
        LogUtil.i("image: " + image);
        if (image == null) {
            LogUtil.i("Could not find avatar for position: " + p);
        }else{
            image.setDrawable(new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("avatar_bot")));
        }
    }

    private boolean isUserHost(User currentUser) {
        return currentUser.equals(getHost());
    }

    private User getHost() {
        for (User user : mOriginalUsers) {
            if (user.host) {
                LogUtil.i("HOST USER IS: " + user);
                return user;
            }
        }
        return null;
    }

    public User getNextHost() {
        int i =0;
        LogUtil.i("mOriginalUsers: " + mOriginalUsers);
        for (User user : mOriginalUsers) {
            if (user.host) {
                break;
            }
            i++;
        }
        LogUtil.i("host pos: " + i);
        i++;
        if (mOriginalUsers.size() == i) {
            i = getFirstRealUserPos();
            LogUtil.i("getFirstRealUserPos: " + i);
        }
        User user = mOriginalUsers.get(i);
        if (user.bot) {
            for (User u : mOriginalUsers) {
                u.host = false;
            }
            user.host = true;
            LogUtil.i("Next user " +user.profile.emailId + " is a bot. Cant be host... moving to next one");
            user = getNextHost();
        }else{
            user.host = true;
        }
        return user;
    }

    private int getFirstRealUserPos() {
        int i = 0;
        for (User u : mOriginalUsers) {
            if (!u.bot) {
                return i;
            }
            i++;
        }
        return 1;
    }

    // Automatically throws a card when user doesn't throw a card in
    // turn time
    private void doAutomaticMove() {
        LogUtil.i("doAutomaticMove()");
        if (!mThrowing && !mPickingUp && !mPickingCardsWinner) {
            if (!mSendMessagesQueue.isEmpty()) {
                LogUtil.i("User clicked before automatic move. Ignore  doAutomaticMove()");
            } else {
                LogUtil.i("QUEUE: " + mSendMessagesQueue);
                if (mMatch.getAliveUsers() > 1) {
                    mAutomaticMoves++;
                }
                LogUtil.i("Automatic moves:" + mAutomaticMoves);
                if (mAutomaticMoves == 4) {
                    LogUtil.i("SHOWING WARNING FOR AUTOMATIC MOVE");
                    mNotificationsBar.toFront();
                    mNotificationsBar.show(Tools.getString("automatic_responses_warning"), false, true);
                }
                if (mAutomaticMoves == 5 && mMatch.isSingle()) {
                    sendAbandonMessages();
                    mMatch.userAbandoned = true;
                    showEndOfMatch();
                } else {
                    mDoingAutomaticMove = true;
                LogUtil.i("About to execute automatic...");
                User user = mMatch.getUser();
                    Card c = user.cards.get(user.cards.size() - 1);
                Image image = (Image) GROUP_USER_CARDS.findActor(c.toString());
                doThrowAction(user, image, true);
                }
                }
            }
        }

    public void doSaveGame() {
        if (Tools.isRegional(mMatch.mode) && !mMatch.isShortMatch() && !mIngameModal.isShowing()) {
            LogUtil.i("******* doSaveGame() ********");
            GameState gameState = new GameState();
            ArrayList<ArrayList<String>> cards = new ArrayList<>();
            for (User user : mMatch.users) {
                cards.add(user.getStringCards());
            }
            gameState.cardsUsers = cards;
            ArrayList<ArrayList<String>> picked = new ArrayList<>();
            for (User user : mMatch.users) {
                picked.add(user.getPickedStringCards());
            }
            gameState.cardsPicked = picked;
            if (mMatch.triumphCard != null) {
                gameState.triumphCard = mMatch.triumphCard.toString();
            }
            ArrayList<Integer> rounds = new ArrayList<>();
            ArrayList<Integer> roundsLost = new ArrayList<>();
            for (User user : mMatch.users) {
                rounds.add(user.roundsWon);
                roundsLost.add(user.roundsLost);
            }
            gameState.roundsUsers = rounds;
            gameState.roundsLost = roundsLost;
            ArrayList<Integer> ids = new ArrayList<>();
            ArrayList<Boolean> bazasWon = new ArrayList<>();
            ArrayList<Integer> cantes = new ArrayList<>();
            ArrayList<Boolean> cantesNoLonger = new ArrayList<>();
            for (User user : mMatch.users) {
                ids.add(user.id);
                cantes.add(user.cantesPoints);
                bazasWon.add(user.oneBazaWon);
                cantesNoLonger.add(user.cantesNoLongerAvailable);
            }
            gameState.userIds = ids;
            gameState.cantesUsers = cantes;
            gameState.oneBazaWon = bazasWon;
            gameState.cantesNoLongerAvailable = cantesNoLonger;
            gameState.region = mMatch.region.toString();
            gameState.tute = mMatch.withTute;
            gameState.totalRounds = mMatch.totalRounds;
            gameState.cabrero = mMatch.cabrero;
            gameState.baza = mMatch.getBazaString();
            Tools.addSavedGame(gameState);
            LogUtil.i("**** GAME SAVED ****");
        }
    }

    // Recalculates the new card position to the correct one
    private void setCardData(User user, Image imageCard, int pos, int userPos, float speed) {
        float initX = -1;
        float finalY = -1;
        float rotation = 0;
        if (mMatch.isPairs() || mMatch.isThreesome()) {
            switch (userPos) {
                case 0:
                    initX = setXDataFirstPosition(pos);
                    finalY = setYDataFirstPosition(pos);
                    rotation = getCardRotation(initX);
                    break;
                case 1:
                    initX = setXDataSecondPosition(pos);
                    finalY = setYDataSecondPosition(pos);
                    rotation = getOppCardRotationSecond(initX);
                    break;
                case 2:
                    initX = setXDataThirdPosition(pos);
                    finalY = setYDataThirdPosition(pos);
                    rotation = getOppCardRotationThird(initX);
                    break;
                case 3:
                    initX = setXDataFourthPosition(pos);
                    finalY = setYDataFourthPosition(pos);
                    rotation = getOppCardRotationFourth(initX);
                    break;
            }
        }else{
            switch (userPos) {
                case 0:
                    initX = setXDataFirstPosition(pos);
                    finalY = setYDataFirstPosition(pos);
                    rotation = getCardRotation(initX);
                    break;
                case 1:
                    initX = setXDataThirdPosition(pos);
                    finalY = setYDataThirdPosition(pos);
                    rotation = getOppCardRotationThird(initX);
                    break;
            }
        }
        imageCard.addAction(Actions.parallel(Actions.moveTo(initX, finalY, speed), Actions.rotateTo(rotation, speed)));
    }

    private float setYDataFirstPosition(int pos) {
        float initY = - Tools.getScreenPixels(210);
        float initY2 = - Tools.getScreenPixels(70);
        float finalY = 0;
        switch (pos) {
            case 0:
                finalY =  initY + Tools.getScreenPixels(36);
                break;
            case 1:
                finalY =  initY + Tools.getScreenPixels(58);
                break;
            case 2:
                finalY =  initY + Tools.getScreenPixels(35) * pos;
                if (Tools.isMedDensity()) {
                }
                break;
            case 3:
                finalY =  initY + Tools.getScreenPixels(27) * pos;
                break;
            case 4:
                finalY = initY2 - Tools.getScreenPixels(54) * (pos - 3);
                break;
            case 5:
                finalY = initY2 - Tools.getScreenPixels(27) * (pos - 3);
                break;
            case 6:
                if (mMatch.getUser().cards.size() > 10) {
                    finalY = initY2 - Tools.getScreenPixels(16) * (pos - 3);
                }else{
                    finalY = initY2 - Tools.getScreenPixels(18) * (pos - 3);
                }
                break;
            case 7:
                if (mMatch.getUser().cards.size() > 10) {
                    finalY = initY2 - Tools.getScreenPixels(12) * (pos - 3);
                }else{
                    finalY = initY2 - Tools.getScreenPixels(15) * (pos - 3);
                }
                break;
            case 8:
                if (mMatch.getUser().cards.size() > 10) {
                    finalY = initY2 - Tools.getScreenPixels(10) * (pos - 3);
                }else{
                    finalY = initY2 - Tools.getScreenPixels(14) * (pos - 3);
                }
                break;
            case 9:
                if (mMatch.getUser().cards.size() > 10) {
                    finalY = initY2 - Tools.getScreenPixels(9) * (pos - 3);
                }else{
                    finalY = initY2 - Tools.getScreenPixels(13) * (pos - 3);
                }
                break;
            case 10:
                finalY = initY2 - Tools.getScreenPixels(9) * (pos - 3);
                break;
            case 11:
                finalY = initY2 - Tools.getScreenPixels(9) * (pos - 3);
                break;
            case 12:
                finalY = initY2 - Tools.getScreenPixels(10) * (pos - 3);
                break;
        }
        return finalY;
    }

    private float setYDataSecondPosition(int pos) {
        float initY = mStage.getHeight() / 2 - CARDS_HEIGHT/2 + Tools.getScreenPixels(50) + Tools.getScreenPixels(50) * pos;
        if (mMatch.getUser(1).cards.size() < 2) {
            initY += Tools.getScreenPixels(140);
        } else if (mMatch.getUser(1).cards.size() < 6) {
            initY += Tools.getScreenPixels(100);
        }
        return initY;
    }

}
