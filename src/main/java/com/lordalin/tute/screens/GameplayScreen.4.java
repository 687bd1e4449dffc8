package com.lordalin.tute.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.DragListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.lordalin.tute.enums.CardSuit;
import com.lordalin.tute.enums.MessageType;
import com.lordalin.tute.enums.TuteAction;
import com.lordalin.tute.model.Card;
import com.lordalin.tute.model.Match;
import com.lordalin.tute.model.User;
import com.lordalin.tute.model.WebData;
import com.lordalin.tute.utils.AssetsHandler;
import com.lordalin.tute.utils.JSONUtils;
import com.lordalin.tute.utils.Tools;
import java.util.Queue;

public class GameplayScreen extends BaseScreen implements InputProcessor {
    private Stage mStage;

    private static final Color GRAY_COLOR               = new Color(0.63f, 0.63f, 0.63f, 1f);

    private DragListener mDragCardListener;
    private ClickListener mDoubleClick;
    private ClickListener mClickTriumphCardListener;

    public Queue<WebData> mSendMessagesQueue;
    private Image mTriumphCardImage;
    private boolean mPickingUp;
    private boolean mThrowing;
    private Match mMatch;
    private boolean mAlphaing;
    protected boolean mDragStoppedUserCards;
    private boolean mFlippingCard;
    protected float xStart,xOrigin; // last pointer position and card origin of the drag
    protected float yStart,yOrigin; // last pointer position and card origin of the drag
    private boolean mDisableAllCantes;
    private Group GROUP_USER_CARDS;
    private Group GROUP_TABLE;

    protected void doTute(boolean send) {
        if (mMatch.isUserTurn()) {
            User user = mMatch.getUser();
            if (user.hasTute(mMatch)){
                doUpdateTute(user, send);
            }
        }
    }

    private void doUpdateTute(User user, boolean send) {
        user.talked = true;
        mMatch.handWinner = mMatch.getCurrentUser();
        mMatch.sumTute();
        String message = "\u00a1" + Tools.getString("tute")+"!";
        String sound = user.profile.gender.toLowerCase()+"_tute";
        playSound(sound);

        Group bubbleGroup = getBubbleGroup(message, user);
        showBubble(bubbleGroup, 3f);
        if (Tools.isMultiplayer(mMatch.mode) && send) {
            WebData webData = JSONUtils.getObject(MessageType.GAME, TuteAction.TUTE.toString());
            if (user.bot){
                webData.bot = "true";
            }
            mSendMessagesQueue.add(webData);
        }
        mMatch.sumRound();
        mDisableAllCantes = true;
        updateCantes();

        user.tute = true;
        user.roundsWon = mMatch.totalRounds;
        if (mMatch.isPairs()) {
            User partner = mMatch.getPartner(user);
            partner.roundsWon = mMatch.totalRounds;
        }
        Action end = Actions.run(new Runnable() {

            @Override
            public void run() {
                showEndOfMatch();
            }
        });
        mStage.addAction(Actions.sequence(Actions.delay(3f), end));
    }

    protected void doTwienties(CardSuit pSuit, boolean send) {

        User user = mMatch.getUser();
        if (pSuit.equals(mMatch.triumphCard.getSuit())) { // twenties in the triumph suit are the forties
            doForties(true);
        } else {
            if (mMatch.isUserTurn() && user.hasTwenties(mMatch, pSuit)){
                doUpdateTwenties(user, pSuit, send);
            }
        }
    }

    private void doUpdateTwenties(User user, CardSuit pSuit, boolean send) {
        user.talked = true;
        mMatch.sumTwenties();
        user.setTwenty(pSuit);
        String message = Tools.getString("the_twenties")+" "+Tools.getString("in").toLowerCase()+" "+Tools.getString(pSuit.name).toLowerCase();
        String sound = user.profile.gender.toLowerCase()+"_20_"+Tools.getString(pSuit.name).toLowerCase();
        playSound(sound);

        Group bubbleGroup = getBubbleGroup(message, user);
        showBubble(bubbleGroup, 3f);
        if (Tools.isMultiplayer(mMatch.mode) && send) {
            WebData webData = JSONUtils.getObject(MessageType.GAME, TuteAction.TWENTIES.toString());
            if (user.bot){
                webData.bot = "true";
            }
            mSendMessagesQueue.add(webData);
        }
        updateViewPoints();
        mDisableAllCantes = true;
        updateCantes();

    }

