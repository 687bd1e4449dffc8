/*
 * Builds and runs a slide-in chat panel for a card match on a scene2d Stage: a scrollable column
 * of speech bubbles, a grid of emoticon buttons, and an input bar with send, close and chat-toggle
 * buttons. Typed text and emoticon clicks both go through sendMessage, which trims and rate-limits
 * the input and draws the local bubble. It then forwards the message to each opponent's Redis list
 * or over Bluetooth, or schedules a canned CPU reply in single-player and exhibition modes.
 * addOpponentBubble draws the other side's messages and is also used by that CPU reply. show and
 * hide slide GROUP_MAIN horizontally, while shrink and enlargeChat move it vertically on mobile;
 * mIsShowing and mShrinked track those states, and the chat-enabled flag shared by the listeners
 * is saved to the PREFS_TUTE preferences.
 */
package com.lordalin.tute.model;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.NinePatch;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Cell;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Timer;
import com.lordalin.tute.enums.Emoticon;
import com.lordalin.tute.enums.MessageType;
import com.lordalin.tute.enums.Mode;
import com.lordalin.tute.screens.modals.NotificationsBar;
import com.lordalin.tute.services.JedisService;
import com.lordalin.tute.utils.AssetsHandler;
import com.lordalin.tute.utils.Callback;
import com.lordalin.tute.utils.JSONUtils;
import com.lordalin.tute.utils.LocalCache;
import com.lordalin.tute.utils.LogUtil;
import com.lordalin.tute.utils.ScreenManager;
import com.lordalin.tute.utils.SoundsPlayer;
import com.lordalin.tute.utils.Tools;

/**
 * Every actor is built once in the constructor and kept in fields, so the constructor must finish
 * before any other method is called.
 */
public class Chat {

    /**
     * Used for its size when placing and sliding the panel, and for clearing keyboard focus.
     */
    private Stage mStage;
    /**
     * getOpponentKeys, the bubble builders and the CPU reply read users from this match, while
     * sendMessage uses the match passed to it.
     */
    private Match mMatch;

    private TextField mTextField;

    private Label mHintLabel;

    /**
     * GROUP_CONTAINER holds the background and bottom bar at the panel origin; GROUP_MAIN holds it
     * plus the scroll pane and emoticons, and it is the actor that show, hide, shrink and
     * enlargeChat move.
     */
    private Group GROUP_CONTAINER;
    private Group GROUP_MAIN;


    /**
     * One bubble per row, aligned to the bottom so a few messages sit just above the input bar.
     */
    private Table mContainerTable;

    private ScrollPane mScrollPane;

    private TextButton mButton;

    /**
     * True only when the match is multiplayer and the prefs_chat preference allows it; the toggle
     * button flips it later.
     */
    private boolean mChatEnabled;

    /**
     * Time of the last emoticon send attempt, starting at zero; text messages leave it unchanged.
     */
    private long mLastMessageTime;

    /**
     * Built by createBubbleStyles and reused for every bubble of each side.
     */
    private NinePatch patchUser;
    private NinePatch patchOpponent;

    private NotificationsBar mNotificationBar;

    /**
     * Set by show and cleared by hide when their slides start, not when the move ends.
     */
    private boolean mIsShowing;

    /**
     * Invoked with null after the close button hides the panel; may stay null.
     */
    public Callback<Object> callback;

    /**
     * True between shrink and the next enlargeChat.
     */
    private boolean mShrinked;

    /**
     * Font for bubble text; markup is switched on so the colour tags built in getBubbleGroup
     * render as colour instead of literal text.
     */
    private BitmapFont bmpFontReg;

