/*
 * Builds a hidden modal that lays out one small image for each combination of the CardSuit and
 * CardRank values, one row per suit, so the user can tap cards in a chosen sequence. Each newly
 * tapped card is added to mCards and appended to a comma-separated response string. The pick count
 * mCant is then raised, and the image is tinted by a color band that depends on the player count
 * and on mCabron, both given to show. OK passes the response, minus its trailing comma, to
 * positiveCallback; Cancel calls negativeCallback or hides. show resets the list, response and
 * count before a new round of picks.
 */
package com.lordalin.tute.screens.modals;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.lordalin.tute.enums.CardRank;
import com.lordalin.tute.enums.CardSuit;
import com.lordalin.tute.model.Card;
import com.lordalin.tute.ui.OverlayerActor;
import com.lordalin.tute.utils.AssetsHandler;
import com.lordalin.tute.utils.Callback;
import com.lordalin.tute.utils.LogUtil;
import com.lordalin.tute.utils.Tools;

import java.util.ArrayList;

/**
 * Modal showing the whole deck, to pick cards in a chosen order
 * 
 */

public class HardcodedCardsModal {

    private boolean mIsShowing; // Flag indicating that the modal is currently
                                // showing
    private Group mModal; // Container for all elements of the modal
    private Label mLabelBody; // Body
    private Stage mStage;
    private Group mModalGroup; // This is the actual modal which will be added
                               // to the stage

    // Callbacks for buttons
    public Callback<Object> positiveCallback;
    public Callback<Object> negativeCallback;

    /**
     * Grows by one "SUIT_RANK," entry per new pick in tap order, so two picks give two
     * comma-terminated entries.
     */
    protected String mResponse;

    /**
     * mPlayers, set by show, chooses the color bands; mCant counts distinct picks since the last
     * show or close-button tap.
     */
    private int mPlayers, mCant;

    /**
     * When true, the three-player bands are 13 picks wide instead of 14.
     */
    private boolean mCabron;

    /**
     * The cards picked so far, in order; a card already here is only logged when tapped again.
     */
    private ArrayList<Card> mCards;

