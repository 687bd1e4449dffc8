/*
 * Builds a hidden, read-only popup that shows how many times a profile has been reported in four
 * categories, and shows or hides it on request. The constructor lays out every actor inside a
 * panel centred on the stage. It then adds that panel, together with a half-transparent overlay
 * covering the whole stage, to one group that is attached to the stage while invisible. show
 * copies the profile's four counters into the count labels and raises the group; close hides it.
 * Both methods update the flag that isShowing returns, and both the OK button and the corner close
 * button simply call close.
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
import com.lordalin.tute.model.Profile;
import com.lordalin.tute.ui.OverlayerActor;
import com.lordalin.tute.utils.AssetsHandler;
import com.lordalin.tute.utils.Callback;
import com.lordalin.tute.utils.Tools;

/**
 * Class to show the info of the denounces of a profile.
 */
public class DenounceInfoModal {

    /**
     * Stage given to the constructor; its size is used to centre the panel and to size the
     * overlay, and the whole modal group is added to it.
     */
    private Stage mStage;
    /**
     * Panel sized to the background image; every child position below is relative to its
     * bottom-left corner.
     */
    private Group mModal;
    private Label mLabelTitle; 		///< Modal title.
    private Label mLabelBody;  		///< Body text.
    private Group mModalGroup; 		///< Group that contains the modal and the overlayer.
    private boolean mIsShowing;		///< True means that the modal is showing and False in other case.
    private Label labelLanguageDyn; ///< Number of times that this user has been denounced due to language problems.
    private Label labelNameDyn;		///< Number of times that this user has been denounced due to name problems.
    private Label labelAvatarDyn;   ///< Number of times that this user has been denounced due to avatar problems.
    private Label labelCheatDyn;    ///< Number of times that this user has been denounced due to cheat problems.


    public Callback<Object> positiveCallback;

    public Callback<Object> negativeCallback;


