/*
 * Holds one player's profile: identity, settings, denounce counters and game statistics, all in
 * public fields. The profile is stored as a JSON string under the "prefs_profile" key of the
 * "PREFS_TUTE" preferences, read back through the screen manager's JSON parser, and sent to Redis
 * through JedisService. A profile with the built-in default email is local only, so every Redis
 * write skips it. The derived getters compute efficiencies, point totals and display names from
 * the fields. updateDenouncesFromRedis copies the server's denounce counters into the stored
 * profile and sets the block flags.
 */
package com.lordalin.tute.model;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.utils.Json;
import com.badlogic.gdx.utils.JsonWriter;
import com.lordalin.tute.enums.Gender;
import com.lordalin.tute.interfaces.ILanguagesManager;
import com.lordalin.tute.services.JedisService;
import com.lordalin.tute.utils.Callback;
import com.lordalin.tute.utils.LogUtil;
import com.lordalin.tute.utils.ScreenManager;
import com.lordalin.tute.utils.Tools;

public class Profile {

    public int version;
    public String emailId;
    public String name;
    public String facebookId;
    public String gender;
    public String lang;
    public long lastLogin;
    public long creationDate;
    public String regId;
    public boolean tute;
    public boolean cabrero;
    public String avatar;
    // Denounce counters: avatar, name, chat language and other
    public int d_a;
    public int d_n;
    public int d_l;
    public int d_c;

    /**
     * Summed by getTotalLocalPoints, which Region compares against each region's limit.
     */
    public int r_9, r_6, r_0, r_8, r_1, r_3, r_2, r_4
            , r_5, r_7;
    public int singleTotalPlayed, singleTotalWon;
    public int multiplayerTotalPlayed, multiplayerTotalWon, multiplayerTotalPts, multiplayerAbandoned;
    public int totalRounds;

    /**
     * Any exception from reading or parsing is swallowed, so a caller gets null instead of an
     * error and must check for it.
     */
    public static Profile getProfile() {
        Profile profile = null;
        try {
            Preferences prefs = Gdx.app.getPreferences("PREFS_TUTE");
            String prof = prefs.getString("prefs_profile");
            profile = ScreenManager.getJsonParser().parseProfileFromJson(prof);
        } catch (Exception e) {
        }
        return profile;
    }

    /**
     * Despite its name, this reads the locally stored profile through getProfile.
     */
    public static Profile getRedisProfile() {
        Profile profile = null;
        try {
            profile = Profile.getProfile();
        } catch (Exception e) {
        }
        return profile;
    }

    public static Profile toProfile(String pJson) {
        Profile profile = null;
        try {
            profile = ScreenManager.getJsonParser().parseProfileFromJson(pJson);
        } catch (Exception e) {
        }
        return profile;
    }

    public void saveLocally() {
        String s = getJson();
        Preferences prefs = Gdx.app.getPreferences("PREFS_TUTE");
        prefs.putString("prefs_profile", s);
        prefs.flush();
    }

    public void saveInRedis() {
        saveInRedis(null);
    }

    /**
     * The local copy is written only after the Redis save reports a non-null result, so a failed
     * remote save leaves the stored profile unchanged. The default local profile is saved only
     * locally.
     */
    public void saveInRedisAndLocal() {
        if("default@cardgame.example".equals(emailId)) {
            saveLocally();
            return;
        }

        version = ScreenManager.getPlatformUtils().getVersionCode();
        saveInRedis(new Callback<Object>() {
            @Override
            public void onCallback(Object pCallbackValue) {
                if(pCallbackValue != null) {
                    saveLocally();
                } else {
                    LogUtil.i("Could not save local...");
                }
            }
        });
    }

    /**
     * Stamps the current app version code before sending. For the default email it returns at once
     * and the callback is never invoked.
     */
    public void saveInRedis(final Callback<Object> callback) {
        if("default@cardgame.example".equals(emailId)) {
            return;
        }

        version = ScreenManager.getPlatformUtils().getVersionCode();
        JedisService.saveProfile(this, new Callback<Object>() {
            @Override
            public void onCallback(Object pCallbackValue) {
                if (callback != null) callback.onCallback(pCallbackValue);
            }
        });
    }

