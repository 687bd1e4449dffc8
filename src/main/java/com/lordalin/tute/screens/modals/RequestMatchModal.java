/*
 * Builds a scene2d challenge dialog that shows another player's name, avatar, a speech bubble with
 * a challenge phrase and a rank badge, with accept and cancel buttons. The constructor builds the
 * whole actor tree once and adds it to the stage hidden. show() fills it for one Profile, rebuilds
 * the speech bubble, and starts an asynchronous rank lookup through JedisService. When that lookup
 * answers, the orange rank badge is added later on the render thread. close() only hides the group
 * so the same instance can be reused, while dispose() detaches it from the stage.
 */
package com.lordalin.tute.screens.modals;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.NinePatch;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.lordalin.tute.model.Profile;
import com.lordalin.tute.services.JedisService;
import com.lordalin.tute.ui.OverlayerActor;
import com.lordalin.tute.utils.AssetsHandler;
import com.lordalin.tute.utils.Callback;
import com.lordalin.tute.utils.Tools;

public class RequestMatchModal {
	
	private Stage mStage;
	private Group mModalGroup, mModal;
	private BitmapFont mBmpFont;
	
	private Label mLabelTitle;
	private TextButton mPositiveButton, mNegativeButton;
	/**
	 * Both groups are rebuilt on every show; the previous ones are removed first so bubbles and
	 * badges do not pile up.
	 */
	private Group mBubbleGroup;
	private Group mRankGroup;

	/**
	 * When set, a button click calls the callback with null and does not close the modal, so the
	 * callback must call close() itself.
	 */
	public Callback<Object> positiveCallback;
	public Callback<Object> negativeCallback;
	public Callback<Object> denounceCallback;
	
	public Image mImageAvatar;
	/**
	 * Base bubble patch; mNinePatchOrange is an orange-tinted copy used for the rank badge.
	 */
	private NinePatch mNinePatch;
	private NinePatch mNinePatchOrange;
	

	private boolean mIsShowing;
	
	public RequestMatchModal(Stage pStage){
		mStage = pStage;
		
		mBmpFont = AssetsHandler.getInstance().findBitmapFont("yanone");
		Image mBkgImage = new Image(AssetsHandler.getInstance().findRegion("modal_bkg"));
		
		// Centers the panel on the stage, e.g. stage width 1080 and background width 800 give x =
		// 540 - 400 = 140.
		float modalX = mStage.getWidth()/2f - mBkgImage.getWidth()/ 2f;
		float modalY = mStage.getHeight()/2f - mBkgImage.getHeight()/ 2f;
		
		mModal = new Group();
		mModal.setPosition(modalX, modalY);
		mModal.setSize(mBkgImage.getWidth(), mBkgImage.getHeight());
		
		mModalGroup = new Group();

		// Semi-transparent black overlay over the whole stage; it is added before mModal so it
		// draws behind the panel.
		final OverlayerActor overlayerActor = new OverlayerActor(0, 0, mStage.getWidth(), mStage.getHeight(), new Color(0, 0, 0, 0.5f));
		
		Label.LabelStyle lblStyleTitle = new Label.LabelStyle(AssetsHandler.getInstance().findBitmapFont("yanone_b_100"), Color.WHITE);
		mLabelTitle = new Label("Title", lblStyleTitle);
		mLabelTitle.setAlignment(Align.top, Align.center);
		// The label spans the whole panel, shifted right and down, so top alignment places the
		// name near the top edge; ellipsis truncates long names.
		mLabelTitle.setBounds(Tools.getScreenPixels(15), -Tools.getScreenPixels(45), mModal.getWidth(), mModal.getHeight());
		mLabelTitle.setEllipsis(true);
		mLabelTitle.setTouchable(Touchable.disabled);
		
		mPositiveButton = new TextButton(Tools.getString("ok"), Tools.getGenericModalPositiveButtonStyle());
		mPositiveButton.addListener(new ClickListener(){
			@Override
			public void clicked(InputEvent event, float x, float y) {
				if (positiveCallback == null) 
					close();
				else 
				positiveCallback.onCallback(null);
			}});
		
		mNegativeButton = new TextButton(Tools.getString("cancel"), Tools.getGenericModalNegativeButtonStyle());
		mNegativeButton.addListener(new ClickListener(){
			@Override
			public void clicked(InputEvent event, float x, float y) {
				if (negativeCallback == null) 
					close();
				else 
					negativeCallback.onCallback(null);
			}});
		
		// The positive button ends 20 scaled pixels left of the center, and the negative button
		// starts 50 scaled pixels right of it on the same row.
		mPositiveButton.setPosition(mModal.getWidth()/2f - mPositiveButton.getWidth() - Tools.getScreenPixels(20), Tools.getScreenPixels(60));
		mNegativeButton.setPosition(mModal.getWidth()/2f + Tools.getScreenPixels(50), mPositiveButton.getY());

		mImageAvatar = new Image(AssetsHandler.getInstance().findRegion("default_man"));
		mImageAvatar.setSize(Tools.getScreenPixels(325), Tools.getScreenPixels(325));
		mImageAvatar.setPosition(Tools.getScreenPixels(145), mModal.getHeight()/ 2 - Tools.getScreenPixels(30));
		
		// Insets are left 75, right 60, top 44 and bottom 104, scaled to screen pixels; only the
		// center stretches when the bubble is resized.
		mNinePatch = new NinePatch(AssetsHandler.getInstance().findRegion("gp_bubble_left"), (int)Tools.getScreenPixels(75), (int)Tools.getScreenPixels(60), (int)Tools.getScreenPixels(44), (int)Tools.getScreenPixels(104));
		mNinePatchOrange = new NinePatch(mNinePatch, Color.ORANGE);
		
		mModal.addActor(mBkgImage);
		mModal.addActor(mImageAvatar);
		mModal.addActor(mLabelTitle);
		mModal.addActor(mPositiveButton);
		mModal.addActor(mNegativeButton);
		
		mModalGroup.addActor(overlayerActor);
		mModalGroup.addActor(mModal);
	
		// Stays hidden until show(); the high z-index keeps it above the stage's other actors.
		mModalGroup.setVisible(false);
		mModalGroup.setName("request_match_modal");
		mStage.addActor(mModalGroup);
		mModalGroup.setZIndex(200);
	}
	
