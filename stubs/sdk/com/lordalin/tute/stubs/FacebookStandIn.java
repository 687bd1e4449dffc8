// Stand-in for the Facebook SDK behind IFacebook: signs in the local test account that a test puts in `account`
// (without one a login ends in IFacebook.ERROR); that account has no Facebook friends and sends no requests.
package com.lordalin.tute.stubs;

import com.lordalin.tute.interfaces.IFacebook;
import com.lordalin.tute.model.LoginInfo;
import com.lordalin.tute.model.User;
import com.lordalin.tute.utils.Callback;
import com.lordalin.tute.utils.LoginUtils;

import java.util.ArrayList;
import java.util.List;

public class FacebookStandIn implements IFacebook {
	/** The Facebook account on this machine, set by a test */
	public static LoginInfo account;

	private Callback<Object> mCallback;

	@Override
	public boolean isAvailable() {
		return true;
	}

	@Override
	public void login() {
		if (account == null) {
			mCallback.onCallback(ERROR);
			return;
		}
		account.login = true;
		LoginUtils.callbackInfo(account);
		// LoginUtils.doResume only processes the result of a login action
		LoginUtils.loginAction = true;
		mCallback.onCallback(LOGGED_IN);
	}

	@Override
	public void silentLogin() {
		// a local session needs no renewal
	}

	@Override
	public void logout() {
		LoginUtils.callbackInfo(new LoginInfo());
		mCallback.onCallback(LOGGED_OUT);
	}

	@Override
	public void setCallback(Callback<Object> callback) {
		mCallback = callback;
	}

	@Override
	public void loadFriends(Callback<Object> callback) {
		callback.onCallback(new ArrayList<User>());
	}

	@Override
	public void loadInvitableFriends(Callback<Object> callback) {
		callback.onCallback(new ArrayList<User>());
	}

	@Override
	public void sendAppRequest(String message) {
	}

	// not called by the game

	@Override
	public boolean isSessionValid() {
		return false;
	}

	@Override
	public void restore() {
	}

	@Override
	public void publishFeedDialog(String title, String message) {
	}

	@Override
	public void publishOnWall() {
	}

	@Override
	public void sendAppRequest(String message, String to) {
	}

	@Override
	public void sendGameRequest(String message) {
	}

	@Override
	public void getCoverURL(String fbid, Callback<String> callback) {
	}

	@Override
	public void setRequestCallback(Callback<Object> callback) {
	}

	@Override
	public void openSession() {
	}

	@Override
	public void requestAccessToken(Callback<Object> callback) {
	}

	@Override
	public void requestNewPermissions(List<String> permissions) {
	}

	@Override
	public void doLogin(String emailId) {
	}
}
