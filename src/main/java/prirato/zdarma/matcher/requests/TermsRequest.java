/*
 * Fetches, with GET calls carrying the token Me stored, either the terms titles or the user's own
 * profile for an id. makeRequest copies title1 to title3 from the reply's data object into public
 * fields. makeAfterEditRequest turns the data object into a People record, saves it through Me and
 * opens HomeActivity. Each call builds its own Volley queue and stops it when the reply or the
 * error arrives.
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
 * The activity serves as the Volley context, the preference source and the launcher of
 * HomeActivity; id is appended as-is to both request URLs.
 */
public class TermsRequest {

    private Activity context;
    private String id;
    /**
     * Set later by makeRequest's response listener, so they stay null until a reply carrying that
     * key inside data arrives; a key missing from the reply leaves the earlier value in place.
     */
    public String title1;
    public String title2;
    public String title3;

    public TermsRequest(Activity context,String id) {
        this.context = context;
        this.id = id;
    }


    /**
     * Returns as soon as the request is queued; the titles change only later, on Volley's
     * callback, so reading them right after this call gives the old values.
     */
    public void makeRequest() {


        // A fresh queue per call; stopping it in both listeners ends its worker threads once this
        // single request is done.
        RequestQueue queue = Volley.newRequestQueue(context);
        String url = "https://api.example/api/user/user/terms?_id=" + id;
        JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                queue.stop();
                // A reply without data is ignored; if data is not an object, getJSONObject throws
                // and the catch leaves every title unchanged.
                if (response.has("data")) {
                    try {
                        JSONObject obj = response.getJSONObject("data");
                        if (obj.has("title1"))
                            title1 = obj.getString("title1");
                        if (obj.has("title2"))
                            title2 = obj.getString("title2");
                        if (obj.has("title3"))
                            title3 = obj.getString("title3");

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
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Authorization", new Me(context).loadToken());
                return headers;
            }
        };
        queue.add(req);

    }

    /**
     * Reloads the profile: a reply with data becomes a People record that is saved with its
     * location URL, then HomeActivity opens with position "5". Any failure only prints a stack
     * trace, and the user stays on the current screen.
     */
    public void makeAfterEditRequest() {


        RequestQueue queue = Volley.newRequestQueue(context);
        String url = "https://api.example/api/user/me?_id=" + id;
        JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                queue.stop();
                if (response.has("data")) {
                    try {
                        People people;
                        String url,_id,about,first_name,picture,picture1,picture2,picture3,picture4,email,birthday,
                                education,work,hobbies,location,androidID,iosID,vip,latitude,search,
                                startDate,endDate,startDateSearch,endDateSearch,online,gender,payableAndroid;
                        int paytimeAndroid;
                        Boolean isMale;
                        JSONObject obj = response.getJSONObject("data");


                        // _id is the only key read without a has() check; a reply lacking it
                        // throws, so nothing is saved and no navigation happens.
                        _id = obj.getString("_id");
                        about = obj.has("about") ? obj.getString("about") : "";
                        first_name = obj.has("first_name") ? obj.getString("first_name") : "";
                        picture = obj.has("picture") ? obj.getString("picture") : "";
                        picture1 = obj.has("picture1") ? obj.getString("picture1") : "";
                        picture2 = obj.has("picture2") ? obj.getString("picture2") : "";
                        picture3 = obj.has("picture3") ? obj.getString("picture3") : "";
                        picture4 = obj.has("picture4") ? obj.getString("picture4") : "";
                        email = obj.has("email") ? obj.getString("email") : "";
                        birthday = obj.has("birthday") ? obj.getString("birthday") : "";
                        startDate = obj.has("startDate") ? obj.getString("startDate") : "";
                        endDate = obj.has("endDate") ? obj.getString("endDate") : "";
                        startDateSearch = obj.has("startDateSearch") ? obj.getString("startDateSearch") : "";
                        endDateSearch = obj.has("endDateSearch") ? obj.getString("endDateSearch") : "";
                        location = obj.has("location") ? obj.getString("location") : "";
                        search = obj.has("search") ? obj.getString("search") : "";
                        androidID = obj.has("androidID") ? obj.getString("androidID") : "";
                        iosID = obj.has("iosID") ? obj.getString("iosID") : "";
                        // vip is the one string that falls back to "1" instead of "".
                        vip = obj.has("vip") ? obj.getString("vip") : "1";
                        // The reply key is lat, while the variable and constructor argument are
                        // named latitude.
                        latitude = obj.has("lat") ? obj.getString("lat") : "";
                        payableAndroid = obj.has("payableAndroid") ? obj.getString("payableAndroid") : "";
                        // Read as an int with 0 as fallback; a value that can't be read as a
                        // number throws and aborts the whole reload.
                        paytimeAndroid = obj.has("paytimeAndroid") ? obj.getInt("paytimeAndroid") : 0;

                        education = obj.has("education") ? obj.getString("education") : "";
                        work = obj.has("work") ? obj.getString("work") : "";
                        hobbies = obj.has("hobbies") ? obj.getString("hobbies") : "";
                        online = obj.has("online") ? obj.getString("online") : "";
                        gender = obj.has("gender") ? obj.getString("gender") : "";


                        // Only the exact string male gives true; "Male", any other text or a
                        // missing gender gives false.
                        isMale = gender.equals("male");

                        // locationUrl is not a constructor argument; it is attached later with
                        // setUrl and also stored on its own by saveUrl.
                        url = obj.has("locationUrl") ?  obj.getString("locationUrl") : "";

                        // Each element is read as a string; without a block key the list stays
                        // empty, not null.
                        List<String> block = new ArrayList<String>();
                        if (obj.has("block")) {
                            JSONArray arr = obj.getJSONArray("block");
                            for (int i = 0; i < arr.length(); i++) {
                                block.add(arr.getString(i));
                            }
                        }

                        // Most parameters are Strings, so the argument order must match the People
                        // constructor exactly; a swap would still compile.
                        people = new People(_id,about,first_name,picture,picture1,picture2,picture3,
                                picture4,email,birthday,education,work,hobbies,location,androidID,iosID,vip,latitude,search,
                                startDate,endDate,startDateSearch,endDateSearch,block,online,isMale,
                                payableAndroid,paytimeAndroid,context);

                        Log.d("Response", response.toString());

                        people.setUrl(url);
                        // This constructor is needed so saveMe has a People to serialize; saveUrl
                        // and saveMe write separate preference files.
                        Me me = new Me(people,context);
                        me.saveUrl(url);
                        me.saveMe();

                        // Started only after both saves; apply() updates the in-memory preferences
                        // at once, so a later loadMe in this process sees the new profile.
                        Intent myIntent = new Intent(context,HomeActivity.class);
                        myIntent.putExtra("position","5");

                        context.startActivity(myIntent);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Errors only stop the queue and print the stack trace; no retry or message
                // follows.
                queue.stop();
                error.printStackTrace();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Authorization", new Me(context).loadToken());
                return headers;
            }
        };

        queue.add(req);

    }



    /**
     * Goes through runOnUiThread, so it can be called from any thread.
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
