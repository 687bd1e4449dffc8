/*
 * Builds the large rank badge, like Level but using the "_big" medal region, a bigger font and a
 * suit icon drawn at double size, with wider margins. It joins the parent group on construction,
 * and the other methods forward to its inner Group so all pieces move and scale together.
 */
package com.lordalin.tute.model;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.lordalin.tute.utils.AssetsHandler;
import com.lordalin.tute.utils.RankUtils;
import com.lordalin.tute.utils.Tools;

public class LevelBig  {

	private Group mGroup;
	
	public LevelBig(Group pGroup, Rank pRank) {
		String medal = RankUtils.getMedal(pRank);
		Image  medalImage = new Image(AssetsHandler.getInstance().findRegion("medal_" + medal + "_big"));
		
		mGroup = new Group();
		mGroup.setWidth(medalImage.getWidth());
		mGroup.setHeight(medalImage.getHeight());
		
		Image suitImage = new Image(AssetsHandler.getInstance().findRegion("level_" + pRank.cardSuit.toString().toLowerCase()));
		BitmapFont levelFont  = AssetsHandler.getInstance().findBitmapFont("yanone_b_100");
		Label.LabelStyle style = new Label.LabelStyle(levelFont, Color.WHITE);
		Label labelNumber     = new Label(String.valueOf(pRank.cardRank.value), style);
		
		// getHeight stays unscaled after setScale, so the next line doubles it by hand.
		suitImage.setScale(2.0f);
		// With the scale origin at the icon's bottom-left, group height 400, icon height 40 and 30
		// pixels give y = 400 - 80 - 30 = 290, so the doubled icon's top sits at 370, 30 below the
		// badge top.
		suitImage.setPosition(Tools.getScreenPixels(30), mGroup.getHeight() - suitImage.getHeight()*2 - Tools.getScreenPixels(30));
		// The label is not scaled, so its plain width keeps the text's right edge 40 pixels inside
		// the badge, 20 above its bottom.
		labelNumber.setPosition(mGroup.getWidth() - labelNumber.getWidth() - Tools.getScreenPixels(40), Tools.getScreenPixels(20));
		
		// Add order sets draw order: medal behind, suit icon last on top.
		mGroup.addActor(medalImage);
		mGroup.addActor(labelNumber);
		mGroup.addActor(suitImage);
		
		pGroup.addActor(mGroup);
	}
	
	public void setPosition(float pX, float pY) {
		mGroup.setPosition(pX, pY);
	}

	public float getX() {
		return mGroup.getX();
	}
	
	public float getY() {
		return mGroup.getY();
	}
	
	public void setY(float pY) {
		mGroup.setY(pY);
	}
	
	public void setX(float pX) {
		mGroup.setX(pX);
	}
	
	public void setScale(float scale) {
		mGroup.setScale(scale);
	}
	
	public float getHeight() {
		return mGroup.getHeight();
	}
	
	public float getWidth() {
		return mGroup.getWidth();
	}
	
	public void remove() {
		mGroup.remove();
	}

	public void toFront() {
		mGroup.toFront();
	}

	public void addActor(Actor actor) {
		mGroup.addActor(actor);
	}
}
