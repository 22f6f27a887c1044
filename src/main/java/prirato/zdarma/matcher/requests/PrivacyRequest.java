/*
 * Fetches a user's profile as JSON from a remote API by id, turns the "data" object into a People
 * instance, saves it through Me, and then opens HomeActivity. The two public methods run the same
 * pipeline. They differ in endpoint, in whether "language" is read, and in whether a "position"
 * extra is put on the intent. Each call builds its own Volley queue, and both the success and
 * error listeners stop it. The Authorization header is read from Me's stored token when Volley
 * sends the request. Optional keys fall back to defaults, while a missing "_id" or a mistyped
 * value aborts the whole parse inside a catch that only prints the stack trace.
 */
package prirato.zdarma.matcher.requests;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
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
 * Each instance is bound to one Activity and one user id; either method may be called, and every
 * call sends its own request on a fresh queue.
 */
public class PrivacyRequest {

    /**
     * The Activity serves as the Volley context, the source of the stored token, the context
     * handed to People and Me, the launcher of HomeActivity and the thread target for toasts.
     */
    private Activity context;
    /**
     * Concatenated into the query string as it stands; a null id becomes the text "null" in the
     * URL.
     */
    private String id;

    /**
     * Only stores the two references; nothing is validated and no request is sent until a make
     * method is called.
     */
    public PrivacyRequest(Activity context, String id) {
        this.context = context;
        this.id = id;

    }

