/*
 * Converts between JSON strings and the Profile and WebData models. It also builds request JSON
 * for pending data and profile updates, edits one field of a profile JSON string, and splits JSON
 * results into string lists.
 */
package com.lordalin.tute.interfaces;

import com.lordalin.tute.model.Profile;
import com.lordalin.tute.model.WebData;

import java.util.HashMap;
import java.util.List;

public interface IJsonParser {

	String parse(String pProfile);

    String parseProfile(Profile pProfile);

    String getPendingJson(String pEmailId, String pLang);

    String parseWebData(WebData pWebData);

    Profile parseProfileFromJson(String pJson);

    WebData parseWebDataFromJson(String pJson);

    String updateProfileField(String pJson, String pField, String pValue);

    String getUpdateProfileJson(HashMap<String, Object> pFields);

    List<String> getStringArray(String pResult);

	List<String> getStringList(String pJson);
	
	String convertString(String pValue);
}
