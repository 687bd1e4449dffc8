/*
 * Wraps a Spine skeleton as a scene2d actor so it can animate, draw and take touches inside a
 * stage. The constructor loads skeleton data from an internal JSON file through the given atlases,
 * builds the skeleton in its setup pose and starts an animation on track 0. On each frame, act
 * advances the animation state and refreshes the hit bounds. Then draw applies that state to the
 * skeleton, places the root bone from the actor's transform and renders it with a private polygon
 * batch, optionally clipped by a depth-buffer mask. hit tests the skeleton's bounding-box polygons
 * first and falls back to a rectangle sized from the actor.
 */
package com.lordalin.tute.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.EarClippingTriangulator;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.FloatArray;
import com.badlogic.gdx.utils.ShortArray;
import com.lordalin.tute.model.AnimationMix;
import com.lordalin.tute.utils.Callback;
import com.lordalin.tute.utils.LogUtil;
import com.lordalin.tute.utils.MultiAtlasAttachmentLoader;
import com.esotericsoftware.spine.AnimationState;
import com.esotericsoftware.spine.AnimationState.AnimationStateAdapter;
import com.esotericsoftware.spine.AnimationState.AnimationStateListener;
import com.esotericsoftware.spine.AnimationState.TrackEntry;
import com.esotericsoftware.spine.AnimationStateData;
import com.esotericsoftware.spine.Bone;
import com.esotericsoftware.spine.Event;
import com.esotericsoftware.spine.Skeleton;
import com.esotericsoftware.spine.SkeletonBounds;
import com.esotericsoftware.spine.SkeletonData;
import com.esotericsoftware.spine.SkeletonJson;
import com.esotericsoftware.spine.SkeletonMeshRenderer;
import com.esotericsoftware.spine.Skin;
import com.esotericsoftware.spine.Slot;
import com.esotericsoftware.spine.attachments.BoundingBoxAttachment;

public class SpineActor extends Actor {

    private SkeletonMeshRenderer mSkeletonRenderer;
    private PolygonSpriteBatch mPolygonBatch;
    private Skeleton mSpineSkeleton;
    private AnimationState mAnimationState;

    /**
     * Rebuilt by updateRectBounds on each unpaused act and used as the fallback touch area;
     * getBounds hands out this same instance.
     */
    private Rectangle mRectBounds = new Rectangle();

    /**
     * Holds the bounding-box attachment polygons taken from the skeleton's current world pose in
     * act, and drives both the touch test and the mask.
     */
    private SkeletonBounds mSkeletonBounds = new SkeletonBounds();

    private ShapeRenderer shapeRenderer = new ShapeRenderer();

    /**
     * While this is true, act does nothing: the animation clock, scene2d actions and both bounds
     * freeze, yet draw still renders the last pose.
     */
    private boolean mPause;

    private boolean mFlipX;

    private boolean mFlipY;

    private boolean mEnableMask = false; // 默认关闭mask

    /**
     * Plays the animation once at native scale with no cross-fade mixes.
     */
    public SpineActor(String pSkeletonSrc, String pAnimationName, TextureAtlas... pAtlas) {
        this(pSkeletonSrc, pAnimationName, 1f, false, new Array<>(), pAtlas);
    }

    /**
     * Same as the full constructor, with no mixes between animations.
     */
    public SpineActor(String pSkeletonSrc, String pAnimationName, float pScale, boolean pLoop, TextureAtlas... pAtlas) {
        this(pSkeletonSrc, pAnimationName, pScale, pLoop, new Array<>(), pAtlas);
    }

    /**
     * Attachments are resolved across all the given atlases, and the scale is applied while
     * reading, so sizes come out scaled in the data itself. Each mix sets the cross-fade time used
     * when track 0 changes from one named animation to another. The world transform is computed
     * once here so the skeleton has a valid pose before the first draw.
     */
    public SpineActor(String pSkeletonSrc, String pAnimationName, float pScale, boolean pLoop, Array<AnimationMix> pMixes, TextureAtlas... pAtlas) {
        mPolygonBatch = new PolygonSpriteBatch();
        SkeletonJson skeletonJson = new SkeletonJson(new MultiAtlasAttachmentLoader(pAtlas));
        skeletonJson.setScale(pScale);
        SkeletonData skeletonData = skeletonJson.readSkeletonData(Gdx.files.internal(pSkeletonSrc));
        mSkeletonRenderer = new SkeletonMeshRenderer();
        mSpineSkeleton = new Skeleton(skeletonData);
        mSpineSkeleton.setToSetupPose();
        mSpineSkeleton.updateWorldTransform();
        AnimationStateData animStateData = new AnimationStateData(skeletonData);
        for (AnimationMix mix : pMixes) {
            animStateData.setMix(mix.from, mix.to, mix.duration);
        }
        mAnimationState = new AnimationState(animStateData);
        mAnimationState.setAnimation(0, pAnimationName, pLoop);
        mAnimationState.setTimeScale(1f);
    }

