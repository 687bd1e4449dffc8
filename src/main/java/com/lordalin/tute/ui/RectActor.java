/*
 * A filled rectangle actor, drawn with its own `ShapeRenderer` in stage-camera coordinates.
 * Position and width live in its own fields: `getX`, `getY`, `setPosition`, `setWidth` and
 * `getWidth` read and write those fields rather than the actor's. The fill colour's alpha is
 * multiplied by the actor colour's alpha, which `setAlpha` changes through an action.
 */
package com.lordalin.tute.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;

public class RectActor extends Actor
{
	// Members
	private float mWidth, mInitialWidth, mHeight;
	private float mX, mY;
	private Color mColor = Color.BLACK;
	private ShapeRenderer shapeRenderer = new ShapeRenderer();
	
	/**
	 * Default colour is green at 0.8 alpha.
	 */
	public RectActor(float width, float height)
	{
		mInitialWidth = width;
		mWidth = width;
		mHeight = height;
		
		this.setPosition(0, 0);
		this.setWidth(mWidth);
		this.setHeight(mHeight);
		
		mColor = new Color(106.0f / 255.0f, 194.0f / 255.0f, 0, 0.8f);
	}
	
	public RectActor(float pX, float pY, float pWidth, float pHeight, Color pColor)
	{
		mInitialWidth = pWidth;
		mHeight = pHeight;
		
		this.setPosition(pX, pY);
		this.setWidth(pWidth);
		this.setHeight(pHeight);
		
		this.mColor = pColor;
	}
	
	@Override
	public float getX()
	{
		return mX;
	}
	
	@Override
	public float getY()
	{
		return mY;
	}
	
	@Override
	public void setColor(Color pColor)
	{
		this.mColor = pColor;
	}

	@Override
	public void setWidth(float width)
	{
		this.mWidth = width;
	}
	
	@Override
	public float getWidth()
	{
		return mWidth;
	}
	
	@Override
	public void setHeight(float height)
	{
		this.mHeight = height;
		super.setHeight(height);
	}
	
	@Override
	public void setPosition(float x, float y)
	{
		this.mX = x;
		this.mY = y;
	}
	
	/**
	 * Width given at construction, kept while `setWidth` changes the drawn width.
	 */
	public float getInitialWidth()
	{
		return mInitialWidth;
	}
	
	@Override
	public void draw(Batch batch, float parentAlpha)
	{
		// Ends the stage batch so the shape renderer can draw, then restarts it. Blending is
		// enabled so the alpha in the colour takes effect.
		batch.end();
		
		Gdx.gl.glEnable(GL20.GL_BLEND);
		
		shapeRenderer.setProjectionMatrix(getStage().getCamera().combined);
		
		shapeRenderer.begin(ShapeRenderer.ShapeType.Filled);

		// the actor's own alpha (setAlpha) fades the rectangle's color
		shapeRenderer.setColor(mColor.r, mColor.g, mColor.b, mColor.a * getColor().a);		
		shapeRenderer.rect(mX, mY, mWidth, mHeight);

		shapeRenderer.end();
		
		Gdx.gl.glDisable(GL20.GL_BLEND);
		
		batch.begin();
	}
	
	/**
	 * Queues an alpha action without a duration, so the new alpha applies on the next `act` rather
	 * than at once.
	 */
	public void setAlpha(float alpha)
	{
		super.addAction(Actions.alpha(alpha));
	}
	
	public void dispose()
	{
		shapeRenderer.dispose();
	}
}
