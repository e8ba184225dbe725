/*
 * Keeps the signed-in user's profile, session id, Twitter tokens, tour positions and registration
 * state in Android SharedPreferences, through static read and write helpers keyed by the string
 * constants below. Almost every helper works on the default preferences file; getValue and save
 * use a separate named file. The login and registration helpers write a batch of profile keys with
 * ISLOGIN set to true, createUserStartRegister sets it to false, and isLoggedIn reads it back.
 * Both clear methods wipe the default file and restart at HomeScreenActivity in a new task, while
 * the named file keeps its values.
 */
package com.cysalix.app.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.cysalix.app.activity.HomeScreenActivity;

import java.util.HashMap;

/**
 * Description: This class handles all the sessions in the App
 * Usage: This class is used as common session storing class between all the fragments and activities or other threads.
 */

public class SessionManager {


    /**
     * No method in this class reads or writes these JSON keys itself, so they are stored only
     * through the generic string getters and setters.
     */
    public static final String DISCOVER_ORB_JSON = "DISCOVER_ORB_JSON";
    public static final String DISCOVER_USER_JSON = "DISCOVER_USER_JSON";
    public static final String TIMELINE_JSON = "TIMELINE_JSON";
    public static final String KARAOKE_JSON = "KARAOKE_JSON";
    /**
     * UN_USER_PROFILE_JSON and USER_PROFILE_JSON hold the same string, so both name one stored
     * entry, and a write through either replaces the value read through the other.
     */
    public static final String UN_USER_PROFILE_JSON = "USER_PROFILE_JSON";
    public static final String AUTOCOMPLETE = "AUTOCOMPLETE";
    public static final String NOTIFY_JSON = "NOTIFY_JSON";
    public static final String USER_PIC = "USER_PIC";
    public static final String USER_PROFILE_JSON = "USER_PROFILE_JSON";
    public static final String FOLLOWER_JSON = "FOLLOWER_JSON";
    public static final String FOLLOWING_JSON = "FOLLOWING_JSON";
    public static final String MOREPROFILE = "MOREPROFILE";
    public static final String COOKIE = "cookie";
    /**
     * The keys from here down are not final, so reassigning one at run time changes which entry
     * every helper that uses it reads and writes.
     */
    public static String ISLOGIN = "isLogin";
    public static String IS_EMAIL_VALIDATED = "isemailvalidated";
    public static String USERNAME = "username";
    public static String FOLLOWERSLIST = "followers";
    /**
     * TWITTER_USERNAME holds the same "username" string as USERNAME, so a Twitter session write
     * replaces the name getUsername returns.
     */
    public static String TWITTER_USERNAME = "username";
    public static String SCREEN_NAME = "screen_name";
    public static String FULLNAME = "fullname";
    public static String COUNTRY = "country";
    public static String LOCATION = "location";
    public static String TOKEN = "oauth_token";
    public static String SECRET = "oauth_token_secret";
    public static String USER_ID = "user_id";
    public static String GENDER = "gender";
    public static String EMAIL = "email";
    public static String CODE = "code";
    public static String DOB = "dob";
    public static String AGE = "age";
    public static String ID = "_id";
    /**
     * COUNTER and VAULT hold int positions, read by getUserPosition and getVaultPosition with a
     * default of 0.
     */
    public static String COUNTER = "COUNTER";
    public static String VAULT = "VAULT";
    public static String SESSIONID = "sessionId";
    public static String PHONENO = "phoneno";
    public static String CONSUMER_KEY = "consumer_key";
    public static String CONSUMER_SECRET = "consumer_secret";
    public static String PROFILE_PIC_NORMAL = "profile_image_normal";
    public static String PROFILE_BANNER = "profile_banner";
    public static String REG_MODE = "reg_mode";
    public static String GENDERNEARBY = "GENDERNEARBY";
    public static String IS_TWITTER_CONNECT = "is_twitter_connect";
    public static String REGISTER_MODE = "register_mode";
    public static final String KEY_SET_COOKIE = "set-cookie";
    public static String key = "";
    public static String value = "";


    /**
     * The getSharedPreference, putSharedPreference and most other helpers use the default
     * preferences file. getValue and save use the separate "com.cysalix.app" file, which the clear
     * methods never touch.
     */
    public static String getSharedPreference(Context context, String key, String defaultValue) {

        // Returns defaultValue when the key is absent; if the key holds another type, getString
        // throws ClassCastException.
        SharedPreferences getPrefs = PreferenceManager
                .getDefaultSharedPreferences(context);

        return getPrefs.getString(key, defaultValue);
    }

