package com.lordalin.tute.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;
import com.badlogic.gdx.utils.Timer;
import com.lordalin.tute.enums.CardRank;
import com.lordalin.tute.enums.CardSuit;
import com.lordalin.tute.enums.ConnectionType;
import com.lordalin.tute.enums.MessageType;
import com.lordalin.tute.enums.Mode;
import com.lordalin.tute.model.Card;
import com.lordalin.tute.model.Chat;
import com.lordalin.tute.model.Deck;
import com.lordalin.tute.model.GameState;
import com.lordalin.tute.model.Match;
import com.lordalin.tute.model.Profile;
import com.lordalin.tute.model.Rank;
import com.lordalin.tute.model.User;
import com.lordalin.tute.model.WebData;
import com.lordalin.tute.screens.modals.GenericModal;
import com.lordalin.tute.screens.modals.IngameModal;
import com.lordalin.tute.screens.modals.LoadingModal;
import com.lordalin.tute.screens.modals.NotificationsBar;
import com.lordalin.tute.screens.modals.UserInfoModal;
import com.lordalin.tute.screens.modals.WaitingModal;
import com.lordalin.tute.services.JedisService;
import com.lordalin.tute.ui.SingleTouchStage;
import com.lordalin.tute.utils.Cache;
import com.lordalin.tute.utils.Callback;
import com.lordalin.tute.utils.JSONUtils;
import com.lordalin.tute.utils.LocalCache;
import com.lordalin.tute.utils.LogUtil;
import com.lordalin.tute.utils.RankUtils;
import com.lordalin.tute.utils.RankingUtils;
import com.lordalin.tute.utils.ScreenManager;
import com.lordalin.tute.utils.SoundsPlayer;
import com.lordalin.tute.utils.Tools;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Queue;

public class GameplayScreen extends BaseScreen implements InputProcessor{

    private Stage mStage;

    private SingleTouchStage mHUDStage;

    public Queue<WebData> mSendMessagesQueue;

    public Queue<String> mLocalCardsCache;

    private boolean mPickingUp;	//Picking up cards from the table
    private boolean mThrowing;	//Throwing a card from your hand

    private boolean mWithAds;

    //Standard fields
    private Match mMatch;
    private Rank mCurrentRank;
    private GameState mGameState;

    //Modal
    private IngameModal mIngameModal;
    private NotificationsBar mNotificationsBar;
    private GenericModal mGenericModal;
    private UserInfoModal mUserInfoModal;

    private Timer mDealingTimer;
    private WaitingModal mDisconnectedOppModal;
    private LoadingModal mLoadingModal;
    private Chat mChat;

    // Remaining time for the dealing process
    private int mRemainingDealingTime;

    private boolean mWaitingCards;
    private boolean mUpdatingDealing;
    private boolean mUpdatingThread;



    private void processMultiplayerCards() {
        LogUtil.i("processMultiplayerCards");
        try {
            if( !mMatch.iAmHost) {
                mRemainingDealingTime += 5;
                for ( String value : mLocalCardsCache) {
                    JsonValue jsonValue = new JsonReader().parse(value);

                    WebData webData = WebData.toWebData(value);
                    MessageType message = MessageType.valueOf(webData.type);

                    if( MessageType.CARDS.equals( message) ){
                        processGameCards( jsonValue);

                    }else if( MessageType.TRIUMPH_CARD.equals( message) ){
                        mMatch.triumphCard = getCardFromString( jsonValue.getString("data"));
                        int triumphIndex = Deck.getInstance().getIndexCard(mMatch.triumphCard);
                        try {
                            Collections.swap( Deck.getInstance().cards, triumphIndex, Deck.getInstance().cards.size()-1);
                        }catch (Exception e){
                            // Ignore a failed swap
                        }
                    }
                }
                mLocalCardsCache.clear();

                mWaitingCards = false;
                LogUtil.i("Waiting: " + mWaitingCards);
                LogUtil.i("Got cards!!");

                LogUtil.i("RECEIVER");
                LogUtil.remark("triumph card: " + mMatch.triumphCard);
                LogUtil.remark("Deck: " + Deck.getInstance().cards);

                WebData cardsOk = JSONUtils.getObject(MessageType.CARDS_OK, "");
                if( Tools.isBluetooth(mMatch.mode))
                    sendMessage( cardsOk, getOpponentKeys());
                else
                    mSendMessagesQueue.add(cardsOk);
            }else{
                LogUtil.i("OK received!");
            }

            Deck.getInstance().removeCards(mMatch.users);
            LogUtil.i("Deck size is now: " + Deck.getInstance().cards.size());

            LogUtil.i("Dealing ended.");

            mUpdatingDealing = false;
            mMatch.matchCoulntStart = false;
            mDealingTimer.clear();
            mDealingTimer.stop();
            mLoadingModal.close();
            doDeal();
        }catch (Exception e){
            LogUtil.e(e);
            mMatch.matchCoulntStart = true;
        }
    }

