/*
 * Sends redis commands to the game's backend as the body of an HTTP POST, written as form items
 * q[]=command/arg/... with each argument URL-encoded, and expects back a JSON array with one
 * result per item. send is the single transport. On a failure, timeout, cancel or bad reply it
 * still calls back with an array of nulls of the same length, so callers index results without
 * separate error handling. command wraps a single item and yields its first result as a string.
 * The compound helpers chain a second request, an mget of profiles or tables, inside the first
 * callback, and every result arrives asynchronously.
 */
package com.lordalin.tute.services;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Net;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Json;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;
import com.badlogic.gdx.utils.JsonWriter;
import com.lordalin.tute.model.Profile;
import com.lordalin.tute.model.TableGame;
import com.lordalin.tute.model.User;
import com.lordalin.tute.model.WebData;
import com.lordalin.tute.utils.Callback;
import com.lordalin.tute.utils.LogUtil;
import com.lordalin.tute.utils.ScreenManager;

import java.io.Reader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

/**
 * Client of the game's online backend: redis commands sent to the game's web server as
 * q[]=command/arg/... items, answered with a JSON array holding one result per item.
 */
public class JedisService {

	/**
	 * Loaded once by getBaseUrl and shared by every request; if the file cannot be read it stays
	 * empty and is not reloaded.
	 */
	private static Properties mSettings;

	/** The server root: the system property tute.server.url, else base_url of assets/settings/server.properties */
	public static String getBaseUrl() {
		if (mSettings == null) {
			mSettings = new Properties();
			try (Reader reader = Gdx.files.internal("settings/server.properties").reader()) {
				mSettings.load(reader);
			} catch (Exception e) { LogUtil.e(e); }
		}
		// The system property wins when set; when neither value is present this returns null.
		return System.getProperty("tute.server.url", mSettings.getProperty("base_url"));
	}

	/** Sends the q[] items; answers the server's array, or one null per item when the server cannot be reached */
	private static void send(final String pQuery, final Callback<JsonValue> pCallback) {
		// The items go in a form-encoded body, and the request times out after 7000 ms, which ends
		// in failed.
		Net.HttpRequest request = new Net.HttpRequest(Net.HttpMethods.POST);
		request.setUrl(getBaseUrl() + "/");
		request.setHeader("Content-Type", "application/x-www-form-urlencoded");
		request.setContent(pQuery);
		request.setTimeOut(7000);
		Gdx.net.sendHttpRequest(request, new Net.HttpResponseListener() {
			@Override
			public void handleHttpResponse(Net.HttpResponse pResponse) {
				JsonValue result = null;
				try {
					// A body that is not valid JSON leaves result null and is then handled like a
					// network failure.
					result = new JsonReader().parse(pResponse.getResultAsString());
				} catch (Exception e) { LogUtil.e(e); }
				if (result == null || !result.isArray()) {
					failed(new Exception("Bad reply to " + pQuery));
				} else if (pCallback != null) {
					pCallback.onCallback(result);
				}
			}

			@Override
			public void failed(Throwable pThrowable) {
				LogUtil.e(pThrowable);
				// Each q[]=... item becomes null and the & separators become commas. For example
				// "q[]=get/a&q[]=incr/b" gives "null,null", which parses to [null,null]. A
				// trailing & is stripped first.
				String nulls = pQuery.replaceAll("q\\[\\]=[^&]*", "null").replaceAll("&+$", "").replace('&', ',');
				if (pCallback != null) pCallback.onCallback(new JsonReader().parse("[" + nulls + "]"));
			}

			@Override
			public void cancelled() {
				// A cancelled request is treated as a failure.
				failed(new Exception("Cancelled: " + pQuery));
			}
		});
	}

	private static String item(String... pArgs) {
		String item = "q[]=" + pArgs[0];
		try {
			// On an encoding error the item keeps only the arguments added so far.
			for (int i = 1; i < pArgs.length; i++) item += "/" + URLEncoder.encode(pArgs[i], "UTF-8");
		} catch (Exception e) { LogUtil.e(e); }
		return item;
	}

	/** Runs one command; the callback gets its result as a string (null when missing or failed) */
	private static void command(final Callback<? super String> pCallback, String... pArgs) {
		send(item(pArgs), new Callback<JsonValue>() {
			@Override
			public void onCallback(JsonValue pResult) {
				// A JSON null, which is also what failures produce, comes back as null; numeric
				// replies such as those of incr come back as decimal text.
				if (pCallback != null) pCallback.onCallback(pResult.getString(0));
			}
		});
	}

