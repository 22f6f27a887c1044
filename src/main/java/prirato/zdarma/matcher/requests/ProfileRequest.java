/*
 * Fetches one user's profile by id over HTTP with Volley, turns the JSON reply into a People
 * object, stores it through Me and then opens HomeActivity. Both public methods take the same
 * path: build a one-shot request queue, send an authorized GET carrying the id, and, if the reply
 * holds a data object, read each field with a default for absent keys. The parsed profile and its
 * location URL are written to storage before the next screen is started. Navigation happens only
 * after a successful parse and save; network errors and parse failures are only printed, and the
 * user stays on the current screen.
 */
package prirato.zdarma.matcher.requests;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import prirato.zdarma.matcher.activities.HomeActivity;
import prirato.zdarma.matcher.models.People;
import prirato.zdarma.matcher.utils.Me;

/**
 * Holds an activity and a user id and turns them into one of two profile requests; each call of a
 * public method sends its own separate request, and nothing is kept between calls.
 */
public class ProfileRequest{

    /**
     * The activity is the Volley context, the starter of HomeActivity and the target of
     * runOnUiThread, so it is used again later, when the asynchronous reply arrives, not only at
     * call time.
     */
    private Activity context;
    /**
     * Appended verbatim to the query string with no encoding, so for id abc123 the query becomes
     * ?_id=abc123.
     */
    private String id;

    /**
     * The activity context is used for the Volley queue, for Me storage and as the launcher of
     * HomeActivity. id is placed in the query string of every request.
     */
    public ProfileRequest(Activity context, String id){
        this.context = context;
        this.id = id;
    }

