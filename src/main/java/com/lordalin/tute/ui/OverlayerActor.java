/*
 * Scene2d actor that fills its bounds with its colour using a ShapeRenderer, pausing the stage's
 * batch while the shape is drawn. The renderer is created on first draw and disposed when the
 * actor leaves its stage, so an actor that is added again creates a new one.
 */
package com.lordalin.tute.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;

// A rectangle filled with a (translucent) colour: modal dimmer, loading bar
public class OverlayerActor extends Actor
{
	private ShapeRenderer mShapeRenderer;

	public OverlayerActor(float pX, float pY, float pWidth, float pHeight, Color pColor)
	{
		setBounds(pX, pY, pWidth, pHeight);
		setColor(pColor);
	}

	@Override
	public void draw(Batch batch, float parentAlpha)
	{
		if (mShapeRenderer == null) mShapeRenderer = new ShapeRenderer();
		// The batch is ended before the ShapeRenderer begins and restarted afterwards, because
		// scene2d expects it to be running when draw returns.
		batch.end();

		Gdx.gl.glEnable(GL20.GL_BLEND);
		Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
		// Using the batch's matrices puts the rectangle in the same coordinates as the other
		// actors.
		mShapeRenderer.setProjectionMatrix(batch.getProjectionMatrix());
		mShapeRenderer.setTransformMatrix(batch.getTransformMatrix());
		mShapeRenderer.begin(ShapeRenderer.ShapeType.Filled);
		Color color = getColor();
		// Multiplying by parentAlpha makes the overlay fade with its parent group.
		mShapeRenderer.setColor(color.r, color.g, color.b, color.a * parentAlpha);
		mShapeRenderer.rect(getX(), getY(), getWidth(), getHeight());
		mShapeRenderer.end();
		Gdx.gl.glDisable(GL20.GL_BLEND);

		batch.begin();
	}

	@Override
	protected void setStage(Stage stage)
	{
		super.setStage(stage);
		if (stage == null && mShapeRenderer != null) {
			mShapeRenderer.dispose();
			mShapeRenderer = null;
		}
	}
}