    public String getJson() {
        String s = ScreenManager.getJsonParser().parseProfile(this);
        return s;
    }

    /**
     * Serializes with libgdx Json in standard JSON output (quoted names), not through the screen
     * manager's parser that the instance getJson uses.
     */
    public static String getJson(Profile pProfile) {
        Json json = new Json();
        json.setOutputType(JsonWriter.OutputType.json);
        String s = json.toJson(pProfile);
        return s;
    }

    public static String getJsonFromPrefs() {
        Preferences prefs = Gdx.app.getPreferences("PREFS_TUTE");
        String prof = prefs.getString("prefs_profile");

        return prof;
    }

    public static void save(Profile pProfile) {
        String s = ScreenManager.getJsonParser().parseProfile(pProfile);
        Preferences prefs = Gdx.app.getPreferences("PREFS_TUTE");
        prefs.putString("prefs_profile", s);
        prefs.flush();
    }

    /**
     * Reads the email of the stored profile, not of this instance.
     */
    public String getEmail() {
        return getProfile().emailId;
    }

    /**
     * Rounded win percentage. For example, 3 won of 7 played gives 42.857, returned as 43. Zero
     * games played returns 0 instead of dividing by zero.
     */
    public int getLocalEficciency() {
        double ef = 0;
        if (singleTotalPlayed != 0) {
            ef = (Double.valueOf(singleTotalWon) / singleTotalPlayed) * 100;
        }
        return (int) Math.round(ef);
    }

    public int getMultiplayerEficciency() {
        double ef = 0;
        if (multiplayerTotalPlayed != 0) {
            ef = (Double.valueOf(multiplayerTotalWon) / multiplayerTotalPlayed) * 100;
        }
        return (int) Math.round(ef);
    }

    public int getTotalLocalPoints() {
        return r_0 + r_1 + r_2 + r_3 +
                r_4 + r_5 + r_6 + r_7 +
                r_8 + r_9;
    }

    public int getTotalPlayed() {
        int sum = singleTotalPlayed + multiplayerTotalPlayed;
        return sum;
    }

    public int getTotalPoints() {
        int sum = getTotalLocalPoints() + multiplayerTotalPts;
        return sum;
    }

    /**
     * An empty string or the literal text "null" counts as having no Facebook link.
     */
    public boolean hasFacebook() {
        return facebookId != null && !facebookId.equals("") && !facebookId.equals("null");
    }

    @Override
    public String toString() {
        return emailId;
    }

    public String getFirstName() {
        // More than 20 name denounces replaces the name with the localized "censored" string.
        return d_n > 20 ? Tools.getString("censored") : Tools.getFirstName(name);
    }

    public int getTotalDenounces() {
        return d_a + d_c + d_l + d_n;
    }

    public boolean isFemale() {
        return Gender.FEMALE.toString().equals(gender);
    }

    public String getName() {
        // Same censoring rule as getFirstName. Otherwise a Facebook-linked player shows a
        // shortened name, and anyone else shows the full name.
        return d_n > 20 ? Tools.getString("censored") : hasFacebook() ? Tools.getShortName(name) : name;
    }

    public boolean isGuest() {
        boolean isGuest = emailId.contains("guest");
        return isGuest;
    }

    /**
     * Loads the stored profile, applies one change, and saves it. Statistic keys add the parsed
     * value to the counter, while d_l, d_a, d_c and d_n replace the counter. An unknown key saves
     * the profile unchanged. A value that is not numeric makes Integer.valueOf throw before
     * anything is saved.
     */
    public static void updateField(String key, String value) {
        Profile prof = getProfile();
        if ("singleTotalPlayed".equals(key)) {
            prof.singleTotalPlayed += Integer.valueOf(value);
        } else if ("singleTotalWon".equals(key)) {
            prof.singleTotalWon += Integer.valueOf(value);
        } else if ("multiplayerTotalPlayed".equals(key)) {
            prof.multiplayerTotalPlayed += Integer.valueOf(value);
        } else if ("multiplayerTotalWon".equals(key)) {
            prof.multiplayerTotalWon += Integer.valueOf(value);
        } else if ("multiplayerAbandoned".equals(key)) {
            prof.multiplayerAbandoned += Integer.valueOf(value);
        } else if ("d_l".equals(key)) {
            prof.d_l = Integer.valueOf(value);
        } else if ("d_a".equals(key)) {
            prof.d_a = Integer.valueOf(value);
        } else if ("d_c".equals(key)) {
            prof.d_c = Integer.valueOf(value);
        } else if ("d_n".equals(key)) {
            prof.d_n = Integer.valueOf(value);
        } else if ("multiplayerTotalPts".equals(key)) {
            prof.multiplayerTotalPts += Integer.valueOf(value);
        }
        prof.saveLocally();
    }

