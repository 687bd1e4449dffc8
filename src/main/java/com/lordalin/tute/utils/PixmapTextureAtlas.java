package com.lordalin.tute.utils;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.g2d.TextureAtlas.TextureAtlasData;

// An atlas page kept in memory as a Pixmap, to copy single regions (pixel hit tests of the map regions)
public class PixmapTextureAtlas {

	private Pixmap mPage;
	private TextureAtlasData mData;

	public PixmapTextureAtlas(FileHandle pPngFile, FileHandle pAtlasFile) {
		mPage = new Pixmap(pPngFile);
		// Region coordinates refer to mPage, the single page loaded.
		mData = new TextureAtlasData(pAtlasFile, pAtlasFile.parent(), false);
	}

	// Copy of the region's packed pixels, of exactly the region's size (regions must not be rotated)
	public Pixmap createPixmap(String pRegionName) {
		for (TextureAtlasData.Region region : mData.getRegions()) {
			if (region.name.equals(pRegionName)) {
				Pixmap pixmap = new Pixmap(region.width, region.height, Pixmap.Format.RGBA8888);
				// With no blending the alpha is copied unchanged, and the hit tests read it.
				pixmap.setBlending(Pixmap.Blending.None);
				pixmap.drawPixmap(mPage, 0, 0, region.left, region.top, region.width, region.height);
				return pixmap;
			}
		}
		// Returns null when no region has the name; the caller owns any returned pixmap and must
		// dispose it.
		return null;
	}

	public void dispose() {
		mPage.dispose();
	}
}
