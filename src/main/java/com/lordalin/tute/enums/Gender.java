/*
 * Lists two genders, each with display text loaded through Tools.getString when the class
 * initializes.
 */
package com.lordalin.tute.enums;

import com.lordalin.tute.utils.Tools;

public enum Gender {

	MALE(Tools.getString("male")), FEMALE(Tools.getString("female"));
	public String text;
	
	private Gender(String t){
		text = t;
	}
}
