/*
 * Slides a single text banner down from the top edge of a scene2d stage, holds it, and slides it
 * back out. The constructor places the group just above the stage top, replacing any actor already
 * named "notifications_bar". Timed show() calls queue a move-down, wait and move-up sequence on
 * the render thread, optionally hiding ads meanwhile and detaching the bar afterwards. fixedShow()
 * leaves the bar down until close(), and cancelAction() snaps it back to its start. Ads are
 * restored to the value Tools.showAds() gave at construction.
 */
package com.lordalin.tute.screens.modals;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.actions.SequenceAction;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.utils.Align;
import com.lordalin.tute.utils.AssetsHandler;
import com.lordalin.tute.utils.Callback;
import com.lordalin.tute.utils.ScreenManager;
import com.lordalin.tute.utils.Tools;

public class NotificationsBar {
	private Group mModalGroup;
	private Stage mStage;
	private Label mLabelBody;
	/**
	 * Last sequence queued; cancelAction() can remove only this one.
	 */
	private SequenceAction mSequenceAction;
	private boolean mIsShowing;
	public static final int WAITING_TIME = 20;
	/**
	 * Start position: centred horizontally, with y equal to the stage height so the bar sits just
	 * off-screen above.
	 */
	private float mInitialX,mInitialY;
	public Callback<Object> callback;
	private boolean mFixed;
	/**
	 * Ad setting captured once at construction and restored by close() and by the timed show's
	 * completion step.
	 */
	private boolean mShowAds;
	
	public NotificationsBar(Stage pStage){
		mStage = pStage;
		// Background
		Image bkgImage = new Image(AssetsHandler.getInstance().findRegion("notibar"));

        // Removing any existing bar with this name keeps only one on the stage, since this group
        // takes the same name below.
        Actor notif = pStage.getRoot().findActor("notifications_bar");
        if (notif != null) {
            notif.remove();
        }
        mModalGroup = new Group();
		mInitialX = mStage.getWidth() / 2 - bkgImage.getWidth() / 2 ;
		mInitialY = mStage.getHeight();
		mModalGroup = new Group();
		mModalGroup.setPosition(mInitialX, mInitialY);
		mModalGroup.setHeight(bkgImage.getHeight());
		mModalGroup.setWidth(bkgImage.getWidth());
		
		BitmapFont bmpFont = AssetsHandler.getInstance().findBitmapFont("yanone");
		Label.LabelStyle lblStyle = new Label.LabelStyle(bmpFont, Color.WHITE);
		
		mLabelBody = new Label("",lblStyle);
		mLabelBody.setAlignment(Align.center);
		mLabelBody.setFontScale(1.2f);
		// The label is inset 35 scaled pixels on each side (hence width minus 70) and 15 from the
		// bottom.
		mLabelBody.setBounds(Tools.getScreenPixels(35),Tools.getScreenPixels(15),
				mModalGroup.getWidth() - Tools.getScreenPixels(70), mModalGroup.getHeight());
		mLabelBody.setWrap(true);
		mModalGroup.addActor(bkgImage);
		mModalGroup.addActor(mLabelBody);
		mModalGroup.setName("notifications_bar");
		mStage.addActor(mModalGroup);

		// Group.setZIndex clamps an index past the child count to the last slot, so 500 puts the
		// bar above every actor present now.
		mModalGroup.setZIndex(500);

		mShowAds = Tools.showAds();
	}


	
	public void show(final String text, final float delay, final boolean remove, final boolean hideAds){
		// Posted so the scene graph is changed only on the render thread, which lets callers use
		// this from other threads; the work runs on a later frame.
		Gdx.app.postRunnable(new Runnable() {
			@Override
			public void run() {
				if(hideAds) {
					ScreenManager.getHandler().showAds(false);
				}
				// The bar is detached after a show with remove=true. Re-adding it first drops any
				// other bar with the same name.
				if (mModalGroup.getStage() == null) {
					Actor notif = mStage.getRoot().findActor("notifications_bar");
					if (notif != null) {
						notif.remove();
					}
					mStage.addActor(mModalGroup);
				}
				mLabelBody.setText(text);
				mIsShowing = true;
				// Timeline: 0.2 s down until the bar's top meets the stage top, delay seconds
				// visible, then 0.2 s back up. For example, show(text) stays on screen about 4.4 s
				// in total.
				Action actionMoveDown = Actions.moveTo(mModalGroup.getX(), mStage.getHeight() - mModalGroup.getHeight(), 0.2f);
				Action actionDelay = Actions.delay(delay);
				Action actionMoveUp = Actions.moveTo(mModalGroup.getX(), mStage.getHeight(), 0.2f);
				// Clears the showing flag and restores ads only after the bar has left the screen.
				Action completeAction = Actions.run(new Runnable() {
					@Override
					public void run() {
						mIsShowing = false;
						if(hideAds) {
							ScreenManager.getHandler().showAds(mShowAds);
						}
					}
				});
				// removeActor runs last, so the group leaves the stage only once it is off-screen.
				if (remove)
					mSequenceAction = Actions.sequence(actionMoveDown,actionDelay,actionMoveUp,completeAction,Actions.removeActor());
				else
					mSequenceAction = Actions.sequence(actionMoveDown,actionDelay,actionMoveUp,completeAction);
				// Earlier actions are not cleared, so a second show during a running one makes
				// both sequences move the bar at once.
				mModalGroup.addAction(mSequenceAction);
				toFront();
			}
		});
	}
	
