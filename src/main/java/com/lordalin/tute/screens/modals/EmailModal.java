/*
 * Builds a hidden modal on the stage that asks for an email address: a half-transparent full-stage
 * overlay behind a centered panel with a title, body text, a labelled input box and OK/Cancel
 * buttons. The constructor adds everything to the stage once; show() and close() only toggle
 * visibility and the showing flag, and dispose() detaches the group. OK passes the typed text to
 * positiveCallback, while Cancel and taps on the overlay go to negativeCallback; when the matching
 * callback is null the modal closes itself instead.
 */
package com.lordalin.tute.screens.modals;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.lordalin.tute.ui.OverlayerActor;
import com.lordalin.tute.utils.AssetsHandler;
import com.lordalin.tute.utils.Callback;
import com.lordalin.tute.utils.Tools;

public class EmailModal {

	private Stage mStage;
	private Group mModalGroup;
	private boolean mIsShowing;
	/**
	 * Read at click time, so they can be set after construction; when set, the modal does not
	 * close itself, so the callback must call close() to hide it.
	 */
	public Callback<Object> positiveCallback, negativeCallback;

	public EmailModal(Stage pStage) {
		this.mStage = pStage;

		Image bkgImage = new Image(AssetsHandler.getInstance().findRegion(
				"modal_bkg"));

		float bkgX = this.mStage.getWidth() / 2 - bkgImage.getWidth() / 2;
		float bkgY = this.mStage.getHeight() / 2 - bkgImage.getHeight() / 2;

		Group modal = new Group();
		// The panel is centered on the stage, then raised by 100 screen-scaled pixels; its size
		// matches the background so child positions are relative to the panel's corner.
		modal.setPosition(bkgX, bkgY + Tools.getScreenPixels(100));

		modal.setWidth(bkgImage.getWidth());
		modal.setHeight(bkgImage.getHeight());

		modal.addActor(bkgImage);

		this.mModalGroup = new Group();

		OverlayerActor overlayerActor = new OverlayerActor(0, 0,
				this.mStage.getWidth(), this.mStage.getHeight(), new Color(0, 0,
						0, 0.5f));

		// Taps on the overlay act exactly like the Cancel button.
		overlayerActor.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				if(negativeCallback == null) {
					close();
				} else {
					negativeCallback.onCallback(null);
				}
			}
		});

		//**** LABELS AND TEXT FIELD ****//
		BitmapFont yanoneLight = AssetsHandler.getInstance().findBitmapFont(
				"yanone");

		Label.LabelStyle loginLabelStyle = new Label.LabelStyle(AssetsHandler
				.getInstance().findBitmapFont("yanone_b_100"), Color.WHITE);

		Label label = new Label(Tools.getString("modal_email_title"),
				loginLabelStyle);

		label.setFontScale(0.8f);
		label.setAlignment(Align.top, Align.center);
		// The bounds cover the whole panel lowered by 75 scaled pixels, so top alignment puts the
		// title 75 scaled pixels below the panel's top edge.
		label.setBounds(Tools.getScreenPixels(15), -Tools.getScreenPixels(75),
				modal.getWidth(), modal.getHeight());
		label.setWrap(true);
		label.setTouchable(Touchable.disabled);

		Label.LabelStyle bodyStyle = new Label.LabelStyle(yanoneLight,
				new Color(252.f / 255.f, 190.f / 255.f, 0.f / 255.f, 1.f));

		Label body = new Label(Tools.getString("modal_email_body"), bodyStyle);
		body.setAlignment(Align.top, Align.center);
		// The body is inset 95 scaled pixels from the left and is 160 narrower than the panel,
		// with its top 210 scaled pixels below the panel's top.
		body.setBounds(Tools.getScreenPixels(95), -Tools.getScreenPixels(210),
				modal.getWidth() - Tools.getScreenPixels(160), modal.getHeight());
		body.setWrap(true);

		modal.addActor(label);
		modal.addActor(body);

		Label emailText = new Label(Tools.getString("email") + ":", bodyStyle);

		//**** INPUT PROF ****//
		TextureAtlas.AtlasRegion inputRegion = AssetsHandler.getInstance().findRegion(
				"prof_input");
		Image inputImage = new Image(inputRegion);

		// The box is first placed vertically, 90 scaled pixels below center, because the label's y
		// is taken from it on the next line.
		inputImage.setPosition(0, modal.getHeight() / 2
				- inputImage.getHeight() / 2 - Tools.getScreenPixels(90));
		emailText.setPosition(Tools.getScreenPixels(80),
				inputImage.getY() + Tools.getScreenPixels(10));
		// The box is then moved right of the label: label x (80) plus the label's text width plus
		// a 15-pixel gap, so a longer translated label pushes the box right.
		inputImage.setX(emailText.getX() + emailText.getWidth()
				+ Tools.getScreenPixels(15));
		
		TextField.TextFieldStyle style = new TextField.TextFieldStyle();
		style.font = AssetsHandler.getInstance().findBitmapFont("yanone_reg");
		style.fontColor = new Color(0.835294118f, 0.721568627f, 0.517647059f, 1);
		style.cursor = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("cursor"));
		
		final float width = inputRegion.getRegionWidth();
		final float height = inputRegion.getRegionHeight();
		final TextField textField = new TextField("", style);
		// The field is 60 scaled pixels narrower than the box image and inset by 30, so typed text
		// stays inside the box's frame.
		textField.setWidth(width - Tools.getScreenPixels(60));
		textField.setHeight(height);
		textField.setPosition(inputImage.getX() + Tools.getScreenPixels(30), inputImage.getY());
		textField.setTextFieldListener(new TextField.TextFieldListener() {
			@Override
			public void keyTyped (TextField textField, char key) {
			}
		});
		
		TextButton positiveButton = new TextButton( Tools.getString("ok"), Tools.getGenericModalPositiveButtonStyle());
		TextButton negativeButton = new TextButton(Tools.getString("cancel"), Tools.getGenericModalNegativeButtonStyle());
		
		// The OK button's right edge sits 20 scaled pixels left of the panel's center and Cancel
		// starts 50 right of it, both at the same height.
		positiveButton.setPosition(modal.getWidth()/2 - positiveButton.getWidth() - Tools.getScreenPixels(20), Tools.getScreenPixels(60));
		negativeButton.setPosition(modal.getWidth()/2 + Tools.getScreenPixels(50), positiveButton.getY());
		
		negativeButton.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				if(negativeCallback == null)
					close();
				else
					negativeCallback.onCallback(null);
			}
		});
		
		positiveButton.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				if(positiveCallback == null)
					close();
				else {
					// The text is passed as typed, including an empty string; nothing here checks
					// its format.
					String email = textField.getText();
					positiveCallback.onCallback(email);
				}
			}
		});
		
		modal.addActor(positiveButton);
		modal.addActor(negativeButton);
		
		// Add order sets draw order: the text field goes after the box image so it draws on top of
		// it.
		modal.addActor(inputImage);
		modal.addActor(textField);
		modal.addActor(emailText);

		// The overlay is added first so it draws behind the panel and only gets taps that miss the
		// panel's actors.
		this.mModalGroup.addActor(overlayerActor);
		this.mModalGroup.addActor(modal);
		this.mModalGroup.setVisible(false);

		this.mStage.addActor(this.mModalGroup);
		// An index past the stage's current child count places the group last, so it draws over
		// actors already on the stage.
		this.mModalGroup.setZIndex(200);
	}

	public void show() {
		this.mIsShowing = true;
		this.mModalGroup.setVisible(true);
	}

	public void close() {
		this.mIsShowing = false;
		this.mModalGroup.setVisible(false);
		// Clearing keyboard focus stops the hidden text field from still taking keystrokes.
		this.mStage.setKeyboardFocus(null);
	}

	public void dispose() {
		// Only detaches the actors from the stage.
		this.mModalGroup.remove();
	}

	public boolean isShowing() {
		return this.mIsShowing;
	}
}
