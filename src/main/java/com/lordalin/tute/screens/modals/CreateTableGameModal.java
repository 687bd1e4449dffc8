/*
 * Builds a centred scene2d modal for setting up a table game: number of players (2 to 4), number
 * of rounds (1 to 4), and yes/no choices for tute and cabrero. The constructor creates every actor
 * once, seeds each choice from a stored preference or the Profile, and adds the modal to the stage
 * hidden. After that, show, showStatic and close only change visibility and layout. Each option
 * row is a set of named checkbox images; clicking one clears the row by name, checks the clicked
 * box and writes its value into one shared ModalData. The positive button passes that data to
 * positiveCallback, and the negative button calls negativeCallback with null; either closes the
 * modal when its callback is unset.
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
import com.lordalin.tute.model.Profile;
import com.lordalin.tute.model.TableGame;
import com.lordalin.tute.ui.OverlayerActor;
import com.lordalin.tute.utils.AssetsHandler;
import com.lordalin.tute.utils.Callback;
import com.lordalin.tute.utils.Tools;

public class CreateTableGameModal {
	private Stage mStage;
	private Group mModalGroup;
	/**
	 * Holds the background, content and buttons; it is scaled and centred on its own, apart from
	 * the overlay.
	 */
	private Group mModal;
	private TextButton mPositiveButton;
	private TextButton mNegativeButton;
	private Label labelTitle;
	/**
	 * Set by show and showStatic, and cleared by close; isShowing reports it.
	 */
	private boolean mIsShowing;
	
	/**
	 * One instance for the modal's whole life, updated in place by the checkbox listeners and
	 * handed as is to positiveCallback.
	 */
	private ModalData mModalData;
	
	private Image bkgImage;
	
	/**
	 * When set, a click on the positive button does not close the modal, so the callback must call
	 * close itself if it should go away.
	 */
	public Callback<Object> positiveCallback;
	public Callback<Object> negativeCallback;
	
	/**
	 * For tute and cabrero, 0 means yes and 1 means no; cantPlayers and cantRounds hold the chosen
	 * numbers.
	 */
	public class ModalData {
		public int cantPlayers;
		public int cantRounds;
		public int tute;
		public int cabrero;
	}
	
	public CreateTableGameModal(Stage pStage) {
		this.mStage = pStage;
		
		bkgImage = new Image(AssetsHandler.getInstance().findRegion("modal_create_table_bkg"));
		
		// Centres the unscaled background on the stage; show recentres it again after scaling.
		float modalX = mStage.getWidth() / 2 - (bkgImage.getWidth()) / 2;
		float modalY = mStage.getHeight() / 2 - (bkgImage.getHeight()) / 2;
		
		mModal = new Group();
		mModal.setPosition(modalX, modalY);
		mModal.setWidth(bkgImage.getWidth());
		mModal.setHeight(bkgImage.getHeight());
		
		mModalData = new ModalData();
		
		mModal.addActor(bkgImage);
		
		final Group content = new Group();
		content.setName("group_content");
		
		BitmapFont bmpFontLight = AssetsHandler.getInstance().findBitmapFont("yanone");
		
		// -----------------
		// Title
		// -----------------
		// Add text label
		Label.LabelStyle mLblStyleTitle = new Label.LabelStyle(bmpFontLight, Color.WHITE);
		labelTitle = new Label(Tools.getString("create_table"), mLblStyleTitle);
		labelTitle.setTouchable(Touchable.disabled);
		// Y is measured down from the modal's top edge, because scene2d coordinates grow upward
		// from the bottom-left.
		labelTitle.setPosition(Tools.getScreenPixels(20), mModal.getHeight() - Tools.getScreenPixels(65));
		content.addActor(labelTitle);
		
		// -----------------
		// Players
		// -----------------
		Label.LabelStyle lblStyleBody = new Label.LabelStyle(bmpFontLight, new Color(81/255f, 103/255f, 112/255f, 1f));
		
		Label labelCant = new Label(Tools.getString("cant_players"), lblStyleBody);
		labelCant.setPosition(Tools.getScreenPixels(60), mModal.getHeight() - Tools.getScreenPixels(160));
		content.addActor(labelCant);
		
		Image iconCant = new Image(AssetsHandler.getInstance().findRegion("ct_players_icon"));
		iconCant.setPosition(labelCant.getX() + labelCant.getWidth() + Tools.getScreenPixels(30), labelCant.getY() + Tools.getScreenPixels(10));
		content.addActor(iconCant);
		
		// -----------------
		// Tute
		// -----------------
		Label labelTute = new Label(Tools.getString("tute"), lblStyleBody);
		// The tute column starts to the right of the players label, so its position depends on
		// that label's text width.
		labelTute.setPosition(labelCant.getX() + labelCant.getWidth() + Tools.getScreenPixels(190), labelCant.getY());
		content.addActor(labelTute);
		
		Image iconTute = new Image(AssetsHandler.getInstance().findRegion("ct_tute_icon"));
		iconTute.setPosition(labelTute.getX() + labelTute.getWidth() + Tools.getScreenPixels(30), labelTute.getY());
		content.addActor(iconTute);
		
		// -----------------
		// Cabrero
		// -----------------
		final Group grCabrero = new Group();
		
		// Lives in grCabrero with its checkboxes, so the whole cabrero row can be shown or hidden
		// with one setVisible call.
		Label labelCabrero = new Label(Tools.getString("cabrero_short"), lblStyleBody);
		labelCabrero.setPosition(labelTute.getX(), labelTute.getY() - Tools.getScreenPixels(150));
		grCabrero.addActor(labelCabrero);
		
		Image iconCabrero = new Image(AssetsHandler.getInstance().findRegion("ct_cabrero_icon"));
		iconCabrero.setPosition(labelCabrero.getX() + labelCabrero.getWidth() + Tools.getScreenPixels(15), labelCabrero.getY() + Tools.getScreenPixels(5));
		grCabrero.addActor(iconCabrero);
		
		content.addActor(grCabrero);
		
		// -----------------
		// Rounds
		// -----------------
		Label labelRounds = new Label(Tools.getString("cant_rounds"), lblStyleBody);
		// Shares its Y with the cabrero label, 150 scaled units below the tute row, putting rounds
		// and cabrero side by side.
		labelRounds.setPosition(labelCant.getX(), labelTute.getY() - Tools.getScreenPixels(150));
		content.addActor(labelRounds);
		
		Image iconRounds = new Image(AssetsHandler.getInstance().findRegion("ct_round_icon"));
		iconRounds.setPosition(labelRounds.getX() + labelRounds.getWidth() + Tools.getScreenPixels(30), labelRounds.getY() + Tools.getScreenPixels(5));
		content.addActor(iconRounds);
		
		
		
		
		// Set content group to modal
		mModal.addActor(content);
		
		
		// -----------------
		// Controls creation
		// -----------------
		BitmapFont bmpFontBut = AssetsHandler.getInstance().findBitmapFont("yanone");
		// Define buttons styles
		TextButton.TextButtonStyle style = new TextButton.TextButtonStyle();
		style.up = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("btn_create_table"));
		style.down = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("btn_create_table_over"));
		
		style.font = bmpFontBut;
		style.fontColor = Color.WHITE;
		
		// Positive button
		mPositiveButton = new TextButton(Tools.getString("create"), style);
		// Passes the live mModalData rather than a copy, so the receiver sees the current
		// selections.
		mPositiveButton.addListener(new ClickListener(){
			@Override
			public void clicked(InputEvent event, float x, float y) {
				if (positiveCallback == null) {
					close();
				} else {
					positiveCallback.onCallback(mModalData);
				}	
			}
		});
		
		mModal.addActor(mPositiveButton);
			
		// Negative button
		mNegativeButton = new TextButton(Tools.getString("cancel"), style);
		mNegativeButton.addListener(new ClickListener(){
			@Override
			public void clicked(InputEvent event, float x, float y) {
				if (negativeCallback == null) {
					close();	
				} else {
					negativeCallback.onCallback(null);
				}
			}
		});
		
		mModal.addActor(mNegativeButton);
		
		// Position buttons
		mPositiveButton.setPosition(mModal.getWidth() / 2 - mPositiveButton.getWidth() - Tools.getScreenPixels(20), Tools.getScreenPixels(60));
		mNegativeButton.setPosition(mModal.getWidth() / 2 + Tools.getScreenPixels(50), mPositiveButton.getY());
		
		// "Players" select group
		// Regions
		final TextureRegion checkOff = AssetsHandler.getInstance().findRegion("ct_checkbox_off");
		final TextureRegion checkOn = AssetsHandler.getInstance().findRegion("ct_checkbox_on");
				
		// Checkboxes start 40 units right of their row label and just below it; each new box moves
		// initX right by its width plus a 60-unit gap.
		float initX = labelCant.getX() + Tools.getScreenPixels(40);
		float initY = labelCant.getY() - labelCant.getHeight() - Tools.getScreenPixels(5);
		
		// Defaults to 2 players when no preference is stored. A stored value outside 2 to 4 leaves
		// every box unchecked while cantPlayers still holds that value.
		mModalData.cantPlayers = Tools.getPreferenceInt("prefs_cant_players", 2);
		// Set cabrero checkboxes visible when 3 players game is selected
		grCabrero.setVisible(mModalData.cantPlayers == 3);
		
		// Loop values 2, 3 and 4 are the selectable player counts, and each one is both the
		// checkbox name suffix and the stored value.
		for (int i = 2; i < 5; i++) {
			TextureRegion check;
			
			if (i == mModalData.cantPlayers) {
				check = checkOn;
			} else {
				check = checkOff;
			}
			
			final Image checkbox = new Image(check);
			// The name is how the click listener finds every box in this row to uncheck it.
			checkbox.setName("players_" + i);
			checkbox.setPosition(initX, initY);
			initX += checkbox.getWidth() + Tools.getScreenPixels(60);
			
			Label labelCheck = new Label(i + "", lblStyleBody);
			labelCheck.setPosition(checkbox.getX() + checkbox.getWidth() + Tools.getScreenPixels(5), checkbox.getY() - Tools.getScreenPixels(3));
			
			content.addActor(checkbox);
			content.addActor(labelCheck);
			
			// Copies the loop counter into a final local so the anonymous listener can capture
			// this box's value.
			final int cant = i;
			
			ClickListener clickListener = new ClickListener() {
				@Override
				public void clicked(InputEvent event, float x, float y) {
					Tools.playGenericClick();
					
					// Resets the whole row before checking the clicked box, so exactly one box in
					// the row shows as checked.
					for (int k = 2; k < 5; k++) {
						Image im = (Image) content.findActor("players_" + k);
						im.setDrawable(new TextureRegionDrawable(checkOff));
					}
					
					checkbox.setDrawable(new TextureRegionDrawable(checkOn));
					mModalData.cantPlayers = cant;
					
					// Set cabrero checkboxes visible when 3 players game is selected
					grCabrero.setVisible(mModalData.cantPlayers == 3);
				}				
			};
			
			// The same listener sits on the box and its number label, so clicking either one
			// selects the option.
			checkbox.addListener(clickListener);
			labelCheck.addListener(clickListener);
			
		}
		
		// -----------------
		// "Rounds" select group
		// -----------------
		Profile profile = Profile.getProfile();
		
		initX = labelCant.getX() + Tools.getScreenPixels(40);
		initY = labelRounds.getY() - labelRounds.getHeight() - Tools.getScreenPixels(5);
		
		// Taken from the profile as is; a value outside 1 to 4 matches no checkbox, so none starts
		// checked.
		mModalData.cantRounds = profile.totalRounds;
		
		for (int i = 1; i < 5; i++) {
			TextureRegion check;
			
			if (i == profile.totalRounds) {
				check = checkOn;
			} else {
				check = checkOff;
			}
			
			final Image checkbox = new Image(check);
			checkbox.setName("rounds_" + i);
			checkbox.setPosition(initX, initY);
			initX += checkbox.getWidth() + Tools.getScreenPixels(60);
			
			Label labelCheck = new Label(i + "", lblStyleBody);
			labelCheck.setPosition(checkbox.getX() + checkbox.getWidth() + Tools.getScreenPixels(5), checkbox.getY() - Tools.getScreenPixels(3));
			
			content.addActor(checkbox);
			content.addActor(labelCheck);
			
			final int cant = i;
			
			ClickListener clickListener = new ClickListener() {
				@Override
				public void clicked(InputEvent event, float x, float y) {
					Tools.playGenericClick();
					
					for (int k = 1; k < 5; k++) {
						Image im = (Image) content.findActor("rounds_" + k);
						im.setDrawable(new TextureRegionDrawable(checkOff));
					}
					
					checkbox.setDrawable(new TextureRegionDrawable(checkOn));
					mModalData.cantRounds = cant;
				}				
			};
			
			checkbox.addListener(clickListener);
			labelCheck.addListener(clickListener);
			
		}
		
		// -----------------
		// "Tute" select group
		// -----------------
		
		initX = labelTute.getX() + Tools.getScreenPixels(40);
		initY = labelCant.getY() - labelCant.getHeight() - Tools.getScreenPixels(5);
		
		// Turns the profile boolean into the row index: true gives 0 (the "yes" box) and false
		// gives 1 (the "no" box).
		mModalData.tute = profile.tute ? 0 : 1;
		
		for (int i = 0; i < 2; i++) {
			TextureRegion check;
			
			// Checks the box whose index matches the encoding above, so exactly one of the two
			// starts checked.
			if ((profile.tute && i == 0) || (!profile.tute && i == 1)) {
				check = checkOn;
			} else {
				check = checkOff;
			}
			
			final Image checkbox = new Image(check);
			checkbox.setName("tute_" + i);
			checkbox.setPosition(initX, initY);
			initX += checkbox.getWidth() + Tools.getScreenPixels(60);
			
			String s = i == 0 ? Tools.getString("yes") : Tools.getString("no");
			
			Label labelCheck = new Label(s, lblStyleBody);
			labelCheck.setPosition(checkbox.getX() + checkbox.getWidth() + Tools.getScreenPixels(5), checkbox.getY() - Tools.getScreenPixels(3));
			
			content.addActor(checkbox);
			content.addActor(labelCheck);
			
			final int cant = i;
			
			ClickListener clickListener = new ClickListener() {
				@Override
				public void clicked(InputEvent event, float x, float y) {
					Tools.playGenericClick();
					
					for (int k = 0; k < 2; k++) {
						Image im = (Image) content.findActor("tute_" + k);
						im.setDrawable(new TextureRegionDrawable(checkOff));
					}
					
					checkbox.setDrawable(new TextureRegionDrawable(checkOn));
					mModalData.tute = cant;
				}				
			};
			
			checkbox.addListener(clickListener);
			labelCheck.addListener(clickListener);
		}
		
		// -----------------
		// "Cabrero" select group
		// -----------------
		
		initX = labelCabrero.getX() + Tools.getScreenPixels(40);
		initY = labelCabrero.getY() - labelCabrero.getHeight() - Tools.getScreenPixels(5);
		
		// Same encoding as tute: 0 when the profile has cabrero enabled, 1 otherwise.
		mModalData.cabrero = profile.cabrero ? 0 : 1;
		
		for (int i = 0; i < 2; i++) {
			TextureRegion check;
			
			if ((profile.cabrero && i == 0) || (!profile.cabrero && i == 1)) {
				check = checkOn;
			} else {
				check = checkOff;
			}
			
			final Image checkbox = new Image(check);
			checkbox.setName("cabrero_" + i);
			checkbox.setPosition(initX, initY);
			initX += checkbox.getWidth() + Tools.getScreenPixels(60);
			
			String s = i == 0 ? Tools.getString("yes") : Tools.getString("no");
			
			Label labelCheck = new Label(s, lblStyleBody);
			labelCheck.setPosition(checkbox.getX() + checkbox.getWidth() + Tools.getScreenPixels(5), checkbox.getY() - Tools.getScreenPixels(3));
			
			// Added to grCabrero instead of content, so these boxes hide along with the cabrero
			// row.
			grCabrero.addActor(checkbox);
			grCabrero.addActor(labelCheck);
			
			final int cant = i;
			
			ClickListener clickListener = new ClickListener() {
				@Override
				public void clicked(InputEvent event, float x, float y) {
					Tools.playGenericClick();
					
					for (int k = 0; k < 2; k++) {
						// Searches from content even though the boxes sit in grCabrero; this works
						// because Group.findActor also searches nested groups.
						Image im = (Image) content.findActor("cabrero_" + k);
						im.setDrawable(new TextureRegionDrawable(checkOff));
					}
					
					checkbox.setDrawable(new TextureRegionDrawable(checkOn));
					mModalData.cabrero = cant;
				}				
			};
			
			checkbox.addListener(clickListener);
			labelCheck.addListener(clickListener);
		}
		
		// Overlayer actor
		OverlayerActor overlayerActor = new OverlayerActor(0, 0, mStage.getWidth(), mStage.getHeight(), new Color(0,0,0,0.5f));
		overlayerActor.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				close();
			}
		});
		
		mModalGroup = new Group();
		// The overlay is added before mModal, so it draws underneath and clicks on the modal reach
		// the modal's actors first.
		mModalGroup.addActor(overlayerActor);
		mModalGroup.addActor(mModal);
		// Starts hidden; only show or showStatic make it visible.
		mModalGroup.setVisible(false);
		mStage.addActor(mModalGroup);
	}
	
	public void show() {
		mIsShowing = true;
		mModalGroup.setVisible(true);
		
		// Group scaling works around the origin, which defaults to the bottom-left, so the
		// position is recalculated from the scaled size. For example, a 1280-wide stage with an
		// 800-wide background scaled to 1040 gives an X of 640 - 520 = 120.
		mModal.setScale(1.3f);
		float modalX = mStage.getWidth() / 2 - (bkgImage.getWidth() * mModal.getScaleX()) / 2;
		float modalY = mStage.getHeight() / 2 - (bkgImage.getHeight() * mModal.getScaleX()) / 2;
		mModal.setPosition(modalX, modalY);
	}
	
	/**
	 * Read-only mode: it titles the modal with the table's id, hides the cancel button, centres a
	 * relabelled positive button, and blocks input to every option. It does not apply the scale
	 * that show uses.
	 */
	public void showStatic(TableGame tableGame) {
		labelTitle.setText(Tools.getString("table_name", tableGame.id));
		mNegativeButton.setVisible(false);
		mPositiveButton.setX(mModal.getWidth() / 2 - mPositiveButton.getWidth() / 2);
		mPositiveButton.setText(Tools.getString("ok"));
		
		mIsShowing = true;
		mModalGroup.setVisible(true);
		
		Group gr = (Group) mModal.findActor("group_content");
		// Touchable.disabled on the group stops all its children, including the cabrero
		// checkboxes, from receiving clicks; the buttons are outside this group and stay active.
		gr.setTouchable(Touchable.disabled);
	}
	
	/**
	 * Only hides the modal; the actors stay on the stage with their current selections for the
	 * next show.
	 */
	public void close() {
		mIsShowing = false;
		mModalGroup.setVisible(false);
	}
	
	public void dispose() {
	}
	
	public boolean isShowing() {
		return mIsShowing;
	}
	
	public void toFront() {
		// Raises the overlay and modal above actors added to the stage later, which would
		// otherwise draw over them.
		mModalGroup.toFront();
	}

	/**
	 * Changes only the text; the positive button keeps its size and position.
	 */
	public void setTitle(String title, String butPos) {
		labelTitle.setText(title);
		mPositiveButton.setText(butPos);
	}
}
