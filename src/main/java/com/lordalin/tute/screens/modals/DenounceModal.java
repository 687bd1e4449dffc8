/*
 * Builds a hidden popup in which the user picks one of four report reasons for a profile and
 * confirms the choice. The constructor lays out the panel, four checkbox and caption rows, OK and
 * Cancel buttons and an overlay, adds the hidden group to the stage, and creates its own
 * NotificationsBar on the same stage. Clicking a checkbox or its caption stores the matching
 * DenounceEnum in mDenounceSelected and redraws all four boxes so that only the clicked one is on.
 * OK passes that value to positiveCallback, or shows an error notification when nothing is picked.
 * show clears the selection and fills the body with the profile's first name, so the callbacks
 * must be set before the user confirms.
 */
package com.lordalin.tute.screens.modals;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.lordalin.tute.enums.DenounceEnum;
import com.lordalin.tute.model.Profile;
import com.lordalin.tute.ui.OverlayerActor;
import com.lordalin.tute.utils.AssetsHandler;
import com.lordalin.tute.utils.Callback;
import com.lordalin.tute.utils.Tools;

/**
 * Class to show the denounce modal and denounce a profile.
 */
public class DenounceModal {

    /**
     * Stage that receives the modal group and the notification bar; its size is used to centre the
     * panel and to size the overlay.
     */
    private Stage mStage;
    private Group mModal;
    private Label mLabelTitle; 		///< Modal title.
    private Label mLabelBody;  		///< Body text.
    private Group mModalGroup; 		///< Group that contains the modal and the overlayer.
    private boolean mIsShowing;		///< True means that the modal is showing and False in other case.
    /**
     * null means no reason is picked yet; the row listeners set it, and the constructor and show
     * reset it.
     */
    private DenounceEnum mDenounceSelected; ///< Denounce selected by the user.
    private Image mCheckboxLang;	///< Checkbox for the language denounce.
    private Image mCheckboxName;	///< Checkbox for the name denounce.
    private Image mCheckboxAvatar;	///< Checkbox for the avatar denounce.
    private Image mCheckboxCheat;	///< Checkbox for the cheat denounce.
    /**
     * Shows the error message when OK is pressed with no reason selected.
     */
    private NotificationsBar mNotificationsBar;

    /**
     * Called with the selected DenounceEnum; it is called without a null check, so it must be set
     * before OK is pressed with a reason chosen.
     */
    public Callback<Object> positiveCallback;
    /**
     * Called with null when Cancel is pressed; when it is unset, Cancel just closes the modal.
     */
    public Callback<Object> negativeCallback;