    /**
     * Creates and initializes all the elements of the modal. 
     */
    public DenounceInfoModal (Stage pStage) {
        mStage = pStage;
        //Modal group Bg.
        Image bkgImage = new Image(AssetsHandler.getInstance().findRegion("modal_bkg"));
        // Centres the panel, e.g. a 1280-wide stage and an 800-wide background give modalX = 640 -
        // 400 = 240.
        float modalX = mStage.getWidth() / 2 - bkgImage.getWidth() / 2;
        float modalY = mStage.getHeight() / 2 - bkgImage.getHeight() / 2;
        mModal = new Group();
        mModal.setPosition(modalX, modalY);
        mModal.setWidth(bkgImage.getWidth());
        mModal.setHeight(bkgImage.getHeight());
        mModal.addActor(bkgImage);

        //Title modal
        Label.LabelStyle lblStyleTitle = new Label.LabelStyle(AssetsHandler.getInstance().findBitmapFont("yanone_b_100"), Color.WHITE);
        mLabelTitle = new Label(Tools.getString("denounces"), lblStyleTitle);
        mLabelTitle.setAlignment(Align.top, Align.center);
        // The bounds cover the whole panel and the text is top-aligned, so the title sits at the
        // panel's top edge, moved down by the negative y offset and right by the x offset.
        mLabelTitle.setBounds(Tools.getScreenPixels(15), -Tools.getScreenPixels(30), mModal.getWidth(),mModal.getHeight());
        mLabelTitle.setWrap(true);
        mLabelTitle.setTouchable(Touchable.disabled);
        mModal.addActor(mLabelTitle);
        mModal.addActor(mLabelTitle);

        //Ok button modal.
        TextButton.TextButtonStyle style = Tools.getGenericModalPositiveButtonStyle();
        TextButton mPositiveButton = new TextButton(Tools.getString("ok"), style);
        mPositiveButton.addListener(new ClickListener() {
            @Override
            public void clicked (InputEvent event, float x, float y) {
                close();
            }
        });
        // Centred horizontally, then moved 20 screen pixels right and placed 50 screen pixels
        // above the panel bottom.
        mPositiveButton.setPosition(mModal.getWidth()/2 - mPositiveButton.getWidth()/2 + Tools.getScreenPixels(20), Tools.getScreenPixels(50));
        mModal.addActor(mPositiveButton);

        //Font .
        BitmapFont bmpFontLight = AssetsHandler.getInstance().findBitmapFont("yanone");
        Label.LabelStyle lblStyle = new Label.LabelStyle(bmpFontLight, new Color(0xfcbe00ff));

		//Body text.
        mLabelBody = new Label(Tools.getString("modal_email_body"), lblStyle);
        // Starts empty; show sets the localized body text each time the modal opens.
        mLabelBody = new Label("", lblStyle);
        mLabelBody.setAlignment(Align.center);
        mLabelBody.setFontScale(0.9f);
        mLabelBody.setWrap(true);
        mLabelBody.setTouchable(Touchable.disabled);
        // The label is as tall as the panel but starts 140 screen pixels up, so wrapped text is
        // laid out in the upper part; the width leaves side margins of 75 and 70 screen pixels.
        mLabelBody.setBounds(Tools.getScreenPixels(75), Tools.getScreenPixels(140), mModal.getWidth() - Tools.getScreenPixels(145), mModal.getHeight());
        mModal.addActor(mLabelBody);

        //info  
        float sc = 0.8f;
		//Texts
		final Label labelLanguage = new Label(Tools.getString("denounce_info_language"), lblStyle);
		final Label labelName = new Label(Tools.getString("denounce_info_name"), lblStyle);
		final Label labelAvatar = new Label(Tools.getString("denounce_info_avatar"), lblStyle);
		final Label labelCheat = new Label(Tools.getString("denounce_info_cheat"), lblStyle);
		// Only labelLanguage takes sc directly; the other captions copy its x scale, so changing
		// sc rescales all four.
		labelLanguage.setFontScale(sc);
		labelName.setFontScale(labelLanguage.getFontScaleX());
		labelAvatar.setFontScale(labelLanguage.getFontScaleX());
		labelCheat.setFontScale(labelLanguage.getFontScaleX());
		labelLanguage.setPosition(Tools.getScreenPixels(120), mModal.getHeight()/2 - Tools.getScreenPixels(20));
		// Each row sits below the previous one by that label's unscaled height times sc plus
		// getScreenPixels(8), e.g. a 50-high caption moves the next row 50*0.8 = 40 plus the gap
		// lower.
		labelName.setPosition(labelLanguage.getX(), labelLanguage.getY()-labelLanguage.getHeight()*sc - Tools.getScreenPixels(8));
		labelAvatar.setPosition(labelLanguage.getX(), labelName.getY()-labelName.getHeight()*sc - Tools.getScreenPixels(8));
		labelCheat.setPosition(labelLanguage.getX(), labelAvatar.getY()-labelAvatar.getHeight()*sc - Tools.getScreenPixels(8));
		//Checkboxes.
			//Language
			Image boxLang = new Image(AssetsHandler.getInstance().findRegion("prof_checkbox_off"));
			boxLang.setScale(sc);
			// The checkbox column is placed by the language caption's right edge minus 40 screen
			// pixels; every other box reuses boxLang's x, so all the boxes line up with this one.
			boxLang.setPosition(labelLanguage.getX()+labelLanguage.getWidth() - Tools.getScreenPixels(40), labelLanguage.getY()+ Tools.getScreenPixels(5));
			//Dynamic label
				float scLabelBox = 0.7f;
				BitmapFont bmpFontMedium = AssetsHandler.getInstance().findBitmapFont("yanone");
				Label.LabelStyle lblStyleDyn = new Label.LabelStyle(bmpFontMedium, new Color(0xfcbe00ff));
				labelLanguageDyn = new Label("", lblStyleDyn);
				labelLanguageDyn.setWrap(true);
				labelLanguageDyn.setFontScale(scLabelBox);
				labelLanguageDyn.setAlignment(Align.center);
				// The count label uses the box's unscaled width and height, while the box itself
				// is drawn at sc, so the offsets shift the centred number left and down onto the
				// visible box.
				labelLanguageDyn.setBounds(boxLang.getX() - Tools.getScreenPixels(15), boxLang.getY() - Tools.getScreenPixels(10), boxLang.getWidth(), boxLang.getHeight());
			//Name
			Image boxName = new Image(AssetsHandler.getInstance().findRegion("prof_checkbox_off"));
			boxName.setScale(sc);
			boxName.setPosition(boxLang.getX(), labelName.getY()+ Tools.getScreenPixels(5));
				//Dynamic label
				labelNameDyn = new Label("", lblStyleDyn);
				labelNameDyn.setWrap(true);
				labelNameDyn.setFontScale(scLabelBox);
				labelNameDyn.setAlignment(Align.center);
				// The other rows reuse boxLang's size; every box is built from the same region, so
				// their sizes match.
				labelNameDyn.setBounds(boxName.getX() - Tools.getScreenPixels(15), boxName.getY() - Tools.getScreenPixels(10), boxLang.getWidth(), boxLang.getHeight());
			//Avatar
			Image boxAvatar = new Image(AssetsHandler.getInstance().findRegion("prof_checkbox_off"));
			boxAvatar.setScale(sc);
			boxAvatar.setPosition(boxLang.getX(), labelAvatar.getY()+ Tools.getScreenPixels(5));
			   //Dynamic label
					labelAvatarDyn = new Label("", lblStyleDyn);
					labelAvatarDyn.setWrap(true);
					labelAvatarDyn.setFontScale(scLabelBox);
					labelAvatarDyn.setAlignment(Align.center);
					labelAvatarDyn.setBounds(boxAvatar.getX() - Tools.getScreenPixels(15), boxAvatar.getY() - Tools.getScreenPixels(10), boxLang.getWidth(), boxLang.getHeight());
			//Cheat
			Image boxCheat = new Image(AssetsHandler.getInstance().findRegion("prof_checkbox_off"));
			boxCheat.setScale(sc);
			boxCheat.setPosition(boxLang.getX(), labelCheat.getY()+ Tools.getScreenPixels(5));
				//Dynamic label
				labelCheatDyn = new Label("", lblStyleDyn);
				labelCheatDyn.setWrap(true);
				labelCheatDyn.setFontScale(scLabelBox);
				labelCheatDyn.setAlignment(Align.center);
				labelCheatDyn.setBounds(boxCheat.getX() - Tools.getScreenPixels(15), boxCheat.getY() - Tools.getScreenPixels(10), boxLang.getWidth(), boxLang.getHeight());
		Group g = new Group();
		g.addActor(labelLanguage);
		g.addActor(labelName);
		g.addActor(labelAvatar);
		g.addActor(labelCheat);
		g.addActor(boxLang);
		g.addActor(boxName);
		g.addActor(boxAvatar);
		g.addActor(boxCheat);
		g.addActor(labelLanguageDyn);
		g.addActor(labelNameDyn);
		g.addActor(labelAvatarDyn);
		g.addActor(labelCheatDyn);
		// Scaling the group about its origin at the panel corner enlarges all twelve actors
		// together and also moves them 10% further from that corner.
		g.setScale(1.1f);
		mModal.addActor(g);

        //Close button modal.
        ImageButton mCloseButton = new ImageButton(
                new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("modal_close")),
                new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("modal_close_over")));
        mCloseButton.addListener(new ClickListener() {
            @Override
            public void clicked (InputEvent event, float x, float y) {
                close();
            }
        });
        // Top-right corner, with the button's top flush with the panel's top edge.
        mCloseButton.setPosition(mModal.getWidth() - mCloseButton.getWidth()/2 - Tools.getScreenPixels(43), mModal.getHeight() - mCloseButton.getHeight());
        mModal.addActor(mCloseButton);

        //Overlayer.
        OverlayerActor overlayerActor = new OverlayerActor(0, 0, mStage.getWidth(), mStage.getHeight(), new Color(0,0,0,0.5f));

        // Group that contains modal and overlayer
        mModalGroup = new Group();
        // The overlay is added before the panel so it is drawn underneath it.
        mModalGroup.addActor(overlayerActor);
        mModalGroup.addActor(mModal);
        // Hidden until show is called.
        mModalGroup.setVisible(false);
        // The name allows the group to be found with findActor on the stage root.
        mModalGroup.setName("denounce_info_modal");
        mStage.addActor(mModalGroup);
    }

    /**
     * Show the modal to the user.
     * @param profile Profile whose denounce counts are shown.
     */
    public void show(Profile profile) {
        // profile must not be null, because its four counters are read below.
        mIsShowing = true;
        //Set the body text.
        mLabelBody.setText(Tools.getString("modal_denounce_info_body"));
        //Set the denounces.
        labelLanguageDyn.setText(profile.d_l+"");
        labelNameDyn.setText(profile.d_n+"");
        labelAvatarDyn.setText(profile.d_a+"");
        labelCheatDyn.setText(profile.d_c+"");
        //Show it.
        mModalGroup.setVisible(true);
        // Raising the group draws the modal above any actors added to the stage after this one was
        // built.
        mModalGroup.toFront();
    }

    public void close() {
        // Only hides the group; the count labels keep the last profile's values until the next
        // show overwrites them.
        mIsShowing = false;
        mModalGroup.setVisible(false);
    }

    public void dispose() {
    }

    /**
     * Returns the flag set by show and close, not the group's actual visibility.
     */
    public boolean isShowing() {
        return mIsShowing;
    }

    /**
     * Lets callers raise the modal again after adding other actors to the stage.
     */
    public void toFront() { mModalGroup.toFront(); }

}