    /**
     * Fetches the profile, saves it and opens HomeActivity without extras. The call returns at
     * once and all later work happens in the listeners below; a reply without data, a missing _id
     * or any parse error ends without saving or navigating.
     */
    public void makeRequest() {

        // A new queue is created on each call and stopped by whichever listener fires, so it
        // serves only this one request.
        RequestQueue requestQueue = Volley.newRequestQueue(context);

        // The host and path are fixed here and repeated in makeAfterEditRequest, so a change to
        // the endpoint has to be made in both places.
        String url = "https://api.example/api/user/me?_id=" + id;

        // A null body makes this a plain GET; Volley parses the reply as a JSONObject, so a reply
        // that is not a JSON object is routed to the error listener instead.
        JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, url,
                null,

                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                            // The queue is stopped first because its only request has now been
                            // answered; nothing later in the handler uses it.
                            requestQueue.stop();
                            // Without a data object the reply is silently ignored: no save and no
                            // navigation.
                            if (response.has("data")) {
                                try {
                                    // getJSONObject throws if data holds something other than an
                                    // object, and the catch block then skips everything that
                                    // follows.
                                    JSONObject x = response.getJSONObject("data");
                                    // _id is read without a has check, so a missing _id throws and
                                    // the catch block drops the whole profile.
                                    String _id = x.getString("_id"); //povinne
                                    String about;
                                    String first_name;
                                    String picture;
                                    String picture1;
                                    String picture2;
                                    String picture3;
                                    String picture4;
                                    String email;
                                    String birthday;
                                    String startDate;
                                    String endDate;
                                    String startDateSearch;
                                    String endDateSearch;
                                    String location;
                                    String search;
                                    String androidID;
                                    String iosID;
                                    String vip;
                                    String latitude;
                                    String payableAndroid;
                                    int paytimeAndroid;
                                    String education;
                                    String work;
                                    String hobbies;
                                    String online;
                                    String gender;
                                    String locationUrl;
                                    String language;
                                    Boolean isMale;
                                    List<String> block = new ArrayList<>();

                                    // Each optional field follows the same pattern: a present key
                                    // is read with getString and an absent one becomes an empty
                                    // string, so People never receives null for these. A present
                                    // key whose value getString cannot return throws and abandons
                                    // the whole parse.
                                    if (x.has("about")){
                                        about = x.getString("about");
                                    } else {
                                        about = "";
                                    }

                                    if (x.has("first_name")){
                                        first_name = x.getString("first_name");
                                    } else {
                                        first_name = "";
                                    }

                                    if (x.has("picture")){
                                        picture = x.getString("picture");
                                    } else {
                                        picture = "";
                                    }

                                    if (x.has("picture1")){
                                        picture1 = x.getString("picture1");
                                    } else {
                                        picture1 = "";
                                    }

                                    if (x.has("picture2")){
                                        picture2 = x.getString("picture2");
                                    } else {
                                        picture2 = "";
                                    }

                                    if (x.has("picture3")){
                                        picture3 = x.getString("picture3");
                                    } else {
                                        picture3 = "";
                                    }

                                    if (x.has("picture4")){
                                        picture4 = x.getString("picture4");
                                    } else {
                                        picture4 = "";
                                    }

                                    if (x.has("email")){
                                        email = x.getString("email");
                                    } else {
                                        email = "";
                                    }

                                    if (x.has("birthday")){
                                        birthday = x.getString("birthday");
                                    } else {
                                        birthday = "";
                                    }

                                    if (x.has("startDate")){
                                        startDate = x.getString("startDate");
                                    } else {
                                        startDate = "";
                                    }

                                    if (x.has("endDate")){
                                        endDate = x.getString("endDate");
                                    } else {
                                        endDate = "";
                                    }

                                    if (x.has("startDateSearch")){
                                        startDateSearch = x.getString("startDateSearch");
                                    } else {
                                        startDateSearch = "";
                                    }

                                    if (x.has("endDateSearch")){
                                        endDateSearch = x.getString("endDateSearch");
                                    } else {
                                        endDateSearch = "";
                                    }

                                    if (x.has("location")){
                                        location = x.getString("location");
                                    } else {
                                        location = "";
                                    }

                                    if (x.has("search")){
                                        search = x.getString("search");
                                    } else {
                                        search = "";
                                    }

                                    if (x.has("androidID")){
                                        androidID = x.getString("androidID");
                                    } else {
                                        androidID = "";
                                    }

                                    if (x.has("iosID")){
                                        iosID = x.getString("iosID");
                                    } else {
                                        iosID = "";
                                    }

                                    // vip is the only string whose default is not empty: a missing
                                    // key gives "1".
                                    if (x.has("vip")){
                                        vip = x.getString("vip");
                                    } else {
                                        vip = "1";
                                    }

                                    // The JSON key is lat while the local name is latitude; only
                                    // lat is looked up, so a reply without it leaves latitude
                                    // empty.
                                    if (x.has("lat")){
                                        latitude = x.getString("lat");
                                    } else {
                                        latitude = "";
                                    }

                                    if (x.has("payableAndroid")){
                                        payableAndroid = x.getString("payableAndroid");
                                    } else {
                                        payableAndroid = "";
                                    }

                                    // Read as an int, with 0 when the key is absent; a value that
                                    // getInt cannot convert throws and ends in the catch block.
                                    if (x.has("paytimeAndroid")){
                                        paytimeAndroid = x.getInt("paytimeAndroid");
                                    } else {
                                        paytimeAndroid = 0;
                                    }

                                    if (x.has("education")){
                                        education = x.getString("education");
                                    } else {
                                        education = "";
                                    }

                                    if (x.has("work")){
                                        work = x.getString("work");
                                    } else {
                                        work = "";
                                    }

                                    if (x.has("hobbies")){
                                        hobbies = x.getString("hobbies");
                                    } else {
                                        hobbies = "";
                                    }

                                    if (x.has("online")){
                                        online = x.getString("online");
                                    } else {
                                        online = "";
                                    }

                                    if (x.has("gender")){
                                        gender = x.getString("gender");
                                    } else {
                                        gender = "";
                                    }

                                    // Exact, case-sensitive match: gender "male" gives true, while
                                    // "Male", "female" or a missing key (empty string) give false.
                                    isMale = gender.equals("male");

                                    if (x.has("locationUrl")){
                                        locationUrl = x.getString("locationUrl");
                                    } else {
                                        locationUrl = "";
                                    }

                                    if (x.has("language")){
                                        language = x.getString("language");
                                    } else {
                                        language = "";
                                    }

                                    // block keeps the array's order and any duplicates. A missing
                                    // key leaves the list empty rather than null, and a present
                                    // key that is not an array throws.
                                    if (x.has("block")){
                                        JSONArray arr = x.getJSONArray("block");
                                        for (int i = 0; i < arr.length(); i++){
                                            block.add(arr.getString(i));
                                        }
                                    }

                                    // Arguments are positional and do not follow the parsing
                                    // order: education, work and hobbies come before location, and
                                    // isMale comes after online. Any edit must therefore match the
                                    // People constructor's parameter list exactly.
                                    People me = new People(_id, about, first_name, picture, picture1, picture2, picture3, picture4, email, birthday, education, work, hobbies, location, androidID, iosID, vip, latitude, search, startDate, endDate, startDateSearch, endDateSearch, block, online, isMale, payableAndroid, paytimeAndroid, context);
                                    // The raw reply is logged only after People is built, so a
                                    // reply that fails parsing is not logged here.
                                    Log.d("Response", response.toString());
                                    // locationUrl and language are not constructor parameters, so
                                    // they are set on the object after it is built.
                                    me.setUrl(locationUrl);
                                    me.setLanguage(language);

                                    // Me wraps the profile together with the activity. saveUrl
                                    // stores the location URL alongside the profile, and both
                                    // saves finish before HomeActivity is started.
                                    Me MyObject = new Me(me,context);
                                    MyObject.saveUrl(locationUrl);
                                    MyObject.saveMe();

                                    // This is the only place navigation happens, at the end of a
                                    // successful parse and save, so every earlier failure leaves
                                    // the user on the current screen.
                                    Intent myIntent = new Intent(context, HomeActivity.class);
                                    context.startActivity(myIntent);

                                } catch (Exception e) {

                                    // Any exception from parsing, saving or launching lands here.
                                    // It is only printed: there is no retry and no message to the
                                    // user.
                                    e.printStackTrace();
                                }
                            }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network failures, HTTP error statuses and unparseable replies all arrive here.
                // The queue is stopped as in the success path, and nothing else changes.
                requestQueue.stop();
                error.printStackTrace();
            }
        })
        {

            // Volley calls this when it builds the HTTP request, so the token is read from Me at
            // send time rather than when makeRequest runs. The stored token is sent as the whole
            // Authorization value; no scheme prefix is added here.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String,String> headers = new HashMap<>();
                headers.put("Authorization",new Me(context).loadToken());
                return headers;
            }
        };

        // Adding the request starts it; the method then returns before any reply arrives.
        requestQueue.add(req);
    }

    /**
     * Does the same fetch and save as makeRequest, but opens HomeActivity with a "position" extra.
     */
    public void makeAfterEditRequest() {

        // As in makeRequest, a fresh queue serves only this request and is stopped by whichever
        // listener runs.
        RequestQueue requestQueue = Volley.newRequestQueue(context);

        String url = "https://api.example/api/user/me?_id=" + id;

        JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, url,
                null,

                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        requestQueue.stop();
                        // Same rule as makeRequest: a reply with no data object leads to nothing.
                        if (response.has("data")) {
                            try {
                                JSONObject x = response.getJSONObject("data");
                                // Parsing below matches makeRequest field for field, including the
                                // "1" default for vip, the 0 default for paytimeAndroid and the
                                // exact "male" test. language is the exception: it is read only
                                // after People is built.
                                String _id = x.getString("_id"); //povinne
                                String about;
                                String first_name;
                                String picture;
                                String picture1;
                                String picture2;
                                String picture3;
                                String picture4;
                                String email;
                                String birthday;
                                String startDate;
                                String endDate;
                                String startDateSearch;
                                String endDateSearch;
                                String location;
                                String search;
                                String androidID;
                                String iosID;
                                String vip;
                                String latitude;
                                String payableAndroid;
                                int paytimeAndroid;
                                String education;
                                String work;
                                String hobbies;
                                String online;
                                String gender;
                                String locationUrl;
                                Boolean isMale;
                                List<String> block = new ArrayList<>();

                                if (x.has("about")){
                                    about = x.getString("about");
                                } else {
                                    about = "";
                                }

                                if (x.has("first_name")){
                                    first_name = x.getString("first_name");
                                } else {
                                    first_name = "";
                                }

                                if (x.has("picture")){
                                    picture = x.getString("picture");
                                } else {
                                    picture = "";
                                }

                                if (x.has("picture1")){
                                    picture1 = x.getString("picture1");
                                } else {
                                    picture1 = "";
                                }

                                if (x.has("picture2")){
                                    picture2 = x.getString("picture2");
                                } else {
                                    picture2 = "";
                                }

                                if (x.has("picture3")){
                                    picture3 = x.getString("picture3");
                                } else {
                                    picture3 = "";
                                }

                                if (x.has("picture4")){
                                    picture4 = x.getString("picture4");
                                } else {
                                    picture4 = "";
                                }

                                if (x.has("email")){
                                    email = x.getString("email");
                                } else {
                                    email = "";
                                }

                                if (x.has("birthday")){
                                    birthday = x.getString("birthday");
                                } else {
                                    birthday = "";
                                }

                                if (x.has("startDate")){
                                    startDate = x.getString("startDate");
                                } else {
                                    startDate = "";
                                }

                                if (x.has("endDate")){
                                    endDate = x.getString("endDate");
                                } else {
                                    endDate = "";
                                }

                                if (x.has("startDateSearch")){
                                    startDateSearch = x.getString("startDateSearch");
                                } else {
                                    startDateSearch = "";
                                }

                                if (x.has("endDateSearch")){
                                    endDateSearch = x.getString("endDateSearch");
                                } else {
                                    endDateSearch = "";
                                }

                                if (x.has("location")){
                                    location = x.getString("location");
                                } else {
                                    location = "";
                                }

                                if (x.has("search")){
                                    search = x.getString("search");
                                } else {
                                    search = "";
                                }

                                if (x.has("androidID")){
                                    androidID = x.getString("androidID");
                                } else {
                                    androidID = "";
                                }

                                if (x.has("iosID")){
                                    iosID = x.getString("iosID");
                                } else {
                                    iosID = "";
                                }

                                if (x.has("vip")){
                                    vip = x.getString("vip");
                                } else {
                                    vip = "1";
                                }

                                if (x.has("lat")){
                                    latitude = x.getString("lat");
                                } else {
                                    latitude = "";
                                }

                                if (x.has("payableAndroid")){
                                    payableAndroid = x.getString("payableAndroid");
                                } else {
                                    payableAndroid = "";
                                }

                                if (x.has("paytimeAndroid")){
                                    paytimeAndroid = x.getInt("paytimeAndroid");
                                } else {
                                    paytimeAndroid = 0;
                                }

                                if (x.has("education")){
                                    education = x.getString("education");
                                } else {
                                    education = "";
                                }

                                if (x.has("work")){
                                    work = x.getString("work");
                                } else {
                                    work = "";
                                }

                                if (x.has("hobbies")){
                                    hobbies = x.getString("hobbies");
                                } else {
                                    hobbies = "";
                                }

                                if (x.has("online")){
                                    online = x.getString("online");
                                } else {
                                    online = "";
                                }

                                if (x.has("gender")){
                                    gender = x.getString("gender");
                                } else {
                                    gender = "";
                                }

                                isMale = gender.equals("male");

                                if (x.has("locationUrl")){
                                    locationUrl = x.getString("locationUrl");
                                } else {
                                    locationUrl = "";
                                }

                                if (x.has("block")){
                                    JSONArray arr = x.getJSONArray("block");
                                    for (int i = 0; i < arr.length(); i++){
                                        block.add(arr.getString(i));
                                    }
                                }

                                People me = new People(_id, about, first_name, picture, picture1, picture2, picture3, picture4, email, birthday, education, work, hobbies, location, androidID, iosID, vip, latitude, search, startDate, endDate, startDateSearch, endDateSearch, block, online, isMale, payableAndroid, paytimeAndroid, context);
                                Log.d("Response", response.toString());
                                me.setUrl(locationUrl);
                                // optString returns an empty string for an absent key, which gives
                                // the same result as the has and getString default used in
                                // makeRequest.
                                me.setLanguage(x.optString("language"));

                                Me MyObject = new Me(me,context);
                                MyObject.saveUrl(locationUrl);
                                MyObject.saveMe();

                                Intent myIntent = new Intent(context, HomeActivity.class);
                                // The extra is stored as the String "5", not an int, so a receiver
                                // has to read it with getStringExtra to get it back.
                                myIntent.putExtra("position","5");
                                context.startActivity(myIntent);

                            } catch (Exception e) {
                                // As in makeRequest, failures are only printed and HomeActivity is
                                // not opened.
                                e.printStackTrace();
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Stops the one-shot queue on any failure; no save and no navigation follow.
                requestQueue.stop();
                error.printStackTrace();
            }
        }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                // The token is loaded at send time, in the same way as in makeRequest.
                headers.put("Authorization", new Me(context).loadToken());
                return headers;
            }
        };

        // Queues and starts the request; results arrive only through the listeners above.
        requestQueue.add(req);
    }

    /**
     * Wraps Toast creation in runOnUiThread, so a caller on a background thread still shows the
     * message on the UI thread. Each call shows one Toast with the long duration.
     */
    private void makeToast(String toastText) {
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, toastText, Toast.LENGTH_LONG).show();
            }
        });
    }


}