	public void show(Profile profile){
		// The callback may run off the render thread, so the badge is built inside postRunnable; a
		// null result simply leaves no badge.
		JedisService.getRanks("ranking", profile.emailId, new Callback<Object>() {
			@Override
			public void onCallback(Object pCallbackValue) {
				if (pCallbackValue != null){
					Long rank = (Long) ((Object[])pCallbackValue)[0];
					// ranking positions are zero-based
					rank++;
					final Long position = rank;
					Gdx.app.postRunnable(new Runnable() {
						@Override
						public void run() {
							addBubbleRank(position);
						}
					});
				}
			}
		});
		
		mIsShowing = true;
		mLabelTitle.setText(profile.getName().toUpperCase());
		// The amount in the challenge phrase is fixed at 200.
		int total = 200;
		String message = Tools.getString("challenge_phrase", total);
		
		Image imageBubble = new Image(new NinePatchDrawable(mNinePatch));
		
		// Measures the phrase wrapped to 430 scaled pixels, so the label and bubble can be sized
		// from the real text extent.
		GlyphLayout tBounds = new GlyphLayout();
		tBounds.setText(mBmpFont, message, new Color(79f/255f, 45f/255f, 15f/255f, 1f), Tools.getScreenPixels(430), Align.center, true);
		
		Label.LabelStyle style = new Label.LabelStyle(mBmpFont, new Color(79f/255f, 45f/255f, 15f/255f, 1f));
		Label contentLabel = new Label(message, style);
		contentLabel.setAlignment(Align.center, Align.left);
		contentLabel.setWrap(true);
		contentLabel.setFontScale(0.9f);
		contentLabel.setSize(tBounds.width - Tools.getScreenPixels(20), tBounds.height);
		
		float marginX = Tools.getScreenPixels(100);
		// The bubble is at least 216 scaled pixels tall; longer text makes it its text height plus
		// 20.
		float max = Math.max(tBounds.height + Tools.getScreenPixels(20), Tools.getScreenPixels(216));
		contentLabel.setSize(tBounds.width, max);
		// Adds a 100-pixel margin on each side, e.g. text width 400 gives a bubble 600 wide.
		imageBubble.setSize( tBounds.width + 2 * marginX,  max);
		
		contentLabel.setPosition(imageBubble.getX() + marginX - Tools.getScreenPixels(8), Tools.getScreenPixels(10));
		
		// The old rank badge is removed here too, before the new lookup answers, so a stale rank
		// is never shown for another profile.
		if (mBubbleGroup != null)
			mBubbleGroup.remove();
		if (mRankGroup != null)
			mRankGroup.remove();
		
		mBubbleGroup = new Group();
		mBubbleGroup.setSize(imageBubble.getWidth(), imageBubble.getHeight());
		mBubbleGroup.addActor(imageBubble);
		mBubbleGroup.addActor(contentLabel);
		
		mBubbleGroup.setPosition(mImageAvatar.getX() + mImageAvatar.getWidth() +Tools.getScreenPixels(3), mImageAvatar.getY() + Tools.getScreenPixels(20));
				
		mModal.addActor(mBubbleGroup);
		
		mModalGroup.setVisible(true);
		// The local avatar is shown at once; for Facebook profiles loadFacebookImage is then given
		// the same Image.
		mImageAvatar.setDrawable(new TextureRegionDrawable(Tools.getAvatarRegion(profile)));
		
		if (profile.hasFacebook()){
			Tools.loadFacebookImage(profile.facebookId, mImageAvatar, null);
		}
	}
	