    @Override
    public void act(float delta) {
        // Bounds are refreshed before the animation advances. Hit tests between frames therefore
        // use the pose last applied in draw, not the one this update will produce.
        if (!mPause) {
            updateRectBounds();
            mSkeletonBounds.update(mSpineSkeleton, true);
            mAnimationState.update(delta);
            super.act(delta);
        }
    }

    /**
     * 绘制遮罩
     */
    private void drawMask(Batch batch) {
        // Writes the bounding-box polygons into the depth buffer only. Colour writes are off, so
        // the fill colour never shows, while GL_LESS with depth writes on records the shapes'
        // depth.
        Gdx.gl.glDepthFunc(GL20.GL_LESS);
        Gdx.gl.glEnable(GL20.GL_DEPTH_TEST);
        Gdx.gl.glDepthMask(true);
        Gdx.gl.glColorMask(false, false, false, false);
        shapeRenderer.setProjectionMatrix(batch.getProjectionMatrix());
        shapeRenderer.begin(ShapeRenderer.ShapeType.Filled);
        shapeRenderer.setColor(1, 0, 0, 0.5f);
        Array<FloatArray> polygons = mSkeletonBounds.getPolygons();
        for (int i = 0, n = polygons.size; i < n; i++) {
            FloatArray polygon = polygons.get(i);
            // Each polygon is a flat x,y list, so triangle index v reads its coordinates at 2v and
            // 2v+1. Ear clipping lets concave boxes be filled with plain triangles.
            ShortArray indices = new EarClippingTriangulator().computeTriangles(polygon);
            for (int ii = 0; ii < indices.size; ii += 3) {
                int v1 = indices.get(ii);
                int v2 = indices.get(ii + 1);
                int v3 = indices.get(ii + 2);
                float x1 = polygon.get(v1 * 2);
                float y1 = polygon.get(v1 * 2 + 1);
                float x2 = polygon.get(v2 * 2);
                float y2 = polygon.get(v2 * 2 + 1);
                float x3 = polygon.get(v3 * 2);
                float y3 = polygon.get(v3 * 2 + 1);
                shapeRenderer.triangle(x1, y1, x2, y2, x3, y3);
            }
        }
        shapeRenderer.end();
        // Restores colour output and switches to GL_EQUAL, so the skeleton drawn next passes the
        // depth test only where its depth equals what the mask wrote.
        Gdx.gl.glColorMask(true, true, true, true);
        Gdx.gl.glEnable(GL20.GL_DEPTH_TEST);
        Gdx.gl.glDepthFunc(GL20.GL_EQUAL);
    }

    @Override
    public void draw(Batch batch, float parentAlpha) {
        // The stage batch is ended so its queued sprites flush before the separate polygon batch
        // draws the skeleton, which keeps draw order; it is restarted at the end for the actors
        // drawn after this one.
        batch.end();
        if (mEnableMask) {         //  默认关闭，不绘制
            drawMask(batch);
        }
        mPolygonBatch.setProjectionMatrix(batch.getProjectionMatrix());
        mPolygonBatch.begin();
        // The actor's local origin in stage coordinates becomes the skeleton position, and the
        // actor's rotation and scale go onto the root bone, so scene2d transforms and actions move
        // the skeleton.
        Vector2 v = localToStageCoordinates(new Vector2(0, 0));
        Bone root = mSpineSkeleton.getRootBone();
        root.setRotation(getRotation());
        root.setScaleX(getScaleX());
        root.setScaleY(getScaleY());
        mSpineSkeleton.setX(v.x);
        mSpineSkeleton.setY(v.y);
        mSpineSkeleton.setFlipX(mFlipX);
        mSpineSkeleton.setFlipY(mFlipY);
        // The animation is applied here rather than in act. The world transform must be recomputed
        // after it and after the root-bone changes, or the renderer would draw stale bone
        // positions.
        mAnimationState.apply(mSpineSkeleton);
        mSpineSkeleton.updateWorldTransform();
        mSkeletonRenderer.draw(mPolygonBatch, mSpineSkeleton);
        mPolygonBatch.end();
        // Turns off the depth test the mask may have enabled, so the stage batch that resumes is
        // not depth-tested.
        Gdx.gl.glDisable(GL20.GL_DEPTH_TEST);
        batch.begin();
    }

