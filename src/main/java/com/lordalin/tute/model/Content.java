/*
 * Holds a notification payload of title, body, registration id and nested Data, written as
 * standard JSON by libGDX Json. Equality and hash use only data.oppEmailId; a content without data
 * or that id equals nothing and hashes to 0.
 */
package com.lordalin.tute.model;

import com.badlogic.gdx.utils.Json;
import com.badlogic.gdx.utils.JsonWriter;

public class Content {
	public String body;
	public String title;
	public String registrationId;
	public Data data;

	public Content() {
	}

	public String toJson() {
		Json json = new Json();
		json.setOutputType(JsonWriter.OutputType.json);
		String s = json.toJson(this);
		return s;
	}

	public String toString() {
		return title + " - "+body;
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof Content)) return false;
		Content c = (Content)obj;
		return data != null && c.data != null && data.oppEmailId != null && data.oppEmailId.equals(c.data.oppEmailId);
	}

	public int hashCode() {
		return data == null || data.oppEmailId == null ? 0 : data.oppEmailId.hashCode();
	}
}