	/** The stored profiles of the e-mails, in the same order, null where there is none */
	private static void getProfiles(List<String> pEmails, final Callback<ArrayList<Profile>> pCallback) {
		// Filled in request order, so index i matches pEmails.get(i).
		final ArrayList<Profile> profiles = new ArrayList<Profile>();
		// An empty list answers at once without a request, since mget needs at least one key.
		if (pEmails.isEmpty()) {
			pCallback.onCallback(profiles);
			return;
		}
		String[] args = new String[pEmails.size() + 1];
		args[0] = "mget";
		// Keys are profile_<email>, the same key used by getProfile and saveProfile.
		for (int i = 0; i < pEmails.size(); i++) args[i + 1] = "profile_" + pEmails.get(i);
		send(item(args), new Callback<JsonValue>() {
			@Override
			public void onCallback(JsonValue pResult) {
				for (int i = 0; i < args.length - 1; i++) {
					// When mget failed its result is null, so every profile is null and the list
					// keeps the length of pEmails.
					String json = pResult.get(0).isArray() ? pResult.get(0).getString(i) : null;
					profiles.add(json == null ? null : ScreenManager.getJsonParser().parseProfileFromJson(json));
				}
				pCallback.onCallback(profiles);
			}
		});
	}

	public static void ping(Callback<String> pCallback) {
		command(pCallback, "ping");
	}

	/**
	 * Sends a caller-built query and passes the whole result array back as JSON text, one entry
	 * per item.
	 */
	public static void pipe(String pQuery, final Callback<String> pCallback) {
		send(pQuery, new Callback<JsonValue>() {
			@Override
			public void onCallback(JsonValue pResult) {
				if (pCallback != null) pCallback.onCallback(pResult.toJson(JsonWriter.OutputType.json));
			}
		});
	}

	public static void rpush(String pKey, String pValue, Callback<String> pCallback) {
		command(pCallback, "rpush", pKey, pValue);
	}

	public static void zadd(String pKey, long pScore, String pMember, Callback<String> pCallback) {
		command(pCallback, "zadd", pKey, String.valueOf(pScore), pMember);
	}

	public static void zrem(String pKey, String pMember, Callback<String> pCallback) {
		command(pCallback, "zrem", pKey, pMember);
	}

	public static void zincrby(String pKey, int pIncrement, String pMember, Callback<String> pCallback) {
		command(pCallback, "zincrby", pKey, String.valueOf(pIncrement), pMember);
	}

	public static void zrank(String pKey, String pMember, Callback<String> pCallback) {
		command(pCallback, "zrank", pKey, pMember);
	}

	public static void srem(String pKey, String pMember, Callback<String> pCallback) {
		command(pCallback, "srem", pKey, pMember);
	}

	public static void sismember(String pKey, String pMember, Callback<String> pCallback) {
		command(pCallback, "sismember", pKey, pMember);
	}

	public static void incr(String pKey, Callback<String> pCallback) {
		command(pCallback, "incr", pKey);
	}

	public static void hset(String pKey, String pField, String pValue, Callback<String> pCallback) {
		command(pCallback, "hset", pKey, pField, pValue);
	}

	public static void hdel(String pKey, String pField, Callback<String> pCallback) {
		command(pCallback, "hdel", pKey, pField);
	}

	/**
	 * Deletes the whole key with del.
	 */
	public static void emptyQueue(String pKey, Callback<String> pCallback) {
		command(pCallback, "del", pKey);
	}

	/** Hands back the stored Profile of the e-mail, or null */
	public static void getProfile(String pEmail, final Callback<Profile> pCallback) {
		command(new Callback<String>() {
			@Override
			public void onCallback(String pJson) {
				pCallback.onCallback(pJson == null ? null : ScreenManager.getJsonParser().parseProfileFromJson(pJson));
			}
		}, "get", "profile_" + pEmail);
	}

	/** Stores the profile under its e-mail; the callback gets "OK", or null when it was not saved */
	public static void saveProfile(Profile pProfile, Callback<Object> pCallback) {
		// The profile is stored as JSON text from the platform parser, overwriting any earlier
		// value.
		command(pCallback, "set", "profile_" + pProfile.emailId, ScreenManager.getJsonParser().parseProfile(pProfile));
	}

	/** Hands back Object[]{Long rank from 0, Double score}, or {-1, -1.0} when the member is not ranked */
	public static void getRanks(String pKey, String pMember, final Callback<Object> pCallback) {
		// Two items go in one request: zrevrank gives the 0-based place counted from the highest
		// score, and zscore gives the score.
		send(item("zrevrank", pKey, pMember) + "&" + item("zscore", pKey, pMember), new Callback<JsonValue>() {
			@Override
			public void onCallback(JsonValue pResult) {
				// Both results must be present; a failed request gives two nulls and therefore
				// {-1, -1.0}.
				boolean ranked = !pResult.get(0).isNull() && !pResult.get(1).isNull();
				pCallback.onCallback(new Object[] { ranked ? pResult.getLong(0) : -1L, ranked ? pResult.getDouble(1) : -1.0 });
			}
		});
	}

