/*
 * Carries match and email identifiers for a Content payload; toJson writes its public fields as
 * standard JSON and toString shows only matchId.
 */
package com.lordalin.tute.model;

import com.badlogic.gdx.utils.Json;
import com.badlogic.gdx.utils.JsonWriter;

public class Data {
	public String oppEmailId;
	public String matchId;
	public String emailId;

	public String key;

	public Data() {
	}
	
	public String toJson() {
		Json json = new Json();
		json.setOutputType(JsonWriter.OutputType.json);
		String s = json.toJson(this);
		return s;
	}
	
	public String toString() {
		return matchId;
	}

}
