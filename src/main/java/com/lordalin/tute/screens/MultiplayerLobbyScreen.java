package com.lordalin.tute.screens;

import com.lordalin.tute.model.Profile;

public class MultiplayerLobbyScreen extends BaseScreen {

	private boolean mFastMatch;

	public MultiplayerLobbyScreen(boolean pFastMatch) {
		mFastMatch = pFastMatch;
		mScreen = MULTIPLAYER_LOBBY;
	}

	@Override
	public void showFriendRequest(Profile oppProfile) {
	}

	@Override
	public void cancelFriendRequest(Profile profile) {
	}
}
