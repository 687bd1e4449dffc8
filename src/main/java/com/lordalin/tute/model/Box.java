/*
 * Small record of an emailId and a position, written to and read from standard JSON with libGDX
 * Json.
 */
package com.lordalin.tute.model;

import com.badlogic.gdx.utils.Json;
import com.badlogic.gdx.utils.JsonWriter;

public class Box {

    public String emailId;
    @SuppressWarnings("UnusedDeclaration")
	public int pos;

	public String toJson() {
		Json json = new Json();
		json.setOutputType(JsonWriter.OutputType.json);
		return json.toJson(this);
	}
	
	/**
	 * Returns null instead of throwing when the string cannot be parsed into a Box.
	 */
	public static Box parse(String pBox) {
		Box box = null;
		try {
			Json json = new Json();
			json.setOutputType(JsonWriter.OutputType.json);
			box = json.fromJson(Box.class, pBox);
		} catch (Exception e) {
			// ignore
		}
		return box;
	}
	
	@Override
	public String toString() {
		return emailId + ", " + pos;
	}
}
