/*
 * Image button that counts a touch only where its hit mask pixmap is not fully transparent, so
 * transparent corners of the button ignore clicks. It also disposes that pixmap.
 */
package com.lordalin.tute.ui;

import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Disposable;

public class PixHitImageButton extends ImageButton implements Disposable
{
	// Members
	private Pixmap mPixmap;
	
	public PixHitImageButton(TextureRegionDrawable imageUp, TextureRegionDrawable imageDown, Pixmap pPixmap)
	{
		super(imageUp, imageDown);
		
		this.mPixmap = pPixmap;
	}
	
	@Override
	public Actor hit(float x, float y, boolean touchable)
	{	
		if (touchable && getTouchable() != Touchable.enabled)
			return null;
		int iX = (int)x;
		// Pixmap rows run top-down while scene2d y runs bottom-up, so y is flipped against the
		// pixmap height. The mask is assumed to match the button's size in local coordinates.
		int iY = mPixmap.getHeight() - (int)y;
	    
	    int pixel = mPixmap.getPixel(iX, iY);
	        
	    // The low byte of the RGBA8888 value from `getPixel` is alpha; a zero alpha counts as a
	    // miss.
	    if ((pixel & 0x000000ff) == 0)
	    	return null;
	        
	    return this;
	}

	@Override
	public void dispose()
	{
		mPixmap.dispose();
	}
}
