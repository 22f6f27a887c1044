package prirato.zdarma.matcher.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import prirato.zdarma.matcher.models.People;
import prirato.zdarma.matcher.models.Settings;

/**
 * Thin wrapper over SharedPreferences for the signed-in user's state. Every value lives in its own
 * private preference file (mode 0) named by a Constants entry, so keys in different files never
 * collide.
 */
public class Me {

    private People people;
    private Context context;
    private String id,socket;

    public Me(People people, Context context) {
        this.people = people;
        this.context = context;
    }

    /**
     * The constructor used decides what the save methods write. saveId needs this one and saveMe
     * the People one, and saveSocket needs setSocket first; otherwise they store null.
     */
    public Me(String id,Context context) {
        this.id = id;
        this.context = context;
    }

    public void setSocket(String s){
        this.socket = s;
    }
    public Me(Context context) {
        this.context = context;
    }

    public void saveId() {
        SharedPreferences mPrefs = context.getSharedPreferences(Constants.ID, 0);
        SharedPreferences.Editor prefsEditor = mPrefs.edit();
        prefsEditor.putString("Id", id);
        prefsEditor.apply();
    }

    public String loadId() {
        SharedPreferences socketPrefs = context.getSharedPreferences(Constants.ID, 0);
        String socket = socketPrefs.getString("Id", "");
        return socket;
    }

    public void saveToken(String k) {
        SharedPreferences mPrefs = context.getSharedPreferences(Constants.TOKEN, 0);
        SharedPreferences.Editor prefsEditor = mPrefs.edit();
        prefsEditor.putString("Token", k);
        prefsEditor.apply();
    }

    /**
     * Returns "" when no token was saved or after logOut, never null.
     */
    public String loadToken() {
        SharedPreferences tokPrefs = context.getSharedPreferences(Constants.TOKEN, 0);
        String tok = tokPrefs.getString("Token", "");
        return tok;
    }

    public void saveUrl(String k) {
        SharedPreferences mPrefs = context.getSharedPreferences(Constants.URL, 0);
        SharedPreferences.Editor prefsEditor = mPrefs.edit();
        prefsEditor.putString("Url", k);
        prefsEditor.apply();
    }

    public String loadUrl() {
        SharedPreferences tokPrefs = context.getSharedPreferences(Constants.URL, 0);
        String tok = tokPrefs.getString("Url", "");
        return tok;
    }

    public void saveSocket() {
        SharedPreferences mPrefs = context.getSharedPreferences(Constants.SOCKET, 0);
        SharedPreferences.Editor prefsEditor = mPrefs.edit();
        prefsEditor.putString("Socket", socket);
        prefsEditor.apply();
    }

    public String loadSocket() {
        SharedPreferences socketPrefs = context.getSharedPreferences(Constants.SOCKET, 0);
        String socket = socketPrefs.getString("Socket", "");
        return socket;
    }

    public void saveLongtitude(Float l) {
        SharedPreferences mPrefs = context.getSharedPreferences(Constants.LONGTITUDE, 0);
        SharedPreferences.Editor prefsEditor = mPrefs.edit();
        prefsEditor.putFloat("long", l);
        prefsEditor.apply();
    }

    /**
     * 0 is also the default for a missing value, so a stored 0 cannot be told apart from no saved
     * location.
     */
    public Float loadLongtitude() {
        SharedPreferences mPrefs = context.getSharedPreferences(Constants.LONGTITUDE, 0);
        Float l = mPrefs.getFloat("long",0);
        return l;
    }


    public void saveLatitude(Float l) {
        SharedPreferences mPrefs = context.getSharedPreferences(Constants.LATITUDE, 0);
        SharedPreferences.Editor prefsEditor = mPrefs.edit();
        prefsEditor.putFloat("lat", l);
        prefsEditor.apply();
    }

    public Float loadLatitude() {
        SharedPreferences mPrefs = context.getSharedPreferences(Constants.LATITUDE, 0);
        Float l = mPrefs.getFloat("lat",0);
        return l;
    }

    public void saveSettings(Settings _settings) {
        SharedPreferences mPrefs = context.getSharedPreferences(Constants.SETTINGS, 0);
        SharedPreferences.Editor prefsEditor = mPrefs.edit();
        Gson gson = new Gson();
        String json = gson.toJson(_settings);
        prefsEditor.putString("Settings", json);
        prefsEditor.apply();
    }

    /**
     * Gson yields null for the empty default string. Callers must handle a null Settings until
     * saveSettings has run once.
     */
    public Settings loadSettings() {
        SharedPreferences mPrefs = context.getSharedPreferences(Constants.SETTINGS, 0);
        Gson gson = new Gson();
        String json = mPrefs.getString("Settings", "");
        Settings obj = gson.fromJson(json, Settings.class);
        return obj;
    }

    public void saveMe() {
        SharedPreferences mPrefs = context.getSharedPreferences(Constants.PROFILE, 0);
        SharedPreferences.Editor prefsEditor = mPrefs.edit();
        Gson gson = new Gson();
        String json = gson.toJson(people);
        prefsEditor.putString("MyObject", json);
        prefsEditor.apply();
    }

    /**
     * Also replaces the held profile with the stored copy, and returns null if saveMe never ran.
     */
    public People loadMe() {
        SharedPreferences mPrefs = context.getSharedPreferences(Constants.PROFILE, 0);
        Gson gson = new Gson();
        String json = mPrefs.getString("MyObject", "");
        people = gson.fromJson(json, People.class);
        return people;
    }

    public boolean loadCalledP() {
        SharedPreferences socketPrefs = context.getSharedPreferences("P", 0);
        Boolean socket = socketPrefs.getBoolean("P", false);
        return socket;
    }

    public void setCalledP(boolean s) {
        SharedPreferences mPrefs = context.getSharedPreferences("P", 0);
        SharedPreferences.Editor prefsEditor = mPrefs.edit();
        prefsEditor.putBoolean("P", s);
        prefsEditor.apply();
    }

    public boolean loadCalledC() {
        SharedPreferences socketPrefs = context.getSharedPreferences("C", 0);
        Boolean socket = socketPrefs.getBoolean("C", false);
        return socket;
    }

    public void setCalledC(boolean s) {
        SharedPreferences mPrefs = context.getSharedPreferences("C", 0);
        SharedPreferences.Editor prefsEditor = mPrefs.edit();
        prefsEditor.putBoolean("C", s);
        prefsEditor.apply();
    }

    /**
     * putString with null removes the key, so afterwards loadToken and loadId fall back to "".
     * Token and id sit in separate files, so each editor needs its own apply.
     */
    public void logOut() {
        SharedPreferences mPrefs = context.getSharedPreferences(Constants.ID, 0);
        SharedPreferences.Editor prefsEditor = mPrefs.edit();
        SharedPreferences mPrefsToken = context.getSharedPreferences(Constants.TOKEN, 0);
        SharedPreferences.Editor prefsEditorToken = mPrefsToken.edit();

        prefsEditorToken.putString("Token", null);
        prefsEditor.putString("Id", null);
        prefsEditorToken.apply();
        prefsEditor.apply();
    }
}