    public static Boolean getSharedPreference(Context context, String key, boolean defaultValue) {

        SharedPreferences getPrefs = PreferenceManager
                .getDefaultSharedPreferences(context);

        // The primitive read is boxed into a Boolean; getBoolean also throws ClassCastException
        // when the key holds a non-boolean value.
        return getPrefs.getBoolean(key, defaultValue);
    }

    public static long getSharedPreference(Context context, String key, long defaultValue) {

        SharedPreferences getPrefs = PreferenceManager
                .getDefaultSharedPreferences(context);

        // Values saved with putInt, as COUNTER and VAULT are, cannot be read here, because getLong
        // accepts only values saved as long.
        return getPrefs.getLong(key, defaultValue);
    }

    public static void putSharedPreference(Context context, String key, String value) {

        // A null context makes the call a no-op; the long and boolean overloads below have no such
        // check.
        if (context != null) {
            SharedPreferences getPrefs = PreferenceManager
                    .getDefaultSharedPreferences(context);

            SharedPreferences.Editor editor = getPrefs.edit();
            editor.putString(key, value);
            // apply updates the in-memory map at once and writes to disk in the background, so a
            // getSharedPreference call that follows sees the new value.
            editor.apply();
        }
    }


    public static void putSharedPreference(Context context, String key, long value) {

        SharedPreferences getPrefs = PreferenceManager
                .getDefaultSharedPreferences(context);

        SharedPreferences.Editor editor = getPrefs.edit();
        editor.putLong(key, value);
        editor.apply();
    }


