/*
 * Builds a loading dialog once and attaches it hidden to the stage: a dimming layer plus a centred
 * group with a looping Spine loader and a wrapped text line under it. show sets the text, raises
 * the dialog above the stage's other actors and makes it visible. close only hides it, and dispose
 * detaches the group and releases the loader.
 */
package com.lordalin.tute.screens.modals;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Label.LabelStyle;
import com.badlogic.gdx.utils.Align;
import com.lordalin.tute.ui.OverlayerActor;
import com.lordalin.tute.ui.SpineActor;
import com.lordalin.tute.utils.AssetsHandler;
import com.lordalin.tute.utils.Callback;
import com.lordalin.tute.utils.Tools;

public class LoadingModal {

    private Stage mStage;
    private Group mModalGroup;
    private boolean mIsShowing;
    private Label mLabelTitle;
    private final SpineActor loader;

    public LoadingModal(Stage pStage) {

        mStage = pStage;

        // At 1.0 the scale products below leave every size unchanged; a different value would
        // scale both the group and the size used to centre it.
        float scale = 1.f;

        // MASTER MODAL GROUP
        mModalGroup = new Group();
        OverlayerActor oActor = new OverlayerActor(0, 0, mStage.getWidth(), mStage.getHeight(), new Color(0, 0, 0, 0.5f));

        BitmapFont bmpFont = AssetsHandler.getInstance().findBitmapFont("yanone_reg");
        LabelStyle lblStyle = new LabelStyle(bmpFont,	Color.WHITE);

        // This region supplies the dimensions used to centre the group and lay out the loader and
        // label.
        Image bkgImage = new Image(AssetsHandler.getInstance().findRegion("loading_bkg"));

        // center the modal on the stage
        float modalX = mStage.getWidth()/2f - bkgImage.getWidth()*scale/2f;
        float modalY = mStage.getHeight()/2f - bkgImage.getHeight()*scale/2f;

        Group mModal = new Group();
        mModal.setScale(scale);
        mModal.setPosition(modalX, modalY);
        mModal.setWidth(bkgImage.getWidth()*scale);
        mModal.setHeight(bkgImage.getHeight()*scale);

        mLabelTitle = new Label("", lblStyle);
        mLabelTitle.setAlignment(Align.center);
        mLabelTitle.setFontScale(1.1f);
        // Insets the text 100 px from the left with a width 160 px smaller than the background,
        // and shifts the centred box 120 px down so the text sits below the loader.
        mLabelTitle.setBounds(Tools.getScreenPixels(100),
                -Tools.getScreenPixels(120),
                bkgImage.getWidth() - Tools.getScreenPixels(160),
                bkgImage.getHeight());
        mLabelTitle.setWrap(true);

        TextureAtlas atlas = AssetsHandler.getInstance().assetManager.get("gfx/" + Tools.getDefFolder() + "loading.atlas");
        loader = new SpineActor("gfx/spine/loader-3.json", "animation", Tools.getScreenPixels(.7f), false, atlas);
        // Centres the loader in the background area, then raises it 50 scaled pixels above the
        // middle.
        loader.setPosition(bkgImage.getWidth()/2f - loader.getWidth()/2f,
                bkgImage.getHeight()/2f - loader.getHeight()/2f + Tools.getScreenPixels(50));

        // restart the animation each time it completes
        loader.addListener(new Callback<String>() {
            @Override
            public void onCallback(String pCallbackValue) {
                // Comparing from the constant means a null event value simply fails the check
                // instead of throwing.
                if ("complete".equals(pCallbackValue)){
                    loader.setAnimation("animation", false);
                }
            }
        });

        mModal.addActor(loader);
        mModal.addActor(mLabelTitle);

        mModalGroup.addActor(oActor);
        mModalGroup.addActor(mModal);
        mModalGroup.setVisible(false);
        mModalGroup.setName("loading_modal");

        mStage.addActor(mModalGroup);
    }

    /**
     * Shows the modal with the given text.
     */
    public void show(String pText) {
        // Raising the group first keeps actors added to the stage after construction from drawing
        // over the dialog.
        toFront();
        mLabelTitle.setText(pText);
        mModalGroup.setVisible(true);
        mIsShowing = true;
    }

    public String getText(){
        // Returns an empty string until show has been called once.
        return mLabelTitle.getText().toString();
    }

    public void close() {
        mIsShowing = false;
        mModalGroup.setVisible(false);
    }

    public void dispose() {
        mModalGroup.remove();
        // The loader is released here as well because removing the group from the stage does not
        // free it.
        loader.dispose();
    }

    public boolean isShowing() {
        return mIsShowing;
    }

    public void setZIndex(int i){
        mModalGroup.setZIndex(i);
    }

    public void toFront(){
        mModalGroup.toFront();
    }

}
