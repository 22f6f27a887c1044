/*
 * Holds one user's profile as plain values: the constructor fills the profile fields once, getters
 * read them, and setters later add the message, language, distance and three counter values. The
 * Context argument is not stored, so an instance holds no Android reference. Most values are
 * strings, dates and flags among them, so callers parse them themselves. Fields the constructor
 * skips keep Java defaults: null for strings and Booleans, 0 for ints, and an empty string for
 * language.
 */
package prirato.zdarma.matcher.models;

import android.content.Context;

import java.util.List;

/**
 * One user, as the server returns it. Me.saveMe stores it with Gson, so the Context the
 * constructor takes is not kept.
 */
public class People {

    /**
     * All these arrive as strings; the constructor copies each one unchanged, with no parsing or
     * checks.
     */
    private String _id, about, first_name, picture, picture1, picture2, picture3, picture4, email, birthday;
    private String education, work, hobbies, location, androidID, iosID, vip, latitude, search;
    private String startDate, endDate, startDateSearch, endDateSearch, online, payableAndroid;
    /**
     * Ids this user has blocked; DetailActivity2Test expects an id here after a block tap and gone
     * after an unblock. The list is kept as passed, so it can be null.
     */
    private List<String> block;
    /**
     * Boxed, so a missing value stays null, and unboxing that null into a boolean throws.
     */
    private Boolean gender;
    private int paytimeAndroid;
    private String message, time, url;
    /**
     * Starts as an empty string rather than null, so getLanguage returns "" until setLanguage
     * runs.
     */
    private String language = "";
    /**
     * Both are null until set; messageIsForMe has no setter in this class.
     */
    private Boolean messageSeen, messageIsForMe;
    /**
     * These are 0 until their setters run; distance is only set after construction.
     */
    private int distance, number1, number2, number3;

    /**
     * Arguments follow this order, not the field order (block comes before online here), so a
     * positional call must match this signature exactly.
     */
    public People(String _id, String about, String first_name, String picture, String picture1, String picture2,
                  String picture3, String picture4, String email, String birthday, String education, String work,
                  String hobbies, String location, String androidID, String iosID, String vip, String latitude,
                  String search, String startDate, String endDate, String startDateSearch, String endDateSearch,
                  List<String> block, String online, Boolean gender, String payableAndroid, int paytimeAndroid,
                  Context context) {
        this._id = _id;
        this.about = about;
        this.first_name = first_name;
        this.picture = picture;
        this.picture1 = picture1;
        this.picture2 = picture2;
        this.picture3 = picture3;
        this.picture4 = picture4;
        this.email = email;
        this.birthday = birthday;
        this.education = education;
        this.work = work;
        this.hobbies = hobbies;
        this.location = location;
        this.androidID = androidID;
        this.iosID = iosID;
        this.vip = vip;
        this.latitude = latitude;
        this.search = search;
        this.startDate = startDate;
        this.endDate = endDate;
        this.startDateSearch = startDateSearch;
        this.endDateSearch = endDateSearch;
        this.block = block;
        this.online = online;
        this.gender = gender;
        this.payableAndroid = payableAndroid;
        this.paytimeAndroid = paytimeAndroid;
    }

    public String get_id() {
        return _id;
    }

    public String getAbout() {
        return about;
    }

    public String getFirst_name() {
        return first_name;
    }

    public String getPicture() {
        return picture;
    }

    public String getPicture1() {
        return picture1;
    }

    public String getPicture2() {
        return picture2;
    }

    public String getPicture3() {
        return picture3;
    }

    public String getPicture4() {
        return picture4;
    }

    /**
     * Unix seconds as a decimal string.
     */
    public String getUser_birthday() {
        // Returns the birthday field under another name; LoginActivityTest compares it with the
        // server's birthday string as it is, without parsing.
        return birthday;
    }

    public String getEducation() {
        return education;
    }

    public String getWork() {
        return work;
    }

    public String getHobbies() {
        return hobbies;
    }

    public String getLocation() {
        return location;
    }

    public String getAndroidID() {
        return androidID;
    }

    public String getIosID() {
        return iosID;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getStartDate() {
        return startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    /**
     * Returns the stored list itself, so a caller's changes to it show up in this object.
     */
    public List<String> getBlock() {
        return block;
    }

    public String getOnline() {
        return online;
    }

    /**
     * True for male.
     */
    public Boolean getGender() {
        return gender;
    }

    public int getPaytimeAndroid() {
        return paytimeAndroid;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Boolean getMessageSeen() {
        return messageSeen;
    }

    public void setMessageSeen(Boolean messageSeen) {
        this.messageSeen = messageSeen;
    }

    public Boolean getMessageIsForMe() {
        return messageIsForMe;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    /**
     * Whole km.
     */
    public int getDistance() {
        return distance;
    }

    public void setDistance(int distance) {
        this.distance = distance;
    }

    public int getNumber1() {
        return number1;
    }

    public void setNumber1(int number1) {
        this.number1 = number1;
    }

    public int getNumber2() {
        return number2;
    }

    public void setNumber2(int number2) {
        this.number2 = number2;
    }

    public int getNumber3() {
        return number3;
    }

    public void setNumber3(int number3) {
        this.number3 = number3;
    }
}
