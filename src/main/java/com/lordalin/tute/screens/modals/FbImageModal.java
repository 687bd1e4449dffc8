/*
 * Shows a profile picture for a given id full-screen over an opaque black overlay, closing on a
 * tap on either the overlay or the picture. show() first displays any cached small image for the
 * id, then requests a larger one from a URL chosen per platform. The download callback hops onto
 * the render thread, where a picture for an id no longer shown is discarded. mFbId and mTexture
 * are shared by show(), that callback and remove(): each new picture's texture replaces and
 * disposes the previous one, and remove() disposes the last one and detaches the actors.
 */
package com.lordalin.tute.screens.modals;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.lordalin.tute.services.JedisService;
import com.lordalin.tute.ui.OverlayerActor;
import com.lordalin.tute.utils.Callback;
import com.lordalin.tute.utils.ImageUtils;
import com.lordalin.tute.utils.LocalCache;
import com.lordalin.tute.utils.LogUtil;
import com.lordalin.tute.utils.ScreenManager;
import com.lordalin.tute.utils.Tools;

public class FbImageModal {
	
	private Stage mStage;
	private Group mModalGroup;
	private boolean mIsShowing;
	public Callback<Object> callback;
	private Group mModal;
	private LoadingModal mLoadingScene;
	private Image mAvatarImage;
	/**
	 * Side length in pixels of the avatar and of the requested picture, taken from the
	 * screen-scaled stage height.
	 */
	private int SIZE;
	private String mFbId; // the id shown
	private Texture mTexture; // the last image loaded
	
	public FbImageModal(Stage pStage) {
		this.mStage = pStage;
		
		this.mModalGroup = new Group();

		OverlayerActor overlayerActor = new OverlayerActor(0, 0,
				this.mStage.getWidth(), this.mStage.getHeight(), new Color(0, 0,
						0, 1));
		
		ClickListener listener = new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				LogUtil.i("CLICKED FB MODAL");
				close();
			}
		};
		
		overlayerActor.addListener(listener);
		
		SIZE = (int) Tools.getScreenPixels(this.mStage.getHeight());
		
		float x = this.mStage.getWidth() / 2;
		float y = this.mStage.getHeight() / 2;
		
		mModal = new Group();
		mModal.setPosition(x, y);

		mModal.setWidth(mStage.getWidth());
		mModal.setHeight(mStage.getWidth());
		
		mAvatarImage = new Image();
		mAvatarImage.setWidth(SIZE);
		mAvatarImage.setHeight(SIZE);
		
		// The group's origin is the stage center, so offsetting by half the size centers the
		// picture there.
		mAvatarImage.setPosition(-mAvatarImage.getWidth() / 2, -mAvatarImage.getHeight() / 2);
		mAvatarImage.addListener(listener);

		mModal.addActor(mAvatarImage);
		
		// Built on the same stage; this class only closes it or brings it to the front.
		mLoadingScene = new LoadingModal(this.mStage);
		
		this.mModalGroup.addActor(overlayerActor);
		this.mModalGroup.addActor(mModal);
		this.mModalGroup.setVisible(false);
		this.mModalGroup.setName("fb_modal");

		this.mStage.addActor(this.mModalGroup);
		this.mModalGroup.setZIndex(300);
	}

	public void show(String pFbId) {
		mFbId = pFbId;
		this.mIsShowing = true;
		this.mModalGroup.setVisible(true);
		
		// Cleared so the previous person's picture is not shown while the new one loads.
		mAvatarImage.setDrawable(null);
		
		TextureRegionDrawable trd = LocalCache.imagesCache.get(pFbId);
		if(trd != null) {
			mAvatarImage.setDrawable(trd);
		}
		
		loadBigAvatarFromFacebook(pFbId);
	}

	public void close() {
		this.mIsShowing = false;
		this.mModalGroup.setVisible(false);
		mLoadingScene.close();
	}

	public void dispose() {
		this.mModalGroup.remove();
	}

	public boolean isShowing() {
		return this.mIsShowing;
	}
	
	public void setZIndex(int pnewZIndex) {
		this.mModalGroup.setZIndex(pnewZIndex);
	}
	
	public void loadBigAvatarFromFacebook(final String facebookId) {
		String baseURL = "http://graph.facebook.com/" + facebookId + "/picture?width=" + SIZE;
		if(Tools.isIOS() || Tools.isDesktop()) {
			baseURL = "http://images.example/image/get?fb_id=" + facebookId + "&w=" + SIZE + "&h=" + SIZE;
		} else if(Tools.isHtml5()) {
			// The placeholder is replaced in the literal before the size is appended, e.g. id 42
			// and SIZE 512 give base URL + "/fb/42/picture?width=512".
			baseURL = JedisService.getBaseUrl() + "/fb/%s/picture?width=".replace("%s", facebookId) + SIZE;
			LogUtil.i("Getting fb image for: " + baseURL);
		}

		try{
			ScreenManager.getPlatformUtils().getRemotePixmap(baseURL , new Callback<Pixmap>() {
				@Override
				public void onCallback(final Pixmap pPixmap) {
					LogUtil.i("Got to callback");
					// Textures must be built on the render thread, so the work is posted there.
					Gdx.app.postRunnable(new Runnable() {
						@Override
						public void run() {
							// A null pixmap leaves the current drawable as it is.
							if(pPixmap != null && !facebookId.equals(mFbId)) {
								// the image of an id no longer shown
								pPixmap.dispose();
							} else if(pPixmap != null) {
								TextureRegion tr = ImageUtils.getCroppedTextureRegion(pPixmap, (int)mAvatarImage.getWidth(), (int)mAvatarImage.getHeight());
								pPixmap.dispose();
								mLoadingScene.close();
								// Disposing the previous texture first keeps at most one
								// downloaded texture alive.
								if (mTexture != null) mTexture.dispose();
								mTexture = tr.getTexture();
								mAvatarImage.setDrawable(new TextureRegionDrawable(tr));
							}
						}
					});
				}
			});
			
			LogUtil.i("loading facebook image.");
		} catch(Exception e) {
			LogUtil.e(e);
		}
	}

	public void toFront() {
		mModalGroup.toFront();
		// Called second so the loading modal ends up above this one.
		mLoadingScene.toFront();
		
	}

	public void remove() {
		// Clearing the id makes any download finishing later fail the id check and be disposed.
		mFbId = null;
		if (mTexture != null) mTexture.dispose();
		mTexture = null;
		mAvatarImage.remove();
		mModal.remove();
		mModalGroup.remove();
	}
}