    private Card getCardFromString( String val){
        Card card = null;
        try {
            LogUtil.i("getCardFromString(): " + val);
            String[] values = val.split("_");
            card = Deck.getInstance().findCard(CardSuit.valueOf(values[0]), CardRank.valueOf(values[1]), mMatch);
        }catch (Exception e){
        }
        return card;
    }

    private void processGameCards( JsonValue jsonValue) throws Exception{
        JsonValue array = jsonValue.get("value");

        ArrayList<Card> cards = parseArrayCards( array.toString());
        String emailid = jsonValue.getString("player");

        User user = mMatch.getUser(emailid);
        user.cards = cards;

        if( user.isUser(mMatch)){
            for( Card card : mMatch.getUser().cards){
                card.userCard = true;
            }
        }

        mWaitingCards = false;
        LogUtil.i("Waiting: " + mWaitingCards);
    }

    private ArrayList<Card> parseArrayCards( String arrayCards){
        String[] cards = arrayCards.replace("[","")
                .replace("]","")
                .replace("value:","")
                .replace("\"","")
                .trim()
                .split(",");

        ArrayList<Card> cardsFinal = new ArrayList<Card>();

        for( String entry : cards){
            String[] values = entry.split("_");
            Card card = Deck.getInstance().findCard(CardSuit.valueOf(values[0]), CardRank.valueOf(values[1]), mMatch);
            cardsFinal.add(card);
        }

        return cardsFinal;
    }

    // /////////////////////////////
    // MULTIPLAYER ONLY
    // /////////////////////////////
    private void doCheckGameplayMessages( ){
        if( !mPickingUp && !mThrowing ) {

            if( Tools.isBluetooth(mMatch.mode)){
                if (!Cache.multiplayerGameplayQueue.isEmpty()) {
                    final String value = Cache.multiplayerGameplayQueue.poll();
                    Gdx.app.postRunnable( new Runnable() {
                        @Override
                        public void run() {
                            processMessage(value);
                        }
                    });
                }
            }else {
                mUpdatingThread = true;
                Callback<String> callback = new Callback<String>() {
                    @Override
                    public void onCallback(String pCallbackValue) {
                        mUpdatingThread = false;
                        JsonValue json = new JsonReader().parse(pCallbackValue);
                        final String finalValue = json.getString(0);

                        if (Tools.isValidString(finalValue)) {
                            Gdx.app.postRunnable(new Runnable() {
                                @Override
                                public void run() {
                                    LogUtil.i("GOT MESSAGE IN GAMEPLAY: " + finalValue);
                                    processMessage(finalValue);
                                }
                            });
                        }
                    }
                };
                String pipe = "q[]=lpop/queue_" + mMatch.getUser().profile.emailId + "&";
                pipe += "q[]=setex/new_connected_" + mMatch.getUser().profile.emailId + "/5/1";
                pipe += "&q[]=setex/playing_" + mMatch.getUser().profile.emailId + "/5/1";
                JedisService.pipe(pipe, callback);
            }

            if (!mSendMessagesQueue.isEmpty()) {
                sendMessage(mSendMessagesQueue.poll(), getOpponentKeys());
            }
        }else {
            LogUtil.i("doCheckGameplayMessages not running");
            LogUtil.i("mPickingUp: " + mPickingUp);
            LogUtil.i("mThrowing: " + mThrowing);

        }
    }

