/*
 * Posts an id and a photo type to the backend's user photo endpoint, then rebuilds a People
 * profile from the reply and saves it through Me. makeRequest creates a private Volley queue
 * inside its try, builds the body and enqueues the request. The success listener stops the queue,
 * reads the profile fields straight from the top level of the reply, builds a People and persists
 * it. Body-building exceptions, network errors and parse failures all end in an error toast that
 * makeToast posts to the UI thread.
 */
package prirato.zdarma.matcher.requests;

import android.app.Activity;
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
import prirato.zdarma.matcher.models.People;
import prirato.zdarma.matcher.utils.Me;

/**
 * The fields are fixed at construction. Each makeRequest call sends a fresh POST with those same
 * values.
 */
public class DeletePhotoRequest {
    /**
     * The Activity supplies runOnUiThread for toasts, plus the context for Volley, Me, People and
     * string resources.
     */
    private Activity context;
    /**
     * type is boxed, so it can be null. org.json then drops the "type" key from the body, and a
     * null _id likewise drops "_id".
     */
    private Integer type;
    private String _id;

    public DeletePhotoRequest(Activity context, Integer type, String _id) {
        this.context = context;
        this.type = type;
        this._id = _id;
    }

    public void makeRequest() {
        // Unlike the block request, queue creation sits inside this try, so a failure there also
        // ends in the error toast.
        try {
            // A new request queue is created on each call rather than shared, and stopped once
            // the reply is in.
            RequestQueue queue = Volley.newRequestQueue(context);
            JSONObject jsonBody = new JSONObject();
            jsonBody.put("_id", this._id);
            jsonBody.put("type", this.type);
            String url = "https://backend.example/api/user/photo";
            // The reply is parsed into a JSONObject before the listener runs. A non-object reply
            // goes to the error listener as a parse error.
            JsonObjectRequest postRequest = new JsonObjectRequest(Request.Method.POST, url, jsonBody,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject obj) {
                            // The queue stops before parsing, so its threads are released even
                            // when a read below throws.
                            queue.stop();
                            try {
                                // The profile is read from the top level of the reply, not from a
                                // nested "data" object. A missing "_id" throws straight into the
                                // catch, and nothing is saved.
                                String _id = obj.getString("_id");
                                // Most optional strings use this pattern: read the key if present,
                                // otherwise use an empty string, so People never gets a null from
                                // them.
                                String about;
                                if (obj.has("about"))
                                    about = obj.getString("about");
                                else
                                    about = "";
                                String first_name;
                                if (obj.has("first_name"))
                                    first_name = obj.getString("first_name");
                                else
                                    first_name = "";
                                String picture;
                                if (obj.has("picture"))
                                    picture = obj.getString("picture");
                                else
                                    picture = "";
                                String picture1;
                                if (obj.has("picture1"))
                                    picture1 = obj.getString("picture1");
                                else
                                    picture1 = "";
                                String picture2;
                                if (obj.has("picture2"))
                                    picture2 = obj.getString("picture2");
                                else
                                    picture2 = "";
                                String picture3;
                                if (obj.has("picture3"))
                                    picture3 = obj.getString("picture3");
                                else
                                    picture3 = "";
                                String picture4;
                                if (obj.has("picture4"))
                                    picture4 = obj.getString("picture4");
                                else
                                    picture4 = "";
                                String email;
                                if (obj.has("email"))
                                    email = obj.getString("email");
                                else
                                    email = "";
                                String birthday;
                                if (obj.has("birthday"))
                                    birthday = obj.getString("birthday");
                                else
                                    birthday = "";
                                String startDate;
                                if (obj.has("startDate"))
                                    startDate = obj.getString("startDate");
                                else
                                    startDate = "";
                                String endDate;
                                if (obj.has("endDate"))
                                    endDate = obj.getString("endDate");
                                else
                                    endDate = "";
                                String startDateSearch;
                                if (obj.has("startDateSearch"))
                                    startDateSearch = obj.getString("startDateSearch");
                                else
                                    startDateSearch = "";
                                String endDateSearch;
                                if (obj.has("endDateSearch"))
                                    endDateSearch = obj.getString("endDateSearch");
                                else
                                    endDateSearch = "";
                                String location;
                                if (obj.has("location"))
                                    location = obj.getString("location");
                                else
                                    location = "";
                                String search;
                                if (obj.has("search"))
                                    search = obj.getString("search");
                                else
                                    search = "";
                                String androidID;
                                if (obj.has("androidID"))
                                    androidID = obj.getString("androidID");
                                else
                                    androidID = "";
                                String iosID;
                                if (obj.has("iosID"))
                                    iosID = obj.getString("iosID");
                                else
                                    iosID = "";
                                String latitude;
                                if (obj.has("lat"))
                                    latitude = obj.getString("lat");
                                else
                                    latitude = "";
                                String payableAndroid;
                                if (obj.has("payableAndroid"))
                                    payableAndroid = obj.getString("payableAndroid");
                                else
                                    payableAndroid = "";
                                // A missing paytimeAndroid becomes 0. A value that getInt cannot
                                // read as a number throws and cancels the whole save.
                                int paytimeAndroid;
                                if (obj.has("paytimeAndroid"))
                                    paytimeAndroid = obj.getInt("paytimeAndroid");
                                else
                                    paytimeAndroid = 0;
                                // A missing vip defaults to "1", not to an empty string as the
                                // other strings do.
                                String vip;
                                if (obj.has("vip"))
                                    vip = obj.getString("vip");
                                else
                                    vip = "1";
                                String education;
                                if (obj.has("education"))
                                    education = obj.getString("education");
                                else
                                    education = "";
                                String work;
                                if (obj.has("work"))
                                    work = obj.getString("work");
                                else
                                    work = "";
                                String hobbies;
                                if (obj.has("hobbies"))
                                    hobbies = obj.getString("hobbies");
                                else
                                    hobbies = "";
                                String gender;
                                if (obj.has("gender"))
                                    gender = obj.getString("gender");
                                else
                                    gender = "";
                                // The match is exact and case-sensitive. "male" gives true, while
                                // "Male", "female" or an absent gender (an empty string) give
                                // false.
                                Boolean sex = gender.equals("male");
                                String online;
                                if (obj.has("online"))
                                    online = obj.getString("online");
                                else
                                    online = "";
                                // An absent block key leaves an empty list, never null, and the
                                // array elements are copied in order.
                                List<String> block = new ArrayList<>();
                                if (obj.has("block")) {
                                    JSONArray arr = obj.getJSONArray("block");
                                    for (int k = 0; k < arr.length(); k++) {
                                        block.add(arr.getString(k));
                                    }
                                }
                                // The arguments follow the People constructor's order, not the
                                // parse order above. Because most parameters are Strings, swapping
                                // two of them compiles without complaint.
                                People people = new People(_id, about, first_name, picture, picture1, picture2, picture3, picture4, email, birthday, education, work, hobbies, location, androidID, iosID, vip, latitude, search, startDate, endDate, startDateSearch, endDateSearch, block, online, sex, payableAndroid, paytimeAndroid, context);
                                // Me.saveMe is reached only when every field above was read
                                // without an exception.
                                Me me = new Me(people, context);
                                me.saveMe();
                            } catch (Exception e) {
                                e.printStackTrace();
                                makeToast(context.getString(R.string.error));
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError e) {
                    // Failure also stops the per-call queue before reporting the error.
                    queue.stop();
                    e.printStackTrace();
                    makeToast(context.getString(R.string.error));
                }
            }) {
                @Override
                public String getBodyContentType() {
                    // Marks the body as UTF-8 JSON, matching what JsonObjectRequest writes.
                    return "application/json; charset=utf-8";
                }

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> params = new HashMap<>();
                    // The token is fetched when Volley builds the headers on its network thread,
                    // not when makeRequest runs.
                    params.put("Authorization", new Me(context).loadToken());
                    return params;
                }
            };
            // add returns immediately. The listeners fire later on the main thread.
            queue.add(postRequest);
        } catch (Exception e) {
            e.printStackTrace();
            makeToast(context.getString(R.string.error));
        }
    }

    /**
     * runOnUiThread lets this be called from the caller's thread as well as from the listeners.
     */
    private void makeToast(final String s) {
        this.context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, s, Toast.LENGTH_LONG).show();
            }
        });
    }
}
