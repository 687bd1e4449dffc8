/*
 * Plays a level-up animation: the rank before the one matched by the player's total points fades
 * out together with its name label, and then the new rank and its name fade in at the same place.
 * When there is no previous rank the constructor calls closeScreen at once and builds no
 * animation. The Continue button and the Back key both go through closeScreen, which pops the
 * screen or, when ads are on, tries an interstitial and pops only if none is shown.
 */
package com.lordalin.tute.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.lordalin.tute.model.LevelBig;
import com.lordalin.tute.model.Profile;
import com.lordalin.tute.model.Rank;
import com.lordalin.tute.utils.AssetsHandler;
import com.lordalin.tute.utils.RankUtils;
import com.lordalin.tute.utils.ScreenManager;
import com.lordalin.tute.utils.Tools;

/**
 * Pantalla de nuevo nivel alcanzado
 */
public class NewLevelScreen extends BaseScreen implements InputProcessor {

    private Stage mStage;
    private Profile mProfile;

    public NewLevelScreen() {    	
    	mStage = new Stage(Tools.getViewport());
        
        Tools.addMenuBackground(mStage);
        
        mProfile = Profile.getProfile();

        Group header = Tools.addHeader(mStage, Tools.getString("level_up"));
        header.setY(header.getY() + Tools.getScreenPixels(20));

        BitmapFont font = AssetsHandler.getInstance().findBitmapFont("yanone_b_100");

        // Rango actual
        final Rank nextRank = RankUtils.getRankByPoints(mProfile.getTotalPoints());
        final Rank actualRank = RankUtils.getPreviousRank(nextRank);

        // With no previous rank the screen is closed from inside the constructor, and the stage
        // keeps only the background and header.
        if (actualRank == null) {
            closeScreen();
        } else {

            // Nivel actual
            Group actualRankGroup = new Group();
            // LevelBig builds the rank graphic into the group; its size is then used to centre the
            // group, raised by 40 px.
            LevelBig actualLevel = new LevelBig(actualRankGroup, actualRank);
            actualRankGroup.setPosition(mStage.getWidth() / 2 - actualLevel.getWidth() / 2,
                    mStage.getHeight() / 2 - actualLevel.getHeight() / 2 + Tools.getScreenPixels(40));

            // Siguiente Nivel
            final Group nextRankGroup = new Group();
            new LevelBig(nextRankGroup, nextRank);
            // Same position as the old rank, so the new rank appears in its place as the old one
            // fades.
            nextRankGroup.setPosition(actualRankGroup.getX(),
                    actualRankGroup.getY());

            // Next Rank Name
            Label.LabelStyle style = new Label.LabelStyle(font, Color.WHITE);
            // Starts with the old rank's name; the end action switches the text to the new rank.
            final Label label = new Label(actualRank.toString(), style);
            label.setAlignment(Align.bottom);
            label.setFontScale(0.7f);
            label.setBounds(actualRankGroup.getX(),
                    actualRankGroup.getY() - Tools.getScreenPixels(120),
                    actualLevel.getWidth(),
                    actualLevel.getHeight());

            // Alpha 0 makes the new rank start invisible, so its fade-in goes from fully
            // transparent.
            nextRankGroup.setColor(new Color(1, 1, 1, 0));
            Action end = Actions.run(new Runnable() {
                @Override
                public void run() {
                    nextRankGroup.addAction(Actions.sequence(Actions.delay(0.3f), Actions.fadeIn(1)));
                    label.setText(nextRank.toString());
                    label.addAction(Actions.sequence(Actions.delay(0.3f), Actions.fadeIn(1)));
                }
            });

            // Timing: 0.5 s wait, then a 1 s fade-out of the old rank, so the end action runs at
            // about 1.5 s; after its 0.3 s delay and 1 s fade-in the new rank is fully shown at
            // about 2.8 s.
            Action seqAction = Actions.sequence(Actions.delay(0.5f), Actions.fadeOut(1), end);
            actualRankGroup.addAction(seqAction);
            // This fade has the same 0.5 s + 1 s timing as the group's, so the label is already
            // transparent when the end action changes its text.
            label.addAction(Actions.sequence(Actions.delay(0.5f), Actions.fadeOut(1)));

            // Botón Continuar
            TextButton continueButton = new TextButton(Tools.getString("continue").toUpperCase(),
                    Tools.getMenuButtonStyle("red"));
            continueButton.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                	Tools.playMenuClick();
                    closeScreen();
                }
            });
            continueButton.setPosition(mStage.getWidth() / 2 - continueButton.getWidth() / 2,
                    Tools.getScreenPixels(60));

            mStage.addActor(continueButton);
            // Actors added later draw on top, so the two rank groups and the label draw over the
            // button.
            mStage.addActor(actualRankGroup);
            mStage.addActor(nextRankGroup);
            mStage.addActor(label);
        }
    }

    /**
     * With ads off, or when showInterAds returns false, the screen is popped here; when it returns
     * true this method leaves the screen on the stack.
     */
    protected void closeScreen() {
        if (!Tools.showAds()) {
            ScreenManager.getInstance().popScreen();
        } else {
            // Mostrar publicidad
            boolean showAd = ScreenManager.getInstance().showInterAds();
            if (!showAd) {
                // No está disponible el ad, salir igual
                ScreenManager.getInstance().popScreen();
            }
        }
    }

    @Override
    public boolean keyDown(int keycode) {
        return false;
    }

    @Override
    public boolean keyUp(int keycode) {
        boolean defaultInputResult = true;

        // Back is consumed and closes the screen like the Continue button; any other key returns
        // false.
        if (keycode == Input.Keys.BACK) {
            closeScreen();
        } else {
            defaultInputResult = false;
        }

        return defaultInputResult;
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
    public void show() {
        // The stage gets input first, so the Continue button's clicks are handled there and this
        // screen gets only what it leaves unhandled.
        Gdx.input.setInputProcessor(new InputMultiplexer(mStage, this));
        super.show();
    }

    @Override
    public void render(float delta) {
        super.render(delta);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
        mStage.act(delta);
        mStage.draw();
    }

    @Override
    public void resize(int width, int height) {
    }

    @Override
    public void pause() {
        super.pause();
    }

    @Override
    public void resume() {
        super.resume();
    }

    @Override
    public void hide() {
    }

    @Override
    public void dispose() {
        // Only the stage is disposed; it holds the groups, the label and the button built in the
        // constructor.
        mStage.dispose();
    }

    // -------------- FRIEND REQUESTS
    @Override
    public void showFriendRequest(Profile profile) {
        // No se muestran solicitudes de amistad en este screen
    }

    @Override
    public void cancelFriendRequest(Profile profile) {
        // No se muestran solicitudes de amistad en este screen
    }
}
