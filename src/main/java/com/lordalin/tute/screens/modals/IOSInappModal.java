/*
 * Builds an in-app purchase dialog once, in the constructor, and attaches it hidden to the given
 * stage; after that, show and close only toggle its visibility and the flag that isShowing
 * reports. A full-stage dimming layer sits under a centred panel holding a title, a body text and
 * three buttons in one row. Each button forwards its click to one of the public callbacks, which
 * callers assign after construction. Restore and cancel close the dialog themselves when their
 * callback is null.
 */
package com.lordalin.tute.screens.modals;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Label.LabelStyle;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton.TextButtonStyle;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.lordalin.tute.ui.OverlayerActor;
import com.lordalin.tute.utils.AssetsHandler;
import com.lordalin.tute.utils.Callback;
import com.lordalin.tute.utils.Tools;

public class IOSInappModal {

    private Stage mStage;
    /**
     * Set by the caller after construction and read only when a button is clicked, so a callback
     * can be swapped while the dialog exists.
     */
    public Callback<Object> positiveCallback;
    public Callback<Object> negativeCallback;
    public Callback<Object> middleCallback;

    private Group mModal, mModalGroup;
    private Label mLabelTitle, mLabelBody;
    /**
     * Mirrors the visibility set by show and close; dispose leaves it unchanged.
     */
    private boolean mIsShowing;

    public IOSInappModal(Stage pStage) {

        mStage = pStage;

        // MODAL BACKGROUND
        Image bkgImage = new Image(AssetsHandler.getInstance().findRegion("modal_bkg"));

        // MASTER MODAL GROUP
        mModalGroup = new Group();
        // Built with the stage's full width and height and a half-transparent black, so the layer
        // spans the whole stage behind the panel.
        OverlayerActor oActor = new OverlayerActor(0, 0, mStage.getWidth(), mStage.getHeight(), new Color(0, 0, 0, 0.5f));

        // center the modal on the stage
        float modalX = mStage.getWidth()/2f - bkgImage.getWidth()/2f;
        // For a 1280x720 stage and a 600x400 background, the panel's origin lands at (340, 160).
        float modalY = mStage.getHeight()/2f - bkgImage.getHeight()/2f;

        mModal = new Group();
        mModal.setPosition(modalX, modalY);
        mModal.setWidth(bkgImage.getWidth());
        mModal.setHeight(bkgImage.getHeight());

        // LABEL .TITLE
        LabelStyle lblStyleTitle = new LabelStyle(AssetsHandler.getInstance().findBitmapFont("yanone_b_100"), Color.WHITE);
        mLabelTitle = new Label(Tools.getString("modal_purchase_title"), lblStyleTitle);
        mLabelTitle.setAlignment(Align.top, Align.center);
        // The title box spans the whole panel and is shifted 45 scaled pixels down, so top
        // alignment puts the text just below the panel's upper edge.
        mLabelTitle.setBounds(Tools.getScreenPixels(15), -Tools.getScreenPixels(45), mModal.getWidth(), mModal.getHeight());
        mLabelTitle.setWrap(true);
        // Both labels cover the full panel, so they are kept out of hit detection.
        mLabelTitle.setTouchable(Touchable.disabled);

        // LABEL .BODY
        BitmapFont bmpFontLight = AssetsHandler.getInstance().findBitmapFont("yanone");
        LabelStyle mLblStyleBody = new LabelStyle(bmpFontLight, new Color(252f/255f, 190f/255f, 0, 1f));
        mLabelBody = new Label(Tools.getString("modal_purchase_body_ios"), mLblStyleBody);
        mLabelBody.setFontScale(1.25f);
        mLabelBody.setAlignment(Align.center);
        // The box starts 40 px in and is 80 px narrower than the panel, which leaves equal 40 px
        // margins for the wrapped text.
        mLabelBody.setBounds(Tools.getScreenPixels(40), 0, mModal.getWidth() - Tools.getScreenPixels(80), mModal.getHeight());
        mLabelBody.setWrap(true);
        mLabelBody.setTouchable(Touchable.disabled);

        mModal.addActor(bkgImage);
        mModal.addActor(mLabelTitle);
        mModal.addActor(mLabelBody);

        TextButtonStyle style = Tools.getGenericModalPositiveButtonStyle();

        TextButton positiveButton = new TextButton(Tools.getString("ok").toUpperCase(), style);
        positiveButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                positiveCallback.onCallback(null);
            }
        });

        TextButton restoreButton = new TextButton(Tools.getString("restore").toUpperCase(), style);
        restoreButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if (middleCallback == null) {
                    close();
                } else {
                    middleCallback.onCallback(null);
                }
            }
        });

        TextButton negativeButton = new TextButton(Tools.getString("cancel").toUpperCase(), style);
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

        positiveButton.setPosition(Tools.getScreenPixels(65), Tools.getScreenPixels(60));
        // Centres the restore button horizontally, e.g. panel width 600 and button width 120 give
        // x = 240; all three buttons share the positive button's y.
        restoreButton.setPosition(mModal.getWidth()/2 - restoreButton.getWidth()/2, positiveButton.getY());
        // Mirrors the positive button's 65 px left inset on the right edge by subtracting the
        // button's own width.
        negativeButton.setPosition(mModal.getWidth() - negativeButton.getWidth() - Tools.getScreenPixels(65), positiveButton.getY());

        mModal.addActor(positiveButton);
        mModal.addActor(restoreButton);
        mModal.addActor(negativeButton);

        mModalGroup.addActor(oActor);
        mModalGroup.addActor(mModal);
        mModalGroup.setVisible(false);
        mModalGroup.setName("generic_modal");
        mStage.addActor(mModalGroup);
        // Must run after addActor, since z-index is the position among the stage root's children;
        // libGDX moves the group to the top when the index exceeds the child count.
        mModalGroup.setZIndex(300);
    }

    public void show() {
        mIsShowing = true;
        mModalGroup.setVisible(true);
    }

    public void close() {
        mIsShowing = false;
        mModalGroup.setVisible(false);
    }

    public void dispose() {
        mModalGroup.remove();
    }

    public boolean isShowing() {
        return mIsShowing;
    }

    public void setZIndex(int index){
        mModalGroup.setZIndex(index);
    }

}
