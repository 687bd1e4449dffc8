/*
 * Captures a game snapshot as public fields that libGDX Json writes and reads by reflection, and
 * reads or deletes a saved copy kept in the "PREFS_TUTE" preferences under "prefs_saved_game".
 * toJson and parse are inverses, and obtain reuses parse, so every load path yields null rather
 * than an exception when data is absent or unreadable.
 */
package com.lordalin.tute.model;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.utils.Json;
import com.badlogic.gdx.utils.JsonWriter;

import java.util.ArrayList;

public class GameState {
	public String  triumphCard;
	public int     totalRounds;
	public boolean tute;
	public boolean cabrero;
	public String  region;
	
	public ArrayList<String>          baza;
	public ArrayList<Integer>         cantesUsers;
	public ArrayList<ArrayList<String>> cardsUsers;
	public ArrayList<ArrayList<String>> cardsPicked;
	public ArrayList<Boolean>         cantesNoLongerAvailable;
	public ArrayList<Boolean>         oneBazaWon;
	public ArrayList<Integer>		  roundsUsers;
	public ArrayList<Integer>		  roundsLost;
	public ArrayList<Integer>		  userIds;	
	
	@Override
	public String toString() {
		// The text form is the full JSON document, not a short summary.
		return toJson();
	}
	
	/**
	 * Any exception during parsing is swallowed and null is returned, so callers must null-check
	 * the result.
	 */
	public static GameState parse(String gameState) {
		GameState state = null;
		try {
			Json json = new Json(); 
			json.setOutputType(JsonWriter.OutputType.json);
			state = json.fromJson(GameState.class, gameState);
		} catch (Exception e) {}
		return state;
	}
	
	/**
	 * getString defaults to null when no save exists; handing that to parse, or any preferences
	 * failure, ends with a null result.
	 */
	public static GameState obtain()  {
		GameState state = null;
		try {
			Preferences prefs = Gdx.app.getPreferences("PREFS_TUTE");
			String      jsonPrefs = prefs.getString("prefs_saved_game", null);
			state = parse(jsonPrefs);
		} catch (Exception e) {}
		return state;
	}
	
	public static void delete() {
		try {
			Preferences prefs = Gdx.app.getPreferences("PREFS_TUTE");
			prefs.remove("prefs_saved_game");
			// Removal only persists once flushed; failures are silently ignored.
			prefs.flush();
		} catch (Exception e) {}
	}
	
	public String toJson() {
		Json  json = new Json(); 
		// OutputType.json emits strict standard JSON with quoted names instead of libGDX's relaxed
		// default.
		json.setOutputType(JsonWriter.OutputType.json);
		String s = json.toJson(this);
		return s;
	}
}