	public void show(String text, float delay){
		 show(text, delay, false, false);
	}
	
	public void show(String text){
		show(text, 4,false, false);
	}
	
	public void show(String text, boolean remove){
		show(text, 4,remove, false);
	}

	public void show(String text, boolean remove, boolean hideAds){
		show(text, 4, remove, hideAds);
	}
	
	/**
	 * Runs on the caller's thread without posting and has no move-up step, so the bar stays down
	 * until close() or cancelAction().
	 */
	public void fixedShow(String text){
		ScreenManager.getHandler().showAds(false);
		mFixed = true;
		mLabelBody.setText(text);
		mIsShowing = true;
		Action actionMoveDown = Actions.moveTo(mModalGroup.getX(), mStage.getHeight() - mModalGroup.getHeight(), 0.2f);
		mSequenceAction = Actions.sequence(actionMoveDown);
		mModalGroup.addAction(mSequenceAction);
	}
	
	/**
	 * Slides the bar up and restores the constructor-time ad setting; both flags clear at once,
	 * not when the move ends.
	 */
	public void close(){
		ScreenManager.getHandler().showAds(mShowAds);
		Action actionMoveUp = Actions.moveTo(mModalGroup.getX(), mStage.getHeight(), 0.2f);
		mSequenceAction = Actions.sequence(actionMoveUp);
		mModalGroup.addAction(mSequenceAction);
		mFixed = false;
		mIsShowing = false;
	}
	
	public void updateText(String text){
		mLabelBody.setText(text);
	}

	public void dispose() {
		mModalGroup.remove();
	}

	public boolean isShowing() {
		return mIsShowing;		
	}
	
	public boolean isFixed(){
		return mFixed;
	}
	
	public void setZIndex(int zIndex){
		mModalGroup.setZIndex(zIndex);
	}
	
	public void toFront(){
		mModalGroup.toFront();
	}

	/**
	 * Stops only the most recently stored sequence and jumps the bar to its starting position
	 * without animation; any exception is ignored.
	 */
	public void cancelAction() {
		try{
			mModalGroup.removeAction(mSequenceAction);
			mIsShowing = false;
			mModalGroup.setPosition(mInitialX, mInitialY);
		}catch(Exception e){}

	}
	
	public void setName(String name){
		mModalGroup.setName(name);
	}
}