    private void playSound(String sound) {
        Tools.playSound(sound);
    }

    protected void doForties(boolean send) {
        if (mMatch.isUserTurn()) {
            User user = mMatch.getUser();
            if (user.hasForties(mMatch)){
                doUpdateForties(user, send);
            }
        }
    }

    private void doUpdateForties(User user, boolean send) {
        user.talked = true;
        mMatch.sumForties();
        user.forties = true;
        String message = Tools.getString("the_forties");
        String sound = user.profile.gender.toLowerCase()+"_las_40";
        playSound(sound);

        Group bubbleGroup = getBubbleGroup(message, user);
        showBubble(bubbleGroup, 3f);
        if (Tools.isMultiplayer(mMatch.mode) && send) {
            WebData webData = JSONUtils.getObject(MessageType.GAME, TuteAction.FORTIES.toString());
            if (user.bot){
                webData.bot = "true";
            }
            mSendMessagesQueue.add(webData);
        }
        mDisableAllCantes = true;
        updateCantes();
    }

    private void createListeners() {

        mDragCardListener = new DragListener() {

            @Override
            public void dragStart(InputEvent event, float x, float y, int pointer) {

                if (!mMatch.isUserTurn() || mThrowing || mPickingUp || mAlphaing || mFlippingCard) {
                    return;
                }
                mDragStoppedUserCards = false;
                Image card = (Image) event.getListenerActor();
                if (card.getColor().equals(GRAY_COLOR)) {
                    return;
                }
                xOrigin= card.getX();
                yOrigin= card.getY();

                Vector3 pos = new Vector3(Gdx.input.getX(), Gdx.input.getY(), 0);
                mStage.getCamera().unproject(pos);

                xStart= pos.x; //x is 0-based with zero at left of the screen
                yStart= pos.y; //y is 0-based with zero at bottom of the screen
                card.toFront();
                super.dragStart(event, x, y, pointer);
            }

            @Override
            public void drag(InputEvent event, float x, float y, int pointer) {

                if (!mMatch.isUserTurn() || mThrowing || mPickingUp || mAlphaing || mFlippingCard) {
                    return;
                }
                Actor actor = event.getListenerActor();
                Image card = (Image) actor;
                if (card.getColor().equals(GRAY_COLOR)) {
                    return;
                }

                Vector3 pos = new Vector3(Gdx.input.getX(), Gdx.input.getY(), 0);
                mStage.getCamera().unproject(pos);

                float xMove= pos.x - xStart;
                float yMove= pos.y - yStart;
                xStart= pos.x;
                yStart= pos.y;

                // swap with the neighbouring card once the dragged card passes it
                Card c = (Card)card.getUserObject();
                int iCard = mMatch.getUser().getCardPos(c);

                int leftPos = iCard - 1 > 0 ? iCard - 1: 0;
                Card leftCard = mMatch.getUser().cards.get(leftPos);
                Image imgLeftCard = (Image)GROUP_USER_CARDS.findActor(leftCard.toString());
                if (imgLeftCard != null && card.getX() < imgLeftCard.getX()) {
                    swapCard(c, leftCard);
                }
                int cardsSize = mMatch.getUser().cards.size() - 1;
                int i = iCard + 1 < cardsSize ? iCard + 1 : cardsSize;
                Card rightCard = mMatch.getUser().cards.get(i);
                Image imgRightCard = (Image) GROUP_USER_CARDS.findActor(rightCard.toString());
                if (imgRightCard != null && card.getRight() > imgRightCard.getRight()) {
                    swapCard(c, rightCard);
                }
                float rot = getCardRotation(card.getX());
                actor.addAction(Actions.rotateTo(rot));
                card.setPosition(card.getX() + xMove, card.getY() + yMove);
            }

            @Override
            public void dragStop(InputEvent event, float x, float y, int pointer) {
                if (!mMatch.isUserTurn()) {
                    return;
                }
                mDragStoppedUserCards = true;
                dragStopped(event, x, y, xOrigin, yOrigin, false);
            }
        };

        mDoubleClick = new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if (mMatch.isUserTurn()) {
                    if (mDragStoppedUserCards) { // ignore the click that ends a drag
                        mDragStoppedUserCards = false;
                        return;
                    }
                    if (mThrowing || mPickingUp || mAlphaing) {
                        return;
                    }
                    Image image = (Image) event.getListenerActor();
                    if (image.getColor().equals(GRAY_COLOR)) {
                        return;
                    }
                    if (getTapCount() == 2) {
                        if (mMatch.isUserTurn()) {
                            dragStopped(event, x, y, xOrigin, yOrigin, true);
                        }
                    }
                }
            }

        };

        mClickTriumphCardListener = new ClickListener() {

            boolean down = false;

            @Override
            public boolean touchDown(InputEvent event, float x, float y,
                                     int pointer, int button) {
                down = true;
                mTriumphCardImage.addAction(Actions.color(GRAY_COLOR));
                return super.touchDown(event, x, y, pointer, button);
            }

            @Override
            public void touchUp(InputEvent event, float x, float y,
                                int pointer, int button) {
                down = false;
                mTriumphCardImage.addAction(Actions.color(Color.WHITE));
                super.touchUp(event, x, y, pointer, button);
            }

            @Override
            public void exit(InputEvent event, float x, float y, int pointer,
                             Actor toActor) {
                mTriumphCardImage.addAction(Actions.color(Color.WHITE));
                super.exit(event, x, y, pointer, toActor);
            }

            @Override
            public void enter(InputEvent event, float x, float y, int pointer,
                              Actor fromActor) {
                if (down) mTriumphCardImage.addAction(Actions.color(GRAY_COLOR));
                super.enter(event, x, y, pointer, fromActor);
            }

            @Override
            public void clicked(InputEvent event, float x, float y) {
                if (!mMatch.isUserTurn() || mThrowing || mPickingUp || mAlphaing || mFlippingCard) {
                    return;
                }
                if (mMatch.isPairs()) { // no triumph card exchange in pairs mode
                    return;
                }
                changeTriumphCard(mMatch.getUser(), true);
            }
        };

    }

    private void createCantesButtons(){
        BitmapFont bmpFont = AssetsHandler.getInstance().findBitmapFont("yanone");
        Label.LabelStyle lblStyle = new Label.LabelStyle(bmpFont, Color.WHITE);
        final Group groupBox = new Group();

        final Image box = new Image(new TextureRegion(AssetsHandler.getInstance().findRegion("menu_box")));
        groupBox.setName("group_box");
        groupBox.addActor(box);
        groupBox.setSize(box.getWidth(), box.getHeight());
        groupBox.setPosition(GROUP_TABLE.getWidth() - Tools.getScreenPixels(100), - Tools.getScreenPixels(20));

        final ImageButton buttonGolds = new ImageButton(new TextureRegionDrawable(AssetsHandler
                .getInstance()
                .findRegion("menu_btn_top")), new TextureRegionDrawable(
                AssetsHandler.getInstance().findRegion("menu_btn_top_over")));
        buttonGolds.addListener(new ClickListener(){

            @Override
            public void clicked(InputEvent event, float x, float y) {
                doTwienties(CardSuit.GOLDS, true);
            }
        });
        buttonGolds.setPosition(Tools.getScreenPixels(23), groupBox.getHeight() - buttonGolds.getHeight() - Tools.getScreenPixels(11));
        buttonGolds.setName("buttongolds");
        groupBox.addActor(buttonGolds);

        final ImageButton buttonCups = new ImageButton(new TextureRegionDrawable(AssetsHandler
                .getInstance()
                .findRegion("menu_btn_mid")), new TextureRegionDrawable(
                AssetsHandler.getInstance().findRegion("menu_btn_mid_over")));
        buttonCups.addListener(new ClickListener(){

            @Override
            public void clicked(InputEvent event, float x, float y) {
                doTwienties(CardSuit.CUPS, true);
            }
        });
        buttonCups.setPosition(buttonGolds.getX(), buttonGolds.getY() - buttonCups.getHeight() - Tools.getScreenPixels(4));
        buttonCups.setName("buttoncups");
        groupBox.addActor(buttonCups);

        final ImageButton buttonSwords = new ImageButton(new TextureRegionDrawable(AssetsHandler
                .getInstance()
                .findRegion("menu_btn_mid")), new TextureRegionDrawable(
                AssetsHandler.getInstance().findRegion("menu_btn_mid_over")));
        buttonSwords.addListener(new ClickListener(){

            @Override
            public void clicked(InputEvent event, float x, float y) {
                doTwienties(CardSuit.SWORDS, true);
            }
        });
        buttonSwords.setPosition(buttonGolds.getX(), buttonCups.getY() - buttonSwords.getHeight() - Tools.getScreenPixels(2));
        buttonSwords.setName("buttonswords");
        groupBox.addActor(buttonSwords);

        final ImageButton buttonClubs = new ImageButton(new TextureRegionDrawable(AssetsHandler
                .getInstance()
                .findRegion("menu_btn_mid")), new TextureRegionDrawable(
                AssetsHandler.getInstance().findRegion("menu_btn_mid_over")));
        buttonClubs.addListener(new ClickListener(){
            @Override
            public void clicked(InputEvent event, float x, float y) {
                doTwienties(CardSuit.CLUBS, true);
            }
        });
        buttonClubs.setName("buttonclubs");
        buttonClubs.setPosition(buttonGolds.getX(), buttonSwords.getY() - buttonClubs.getHeight() - Tools.getScreenPixels(2));
        groupBox.addActor(buttonClubs);

        final ImageButton buttonTute = new ImageButton(new TextureRegionDrawable(AssetsHandler
                .getInstance()
                .findRegion("menu_btn_bot")), new TextureRegionDrawable(
                AssetsHandler.getInstance().findRegion("menu_btn_bot_over")));
        buttonTute.setName("buttonTute");
        buttonTute.addListener(new ClickListener(){

            @Override
            public void clicked(InputEvent event, float x, float y) {
                doTute(true);
            }
        });
        buttonTute.setPosition(buttonGolds.getX(), buttonClubs.getY() - buttonTute.getHeight() - Tools.getScreenPixels(2));
        groupBox.addActor(buttonTute);

        final Group groupTute = new Group();
        groupTute.setName("groupTute");
        final Image tuteIcon = new Image(new TextureRegion(AssetsHandler.getInstance().findRegion("ic_tute")));
        tuteIcon.setTouchable(Touchable.disabled);
        tuteIcon.setName("tuteIcon");
        tuteIcon.setPosition(buttonTute.getX() + Tools.getScreenPixels(20), buttonTute.getY()+buttonTute.getHeight()/2 - tuteIcon.getHeight()/2);
        Label labelBottom = new Label(Tools.getString("tute"), lblStyle);
        labelBottom.setTouchable(Touchable.disabled);
        labelBottom.setName("labelFourth");
        labelBottom.setEllipsis(true);
        labelBottom.setAlignment(Align.center);
        labelBottom.setBounds(buttonTute.getX() + Tools.getScreenPixels(30),buttonTute.getY(),buttonTute.getWidth(),buttonTute.getHeight());
        groupTute.addActor(labelBottom);
        groupTute.addActor(tuteIcon);

        final Group groupClubs = new Group();
        groupClubs.setName("groupclubs");
        final Image iconClubs = new Image(new TextureRegion(AssetsHandler.getInstance().findRegion("ic_clubs")));
        iconClubs.setTouchable(Touchable.disabled);
        iconClubs.setName("iconClubs");
        iconClubs.setPosition(buttonClubs.getX() + Tools.getScreenPixels(10), buttonClubs.getY()+buttonClubs.getHeight()/2 - iconClubs.getHeight()/2);
        Label labelFourth = new Label(Tools.getString("the_twenties"), lblStyle);
        labelFourth.setTouchable(Touchable.disabled);
        labelFourth.setName("labelclubs");
        labelFourth.setEllipsis(true);
        labelFourth.setAlignment(Align.center);
        labelFourth.setBounds(buttonClubs.getX() + Tools.getScreenPixels(20),buttonClubs.getY(),buttonClubs.getWidth(),buttonClubs.getHeight());
        groupClubs.addActor(labelFourth);
        groupClubs.addActor(iconClubs);

        final Group groupSwords = new Group();
        groupSwords.setName("groupswords");
        final Image iconSwords = new Image(new TextureRegion(AssetsHandler.getInstance().findRegion("ic_swords")));
        iconSwords.setTouchable(Touchable.disabled);
        iconSwords.setName("iconSwords");
        iconSwords.setPosition(buttonSwords.getX() + Tools.getScreenPixels(10), buttonSwords.getY()+buttonSwords.getHeight()/2 - iconSwords.getHeight()/2);
        Label labelThird = new Label(Tools.getString("the_twenties"), lblStyle);
        labelThird.setTouchable(Touchable.disabled);
        labelThird.setName("labelswords");
        labelThird.setEllipsis(true);
        labelThird.setAlignment(Align.center);
        labelThird.setBounds(buttonSwords.getX() + Tools.getScreenPixels(20),buttonSwords.getY(),buttonSwords.getWidth(),buttonSwords.getHeight());
        groupSwords.addActor(labelThird);
        groupSwords.addActor(iconSwords);

        final Group groupCups = new Group();
        groupCups.setName("groupcups");
        final Image iconCups = new Image(new TextureRegion(AssetsHandler.getInstance().findRegion("ic_cups")));
        iconCups.setName("iconCups");
        iconCups.setPosition(buttonCups.getX() + Tools.getScreenPixels(10), buttonCups.getY()+buttonCups.getHeight()/2 - iconCups.getHeight()/2);
        iconCups.setTouchable(Touchable.disabled);
        Label labelSecond = new Label(Tools.getString("the_twenties"), lblStyle);
        labelSecond.setTouchable(Touchable.disabled);
        labelSecond.setName("labelcups");
        labelSecond.setEllipsis(true);
        labelSecond.setAlignment(Align.center);
        labelSecond.setBounds(buttonCups.getX() + Tools.getScreenPixels(20),buttonCups.getY(),buttonCups.getWidth(),buttonCups.getHeight());
        groupCups.addActor(labelSecond);
        groupCups.addActor(iconCups);

        final Group groupGolds = new Group();
        groupGolds.setName("groupgolds");
        final Image iconGolds = new Image(new TextureRegion(AssetsHandler.getInstance().findRegion("ic_golds")));
        iconGolds.setTouchable(Touchable.disabled);
        iconGolds.setName("iconGolds");
        iconGolds.setPosition(buttonGolds.getX() + Tools.getScreenPixels(10), buttonGolds.getY()+buttonGolds.getHeight()/2 - iconGolds.getHeight()/2);
        Label labelTop = new Label(Tools.getString("the_twenties"), lblStyle);
        labelTop.setTouchable(Touchable.disabled);
        labelTop.setName("labelgolds");
        labelTop.setEllipsis(true);
        labelTop.setAlignment(Align.center);
        labelTop.setBounds(buttonGolds.getX() + Tools.getScreenPixels(20),buttonGolds.getY(),buttonGolds.getWidth(),buttonGolds.getHeight());
        groupGolds.addActor(labelTop);
        groupGolds.addActor(iconGolds);

        groupBox.addActor(groupSwords);
        groupBox.addActor(groupClubs);
        groupBox.addActor(groupCups);
        groupBox.addActor(groupGolds);
        groupBox.addActor(groupTute);
        GROUP_TABLE.addActor(groupBox);
    }

}
