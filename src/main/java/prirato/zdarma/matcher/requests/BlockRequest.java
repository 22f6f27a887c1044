/*
 * Posts two ids to the backend's block endpoint, then rebuilds a People profile from the reply and
 * saves it through Me. makeRequest builds the JSON body, creates a private Volley queue and
 * enqueues the request. The success listener stops that queue, reads the profile from the reply's
 * data object, builds a People and persists it. A body-building exception, a network error or a
 * parse failure each ends in an error toast, which makeToast posts to the UI thread.
 */
package prirato.zdarma.matcher.requests;

import android.app.Activity;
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
import prirato.zdarma.matcher.models.People;
import prirato.zdarma.matcher.utils.Me;

/**
 * Each makeRequest call builds its own queue and request, so calling it twice sends two
 * independent POSTs with the same ids.
 */
public class BlockRequest {
    /**
     * This is an Activity rather than a plain Context because makeToast needs runOnUiThread. It
     * also feeds Volley, Me, People and the string lookups.
     */
    private Activity context;
    /**
     * id goes out as "_id" and userid as "blockid". A null value makes org.json drop that key from
     * the body rather than send null.
     */
    private String id;
    private String userid;

    public BlockRequest(Activity context, String id, String userid) {
        this.context = context;
        this.id = id;
        this.userid = userid;
    }

    public void makeRequest() {
        // A new request queue is created on each call rather than shared, and stopped once the
        // reply is in.
        RequestQueue queue = Volley.newRequestQueue(context);
        try {
            // JSONObject.put declares JSONException, which is why body building sits inside the
            // try.
            JSONObject jsonBody = new JSONObject();
            jsonBody.put("_id", this.id);
            jsonBody.put("blockid", this.userid);
            String url = "https://backend.example/api/user/block";
            // JsonObjectRequest serialises jsonBody as the request body and parses the reply into
            // a JSONObject before either listener runs. A reply that is not a JSON object reaches
            // the error listener instead.
            JsonObjectRequest postRequest = new JsonObjectRequest(Request.Method.POST, url, jsonBody,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // Stopping the queue first releases its threads even if the parsing
                            // below throws.
                            queue.stop();
                            try {
                                // The profile sits under "data". If that key, or "_id" inside it,
                                // is missing, the getter throws, the catch shows the error toast,
                                // and nothing is saved.
                                JSONObject obj = response.getJSONObject("data");
                                String _id = obj.getString("_id");
                                // Most optional string fields follow this pattern: a present key
                                // is read with getString, and an absent one becomes an empty
                                // string, so People gets no null for them.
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
                                // A missing paytimeAndroid defaults to 0. A value that getInt
                                // cannot read as a number throws and aborts the whole parse into
                                // the error toast.
                                int paytimeAndroid;
                                if (obj.has("paytimeAndroid"))
                                    paytimeAndroid = obj.getInt("paytimeAndroid");
                                else
                                    paytimeAndroid = 0;
                                // Unlike the other strings, a missing vip defaults to "1" rather
                                // than to an empty string.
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
                                String gender;
                                if (obj.has("gender"))
                                    gender = obj.getString("gender");
                                else
                                    gender = "";
                                // sex is true only for the exact, case-sensitive "male". "Male",
                                // "female" or a missing gender (an empty string) all give false.
                                Boolean sex = gender.equals("male");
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
                                String online;
                                if (obj.has("online"))
                                    online = obj.getString("online");
                                else
                                    online = "";
                                // A missing block key yields an empty list rather than null, and
                                // the elements keep their array order.
                                List<String> block = new ArrayList<>();
                                if (obj.has("block")) {
                                    JSONArray arr = obj.getJSONArray("block");
                                    for (int k = 0; k < arr.length(); k++) {
                                        block.add(arr.getString(k));
                                    }
                                }
                                // The arguments must match the People constructor's order exactly.
                                // Most of the neighbouring parameters are Strings, so a swap still
                                // compiles. This order also differs from the parse order above:
                                // education, work and hobbies come before location here.
                                People people = new People(_id, about, first_name, picture, picture1, picture2, picture3, picture4, email, birthday, education, work, hobbies, location, androidID, iosID, vip, latitude, search, startDate, endDate, startDateSearch, endDateSearch, block, online, sex, payableAndroid, paytimeAndroid, context);
                                Log.d("Response", response.toString());
                                // saveMe runs only after every read above has succeeded, so a
                                // partial reply never reaches it.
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
                    // The queue is also stopped on failure, so both outcomes release it.
                    queue.stop();
                    e.printStackTrace();
                    makeToast(context.getString(R.string.error));
                }
            }) {
                @Override
                public String getBodyContentType() {
                    // Declares the body as UTF-8 JSON, matching what JsonObjectRequest writes.
                    return "application/json; charset=utf-8";
                }

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> params = new HashMap<>();
                    // The token is read when Volley asks for headers on its network thread, so it
                    // reflects what Me holds at send time, not at makeRequest time.
                    params.put("Authorization", new Me(context).loadToken());
                    return params;
                }
            };
            // Enqueuing returns at once. The listeners run later on the main thread, after
            // makeRequest has returned.
            queue.add(postRequest);

        } catch (Exception e) {
            e.printStackTrace();
            makeToast(context.getString(R.string.error));
        }
    }

    /**
     * Posting through runOnUiThread lets the toast be shown from either the caller's thread or the
     * listeners.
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