    // ///////////////////////////////////////////
    // //////////////////////////////////////////
    /// BASE SCREEN OVERRIDES
    ///
    /// //////////////////////////////////////////

    private int deltaSumLatency;
    @Override
    public void render(float delta) {

        Gdx.input.setInputProcessor( new InputMultiplexer( mHUDStage, mStage, this));

        super.render(delta);

        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
        Gdx.gl.glClearDepthf(1f);
        Gdx.gl.glClear(GL20.GL_DEPTH_BUFFER_BIT);
        if( !mDisconnectedOppModal.isShowing()
                && !mIngameModal.isShowing()){
            mStage.act(delta);
        }

        mHUDStage.act(delta);

        mStage.draw();
        mHUDStage.draw();

        if( ScreenManager.getPlatformUtils().isKeyBackPressed() && mChat.isShrinked()){
            mChat.enlargeChat();
            mStage.setKeyboardFocus(null);
        }

        if( Tools.isMultiplayer(mMatch.mode)){

            updateLatency( delta);
            checkDealingCards(delta);
            checkGameplayMessages(delta);
        }
    }

    private void updateLatency(float delta) {
        if( deltaSumLatency >= 4){
            Tools.updateLatency();
            deltaSumLatency = 0;
        }else{
            deltaSumLatency+=delta;
        }
    }

    // ///////////////////////////////////////////
    // //////////////////////////////////////////
    /// INPUT PROCESSOR OVERRIDES
    ///
    /// //////////////////////////////////////////

    /**
     * Called when a key was pressed
     *
     * @param keycode one of the constants in {@link com.badlogic.gdx.Input.Keys}
     * @return whether the input was processed
     */
    @Override
    public boolean keyDown(int keycode) {
        return false;
    }

    /**
     * Called when a key was released
     *
     * @param keycode one of the constants in {@link com.badlogic.gdx.Input.Keys}
     * @return whether the input was processed
     */
    @Override
    public boolean keyUp(int keycode) {
        boolean consumed = true;

        if( keycode==Keys.BACK){
            if( !mIngameModal.isShowing()){
                if( mUserInfoModal!=null && mUserInfoModal.isFbShowing()){
                    mUserInfoModal.closeFb();
                }else if( !mWaitingCards){
                    if( mChat.isShowing()){
                        mChat.hide();
                    }else if( mUserInfoModal.isShowing()){
                        mUserInfoModal.close();
                    }else if( mGenericModal.isShowing()){
                        mGenericModal.close();
                    }else {
                        showExitDialog();
                    }
                }
            }
        }else{
            consumed = false;
        }
        return consumed;
    }

    /**
     * Called when a key was typed
     *
     * @param character The character
     * @return whether the input was processed
     */
    @Override
    public boolean keyTyped(char character) {
        return false;
    }

    /**
     * Called when the screen was touched or a mouse button was pressed. The button parameter will be {@link com.badlogic.gdx.Input.Buttons#LEFT} on iOS.
     *
     * @param screenX The x coordinate, origin is in the upper left corner
     * @param screenY The y coordinate, origin is in the upper left corner
     * @param pointer the pointer for the event.
     * @param button  the button
     * @return whether the input was processed
     */
    @Override
    public boolean touchDown(int screenX, int screenY, int pointer, int button) {
        return false;
    }

    /**
     * Called when a finger was lifted or a mouse button was released. The button parameter will be {@link com.badlogic.gdx.Input.Buttons#LEFT} on iOS.
     *
     * @param screenX
     * @param screenY
     * @param pointer the pointer for the event.
     * @param button  the button
     * @return whether the input was processed
     */
    @Override
    public boolean touchUp(int screenX, int screenY, int pointer, int button) {
        return false;
    }

    /**
     * Called when a finger or the mouse was dragged.
     *
     * @param screenX
     * @param screenY
     * @param pointer the pointer for the event.
     * @return whether the input was processed
     */
    @Override
    public boolean touchDragged(int screenX, int screenY, int pointer) {
        return false;
    }

