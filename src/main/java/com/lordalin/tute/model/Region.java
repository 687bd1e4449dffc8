/*
 * Builds one clickable region of the map inside a caller-supplied Group. It uses the stored
 * profile's total local points to decide whether the region is unlocked. An unlocked region shows
 * its map image with an "_over" pressed state, a name plate and the region's ranking, and a click
 * passes the RegionEnum to the public callback. A locked region hides the map image and shows a
 * locked plate, a lock icon and a button with the points still missing. The region's pixmap is
 * cached in AssetsHandler under the enum name, so later regions reuse it.
 */
package com.lordalin.tute.model;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.NinePatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.lordalin.tute.enums.RegionEnum;
import com.lordalin.tute.ui.PixHitImageButton;
import com.lordalin.tute.utils.AssetsHandler;
import com.lordalin.tute.utils.Callback;
import com.lordalin.tute.utils.PixmapTextureAtlas;
import com.lordalin.tute.utils.RankingUtils;
import com.lordalin.tute.utils.Tools;

public class Region {

    private Group mGroup;
    private PixHitImageButton mImage;
    public Callback<Object> callback;

    public Region(Group pGroup, final RegionEnum pRegionEnum, PixmapTextureAtlas pPixTexAtlas) {
        mGroup = pGroup;


        Profile profile = Profile.getProfile();
        int points = profile.getTotalLocalPoints();
        // isEnabled is given the sum of the r_ fields, not the multiplayer points.
        boolean isDisabled = !pRegionEnum.isEnabled(points);


        String region = pRegionEnum.toString().toLowerCase();
        TextureAtlas.AtlasRegion atlasRegion = AssetsHandler.getInstance().findRegion(region);

        // A locked region uses the same image for its pressed state, so pressing it shows no
        // change.
        String regionOver = isDisabled ? region : region + "_over";

        Object o = AssetsHandler.getInstance().getImage(pRegionEnum.toString());
        Pixmap pixmapRegion;
        // Builds the pixmap only the first time and stores it under the enum name for later
        // constructions.
        if (o == null) {
            pixmapRegion = pPixTexAtlas.createPixmap(region);
            AssetsHandler.getInstance().putImage(pRegionEnum.toString(), pixmapRegion);
        } else {
            pixmapRegion = (Pixmap) o;
        }
        mImage = new PixHitImageButton(new TextureRegionDrawable(AssetsHandler.getInstance().findRegion(region)),
                new TextureRegionDrawable(AssetsHandler.getInstance().findRegion(regionOver)), pixmapRegion);
        // The atlas offsets place each region at its spot on the shared map. mImage must be
        // positioned before setPlatePosition, which centers the plate on it.
        mImage.setPosition(atlasRegion.offsetX, atlasRegion.offsetY);
        mGroup.addActor(mImage);
        // A locked region keeps its button in the group but hidden, and it never gets a click
        // listener.
        mImage.setVisible(!isDisabled);

        BitmapFont bmpFont = AssetsHandler.getInstance().findBitmapFont("yanone");
        Group content = new Group();
        content.setName("content_" + pRegionEnum);

        float sc;
        if (!isDisabled) {
            ClickListener clickListener = new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    // callback must be assigned before the first click, since it is called without
                    // a check.
                    callback.onCallback(pRegionEnum);
                }
            };

            //content
            Image plateImage = new Image(AssetsHandler.getInstance().findRegion("unlocked_bkg"));
            plateImage.setTouchable(Touchable.disabled);
            setPlatePosition(plateImage, pRegionEnum);

            Label.LabelStyle lblStyleName = new Label.LabelStyle(bmpFont, new Color(241 / 255f, 202 / 255f, 47 / 255f, 1));
            Label labelName = new Label(pRegionEnum.text, lblStyleName);
            labelName.setTouchable(Touchable.disabled);
            labelName.setFontScale(0.8f);
            labelName.setAlignment(Align.center);
            labelName.setBounds(plateImage.getX(), plateImage.getY()
                    + Tools.getScreenPixels(32), plateImage.getWidth(), plateImage.getHeight());
            labelName.setEllipsis(true);
            if (Tools.isMedDensity()) {
                labelName.setY(labelName.getY() + Tools.getScreenPixels(5));
            }

            Label.LabelStyle lblStyle = new Label.LabelStyle(bmpFont, new Color(135 / 255f, 51 / 255f, 35 / 255f, 1));
            int rank = RankingUtils.getRegionRank(pRegionEnum);
            Label labelRank = new Label("#" + rank, lblStyle);
            labelRank.setTouchable(Touchable.disabled);
            labelRank.setFontScale(0.8f);
            labelRank.setAlignment(Align.center);
            labelRank.setBounds(plateImage.getX() - Tools.getScreenPixels(8),
                    plateImage.getY() - Tools.getScreenPixels(14), plateImage.getWidth(), plateImage.getHeight());
            labelRank.setWrap(true);

            mImage.addListener(clickListener);
            content.addActor(plateImage);
            content.addActor(labelRank);
            content.addActor(labelName);

            plateImage.setTouchable(Touchable.disabled);
            labelRank.setTouchable(Touchable.disabled);
            labelName.setTouchable(Touchable.disabled);

