/*
 * Plays a Spine card-flip animation that shows the face of the given card, and draws it inside a
 * scene2d group. The constructor loads the skeleton and puts the card's face region on the front
 * mesh. `start` queues the flip once on track 0. Each `draw` advances the animation, moves the
 * skeleton to the actor's stage position and renders it through the actor's own polygon batch.
 * When the flip completes, the listener calls the callback set with `setCallback`. Scale and
 * rotation act on the skeleton's root bone rather than on the actor.
 */
package com.lordalin.tute.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.lordalin.tute.model.Card;
import com.lordalin.tute.utils.AssetsHandler;
import com.lordalin.tute.utils.Callback;
import com.lordalin.tute.utils.Tools;
import com.esotericsoftware.spine.AnimationState;
import com.esotericsoftware.spine.AnimationStateData;
import com.esotericsoftware.spine.Bone;
import com.esotericsoftware.spine.Event;
import com.esotericsoftware.spine.Skeleton;
import com.esotericsoftware.spine.SkeletonData;
import com.esotericsoftware.spine.SkeletonJson;
import com.esotericsoftware.spine.SkeletonMeshRenderer;
import com.esotericsoftware.spine.attachments.Attachment;
import com.esotericsoftware.spine.attachments.MeshAttachment;

public class FlipActor extends Group
{
	// Members
	private Callback<Object> mCallback;
	private PolygonSpriteBatch mPolygonBatch = new PolygonSpriteBatch();
	private Skeleton mSpineSkeleton;
	private AnimationState mAnimationState;
	private SkeletonMeshRenderer mSkeletonRenderer;
	private AnimationState.AnimationStateListener mListener;
	
	public FlipActor(final Card pCard)
	{	
		// Initialize spine stuff
		TextureAtlas atlas = (TextureAtlas)AssetsHandler.getInstance().assetManager.get("gfx/" + Tools.getDefFolder() + "card_flip.atlas");
		SkeletonJson skeletonJson = new SkeletonJson(atlas);
		mSkeletonRenderer = new SkeletonMeshRenderer();
		// Scales every skeleton coordinate by the factor `Tools.getScreenPixels` gives for one
		// unit, so the flip is sized like the rest of the density-scaled UI.
		skeletonJson.setScale(Tools.getScreenPixels(1));
		SkeletonData skeletonData = skeletonJson.readSkeletonData(Gdx.files.internal("gfx/spine/flip-carta.json"));
		
		mSpineSkeleton = new Skeleton(skeletonData);
		// Sets up the pose and world transform now, so the skeleton holds valid bone positions
		// before the first update or draw.
		mSpineSkeleton.setToSetupPose();
		mSpineSkeleton.updateWorldTransform();
		
		AnimationStateData animStateData = new AnimationStateData(skeletonData);
		mAnimationState = new AnimationState(animStateData);
		
		// Looks up the "naipe-frente" attachment in the "naipe" slot. Only a mesh attachment gets
		// the card's face; any other attachment type keeps the exported image.
		Attachment attachment = mSpineSkeleton.getAttachment("naipe", "naipe-frente");
        
		if (attachment instanceof MeshAttachment)
        {
			 MeshAttachment meshAttachment = (MeshAttachment) attachment;
			 
			 TextureAtlas atlasNew = (TextureAtlas)AssetsHandler.getInstance().assetManager.get("gfx/" + Tools.getDefFolder() + "cards_" + pCard.getSuit().toString().toLowerCase() + ".atlas");
			 // Region names follow "card-<suit lowercased>-<rank value>", and they are looked up
			 // in the atlas for that same suit.
			 String region = "card-" + pCard.suit.toString().toLowerCase() + "-" + pCard.rank.value;
			 meshAttachment.setRegion(atlasNew.findRegion(region));
			 // Recomputes the mesh texture coordinates for the new region; otherwise the mesh
			 // would keep sampling the old region's area of the texture.
			 meshAttachment.updateUVs();
        }
		
		// Only `complete` does work: it fires when the non-looping flip ends and passes null to
		// the callback, if one is set.
		mListener = new AnimationState.AnimationStateAdapter()
		{
			
			@Override
			public void start(AnimationState.TrackEntry entry) {}
			
			@Override
			public void end(AnimationState.TrackEntry entry) {}
			
			@Override
			public void complete(AnimationState.TrackEntry entry)
			{
				if (mCallback != null)
					mCallback.onCallback(null);
			}
			
			@Override
			public void event(AnimationState.TrackEntry entry, Event event) {}
		};
	}
	
	/**
	 * Scales the skeleton's root bone instead of the actor, so only the drawn flip grows or
	 * shrinks and the actor's own scale is left as it was.
	 */
	@Override
	public void setScale(float pScale)
	{
		Bone root = mSpineSkeleton.getRootBone();
		root.setScale(pScale);
	}
	
	/**
	 * Sets the root bone's absolute rotation, which `getRotation` below reads back.
	 */
	public void rotate(float pRotation)
	{
		Bone root = mSpineSkeleton.getRootBone();
		root.setRotation(pRotation);
	}
	
	@Override
	public float getRotation()
	{
		Bone root = mSpineSkeleton.getRootBone();
		return root.getRotation();
	}
	
	/**
	 * Replaces whatever is on track 0 and plays "flip-2" once. The listener is attached to the new
	 * track entry, so each call to `start` wires it up again.
	 */
	public void start()
	{
		mAnimationState.setAnimation(0, "flip-2", false);
		mAnimationState.getCurrent(0).setListener(mListener);
	}
	
	/**
	 * Returns the seconds elapsed on track 0. `start` must have run first, because before that
	 * track 0 has no current entry.
	 */
	public float getTime()
	{
		return mAnimationState.getCurrent(0).getTrackTime();
	}
	
	/**
	 * Ends the stage batch, because only one batch may be drawing at a time. The polygon batch
	 * borrows the stage projection so both draw in the same coordinates. The animation advances by
	 * the frame delta only while the actor is drawn.
	 */
	@Override
	public void draw(Batch batch, float parentAlpha)
	{		
		batch.end();
		
		mPolygonBatch.setProjectionMatrix(batch.getProjectionMatrix());
		mPolygonBatch.begin();

		mAnimationState.update(Gdx.graphics.getDeltaTime());
		
        // The polygon batch does not go through the group transform, so the skeleton is placed at
        // the actor's local origin converted to stage coordinates.
        Vector2 v = localToStageCoordinates(new Vector2(0.0f,0.0f));
        mSpineSkeleton.setX(v.x);
        mSpineSkeleton.setY(v.y);
        
		mAnimationState.apply(mSpineSkeleton);
		mSpineSkeleton.updateWorldTransform();
		
		mSkeletonRenderer.draw(mPolygonBatch, mSpineSkeleton);
		
		mPolygonBatch.end();
		
		// Restarts the stage batch so the actors drawn after this one still have an active batch.
		batch.begin();
	}
	
	public void setCallback(Callback<Object> pCallback)
	{
		this.mCallback = pCallback;
	}
	
	/**
	 * Releases only the polygon batch; the atlases belong to the asset manager.
	 */
	public void dispose()
	{
		mPolygonBatch.dispose();
	}
}
