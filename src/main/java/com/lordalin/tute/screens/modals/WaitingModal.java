/*
 * Builds a hidden modal on the given stage with a dimming overlay and a centred panel holding a
 * title, a body label, a cancel button and a countdown progress bar. The show overloads set the
 * text, store the opponent profile, give the bar a completion callback and start it counting down.
 * close hides the group and stops the bar. The public callback fields can replace the default
 * handling: while closeCallback or completeCallback is null the modal just closes itself,
 * otherwise that callback gets the stored opponent profile.
 */
package com.lordalin.tute.screens.modals;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Label.LabelStyle;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.lordalin.tute.model.Profile;
import com.lordalin.tute.model.ProgressBar;
import com.lordalin.tute.ui.OverlayerActor;
import com.lordalin.tute.utils.AssetsHandler;
import com.lordalin.tute.utils.Callback;
import com.lordalin.tute.utils.LogUtil;
import com.lordalin.tute.utils.Tools;

public class WaitingModal {

    /**
     * Countdown passed to ProgressBar.decrement by every show overload that takes no explicit
     * time.
     */
    public static final int WAITING_TIME = 20;
    /**
     * Countdown used by showDisconnect, which has no time parameter.
     */
    public static final int DISCONNECTED_TIME = 30;

    private Group mModalGroup, modal;
    private Profile mOpponentProfile;
    private Stage mStage;
    private Label mLabelTitle, mLabelBody;
    private ProgressBar mProgressBar;
    /**
     * Disconnect-layout Y positions, computed once in the constructor; showDisconnect moves the
     * bar and body label to them and nothing in this class moves them back.
     */
    private float mBarDisconnectedY, mLabelDisconnectedY;
    /**
     * Public hooks read when the event happens, not when show is called, so they can be set or
     * changed while the modal is open.
     */
    public Callback<Object> closeCallback, completeCallback, discUserCallback, discOppCallback;
    private boolean mIsShowing;
    private TextButton button;

    public WaitingModal(Stage pStage) {
        mStage = pStage;
        Image mBkgImage = new Image(AssetsHandler.getInstance().findRegion("modal_bkg"));
        // Centres the panel on the stage using the background image's own size.
        float modalX = mStage.getWidth() / 2 - mBkgImage.getWidth() / 2;
        float modalY = mStage.getHeight() / 2 - mBkgImage.getHeight() / 2;

        modal = new Group();
        modal.setPosition(modalX, modalY);
        modal.setWidth(mBkgImage.getWidth());
        modal.setHeight(mBkgImage.getHeight());
        modal.addActor(mBkgImage);

        LabelStyle lblStyleTitle = new LabelStyle(AssetsHandler.getInstance().findBitmapFont("yanone_b_100"), Color.WHITE);
        mLabelTitle = new Label(Tools.getString("challenge"), lblStyleTitle);
        mLabelTitle.setFontScale(0.9f);
        mLabelTitle.setAlignment(Align.top, Align.center);
        // The bounds cover the whole panel, shifted 70 scaled pixels down, and top alignment
        // places the text near the panel's top edge.
        mLabelTitle.setBounds(Tools.getScreenPixels(15), -Tools.getScreenPixels(70), modal.getWidth(), modal.getHeight());
        mLabelTitle.setWrap(true);
        // Because this label spans the whole panel, disabling touch keeps it out of hit detection.
        mLabelTitle.setTouchable(Touchable.disabled);
        modal.addActor(mLabelTitle);

        mModalGroup = new Group();
        // Covers the full stage with 50% black behind the panel.
        OverlayerActor overlayerActor = new OverlayerActor(0, 0, mStage.getWidth(), mStage.getHeight(), new Color(0, 0, 0, 0.5f));
        BitmapFont bmpFontLight = AssetsHandler.getInstance().findBitmapFont("yanone");
        LabelStyle mLblStyleBody = new LabelStyle(bmpFontLight, new Color(252f / 255f, 190f / 255f, 0, 1));
        mLabelBody = new Label("", mLblStyleBody);
        mLabelBody.setFontScale(1.2f);
        mLabelBody.setAlignment(Align.center);
        mLabelBody.setBounds(Tools.getScreenPixels(100), Tools.getScreenPixels(110), modal.getWidth() - Tools.getScreenPixels(180), modal.getHeight());
        mLabelBody.setWrap(true);

        button = new TextButton(Tools.getString("cancel").toUpperCase(), Tools.getGenericModalPositiveButtonStyle());
        button.addListener(new ClickListener() {
            public void clicked(InputEvent event, float x, float y) {
                // With no closeCallback set, the button simply closes the modal.
                if (closeCallback == null)
                    close();
                else
                    closeCallback.onCallback(mOpponentProfile);
            }
        });
        button.setPosition(modal.getWidth() / 2 - button.getWidth() / 2, Tools.getScreenPixels(60));

        modal.addActor(mLabelBody);
        modal.addActor(button);

        mProgressBar = new ProgressBar(AssetsHandler.getInstance().findRegion("progress_bar"), AssetsHandler.getInstance().findRegion("progress_bar_pixel"), Tools.getScreenPixels(5));
        // Centred on the panel, then moved 20 scaled pixels right and 60 down.
        mProgressBar.setPosition(modal.getWidth() / 2 - mProgressBar.getWidth() / 2 + Tools.getScreenPixels(20), modal.getHeight() / 2 - mProgressBar.getHeight() / 2 - Tools.getScreenPixels(60));
        mProgressBar.addToGroup(modal);

        // Stays hidden until the four-argument show makes it visible; showDisconnect leaves its
        // visibility as it is.
        button.setVisible(false);
        /*
         * Local UI setup after buttons added
         */
        mBarDisconnectedY = mProgressBar.getY() - mProgressBar.getHeight()*2 + Tools.getScreenPixels(25);
        // Both values come from the positions set above. For example, the bar drops by twice its
        // height minus 25 scaled pixels.
        mLabelDisconnectedY = mLabelBody.getY() - Tools.getScreenPixels(90);
        /*
         * Finish modal setup
         */
        mModalGroup.addActor(overlayerActor);
        mModalGroup.addActor(modal);
        mModalGroup.setVisible(false);
        mModalGroup.setName("waiting_modal");
        mStage.addActor(mModalGroup);
        // A high z-index keeps the modal above actors added earlier; toFront can raise it again
        // after later additions.
        mModalGroup.setZIndex(300);
    }