    /**
     * Sends an authenticated GET for the privacy endpoint. On a response with "data" it parses the
     * profile, saves it, sets its language and location URL, and starts HomeActivity with no
     * extras. The method itself returns as soon as the request is queued.
     */
    public void makeRequest() {

        // A new queue per call; the listeners below stop it once the single response or error
        // arrives, so each queue carries only this request.
        RequestQueue queue = Volley.newRequestQueue(context);

        // The id goes in as the "_id" query parameter of a GET; the null third argument below
        // means no request body is sent.
        String url = "https://dating-api.example/api/user/user/privacy" + "?_id=" + this.id;
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest
                (com.android.volley.Request.Method.GET, url, null, new Response.Listener<JSONObject>() {

                    // These listener fields hold the parsed values between the parse steps and the
                    // People constructor; they are reassigned on each response rather than carried
                    // over.
                    String _id, about, first_name, picture, picture1, picture2, picture3, picture4;
                    String email, birthday, startDate, endDate, startDateSearch, endDateSearch, location, search, androidID;


                    String iosID, vip, latitude, payableAndroid, education, work, hobbies;
                    String language, online, gender, locationUrl;
                    int paytimeAndroid;
                    boolean isMale;

                    List<String> block;

                    @Override
                    public void onResponse(JSONObject response) {
                        // Stopping first releases the queue's dispatchers whether or not the parse
                        // below succeeds.
                        queue.stop();

                        // A response without "data" is dropped silently: nothing is saved, logged
                        // or launched.
                        if (response.has("data")) {

                            try {


                                JSONObject jsonObject = response.getJSONObject("data");

                                // The only key without a default; getString throws JSONException
                                // when "_id" is absent, the catch below swallows it, and the
                                // profile is neither saved nor shown.
                                _id = jsonObject.getString("_id");


                                // Each optional text key follows the same pattern: read it when
                                // present, otherwise store an empty string, so the People
                                // constructor never receives a null for these.
                                if (jsonObject.has("about")) {
                                    about = jsonObject.getString("about");
                                } else {
                                    about = "";
                                }


                                if (jsonObject.has("first_name")) {
                                    first_name = jsonObject.getString("first_name");
                                } else {
                                    first_name = "";
                                }

                                if (jsonObject.has("picture")) {
                                    picture = jsonObject.getString("picture");
                                } else {
                                    picture = "";
                                }

                                if (jsonObject.has("picture1")) {
                                    picture1 = jsonObject.getString("picture1");
                                } else {
                                    picture1 = "";
                                }

                                if (jsonObject.has("picture2")) {
                                    picture2 = jsonObject.getString("picture2");
                                } else {
                                    picture2 = "";
                                }

                                if (jsonObject.has("picture3")) {
                                    picture3 = jsonObject.getString("picture3");
                                } else {
                                    picture3 = "";
                                }

                                if (jsonObject.has("picture4")) {
                                    picture4 = jsonObject.getString("picture4");
                                } else {
                                    picture4 = "";
                                }

                                if (jsonObject.has("email")) {
                                    email = jsonObject.getString("email");
                                } else {
                                    email = "";
                                }

                                if (jsonObject.has("birthday")) {
                                    birthday = jsonObject.getString("birthday");
                                } else {
                                    birthday = "";
                                }

                                if (jsonObject.has("startDate")) {
                                    startDate = jsonObject.getString("startDate");
                                } else {
                                    startDate = "";
                                }

                                if (jsonObject.has("endDate")) {
                                    endDate = jsonObject.getString("endDate");
                                } else {
                                    endDate = "";
                                }

                                if (jsonObject.has("startDateSearch")) {
                                    startDateSearch = jsonObject.getString("startDateSearch");
                                } else {
                                    startDateSearch = "";
                                }

                                if (jsonObject.has("endDateSearch")) {
                                    endDateSearch = jsonObject.getString("endDateSearch");
                                } else {
                                    endDateSearch = "";
                                }

                                if (jsonObject.has("location")) {
                                    location = jsonObject.getString("location");
                                } else {
                                    location = "";
                                }

                                if (jsonObject.has("search")) {
                                    search = jsonObject.getString("search");
                                } else {
                                    search = "";
                                }

                                if (jsonObject.has("androidID")) {
                                    androidID = jsonObject.getString("androidID");
                                } else {
                                    androidID = "";
                                }

                                if (jsonObject.has("iosID")) {
                                    iosID = jsonObject.getString("iosID");
                                } else {
                                    iosID = "";
                                }

                                if (jsonObject.has("vip")) {
                                    vip = jsonObject.getString("vip");
                                } else {
                                    // Unlike the other text keys, a missing "vip" defaults to "1"
                                    // rather than an empty string.
                                    vip = "1";
                                }

                                // The JSON key is "lat" while the local name is latitude; changing
                                // either side alone would leave latitude empty.
                                if (jsonObject.has("lat")) {
                                    latitude = jsonObject.getString("lat");
                                } else {
                                    latitude = "";
                                }

                                if (jsonObject.has("payableAndroid")) {
                                    payableAndroid = jsonObject.getString("payableAndroid");
                                } else {
                                    payableAndroid = "";
                                }

                                if (jsonObject.has("paytimeAndroid")) {
                                    // getInt throws if the value cannot be converted to an int,
                                    // which aborts the whole parse through the catch; an absent
                                    // key yields 0.
                                    paytimeAndroid = jsonObject.getInt("paytimeAndroid");
                                } else {
                                    paytimeAndroid = 0;
                                }

                                if (jsonObject.has("education")) {
                                    education = jsonObject.getString("education");
                                } else {
                                    education = "";
                                }


                                if (jsonObject.has("work")) {
                                    work = jsonObject.getString("work");
                                } else {
                                    work = "";
                                }

                                if (jsonObject.has("hobbies")) {
                                    hobbies = jsonObject.getString("hobbies");
                                } else {
                                    hobbies = "";
                                }

                                if (jsonObject.has("online")) {
                                    online = jsonObject.getString("online");
                                } else {
                                    online = "";
                                }

                                if (jsonObject.has("gender")) {
                                    gender = jsonObject.getString("gender");
                                } else {
                                    gender = "";
                                }

                                // Case-sensitive exact match: "male" gives true, while "Male",
                                // "female" or a missing gender (empty string) all give false.
                                isMale = gender.equals("male");

                                if (jsonObject.has("locationUrl")) {
                                    locationUrl = jsonObject.getString("locationUrl");
                                } else {
                                    locationUrl = "";
                                }

                                if (jsonObject.has("language")) {
                                    language = jsonObject.getString("language");
                                } else {
                                    language = "";
                                }

                                // Rebuilt on every response so it is never null; a missing "block"
                                // key leaves it empty, and a "block" value that is not an array
                                // throws from getJSONArray.
                                block = new ArrayList<>();
                                if (jsonObject.has("block")) {
                                    JSONArray arr = jsonObject.getJSONArray("block");

                                    // Copies the entries in array order as strings; for example
                                    // ["a","b"] yields the list [a, b].
                                    for (int i = 0; i < arr.length(); i++) {
                                        block.add(arr.getString(i));
                                    }
                                }

                                // The argument order differs from the parse order: education, work
                                // and hobbies come before location. Most of these parameters are
                                // Strings, so a swapped pair would still compile; any edit here
                                // must follow the People constructor's parameter order.
                                People people = new People(_id, about, first_name, picture, picture1, picture2, picture3, picture4, email, birthday, education, work, hobbies, location,
                                        androidID, iosID, vip, latitude, search, startDate, endDate, startDateSearch, endDateSearch, block, online, isMale, payableAndroid, paytimeAndroid, context);
                                // Logged only after People is built, so a response that fails to
                                // parse never reaches this log line.
                                Log.d("Response", response.toString());

                                // Location URL and language are passed through setters, not the
                                // constructor, so they are applied after construction and before
                                // the object is saved.
                                people.setUrl(locationUrl);
                                people.setLanguage(language);
                                // Me wraps the finished People; the location URL is stored
                                // separately and then the profile itself, both before the next
                                // screen is launched.
                                Me me = new Me(people, context);
                                me.saveUrl(locationUrl);
                                me.saveMe();
                                Intent intent = new Intent(context, HomeActivity.class);
                                // Starts HomeActivity on top of the current Activity without
                                // finishing it.
                                context.startActivity(intent);

                            } catch (Exception e) {
                                // Catches everything thrown from parsing, construction, saving or
                                // launching; the user sees nothing and the screen stays where it
                                // was.
                                e.printStackTrace();

                            }

                        }


                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The error path only stops the queue and prints; there is no retry and no message
                // to the user.
                queue.stop();
                error.printStackTrace();

            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                HashMap<String, String> headers = new HashMap<>();

                // The stored token is used as the whole header value; no scheme prefix is added
                // here.
                headers.put("Authorization", new Me(context).loadToken());

                return headers;
            }
        };
        queue.add(jsonObjectRequest);
    }

    /**
     * Same pipeline as makeRequest, with three differences: it uses the "me" endpoint, it neither
     * reads nor sets "language", and it opens HomeActivity with a "position" extra.
     */
    public void makeAfterEditRequest() {

        // As in makeRequest, this queue exists only for this request and is stopped by whichever
        // listener runs.
        RequestQueue queue = Volley.newRequestQueue(context);

        // Same "_id" query parameter as the privacy request, but a different path.
        String url = "https://dating-api.example/api/user/me" + "?_id=" + this.id;
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest
                (com.android.volley.Request.Method.GET, url, null, new Response.Listener<JSONObject>() {

                    // Listener state mirrors makeRequest's, except that there is no language
                    // field.
                    String _id, about, first_name, picture, picture1, picture2, picture3, picture4;
                    String email, birthday, startDate, endDate, startDateSearch, endDateSearch, location, search, androidID;


                    String iosID, vip, latitude, payableAndroid, education, work, hobbies;
                    String online, gender, locationUrl;
                    int paytimeAndroid;
                    boolean isMale;

                    List<String> block;

                    @Override
                    public void onResponse(JSONObject response) {
                        // Stopped before parsing, so a parse failure still releases the queue.
                        queue.stop();

                        // Without "data" nothing is saved and no navigation happens.
                        if (response.has("data")) {

                            try {


                                JSONObject jsonObject = response.getJSONObject("data");

                                // Required here too: a missing "_id" throws and skips saving and
                                // navigation.
                                _id = jsonObject.getString("_id");


                                if (jsonObject.has("about")) {
                                    about = jsonObject.getString("about");
                                } else {
                                    about = "";
                                }


                                if (jsonObject.has("first_name")) {
                                    first_name = jsonObject.getString("first_name");
                                } else {
                                    first_name = "";
                                }

                                if (jsonObject.has("picture")) {
                                    picture = jsonObject.getString("picture");
                                } else {
                                    picture = "";
                                }

                                if (jsonObject.has("picture1")) {
                                    picture1 = jsonObject.getString("picture1");
                                } else {
                                    picture1 = "";
                                }

                                if (jsonObject.has("picture2")) {
                                    picture2 = jsonObject.getString("picture2");
                                } else {
                                    picture2 = "";
                                }

                                if (jsonObject.has("picture3")) {
                                    picture3 = jsonObject.getString("picture3");
                                } else {
                                    picture3 = "";
                                }

                                if (jsonObject.has("picture4")) {
                                    picture4 = jsonObject.getString("picture4");
                                } else {
                                    picture4 = "";
                                }

                                if (jsonObject.has("email")) {
                                    email = jsonObject.getString("email");
                                } else {
                                    email = "";
                                }

                                if (jsonObject.has("birthday")) {
                                    birthday = jsonObject.getString("birthday");
                                } else {
                                    birthday = "";
                                }

                                if (jsonObject.has("startDate")) {
                                    startDate = jsonObject.getString("startDate");
                                } else {
                                    startDate = "";
                                }

                                if (jsonObject.has("endDate")) {
                                    endDate = jsonObject.getString("endDate");
                                } else {
                                    endDate = "";
                                }

                                if (jsonObject.has("startDateSearch")) {
                                    startDateSearch = jsonObject.getString("startDateSearch");
                                } else {
                                    startDateSearch = "";
                                }

                                if (jsonObject.has("endDateSearch")) {
                                    endDateSearch = jsonObject.getString("endDateSearch");
                                } else {
                                    endDateSearch = "";
                                }

                                if (jsonObject.has("location")) {
                                    location = jsonObject.getString("location");
                                } else {
                                    location = "";
                                }

                                if (jsonObject.has("search")) {
                                    search = jsonObject.getString("search");
                                } else {
                                    search = "";
                                }

                                if (jsonObject.has("androidID")) {
                                    androidID = jsonObject.getString("androidID");
                                } else {
                                    androidID = "";
                                }

                                if (jsonObject.has("iosID")) {
                                    iosID = jsonObject.getString("iosID");
                                } else {
                                    iosID = "";
                                }

                                if (jsonObject.has("vip")) {
                                    vip = jsonObject.getString("vip");
                                } else {
                                    // Same default as in makeRequest: an absent "vip" becomes "1".
                                    vip = "1";
                                }

                                // The JSON key is again "lat".
                                if (jsonObject.has("lat")) {
                                    latitude = jsonObject.getString("lat");
                                } else {
                                    latitude = "";
                                }

                                if (jsonObject.has("payableAndroid")) {
                                    payableAndroid = jsonObject.getString("payableAndroid");
                                } else {
                                    payableAndroid = "";
                                }

                                if (jsonObject.has("paytimeAndroid")) {
                                    // A value that is not convertible to int throws and abandons
                                    // the whole parse; absent gives 0.
                                    paytimeAndroid = jsonObject.getInt("paytimeAndroid");
                                } else {
                                    paytimeAndroid = 0;
                                }

                                if (jsonObject.has("education")) {
                                    education = jsonObject.getString("education");
                                } else {
                                    education = "";
                                }


                                if (jsonObject.has("work")) {
                                    work = jsonObject.getString("work");
                                } else {
                                    work = "";
                                }

                                if (jsonObject.has("hobbies")) {
                                    hobbies = jsonObject.getString("hobbies");
                                } else {
                                    hobbies = "";
                                }

                                if (jsonObject.has("online")) {
                                    online = jsonObject.getString("online");
                                } else {
                                    online = "";
                                }

                                if (jsonObject.has("gender")) {
                                    gender = jsonObject.getString("gender");
                                } else {
                                    gender = "";
                                }

                                // Only the exact lowercase "male" sets isMale to true.
                                isMale = gender.equals("male");

                                if (jsonObject.has("locationUrl")) {
                                    locationUrl = jsonObject.getString("locationUrl");
                                } else {
                                    locationUrl = "";
                                }

                                // Never null: an absent "block" leaves an empty list.
                                block = new ArrayList<>();
                                if (jsonObject.has("block")) {
                                    JSONArray arr = jsonObject.getJSONArray("block");

                                    for (int i = 0; i < arr.length(); i++) {
                                        block.add(arr.getString(i));
                                    }
                                }

                                // Same parameter order as in makeRequest; it must follow the
                                // People constructor, and the String parameters will not catch a
                                // swap at compile time.
                                People people = new People(_id, about, first_name, picture, picture1, picture2, picture3, picture4, email, birthday, education, work, hobbies, location,
                                        androidID, iosID, vip, latitude, search, startDate, endDate, startDateSearch, endDateSearch, block, online, isMale, payableAndroid, paytimeAndroid, context);
                                Log.d("Response", response.toString());

                                // Only the location URL is set; this People carries no language
                                // value from the response.
                                people.setUrl(locationUrl);
                                Me me = new Me(people, context);
                                me.saveUrl(locationUrl);
                                // Saved before the intent below is created and started.
                                me.saveMe();
                                Intent myIntent = new Intent(context, HomeActivity.class);
                                // The extra is the String "5", not an int, so a receiver must read
                                // it with getStringExtra; getIntExtra would return its default.
                                myIntent.putExtra("position", "5");
                                context.startActivity(myIntent);

                            } catch (Exception e) {
                                // Any failure ends the flow here with only a printed stack trace.
                                e.printStackTrace();

                            }

                        }


                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // No retry or user feedback on error; the queue is stopped and the error printed.
                queue.stop();
                error.printStackTrace();

            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                HashMap<String, String> headers = new HashMap<>();

                headers.put("Authorization", new Me(context).loadToken());

                return headers;
            }
        };
        queue.add(jsonObjectRequest);
    }

    /**
     * Posts the toast through runOnUiThread so it can be called from any thread; a Toast must be
     * shown on the UI thread. It uses the long duration.
     */
    private void makeToast(final String s) {
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, s, Toast.LENGTH_LONG).show();
            }
        });
    }
}
