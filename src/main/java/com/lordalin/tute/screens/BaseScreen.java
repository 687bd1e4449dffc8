/*
 * Gives every menu-style screen a shared background loop that, about once a second, pops one
 * message from this player's server-side queue and refreshes a short-lived "connected" key through
 * JedisService. Screens that poll their own messages are excluded. The loop only runs after show()
 * has cached the current profile. checkNotificactions is a second poller that subclasses call
 * themselves. It shares the deltaSumBase timer with the message loop, takes one queued match
 * notification from LocalCache and shows a friend-request modal for it. pause() and resume()
 * remove the player from the connected list and add them back.
 */
package com.lordalin.tute.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;
import com.lordalin.tute.enums.MessageType;
import com.lordalin.tute.model.Content;
import com.lordalin.tute.model.Profile;
import com.lordalin.tute.model.WebData;
import com.lordalin.tute.services.JedisService;
import com.lordalin.tute.utils.Callback;
import com.lordalin.tute.utils.LocalCache;
import com.lordalin.tute.utils.LogUtil;
import com.lordalin.tute.utils.Tools;

public abstract class BaseScreen implements Screen {
    public static final int EXHIBITION = 1;
    public static final int HELP = 2;
    public static final int BLUETOOTH = 3;
    public static final int NATIONAL_TOUR = 4;
    public static final int TIMEOUT = 5;
    public static final int GROUP_PLAY = 5;
    public static final int FRIENDS_MULTIPLAYER = 6;
    public static final int PLAYER_DETAIL = 7;
    public static final int MULTIPLAYER_MENU = 8;
    public static final int MULTIPLAYER_LOBBY = 9;
    public static final int BLUETOOTH_GAMEPLAY = 10;
    public static final int REGIONS = 11;
    public static final int PROFILE = 12;
    public static final int TWOVSTWO = 13;

    protected int mScreen;
    public boolean host;

    private Profile mBaseProfile;
    /**
     * True while a pipe request is in flight, so only one request is ever outstanding; only the
     * request's callback resets it.
     */
    private boolean mUpdatingBase;
    /**
     * Seconds counter shared by checkMessages and checkNotificactions, so a reset in one also
     * restarts the other's interval.
     */
    public float deltaSumBase = 0;
    public boolean mLoadingResources;

    /**
     * Subclasses that override render must call super.render(delta) to keep the background message
     * polling running.
     */
    @Override
    public void render(float delta) {
        // These screens poll their own messages
        if(this instanceof  GameplayScreen || this instanceof  MultiplayerLobbyScreen || this instanceof  FriendsScreen)
            return;
        checkMessages(delta);
    }

    private void checkMessages(float delta) {
        // While a request is pending, the else branch keeps adding delta, so the next poll fires
        // on the first frame after the callback clears the flag. With no usable profile it returns
        // without resetting, and the check repeats every frame.
        if (deltaSumBase >= 1 && !mUpdatingBase) {
            // Skips polling when no profile is loaded or when the profile carries the fixed
            // literal email, so no queue is read for that address.
            if (mBaseProfile == null || "default@cardgame.example".equals(mBaseProfile.emailId))
                return;

            mUpdatingBase = true;
            // Two pipelined commands: LPOP takes the oldest message from this player's queue, and
            // SETEX writes a key that expires after 5 seconds, so it must be refreshed about once
            // a second to stay present.
            String pipe = "q[]=lpop/queue_" + mBaseProfile.emailId + "&";
            pipe += "q[]=setex/new_connected_" + mBaseProfile.emailId + "/5/1";

            JedisService.pipe(pipe, new Callback<String>() {
                @Override
                public void onCallback(String pCallbackValue) {
                    // The pipe replies with a JSON array in command order, so index 0 holds the
                    // LPOP result, which is empty or invalid when the queue had nothing.
                    JsonValue json = new JsonReader().parse(pCallbackValue);
                    String string = json.getString(0);
                    if (Tools.isValidString(string)) {
                        LogUtil.i("GOT MESSAGE IN BASESCREEN: "+string);
                        WebData wData = WebData.toWebData(string);
                        // valueOf throws for a type name the enum lacks, and the exception then
                        // escapes before mUpdatingBase is reset.
                        MessageType type = MessageType.valueOf(wData.type);
                        switch (type) {
                            case UPDATE_LOCAL_PROFILE:
                                Tools.updateLocalInfo(wData.value);
                                break;
                            case UPDATE_PREFS:
                                Tools.updatePrefs(wData.value);
                                break;
                            case FRIEND_REQUEST:
                                Tools.processFriendRequest(wData.value);
                                break;
                            case FRIEND_CANCELLED:
                                Tools.processFriendCancelled(wData.value);
                                break;
                            default:
                                break;
                        }
                    }
                    mUpdatingBase = false;
                }
            });
            // Resetting at send time rather than in the callback measures the next interval from
            // when this request was issued.
            deltaSumBase = 0;
        }
        else
            deltaSumBase += delta;
    }

    public abstract void showFriendRequest(Profile oppProfile);

    public abstract void cancelFriendRequest(Profile profile);

    /**
     * Runs when the shared timer is zero or has reached 4 seconds. Because checkMessages resets
     * the same field to 0 at every poll, this method also fires on the frame right after each
     * poll.
     */
    protected void checkNotificactions(float delta) {
        if (deltaSumBase >= 4 || deltaSumBase == 0) {
            deltaSumBase = 0;
            if(!LocalCache.NOTIF_QUEUE.isEmpty()) {
                final Content content = LocalCache.NOTIF_QUEUE.poll();
                if (content != null) {

                    LogUtil.i("Showing friends match modal: " + content.data);
                    // Only match ids containing "multiplayer" and neither "open_fl" nor "friends"
                    // open the modal. Any other polled notification is dropped.
                    if (!content.data.matchId.contains("open_fl") &&
                            !content.data.matchId.contains("friends") &&
                            content.data.matchId.contains("multiplayer")) {
                        processFriendsMatch(content);
                    }
                }
            }
        }
        else {
            deltaSumBase += delta;
        }
    }

    /**
     * The profile lookup calls back off the render thread, so the modal is posted with
     * Gdx.app.postRunnable before it touches the stage.
     */
    private void processFriendsMatch(final Content content) {
        JedisService.getProfile(content.data.oppEmailId, new Callback<Profile>() {
            @Override
            public void onCallback(final Profile pProfile) {
                if (pProfile != null) {
                    Gdx.app.postRunnable(new Runnable() {
                        @Override
                        public void run() {
                            showFriendRequest(pProfile);
                        }
                    });
                }
            }
        });
    }

    public void setScreen(int screen) {
        mScreen = screen;
    }

    @Override
    public void resize(int width, int height) {

    }

    @Override
    public void show() {
        // Caches the current profile each time the screen is shown; checkMessages depends on this
        // value.
        mBaseProfile = Profile.getProfile();
    }

    @Override
    public void hide() {

    }

    @Override
    public void pause() {
        // Leaves the connected list while paused; resume() adds the player back.
        Tools.leaveConnectedList();
    }

    @Override
    public void resume() {
        Tools.addToConnectedList();
    }

    @Override
    public void dispose() {

    }

}
