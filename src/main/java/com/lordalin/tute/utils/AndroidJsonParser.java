/*
 * Converts between JSON text and the app's Profile and WebData objects, and turns comma-separated
 * callback strings into lists, implementing IJsonParser. Profile round trips use libGDX Json in
 * plain JSON output mode. Map, field-update, WebData and getStringArray work uses org.json, while
 * getStringList parses with libGDX JsonReader. Most methods swallow or log exceptions and return a
 * fallback: null, the unchanged input, or an empty or partial list.
 */
package com.lordalin.tute.utils;

import com.badlogic.gdx.utils.Json;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;
import com.badlogic.gdx.utils.JsonWriter;
import com.lordalin.tute.interfaces.IJsonParser;
import com.lordalin.tute.model.Profile;
import com.lordalin.tute.model.WebData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AndroidJsonParser implements IJsonParser  {

	public AndroidJsonParser() {
		
	}

	@Override
	public String parse(String profile) {
		return null;
	}
	
	@Override
	public String parseProfile(Profile p) {
		Json json = new Json();
		// OutputType.json makes libGDX write standard quoted JSON instead of its more relaxed
		// default.
		json.setOutputType(JsonWriter.OutputType.json);
		String s = json.toJson(p);
		return s;
	}

	@Override
	public String getUpdateProfileJson(HashMap<String, Object> map) {
		String json = null;
		try {
			JSONObject jsonData = new JSONObject();
			for (String key: map.keySet()) {
				// Each value is stored as its String.valueOf text, so {age=30} becomes
				// {"age":"30"} and a null value becomes the text "null".
				jsonData.put(key, String.valueOf(map.get(key)));
			}
			json = jsonData.toString();
		} catch (JSONException e) {}
		return json;
	}
	
	@Override
	public Profile parseProfileFromJson(String prof) {
		Json json = new Json();
		json.setOutputType(JsonWriter.OutputType.json);
		Profile profile = json.fromJson(Profile.class, prof);
		return profile;
	}
	
	@Override
	public String updateProfileField(String profile, String key, String value) {
		try {
			// If profile is not valid JSON, the exception is swallowed and the input is returned
			// unchanged.
			JSONObject jsonProfile = new JSONObject(profile);
			jsonProfile.put(key, value);
			profile = jsonProfile.toString();
		} catch (Exception e) {}
		return profile;
	}

	@Override
	public String convertString(String data) {
		try {
			// Re-serialising through JSONObject normalises the formatting; text that isn't a JSON
			// object comes back as given.
			JSONObject obj = new JSONObject(data);
			data = obj.toString();
		} catch (JSONException e) {
		}
		return data;
	}

	@Override
	public List<String> getStringList(String pCallbackValue) {
		List<String> values = new ArrayList<String>();
		try {
			// Collapses comma runs, then strips one leading and one trailing comma so the text can
			// be wrapped as an array: ",,{a},,{b}," becomes ",{a},{b}," and then "{a},{b}".
			pCallbackValue = pCallbackValue.replaceAll(",+",",");
			String last = pCallbackValue.substring(pCallbackValue.length() - 1);
			String first = pCallbackValue.substring(0, 1);
			
			if (",".equals(first)) {
				pCallbackValue = pCallbackValue.substring(1, pCallbackValue.length());
			}
			
			if (",".equals(last)) {
				// The trailing comma is removed only when Tools.isValidString accepts what remains
				// after the leading strip.
				if (Tools.isValidString(pCallbackValue))
					pCallbackValue = pCallbackValue.substring(0, pCallbackValue.length() - 1); // uses substring to get rid of comma at end of string
			}
			String json = "[" + pCallbackValue + "]"; 
			
			JsonReader jsonReader = new JsonReader();
			JsonValue jsonArray = jsonReader.parse(json);
			
			Iterator<JsonValue> iterator = jsonArray.iterator();
			while (iterator.hasNext()) {
				JsonValue strProfile = iterator.next();
				// Each element is re-serialised by JsonValue.toString rather than copied from the
				// input text.
				values.add(strProfile.toString());
			}
		} catch (Exception e) {	LogUtil.e(e); }
		return values;
	}

	@Override
	public List<String> getStringArray(String pCallbackValue) {
		List<String> values = new ArrayList<String>();
		try {
			// Uses the same comma clean-up as getStringList but without the validity check, and
			// parses with org.json instead.
			pCallbackValue = pCallbackValue.replaceAll(",+",",");
			String last = pCallbackValue.substring(pCallbackValue.length() - 1);
			String first = pCallbackValue.substring(0, 1);
			if (",".equals(first)) {
				pCallbackValue = pCallbackValue.substring(1, pCallbackValue.length());
			}
			if (",".equals(last))
				pCallbackValue = pCallbackValue.substring(0, pCallbackValue.length() - 1);
			String json = "[" + pCallbackValue + "]"; 
			JSONArray jsonArray = new JSONArray(json);
			for (int i=0 ; i < jsonArray.length() ; i++) {	
				// getJSONObject throws on a non-object element, which stops the loop and returns
				// only the objects before it.
				JSONObject item = jsonArray.getJSONObject(i);
				String jsonData = item.toString();
				values.add(jsonData);
			}
		} catch (Exception e) { LogUtil.e(e); }
		return values;
	}
	
	@Override
	public String getPendingJson(String email, String lang) {
		String json = null;
		try {
			JSONObject obj = new JSONObject();
			obj.put("email", email);
			obj.put("lang", lang);
			json = obj.toString();
		} catch (Exception e) {};
		return json;
	}

	@Override
	public WebData parseWebDataFromJson(String webData) {
		WebData data = null;
		try {
			data = new WebData();
			JSONObject obj = new JSONObject(webData);
			// "" + obj.get turns any value into text, so a nested object becomes its JSON text;
			// keys that are absent leave the matching field unset.
			if (obj.has("data"))
				data.data = removeQuotes("" + obj.get("data"));
			if (obj.has("type"))
				data.type = removeQuotes("" + obj.get("type"));
			if (obj.has("value"))
				data.value = removeQuotes("" + obj.get("value"));
			if (obj.has("from"))
				data.from = removeQuotes("" + obj.get("from"));
			if (obj.has("player"))
				data.player = removeQuotes("" + obj.get("player"));
			if (obj.has("bot"))
				data.bot = removeQuotes("" + obj.get("bot"));
		} catch (Exception e) { 
			LogUtil.e(e);
			// A parse failure yields null rather than a partly filled WebData.
			data = null; 
		}
		return data;
	}
	
	/**
	 * When val starts with a double quote, drops the first and last characters, trims, and deletes
	 * every backslash, so "a\b" becomes ab; an empty string makes substring throw and is returned
	 * as is.
	 */
	private String removeQuotes(String val) {
		try {
			if (val.substring(0, 1).equals("\"")) {
				val = val.substring(1, val.length() - 1).trim();
				val = val.replace("\\", "");
			}
		} catch (Exception e) {}
		return val;
	}
	
	@Override
	public String parseWebData(WebData p) {
		String json = null;
		try {
			JSONObject obj = new JSONObject();
			// Under org.json put semantics a null field removes the key, so null fields are left
			// out of the output.
			obj.put("data", p.data);
			obj.put("type", p.type);
			obj.put("value", p.value);
			obj.put("from", p.from);
			obj.put("player", p.player);
			obj.put("bot", p.bot);
			json = obj.toString();
		} catch (JSONException e) {	}
		return json;
	}
}