    @Override
    public Actor hit(float x, float y, boolean touchable) {
        // With touchable true, an actor whose touchability is not enabled is never hit; with
        // false, it is tested regardless.
        if (touchable && getTouchable() != Touchable.enabled) {
            return null;
        }

        // Bounding box
        Vector2 point = new Vector2(x, y);
        // The skeleton is positioned in stage coordinates, so the point is converted before the
        // cheap axis-aligned check and the exact polygon test.
        point = localToStageCoordinates(point);
        if (mSkeletonBounds.aabbContainsPoint(point.x, point.y)) {
            BoundingBoxAttachment hit = mSkeletonBounds.containsPoint(point.x, point.y);
            if (hit != null) {
                return this;
            }
        }
        // If bounding box either fails or there is no hit detection
        // rely on actor bounds instead.
        float hitX = x + mRectBounds.width / 2f;
        // The rectangle is centred horizontally on the actor, so shifting x by half the width
        // makes the valid range start at zero. With width 100, a local x of -30 gives 20 and hits,
        // while -60 gives -10 and misses; height is measured upward from the local origin.
        if (hitX >= 0 && hitX < mRectBounds.width && y >= 0 && y < mRectBounds.height) {
            return this;
        }
        return null;
    }

    private void updateRectBounds() {
        // Width and height include the actor scale. With x 200, width 50 and scaleX 2, the
        // rectangle spans 150 to 250 and starts at the actor's y.
        float skeletonWidth = getWidth() * getScaleX();
        float skeletonHeight = getHeight() * getScaleY();
        mRectBounds.x = getX() - skeletonWidth / 2f;
        mRectBounds.y = getY();
        mRectBounds.width = skeletonWidth;
        mRectBounds.height = skeletonHeight;
    }

    public void setPause(boolean pPause) {
        mPause = pPause;
    }

    public void setFlipX(boolean pFlipX) {
        mFlipX = pFlipX;
    }

    public void setFlipY(boolean pFlipY) {
        mFlipY = pFlipY;
    }

    public boolean isPause() {
        return mPause;
    }

    public boolean isFlipX() {
        return mFlipX;
    }

    public boolean isFlipY() {
        return mFlipY;
    }

    /**
     * Multiplies the delta that act feeds to the animation state, so 0.5 plays at half speed.
     */
    public void setTimeScale(float pTimeScale) {
        mAnimationState.setTimeScale(pTimeScale);
    }

    public void setTime(float pTime) {
        // Only track 0 is seeked; with nothing playing there, the request is logged and dropped.
        TrackEntry entry = mAnimationState.getCurrent(0);
        if (entry != null) {
            entry.setTrackTime(pTime);
        } else {
            LogUtil.i("TrackEntry is null");
        }
    }

    public float getTime() {
        // Reports 0 when track 0 is empty.
        TrackEntry entry = mAnimationState.getCurrent(0);
        if (entry != null) {
            return entry.getTrackTime();
        }
        return 0;
    }

    @Override
    public void setColor(Color color) {
        // The actor colour is stored on the skeleton itself, so setColor and colour actions tint
        // the whole rendered skeleton.
        mSpineSkeleton.getColor().set(color);
    }

    @Override
    public Color getColor() {
        // Returns the skeleton's live colour object, so changing it changes the rendering.
        return mSpineSkeleton.getColor();
    }

    public void reset() {
        // Rewinds track 0 to its start without changing which animation is playing.
        setTime(0);
    }

    public void setEnableMask(boolean pEnableMask) {
        mEnableMask = pEnableMask;
    }

    public void setSkin(String pName) {
        Skin skin = mSpineSkeleton.getData().findSkin(pName);
        // Unknown skin names are ignored and the current skin stays.
        if (skin != null) {
            mSpineSkeleton.setSkin(pName);
        }
    }

