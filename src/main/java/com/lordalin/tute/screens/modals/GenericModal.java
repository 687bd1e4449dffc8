/*
 * Builds a reusable scene2d dialog once, in the constructor, and adds it hidden to the given
 * stage. The dialog is a half-transparent overlay over the whole stage plus a centered panel with
 * a title, a scrollable body, positive and negative buttons and a close button. The show variants
 * fill in texts, lay out the buttons depending on whether a second button is wanted, and make the
 * group visible. close only hides the group, so the same instance is reused for later dialogs. A
 * button click goes to its public callback field when one is set, otherwise it closes the modal;
 * mCancelable decides whether a tap on the overlay closes it.
 */
package com.lordalin.tute.screens.modals;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.NinePatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.lordalin.tute.ui.OverlayerActor;
import com.lordalin.tute.utils.AssetsHandler;
import com.lordalin.tute.utils.Callback;
import com.lordalin.tute.utils.Tools;

/**
 * Class to use as a faster way to create a Modal with buttons, title, body,
 * close button, etc.
 * 
 */

public class GenericModal {

	/**
	 * Set true by every show variant and false only by close; isShowing reports it.
	 */
	private boolean mIsShowing; // Flag indicating that the modal is currently
								// showing
	private Group mModal; // Container for all elements of the modal
	private Label mLabelTitle; // Title
	private Label mLabelBody; // Body
	private TextButton mPositiveButton; // Positive Button
	private TextButton mNegativeButton; // Negative Button
	private ScrollPane mScrollPane; // Scroll of Body
	private Stage mStage;
	private ImageButton mCloseButton; // Close button
	/**
	 * Holds the overlay first and the panel second, so toggling this group's visibility shows or
	 * hides the whole dialog at once.
	 */
	private Group mModalGroup; // This is the actual modal which will be added
								// to the stage
	private boolean mCancelable; // Flag to indicate if the modal is cancelable
									// or not.
	private Table mWrapperNeutral; // Neutral button of the last showWithMultipleButtons

	// Callbacks for buttons
	public Callback<Object> positiveCallback;
	/**
	 * When a callback is null its button just closes the modal; when set, it is called with null
	 * and the modal stays open unless the callback closes it.
	 */
	public Callback<Object> negativeCallback;
	public Callback<Object> neutralCallback;
	public Callback<Object> closeCallback;

