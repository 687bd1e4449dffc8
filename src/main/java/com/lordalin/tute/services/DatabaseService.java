/*
 * Keeps the CPU opponent roster as one JSON string in libGDX Preferences, seeds it from a bundled
 * asset when the stored value is empty, and parses it again on each query. The JSON object has
 * RegionEnum names as keys and arrays of player objects as values. jsonToUser turns each entry
 * into a CPU with a Profile, and the caller tags it with its region. The random pickers draw from
 * a region's list sorted by points, bounded below by the user's rank in that region, and call
 * themselves again on collisions. updatePlayer edits points through org.json and writes the whole
 * document back, so later reads see the change.
 */
package com.lordalin.tute.services;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;
import com.lordalin.tute.enums.Gender;
import com.lordalin.tute.enums.RegionEnum;
import com.lordalin.tute.model.CPU;
import com.lordalin.tute.model.Profile;
import com.lordalin.tute.model.User;
import com.lordalin.tute.utils.LogUtil;
import com.lordalin.tute.utils.RankingUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONObject;

public class DatabaseService {

	/**
	 * Overwrites the stored roster with the bundled file. If reading fails, the error is logged
	 * and the stored value is left untouched.
	 */
	public static void setupInPrefs() {
		try {
			LogUtil.i("Setting up Players database");
			String fileName = "players_es.json";
			String jsonFile = Gdx.files.internal("players/" + fileName).readString("UTF-8");
			updatePrefs(jsonFile);
		} catch (Exception e) {
			LogUtil.e(e);
		}
	}

	/**
	 * Seeds only when the key is missing or empty, so stored point changes survive.
	 */
	public static void checkPrefs() {
		try {
			Preferences prefs = Gdx.app.getPreferences("PREFS_TUTE");
			String json = prefs.getString("prefs_players");
			if (json == null || "".equals(json)) {
				setupInPrefs();
			}
		} catch (Exception e) {
			LogUtil.e(e);
		}
	}

	private static void updatePrefs(String pJson) {
		Preferences prefs = Gdx.app.getPreferences("PREFS_TUTE");
		prefs.putString("prefs_players", pJson);
		// Without flush the new value is not guaranteed to reach persistent storage.
		prefs.flush();
	}

	/**
	 * Returns every player across regions, sorted by points. On an exception, such as a key that
	 * RegionEnum.valueOf rejects, it sorts and returns whatever had been collected so far.
	 */
	public static ArrayList<CPU> getAllPlayers() {
		ArrayList<CPU> users = new ArrayList<CPU>();
		try {
			Preferences prefs = Gdx.app.getPreferences("PREFS_TUTE");
			String json = prefs.getString("prefs_players");
			if (json == null || "".equals(json)) {
				setupInPrefs();
				json = prefs.getString("prefs_players");
			}

			final JsonValue jsonValue = new JsonReader().parse(json);
			for (final JsonValue regionData : jsonValue.iterator()) {
				final RegionEnum reg = RegionEnum.valueOf(regionData.name);
				for (final JsonValue player : regionData.iterator()) {
					final CPU cpu = jsonToUser(player);
					cpu.region = reg;
					users.add(cpu);
				}
			}
		} catch (Exception e) {
			LogUtil.e(e);
		}
		final Comparator<User> cp = User.getComparator(User.SortParameter.POINTS);
		Collections.sort(users, cp);
		return users;
	}

	/**
	 * Players keep their file order and are not sorted. On failure the region is logged and the
	 * partial list is returned.
	 */
	public static ArrayList<CPU> getPlayersByRegion(RegionEnum pRegion) {
		ArrayList<CPU> users = new ArrayList<CPU>();
		try {
			Preferences prefs = Gdx.app.getPreferences("PREFS_TUTE");
			String json = prefs.getString("prefs_players");
			if (json == null || "".equals(json)) {
				setupInPrefs();
				json = prefs.getString("prefs_players");
			}

			final JsonValue jsonValue = new JsonReader().parse(json);
			for (final JsonValue regionData : jsonValue.iterator()) {
				final RegionEnum reg = RegionEnum.valueOf(regionData.name);
				if (pRegion.equals(reg)) {
					for (final JsonValue player : regionData.iterator()) {
						final CPU cpu = jsonToUser(player);
						cpu.region = reg;
						users.add(cpu);
					}
				}
			}
		} catch (Exception e) {
			LogUtil.i(pRegion);
			LogUtil.e(e);
		}
		return users;
	}

