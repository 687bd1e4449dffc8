/*
 * Turns a Pixmap into a texture region of an exact size by scaling it to cover the target and
 * cutting off the overflow evenly on both sides.
 */
package com.lordalin.tute.utils;

import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;

public class ImageUtils {

	// Scales pSource to fill pWidth x pHeight, cropping the centre; the caller keeps ownership of pSource (GL thread)
	public static TextureRegion getCroppedTextureRegion(Pixmap pSource, int pWidth, int pHeight) {
		// The larger ratio makes the scaled source cover both sides; e.g. a 200x100 source into
		// 50x50 gives max(0.25, 0.5) = 0.5, so a 100x100 source window is used.
		float scale = Math.max((float) pWidth / pSource.getWidth(), (float) pHeight / pSource.getHeight());
		int srcWidth = Math.round(pWidth / scale);
		int srcHeight = Math.round(pHeight / scale);

		Pixmap cropped = new Pixmap(pWidth, pHeight, Pixmap.Format.RGBA8888);
		cropped.setFilter(Pixmap.Filter.BiLinear);
		// The offsets centre that window; in the example they are (50, 0), so 50 columns are
		// dropped on each side.
		cropped.drawPixmap(pSource, (pSource.getWidth() - srcWidth) / 2, (pSource.getHeight() - srcHeight) / 2, srcWidth, srcHeight,
				0, 0, pWidth, pHeight);

		Texture texture = new Texture(cropped);
		texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
		// The Texture already holds the pixels, so only the temporary pixmap is freed here;
		// whoever keeps the returned region owns its texture.
		cropped.dispose();
		return new TextureRegion(texture);
	}
}