	/**
	 * Positions are computed once from the stage size at construction, so the stage must already
	 * have its final size.
	 */
	public GenericModal(Stage pStage) {

		mStage = pStage;
		// All elements of the modal are added over this image
		// (that's why it's called mBkgImage, even though it's the actual modal)
		Image mBkgImage = new Image(
				AssetsHandler.getInstance().findRegion("modal_bkg"));
		// Center the modal on the stage
		float modalX = mStage.getWidth() / 2 - mBkgImage.getWidth() / 2;
		// Centering example: a 1080x1920 stage with a 900x1200 background puts the panel at (90,
		// 360).
		float modalY = mStage.getHeight() / 2 - mBkgImage.getHeight() / 2;
		mModal = new Group();
		mModal.setPosition(modalX, modalY);
		mModal.setWidth(mBkgImage.getWidth());
		mModal.setHeight(mBkgImage.getHeight());

		mModal.addActor(mBkgImage);
		Label.LabelStyle lblStyleTitle = new Label.LabelStyle(
				AssetsHandler.getInstance().findBitmapFont("yanone_b_100"),
				Color.WHITE);
		mLabelTitle = new Label("Title", lblStyleTitle);

		// label aligned top, lines centered
		mLabelTitle.setAlignment(Align.top, Align.center);
		// The title covers the whole panel, shifted 15 screen pixels right and 45 down, so top
		// alignment places the text near the panel's top edge.
		mLabelTitle.setBounds(Tools.getScreenPixels(15.0f),
				-Tools.getScreenPixels(45f), mModal.getWidth(),
				mModal.getHeight());
		mLabelTitle.setWrap(true);

		// The label is as large as the panel, so it is made untouchable to let touches reach the
		// actors beneath it.
		mLabelTitle.setTouchable(Touchable.disabled);
		BitmapFont bmpFontLight = AssetsHandler.getInstance().findBitmapFont(
				"yanone");

		mModal.addActor(mLabelTitle);

		TextButton.TextButtonStyle style = Tools
				.getGenericModalPositiveButtonStyle();
		// Starts with empty text; the text variants of show set it, while plain show keeps
		// whatever setPositiveButtonText left.
		mPositiveButton = new TextButton("", style);
		mPositiveButton.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				if (positiveCallback == null) {
					close();
				} else {
					positiveCallback.onCallback(null);
				}
			}
		});
		mModal.addActor(mPositiveButton);

		// Defaults to the localized cancel text in upper case and stays hidden until a two-button
		// layout shows it.
		mNegativeButton = new TextButton(Tools.getString("cancel")
				.toUpperCase(), Tools.getGenericModalNegativeButtonStyle());

		mNegativeButton.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				if (negativeCallback == null) {
					close();
				} else {
					negativeCallback.onCallback(null);
				}
			}
		});
		// This initial spot is below the panel; each layout that makes the button visible moves
		// it.
		mNegativeButton.setPosition(mModal.getWidth() / 2
				- mNegativeButton.getWidth() / 2, -Tools.getScreenPixels(20));
		mNegativeButton.setVisible(false);
		mModal.addActor(mNegativeButton);

		Label.LabelStyle mLblStyleBody = new Label.LabelStyle(bmpFontLight,
				new Color(252 / 255f, 190 / 255f, 0 / 255f, 1));
		mLabelBody = new Label("", mLblStyleBody);
		mLabelBody.setFontScale(1.25f);
		// centered
		mLabelBody.setAlignment(Align.center);
		mLabelBody.setWrap(true);

		mLabelBody.setTouchable(Touchable.disabled);

		NinePatch nPatch, nPatchKnob;

		ScrollPane.ScrollPaneStyle stylePane = new ScrollPane.ScrollPaneStyle();

		// The track uses 3-pixel nine-patch borders and the knob uses 5-pixel borders, so both
		// stretch without distorting their edges.
		nPatch = new NinePatch(new TextureRegion(AssetsHandler.getInstance()
				.findRegion("scroll_y")), 3, 3, 3, 3);


		nPatchKnob = new NinePatch(new TextureRegion(AssetsHandler
				.getInstance().findRegion("scroll_y_knob-3")), 5, 5, 5, 5);

		stylePane.vScroll = new NinePatchDrawable(nPatch);

		stylePane.vScrollKnob = new NinePatchDrawable(nPatchKnob);

		mScrollPane = new ScrollPane(mLabelBody, stylePane);
		// Only vertical scrolling is allowed; the wrapped body label therefore keeps the pane's
		// width and grows downward.
		mScrollPane.setScrollingDisabled(true, false);
		mScrollPane.setFadeScrollBars(true);

		// The background sits at (0,0) inside mModal, so the pane is inset 80 from the left and
		// 205 from the bottom, 130 narrower and 400 shorter than the panel, all in
		// Tools.getScreenPixels units.
		mScrollPane.setBounds(mBkgImage.getX() + Tools.getScreenPixels(80),
				mBkgImage.getY() + Tools.getScreenPixels(205),
				mBkgImage.getWidth() - Tools.getScreenPixels(130),
				mBkgImage.getHeight() - Tools.getScreenPixels(400));
		mModal.addActor(mScrollPane);

		mCloseButton = new ImageButton(new TextureRegionDrawable(
				AssetsHandler.getInstance().findRegion("modal_close")),
				new TextureRegionDrawable(AssetsHandler.getInstance()
						.findRegion("modal_close_over")));
		mCloseButton.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				// Without closeCallback, the close button hides the modal and then also fires
				// negativeCallback, acting like cancel; with closeCallback set, only that callback
				// runs and nothing is hidden here.
				if (closeCallback == null) {
					close();

					if (negativeCallback != null) {
						negativeCallback.onCallback(null);
					}
				} else {
					closeCallback.onCallback(null);
				}

			}
		});
		// The button's right edge lands at width + w/2 - 43, so part of it can hang outside the
		// panel; its top is flush with the panel's top.
		mCloseButton.setPosition(mModal.getWidth() - mCloseButton.getWidth()
				/ 2 - Tools.getScreenPixels(43),
				mModal.getHeight() - mCloseButton.getHeight());
		mModal.addActor(mCloseButton);

		// Added below the panel in mModalGroup, so taps outside the panel land on this full-stage
		// 50% black layer.
		OverlayerActor overlayerActor = new OverlayerActor(0, 0,
				mStage.getWidth(), mStage.getHeight(), new Color(0.0f, 0.0f,
						0.0f, 0.5f));
		overlayerActor.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				// An overlay tap only hides the modal; no callback is fired.
				if (mCancelable) close();
			}
		});

		mModalGroup = new Group();

		mModalGroup.addActor(overlayerActor);

		mModalGroup.addActor(mModal);

		// Hidden until a show variant is called.
		mModalGroup.setVisible(false);

		mCancelable = true;

		mModalGroup.setName("generic_modal");
		// Added to the stage once here; dispose is empty and does not remove it.
		mStage.addActor(mModalGroup);

	}

	/**
	 * Show modal
	 */
	public void show() {
		// Layout here depends on positiveCallback being set, not on any negative text; this
		// variant also does not bring the group to the front.
		mIsShowing = true;

		if (positiveCallback != null) {
			mNegativeButton.setVisible(true);
			// Two-button layout: the positive button ends 20 to the left of center and the
			// negative button starts 50 to the right of center, both at y 60.
			mPositiveButton.setPosition(mModal.getWidth() / 2
					- mPositiveButton.getWidth() - Tools.getScreenPixels(20),
					Tools.getScreenPixels(60));
			mNegativeButton.setPosition(mModal.getWidth() / 2
					+ Tools.getScreenPixels(50), mPositiveButton.getY());

		} else {
			mNegativeButton.setVisible(false);
			// Single-button layout: the positive button is centered and then nudged 20 to the
			// right.
			mPositiveButton.setPosition(
					mModal.getWidth() / 2 - mPositiveButton.getWidth() / 2
							+ Tools.getScreenPixels(20),
					Tools.getScreenPixels(60));
		}

		mModalGroup.setVisible(true);
	}

	/**
	 * Show with predefined texts
	 * 
	 * @param title
	 * @param body
	 * @param posText
	 */
	public void show(String title, String body, String posText) {
		// Passing null for negText selects the single-button layout.
		show(title, body, posText, null);
	}

	/**
	 * Show with predefined texts
	 * 
	 * @param title
	 * @param body
	 * @param posText
	 * @param negText
	 */
	public void show(String title, String body, String posText, String negText) {
		mLabelBody.setText(body);
		mLabelTitle.setText(title);
		mIsShowing = true;

		// A new body always starts scrolled to the top.
		mScrollPane.setScrollPercentY(0f);

		// posText must be non-null because toUpperCase is called on it.
		mPositiveButton.setText(posText.toUpperCase());

		// Here the layout is chosen by negText, while the callbacks stay whatever the caller set.
		if (negText != null) {
			mNegativeButton.setText(negText.toUpperCase());
			mNegativeButton.setVisible(true);
			mPositiveButton.setPosition(
					mModal.getWidth() / 2 - mPositiveButton.getWidth()
							- Tools.getScreenPixels(20),
					Tools.getScreenPixels(60));
			mNegativeButton.setPosition(mModal.getWidth() / 2
					+ Tools.getScreenPixels(50), mPositiveButton.getY());

		} else {
			mNegativeButton.setVisible(false);

			mPositiveButton.setPosition(
					mModal.getWidth() / 2 - mPositiveButton.getWidth() / 2
							+ Tools.getScreenPixels(20),
					Tools.getScreenPixels(60));
		}

		mModalGroup.setVisible(true);
		// Brings the dialog above actors that were added to the stage after construction.
		mModalGroup.toFront();
	}

	/**
	 * Align to the left the text
	 */
	public void alignLeft() {
		// label centered, lines aligned left
		mLabelBody.setAlignment(Align.center, Align.left);
	}

	/**
	 * Center the text
	 */
	public void alignCenter() {
		mLabelBody.setAlignment(Align.center, Align.center);
	}

	/**
	 * Show dialog with more than two buttons
	 * 
	 * @param title
	 * @param body
	 * @param posText
	 * @param neutralText
	 * @param negText
	 */
	public void showWithMultipleButtons(String title, String body,
			String posText, String neutralText, String negText) {

		// Precondition: all three texts must be non-null, since each is upper-cased below.
		mLabelBody.setText(body);
		mLabelTitle.setText(title);
		mIsShowing = true;

		float scale = 0.79f;

		// A new wrapper is made on each call; adding mPositiveButton to it moves the button out of
		// its previous parent.
		Table wrapper = new Table();
		wrapper.add(mPositiveButton);
		// Transform must be on for a Table's setScale to affect how its children are drawn.
		wrapper.setTransform(true);
		wrapper.setScale(scale);

		mModal.addActor(wrapper);
		// Example: with a 900-wide panel and 200-wide buttons, the positive wrapper sits at x 250,
		// the neutral one at 450 and the negative one at 650, all at y 80.
		wrapper.setPosition(mModal.getWidth() / 2 - mPositiveButton.getWidth(),
				Tools.getScreenPixels(80f));

		TextButton.TextButtonStyle styleNeg = new TextButton.TextButtonStyle();

		styleNeg.up = new TextureRegionDrawable(AssetsHandler.getInstance()
				.findRegion("modal_button_neutral"));
		styleNeg.down = new TextureRegionDrawable(AssetsHandler.getInstance()
				.findRegion("modal_button_neutral_over"));
		styleNeg.font = AssetsHandler.getInstance().findBitmapFont(
				"burbank_bold");
		TextButton neutralButton = new TextButton(Tools.getString("cancel"),
				styleNeg);

		neutralButton.padBottom(Tools.getScreenPixels(15));
		neutralButton.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				if (neutralCallback == null) {
					close();
				} else {
					neutralCallback.onCallback(null);
				}
			}
		});
		mNegativeButton.setVisible(true);

		// Removing the previous neutral wrapper keeps repeated calls from stacking neutral
		// buttons; mWrapperNeutral always refers to the latest one.
		if (mWrapperNeutral != null) mWrapperNeutral.remove();
		Table wrapperNeutral = mWrapperNeutral = new Table();
		wrapperNeutral.add(neutralButton);
		wrapperNeutral.setTransform(true);
		wrapperNeutral.setScale(scale);
		wrapperNeutral
				.setPosition(mModal.getWidth() / 2, wrapper.getY());


		mModal.addActor(wrapperNeutral);
		Table wrapperNeg = new Table();
		wrapperNeg.add(mNegativeButton);
		wrapperNeg.setTransform(true);
		wrapperNeg.setScale(scale);
		mModal.addActor(wrapperNeg);
		wrapperNeg.setPosition(
				mModal.getWidth() / 2 + mNegativeButton.getWidth(),
				wrapper.getY());


		mPositiveButton.setText(posText.toUpperCase());
		neutralButton.setText(neutralText.toUpperCase());
		mNegativeButton.setText(negText.toUpperCase());

		mModalGroup.setVisible(true);
		mModalGroup.toFront();
	}

	/**
	 * Closes the modal
	 */
	public void close() {
		// Only hides the dialog; texts, callbacks, alignment and button visibility stay as they
		// were for the next show.
		mIsShowing = false;
		mModalGroup.setVisible(false);
	}

	public void dispose() {
	}


	// /// Getters and setters

	public boolean isShowing() {
		return mIsShowing;
	}



	public void toFront() {
		mModalGroup.toFront();
	}


	public void setTitle(String pTitle) {
		mLabelTitle.setText(pTitle);
	}

	public void setBody(String pBody) {
		mLabelBody.setText(pBody);
		// Hands the label to the scroll pane again after its text changes; unlike the text
		// variants of show, the scroll position is not reset.
		mScrollPane.setWidget(mLabelBody);
	}

	public void setNegativeButtonText(String pText) {
		// pText must be non-null, as with every setter here that calls toUpperCase.
		mNegativeButton.setText(pText.toUpperCase());
	}

	public void setPositiveButtonText(String pText) {
		mPositiveButton.setText(pText.toUpperCase());
	}

	public void setCancelable(boolean cancelable) {
		// Affects only taps on the overlay; the close button keeps working either way.
		mCancelable = cancelable;
	}

	public boolean isCancelable() {
		return mCancelable;
	}

	public void disableClose() {
		// Even when the button is hidden, an overlay tap still closes the modal if it is
		// cancelable.
		mCloseButton.setVisible(false);
	}

	public void enableClose() {
		mCloseButton.setVisible(true);
	}

	public void setName(String name) {
		mModalGroup.setName(name);
	}


	public void hideNegative() {

		mNegativeButton.setVisible(false);
		// Uses the same centered-plus-20 single-button position as show.
		mPositiveButton.setPosition(
				mModal.getWidth() / 2 - mPositiveButton.getWidth() / 2
						+ Tools.getScreenPixels(20), Tools.getScreenPixels(60));

	}

}