	/** Hands back the best 100 players as an ArrayList of User, best first, each with its score as multiplayerTotalPts */
	public static void getRanking(String pKey, final Callback<Object> pCallback) {
		// With withscores the reply alternates member and score, so [a, 50, b, 30] becomes emails
		// [a, b] and scores [50, 30]. The inclusive range 0..99 caps the list at 100 entries.
		send(item("zrevrange", pKey, "0", "99", "withscores"), new Callback<JsonValue>() {
			@Override
			public void onCallback(JsonValue pResult) {
				final ArrayList<String> emails = new ArrayList<String>();
				final ArrayList<Integer> scores = new ArrayList<Integer>();
				for (int i = 0; pResult.get(0).isArray() && i < pResult.get(0).size; i += 2) {
					emails.add(pResult.get(0).getString(i));
					// Scores are read as doubles and truncated to int.
					scores.add((int) pResult.get(0).getDouble(i + 1));
				}
				getProfiles(emails, new Callback<ArrayList<Profile>>() {
					@Override
					public void onCallback(ArrayList<Profile> pProfiles) {
						ArrayList<User> users = new ArrayList<User>();
						for (int i = 0; i < pProfiles.size(); i++) {
							// Players without a stored profile are dropped. Index i still pairs
							// each profile with its score, because getProfiles keeps the request
							// order.
							if (pProfiles.get(i) == null) continue;
							pProfiles.get(i).multiplayerTotalPts = scores.get(i);
							User user = new User();
							user.profile = pProfiles.get(i);
							users.add(user);
						}
						pCallback.onCallback(users);
					}
				});
			}
		});
	}

	/** Hands back Long[]{lobby tables, registered players, connected players}, -1 where unknown */
	public static void getMultiplayerMenuData(final Callback<Object> pCallback) {
		// Three items go in one request. keys table_game_* returns an array, counted by its size;
		// get profile_incr and zcard new_connected return numbers.
		send(item("keys", "table_game_*") + "&" + item("get", "profile_incr") + "&" + item("zcard", "new_connected"), new Callback<JsonValue>() {
			@Override
			public void onCallback(JsonValue pResult) {
				Long[] counts = new Long[3];
				for (int i = 0; i < 3; i++) {
					JsonValue value = pResult.get(i);
					// A null from a missing key or a failed request becomes -1.
					counts[i] = value.isNull() ? -1L : value.isArray() ? value.size : value.asLong();
				}
				pCallback.onCallback(counts);
			}
		});
	}

	/** Hands back the friends in the set as an ArrayList of User, sorted by name */
	public static void getOrderedFriends(String pKey, final Callback<Object> pCallback) {
		send(item("smembers", pKey), new Callback<JsonValue>() {
			@Override
			public void onCallback(JsonValue pResult) {
				ArrayList<String> emails = new ArrayList<String>();
				// A failed request gives no array and therefore an empty list.
				if (pResult.get(0).isArray()) Collections.addAll(emails, pResult.get(0).asStringArray());
				getProfiles(emails, new Callback<ArrayList<Profile>>() {
					@Override
					public void onCallback(ArrayList<Profile> pProfiles) {
						ArrayList<User> users = new ArrayList<User>();
						for (Profile profile : pProfiles) {
							if (profile == null) continue;
							User user = new User();
							user.name = profile.name;
							user.profile = profile;
							users.add(user);
						}
						// Sorting uses User's own ordering, after name has been copied from the
						// profile.
						Collections.sort(users);
						pCallback.onCallback(users);
					}
				});
			}
		});
	}

	/** Sets connected ("new_connected") or playing ("playing") on each user from their 5-second heartbeat keys */
	public static void updateUsersState(final ArrayList<User> pUsers, final String pKey, final Callback<Object> pCallback) {
		// The copy fixes the index-to-key mapping while the reply is pending. The flags are set on
		// the same User objects, and the original list is what is handed back.
		final ArrayList<User> users = new ArrayList<User>(pUsers);
		String[] args = new String[users.size() + 1];
		args[0] = "mget";
		// Keys are <pKey>_<email>; a non-null value in the reply means that key exists.
		for (int i = 0; i < users.size(); i++) args[i + 1] = pKey + "_" + users.get(i).profile.emailId;
		send(item(args), new Callback<JsonValue>() {
			@Override
			public void onCallback(JsonValue pResult) {
				// If the request failed the first result is not an array, the loop does not run,
				// and the flags keep their old values.
				for (int i = 0; pResult.get(0).isArray() && i < users.size(); i++) {
					boolean alive = !pResult.get(0).get(i).isNull();
					// The key "playing" sets playing; any other key sets connected.
					if ("playing".equals(pKey)) users.get(i).playing = alive;
					else users.get(i).connected = alive;
				}
				if (pCallback != null) pCallback.onCallback(pUsers);
			}
		});
	}

