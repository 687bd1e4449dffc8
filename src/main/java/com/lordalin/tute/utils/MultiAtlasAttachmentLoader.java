/*
 * Supplies Spine skeleton loading with attachments whose texture regions may live in any of
 * several atlases. Region and mesh attachments get their region from the first atlas, in
 * constructor order, that holds the path; bounding boxes and paths need no texture and are created
 * bare.
 */
package com.lordalin.tute.utils;

import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureAtlas.AtlasRegion;
import com.esotericsoftware.spine.Skin;
import com.esotericsoftware.spine.attachments.AttachmentLoader;
import com.esotericsoftware.spine.attachments.BoundingBoxAttachment;
import com.esotericsoftware.spine.attachments.MeshAttachment;
import com.esotericsoftware.spine.attachments.PathAttachment;
import com.esotericsoftware.spine.attachments.RegionAttachment;

// Spine AtlasAttachmentLoader that looks each region up in several atlases, in order
public class MultiAtlasAttachmentLoader implements AttachmentLoader {

	/**
	 * When several atlases hold the same path, the earlier one wins.
	 */
	private TextureAtlas[] mAtlases;

	/**
	 * Keeps the varargs array as given; with no atlases every region lookup throws.
	 */
	public MultiAtlasAttachmentLoader(TextureAtlas... pAtlases) {
		mAtlases = pAtlases;
	}

	/**
	 * pName serves only the error message; a missing region throws instead of giving null, so
	 * loading the skeleton stops there.
	 */
	private AtlasRegion findRegion(String pPath, String pName) {
		for (TextureAtlas atlas : mAtlases) {
			AtlasRegion region = atlas.findRegion(pPath);
			if (region != null) return region;
		}
		throw new RuntimeException("Region not found in atlases: " + pPath + " (attachment: " + pName + ")");
	}

	@Override
	public RegionAttachment newRegionAttachment(Skin pSkin, String pName, String pPath) {
		RegionAttachment attachment = new RegionAttachment(pName);
		attachment.setRegion(findRegion(pPath, pName));
		return attachment;
	}

	@Override
	public MeshAttachment newMeshAttachment(Skin pSkin, String pName, String pPath) {
		MeshAttachment attachment = new MeshAttachment(pName);
		attachment.setRegion(findRegion(pPath, pName));
		return attachment;
	}

	@Override
	public BoundingBoxAttachment newBoundingBoxAttachment(Skin pSkin, String pName) {
		return new BoundingBoxAttachment(pName);
	}

	@Override
	public PathAttachment newPathAttachment(Skin pSkin, String pName) {
		return new PathAttachment(pName);
	}
}
