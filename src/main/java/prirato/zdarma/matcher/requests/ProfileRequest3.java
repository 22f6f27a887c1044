/*
 * Fetches one user record from the backend by id, turns it into a People object, stores it through
 * Me, and then opens a screen. Each public method builds its own Volley queue and sends one
 * authorized GET. On success it reads the "data" object field by field, substituting defaults for
 * absent keys, then saves the location URL and the profile before starting an activity. The two
 * methods differ only in which activity they start and whether an extra is attached. The Activity
 * given to the constructor serves as the Volley context, the Intent source, the context for People
 * and Me, and the thread for toasts, and it is held until the callbacks run.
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

import prirato.zdarma.matcher.R;
import prirato.zdarma.matcher.activities.HomeActivity;
import prirato.zdarma.matcher.activities.ProfileActivityDetail;
import prirato.zdarma.matcher.models.People;
import prirato.zdarma.matcher.utils.Me;

public class ProfileRequest3 {

    /**
     * Used for the queue, for both Intents, for toasts and for every Me and People created here;
     * the callbacks capture it, so it stays referenced until the response arrives.
     */
    private Activity context;
    /**
     * Appended verbatim to the query string of both GET URLs.
     */
    private String id;

    /**
     * Nothing is sent until one of the make methods is called; calling both, or one twice, on the
     * same instance is possible because each call creates its own queue.
     */
    public ProfileRequest3(Activity context, String id) {
        this.context = context;
        this.id = id;
    }

    /**
     * Loads the user, saves it and opens HomeActivity with the "position" extra set to the string
     * "5". A failed request shows the error toast and an unparseable body only prints the error;
     * either way the user stays on the current screen.
     */
    public void makeRequest() {
        // Volley.newRequestQueue creates and starts a fresh queue on every call; it carries only
        // this one request and is stopped in whichever listener runs.
        RequestQueue queue = Volley.newRequestQueue(context);
        String url = "https://dating-backend.example/api/user/me?_id=" + id;
        // A null body makes this a plain GET; the first listener handles a successful JSON
        // response and the error listener handles network and HTTP failures.
        final JsonObjectRequest getRequest = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>()
                {
                    @Override
                    public void onResponse(JSONObject response) {
                        // The queue is stopped before parsing, so its worker threads are shut down
                        // even if an exception is thrown below.
                        queue.stop();
                        // A response without a "data" key is ignored: there is no toast, no save
                        // and no navigation.
                        if (response.has("data")) {
                            try {
                                JSONObject obj = response.getJSONObject("data");
                                // _id is the only required field; getString throws when it is
                                // absent, which jumps to the catch and skips both the save and the
                                // navigation.
                                String _id = obj.getString("_id");
                                String about;
                                // Each optional string below follows the same rule: the value if
                                // the key exists, otherwise an empty string.
                                if (obj.has("about")) about = obj.getString("about");
                                else about = "";
                                String first_name;
                                if (obj.has("first_name")) first_name = obj.getString("first_name");
                                else first_name = "";
                                String picture;
                                if (obj.has("picture")) picture = obj.getString("picture");
                                else picture = "";
                                String picture1;
                                if (obj.has("picture1")) picture1 = obj.getString("picture1");
                                else picture1 = "";
                                String picture2;
                                if (obj.has("picture2")) picture2 = obj.getString("picture2");
                                else picture2 = "";
                                String picture3;
                                if (obj.has("picture3")) picture3 = obj.getString("picture3");
                                else picture3 = "";
                                String picture4;
                                if (obj.has("picture4")) picture4 = obj.getString("picture4");
                                else picture4 = "";
                                String email;
                                if (obj.has("email")) email = obj.getString("email");
                                else email = "";
                                String birthday;
                                if (obj.has("birthday")) birthday = obj.getString("birthday");
                                else birthday = "";
                                String startDate;
                                if (obj.has("startDate")) startDate = obj.getString("startDate");
                                else startDate = "";
                                String endDate;
                                if (obj.has("endDate")) endDate = obj.getString("endDate");
                                else endDate = "";
                                String startDateSearch;
                                if (obj.has("startDateSearch")) startDateSearch = obj.getString("startDateSearch");
                                else startDateSearch = "";
                                String endDateSearch;
                                if (obj.has("endDateSearch")) endDateSearch = obj.getString("endDateSearch");
                                else endDateSearch = "";
                                String location;
                                if (obj.has("location")) location = obj.getString("location");
                                else location = "";
                                String search;
                                if (obj.has("search")) search = obj.getString("search");
                                else search = "";
                                String androidID;
                                if (obj.has("androidID")) androidID = obj.getString("androidID");
                                else androidID = "";
                                String iosID;
                                if (obj.has("iosID")) iosID = obj.getString("iosID");
                                else iosID = "";
                                String vip;
                                // Unlike the other strings, vip falls back to "1" rather than
                                // empty when the key is absent.
                                if (obj.has("vip")) vip = obj.getString("vip");
                                else vip = "1";
                                String latitude;
                                // The server key is "lat", and its value becomes the latitude
                                // argument.
                                if (obj.has("lat")) latitude = obj.getString("lat");
                                else latitude = "";
                                String payableAndroid;
                                if (obj.has("payableAndroid")) payableAndroid = obj.getString("payableAndroid");
                                else payableAndroid = "";
                                int paytimeAndroid;
                                // Read with getInt and defaulting to 0; a value that cannot be
                                // read as an int throws and aborts the whole save.
                                if (obj.has("paytimeAndroid")) paytimeAndroid = obj.getInt("paytimeAndroid");
                                else paytimeAndroid = 0;
                                String education;
                                if (obj.has("education")) education = obj.getString("education");
                                else education = "";
                                String work;
                                if (obj.has("work")) work = obj.getString("work");
                                else work = "";
                                String hobbies;
                                if (obj.has("hobbies")) hobbies = obj.getString("hobbies");
                                else hobbies = "";
                                String online;
                                if (obj.has("online")) online = obj.getString("online");
                                else online = "";
                                String gender;
                                if (obj.has("gender")) gender = obj.getString("gender");
                                else gender = "";
                                // Only the exact lowercase string "male" gives true; "Male",
                                // "female" or a missing key (empty string) all give false.
                                Boolean boolGender = gender.equals("male");
                                // This local holds locationUrl and shadows the request URL
                                // declared in the enclosing method; it is handed to both People
                                // and Me below.
                                String url;
                                if (obj.has("locationUrl")) url = obj.getString("locationUrl");
                                else url = "";

                                // The list starts empty, so a missing key yields an empty list
                                // rather than null; the array elements are added in their original
                                // order.
                                List<String> block = new ArrayList<>();
                                if (obj.has("block")) {
                                    JSONArray jsArray = obj.getJSONArray("block");
                                    for (int i = 0; i < jsArray.length(); i++) {
                                        block.add(jsArray.getString(i));
                                    }
                                }
                                // The constructor takes the values in a different order than they
                                // were read: education, work and hobbies come right after
                                // birthday, and latitude comes before search, so any new field
                                // must be placed by position.
                                People people = new People(_id, about, first_name, picture, picture1, picture2, picture3, picture4, email, birthday, education, work, hobbies,
                                        location, androidID, iosID, vip, latitude, search, startDate, endDate, startDateSearch, endDateSearch, block, online, boolGender,
                                        payableAndroid, paytimeAndroid, context);
                                // Logs the full raw response under the tag "Response", including
                                // every field read above.
                                Log.d("Response", response.toString());
                                people.setUrl(url);
                                // The URL is written separately from the profile, and both writes
                                // finish before the next screen is launched.
                                Me me = new Me(people,context);
                                me.saveUrl(url);
                                me.saveMe();

                                // Reached only when every read above succeeded; any exception
                                // skips the navigation.
                                Intent myIntent = new Intent(context, HomeActivity.class);
                                // The extra is the String "5", not an int, so the receiving
                                // activity must read it as a string extra.
                                myIntent.putExtra("position", "5");
                                context.startActivity(myIntent);

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Stopped here as well, so a failed request also shuts the queue down.
                queue.stop();
                // Network and HTTP errors are printed and shown as the error toast. No screen is
                // opened.
                error.printStackTrace();
                makeToast(context.getString(R.string.error));
            }
        }) {
            // Volley asks for headers when it sends the request, so the token is loaded from Me at
            // that moment. The Authorization value is exactly what loadToken returns.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", new Me(context).loadToken());
                return headers;
            }
        };
        // Returns at once; results arrive later through the listeners above.
        queue.add(getRequest);
    }

    /**
     * Same fetch, parse and save as makeRequest, but afterwards opens ProfileActivityDetail with
     * no extras. The same handling applies to a missing "data" key, a missing _id or a request
     * error.
     */
    public void makeAfterEditRequest() {
        // The queue follows the same rule as in makeRequest: it is created per call and stopped in
        // either callback.
        RequestQueue queue = Volley.newRequestQueue(context);
        String url = "https://dating-backend.example/api/user/me?_id=" + id;
        final JsonObjectRequest getRequest = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>()
                {
                    @Override
                    public void onResponse(JSONObject response) {
                        queue.stop();
                        // As in makeRequest, a body without "data" does nothing at all.
                        if (response.has("data")) {
                            try {
                                JSONObject obj = response.getJSONObject("data");
                                String _id = obj.getString("_id");
                                String about;
                                if (obj.has("about")) about = obj.getString("about");
                                else about = "";
                                String first_name;
                                if (obj.has("first_name")) first_name = obj.getString("first_name");
                                else first_name = "";
                                String picture;
                                if (obj.has("picture")) picture = obj.getString("picture");
                                else picture = "";
                                String picture1;
                                if (obj.has("picture1")) picture1 = obj.getString("picture1");
                                else picture1 = "";
                                String picture2;
                                if (obj.has("picture2")) picture2 = obj.getString("picture2");
                                else picture2 = "";
                                String picture3;
                                if (obj.has("picture3")) picture3 = obj.getString("picture3");
                                else picture3 = "";
                                String picture4;
                                if (obj.has("picture4")) picture4 = obj.getString("picture4");
                                else picture4 = "";
                                String email;
                                if (obj.has("email")) email = obj.getString("email");
                                else email = "";
                                String birthday;
                                if (obj.has("birthday")) birthday = obj.getString("birthday");
                                else birthday = "";
                                String startDate;
                                if (obj.has("startDate")) startDate = obj.getString("startDate");
                                else startDate = "";
                                String endDate;
                                if (obj.has("endDate")) endDate = obj.getString("endDate");
                                else endDate = "";
                                String startDateSearch;
                                if (obj.has("startDateSearch")) startDateSearch = obj.getString("startDateSearch");
                                else startDateSearch = "";
                                String endDateSearch;
                                if (obj.has("endDateSearch")) endDateSearch = obj.getString("endDateSearch");
                                else endDateSearch = "";
                                String location;
                                if (obj.has("location")) location = obj.getString("location");
                                else location = "";
                                String search;
                                if (obj.has("search")) search = obj.getString("search");
                                else search = "";
                                String androidID;
                                if (obj.has("androidID")) androidID = obj.getString("androidID");
                                else androidID = "";
                                String iosID;
                                if (obj.has("iosID")) iosID = obj.getString("iosID");
                                else iosID = "";
                                String vip;
                                if (obj.has("vip")) vip = obj.getString("vip");
                                else vip = "1";
                                String latitude;
                                if (obj.has("lat")) latitude = obj.getString("lat");
                                else latitude = "";
                                String payableAndroid;
                                if (obj.has("payableAndroid")) payableAndroid = obj.getString("payableAndroid");
                                else payableAndroid = "";
                                int paytimeAndroid;
                                if (obj.has("paytimeAndroid")) paytimeAndroid = obj.getInt("paytimeAndroid");
                                else paytimeAndroid = 0;
                                String education;
                                if (obj.has("education")) education = obj.getString("education");
                                else education = "";
                                String work;
                                if (obj.has("work")) work = obj.getString("work");
                                else work = "";
                                String hobbies;
                                if (obj.has("hobbies")) hobbies = obj.getString("hobbies");
                                else hobbies = "";
                                String online;
                                if (obj.has("online")) online = obj.getString("online");
                                else online = "";
                                String gender;
                                if (obj.has("gender")) gender = obj.getString("gender");
                                else gender = "";
                                Boolean boolGender = gender.equals("male");
                                String url;
                                // This local again shadows the request URL and carries locationUrl
                                // into People and Me.
                                if (obj.has("locationUrl")) url = obj.getString("locationUrl");
                                else url = "";

                                List<String> block = new ArrayList<>();
                                if (obj.has("block")) {
                                    JSONArray jsArray = obj.getJSONArray("block");
                                    for (int i = 0; i < jsArray.length(); i++) {
                                        block.add(jsArray.getString(i));
                                    }
                                }
                                People people = new People(_id, about, first_name, picture, picture1, picture2, picture3, picture4, email, birthday, education, work, hobbies,
                                        location, androidID, iosID, vip, latitude, search, startDate, endDate, startDateSearch, endDateSearch, block, online, boolGender,
                                        payableAndroid, paytimeAndroid, context);
                                Log.d("Response", response.toString());
                                people.setUrl(url);
                                Me me = new Me(people,context);
                                me.saveUrl(url);
                                // The profile is saved before ProfileActivityDetail starts, so
                                // that screen opens after the stored data has been updated.
                                me.saveMe();

                                // Only this target differs from makeRequest; no position extra is
                                // attached.
                                Intent myIntent = new Intent(context, ProfileActivityDetail.class);
                                context.startActivity(myIntent);

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                queue.stop();
                error.printStackTrace();
                makeToast(context.getString(R.string.error));
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", new Me(context).loadToken());
                return headers;
            }
        };
        queue.add(getRequest);
    }

    /**
     * Posts the toast to the UI thread so callers on any thread can use it; every message is shown
     * for LENGTH_LONG.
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