    /**
     * Called when the mouse was moved without any buttons being pressed. Will not be called on iOS.
     *
     * @param screenX
     * @param screenY
     * @return whether the input was processed
     */
    @Override
    public boolean mouseMoved(int screenX, int screenY) {
        return false;
    }

    /**
     * Called when the mouse wheel was scrolled. Will not be called on iOS.
     *
     * @param amount
     * @return whether the input was processed.
     */
    @Override
    public boolean scrolled(int amount) {
        return false;
    }

    // ///////////////////////////////////////////
    // //////////////////////////////////////////
    /// MULTIPLAYER PROCESS
    ///
    /// //////////////////////////////////////////

    @Override
    public void showFriendRequest( final Profile profile) {

    }

    @Override
    public void cancelFriendRequest( Profile profile) {

    }

    private float setXDataFourthPosition(int pos) {
        float offset = - Tools.getScreenPixels(50f);
        return offset;
    }

    // //////////////////////////////////////
    // GAME CONTROLLER
    //
    // /////////////////////////////////////

    protected void showExitDialog(){

        mGenericModal.positiveCallback = new Callback<Object>() {
            @Override
            public void onCallback(Object pCallbackValue) {

                switch ( mMatch.mode){
                    case MULTIPLAYER:
                        sendAbandonMessages();
                        break;
                    default:
                        break;
                }

                exitGame();
            }
        };

        mGenericModal.negativeCallback = new Callback<Object>() {
            @Override
            public void onCallback(Object pCallbackValue) {
                mGenericModal.close();
            }
        };

        String body = "";

        if( Mode.MULTIPLAYER.equals( mMatch.mode)) {

            body = Tools.getString("modal_abandon_match_body_1");

        }else if( Mode.REGIONAL.equals(mMatch.mode)) {

            showSaveGameDialog();
            return;

        }else if( Mode.EXHIBITION.equals( mMatch.mode)){

            body = Tools.getString("modal_abandon_match_body_2");
        }

        mGenericModal.show(Tools.getString("modal_abandon_match_title"), body, Tools.getString("ok"), Tools.getString("cancel"));
        mGenericModal.toFront();
    }

    protected void sendAbandonMessages(){
        updateLosingRanking();
        if( !mMatch.isSingle()){
            LogUtil.i("I have abandoned. Send BOT messages.");
            User user = mMatch.getUser();
            if( mMatch.iAmHost){
                Array<String> keys = getOpponentKeys();
                mMatch.userAbandoned = true;
                if( keys.size == 0 ){
                    LogUtil.i("I WAS THE LAST USER PLAYING WITH BOTS AND ABANDONED. UPDATE RANKINGS.");
                    RankingUtils.updateRankings( mMatch);
                }else{
                    LogUtil.i("User " + user + " has abandoned. I AM HOST");
                    User nextHost = getNextHost();
                    LogUtil.i("Next host is " + nextHost);
                    WebData webData = JSONUtils.getObject(MessageType.CONNECTION, ConnectionType.HOST.toString());
                    webData.player = nextHost.profile.emailId;
                    sendMessage(webData, keys);
                    doBotAction( user, true);
                }
            }else{
                LogUtil.i("User " + user + " has abandoned. I AM NOT HOST");
                WebData webData = JSONUtils.getObject(MessageType.CONNECTION, ConnectionType.BOT.toString());
                webData.player = mMatch.getUser().profile.emailId;
                sendMessage(webData, getOpponentKeys());
            }
        }
    }

