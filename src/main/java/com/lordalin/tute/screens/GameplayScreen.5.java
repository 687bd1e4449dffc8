package com.lordalin.tute.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.lordalin.tute.enums.CardRank;
import com.lordalin.tute.enums.CardSuit;
import com.lordalin.tute.enums.ConnectionType;
import com.lordalin.tute.enums.MessageType;
import com.lordalin.tute.enums.TuteAction;
import com.lordalin.tute.model.Card;
import com.lordalin.tute.model.Deck;
import com.lordalin.tute.model.GameState;
import com.lordalin.tute.model.Match;
import com.lordalin.tute.model.User;
import com.lordalin.tute.model.WebData;
import com.lordalin.tute.screens.modals.GenericModal;
import com.lordalin.tute.screens.modals.IngameModal;
import com.lordalin.tute.screens.modals.NotificationsBar;
import com.lordalin.tute.screens.modals.UserInfoModal;
import com.lordalin.tute.screens.modals.WaitingModal;
import com.lordalin.tute.ui.RectActor;
import com.lordalin.tute.ui.ScoreLabel;
import com.lordalin.tute.utils.Callback;
import com.lordalin.tute.utils.JSONUtils;
import com.lordalin.tute.utils.LogUtil;
import com.lordalin.tute.utils.RankingUtils;
import com.lordalin.tute.utils.ScreenManager;
import com.lordalin.tute.utils.SoundsPlayer;
import com.lordalin.tute.utils.Tools;
import java.util.ArrayList;
import java.util.Queue;

public class GameplayScreen extends BaseScreen implements InputProcessor {
    private static final Color GRAY_COLOR = new Color(0.63f, 0.63f, 0.63f, 1f);

    private boolean mPickingUp;
    private boolean mAlphaing;
    private int mCardsOK;
    private boolean mFlippingCard;
    private boolean mPickingCardsWinner;
    private Image mTriumphCardImage;
    private boolean mSendingMessage;
    private boolean mThrowing;
    private int mMovingTurn;

    protected boolean mRematchCancelled;
    private ArrayList<User> mOriginalUsers = new ArrayList<User>();
    private int mAutomaticMoves;
    private boolean mDoingAutomaticMove;

    private Stage mStage;
    public ArrayList<Image> tableImageCards;
    public Queue<WebData> mSendMessagesQueue;
    private boolean mWithAds;
    private TextureAtlas.AtlasRegion mDorsoRegion;

    private Match mMatch;
    private GameState mGameState;

    private Group GROUP_USER_CARDS;
    private Group GROUP_OPPONENT_CARDS;
    private Group GROUP_AVATARS;
    private Image mDeck;
    private ScoreLabel mLabelDeck;
    private Group GROUP_CHAT;
    private RectActor mAdActor;

    private IngameModal mIngameModal;
    private NotificationsBar mNotificationsBar;
    private GenericModal mGenericModal;
    private UserInfoModal mUserInfoModal;
    private WaitingModal mDisconnectedOppModal;

    protected void dragStopped(InputEvent event, float x, float y, float xOrig, float yOrig, boolean doubleClick) {
        if (mMatch.isRoundWinner(mMatch.getUser())) return;
        if (mPickingUp) return;
        if (mAlphaing) return;
        if (mFlippingCard) return;
        if (mThrowing) return;

        Image actor = (Image) event.getListenerActor();

        if (actor.getColor().equals(GRAY_COLOR))return;

        final Card card = (Card) actor.getUserObject();
        if (mDoingAutomaticMove) {
            actor.setDrawable(new TextureRegionDrawable(card.region));
            postOrderCards();
        } else {
            Vector3 pos = new Vector3(Gdx.input.getX(), Gdx.input.getY(), 0);
            mStage.getCamera().unproject(pos);

            mAutomaticMoves = 0;

            if (doubleClick) {
                if (mSendingMessage) {
                    actor.setDrawable(new TextureRegionDrawable(card.region));
                    postOrderCards(mMatch.getUser());
                } else {
                    doThrowAction(mMatch.getUser(), actor, true);
                }
            } else {
                if (isOverTable(actor) && mMatch.isUserTurn()) {
                    if (mSendingMessage) {
                        actor.setDrawable(new TextureRegionDrawable(card.region));
                    } else {
                        doThrowAction(mMatch.getUser(), actor, true);
                    }
                } else {
                    actor.setDrawable(new TextureRegionDrawable(card.region));
                    postOrderCards(mMatch.getUser());
                }
            }
        }
    }

    protected void newMatch() {
        mMatch.newMatch();
        mMatch.handWinner = null;   // new match, new HAND
        this.newRound();
    }