    /**
     * Builds the whole panel, adds it to pGroup and leaves it off screen to the right until show
     * is called; pBar is only used to warn about sending emoticons too fast.
     */
    public Chat(Stage pStage, final Group pGroup, final Match pMatch, NotificationsBar pBar) {

        mStage = pStage;
        mMatch = pMatch;

        Image mainBackgroundImage = new Image(AssetsHandler.getInstance().findRegion("container"));

        bmpFontReg = AssetsHandler.getInstance().findBitmapFont("yanone_reg");
        bmpFontReg.getData().markupEnabled = true;

        GROUP_CONTAINER = new Group();

        GROUP_CONTAINER.addActor(mainBackgroundImage);

        GROUP_CONTAINER.setSize(mainBackgroundImage.getWidth(), mainBackgroundImage.getHeight());

        GROUP_CONTAINER.setPosition(0, 0);

        // The background is shifted left past the group origin; its y is reset to zero a few lines
        // below, so only this x offset remains.
        mainBackgroundImage.setPosition(-Tools.getScreenPixels(180), -Tools.getScreenPixels(0.5f));

        GROUP_MAIN = new Group();

        // GROUP_MAIN gets the container's size before addBottomBar runs, because the send button
        // is placed from GROUP_MAIN's width.
        GROUP_MAIN.setWidth(GROUP_CONTAINER.getWidth());
        GROUP_MAIN.setHeight(GROUP_CONTAINER.getHeight());

        // Starts 200 scaled pixels past the stage's right edge, the same x that hide returns to.
        GROUP_MAIN.setPosition(mStage.getWidth() + Tools.getScreenPixels(200f), 0);

        mainBackgroundImage.setY(0);

        // Creates mButton, mTextField and mHintLabel, which most later methods use.
        addBottomBar(pMatch);

        createBubbleStyles();

        mContainerTable = new Table();

        mContainerTable.align(Align.center | Align.bottom);

        mContainerTable.setWidth(GROUP_CONTAINER.getWidth());

        mScrollPane = new ScrollPane(mContainerTable, Tools.getScrollPane());

        // Only vertical scrolling; bubble width is bounded by the wrap width used in the bubble
        // builders.
        mScrollPane.setScrollingDisabled(true, false);

        mScrollPane.setFadeScrollBars(true);

        float extra = 0;

        // With ads the message area loses another 100 scaled pixels, taken from its top since the
        // pane's y stays fixed and only its height shrinks.
        if( Tools.showAds() ) {

            extra = Tools.getScreenPixels(100);

        }

        // Example, taking getScreenPixels(n) as n: a container 1000 high without ads gives a pane
        // from y 264 to 929, 665 tall; with ads it is 565 tall.
        mScrollPane.setBounds(GROUP_CONTAINER.getX(),
                GROUP_CONTAINER.getY() + Tools.getScreenPixels(264 ),
                GROUP_CONTAINER.getWidth(),
                GROUP_CONTAINER.getHeight() - Tools.getScreenPixels(335) - extra);


        float initX = Tools.getScreenPixels(0);
        float initY = Tools.getScreenPixels(156);

        // Counts placed icons so the row break happens after the ninth one.
        int i = 0;

        Group emoticonsGroup = new Group();

        for(Emoticon emoticon : Emoticon.values()){

            // Each Emoticon value needs atlas regions named emoticon_ plus its lowercased name,
            // with and without the _over suffix.
            String iconName = "emoticon_" + emoticon.toString().toLowerCase();

            ImageButton emoticonImage =
                    new ImageButton(new TextureRegionDrawable(AssetsHandler.getInstance().findRegion(iconName)),
                            new TextureRegionDrawable(AssetsHandler.getInstance().findRegion(iconName + "_over")));

            // The actor name carries the emoticon so the shared listener can recover which icon
            // was clicked.
            emoticonImage.setName(emoticon.toString());

            emoticonImage.addListener(new ClickListener(){

                @Override
                public void clicked(InputEvent event, float x, float y) {

                    // Reads the stored preference rather than mChatEnabled, and this listener
                    // sends only in multiplayer modes, so clicks in other modes do nothing.
                    if (Gdx.app.getPreferences("PREFS_TUTE").getBoolean("prefs_chat", true)){

                        if( Tools.isMultiplayer(pMatch.mode) ){

                            // The lowercased name is what sendMessage passes to Tools.isEmoticon
                            // and what the bubble builders append to emoticon_ to find the image.
                            String emoticonName = event.getListenerActor().getName().toLowerCase();

                            sendMessage(pMatch, emoticonName);

                        }

                    }

                }

            });

            emoticonImage.setPosition(initX, initY);
            // Each icon sits in its own small group inside emoticonsGroup.
            Group emoGroup = new Group();
            emoGroup.addActor(emoticonImage);
            emoticonsGroup.addActor(emoGroup);

            // Icons advance left to right by their width plus 33 scaled pixels.
            initX += emoticonImage.getWidth() + Tools.getScreenPixels(33);

            // i equals 8 only once, so there is a single break: the first nine icons form the
            // upper row at y 156 and every later icon continues on one lower row starting at x 50.
            // Example with icons 60 high and getScreenPixels(n) as n: the lower row sits at y 156
            // - (48 + 30) = 78.
            if(i == 8) {

                initX = Tools.getScreenPixels(50);
                initY += -(emoticonImage.getHeight() * 0.80f + Tools.getScreenPixels(30));

            }

            i++;

        }

        emoticonsGroup.setPosition(0,0);

        // Add order sets draw order: background and bottom bar first, then the bubbles, then the
        // emoticons on top.
        GROUP_MAIN.addActor(GROUP_CONTAINER);
        GROUP_MAIN.addActor(mScrollPane);

        GROUP_MAIN.addActor(emoticonsGroup);

        pGroup.addActor(GROUP_MAIN);

        // Raised so the panel draws over its siblings in pGroup.
        GROUP_MAIN.toFront();

        mNotificationBar = pBar;

    }