    protected void showSaveGameDialog(){
        mGenericModal.positiveCallback = new Callback<Object>() {
            @Override
            public void onCallback(Object pCallbackValue) {
                exitGame();
            }
        };

        mGenericModal.negativeCallback = new Callback<Object>() {
            @Override
            public void onCallback(Object pCallbackValue) {
                if( mMatch.isShortMatch() && mGameState == null){
                    mGenericModal.close();
                }else{
                    GameState.delete();
                    mGameState = null;
                    mMatch.userAbandoned = true;
                    RankingUtils.updateRankings(mMatch);
                    exitGame();
                }
            }
        };

        mGenericModal.closeCallback = new Callback<Object>() {
            @Override
            public void onCallback(Object pCallbackValue) {
                mGenericModal.close();
                mGenericModal.closeCallback = null;
            }
        };
        mGenericModal.enableClose();

        String pos = Tools.getString("exit");
        String neg = Tools.getString("abandon");
        String body = Tools.getString("modal_abandon_match_body_5");

        if( mMatch.isShortMatch() && mGameState == null){
            body = Tools.getString("modal_abandon_match_body_6");
            pos = Tools.getString("ok");
            neg = Tools.getString("cancel");
        }
        mGenericModal.show(Tools.getString("modal_abandon_match_title"), body, pos, neg);
    }

    // ///////////////////////////////////////////////////
    // ///////////////////////////////////////////////////
    // BASE METHODS
    //
    // ///////////////////////////////////////////////////
    protected void exitGame(){
        SoundsPlayer.getInstance().pauseGameplayMusic();

        if( levelUp() ) {
            // Level up
            ScreenManager.getInstance().changeScreen( new NewLevelScreen());
        }else {
            if( !Tools.showAds()){
                ScreenManager.getInstance().popScreen();
            }else {
                boolean showAd = ScreenManager.getInstance().showInterAds();
                if (!showAd) {
                    ScreenManager.getInstance().resumeFromInterAd = false;
                    ScreenManager.getInstance().popScreen();
                }
            }
        }
    }

    private boolean levelUp() {
        boolean result = false;

        if( !Tools.isExhibition(mMatch.mode)) {
            Rank actual = RankUtils.getRankByPoints( mMatch.getUser().getTotalPoints());

            if( !mCurrentRank.equals(actual)){
                result = true;
            }
        }

        return result;
    }

    @Override
    public void show(){
        LogUtil.i("show()");
        Gdx.input.setInputProcessor(new InputMultiplexer(mStage, this));


        ScreenManager.getHandler().loadInterstitial();
        ScreenManager.getHandler().showAds(mWithAds);

        SoundsPlayer.getInstance().initGameplayMusic();
        SoundsPlayer.getInstance().playGameplayMusic();

        super.show();
    }

    @Override
    public void hide(){

        ScreenManager.getHandler().showAds( false);

        GameState state = GameState.obtain();

        SoundsPlayer.getInstance().pauseGameplayMusic();
        SoundsPlayer.getInstance().playMenuMusic();

        LocalCache.SAVED_GAME = ( state != null);
    }

    private int mTimesPaused;
    private long mPausedTime;

    @Override
    public void pause(){

        if( Tools.isDesktop()) {
            LogUtil.i("Avoid pause(). Is desktop version.");

            return;
        }

        super.pause();
        mPausedTime = System.currentTimeMillis();
        pauseGame();
    }

    private void pauseGame(){

        ScreenManager.getHandler().showAds( false);

        if( mMatch.matchCoulntStart){
            LogUtil.i("Match couldnt start. Exit pause game.");
            return;
        }

        Tools.leavePlayingList();

        switch ( mMatch.mode){
            case MULTIPLAYER:

                if( Tools.isRedis(mMatch.mode))
                    mTimesPaused++;

                //Check if the dealing process is going on.
                if( mWaitingCards){
                    LogUtil.i("Dealing process is on. Dont send disconnected message.");
                    return;
                }

                //If match is over do nothing
                if( mMatch.checkEndOfMatch() || mIngameModal.isShowing()){
                    LogUtil.i("Match is over. Don't send disconnected message.");

                    if( Tools.isMultiplayer( mMatch.mode) && Tools.isAndroid() && mMatch.isSingle() ){
                        JSONUtils.getObject(MessageType.CONNECTION, ConnectionType.REMATCH_CANCELLED.toString());
                        LogUtil.i("Cancelled Rematch sent.");
                    }

                    return;
                }

                if( !mDisconnectedOppModal.isShowing()) {

                    if( mMatch.isSingle() ) {
                    }
                }


                break;

            default:
                break;
        }
    }