    protected void newRound() {
        for (User user : mMatch.users) {
            LogUtil.i("User '" + user + "' rounds won: " + user.roundsWon);
        }
        mCardsOK = 0;
        mMatch.newRound();
        if (mMatch.isSingle()) {
            mDeck.addAction(Actions.fadeIn(0));
            mLabelDeck.addAction(Actions.fadeIn(0));
        }

        GROUP_USER_CARDS.clear();
        GROUP_OPPONENT_CARDS.clear();

        if (mTriumphCardImage != null) {
            mTriumphCardImage.remove();
        }
        updateViewPoints();
        LogUtil.i("NEW ROUND - BAZA IS: " + mMatch.baza);
        this.deal();
    }

    private void doThrowAction(final User user, Image thrownCard, boolean send) {
        doThrowAction(user, thrownCard, send, false);
    }

    private void doThrowAction(final User user, final Image thrownCard, boolean send, final boolean init) {
        LogUtil.i("doThrowAction");
        LogUtil.i("mThrowing: "  + mThrowing);
        LogUtil.i("mUserTurn: "  + mMatch.isUserTurn());
        if (Tools.isMultiplayer(mMatch.mode) && !Tools.hasInternetConnection()) {
            return;
        }
        if (mThrowing) return;

        if (mNotificationsBar.isShowing()) {
            mNotificationsBar.close();
        }
        mThrowing = true;
        thrownCard.setTouchable(Touchable.disabled);
        final Card card = (Card) thrownCard.getUserObject();

        LogUtil.i("Throwing card user: " + user.profile.emailId);
        LogUtil.i("Thrown card is: " + thrownCard);

        if (mMatch.isYou(user)) {
            postOrderUserCardsWithoutThrown(card);
        }

        // show the card back while it is not the user's turn
        if (!mMatch.isUserTurn()) {
            thrownCard.setDrawable(new TextureRegionDrawable(mDorsoRegion));
        }


        if (mMatch.baza.isEmpty() && mMatch.triumphCard != null
                && (card.getSuit().equals(mMatch.triumphCard.getSuit())) &&
                (!mMatch.isSingle() || Deck.getInstance().cards.size() <= 0)) {

            String sound = user.profile.gender.toLowerCase() + "_arrastro";
            playSound(sound);
            showBubble(getBubbleGroup(Tools.getString("arrastro"), user), 3);
        }

        thrownCard.toFront();
        if (Tools.isMultiplayer(mMatch.mode) && send) {
            WebData webData = JSONUtils.getObject(MessageType.GAME, TuteAction.THROW_CARD.toString());
            webData.data = card.getSuit() + "_" + card.getRank();
            if (user.bot) {
                webData.bot = "true";
            }
            mSendMessagesQueue.add(webData);
        }
        this.postOrderCards();
        Action move = this.getActionThrownCardMove();
        final float rotation = getThrownCardRotation();

        Action end = Actions.run(new Runnable() {
            @Override
            public void run() {
                LogUtil.i("THROW ACTION ENDED");
                mDoingAutomaticMove = false;
                mThrowing = false;
                user.cards.remove(card);
                card.player = mMatch.currentTurn;
                if (mMatch.baza.isEmpty()) {
                    mMatch.firstCard = card;
                }
                mMatch.baza.add(card);
                tableImageCards.add(thrownCard);
                if (!mMatch.isUserTurn()) {
                    float scale = .43f;
                    flipThrownCard(thrownCard, rotation, scale);
                } else {

                    SoundsPlayer.getInstance().playSound("card_" + card.getSuit().toString().toLowerCase());
                }

                if (mMatch.getCurrentUser().isHuman()) {
                    unAlphaCards();
                }

                postOrderCards();
                LogUtil.i("Baza: " + mMatch.baza);

                if (mMatch.isLastUser()) {
                    turnOffTimers();
                    Action end = Actions.run(new Runnable() {
                        @Override
                        public void run() {
                            pickCardsWinner();
                        }
                    });
                    mStage.addAction(Actions.sequence(Actions.delay(1), end));
                } else {
                    changeTurns();
                    if (mMatch.getCurrentUser().isHuman() || init || !mMatch.iAmHost) {
                        LogUtil.i("mMatch.getCurrentUser(): " + mMatch.getCurrentUser() +", is bot: " + mMatch.getCurrentUser().bot);
                        LogUtil.i("Avoiding playOpponent, init is: " + init);

                    } else {
                        playOpponent();
                    }
                }
            }
        });
        Action parallel = Actions.parallel(move, Actions.rotateTo(rotation, .4f), Actions.scaleTo(.58f, .58f, .4f));
        LogUtil.i("THROW ACTION STARTED");
        thrownCard.addAction(Actions.sequence(parallel, end));
    }