	/**
	 * Does not seed the store. It returns null when no entry has the id or when parsing throws.
	 */
	public static User getPlayer(int pId) {
		try {
			String json = Gdx.app.getPreferences("PREFS_TUTE").getString("prefs_players");
			final JsonValue jsonValue = new JsonReader().parse(json);
			for (final JsonValue regionData : jsonValue.iterator()) {
				final RegionEnum reg = RegionEnum.valueOf(regionData.name);
				for (final JsonValue player : regionData.iterator()) {
					final int id = player.getInt("id");
					if (pId == id) {
						final CPU cpu = jsonToUser(player);
						cpu.region = reg;
						return cpu;
					}
				}
			}
		} catch (Exception e) {
			LogUtil.e(e);
		}
		return null;
	}

	/**
	 * Adds an entry for the current user with that region's points from RankingUtils, then sorts
	 * so the user appears at their ranked position.
	 */
	public static ArrayList<CPU> getPlayersByRegionWithMe(RegionEnum pRegion) {
		final ArrayList<CPU> players = getPlayersByRegion(pRegion);
		final CPU u = new CPU();
		u.profile = Profile.getProfile();
		u.tourPoints = RankingUtils.getRegionPoints(u.profile, pRegion);
		players.add(u);
		final Comparator<User> cp = User.getComparator(User.SortParameter.POINTS);
		Collections.sort(players, cp);
		return players;
	}

	/**
	 * Throws if a required field is missing; callers catch this. Games played is wins plus loses,
	 * so 12 wins and 8 loses give 20 played and 12 won.
	 */
	private static CPU jsonToUser(JsonValue object) throws Exception {
		final CPU user = new CPU();
		user.id = object.getInt("id");

		final Profile profile = new Profile();
		profile.name = object.getString("name");
		// CPU players get a synthetic email derived from their id.
		profile.emailId = user.id + "_cpu@tutefree.com";
		profile.gender = object.getString("gender");
		profile.avatar = object.getString("avatar");
		final int total = object.getInt("wins") + object.getInt("loses");
		profile.singleTotalPlayed = total;
		profile.singleTotalWon = object.getInt("wins");
		user.profile = profile;
		user.tourPoints = object.getInt("points");
		return user;
	}

	public static CPU getRandomPlayer() {
		final ArrayList<CPU> players = getAllPlayers();
		// MathUtils.random(int) is inclusive, so the index runs from 0 to size minus 1.
		final int index = MathUtils.random(players.size() - 1);
		final CPU player = players.get(index);
		return player;
	}

	public static CPU getRandomPlayer(ArrayList<User> players) {
		final ArrayList<CPU> allPlayers = getAllPlayers();
		final int index = MathUtils.random(allPlayers.size() - 1);
		CPU player = allPlayers.get(index);
		// Each retry draws again from the whole roster. contains depends on the equals of the CPU
		// and User types.
		while (players.contains(player)) {
			player = getRandomPlayer();
		}
		return player;
	}

	public static CPU getRandomPlayer(RegionEnum region) {
		CPU player = null;
		final ArrayList<CPU> players = getPlayersByRegion(region);
		if (players.size() != 0) {
			// Zero-based rank of the user. The draw starts one place above it: rank 5 gives index
			// 4, so indices 3 to size minus 1; rank 1 gives a lower bound of 0.
			final int myRegionIndex = RankingUtils.getRegionRank(region) - 1;
			final Comparator<User> cp = User.getComparator(User.SortParameter.POINTS);
			Collections.sort(players, cp);
			final int index = MathUtils.random(Math.max(0, myRegionIndex - 1), players.size() - 1);
			if (index == -1) {
				LogUtil.i("Region: " + region);
				LogUtil.i("My region index: " + myRegionIndex);
			} else {
				player = players.get(index);
				// tourRanking is the one-based position in the points-sorted region list.
				final int rank = index + 1;
				player.tourRanking = rank;
				player.region = region;
				LogUtil.i("About to play against: " + player.toString());
			}
		}
		return player;
	}