	public static void addFriend(String pEmail, String pFriendEmail, Callback<Object> pCallback) {
		command(pCallback, "sadd", "friends_" + pEmail, pFriendEmail);
	}

	public static void removeFriend(String pEmail, String pFriendEmail, Callback<Object> pCallback) {
		command(pCallback, "srem", "friends_" + pEmail, pFriendEmail);
	}

	/** Hands back the Facebook friends who play, with their profiles, as an ArrayList of User */
	public static void getFacebookUsers(final ArrayList<User> pFbFriends, final Callback<Object> pCallback) {
		// A null or empty list sends no request, and the callback gets an empty list.
		if (pFbFriends == null || pFbFriends.isEmpty()) {
			pCallback.onCallback(new ArrayList<User>());
			return;
		}
		// hmget on the facebook_ids hash maps each friend's facebookId to an e-mail; args[0] and
		// args[1] hold the command and the hash name.
		String[] args = new String[pFbFriends.size() + 2];
		args[0] = "hmget";
		args[1] = "facebook_ids";
		for (int i = 0; i < pFbFriends.size(); i++) args[i + 2] = pFbFriends.get(i).facebookId;
		send(item(args), new Callback<JsonValue>() {
			@Override
			public void onCallback(JsonValue pResult) {
				final ArrayList<User> users = new ArrayList<User>();
				ArrayList<String> emails = new ArrayList<String>();
				// Friends whose id is not in the hash are skipped, so users and emails stay
				// aligned index by index for the profile lookup.
				for (int i = 0; pResult.get(0).isArray() && i < pFbFriends.size(); i++) {
					if (pResult.get(0).get(i).isNull()) continue;
					users.add(pFbFriends.get(i));
					emails.add(pResult.get(0).getString(i));
				}
				getProfiles(emails, new Callback<ArrayList<Profile>>() {
					@Override
					public void onCallback(ArrayList<Profile> pProfiles) {
						ArrayList<User> players = new ArrayList<User>();
						for (int i = 0; i < users.size(); i++) {
							if (pProfiles.get(i) == null) continue;
							users.get(i).profile = pProfiles.get(i);
							// A name already on the friend is kept; the profile name only fills a
							// gap.
							if (users.get(i).name == null) users.get(i).name = pProfiles.get(i).name;
							players.add(users.get(i));
						}
						pCallback.onCallback(players);
					}
				});
			}
		});
	}

	/** Pushes every player's cards, then the triumph card, to every key, in one request */
	public static void sendDealingCards(Array<String> pKeys, Array<WebData> pCards, WebData pTriumph) {
		// With k keys and n card sets the query has k*(n+1) rpush items, or k*n without a triumph.
		// Every item ends with &, including the last, and with no callback a failure is only
		// logged.
		String query = "";
		for (String key : pKeys) {
			for (WebData cards : pCards) query += item("rpush", key, cards.toString()) + "&";
			if (pTriumph != null) query += item("rpush", key, pTriumph.toString()) + "&";
		}
		send(query, null);
	}

	/** Hands back the open lobby tables (table_game_<id>) as an Array of TableGame */
	public static void getTableGames(final Callback<Object> pCallback) {
		send(item("keys", "table_game_*"), new Callback<JsonValue>() {
			@Override
			public void onCallback(JsonValue pResult) {
				final Array<TableGame> tables = new Array<TableGame>();
				// When there are no tables, or the request failed, the callback gets an empty
				// Array and no second request is sent.
				if (!pResult.get(0).isArray() || pResult.get(0).size == 0) {
					pCallback.onCallback(tables);
					return;
				}
				String[] args = new String[pResult.get(0).size + 1];
				args[0] = "mget";
				// The keys found are fed to mget, so args[i] holds key i-1.
				for (int i = 1; i < args.length; i++) args[i] = pResult.get(0).getString(i - 1);
				send(item(args), new Callback<JsonValue>() {
					@Override
					public void onCallback(JsonValue pTables) {
						for (int i = 0; pTables.get(0).isArray() && i < pTables.get(0).size; i++) {
							// Null entries, for keys no longer present, are skipped; the rest are
							// read into TableGame with libGDX Json.
							if (!pTables.get(0).get(i).isNull()) tables.add(new Json().fromJson(TableGame.class, pTables.get(0).getString(i)));
						}
						pCallback.onCallback(tables);
					}
				});
			}
		});
	}

	/** Stores the table under its key */
	public static void saveTableGame(TableGame pTable, Callback<String> pCallback) {
		Json json = new Json();
		// Plain JSON output instead of libGDX's default minimal format.
		json.setOutputType(JsonWriter.OutputType.json);
		// Stored under the table's own key, overwriting any value already there.
		command(pCallback, "set", pTable.getKey(), json.toJson(pTable));
	}
}