    private float getThrownCardRotation() {
        float rotation = 0;
        if (mMatch.isPairs() || mMatch.isThreesome()) {
            switch (mMatch.currentTurn) {
                case 0:
                    rotation = 0;
                    break;
                case 1:
                    rotation = 90;
                    break;
                case 2:
                    rotation = 180;
                    break;
                case 3:
                    rotation = -90;
                    break;
            }
        } else {
            switch (mMatch.currentTurn) {
                case 0:
                    rotation = 0;
                    break;
                case 1:
                    rotation = 180;
                    break;
            }
        }
        return rotation;
    }

    protected void pickCardsWinner() {
        LogUtil.i("pickCardsWinner()");
        this.turnOffTimers();
        mPickingCardsWinner = true;
        mMatch.calculateWinner();
        mMatch.firstBazaEnded = true;
        LogUtil.i("*** HAND winner: " + mMatch.handWinner);
        for (Card card : mMatch.baza) {
            mMatch.handWinner.pickedCards.add(card);
        }
        for (User user : mOriginalUsers) {
            user.changedPinta = false;
        }
        LogUtil.i("*** tableImageCards: " + tableImageCards);
        for (Image cardImage : tableImageCards) {
            Action move = this.getActionMovePickTableCards();
            Action rotate = Actions.rotateTo(getPickedCardRotation(mMatch.handWinner), .6f);
            cardImage.addAction(Actions.parallel(rotate, move));
            cardImage.toFront();
            if (mMatch.isYou(mMatch.handWinner)) {
                GROUP_OPPONENT_CARDS.toFront();
            } else {
                GROUP_USER_CARDS.toFront();
                mGenericModal.toFront();
            }
            GROUP_AVATARS.toFront();
            GROUP_CHAT.toFront();
            mAdActor.toFront();
            mNotificationsBar.toFront();
        }

        mUserInfoModal.toFront();

        Action end = Actions.run(new Runnable() {
            @Override
            public void run() {
                mMatch.bazasPlayed++;
                mMatch.handWinner.oneBazaWon = true;
                mMatch.sumRoundPoints();
                updateViewPoints();

                mPickingCardsWinner = false;
                CardSuit suitCante = mMatch.bazaHasCante();
                LogUtil.remark("pick cards winner");
                LogUtil.i("mMatch.triumphCard: " + mMatch.triumphCard);

                if (suitCante != null) {
                    if (mMatch.triumphCard == null) {
                        mMatch.triumphCard = Deck.getInstance().getCard(suitCante, CardRank.TWELVE);
                        createTriumphCard();
                        doUpdateForties(mMatch.handWinner, false);
                    } else {
                        // +20
                        if (mMatch.isFortiesTalked()) {
                            doUpdateTwenties(mMatch.handWinner, suitCante, false);
                        }
                    }
                }

                if (mMatch.noMoreUserCards()) {
                    mMatch.sumLastBazaPoints();
                    mMatch.sumRound();
                    boolean end = mMatch.checkEndOfMatch();
                    if (end) {
                        showEndOfMatch();
                    } else {
                        showEndOfRound();
                    }
                } else {
                    if (!Deck.getInstance().cards.isEmpty() && mMatch.isSingle()) {
                        if (!Tools.isMultiplayer(mMatch.mode) ||
                                mMatch.isSimulatedMultiplayerCurrentUser(mMatch.mode)
                                        || (Tools.isMultiplayer(mMatch.mode) && mMatch.handWinner.bot) ||
                                (Tools.isMultiplayer(mMatch.mode) && mMatch.getUser().equals(mMatch.handWinner))
                                ) {

                            LogUtil.i("-------- PICKING CARDS ---------");
                            LogUtil.i("-------- PICKING CARDS ---------");
                            Action pickUserAction = Actions.run(new Runnable() {
                                @Override
                                public void run() {
                                    doPickupCard(null, mMatch.getUser(), true, true);
                                    updateCantes();
                                }
                            });

                            Action pickOppAction = Actions.run(new Runnable() {
                                @Override
                                public void run() {
                                    doPickupCard(null, mMatch.getOpponent(), false, true);
                                }
                            });

                            mStage.addAction(Actions.sequence(pickOppAction, Actions.delay(.5f),
                                    pickUserAction));
                        }
                    } else {
                        LogUtil.i("NOT PICKING UP CARDS HERE.");
                        if (!mMatch.isThreesome()) {
                            mTriumphCardImage.addAction(Actions.alpha(0.7f, 1.0f));
                        }
                        initTurns();
                    }
                }
            }
        });
        mStage.addAction(Actions.sequence(Actions.delay(.6f), end));
    }

    private float getPickedCardRotation(User handWinner) {
        float rotation;
        int userPos = mMatch.getUserPosition(handWinner);
        if (userPos == 1) rotation = 90;
        else if (userPos == 3) rotation = -90;
        else if (userPos == 2) rotation = 180;
        else rotation = 0;
        return rotation;
    }

