/*
 * Pairs a user with an image; equality, hashing and the text form all come from the user's
 * profile, so two entries for one profile collapse in hashed collections.
 */
package com.lordalin.tute.model;

import com.badlogic.gdx.scenes.scene2d.ui.Image;

public class FacebookData{
	
	public User user;
	public Image image;
	
	public FacebookData(User user, Image image) {
		this.user  = user;
		this.image = image;
	}

	@Override
	public boolean equals(Object obj) {
		FacebookData d = (FacebookData)obj;
		return user.profile.facebookId.equals(d.user.profile.facebookId);
	}

	@Override
	public int hashCode() {
		return user.profile.facebookId.hashCode();
	}

	@Override
	public String toString() {
		return user.profile.name;
	}
}