    /**
     * Builds the default local profile and stores it at once. Its default email keeps it out of
     * every Redis save.
     */
    public static Profile createLocal() {
        Profile profile = new Profile();
        profile.creationDate = Tools.getCurrentTime();
        profile.lastLogin = Tools.getCurrentTime();
        profile.emailId = "default@cardgame.example";
        profile.name = Tools.getNoName();
        profile.facebookId = "";
        profile.gender = Gender.MALE.toString();
        profile.lang = ILanguagesManager.DEFAULT_LANGUAGE;
        profile.avatar = "default_man";
        profile.saveLocally();

        return profile;
    }

    public boolean isDefaultEmail() {
        return "default@cardgame.example".equals(emailId);
    }

    /**
     * Uses the explicit avatar when it is set. Otherwise MALE maps to "default_man", and any other
     * gender, including null, maps to "default_woman".
     */
    public String getAvatar() {
        return avatar != null && !"".equals(avatar) ? avatar :
                Gender.MALE.toString().equals(gender) ? "default_man" : "default_woman";
    }

    /**
     * Fetches the server copy of the stored profile by email, copies only the four denounce
     * counters into the local profile, and saves it. A null server result changes nothing.
     */
    public static void updateDenouncesFromRedis() {
        final Profile actualProfile = getProfile();
        Callback<Profile> callback = new Callback<Profile>() {
            @Override
            public void onCallback(Profile pProfile) {
                if (pProfile != null) {
                    Profile redisProfile = pProfile;
                    actualProfile.d_a = redisProfile.d_a;
                    actualProfile.d_c = redisProfile.d_c;
                    actualProfile.d_l = redisProfile.d_l;
                    actualProfile.d_n = redisProfile.d_n;

                    actualProfile.saveLocally();

                    LogUtil.i("Profile updated with denounces from redis: " + actualProfile.name);

                    Preferences prefs = Gdx.app.getPreferences("PREFS_TUTE");
                    // Above 20 denounces, a block flag is set. These flags are only ever set to
                    // true here and never cleared, and chat ("d_c") sets no flag.
                    if (actualProfile.d_l > 20) {
                        LogUtil.i("Chat blocked for denounces");
                        prefs.putBoolean("prefs_language_blocked", true);
                    }
                    if (actualProfile.d_n > 20) {
                        LogUtil.i("Name blocked for denounces");
                        prefs.putBoolean("prefs_name_blocked", true);
                    }
                    if (actualProfile.d_a > 20) {
                        LogUtil.i("Avatar blocked for denounces");
                        prefs.putBoolean("prefs_avatar_blocked", true);
                    }
                    if (actualProfile.d_c > 20) {
                    }
                    prefs.flush();

                    int total = actualProfile.getTotalDenounces();
                    // Publishes the total to the "denounces" sorted set with the total as its
                    // score. Players with no denounces are not added.
                    if (total >= 1) {
                        JedisService.zadd("denounces", total, actualProfile.emailId, null);
                    }
                }
            }
        };
        JedisService.getProfile(actualProfile.emailId, callback);
    }

    /**
     * Two profiles are equal when their emails match, and hashCode uses the same field so that
     * hashed collections stay consistent.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Profile)) return false;
        Profile p = (Profile) obj;
        return p.emailId.equals(emailId);
    }

    @Override
    public int hashCode() {
        return emailId == null ? 0 : emailId.hashCode();
    }
}
