/*
 * Holds a user's login identity; the no-argument form gives a logged-out default with an empty id
 * and MALE gender.
 */
package com.lordalin.tute.model;

import com.lordalin.tute.enums.Gender;

public class LoginInfo {
	public String facebookId;
	public String name;
	public Gender gender;
	public String emailId;
	public boolean login;

	public LoginInfo()  {
		facebookId = "";
		gender     = Gender.MALE;
		login      = false;
	}
	
	/**
	 * login is never assigned here, so it stays false; toString shows only the name.
	 */
	public LoginInfo(String facebookId, String name, Gender gender, String emailId) {
		this.facebookId = facebookId;
		this.name       = name;
		this.gender     = gender;
		this.emailId    = emailId;
	}
	
	@Override
	public String toString() {
		return "Name: " + name;
	}
}