    private void updateLosingRanking() {
        LogUtil.remark("updateLosingRanking");

        User user = mMatch.getUser();

        user.profile.multiplayerTotalPlayed++;
        user.profile.multiplayerAbandoned++;

        LogUtil.i("Multi total played: " + user.profile.multiplayerTotalPlayed);
        LogUtil.i("Multi total abandoned: " + user.profile.multiplayerAbandoned);

        user.profile.saveLocally();
        user.profile.saveInRedis();
    }

    private void restoreLosingRanking() {
        LogUtil.remark("restoreLosingRanking");

        User user = mMatch.getUser();

        user.profile.multiplayerTotalPlayed--;
        user.profile.multiplayerAbandoned--;

        LogUtil.i("Multi total played: " + user.profile.multiplayerTotalPlayed);
        LogUtil.i("Multi total abandoned: " + user.profile.multiplayerAbandoned);

        user.profile.saveLocally();
        user.profile.saveInRedis();
    }

    private void resumeGame(){

        ScreenManager.getHandler().showAds( true);

        if( mMatch.matchCoulntStart){
            LogUtil.i("Match couldnt start. Exit resume game.");
            return;
        }

        ScreenManager.getHandler().showAds( mWithAds);

        if( mMatch.checkEndOfMatch()){
            LogUtil.i("MATCH is over. Don't do anything on Resume");
        }else {
            switch (mMatch.mode){
                case MULTIPLAYER:

                    if( Tools.isRedis(mMatch.mode) && mMatch.isSingle()){
                    }

                    restoreLosingRanking();

                    if( mMatch.isSingle()) {
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private void checkDisconnectedMessage(){

        LogUtil.i("checkDisconnectedMessage, times paused:" + mTimesPaused);
        if( mTimesPaused == 4 ){
            LogUtil.i("Show warning!, times paused:" + mTimesPaused);
            final Action end = Actions.run(new Runnable() {
                @Override
                public void run() {
                    LogUtil.i("WARINING MESSAGE");
                    Gdx.app.postRunnable( new Runnable() {
                        @Override
                        public void run() {
                            mNotificationsBar.toFront();
                            mNotificationsBar.show(Tools.getString("match_over_warning"), false, true);
                        }
                    });
                }
            });

            mStage.addAction(Actions.sequence(Actions.delay(3f), end));

        } else if( mTimesPaused == 5 ){
            WebData abandonMessage = JSONUtils.getObject(MessageType.CONNECTION, ConnectionType.ABANDONED.toString());
            Array<String> keys = new Array<String>();
            keys.add("queue_" + mMatch.getOpponent().profile.emailId);
            sendMessage(abandonMessage, keys);

            mMatch.userAbandoned = true;
            mMatch.opponentAbandoned = false;
            mMatch.reachedDisconnectedMax = true;

            showEndOfMatch();
        }
    }

    private int mRemainingTime;

    @Override
    public void resume(){

        if( Tools.isDesktop()) {
            LogUtil.i("Avoid pause(). Is desktop version.");
            return;
        }

        if( ScreenManager.getInstance().resumeFromInterAd && !Tools.isDesktop()){
            ScreenManager.getInstance().resumeFromInterAd = false;
            LogUtil.i("POP SCREEN");
            return;
        }

        long resumed = System.currentTimeMillis();
        int diff = (int)( resumed - mPausedTime) / 1000;
        LogUtil.i("TIME OFF SCREEN: " + diff);


        mRemainingTime -= diff;
        LogUtil.i("mRemainingTime: " + mRemainingTime);

        if( mRemainingTime < 0 ) {

            if( mRemainingTime <= -5 ){
                mMatch.userAbandoned = true;
                showEndOfMatch();

                return;
            }

            mRemainingTime = 0;
            doAutomaticMove();
        }

        resumeGame();

        super.resume();
    }

    @Override
    public void dispose(){
        mStage.dispose();
        mLoadingModal.dispose();
    }
}