    /**
     * Creates and initializes all the elements of the modal.
     */
    public DenounceModal(Stage pStage) {
        mStage = pStage;
        //Modal group Bg.
        Image bkgImage = new Image(AssetsHandler.getInstance().findRegion("modal_bkg"));
        float modalX = mStage.getWidth() / 2 - bkgImage.getWidth() / 2;
        float modalY = mStage.getHeight() / 2 - bkgImage.getHeight() / 2;
        mModal = new Group();
        mModal.setPosition(modalX, modalY);
        mModal.setWidth(bkgImage.getWidth());
        mModal.setHeight(bkgImage.getHeight());
        mModal.addActor(bkgImage);

        //Title modal
        Label.LabelStyle lblStyleTitle = new Label.LabelStyle(AssetsHandler.getInstance().findBitmapFont("yanone_b_100"), Color.WHITE);
        mLabelTitle = new Label(Tools.getString("denounce"), lblStyleTitle);
        mLabelTitle.setAlignment(Align.top, Align.center);
        mLabelTitle.setBounds(Tools.getScreenPixels(15), -Tools.getScreenPixels(35), mModal.getWidth(),mModal.getHeight());
        mLabelTitle.setWrap(true);
        mLabelTitle.setTouchable(Touchable.disabled);
        mModal.addActor(mLabelTitle);
 
        //Ok button modal.
        TextButton.TextButtonStyle style = Tools.getGenericModalPositiveButtonStyle();
        TextButton mPositiveButton = new TextButton(Tools.getString("ok"), style);
        mPositiveButton.addListener(new ClickListener() {
            @Override
            public void clicked (InputEvent event, float x, float y) {
                // OK does not close the modal in either branch; with no selection it only shows
                // the error, and with a selection closing is left to the callback.
                if(mDenounceSelected == null) {
                    mNotificationsBar.show(Tools.getString("denounce_error"));
                } else {
                    positiveCallback.onCallback(mDenounceSelected);
                }
            }
        });
        mModal.addActor(mPositiveButton);

        //Cancel button modal.
        TextButton mNegativeButton = new TextButton(Tools.getString("cancel"), Tools.getGenericModalNegativeButtonStyle());
        mNegativeButton.addListener(new ClickListener() {
            @Override
            public void clicked (InputEvent event, float x, float y) {
                // A caller-supplied cancel handler replaces the default close, so that handler
                // must close the modal itself if it needs to.
                if (negativeCallback == null) {
                    close();
                } else {
                    negativeCallback.onCallback(null);
                }
            }
        });
        // The OK button's right edge ends 20 screen pixels left of the panel centre, and Cancel
        // starts 50 screen pixels right of it, on the same row 60 screen pixels above the bottom.
        mPositiveButton.setPosition(mModal.getWidth()/2 - mPositiveButton.getWidth() - Tools.getScreenPixels(20), Tools.getScreenPixels(60));
        mNegativeButton.setPosition(mModal.getWidth()/2 + Tools.getScreenPixels(50), mPositiveButton.getY());
        mModal.addActor(mPositiveButton);
        mModal.addActor(mNegativeButton);

        //Font .
        BitmapFont bmpFontLight = AssetsHandler.getInstance().findBitmapFont("yanone");
        Label.LabelStyle lblStyle = new Label.LabelStyle(bmpFontLight, new Color(0xfcbe00ff));

        //Body text.
        mLabelBody = new Label("", lblStyle);
        mLabelBody.setAlignment(Align.top, Align.center);
        mLabelBody.setWrap(true);
        mLabelBody.setTouchable(Touchable.disabled);
        // The label is panel-high but starts 170 screen pixels below the panel, so with top
        // alignment the wrapped text begins about 170 screen pixels under the panel top, between
        // margins of 95 and 65 screen pixels.
        mLabelBody.setBounds(Tools.getScreenPixels(95), -Tools.getScreenPixels(170), mModal.getWidth() - Tools.getScreenPixels(160), mModal.getHeight());
        mModal.addActor(mLabelBody);

        //Checkboxes.
        float sc = 0.9f;
        //Texts
        final Label labelLanguage = new Label(Tools.getString("denounce_language"), lblStyle);
        final Label labelName = new Label(Tools.getString("denounce_name"), lblStyle);
        final Label labelAvatar = new Label(Tools.getString("denounce_avatar"), lblStyle);
        final Label labelCheat = new Label(Tools.getString("denounce_cheat"), lblStyle);
        // The modal starts with no reason chosen, so OK shows the error until a row is clicked.
        mDenounceSelected = null;

        // Both regions are fetched once and captured by the listeners; each redraw wraps them in a
        // new TextureRegionDrawable.
        final TextureRegion checkOn = AssetsHandler.getInstance().findRegion("prof_checkbox_on");
        final TextureRegion checkOff = AssetsHandler.getInstance().findRegion("prof_checkbox_off");
        mCheckboxLang = new Image(checkOff);
        mCheckboxName = new Image(checkOff);
        mCheckboxAvatar = new Image(checkOff);
        mCheckboxCheat = new Image(checkOff);
        mCheckboxLang.setScale(sc);
        mCheckboxName.setScale(sc);
        mCheckboxAvatar.setScale(sc);
        mCheckboxCheat.setScale(sc);
        // The top box sits 50 screen pixels above the panel middle, and each later box is one
        // scaled box height plus getScreenPixels(5) below the previous one, e.g. a 40-high box
        // gives 40*0.9 = 36 plus the gap.
        mCheckboxLang.setPosition(Tools.getScreenPixels(130), mModal.getHeight()/2 +Tools.getScreenPixels(50));
        mCheckboxName.setPosition(mCheckboxLang.getX(), mCheckboxLang.getY()-mCheckboxLang.getHeight()*sc - Tools.getScreenPixels(5));
        // Every row uses mCheckboxLang's height; all boxes share the same region, so the spacing
        // is even.
        mCheckboxAvatar.setPosition(mCheckboxLang.getX(), mCheckboxName.getY()-mCheckboxLang.getHeight()*sc - Tools.getScreenPixels(5));
        mCheckboxCheat.setPosition(mCheckboxLang.getX(), mCheckboxAvatar.getY()-mCheckboxLang.getHeight()*sc - Tools.getScreenPixels(5));
        // Each caption starts at its box's unscaled right edge and 10 screen pixels lower, which
        // leaves a small gap beside the box as drawn at sc.
        labelLanguage.setPosition(mCheckboxLang.getX()+mCheckboxLang.getWidth(), mCheckboxLang.getY() - Tools.getScreenPixels(10));
        labelName.setPosition(mCheckboxName.getX()+mCheckboxName.getWidth(), mCheckboxName.getY() - Tools.getScreenPixels(10));
        labelAvatar.setPosition(mCheckboxAvatar.getX()+mCheckboxAvatar.getWidth(), mCheckboxAvatar.getY() - Tools.getScreenPixels(10));
        labelCheat.setPosition(mCheckboxCheat.getX()+mCheckboxCheat.getWidth(), mCheckboxCheat.getY() - Tools.getScreenPixels(10));
        labelLanguage.setFontScale(sc);
        labelName.setFontScale(labelLanguage.getFontScaleX());
        labelAvatar.setFontScale(labelLanguage.getFontScaleX());
        labelCheat.setFontScale(labelLanguage.getFontScaleX());

        //Create the clicks listeners.
        ClickListener langListener = new ClickListener() {
            @Override
            public void clicked (InputEvent event, float x, float y) {
                // Clicking the reason that is already selected does nothing, with no sound and no
                // redraw; a selection can only be replaced by another reason, never cleared by
                // clicking.
                if (!DenounceEnum.LANGUAGE.equals(mDenounceSelected)) {
                    mDenounceSelected = DenounceEnum.LANGUAGE;
                    Tools.playGenericClick();
                    mCheckboxLang.setDrawable(new TextureRegionDrawable(checkOn));
                    mCheckboxAvatar.setDrawable(new TextureRegionDrawable(checkOff));
                    mCheckboxName.setDrawable(new TextureRegionDrawable(checkOff));
                    mCheckboxCheat.setDrawable(new TextureRegionDrawable(checkOff));
                }
            }
        };
        // The same listener is attached to the box and to its caption, so clicking either one
        // selects the reason.
        mCheckboxLang.addListener(langListener);
        labelLanguage.addListener(langListener);

        ClickListener nameListener = new ClickListener() {
            @Override
            public void clicked (InputEvent event, float x, float y) {
                // Same pattern as the language row: select NAME, play the click sound, and turn on
                // only the name box.
                if (!DenounceEnum.NAME.equals(mDenounceSelected)) {
                    mDenounceSelected = DenounceEnum.NAME;
					Tools.playGenericClick();
                    mCheckboxLang.setDrawable(new TextureRegionDrawable(checkOff));
                    mCheckboxAvatar.setDrawable(new TextureRegionDrawable(checkOff));
                    mCheckboxName.setDrawable(new TextureRegionDrawable(checkOn));
                    mCheckboxCheat.setDrawable(new TextureRegionDrawable(checkOff));
                }
            }
        };
        mCheckboxName.addListener(nameListener);
        labelName.addListener(nameListener);

        ClickListener avatarListener = new ClickListener() {
            @Override
            public void clicked (InputEvent event, float x, float y) {
                // Same pattern for AVATAR; only mCheckboxAvatar receives the on region.
                if (!DenounceEnum.AVATAR.equals(mDenounceSelected)) {
                    mDenounceSelected = DenounceEnum.AVATAR;
					Tools.playGenericClick();
                    mCheckboxLang.setDrawable(new TextureRegionDrawable(checkOff));
                    mCheckboxAvatar.setDrawable(new TextureRegionDrawable(checkOn));
                    mCheckboxName.setDrawable(new TextureRegionDrawable(checkOff));
                    mCheckboxCheat.setDrawable(new TextureRegionDrawable(checkOff));
                }
            }
        };
        mCheckboxAvatar.addListener(avatarListener);
        labelAvatar.addListener(avatarListener);

        ClickListener cheatListener = new ClickListener() {
            @Override
            public void clicked (InputEvent event, float x, float y) {
                // Same pattern for CHEAT; only mCheckboxCheat receives the on region.
                if (!DenounceEnum.CHEAT.equals(mDenounceSelected)) {
                    mDenounceSelected = DenounceEnum.CHEAT;
					Tools.playGenericClick();
                    mCheckboxLang.setDrawable(new TextureRegionDrawable(checkOff));
                    mCheckboxAvatar.setDrawable(new TextureRegionDrawable(checkOff));
                    mCheckboxName.setDrawable(new TextureRegionDrawable(checkOff));
                    mCheckboxCheat.setDrawable(new TextureRegionDrawable(checkOn));
                }
            }
        };
        mCheckboxCheat.addListener(cheatListener);
        labelCheat.addListener(cheatListener);

        // The captions and boxes are added straight to the panel without extra scaling, unlike the
        // grouped rows in the info modal.
        mModal.addActor(labelLanguage);
        mModal.addActor(labelName);
        mModal.addActor(labelAvatar);
        mModal.addActor(labelCheat);
        mModal.addActor(mCheckboxLang);
        mModal.addActor(mCheckboxAvatar);
        mModal.addActor(mCheckboxName);
        mModal.addActor(mCheckboxCheat);


        //Overlayer.
        OverlayerActor overlayerActor = new OverlayerActor(0, 0, mStage.getWidth(), mStage.getHeight(), new Color(0,0,0,0.5f));
        
        // Group that contains modal and overlayer
        mModalGroup = new Group();
        // The overlay is added before the panel so it is drawn underneath it.
        mModalGroup.addActor(overlayerActor);
        mModalGroup.addActor(mModal);

        // Hidden until show is called; the name allows lookup with findActor on the stage root.
        mModalGroup.setVisible(false);
        mModalGroup.setName("denounce_modal");
        mStage.addActor(mModalGroup);
        // Created last, after the modal group is already on the stage.
        mNotificationsBar = new NotificationsBar(mStage);
    }

