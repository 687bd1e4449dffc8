package com.lordalin.tute.ui;

import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.utils.viewport.Viewport;

// A Stage that answers the first pointer only, so two fingers cannot drag two actors at once
// (a second finger gets no touch focus, hence no drag or up events either)
public class SingleTouchStage extends Stage
{
	public SingleTouchStage(Viewport pViewport)
	{
		super(pViewport);
	}

	@Override
	public boolean touchDown(int screenX, int screenY, int pointer, int button)
	{
		return pointer == 0 && super.touchDown(screenX, screenY, pointer, button);
	}
}