    public void cancelProgressAction() {
        try {
            // Any exception from cancelling is swallowed, so this can be called when no countdown
            // is running.
            mProgressBar.cancelAction();
        } catch (Exception e) {
        }
    }

    public void show(Profile pProfile, int time) {
        // Passing null keeps the title and body from the previous show.
        show(null, null, pProfile, time);
    }

    public void show(String title, String body, Profile pProfile) {
        show(title, body, pProfile, WAITING_TIME);
    }

    public void show(Profile pProfile) {
        // Fills the body from a localized template with the opponent's first name and uses the
        // default countdown.
        show(Tools.getString("challenge"), Tools.getString("modal_waiting_body", pProfile.getFirstName()), pProfile, WAITING_TIME);
    }

    public void setCompleteProgressOppBarCallback() {
        // Call one of these two setters before showDisconnect, which does not set the bar's
        // callback and otherwise keeps the last one installed, such as the one from show.
        mProgressBar.completeCallback = discOppCallback;
    }

    public void setCompleteProgressUserBarCallback() {
        mProgressBar.completeCallback = discUserCallback;
    }

    public void showDisconnect(String title, String body) {
        mProgressBar.setY(mBarDisconnectedY);
        mLabelTitle.setText(title);
        mLabelBody.setText(body);
        // The smaller font scale and new Y are not reset by later show calls.
        mLabelBody.setFontScale(0.97f);
        mLabelBody.setY(mLabelDisconnectedY);
        mIsShowing = true;
        mModalGroup.setVisible(true);
        mProgressBar.decrement(DISCONNECTED_TIME);
    }

    public void show(String title, String body, Profile pProfile, int waitingTime) {
        button.setVisible(true);
        if (title != null)
            mLabelTitle.setText(title);

        if (body != null)
            mLabelBody.setText(body);

        // Replaced on every show. It reads completeCallback and mOpponentProfile when the
        // countdown ends.
        mProgressBar.completeCallback = new Callback<Object>() {
            public void onCallback(Object pCallbackValue) {
                if (completeCallback == null)
                    close();
                else
                    completeCallback.onCallback(mOpponentProfile);
            }
        };
        mOpponentProfile = pProfile;
        mIsShowing = true;
        mModalGroup.setVisible(true);
        mProgressBar.decrement(waitingTime);
    }

    /**
     * Callers can use this directly, and it is also the default for both the cancel button and
     * countdown completion.
     */
    public void close() {
        mIsShowing = false;
        mModalGroup.setVisible(false);
        LogUtil.i("Modal progress bar cancelled!");
        mProgressBar.cancelAction();
    }

    public void dispose() {
        // Detaches the group from the stage; the instance cannot be shown again unless the group
        // is re-added.
        mModalGroup.remove();
    }

    public boolean isShowing() {
        return mIsShowing;
    }

    public void toFront() {
        mModalGroup.toFront();
    }
}
