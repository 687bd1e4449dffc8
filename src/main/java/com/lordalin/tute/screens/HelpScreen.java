/*
 * Shows the help text as a word-wrapped label inside a vertically scrolling pane on the menu
 * background, sized to fill the space between the back button and the top of the stage. The
 * constructor builds the whole stage once. show routes input through the stage first and then this
 * screen, render advances and draws the stage each frame, and dispose frees it. The device back
 * key either hides a visible friend-request modal or leaves the screen.
 */
package com.lordalin.tute.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.utils.Align;
import com.lordalin.tute.model.Profile;
import com.lordalin.tute.ui.SingleTouchStage;
import com.lordalin.tute.utils.AssetsHandler;
import com.lordalin.tute.utils.ScreenManager;
import com.lordalin.tute.utils.Tools;

public class HelpScreen extends BaseScreen implements InputProcessor {
    /**
     * Owns every actor of the screen; it is created at field initialisation so the constructor can
     * add to it, and is released only in dispose.
     */
    private Stage mStage = new SingleTouchStage(Tools.getViewport());

    public HelpScreen() {
        Tools.addMenuBackground(mStage);

        //Text
        BitmapFont bmpFont = AssetsHandler.getInstance().findBitmapFont("yanone");
        Label.LabelStyle lblStyle = new Label.LabelStyle(bmpFont, Color.WHITE);
        Label labelBody = new Label(Tools.getString("help_detail"), lblStyle);
        labelBody.setWrap(true);
        labelBody.setTouchable(Touchable.disabled);
        labelBody.setAlignment(Align.left);


        final ScrollPane.ScrollPaneStyle stylePane = Tools.getScrollPane();
        ScrollPane scrollPane = new ScrollPane(labelBody, stylePane);

        // Horizontal scrolling is off and vertical scrolling is on, so the pane fixes the width
        // and the wrapped label grows only in height.
        scrollPane.setScrollingDisabled(true, false);
        scrollPane.setFadeScrollBars(true);
        mStage.addActor(scrollPane);

        ImageButton backButton = Tools.addBackButton(mStage);

        // Bottom edge of the pane, 20 scaled pixels above the top edge of the back button.
        final float mInitPaneY = backButton.getY() + backButton.getHeight() + Tools.getScreenPixels(20);
        // Despite its name this is the pane height: the stage height above the bottom edge, minus
        // a 30-pixel margin, so the pane's top sits 30 scaled pixels below the top of the stage.
        final float mFinalPaneY = mStage.getHeight() - mInitPaneY - Tools.getScreenPixels(30);

        // A left offset of 30 and a width reduced by 60 leave an equal 30-pixel margin on each
        // side.
        scrollPane.setBounds(Tools.getScreenPixels(30), mInitPaneY,
                mStage.getWidth() - Tools.getScreenPixels(60), mFinalPaneY);
    }

    @Override
    public void render(float delta) {
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
        mStage.act(delta);
        mStage.draw();

        super.render(delta);
    }

    @Override
    public void show() {
        // The stage sees each event first, and only the events it leaves unhandled reach this
        // screen's key and touch handlers.
        Gdx.input.setInputProcessor(new InputMultiplexer(mStage, this));
    }

    @Override
    public boolean keyDown(int keycode) {
        return false;
    }

    @Override
    public boolean keyUp(int keycode) {
        // Back is consumed in both branches, so the first press dismisses a visible modal and the
        // screen is popped only when no such modal is showing.
        if (keycode == Input.Keys.BACK) {
            Actor requestModal = mStage.getRoot().findActor("friend_request_modal");
            if (requestModal != null && requestModal.isVisible()) {
                requestModal.setVisible(false);
            } else {
                ScreenManager.getInstance().popScreen();
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean keyTyped(char character) {
        return false;
    }

    @Override
    public boolean touchDown(int screenX, int screenY, int pointer, int button) {
        return false;
    }

    @Override
    public boolean touchUp(int screenX, int screenY, int pointer, int button) {
        return false;
    }

    @Override
    public boolean touchDragged(int screenX, int screenY, int pointer) {
        return false;
    }

    @Override
    public boolean mouseMoved(int screenX, int screenY) {
        return false;
    }

    @Override
    public boolean touchCancelled(int screenX, int screenY, int pointer, int button) {
        return false;
    }

    @Override
    public boolean scrolled(float amountX, float amountY) {
        return false;
    }

    @Override
    public void showFriendRequest(Profile profile) { }

    @Override
    public void cancelFriendRequest(Profile profile) { }

    @Override
    public void dispose() {
        mStage.dispose();
    }
}
