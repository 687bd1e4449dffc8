/*
 * Tests image helpers against real pixel data. An atlas region is cut into its own Pixmap for
 * pixel-exact hits on PixHitImageButton. A Spine attachment loader searches several atlases. The
 * avatar crop is checked by capturing the bytes the fake GL uploads. Each test installs GdxFakes
 * first because Pixmap and Texture need natives and a GL.
 */
package com.lordalin.tute.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.PixmapIO;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.esotericsoftware.spine.attachments.RegionAttachment;
import com.lordalin.tute.ui.PixHitImageButton;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;

public class ImageHelpersTest {

	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();

	@Test
	public void regionPixmapHitsOnlyTheDrawnPixel() throws Exception {
		GdxFakes.install();
		Pixmap page = new Pixmap(8, 8, Pixmap.Format.RGBA8888);
		page.drawPixel(4, 3, 0xff0000ff); // region "b" at (3,2) 4x3: local (1,1)
		FileHandle png = new FileHandle(new File(mFolder.getRoot(), "regions.png"));
		PixmapIO.writePNG(png, page);
		FileHandle atlas = new FileHandle(new File(mFolder.getRoot(), "regions.atlas"));
		// Written in libGDX's text atlas format: b is packed 4x3 at (3,2), with original size 6x5
		// and offset 1,1, and a fills a corner that holds no drawn pixel.
		atlas.writeString("regions.png\nsize: 8,8\nformat: RGBA8888\nfilter: Nearest,Nearest\nrepeat: none\n"
				+ "a\n  rotate: false\n  xy: 0, 0\n  size: 2, 2\n  orig: 2, 2\n  offset: 0, 0\n  index: -1\n"
				+ "b\n  rotate: false\n  xy: 3, 2\n  size: 4, 3\n  orig: 6, 5\n  offset: 1, 1\n  index: -1\n", false);

		Pixmap region = new PixmapTextureAtlas(png, atlas).createPixmap("b");
		// The pixmap covers only the packed 4x3 pixels, not the 6x5 original size.
		assertEquals(4, region.getWidth());
		assertEquals(3, region.getHeight());

		TextureRegionDrawable drawable = new TextureRegionDrawable(new TextureRegion());
		PixHitImageButton button = new PixHitImageButton(drawable, drawable, region);
		assertSame(button, button.hit(1, 2, true)); // pixmap row = height - y = 1
		// (2,2) is column 2 of row 1, which is transparent.
		assertNull(button.hit(2, 2, true));
		// y 1 maps to row 2, which holds no drawn pixel.
		assertNull(button.hit(1, 1, true));
	}

	@Test
	public void attachmentRegionIsLookedUpInEveryAtlas() {
		GdxFakes.install();
		Texture texture = new Texture(new Pixmap(1, 1, Pixmap.Format.RGBA8888));
		TextureAtlas first = new TextureAtlas();
		first.addRegion("timer", texture, 0, 0, 1, 1);
		TextureAtlas second = new TextureAtlas();
		TextureAtlas.AtlasRegion flip = second.addRegion("flip", texture, 0, 0, 1, 1);

		// flip exists only in the second atlas, so the lookup goes on past the first.
		RegionAttachment attachment = new MultiAtlasAttachmentLoader(first, second).newRegionAttachment(null, "card", "flip");
		assertSame(flip, attachment.getRegion());
		try {
			// A region found in no atlas is expected to throw a RuntimeException.
			new MultiAtlasAttachmentLoader(first, second).newMeshAttachment(null, "card", "missing");
			throw new AssertionError("a missing region must fail");
		} catch (RuntimeException expected) {
		}
	}

	@Test
	public void avatarIsScaledToFillAndCentreCropped() {
		GdxFakes.install();
		// 64 bytes hold the 4x4 RGBA8888 result.
		final ByteBuffer uploaded = ByteBuffer.allocate(64);
		Gdx.gl = GdxFakes.fake(GL20.class, new InvocationHandler() {
			public Object invoke(Object p, Method m, Object[] a) {
				// Argument 8 of glTexImage2D is the pixel buffer; duplicate() reads it without
				// moving the pixmap buffer's own position.
				if (m.getName().equals("glTexImage2D")) uploaded.put(((ByteBuffer) a[8]).duplicate()); // the pixmap is freed after
				return null;
			}
		});
		Pixmap source = new Pixmap(4, 2, Pixmap.Format.RGBA8888); // red | green green | blue
		source.setColor(Color.GREEN);
		source.fill();
		source.drawPixel(0, 0, 0xff0000ff);
		source.drawPixel(0, 1, 0xff0000ff);
		source.drawPixel(3, 0, 0x0000ffff);
		source.drawPixel(3, 1, 0x0000ffff);

		// Filling 4x4 from 4x2 scales by 2 to 8x4: columns 0-1 red, 2-5 green, 6-7 blue. The
		// centred 4-column crop keeps 2-5, so every pixel is green.
		TextureRegion region = ImageUtils.getCroppedTextureRegion(source, 4, 4);
		assertEquals(4, region.getRegionWidth());
		assertEquals(4, region.getRegionHeight());
		for (int i = 0; i < 16; i++) {
			// ByteBuffer reads big-endian by default, so 0x00ff00ff is opaque green in RGBA order.
			assertEquals("pixel " + i, 0x00ff00ff, uploaded.getInt(i * 4));
		}
	}
}
