/*
 * Fetches the signed-in user's profile from the backend by id with an authorized GET, turns the
 * reply's "data" object into a People model, persists it through Me and then opens HomeActivity.
 * Two entry points, makeRequest and makeAfterEditRequest, build the same request and parse the
 * reply the same way. They differ only in that the second adds a "position" extra of "0" to the
 * launch intent. Both rely on the Activity given to the constructor for the queue, string
 * resources, toasts and navigation. Network errors and parse errors end in an error toast, while a
 * reply without "data" is dropped with no feedback.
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
import prirato.zdarma.matcher.models.People;
import prirato.zdarma.matcher.utils.Me;

public class ProfileRequest2 {

    /**
     * Appended to the query string as the _id parameter exactly as given, with no encoding, so
     * callers must pass a value that is already valid inside a URL.
     */
    private String id;
    /**
     * Held as an Activity rather than a plain Context because makeToast needs runOnUiThread and
     * the success path starts HomeActivity from it without adding a new-task flag.
     */
    private Activity context;

    /**
     * Only stores the arguments; nothing is sent until makeRequest or makeAfterEditRequest is
     * called, and each call builds a fresh request from these two fields.
     */
    public ProfileRequest2(Activity context, String id) {
        this.id = id;
        this.context = context;
    }

    /**
     * Sends the GET asynchronously and returns at once; parsing, saving and navigation all happen
     * later in the listener, so callers cannot rely on the profile being saved when this returns.
     */
    public void makeRequest() {
        // A new queue is created on every call rather than shared between calls, and stopped
        // once the reply is in.
        RequestQueue queue = Volley.newRequestQueue(context);
        String url = "https://backend.example/api/user/me?_id=" + id;
        // A null body makes this a plain GET; Volley parses the reply as a JSON object and hands
        // it to the listener on the main thread, or calls the error listener if the body is not
        // valid JSON.
        JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET,
                url,
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Stopping first means the per-call queue is shut down whether the parsing
                        // below succeeds, throws, or finds no "data".
                        queue.stop();
                        // If the key is missing, nothing further happens: no toast, no save and no
                        // navigation, so the user stays on the current screen without feedback.
                        if (response.has("data")) {
                            try {
                                JSONObject obj = response.getJSONObject("data");
                                // Unlike every other field, _id is read without a has() check, so
                                // a reply lacking it throws here and ends in the error toast with
                                // nothing saved.
                                String _id = obj.getString("_id");
                                // Each optional field follows the same pattern: it is left as ""
                                // when the key is absent, otherwise read with getString, which
                                // turns a non-string value into its text form.
                                String about = "";
                                if (obj.has("about")) {
                                    about = obj.getString("about");
                                }
                                String first_name = "";
                                if (obj.has("first_name")) {
                                    first_name = obj.getString("first_name");
                                }
                                String picture = "";
                                if (obj.has("picture")) {
                                    picture = obj.getString("picture");
                                }
                                String picture1 = "";
                                if (obj.has("picture1")) {
                                    picture1 = obj.getString("picture1");
                                }
                                String picture2 = "";
                                if (obj.has("picture2")) {
                                    picture2 = obj.getString("picture2");
                                }
                                String picture3 = "";
                                if (obj.has("picture3")) {
                                    picture3 = obj.getString("picture3");
                                }
                                String picture4 = "";
                                if (obj.has("picture4")) {
                                    picture4 = obj.getString("picture4");
                                }
                                String email = "";
                                if (obj.has("email")) {
                                    email = obj.getString("email");
                                }
                                String birthday = "";
                                if (obj.has("birthday")) {
                                    birthday = obj.getString("birthday");
                                }
                                String startDate= "";
                                if (obj.has("startDate")) {
                                    startDate = obj.getString("startDate");
                                }
                                String endDate = "";
                                if (obj.has("endDate")) {
                                    endDate = obj.getString("endDate");
                                }
                                String startDateSearch= "";
                                if (obj.has("startDateSearch")) {
                                    startDateSearch = obj.getString("startDateSearch");
                                }
                                String endDateSearch = "";
                                if (obj.has("endDateSearch")) {
                                    endDateSearch = obj.getString("endDateSearch");
                                }
                                String location = "";
                                if (obj.has("location")) {
                                    location = obj.getString("location");
                                }
                                String search = "";
                                if (obj.has("search")) {
                                    search = obj.getString("search");
                                }
                                String androidID = "";
                                if (obj.has("androidID")) {
                                    androidID = obj.getString("androidID");
                                }
                                String iosID = "";
                                if (obj.has("iosID")) {
                                    iosID = obj.getString("iosID");
                                }
                                // The default here is "1" rather than "", so a profile whose reply
                                // has no vip key is stored with vip set to "1".
                                String vip = "1";
                                if (obj.has("vip")) {
                                    vip = obj.getString("vip");
                                }
                                // The value is read from the key "lat", not "latitude"; no
                                // longitude key is read anywhere in this parser.
                                String latitude = "";
                                if (obj.has("lat")) {
                                    latitude = obj.getString("lat");
                                }
                                String payableAndroid = "";
                                if (obj.has("payableAndroid")) {
                                    payableAndroid = obj.getString("payableAndroid");
                                }
                                // Read as an int, defaulting to 0 when absent; a present value
                                // that cannot be turned into a number throws and aborts the whole
                                // parse into the error toast.
                                int paytimeAndroid = 0;
                                if (obj.has("paytimeAndroid")) {
                                    paytimeAndroid = obj.getInt("paytimeAndroid");
                                }
                                String education = "";
                                if (obj.has("education")) {
                                    education = obj.getString("education");
                                }
                                String work = "";
                                if (obj.has("work")) {
                                    work = obj.getString("work");
                                }

                                String hobbies = "";
                                if (obj.has("hobbies")) {
                                    hobbies = obj.getString("hobbies");
                                }
                                String online = "";
                                if (obj.has("online")) {
                                    online = obj.getString("online");
                                }
                                String gender = "";
                                if (obj.has("gender")) {
                                    gender = obj.getString("gender");
                                }
                                // True only for the exact lowercase string "male"; "Male",
                                // "female", any other text or a missing key all give false.
                                Boolean isMale = gender.equals("male");
                                // This local shadows the request URL of the enclosing method and
                                // holds the "locationUrl" value instead; it is set on People and
                                // saved separately below.
                                String url = "";
                                if (obj.has("locationUrl")) {
                                    url = obj.getString("locationUrl");
                                }
                                // Block entries keep their array order; a missing key gives an
                                // empty list, while a "block" value that is not an array throws
                                // and fails the parse.
                                List<String> block = new ArrayList<>();
                                if (obj.has("block")) {
                                    JSONArray arr = obj.getJSONArray("block");
                                    for (int i = 0; i < arr.length(); i++) {
                                        block.add(arr.getString(i));
                                    }
                                }
                                // Arguments are positional and nearly all Strings, so the order
                                // must match the People constructor exactly; note that education,
                                // work and hobbies go before location here even though they were
                                // parsed after it, and a swap would compile silently.
                                People people = new People(_id, about, first_name, picture, picture1, picture2, picture3,
                                        picture4, email, birthday, education, work, hobbies, location, androidID,
                                        iosID, vip, latitude, search, startDate, endDate, startDateSearch,
                                        endDateSearch, block, online, isMale, payableAndroid, paytimeAndroid, context);
                                // Logs the full reply, including every profile field, under the
                                // tag "Response" before anything is saved.
                                Log.d("Response", response.toString());
                                // Set after construction because the People constructor takes no
                                // location URL argument.
                                people.setUrl(url);
                                // The URL is saved and then the whole profile is saved, both
                                // before navigation, so HomeActivity starts with the stored
                                // profile already in place.
                                Me me = new Me(people, context);
                                me.saveUrl(url);
                                me.saveMe();

                                // Started on top of the current Activity without finishing it and
                                // with no extras, unlike the intent built in makeAfterEditRequest.
                                Intent intent = new Intent(context, HomeActivity.class);
                                context.startActivity(intent);
                            } catch (Exception e) {
                                e.printStackTrace();
                                makeToast(context.getString(R.string.error));
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            // Reached for connection failures, timeouts, non-success HTTP statuses, bodies that
            // are not JSON and an AuthFailureError thrown from getHeaders.
            @Override
            public void onErrorResponse(VolleyError e) {
                // Stopped here as well, so a failed call does not leave its queue running.
                queue.stop();
                e.printStackTrace();
                makeToast(context.getString(R.string.error));
            }
        }) {
            // Volley calls this when the request is sent, not when it is built, so the token is
            // loaded from Me at send time; only the Authorization header is supplied.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String>  params = new HashMap<>();
                params.put("Authorization", new Me(context).loadToken());
                return params;
            }
        };
        // Adding the request starts processing on the new queue; exactly one of the two listeners
        // then runs and stops that queue.
        queue.add(req);
    }

    /**
     * Identical to makeRequest in request, headers and parsing, so any change to field handling
     * must be made in both; the only difference is the "position" extra on the intent that opens
     * HomeActivity.
     */
    public void makeAfterEditRequest() {
        RequestQueue queue = Volley.newRequestQueue(context);
        String url = "https://backend.example/api/user/me?_id=" + id;
        JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET,
                url,
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Same ordering as in makeRequest: the queue is stopped before parsing so
                        // it ends on every outcome.
                        queue.stop();
                        if (response.has("data")) {
                            try {
                                JSONObject obj = response.getJSONObject("data");
                                // Mandatory as in makeRequest; a missing _id throws into the catch
                                // below.
                                String _id = obj.getString("_id");
                                String about = "";
                                if (obj.has("about")) {
                                    about = obj.getString("about");
                                }
                                String first_name = "";
                                if (obj.has("first_name")) {
                                    first_name = obj.getString("first_name");
                                }
                                String picture = "";
                                if (obj.has("picture")) {
                                    picture = obj.getString("picture");
                                }
                                String picture1 = "";
                                if (obj.has("picture1")) {
                                    picture1 = obj.getString("picture1");
                                }
                                String picture2 = "";
                                if (obj.has("picture2")) {
                                    picture2 = obj.getString("picture2");
                                }
                                String picture3 = "";
                                if (obj.has("picture3")) {
                                    picture3 = obj.getString("picture3");
                                }
                                String picture4 = "";
                                if (obj.has("picture4")) {
                                    picture4 = obj.getString("picture4");
                                }
                                String email = "";
                                if (obj.has("email")) {
                                    email = obj.getString("email");
                                }
                                String birthday = "";
                                if (obj.has("birthday")) {
                                    birthday = obj.getString("birthday");
                                }
                                String startDate= "";
                                if (obj.has("startDate")) {
                                    startDate = obj.getString("startDate");
                                }
                                String endDate = "";
                                if (obj.has("endDate")) {
                                    endDate = obj.getString("endDate");
                                }
                                String startDateSearch= "";
                                if (obj.has("startDateSearch")) {
                                    startDateSearch = obj.getString("startDateSearch");
                                }
                                String endDateSearch = "";
                                if (obj.has("endDateSearch")) {
                                    endDateSearch = obj.getString("endDateSearch");
                                }
                                String location = "";
                                if (obj.has("location")) {
                                    location = obj.getString("location");
                                }
                                String search = "";
                                if (obj.has("search")) {
                                    search = obj.getString("search");
                                }
                                String androidID = "";
                                if (obj.has("androidID")) {
                                    androidID = obj.getString("androidID");
                                }
                                String iosID = "";
                                if (obj.has("iosID")) {
                                    iosID = obj.getString("iosID");
                                }
                                // Same "1" default as in makeRequest, which keeps the stored vip
                                // value consistent between the two entry points.
                                String vip = "1";
                                if (obj.has("vip")) {
                                    vip = obj.getString("vip");
                                }
                                String latitude = "";
                                if (obj.has("lat")) {
                                    latitude = obj.getString("lat");
                                }
                                String payableAndroid = "";
                                if (obj.has("payableAndroid")) {
                                    payableAndroid = obj.getString("payableAndroid");
                                }
                                int paytimeAndroid = 0;
                                if (obj.has("paytimeAndroid")) {
                                    paytimeAndroid = obj.getInt("paytimeAndroid");
                                }
                                String education = "";
                                if (obj.has("education")) {
                                    education = obj.getString("education");
                                }
                                String work = "";
                                if (obj.has("work")) {
                                    work = obj.getString("work");
                                }

                                String hobbies = "";
                                if (obj.has("hobbies")) {
                                    hobbies = obj.getString("hobbies");
                                }
                                String online = "";
                                if (obj.has("online")) {
                                    online = obj.getString("online");
                                }
                                String gender = "";
                                if (obj.has("gender")) {
                                    gender = obj.getString("gender");
                                }
                                // Same exact, case-sensitive match as in makeRequest.
                                Boolean isMale = gender.equals("male");
                                String url = "";
                                if (obj.has("locationUrl")) {
                                    url = obj.getString("locationUrl");
                                }
                                List<String> block = new ArrayList<>();
                                if (obj.has("block")) {
                                    JSONArray arr = obj.getJSONArray("block");
                                    for (int i = 0; i < arr.length(); i++) {
                                        block.add(arr.getString(i));
                                    }
                                }
                                // Same positional argument order as in makeRequest; keep the two
                                // calls in step.
                                People people = new People(_id, about, first_name, picture, picture1, picture2, picture3,
                                        picture4, email, birthday, education, work, hobbies, location, androidID,
                                        iosID, vip, latitude, search, startDate, endDate, startDateSearch,
                                        endDateSearch, block, online, isMale, payableAndroid, paytimeAndroid, context);
                                Log.d("Response", response.toString());
                                people.setUrl(url);
                                Me me = new Me(people, context);
                                me.saveUrl(url);
                                me.saveMe();

                                Intent myIntent = new Intent(context, HomeActivity.class);
                                // The value is put as a String "0", not an int, so the receiver
                                // has to read it with getStringExtra to see it.
                                myIntent.putExtra("position", "0");
                                context.startActivity(myIntent);
                            } catch (Exception e) {
                                e.printStackTrace();
                                makeToast(context.getString(R.string.error));
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError e) {
                // Stops the queue on failure so this call's queue does not keep running.
                queue.stop();
                e.printStackTrace();
                makeToast(context.getString(R.string.error));
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String>  params = new HashMap<>();
                // Token is read when the request is sent, as in makeRequest.
                params.put("Authorization", new Me(context).loadToken());
                return params;
            }
        };
        queue.add(req);
    }

    /**
     * Posts the toast through runOnUiThread so it can be called from any thread; called on the
     * main thread, as from Volley's callbacks, it runs straight away.
     */
    private void makeToast(final String s) {
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Shown with LENGTH_LONG using the held Activity as context, so it depends on that
                // Activity still being usable when the reply arrives.
                Toast.makeText(context, s, Toast.LENGTH_LONG).show();
            }
        });
    }

}