    public HardcodedCardsModal(Stage pStage) {

        mStage = pStage;

        Image mBkgImage = new Image(AssetsHandler.getInstance().findRegion("modal_bkg"));
        // Center the modal on the stage
        float modalX = mStage.getWidth() / 2 - mBkgImage.getWidth() / 2;
        float modalY = mStage.getHeight() / 2 - mBkgImage.getHeight() / 2;

        // Modal
        mModal = new Group();
        mModal.setPosition(modalX, modalY);
        mModal.setWidth(mBkgImage.getWidth());
        mModal.setHeight(mBkgImage.getHeight());

        mModal.addActor(mBkgImage);

        mModalGroup = new Group();

        OverlayerActor overlayerActor = new OverlayerActor(0, 0, mStage.getWidth(), mStage.getHeight(), new Color(0.0f, 0.0f, 0.0f, 0.5f));

        BitmapFont bmpFont = AssetsHandler.getInstance().findBitmapFont("yanone");

        Label.LabelStyle mLblStyleBody = new Label.LabelStyle(bmpFont, new Color(252 / 255f, 190 / 255f, 0 / 255f, 1));

        mLabelBody = new Label("", mLblStyleBody);

        // aligned to the bottom
        mLabelBody.setAlignment(Align.bottom);

        // The body is inset 80 from each side and shifted 160 down, and bottom alignment puts its
        // text near the lower part of the panel.
        mLabelBody.setBounds(Tools.getScreenPixels(80f), -Tools.getScreenPixels(160f), mModal.getWidth() - Tools.getScreenPixels(160), mModal.getHeight());
        mLabelBody.setWrap(true);
        mLabelBody.setTouchable(Touchable.disabled);
        mModal.addActor(mLabelBody);

        // Both buttons have fixed texts and are always visible, placed like GenericModal's
        // two-button layout.
        TextButton positiveButton = new TextButton(Tools.getString("ok").toUpperCase(), Tools.getGenericModalPositiveButtonStyle());

        TextButton negativeButton = new TextButton(Tools.getString("cancel").toUpperCase(), Tools.getGenericModalNegativeButtonStyle());

        positiveButton.setPosition(mModal.getWidth() / 2 - positiveButton.getWidth() - Tools.getScreenPixels(20), Tools.getScreenPixels(60));
        negativeButton.setPosition(mModal.getWidth() / 2 + Tools.getScreenPixels(50), positiveButton.getY());

        negativeButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if (negativeCallback == null) {
                    close();
                } else {
                    negativeCallback.onCallback(null);
                }
            }
        });

        positiveButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if (positiveCallback == null) {
                    close();
                } else {
                    // An empty response is passed as ""; otherwise the last character, the
                    // trailing comma, is dropped, so "A_1,B_2," becomes "A_1,B_2". This button
                    // does not close the modal when a callback is set.
                    if (mResponse.equals("")) {
                        positiveCallback.onCallback("");
                    } else {
                        String val = mResponse;

                        val = val.substring(0, val.length() - 1); // remove trailing
                        // comma

                        positiveCallback.onCallback(val);
                    }

                }
            }
        });

        mModal.addActor(positiveButton);
        mModal.addActor(negativeButton);

        mResponse = "";

        ImageButton closeButton = new ImageButton(new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("modal_close")), new TextureRegionDrawable(AssetsHandler.getInstance()
                        .findRegion("modal_close_over")));
        closeButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // The close button clears the label and the count but leaves mCards and mResponse
                // untouched, and it calls no callback.
                mLabelBody.setText("");
                mCant = 0;
                close();
            }
        });
        closeButton.setPosition(mModal.getWidth() - closeButton.getWidth() / 2 - Tools.getScreenPixels(43), mModal.getHeight() - closeButton.getHeight());
        mModal.addActor(closeButton);

        // Rows start 70 screen pixels left of the panel's edge, and the first row starts 300 above
        // the panel's vertical middle.
        float initX = -Tools.getScreenPixels(70f);

        float x = initX;
        float y = (mModal.getHeight() / 2) + Tools.getScreenPixels(300f);

        mCant = 0;

        CardSuit prevSuite = null;

        mCards = new ArrayList<Card>();

        for (final CardSuit suit : CardSuit.values()) {

            // The first suit seeds prevSuite, so no row break happens before the first row.
            if (prevSuite == null) {
                prevSuite = suit;
            }

            for (final CardRank rank : CardRank.values()) {
                final Card card = new Card(suit, rank);
                // The atlas region name is built from the lower-case suit name and the rank's
                // value field.
                card.region = AssetsHandler.getInstance().findRegion("card-" + card.getSuit().toString().toLowerCase() + "-" + card.getRank().value);

                final Image imageCard = new Image(card.region);

                /*
                 * Checks if suite has changed in order to change row/col
                 */
                if (prevSuite != null) {
                    // On a suit change the next row moves down by 30% of a card's height plus 20,
                    // and x returns to the start; a 300-high card gives 110 per row.
                    if (!suit.equals(prevSuite)) {
                        prevSuite = suit;
                        y -= imageCard.getHeight() * 0.3f + Tools.getScreenPixels(20f);
                        x = initX;
                    }
                }

                imageCard.addListener(new ClickListener() {
                    @Override
                    public void clicked(InputEvent event, float x, float y) {
                        // Repeated taps on the same card are ignored apart from logging, so the
                        // count and response hold only distinct cards.
                        if (mCards.contains(card)) {
                            LogUtil.i("Repeated card: " + card);
                        } else {
                            mCards.add(card);

                            mResponse += card.getSuit().toString() + "_" + card.getRank().toString() + ",";
                            mCant++;
                            // The count is already incremented here, so with 2 players picks 1–8
                            // are red, 9–16 green and 17 on cyan.
                            if (mPlayers == 2) {
                                if (mCant < 9) {
                                    imageCard.setColor(Color.RED);
                                } else if (mCant < 17) {
                                    imageCard.setColor(Color.GREEN);
                                } else {
                                    imageCard.setColor(Color.CYAN);
                                }
                            } else if (mPlayers == 3) {

                                // With ca 14, picks 1–13 are red, 14–26 green, 27–39 blue and 40
                                // on cyan; with ca 13 the bands are 1–12, 13–24, 25–36 and 37 on.
                                int ca;
                                if (mCabron) {
                                    ca = 13;
                                } else {
                                    ca = 14;
                                }
                                if (mCant < ca) {
                                    imageCard.setColor(Color.RED);
                                } else if (mCant < ca * 2 - 1) {
                                    imageCard.setColor(Color.GREEN);
                                } else if (mCant < ca * 3 - 2) {
                                    imageCard.setColor(Color.BLUE);
                                } else {
                                    imageCard.setColor(Color.CYAN);
                                }

                            } else if (mPlayers == 4) {
                                // With 4 players, picks 1–10 are red, 11–20 green, 21–30 blue,
                                // 31–40 forest and 41 on cyan; any other player count leaves the
                                // image untinted.
                                if (mCant < 11) {
                                    imageCard.setColor(Color.RED);
                                } else if (mCant < 21) {
                                    imageCard.setColor(Color.GREEN);
                                } else if (mCant < 31) {
                                    imageCard.setColor(Color.BLUE);
                                } else if (mCant < 41) {
                                    imageCard.setColor(Color.FOREST);
                                } else {
                                    imageCard.setColor(Color.CYAN);
                                }
                            }
                        }
                    }
                });
                // Scaling changes only drawing, not getWidth, so x advances by width times 0.3 to
                // place the scaled cards edge to edge.
                imageCard.setScale(0.3f);
                imageCard.setPosition(x, y);
                x += imageCard.getWidth() * 0.3f;
                mModal.addActor(imageCard);
            }
        }

        // The overlay goes in first so it lies beneath the panel; no click listener is attached to
        // it here.
        mModalGroup.addActor(overlayerActor);

        mModalGroup.addActor(mModal);

        mModalGroup.setVisible(false);

        mStage.addActor(mModalGroup);

        // The z-index is set past the stage's child count, so the group is moved to the end and
        // drawn above actors added to the stage before this point.
        mModalGroup.setZIndex(200);
    }

    /**
     * Show modal
     */
    public void show(int cantPlayers, boolean cabron) {
        mPlayers = cantPlayers;
        mCabron = cabron;
        mIsShowing = true;
        mModalGroup.setVisible(true);

        // Resets the picks for a new round; the image tints from earlier picks are not touched
        // here.
        mCards = new ArrayList<Card>();
        mResponse = "";
        mCant = 0;
    }

    /**
     * Closes the modal
     */
    public void close() {
        // Only hides the group; picks, response and count stay until the next show.
        mIsShowing = false;
        mModalGroup.setVisible(false);
    }

    public void dispose() {
        // Takes the group off the stage, so show no longer displays anything unless it is added
        // back.
        mModalGroup.remove();
    }

    /***
     * GETTERS AND SETTERS
     */
    public boolean isShowing() {
        return mIsShowing;
    }

}