    /**
     * Lets callers raise the panel again after other actors join the same parent.
     */
    public void toFront(){

        GROUP_MAIN.toFront();

    }

    /**
     * Builds the input row and the send, close and chat-toggle buttons, wiring them to the shared
     * mChatEnabled flag; chatCensored is read once here and captured by the listeners, so a later
     * change to that preference has no effect on this panel.
     */
    private void addBottomBar(final Match pMatch) {

        final Preferences prefs = Gdx.app.getPreferences("PREFS_TUTE");

        final boolean chatCensored = prefs.getBoolean("prefs_language_blocked", false);

        mChatEnabled = Tools.isMultiplayer(pMatch.mode) && prefs.getBoolean("prefs_chat", true);

        BitmapFont bmpFont = AssetsHandler.getInstance().findBitmapFont("yanone");

        TextButton.TextButtonStyle style = new TextButton.TextButtonStyle();
        style.up = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("button_send"));
        style.down = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("button_send_over"));
        style.font = AssetsHandler.getInstance().findBitmapFont("yanone");
        style.fontColor = new Color(194f/255f,93f/255f,23f/255f,1);
        style.disabledFontColor = Color.WHITE;
        // The disabled drawable and white font colour show while disabledChat keeps the button
        // disabled.
        style.disabled = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("button_send_gray"));

        mButton = new TextButton(Tools.getString("send").toUpperCase(), style);

        mButton.addListener(new ClickListener(){

            @Override
            public void clicked(InputEvent event, float x, float y) {

                // Both the live flag and the captured censor flag must allow sending.
                if( mChatEnabled && !chatCensored) {

                    sendMessage(pMatch, mTextField.getText());

                }

            }

        });

        // Placed from GROUP_MAIN's width, which the constructor sets before calling this method.
        mButton.setPosition(GROUP_MAIN.getWidth() - mButton.getWidth() - Tools.getScreenPixels(220),
                Tools.getScreenPixels(20));

        ImageButton exitButton =
                new ImageButton(new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("btn_close_chat")),
                        new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("btn_close_chat_over")));

        exitButton.addListener(new ClickListener(){

            @Override
            public void clicked(InputEvent event, float x, float y) {

                Tools.playGenericClick();
                // hide runs before the callback, so the callback already sees isShowing return
                // false.
                hide();

                if( callback != null ) {

                    callback.onCallback(null);

                }

            }

        });

        exitButton.setPosition(-Tools.getScreenPixels(160), exitButton.getHeight() + Tools.getScreenPixels(185));

        // The toggle's image shows the current flag: the enable_chat regions while chat is on,
        // disable_chat while off.
        String chStr = "disable_chat";
        if(mChatEnabled) {

            chStr = "enable_chat";

        }

        final ImageButton chatButton =
            new ImageButton(new TextureRegionDrawable(AssetsHandler.getInstance().findRegion(chStr)),
                    new TextureRegionDrawable(AssetsHandler.getInstance().findRegion(chStr + "_over")));

        chatButton.addListener(new ClickListener(){

            @Override
            public void clicked(InputEvent event, float x, float y) {

                // Toggling works only in multiplayer modes; the new state is written to prefs_chat
                // and flushed at once, so the emoticon listener and later Chat instances read it.
                if(Tools.isMultiplayer(pMatch.mode)){

                    Tools.playGenericClick();

                    // enableChat does not look at chatCensored, so when censored the field and
                    // button become usable again, but the send button and text field listeners
                    // still refuse to send.
                    if(mChatEnabled) { mChatEnabled = false; disabledChat(); }
                    else{ mChatEnabled = true; enableChat(pMatch); }

                    prefs.putBoolean("prefs_chat", mChatEnabled);
                    prefs.flush();

                    String chStr = "disable_chat";
                    if(mChatEnabled) { chStr = "enable_chat"; }

                    Drawable drawUp = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion(chStr));
                    Drawable drawDown = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion(chStr + "_over"));

                    // A fresh style replaces the old one with only its image up and image down
                    // set.
                    chatButton.setStyle(new ImageButton.ImageButtonStyle(null, null, null, drawUp, drawDown, null));

                }

            }

        });

        chatButton.setPosition(exitButton.getX(),
                exitButton.getY() - exitButton.getHeight() - Tools.getScreenPixels(15));

        Image inputImage = new Image(AssetsHandler.getInstance().findRegion("input_chat"));

        inputImage.setPosition(-Tools.getScreenPixels(25), Tools.getScreenPixels(20));

        Label.LabelStyle lblStyle = new Label.LabelStyle(AssetsHandler.getInstance().findBitmapFont("yanone"),
                                            new Color(147f/255f,145f/255f,145f/255f,1));

        // Hint text drawn over the empty field; the listeners hide it while the field has text and
        // show it again when it empties.
        mHintLabel = new Label(Tools.getString("send_message"), lblStyle);

        mHintLabel.setAlignment(Align.left, Align.left);

        mHintLabel.setBounds(inputImage.getX() + Tools.getScreenPixels(30), inputImage.getY(),
                inputImage.getWidth() - Tools.getScreenPixels(30), inputImage.getHeight());

        mHintLabel.setEllipsis(true);

        TextField.TextFieldStyle styleTextField = new TextField.TextFieldStyle();

        styleTextField.font = bmpFont;
        styleTextField.fontColor = new Color(147f/255f,145f/255f,145f/255f,1);
        styleTextField.cursor =
                new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("cursor"));

        mTextField = new TextField("", styleTextField);

        mTextField.setWidth(inputImage.getWidth() - Tools.getScreenPixels(60));
        mTextField.setHeight(inputImage.getHeight());
        mTextField.setPosition(mHintLabel.getX(), inputImage.getY());
        // Input is capped at 75 characters.
        mTextField.setMaxLength(75);

        // Starts disabled when chat is off or the censor preference is set; the hint then reads
        // chat_disabled.
        if( !mChatEnabled || chatCensored ) {

            disabledChat();

        }

        mTextField.addListener(new ClickListener(){

            @Override
            public void clicked(InputEvent event, float x, float y) {

                // On mobile, tapping the field also raises the panel with shrink, once, until
                // enlargeChat clears mShrinked.
                if( mChatEnabled && !chatCensored) {

                    mHintLabel.setVisible(false);

                    if ((Tools.isAndroid()||Tools.isIOS()) && !mShrinked) {

                        shrink();

                    }

                }

            }

        });

        mTextField.setTextFieldListener(new TextField.TextFieldListener(){

            @Override
            public void keyTyped(TextField textField, char key) {

                if( mChatEnabled && !chatCensored ) {

                    // Stores whether this key was a line feed or carriage return, then reads the
                    // flag back; on Android or iOS a set flag sends the text, resets the flag with
                    // init and lowers the panel.
                    boolean enterKey = key == '\n' || key == '\r';
                    ScreenManager.getPlatformUtils().setKeyEnterPressed( enterKey );

                    if (ScreenManager.getPlatformUtils().isKeyEnterPressed() && (Tools.isAndroid()||Tools.isIOS())) {

                        sendMessage(pMatch, textField.getText());

                        ScreenManager.getPlatformUtils().init();

                        enlargeChat();

                    }

                    // A physical Enter key sends on every platform. For a text message the first
                    // send's addAndClean empties the field, so if both branches fire in one call
                    // the second send sees empty text and is ignored.
                    if (Gdx.input.isKeyPressed(Keys.ENTER)) {

                        sendMessage(pMatch, textField.getText());

                    }

                    if ("".equals(textField.getText())) {

                        mHintLabel.setVisible(true);

                    } else {

                        mHintLabel.setVisible(false);

                    }

                }

            }

        });

        // On mobile the panel starts in the lowered state with mShrinked false.
        if (Tools.isAndroid()||Tools.isIOS()) {

            enlargeChat();

        }

            mTextField.setColor(Color.RED);

        // The bottom bar lives in GROUP_CONTAINER so it moves with the panel; the field is added
        // last so it draws above the hint label.
        GROUP_CONTAINER.addActor(mButton);
        GROUP_CONTAINER.addActor(exitButton);
        GROUP_CONTAINER.addActor(chatButton);
        GROUP_CONTAINER.addActor(inputImage);
        GROUP_CONTAINER.addActor(mHintLabel);
        GROUP_CONTAINER.addActor(mTextField);

    }

    /**
     * Disables both inputs and swaps the hint text; mChatEnabled is left to the callers.
     */
    private void disabledChat() {

        mButton.setDisabled(true);

        mHintLabel.setText(Tools.getString("chat_disabled"));

        mTextField.setDisabled(true);

    }

    /**
     * Reverses disabledChat, restoring the send_message hint.
     */
    private void enableChat(Match pMatch) {

        mButton.setDisabled(false);

        mHintLabel.setText(Tools.getString("send_message"));

        mTextField.setDisabled(false);

    }

    /**
     * Nine-patch borders for each side's bubble in scaled pixels truncated to int, given as left,
     * right, top, bottom; the opponent patch swaps the user's 40 and 50 side widths.
     */
    private void createBubbleStyles() {

        patchUser = new NinePatch(
                AssetsHandler.getInstance().findRegion("bubble_user"),
                (int) Tools.getScreenPixels(40), (int) Tools.getScreenPixels(50),
                (int) Tools.getScreenPixels(20), (int) Tools.getScreenPixels(30));

        patchOpponent = new NinePatch(
                AssetsHandler.getInstance().findRegion("bubble_opponent"),
                (int) Tools.getScreenPixels(50), (int) Tools.getScreenPixels(40),
                (int) Tools.getScreenPixels(20), (int) Tools.getScreenPixels(30));

    }

    /**
     * Slides the panel up over 0.3 seconds until its bottom sits at half the stage height, keeping
     * its x, and resets the platform enter flag with init.
     */
    public void shrink() {

        GROUP_MAIN.addAction(Actions.moveTo(GROUP_MAIN.getX(), mStage.getHeight() / 2, 0.3f));

        ScreenManager.getPlatformUtils().init();

        mShrinked = true;

    }

    /**
     * Clears mShrinked at once, before the 0.3 second slide back to y 0 finishes.
     */
    public void enlargeChat() {

        mShrinked = false;

        GROUP_MAIN.addAction(Actions.moveTo(GROUP_MAIN.getX(), 0, 0.3f));

    }

    /**
     * Wraps the text as a CHAT message signed with the local user's emailId; Redis modes push a
     * copy onto each opponent's queue list, other modes send once over Bluetooth and only log the
     * returned result.
     */
    private void sendMultiplayerMessage(Match pMatch, String text){

        WebData json = JSONUtils.getObject(MessageType.CHAT, text);
        json.from = pMatch.getUser().profile.emailId;

        if( Tools.isRedis(pMatch.mode) ){

            // With no human opponents the list is empty and nothing is pushed.
            Array<String> keys = getOpponentKeys();

            for(String key : keys) {

                JedisService.rpush(key, json.toString(), null);

            }

        }else{

            Long val = ScreenManager.getBluetooth().sendMessage(json.toString());
            LogUtil.i("Message sent result:" + val);

        }

    }

    /**
     * Collects queue_ plus the emailId for every match user that is neither the local user nor a
     * bot. Example: the local user, one human opponent and one bot give a single key.
     */
    private Array<String> getOpponentKeys(){

        Array<String> keys = new Array<String>();

        for(User user : mMatch.users) {

            if(!user.isUser(mMatch) && !user.bot) {

                String key = "queue_" + user.profile.emailId;

                keys.add(key);

            }

        }

        return keys;

    }

    /**
     * Entry point for the send button, the Enter key and emoticon clicks: draws the local bubble,
     * then forwards the message or schedules an answer depending on the match mode.
     */
    public void sendMessage(Match pMatch, String text) {

        // Whitespace-only input trims to empty and is dropped with no sound or bubble.
        final String finalText = text.trim();

        // AVOID EMPTY MESSAGES.
        if(!"".equals(finalText)) {

            long time = Tools.getCurrentTime();
            // diff is measured from the last emoticon, since only emoticons update
            // mLastMessageTime; the mark starts at zero, so the first diff is the whole current
            // time.
            long diff = time - mLastMessageTime;

            boolean isEmoticon = Tools.isEmoticon(finalText);
            // The mark moves even when the emoticon is then refused, so repeated taps keep
            // restarting the wait. Example: emoticons at 10000 and 12000 give diff 2000, so the
            // second is refused and the mark becomes 12000; a third at 15000 gives diff 3000 and
            // is refused too.
            if(isEmoticon) {

                mLastMessageTime = time;

            }

            boolean avoid = false;

            if(isEmoticon) {

                if( Tools.isMultiplayer(pMatch.mode) ) {

                    // In multiplayer modes more than 4000 of Tools.getCurrentTime's units must
                    // pass between emoticons; otherwise a notification shows and avoid stops both
                    // the network send and the CPU reply.
                    if (diff > 4000) {

                        SoundsPlayer.getInstance().playSound("message_sent");
                        addUserEmoticonBubble(finalText, pMatch.getUser());

                    } else {

                        mNotificationBar.show(Tools.getString("chat_emoticon_speed"), false, true);
                        avoid = true;

                    }

                }else {

                    // Outside multiplayer emoticons are never throttled, and the field is cleared
                    // here because this branch does not go through addAndClean.
                    SoundsPlayer.getInstance().playSound("message_sent");

                    mTextField.setText("");
                    mHintLabel.setVisible(true);

                    addUserEmoticonBubble(finalText, pMatch.getUser());

                }

            }else{

                SoundsPlayer.getInstance().playSound("message_sent");

                // Text messages clear the field, hide the keyboard and lower a raised panel.
                addAndClean( finalText, pMatch.getUser() );

                enlargeChat();

            }

            // The network send checks for Mode.MULTIPLAYER exactly, while the throttle above uses
            // Tools.isMultiplayer.
            if(Mode.MULTIPLAYER.equals(pMatch.mode) && !avoid){

                sendMultiplayerMessage(pMatch, finalText);

            }

            // AUTOMATIC CPU RESPONSE.
            if( (Tools.isSinglePlayer(pMatch.mode) || Tools.isExhibition(pMatch.mode))
                    && diff > 2000
                    && !avoid) {

                // A reply needs more than 2000 units since the last emoticon; a text sent soon
                // after an emoticon gets none, but later texts each get one because text does not
                // move the mark.
                cpuAutomaticResponse();

            }

        }

    }

    /**
     * Clears the field, restores the hint and draws the bubble, then drops keyboard focus and
     * hides the on-screen keyboard.
     */
    private void addAndClean(String text, User user) {

        mTextField.setText("");
        mHintLabel.setVisible(true);

        addUserBubble(text, user);

        Gdx.input.setOnscreenKeyboardVisible(false);
        mStage.setKeyboardFocus(null);

    }

    /**
     * Schedules one reply after a one second delay, drawn as coming from match user 1; any
     * exception inside the task is swallowed, so a failure just leaves no reply bubble or sound.
     */
    private void cpuAutomaticResponse() {

        Timer.schedule(new Timer.Task(){

            @Override
            public void run() {

                try {

                    String response = Tools.getCPUAutomaticChatResponse();

                    addOpponentBubble(response, mMatch.getUser(1));
                    SoundsPlayer.getInstance().playSound("message_received");

                }catch( Exception ex ) {

                }

            }

        }, 1);

    }

    /**
     * Opponent bubbles are left-aligned by addBubble.
     */
    public void addOpponentBubble(String message, User user) {

        Group bubbleGroup = getBubbleGroup(message,
                patchOpponent, new Color(180f/255f, 76f/255f, 0, 1), user);

        addBubble(bubbleGroup, false);

    }

    /**
     * Goes through the same builder as opponent bubbles with its own base colour and nine-patch,
     * and is right-aligned.
     */
    public void addUserBubble(String message, User user) {

        Group bubbleGroup = getBubbleGroup(message,
                        patchUser, new Color(128f/255f, 128f/255f, 128f/255f, 1), user);

        addBubble(bubbleGroup, true);

    }

    /**
     * Uses the user nine-patch and the right-aligned slot whatever user is passed.
     */
    public void addUserEmoticonBubble(String message, User user) {

        Group bubbleGroup = getEmoticonBubbleGroup(message, patchUser, user);

        addBubble(bubbleGroup, true);

    }

    /**
     * Lays out a bubble holding an emoticon image and a player_says caption, with the avatar frame
     * on the bubble's outer side; text is the emoticon name.
     */
    private Group getEmoticonBubbleGroup(String text,
                                         NinePatch ninePath, User user) {

        // Partners count as the local side for colour and frame placement.
        boolean isUser = (user.isUser(mMatch) || mMatch.isUserPartner(user));

        // Caption colour is 000000 for the local side or a partner and af4a00 otherwise, the
        // reverse of the tags getBubbleGroup uses.
        String cc = "af4a00";

        if(isUser) {

            cc = "000000";

        }

        String message = Tools.getString("player_says", user.profile.getFirstName());

        GlyphLayout tBounds = new GlyphLayout();
        // Measures the caption wrapped at half the container width; the measured width becomes the
        // bubble's content width.
        tBounds.setText(bmpFontReg, message, Color.valueOf(cc),
                GROUP_CONTAINER.getWidth() / 2, Align.center, true);

        Image imageBubble = new Image(new NinePatchDrawable(ninePath));

        // Content height is the text height plus 60, but at least 100 scaled pixels.
        float max = Math.max(tBounds.height + Tools.getScreenPixels(60), Tools.getScreenPixels(100));

        Image emoticonImage =
                new Image(AssetsHandler.getInstance().findRegion("emoticon_" + text.toLowerCase()));

        emoticonImage.setPosition(Tools.getScreenPixels(30), Tools.getScreenPixels(40));

        Label.LabelStyle style = new Label.LabelStyle(bmpFontReg,
                Color.valueOf(cc));

        Label contentLabel = new Label(message, style);

        contentLabel.setAlignment(Align.center, Align.left);

        contentLabel.setWrap(true);

        contentLabel.setSize(tBounds.width, max);

        float markLeft = Tools.getScreenPixels(40);
        float markRight = 2;

        // Width adds markLeft on both sides, 40 times 2; height makes room for the emoticon above
        // the caption. Example with getScreenPixels(n) as n, a 200 by 30 caption and a 64 high
        // emoticon: max is 100 and the bubble is 280 by 144.
        imageBubble.setSize(

                tBounds.width + markLeft * markRight,
                emoticonImage.getHeight() + max - Tools.getScreenPixels(20));

        contentLabel.setPosition(imageBubble.getX() + markLeft - Tools.getScreenPixels(12),
                Tools.getScreenPixels(64));

        float sc = 1;

        Image frame = new Image(AssetsHandler.getInstance().findRegion(
                isUser ? "chat_avatar_frame_user" : "chat_avatar_frame_opp"));

        Image avatar = new Image(Tools.getAvatarRegion(user.profile));

        avatar.setScale(sc);

        avatar.setSize(Tools.getScreenPixels(50), Tools.getScreenPixels(50));

        if(isUser) {

            // The local side's frame sits just past the bubble's right edge, the other side's 10
            // scaled pixels past its left edge; both are top-aligned with the bubble.
            frame.setPosition(imageBubble.getWidth(), imageBubble.getHeight() - frame.getHeight());

        } else {

            frame.setPosition(-frame.getWidth() - Tools.getScreenPixels(10),
                    imageBubble.getHeight() - frame.getHeight());

        }


        // Centres the avatar in the frame; sc is 1, so the scale terms change nothing.
        avatar.setPosition(frame.getX() + frame.getWidth() / 2 - avatar.getWidth() * sc / 2,
                frame.getY() + frame.getHeight() / 2 - (avatar.getHeight() / 2) * sc);

        // When the profile has a Facebook picture it is loaded into the avatar through
        // LocalCache.imagesCache.
        if(user.profile.hasFacebook()){

            Tools.loadFixedSizeFacebookImage(user.profile, avatar,
                    LocalCache.imagesCache);

        }

        // The group takes the bubble image's size, so the frame drawn outside it does not count
        // toward the table cell's size.
        Group bubbleGroup = new Group();
        bubbleGroup.setSize(imageBubble.getWidth(), imageBubble.getHeight());

        bubbleGroup.addActor(imageBubble);
        bubbleGroup.addActor(emoticonImage);
        bubbleGroup.addActor(avatar);
        bubbleGroup.addActor(frame);
        bubbleGroup.addActor(contentLabel);

        return bubbleGroup;

    }

    /**
     * Builds a text bubble; a message that Tools.isEmoticon accepts is drawn as an image instead,
     * leaving only the caption as text.
     */
    private Group getBubbleGroup(String message, NinePatch ninePath, Color color, User user) {

        boolean isUser = (user.isUser(mMatch) || mMatch.isUserPartner(user));

        boolean isEmoticon = Tools.isEmoticon(message);

        Image emoticonImage = null;

        if(isEmoticon) {

            emoticonImage =
                   new Image(AssetsHandler.getInstance().findRegion("emoticon_" + message.toLowerCase()));

            message = "";

        }

        // The caption is wrapped in a colour markup tag, rendered because bmpFontReg has markup
        // on, and text messages follow it in double quotes; the local side or a partner gets the
        // af4a00 tag, others 000000.
        if( isUser ) {

            if( isEmoticon ) {

                message = "[#af4a00]" + Tools.getString("player_says", user.profile.getFirstName()) + "[]";

            } else{

                message = "[#af4a00]" + Tools.getString("player_says", user.profile.getFirstName()) + "[]" + "\"" + message + "\"";

            }

        }else {

            if( isEmoticon ) {

                message = "[#000000]" + Tools.getString("player_says", user.profile.getFirstName()) + "[]";

            } else{

                message = "[#000000]" + Tools.getString("player_says", user.profile.getFirstName()) + "[]" + "\"" + message + "\"";

            }

        }

        Image imageBubble = new Image(new NinePatchDrawable(ninePath));

        GlyphLayout tBounds = new GlyphLayout();
        // color is the base colour for text outside the tags; with markup on, the tag characters
        // are not counted in the measured width.
        tBounds.setText(bmpFontReg, message, color,
                GROUP_CONTAINER.getWidth() / 2, Align.center, true);

        // Same sizing rule as the emoticon bubble: text height plus 60 with a floor of 100 scaled
        // pixels, and 80 extra width for the margins.
        float max = Math.max(tBounds.height + Tools.getScreenPixels(60), Tools.getScreenPixels(100));

        Label.LabelStyle style = new Label.LabelStyle(bmpFontReg, color);

        Label contentLabel = new Label(message, style);

        contentLabel.setAlignment(Align.center, Align.left);

        contentLabel.setWrap(true);

        contentLabel.setSize(tBounds.width, max);

        float markLeft = Tools.getScreenPixels(40);
        float markRight = 2;

        imageBubble.setSize(tBounds.width + markLeft * markRight, max);
        // The label sits 28 scaled pixels in from the bubble's left edge and 11 up.
        contentLabel.setPosition(imageBubble.getX() + markLeft - Tools.getScreenPixels(12),
                Tools.getScreenPixels(11));

        // With an emoticon the bubble grows by the image height less 20 and the caption moves up
        // to 60, leaving the image below it at (30, 40).
        if(emoticonImage != null) {

            emoticonImage.setPosition(Tools.getScreenPixels(30), Tools.getScreenPixels(40));

            imageBubble.setSize(

                tBounds.width + markLeft * markRight,
                    emoticonImage.getHeight() + max - Tools.getScreenPixels(20));

                contentLabel.setPosition(imageBubble.getX() + markLeft - Tools.getScreenPixels(12),
                        Tools.getScreenPixels(60));

        }

        float sc = 1;

        Image frame = new Image(AssetsHandler.getInstance().findRegion(
                isUser ? "chat_avatar_frame_user" : "chat_avatar_frame_opp"));
        Image avatar = new Image(Tools.getAvatarRegion(user.profile));

        // This avatar is 51 scaled pixels square, one more than in the emoticon bubble.
        avatar.setSize(Tools.getScreenPixels(51), Tools.getScreenPixels(51));

        avatar.setScale(sc);

        if(isUser) {

            frame.setPosition(imageBubble.getWidth(), imageBubble.getHeight() - frame.getHeight());

        } else {

            frame.setPosition(-frame.getWidth() - Tools.getScreenPixels(10),
                    imageBubble.getHeight() - frame.getHeight());

        }

        avatar.setPosition(frame.getX() + frame.getWidth() / 2 - avatar.getWidth() * sc / 2,
                frame.getY() + frame.getHeight() / 2 - ( avatar.getHeight() / 2) * sc);

        if(user.profile.hasFacebook()){

            Tools.loadFixedSizeFacebookImage(user.profile, avatar,
                    LocalCache.imagesCache);

        }

        Group bubbleGroup = new Group();
        bubbleGroup.setSize(imageBubble.getWidth(), imageBubble.getHeight());

        bubbleGroup.addActor(imageBubble);
        bubbleGroup.addActor(contentLabel);
        bubbleGroup.addActor(avatar);
        bubbleGroup.addActor(frame);

        // The emoticon image is added last, so it draws above the frame and label.
        if(emoticonImage != null) {

            bubbleGroup.addActor(emoticonImage);

        }

        return bubbleGroup;

    }

    /**
     * Appends the bubble as a new table row and scrolls to it; the user side is right-aligned with
     * 330 scaled pixels of right padding, the other side left-aligned with 100 of left padding,
     * each with 30 below.
     */
    public void addBubble(Group bubble, boolean isUser) {

        Cell<Group> cell = mContainerTable.add(bubble);

        if(isUser) {

            cell.expandX().right();
            cell.padRight(Tools.getScreenPixels(330));

        } else {

            cell.expandX().left();
            cell.padLeft(Tools.getScreenPixels(100));

        }

        cell.padBottom(Tools.getScreenPixels(30));

        mContainerTable.row();

        // Starts fully transparent and fades in over half a second.
        bubble.setColor(new Color(1, 1, 1, 0));
        bubble.addAction(Actions.fadeIn(0.5f));

        // validate lays out the new row first, so the scroll target includes the bubble just
        // added.
        mScrollPane.validate();
        mScrollPane.setScrollPercentY(100);

    }

    /**
     * Slides the panel back off screen to the right over 0.2 seconds, first lowering it if shrunk,
     * and drops keyboard focus and the on-screen keyboard.
     */
    public void hide(){

        mIsShowing = false;

        Action action = Actions.moveTo(mStage.getWidth() + Tools.getScreenPixels(200),
                0, 0.2f);

        if( mShrinked ) {

            enlargeChat();

        }

        mShrinked = false;

        // after the enlarge move, which would bring the chat back on screen
        GROUP_MAIN.addAction(Actions.after(action));

        mStage.setKeyboardFocus(null);

        Gdx.input.setOnscreenKeyboardVisible(false);

    }

    /**
     * Slides the panel in so its right edge lies 200 scaled pixels past the stage's right edge,
     * keeping the current y, so a raised panel stays raised.
     */
    public void show(){

        mIsShowing = true;

        Action action = Actions.moveTo(mStage.getWidth() - GROUP_MAIN.getWidth() +
                Tools.getScreenPixels(200), GROUP_MAIN.getY(), 0.2f);

        GROUP_MAIN.addAction(action);

        GROUP_MAIN.toFront();

    }

    public boolean isShowing() {

        return mIsShowing;

    }

    public boolean isShrinked() {
        return mShrinked;
    }

}