	public static CPU getRandomPlayer(RegionEnum region, CPU... pPlayers) {
		CPU player = null;
		final ArrayList<CPU> players = getPlayersByRegion(region);
		if (players.size() != 0) {
			final int myRegionIndex = RankingUtils.getRegionRank(region) - 1;
			final Comparator<User> cp = User.getComparator(User.SortParameter.POINTS);
			Collections.sort(players, cp);
			final int index = MathUtils.random(Math.max(0, myRegionIndex - 1), players.size() - 1);
			if (index == -1) {
				LogUtil.i("Region: " + region);
				LogUtil.i("My region index: " + myRegionIndex);
			} else {
				player = players.get(index);
				// Collisions are detected by id, but the exhaustion check below uses containsAll,
				// which relies on equals.
				for (CPU cpu : pPlayers) {
					if (player.id == cpu.id) {
						// none left to choose when every player from the one above me down is taken
						boolean allTaken = Arrays.asList(pPlayers).containsAll(players.subList(Math.max(0, myRegionIndex - 1), players.size()));
						player = allTaken ? null : getRandomPlayer(region, pPlayers);
						return player;
					}
				}
				final int rank = index + 1;
				player.tourRanking = rank;
				player.region = region;
				LogUtil.i("About to play against: " + player.toString());
			}
		}
		return player;
	}

	public static CPU getRandomPlayer(RegionEnum region, ArrayList<User> users) {
		CPU player = null;
		final ArrayList<CPU> players = getPlayersByRegion(region);
		if (players.size() != 0 && users != null) {
			// Draws from the whole region without the rank bound. Returns null when the region is
			// empty, when users is null, or when every region player is already in users.
			final int index = MathUtils.random(0, players.size() - 1);
			if (index == -1) {
				LogUtil.i("Region: " + region);
			} else {
				player = players.get(index);
				if (users.contains(player)) {
					LogUtil.i("Found the same player. Get another one.");
					player = users.containsAll(players) ? null : getRandomPlayer(region, users);
				} else {
					// The list here is in file order, so this rank is the position in that order,
					// not the points ranking.
					final int rank = index + 1;
					player.tourRanking = rank;
					player.region = region;
					LogUtil.i("About to play against: " + player.toString());
				}
			}
		}
		return player;
	}

	public static ArrayList<String> getEnabledAvatars(Gender gender) {
		final ArrayList<String> avatars = new ArrayList<String>();
		String avatar;
		// Anything other than MALE, null included, gets the female default.
		if (Gender.MALE.equals(gender)) {
			avatar = "default_man";
		} else {
			avatar = "default_woman";
		}
		avatars.add(avatar);
		final ArrayList<RegionEnum> enabledRegions = RegionEnum.getEnabledRegions();
		for (RegionEnum regionEnum : enabledRegions) {
			// Duplicates are removed only within each region, so the same avatar can appear once
			// per region.
			avatars.addAll(getEnabledAvatarsFromRegion(regionEnum, gender));
		}
		return avatars;
	}

	public static ArrayList<String> getEnabledAvatarsFromRegion(RegionEnum region, Gender gender) {
		final ArrayList<String> avatars = new ArrayList<String>();
		try {
			final ArrayList<CPU> players = getPlayersByRegion(region);
			final int myRank = RankingUtils.getRegionRank(region) - 1;
			final Comparator<User> cp = User.getComparator(User.SortParameter.POINTS);
			Collections.sort(players, cp);
			// Walks the sorted list from its last entry backwards, adding each new avatar whose
			// stored gender string equals gender.toString().
			for (int i = players.size() - 1; i >= 0; i--) {
				final CPU cpu = players.get(i);
				if (gender.toString().equals(cpu.profile.gender) && !avatars.contains(cpu.profile.avatar)) {
					avatars.add(cpu.profile.avatar);
				}
			}
		} catch (Exception e) {
		}
		return avatars;
	}

