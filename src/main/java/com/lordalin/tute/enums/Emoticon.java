/*
 * Lists seven emoticons, each with a text form, and offers a random pick.
 */
package com.lordalin.tute.enums;

import com.badlogic.gdx.math.MathUtils;

public enum Emoticon {
	SURPRISE(":D"), 
	SMILE(":)"), 
	SAD(":("), 
	ANGRY(""), 
	HEART(""), 
	TONG(""),
	WINK("");
	
	public String text;
	
	private Emoticon(String text){
		this.text = text;
	}
	
	/**
	 * Draws an index from 0 to 6 inclusive; if anything throws, SURPRISE is kept.
	 */
	public static Emoticon getRandom(){
		Emoticon emoticon = Emoticon.SURPRISE;
		try {
			int rnd = MathUtils.random(Emoticon.values().length-1);
			emoticon = Emoticon.values()[rnd];		
		} catch (Exception e){ }
		return emoticon;
	}
}