    private void showEndOfMatch() {
        mThrowing = false;
        if (mIngameModal.isShowing()) {
            LogUtil.i("END OF MATCH was showing, ignore and exit.");
        } else {
            // resend pending messages
            for (WebData m : mSendMessagesQueue) {
                LogUtil.remark("Rending unsent message: " + m);
                sendMessage(m, getOpponentKeys());
            }
            if (mUserInfoModal.isShowing()) mUserInfoModal.close();
            if (mDisconnectedOppModal.isShowing()) mDisconnectedOppModal.close();

            LogUtil.i("END OF MATCH!");
            updateViewPoints();
            RankingUtils.updateRankings(mMatch);

            ScreenManager.getHandler().showAds(false);
            GameState.delete();
            mGameState = null;
            if (mMatch.userAbandoned || mMatch.opponentAbandoned ||
                    (mMatch.isUserMatchWinner() && Tools.isRegional(mMatch.mode)) ||
                    (Tools.isMultiplayer(mMatch.mode) && !mMatch.isSingle())) {
                mIngameModal.positiveCallback = new Callback<Object>() {
                    @Override
                    public void onCallback(final Object pCallbackValue) {
                        mIngameModal.close();
                        ScreenManager.getHandler().showAds(mWithAds);
                        exitGame();
                    }
                };
                mIngameModal.show(mMatch, Tools.getString("continue"));

            } else {
                if (mMatch.isSingle()) {
                    mIngameModal.positiveCallback = new Callback<Object>() {
                        @Override
                        public void onCallback(final Object pCallbackValue) {
                            mIngameModal.close();
                            if (mRematchCancelled) {
                                showRematchCancelled();
                            } else {
                                ScreenManager.getHandler().showAds(mWithAds);
                                newMatch();
                            }
                        }
                    };
                    mIngameModal.negativeCallback = new Callback<Object>() {
                        @Override
                        public void onCallback(final Object pCallbackValue) {
                            mIngameModal.close();
                            if (Tools.isMultiplayer(mMatch.mode) && mMatch.isSingle()) {
                                WebData json = JSONUtils.getObject(MessageType.CONNECTION, ConnectionType.REMATCH_CANCELLED.toString());
                                sendMessage(json, getOpponentKeys());
                            }
                            ScreenManager.getHandler().showAds(mWithAds);
                            exitGame();
                        }
                    };
                    mIngameModal.show(mMatch, Tools.getString("rematch"), Tools.getString("continue"));
                } else {
                    mIngameModal.positiveCallback = new Callback<Object>() {
                        @Override
                        public void onCallback(final Object pCallbackValue) {
                            mIngameModal.close();
                            ScreenManager.getHandler().showAds(mWithAds);
                            exitGame();
                        }
                    };
                    mIngameModal.show(mMatch, Tools.getString("continue"));
                }
            }

            // don't show message indicators if it's exhibition
            if (!Tools.isExhibition(mMatch.mode)) {
                if (mMatch.opponentAbandoned) {
                    mIngameModal.showMessageBar(mMatch, Tools.getString("modal_end_of_match_body_9", mMatch.getOpponent().profile.getFirstName()));
                } else if (mMatch.userAbandoned) {
                    mIngameModal.showMessageBar(mMatch, Tools.getString("modal_end_of_match_body_6"));
                } else if (mMatch.isUserMatchWinner()) {
                    if (Tools.isSinglePlayer(mMatch.mode)) {
                        mIngameModal.showMessageBar(mMatch, Tools.getString("modal_end_of_match_body_14", RankingUtils.POINTS_SUM));
                    } else {
                        mIngameModal.showMessageBar(mMatch, Tools.getString("modal_end_of_match_body_15", RankingUtils.POINTS_SUM));
                    }
                }
            }
        }
    }

    private void showEndOfRound() {
        mThrowing = false;
        LogUtil.i("END OF ROUND!");
        updateViewPoints();
        mGameState = null;

        ScreenManager.getHandler().showAds(false);
        mMovingTurn++;
        if (mMovingTurn == mOriginalUsers.size() - 1) mMovingTurn = 0;

        // resend pending messages
        for (WebData m : mSendMessagesQueue) {
            LogUtil.remark("Rending unsent message: " + m);
            sendMessage(m, getOpponentKeys());
        }

        mIngameModal.positiveCallback = new Callback<Object>() {
            @Override
            public void onCallback(final Object pCallbackValue) {
                ScreenManager.getHandler().showAds(true);
                mIngameModal.close();
                newRound();
            }
        };
        mIngameModal.show(mMatch, Tools.getString("continue"));
    }

}
