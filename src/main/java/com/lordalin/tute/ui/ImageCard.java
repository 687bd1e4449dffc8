/*
 * Wraps a card's texture region in an `Image` inside a group that takes the image's size.
 * `setColor` and `setDrawable` go to the inner image, so a tint or face change affects the card
 * picture rather than the group.
 */
package com.lordalin.tute.ui;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.lordalin.tute.model.Card;

public class ImageCard extends Group
{
	public Image card;
	
	public ImageCard(Card card)
	{
		super();
		
		this.card = new Image(new TextureRegion(card.region));
		
		setWidth(this.card.getWidth());
		setHeight(this.card.getHeight());
		
		addActor(this.card);
	}
	
	public void setDrawable(TextureRegionDrawable drawable)
	{
		this.card.setDrawable(drawable);		
	}
	
	@Override
	public void setColor(Color color)
	{
		this.card.setColor(color);		
	}
}