    /**
     * Show the modal to the user. Remember to set the Callbacks before showing
     * @param profile Profile to denounce.
     */
    public void show(Profile profile) {
        // profile must not be null, because its first name is inserted into the body text.
        mIsShowing = true;
        //Set the body text.
        mLabelBody.setText(Tools.getString("modal_denounce_body", profile.getFirstName()));
        //Clear the selection and the checkboxes.
        mDenounceSelected = null;
        // Resetting the selection and all four boxes means a reopened modal never keeps the
        // previous choice.
        TextureRegion checkOff = AssetsHandler.getInstance().findRegion("prof_checkbox_off");
        mCheckboxLang.setDrawable(new TextureRegionDrawable(checkOff));
        mCheckboxAvatar.setDrawable(new TextureRegionDrawable(checkOff));
        mCheckboxName.setDrawable(new TextureRegionDrawable(checkOff));
        mCheckboxCheat.setDrawable(new TextureRegionDrawable(checkOff));
        //Show it.
        mModalGroup.setVisible(true);
        // Raising the group draws it above actors added to the stage after this modal was built.
        mModalGroup.toFront();
    }

    public void close() {
        // Only hides the group; the selection is cleared by the next show, not here.
        mIsShowing = false;
        mModalGroup.setVisible(false);
    }

    public void dispose() {
    }

    public boolean isShowing() {
        // Returns the flag set by show and close, not the group's actual visibility.
        return mIsShowing;
    }

    /**
     * Lets callers raise the modal again after adding other actors to the stage.
     */
    public void toFront() { mModalGroup.toFront(); }

}