    public static void putSharedPreference(Context context, String key, boolean value) {

        SharedPreferences getPrefs = PreferenceManager
                .getDefaultSharedPreferences(context);

        SharedPreferences.Editor editor = getPrefs.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    /**
     * Logs the user out by wiping the default preferences file and restarting at
     * HomeScreenActivity.
     */
    public static void clearSharedPreference(Context context) {
        SharedPreferences getPrefs = PreferenceManager
                .getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = getPrefs.edit();
        editor.remove(KEY_SET_COOKIE);
        // On commit, clear() is applied before the editor's other changes, so every key in the
        // default file is removed, ISLOGIN included; the file used by save is left as it was.
        editor.clear();
        // commit writes synchronously, so the cleared state is on disk before the next screen
        // reads it.
        editor.commit();

        // With NEW_TASK and CLEAR_TASK, HomeScreenActivity becomes the root of a fresh task, the
        // back stack is dropped, and a non-activity context can start it.
        Intent i = new Intent(context, HomeScreenActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(i);
        editor.remove(KEY_SET_COOKIE);
    }

    /**
     * This reads the "com.cysalix.app" file, not the default one, and returns null when the key is
     * absent.
     */
    public static String getValue(Context _context, String key) {
        SharedPreferences sharedPreferences = _context.getSharedPreferences(
                "com.cysalix.app", Context.MODE_PRIVATE);
        return sharedPreferences.getString(key, null);
    }

    /**
     * Writes to the "com.cysalix.app" file that getValue reads. A null context is ignored, and
     * commit blocks until the write reaches disk.
     */
    public static void save(Context _context, String key, String value) {
        if (_context != null) {
            SharedPreferences sharedPreferences = _context
                    .getSharedPreferences("com.cysalix.app", Context.MODE_PRIVATE);
            android.content.SharedPreferences.Editor editor = sharedPreferences
                    .edit();
            editor.putString(key, value);
            editor.commit();
        }
    }

    /**
     * Performs the same wipe and restart as clearSharedPreference.
     */
    public static void clearSharedPreferences(Context context) {
        SharedPreferences getPrefs = PreferenceManager
                .getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = getPrefs.edit();
        editor.remove(KEY_SET_COOKIE);
        editor.clear();
        editor.commit();

        Intent i = new Intent(context, HomeScreenActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(i);

    }

    /**
     * Reads ISLOGIN from the default file; it is false when the key was never set or after a
     * clear.
     */
    public static boolean isLoggedIn(Context context) {

        SharedPreferences getPrefs = PreferenceManager
                .getDefaultSharedPreferences(context);
        return getPrefs.getBoolean(ISLOGIN, false);

    }

    public static boolean isEmailValidated(Context context) {

        SharedPreferences getPrefs = PreferenceManager
                .getDefaultSharedPreferences(context);
        return getPrefs.getBoolean(IS_EMAIL_VALIDATED, false);

    }

    /**
     * An absent session id reads as an empty string rather than null.
     */
    public static String getSessionID(Context context) {
        SharedPreferences getPrefs = PreferenceManager
                .getDefaultSharedPreferences(context);
        return getPrefs.getString(SESSIONID, "");
    }

    /**
     * The user's own id is kept under ID ("_id"), not USER_ID, which holds the Twitter user id
     * written by the Twitter session methods.
     */
    public static String getUserID(Context context) {
        SharedPreferences getPrefs = PreferenceManager
                .getDefaultSharedPreferences(context);
        return getPrefs.getString(ID, "");
    }

    public static String getUsername(Context context) {

        SharedPreferences getPrefs = PreferenceManager
                .getDefaultSharedPreferences(context);
        return getPrefs.getString(USERNAME, "");

    }

    /**
     * The value is stored with putInt by setUserPosition; it reads as 0 when unset or after a
     * clear.
     */
    public static int getUserPosition(Context context) {

        SharedPreferences getPrefs = PreferenceManager
                .getDefaultSharedPreferences(context);
        return getPrefs.getInt(COUNTER, 0);

    }

    public static void setUserPosition(Context context, int value) {
        SharedPreferences getPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = getPrefs.edit();
        editor.putInt(COUNTER, value);
        editor.apply();
    }

    public static int getVaultPosition(Context context) {

        SharedPreferences getPrefs = PreferenceManager
                .getDefaultSharedPreferences(context);
        return getPrefs.getInt(VAULT, 0);

    }

    public static void setVaultPosition(Context context, int value) {
        SharedPreferences getPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = getPrefs.edit();
        editor.putInt(VAULT, value);
        editor.apply();
    }

    /**
     * Stays false until setIsTwitterConnect stores true, since no other method here writes this
     * key.
     */
    public static Boolean getIsTwitterConnect(Context context) {

        SharedPreferences getPrefs = PreferenceManager
                .getDefaultSharedPreferences(context);
        return getPrefs.getBoolean(IS_TWITTER_CONNECT, false);

    }

    public static void setIsTwitterConnect(Context context, boolean value) {
        SharedPreferences getPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = getPrefs.edit();
        editor.putBoolean(IS_TWITTER_CONNECT, value);
        editor.apply();
    }

    public static String getProfilePicNormal(Context context) {

        SharedPreferences getPrefs = PreferenceManager
                .getDefaultSharedPreferences(context);
        return getPrefs.getString(PROFILE_PIC_NORMAL, "");

    }

    public static String getBannerPic(Context context) {

        SharedPreferences getPrefs = PreferenceManager
                .getDefaultSharedPreferences(context);
        return getPrefs.getString(PROFILE_BANNER, "");

    }

    /**
     * Stores the whole profile in one edit and marks the user logged in. Every listed key is
     * written, and a null argument removes that key, so its getter then returns its default.
     */
    public static void createUserLogin(Context context, String id, String username, String screen_name, String fullname, String dob, String email, String phoneno, String country, String location, String gender, String sessionId, String profile_image_normal, String profile_banner) {
        SharedPreferences getPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = getPrefs.edit();
        editor.putString(ID, id);
        editor.putString(FULLNAME, fullname);
        editor.putString(USERNAME, username);
        editor.putString(SCREEN_NAME, screen_name);
        editor.putString(DOB, dob);
        editor.putString(EMAIL, email);
        editor.putString(PHONENO, phoneno);
        editor.putString(COUNTRY, country);
        editor.putString(LOCATION, location);
        editor.putString(GENDER, gender);
        editor.putString(SESSIONID, sessionId);
        editor.putString(PROFILE_PIC_NORMAL, profile_image_normal);
        editor.putString(PROFILE_BANNER, profile_banner);
        // Because ISLOGIN is set in the same edit, isLoggedIn turns true only together with the
        // profile values.
        editor.putBoolean(ISLOGIN, true);
        editor.apply();
    }


    /**
     * Saves Twitter credentials without changing ISLOGIN. The username goes under the shared
     * "username" key and replaces the value getUsername returns.
     */
    public static void createTwitterLoginSession(Context context, String username, String oauth_token, String oauth_token_secret, String user_id) {
        SharedPreferences getPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = getPrefs.edit();
        editor.putString(TWITTER_USERNAME, username);
        editor.putString(TOKEN, oauth_token);
        editor.putString(SECRET, oauth_token_secret);
        editor.putString(USER_ID, user_id);
        editor.apply();
    }

    /**
     * Writes what createTwitterLoginSession writes, plus email, location and session id; ISLOGIN
     * is again left unchanged.
     */
    public static void createTwitterSignUpSession(Context context, String username, String oauth_token, String oauth_token_secret, String user_id, String email, String location, String session_id) {
        SharedPreferences getPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = getPrefs.edit();
        editor.putString(TWITTER_USERNAME, username);
        editor.putString(TOKEN, oauth_token);
        editor.putString(SECRET, oauth_token_secret);
        editor.putString(USER_ID, user_id);
        editor.putString(EMAIL, email);
        editor.putString(LOCATION, location);
        editor.putString(SESSIONID, session_id);
        editor.apply();
    }


    /**
     * Stores the mode that getRegistrationMode reads back; that getter returns "" when the mode is
     * unset.
     */
    public static void createRegistrationMode(Context context, String mode) {
        SharedPreferences getPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = getPrefs.edit();
        editor.putString(REG_MODE, mode);
        editor.apply();
    }

    public static String getRegistrationMode(Context context) {
        SharedPreferences getPrefs = PreferenceManager
                .getDefaultSharedPreferences(context);
        return getPrefs.getString(REG_MODE, "");
    }

    /**
     * Writes the same keys as createUserLogin. The different order of the puts has no effect,
     * because a single apply commits them together.
     */
    public static void createUserRegister(Context context, String id, String username, String screen_name, String fullname,
                                          String dob, String email, String phoneno, String country, String location, String gender,
                                          String sessionId, String profile_image_normal, String profile_banner) {
        SharedPreferences getPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = getPrefs.edit();

        editor.putString(ID, id);
        editor.putString(USERNAME, username);
        editor.putString(SCREEN_NAME, screen_name);
        editor.putString(FULLNAME, fullname);
        editor.putString(DOB, dob);
        editor.putString(EMAIL, email);
        editor.putString(PHONENO, phoneno);
        editor.putString(COUNTRY, country);
        editor.putString(LOCATION, location);
        editor.putString(GENDER, gender);
        editor.putString(SESSIONID, sessionId);
        editor.putString(PROFILE_PIC_NORMAL, profile_image_normal);
        editor.putString(PROFILE_BANNER, profile_banner);
        editor.putBoolean(ISLOGIN, true);

        editor.apply();
    }

    /**
     * The country code is stored under CODE. ISLOGIN is forced to false, so isLoggedIn reports false
     * until login or registration completes.
     */
    public static void createUserStartRegister(Context context, String email, String code) {
        SharedPreferences getPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = getPrefs.edit();

        editor.putString(EMAIL, email);
        editor.putString(CODE, code);
        editor.putBoolean(ISLOGIN, false);
        editor.apply();
    }


    /**
     * Partial profile update; a null context is ignored, and keys not listed here keep their
     * values.
     */
    public static void updateUserdetails(Context context, String fullname, String phoneno, String dob, String gender, String location) {
        if (context != null) {
            SharedPreferences getPrefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = getPrefs.edit();
            editor.putString(FULLNAME, fullname);
            editor.putString(DOB, dob);
            editor.putString(PHONENO, phoneno);
            editor.putString(GENDER, gender);
            editor.putString(LOCATION, location);
            editor.apply();
        }
    }

    public static void updateUserdetails(Context context, String dob, String gender) {

        if (context != null) {
            SharedPreferences getPrefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = getPrefs.edit();
            editor.putString(DOB, dob);
            editor.putString(GENDER, gender);
            editor.apply();
        }
    }

    /**
     * Stores gender under GENDERNEARBY, a key separate from GENDER, so the profile gender that
     * getUserDetails returns stays unchanged.
     */
    public static void updateUserdetails(Context context, String gender) {
        SharedPreferences getPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = getPrefs.edit();
        editor.putString(GENDERNEARBY, gender);
        editor.apply();
    }

    /**
     * Builds a new map from twelve string reads, each defaulting to "". With the current key
     * values, TWITTER_USERNAME and USERNAME collide, so the map holds eleven entries.
     */
    public static HashMap<String, String> getUserDetails(Context context) {
        SharedPreferences pref = PreferenceManager
                .getDefaultSharedPreferences(context);

        HashMap<String, String> user = new HashMap<>();

        user.put(USERNAME, pref.getString(USERNAME, ""));
        user.put(EMAIL, pref.getString(EMAIL, ""));
        user.put(FULLNAME, pref.getString(FULLNAME, ""));
        user.put(GENDER, pref.getString(GENDER, ""));
        user.put(COUNTRY, pref.getString(COUNTRY, ""));
        user.put(PHONENO, pref.getString(PHONENO, ""));
        user.put(SESSIONID, pref.getString(SESSIONID, ""));
        user.put(TWITTER_USERNAME, pref.getString(TWITTER_USERNAME, ""));
        user.put(CODE, pref.getString(CODE, ""));
        user.put(TOKEN, pref.getString(TOKEN, ""));
        user.put(USER_ID, pref.getString(USER_ID, ""));
        user.put(SECRET, pref.getString(SECRET, ""));

        return user;
    }


    /**
     * The consumer key and secret go into the default file, so a clear removes them as well.
     */
    public static void createAddAppTwitterDetails(Context context, String consumer_key, String consumer_secret) {
        SharedPreferences getPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = getPrefs.edit();
        editor.putString(CONSUMER_KEY, consumer_key);
        editor.putString(CONSUMER_SECRET, consumer_secret);
        editor.apply();
    }
}