	protected void addBubbleRank(Long rank) {
		String finalRank;
		
		// A rank of 0 or below is shown as "-"; otherwise, e.g. rank 3 becomes "#3".
		if (rank > 0)
			finalRank = "#"+rank;
		else 
			finalRank = "-";
		
		BitmapFont bmpFont = AssetsHandler.getInstance().findBitmapFont("burbank");
		Image imageBubble = new Image(new NinePatchDrawable(mNinePatchOrange));
		
		GlyphLayout tBounds = new GlyphLayout();
		tBounds.setText(bmpFont, finalRank, Color.WHITE, Tools.getScreenPixels(250), Align.center, true);
		
		Label.LabelStyle style = new Label.LabelStyle(bmpFont, Color.WHITE);
		Label contentLabel = new Label(finalRank, style);
		contentLabel.setAlignment(Align.center, Align.left);
		contentLabel.setWrap(true);
		contentLabel.setSize(tBounds.width, tBounds.height);
		
		// Pads the badge by 30 scaled pixels on each side horizontally and by 30 in total
		// vertically.
		imageBubble.setSize( tBounds.width + Tools.getScreenPixels(60),  tBounds.height + Tools.getScreenPixels(30));
		
		contentLabel.setPosition(imageBubble.getX() + Tools.getScreenPixels(30), Tools.getScreenPixels(20));
		
		mRankGroup = new Group();
		mRankGroup.setSize(imageBubble.getWidth(), imageBubble.getHeight());
		mRankGroup.addActor(imageBubble);
		mRankGroup.addActor(contentLabel);
		
		// Centers the badge under the avatar, straddling the avatar's bottom edge by half its
		// height.
		mRankGroup.setPosition(mImageAvatar.getX() + mImageAvatar.getWidth()/2f - mRankGroup.getWidth()/2f , mImageAvatar.getY() - mRankGroup.getHeight()/ 2);
		
		mModal.addActor(mRankGroup);
		
	}

	
	public void close() { 
		// Hiding keeps the bubble and badge until the next show() replaces them.
		mIsShowing = false;
		mModalGroup.setVisible(false);
	}
	
	public void dispose() {
		// After this the group is no longer on the stage, so show() alone will not make it visible
		// again.
		mModalGroup.remove();
	}

	public boolean isShowing() {
		return mIsShowing;
	}

	public void setZIndex(int zIndex) {
		 mModalGroup.setZIndex(zIndex);
	}
	
	public float getY() {
		return mModal.getY();
	}
	
	/**
	 * Moves only the inner panel; the full-screen overlay stays in place.
	 */
	public void setY(float y) {
		mModal.setY(y);
	}

	public Image getAvatarImage() {
		return mImageAvatar;
	}

	public void toFront() {
		mModalGroup.toFront();
	}

}
