/*
 * Stores the user's id, session token, URL, socket, coordinates, settings, profile and two flags
 * in SharedPreferences, turning Settings and People into JSON with Gson. What a save writes
 * depends on the constructor used: saveMe needs the People constructor, saveId the id constructor,
 * and saveSocket an earlier setSocket. Every save uses apply(), so loads see the new value at once
 * while the disk write happens later.
 */
package prirato.zdarma.matcher.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import prirato.zdarma.matcher.models.People;
import prirato.zdarma.matcher.models.Settings;

/**
 * Thin wrapper over SharedPreferences for the signed-in user's state. Every value lives in its own
 * private preference file named by a Constants entry, so keys in different files never
 * collide.
 */
public class Me {

    private People people;
    private Context context;
    /**
     * If left unset, saveId or saveSocket passes null to putString, and that removes the key.
     */
    private String id,socket;

    public Me(People people, Context context) {
        this.people = people;
        this.context = context;
    }

    public Me(String id,Context context) {
        this.id = id;
        this.context = context;
    }

    public void setSocket(String socket){
        this.socket = socket;
    }
    public Me(Context context) {
        this.context = context;
    }

    public void saveId() {
        SharedPreferences mPrefs = context.getSharedPreferences(Constants.ID, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = mPrefs.edit();
        prefsEditor.putString("Id", id);
        prefsEditor.apply();
    }

    public String loadId() {
        SharedPreferences mPrefs = context.getSharedPreferences(Constants.ID, Context.MODE_PRIVATE);
        // Returns "" when no id is saved, including after logOut.
        return mPrefs.getString("Id", "");
    }

    public void saveToken(String token) {
        SharedPreferences mPrefs = context.getSharedPreferences(Constants.TOKEN, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = mPrefs.edit();
        prefsEditor.putString("Token", token);
        prefsEditor.apply();
    }

    /**
     * Both request classes use this for the Authorization header; it gives "" when no token is
     * stored.
     */
    public String loadToken() {
        SharedPreferences mPrefs = context.getSharedPreferences(Constants.TOKEN, Context.MODE_PRIVATE);
        return mPrefs.getString("Token", "");
    }

    public void saveUrl(String url) {
        SharedPreferences mPrefs = context.getSharedPreferences(Constants.URL, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = mPrefs.edit();
        prefsEditor.putString("Url", url);
        prefsEditor.apply();
    }

    public String loadUrl() {
        SharedPreferences mPrefs = context.getSharedPreferences(Constants.URL, Context.MODE_PRIVATE);
        return mPrefs.getString("Url", "");
    }

    public void saveSocket() {
        SharedPreferences mPrefs = context.getSharedPreferences(Constants.SOCKET, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = mPrefs.edit();
        prefsEditor.putString("Socket", socket);
        prefsEditor.apply();
    }

    public String loadSocket() {
        SharedPreferences mPrefs = context.getSharedPreferences(Constants.SOCKET, Context.MODE_PRIVATE);
        return mPrefs.getString("Socket", "");
    }

    /**
     * A null argument throws NullPointerException when it is unboxed for putFloat.
     */
    public void saveLongtitude(Float longitude) {
        SharedPreferences mPrefs = context.getSharedPreferences(Constants.LONGTITUDE, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = mPrefs.edit();
        prefsEditor.putFloat("long", longitude);
        prefsEditor.apply();
    }

    public Float loadLongtitude() {
        SharedPreferences mPrefs = context.getSharedPreferences(Constants.LONGTITUDE, Context.MODE_PRIVATE);
        // Gives 0 when nothing was saved, so an unsaved value can't be told apart from a real 0.
        return mPrefs.getFloat("long",0);
    }


    public void saveLatitude(Float latitude) {
        SharedPreferences mPrefs = context.getSharedPreferences(Constants.LATITUDE, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = mPrefs.edit();
        prefsEditor.putFloat("lat", latitude);
        prefsEditor.apply();
    }

    public Float loadLatitude() {
        SharedPreferences mPrefs = context.getSharedPreferences(Constants.LATITUDE, Context.MODE_PRIVATE);
        return mPrefs.getFloat("lat",0);
    }

    public void saveSettings(Settings _settings) {
        SharedPreferences mPrefs = context.getSharedPreferences(Constants.SETTINGS, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = mPrefs.edit();
        Gson gson = new Gson();
        String json = gson.toJson(_settings);
        prefsEditor.putString("Settings", json);
        prefsEditor.apply();
    }

    /**
     * With nothing saved, Gson gets an empty string and returns null, so callers must handle a
     * null Settings; loadMe behaves the same way.
     */
    public Settings loadSettings() {
        SharedPreferences mPrefs = context.getSharedPreferences(Constants.SETTINGS, Context.MODE_PRIVATE);
        Gson gson = new Gson();
        String json = mPrefs.getString("Settings", "");
        return gson.fromJson(json, Settings.class);
    }

    /**
     * Needs the People constructor; otherwise people is null unless loadMe ran first.
     */
    public void saveMe() {
        SharedPreferences mPrefs = context.getSharedPreferences(Constants.PROFILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = mPrefs.edit();
        Gson gson = new Gson();
        String json = gson.toJson(people);
        prefsEditor.putString("MyObject", json);
        prefsEditor.apply();
    }

    public People loadMe() {
        SharedPreferences mPrefs = context.getSharedPreferences(Constants.PROFILE, Context.MODE_PRIVATE);
        Gson gson = new Gson();
        String json = mPrefs.getString("MyObject", "");
        // Also replaces the people field, so a following saveMe writes back what was just loaded.
        people = gson.fromJson(json, People.class);
        return people;
    }

    /**
     * Kept in its own file P; false until setCalledP(true) has been applied.
     */
    public boolean loadCalledP() {
        SharedPreferences mPrefs = context.getSharedPreferences("P", Context.MODE_PRIVATE);
        return mPrefs.getBoolean("P", false);
    }

    public void setCalledP(boolean called) {
        SharedPreferences mPrefs = context.getSharedPreferences("P", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = mPrefs.edit();
        prefsEditor.putBoolean("P", called);
        prefsEditor.apply();
    }

    public boolean loadCalledC() {
        SharedPreferences mPrefs = context.getSharedPreferences("C", Context.MODE_PRIVATE);
        return mPrefs.getBoolean("C", false);
    }

    public void setCalledC(boolean called) {
        SharedPreferences mPrefs = context.getSharedPreferences("C", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = mPrefs.edit();
        prefsEditor.putBoolean("C", called);
        prefsEditor.apply();
    }

    /**
     * Putting null removes each key, so loadId and loadToken then return ""; the profile, URL,
     * socket, coordinates, settings and the P and C flags stay.
     */
    public void logOut() {
        SharedPreferences mPrefs = context.getSharedPreferences(Constants.ID, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = mPrefs.edit();
        SharedPreferences mPrefsToken = context.getSharedPreferences(Constants.TOKEN, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditorToken = mPrefsToken.edit();

        prefsEditorToken.putString("Token", null);
        prefsEditor.putString("Id", null);
        prefsEditorToken.apply();
        prefsEditor.apply();
    }
}
