/*
 * Contract for the Facebook integration: session checks, interactive and silent login, logout and
 * restore, feed and wall publishing, app and game requests, friend lists, cover URLs and access
 * tokens. Results come back asynchronously through Callback arguments or the callbacks registered
 * with setCallback and setRequestCallback.
 */
package com.lordalin.tute.interfaces;

import com.lordalin.tute.utils.Callback;

import java.util.List;

public interface IFacebook {

    boolean isAvailable();

    boolean isSessionValid();

    Integer LOGGED_IN = 1;
    Integer LOGGED_OUT = 2;
    Integer ERROR = 3;

    void login();

    void silentLogin();

    void logout();

    void restore();

    void publishFeedDialog(String title, String message);

    void publishOnWall();

    void sendAppRequest(String message, String to);

    void sendAppRequest(String message);

    void sendGameRequest(String message);

    void getCoverURL(String fbid, Callback<String> callback);

    void setCallback(Callback<Object> callback);

    void setRequestCallback(Callback<Object> callback);

    void loadFriends(Callback<Object> callback);

    void loadInvitableFriends(Callback<Object> callback);

    void openSession();

    void requestAccessToken(Callback<Object> callback);

    void requestNewPermissions(List<String> permissions);
    
    void doLogin(String emailId);
}