            mGroup.addActor(content);
        } else {
            Image plateImage = new Image(AssetsHandler.getInstance().findRegion("locked_bkg"));
            plateImage.setTouchable(Touchable.disabled);
            setPlatePosition(plateImage, pRegionEnum);

            Label.LabelStyle lblStyleName = new Label.LabelStyle(bmpFont, new Color(210 / 255f, 201 / 255f, 196 / 255f, 1));
            Label labelName = new Label(pRegionEnum.text, lblStyleName);
            labelName.setTouchable(Touchable.disabled);
            labelName.setFontScale(0.8f);
            labelName.setAlignment(Align.center);
            labelName.setBounds(plateImage.getX(), plateImage.getY()
                    + Tools.getScreenPixels(10), plateImage.getWidth(), plateImage.getHeight());
            labelName.setEllipsis(true);
            labelName.setTouchable(Touchable.disabled);
            if (Tools.isMedDensity()) {
                labelName.setY(labelName.getY() + Tools.getScreenPixels(5));
            }

            Image lockImage = new Image(AssetsHandler.getInstance().findRegion("lock"));
            lockImage.setTouchable(Touchable.disabled);
            lockImage.setPosition(plateImage.getX() + plateImage.getWidth() / 2 - lockImage.getWidth() / 2,
                    plateImage.getY() + plateImage.getHeight() + Tools.getScreenPixels(10));
            content.addActor(lockImage);

            BitmapFont f = AssetsHandler.getInstance().findBitmapFont("yanone");
            NinePatch patch = new NinePatch(AssetsHandler.getInstance().findRegion("locked_plate"), (int) Tools.getScreenPixels(16), (int) Tools.getScreenPixels(20)
                    , (int) Tools.getScreenPixels(11), (int) Tools.getScreenPixels(28));
            TextButton.TextButtonStyle lockedBkgImage = new TextButton.TextButtonStyle(new NinePatchDrawable(patch), new NinePatchDrawable(patch), new NinePatchDrawable(patch), f);
            lockedBkgImage.fontColor = Color.WHITE;

            // Points still needed to unlock. For example, a limit of 500 with 320 points shows "in
            // 180 pts".
            int p = pRegionEnum.limit - points;
            TextButton button = new TextButton(Tools.getString("in") + " " + p + " " + Tools.getString("pts"), lockedBkgImage);
            sc = 0.6f;
            // Centering uses the button size multiplied by sc, because the scale itself is applied
            // only further down.
            button.setPosition(plateImage.getX() + plateImage.getWidth() / 2 - button.getWidth() * sc / 2, plateImage.getY() - button.getHeight() * sc + Tools.getScreenPixels(10));
            content.addActor(button);
            button.setTouchable(Touchable.disabled);

            // The plate and name are added after the button, so they draw on top of it.
            content.addActor(plateImage);
            content.addActor(labelName);

            // Transform must be on for a Group such as a TextButton to draw at its scale. Without
            // it, setScale would have no visible effect.
            button.setTransform(true);
            button.setScale(sc);

            mGroup.addActor(content);
        }
    }

    /**
     * First centers the plate on the region image, then applies a fixed per-region offset in
     * scaled pixels. Regions not listed in the switch keep the centered position.
     */
    private void setPlatePosition(Image plateImage, RegionEnum pRegionEnum) {
        plateImage.setPosition(mImage.getX() + mImage.getWidth() / 2 - plateImage.getWidth() / 2,
                mImage.getY() + mImage.getHeight() / 2 - plateImage.getHeight() / 2);

        switch (pRegionEnum) {
            case ANDALUCIA:
                plateImage.setPosition(plateImage.getX(), plateImage.getY() + Tools.getScreenPixels(30));
                break;
            case ARAGON:
                plateImage.setPosition(plateImage.getX() + Tools.getScreenPixels(10), plateImage.getY() + Tools.getScreenPixels(60));
                break;
            case BALEARES:
                plateImage.setPosition(plateImage.getX() - Tools.getScreenPixels(50), plateImage.getY() + Tools.getScreenPixels(100));
                break;
            case CASTILLA_VIEJA:
                plateImage.setPosition(plateImage.getX(), plateImage.getY() + Tools.getScreenPixels(60));
                break;
            case CATALUNA:
                plateImage.setPosition(plateImage.getX(), plateImage.getY() + Tools.getScreenPixels(30));
                break;
            case EXTREMADURA:
                plateImage.setPosition(plateImage.getX() - Tools.getScreenPixels(10), plateImage.getY());
                break;
            case LEON:
                plateImage.setPosition(plateImage.getX() - Tools.getScreenPixels(10), plateImage.getY() + Tools.getScreenPixels(90));
                break;
            case VALENCIA:
                plateImage.setPosition(plateImage.getX() + Tools.getScreenPixels(10), plateImage.getY() - Tools.getScreenPixels(50));
                break;
        }
    }

    public float getHeight() {
        return mImage.getHeight();
    }

    public float getWidth() {
        return mImage.getWidth();
    }

    public float getY() {
        return mImage.getY();
    }

    public float getX() {
        return mImage.getX();
    }

    public void dispose() {
        mImage.dispose();
    }
}