    public void setAnimation(int pTrack, String pAnimationName, boolean pLoop) {
        mAnimationState.setAnimation(pTrack, pAnimationName, pLoop);
        // Resetting to the setup pose clears bone and slot values, left by the previous animation,
        // that the new one does not key.
        mSpineSkeleton.setToSetupPose();
    }

    public void setAnimation(String pAnimationName, boolean pLoop) {
        setAnimation(0, pAnimationName, pLoop);
    }

    public void setAnimation(String pAnimationName, boolean pLoop, final Callback<String> pEventCallback) {
        // Forwards event names and the string complete, and ignores start and end. The listener
        // goes on the new track-0 entry only, so it stops once that entry is replaced.
        setAnimation(pAnimationName, pLoop, new AnimationStateAdapter() {
            @Override
            public void start(TrackEntry entry) {
            }

            @Override
            public void event(TrackEntry entry, Event event) {
                if (pEventCallback != null) {
                    String eName = event.getData().getName();
                    pEventCallback.onCallback(eName);
                }
            }

            @Override
            public void end(TrackEntry entry) {
            }

            @Override
            public void complete(TrackEntry entry) {
                if (pEventCallback != null) {
                    pEventCallback.onCallback("complete");
                }
            }
        });
    }

    public void setAnimation(String pAnimationName, boolean pLoop, AnimationStateListener pAnimationStateListener) {
        setAnimation(0, pAnimationName, pLoop);
        // The entry read here is the one just set, so it is present; its listener fires only for
        // this entry, unlike addListener.
        mAnimationState.getCurrent(0).setListener(pAnimationStateListener);
    }

    public void addAnimation(String pAnimationName, boolean pLoop, float pDelay) {
        // Queues after the current track-0 entry, with pDelay passed to the animation state
        // unchanged.
        mAnimationState.addAnimation(0, pAnimationName, pLoop, pDelay);
    }

    public void clearTrack(int trackIndex) {
        mAnimationState.clearTrack(trackIndex);
    }

    public String getAnimationName() {
        TrackEntry entry = mAnimationState.getCurrent(0);
        // Returns an empty string when track 0 has nothing playing.
        return entry != null ? entry.getAnimation().getName() : "";
    }

    public void addListener(AnimationStateListener pAnimationStateListener) {
        // Listeners added here belong to the animation state, so they hear every entry on every
        // track and persist across setAnimation calls.
        mAnimationState.addListener(pAnimationStateListener);
    }

    public void addListener(final Callback<String> pEventCallback) {
        // Same forwarding as the callback form of setAnimation, but state-wide, so events from any
        // track reach pEventCallback.
        mAnimationState.addListener(new AnimationStateAdapter() {
            @Override
            public void start(TrackEntry entry) {
            }

            @Override
            public void event(TrackEntry entry, Event event) {
                if (pEventCallback != null) {
                    String eName = event.getData().getName();
                    pEventCallback.onCallback(eName);
                }
            }

            @Override
            public void end(TrackEntry entry) {
            }

            @Override
            public void complete(TrackEntry entry) {
                if (pEventCallback != null) {
                    pEventCallback.onCallback("complete");
                }
            }
        });
    }

    public Rectangle getBounds() {
        // Returns the same instance that act rewrites, so callers must copy it to keep a value.
        return mRectBounds;
    }

    public SkeletonBounds getSkeletonBounds() {
        return mSkeletonBounds;
    }

    public Bone findBone(String pBoneName) {
        return mSpineSkeleton.findBone(pBoneName);
    }

    public Slot findSlot(String pSlotName) {
        return mSpineSkeleton.findSlot(pSlotName);
    }

    public void setAttachment(String pSlotName, String pAttachmentName) {
        mSpineSkeleton.setAttachment(pSlotName, pAttachmentName);
    }

    public void paintAllSlots(Color pColor) {
        Array<Slot> slots = mSpineSkeleton.getSlots();
        for (Slot slot : slots) {
            // Sets every slot's colour to pColor; the skeleton colour from setColor still
            // multiplies in when rendering.
            slot.getColor().set(pColor);
        }
    }

    public void dispose() {
        // Frees the GL resources this actor created. Actor has no dispose of its own, so the owner
        // must call this.
        mPolygonBatch.dispose();
        shapeRenderer.dispose();
    }


}