	/**
	 * Uses the same lower bound as getRandomPlayer(RegionEnum): with rank 5, myRank is 4 and
	 * indices 3 and up are kept. The result is in reverse sorted order, and errors leave it
	 * partial.
	 */
	public static ArrayList<CPU> getEnabledPlayersFromRegion(RegionEnum region) {
		final ArrayList<CPU> finalPlayers = new ArrayList<CPU>();
		try {
			final ArrayList<CPU> players = getPlayersByRegion(region);
			final int myRank = RankingUtils.getRegionRank(region) - 1;
			final Comparator<User> cp = User.getComparator(User.SortParameter.POINTS);
			Collections.sort(players, cp);
			for (int i = players.size() - 1; i >= 0; i--) {
				final CPU cpu = players.get(i);
				if (i >= myRank - 1) {
					finalPlayers.add(cpu);
				}
			}
		} catch (Exception e) {
		}
		LogUtil.i("Players enabled: " + finalPlayers);
		return finalPlayers;
	}

	/**
	 * Return all cpu players that the user can currently match against
	 * @return players ArrayList<CPU>
     */
	public static ArrayList<CPU> getAllEnabledPlayers() {
		final ArrayList<CPU> finalPlayers = new ArrayList<CPU>();
		// The user's local points decide which regions are open.
		int points = Profile.getProfile().getTotalLocalPoints();

		for (RegionEnum region : RegionEnum.values()) {
			try {
				// break, not continue: the first disabled region in RegionEnum order ends the
				// scan, so regions after it are skipped.
				if (!region.isEnabled(points))
					break;

				final ArrayList<CPU> players = getPlayersByRegion(region);
				final int myRank = RankingUtils.getRegionRank(region) - 1;
				final Comparator<User> cp = User.getComparator(User.SortParameter.POINTS);
				Collections.sort(players, cp);
				for (int i = players.size() - 1; i >= 0; i--) {
					final CPU cpu = players.get(i);
					if (i >= myRank - 1) {
						finalPlayers.add(cpu);
					}
				}
			} catch (Exception e) {
			}
		}
		LogUtil.i("Players enabled: " + finalPlayers);
		return finalPlayers;
	}

	public static ArrayList<CPU> getAllSortedPlayers() {
		final ArrayList<CPU> players = new ArrayList<CPU>();
		// Grouped by region in RegionEnum order. Each group keeps its stored order, because
		// getPlayersByRegion does not sort.
		for (RegionEnum region : RegionEnum.values()) {
			players.addAll(getPlayersByRegion(region));
		}
		return players;
	}

	/**
	 * Adds points to the stored total of the entry with this id, or to each entry if the id
	 * repeats. A negative value subtracts.
	 */
	public static void updatePlayer(int id, int points) {
		LogUtil.i("******* update CPU data************");
		LogUtil.i("BEFORE");
		LogUtil.i("Points: " + getPlayer(id).tourPoints);

		try {
			Preferences prefs = Gdx.app.getPreferences("PREFS_TUTE");
			String json = prefs.getString("prefs_players");
			if (json == null || "".equals(json)) {
				setupInPrefs();
				json = prefs.getString("prefs_players");
			}

			// JSONObject is used here because its entries can be changed with put and written back
			// out with toString.
			JSONObject mainObject = new JSONObject(json);
			final JSONArray names = mainObject.names();
			for (int i = 0; i < names.length(); i++) {
				String regionName = names.getString(i);
				final JSONArray arrayPlayers = mainObject.getJSONArray(regionName);
				for (int j = 0; j < arrayPlayers.length(); j++) {
					// Null array slots are skipped, since getJSONObject would throw on them.
					if (arrayPlayers.isNull(j)) {
						continue;
					}
					final JSONObject object = arrayPlayers.getJSONObject(j);
					final int vId = object.getInt("id");
					if (id == vId) {
						final int p = object.getInt("points") + points;
						object.put("points", p);
					}
				}
			}
			// Writes back the whole document, including regions that were not changed.
			updatePrefs(mainObject.toString());
		} catch (Exception e) {
			LogUtil.e(e);
		}

		LogUtil.i("AFTER");
		// Re-reads from the store, so the log shows the value that was actually saved.
		LogUtil.i("Points: " + getPlayer(id).tourPoints);
		LogUtil.i("**************END****************");
	}
}
