/*
 * Sends the user's id, location, url and a start/end date pair to the backend as one authorized
 * JSON POST through Volley, then turns the returned user record into a People object and hands it
 * to Me for saveMe. makeRequest builds the body from the constructor's fields and adds the request
 * to a queue it creates for this single call. That queue is stopped in whichever listener fires.
 * Failures while building the body, network or HTTP errors, and missing or malformed fields in the
 * reply are all printed and shown as the same error toast through makeToast.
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
 * Each instance carries one set of inputs; every makeRequest call builds its own queue and request
 * from the current field values.
 */
public class LocationRequest {

    /**
     * Sent as-is under "location" and "_id"; a null value makes JSONObject.put drop that key from
     * the body rather than fail.
     */
    private String location,id;
    /**
     * An Activity rather than a plain Context because makeToast needs runOnUiThread; it also
     * builds the queue, loads the token and resolves the error string.
     */
    private Activity context;
    private String url;
    /**
     * Boxed Long so a caller can pass null: a Long argument selects JSONObject.put(String,
     * Object), which removes the key on null, so a null date is left out of the body instead of
     * being sent as 0.
     */
    private Long startDate;
    private Long endDate;

    public LocationRequest(Activity context, String id, String location, Long startDate, Long endDate,String url){
        this.context = context;
        this.id = id;
        this.location = location;
        this.startDate = startDate;
        this.endDate = endDate;
        this.url = url;
    }

    public void makeRequest(){
        // A fresh queue per call, stopped in both listeners so its dispatcher threads end once
        // this single request completes. It is created outside the try, so a failure here does not
        // become a toast.
        RequestQueue queue = Volley.newRequestQueue(context);

        try {

            JSONObject jsonBody = new JSONObject();
            jsonBody.put("_id", id);
            jsonBody.put("location", location);
            jsonBody.put("url", url);
            jsonBody.put("startDate", startDate);
            jsonBody.put("endDate", endDate);

            // Fixed endpoint; the url given to the constructor does not change where the request
            // goes and is only sent inside the body.
            String URL = "https://backend.example/api/user/location";
            // Volley sends jsonBody as the POST payload, parses the reply into a JSONObject and
            // delivers it to onResponse on the main thread.
            JsonObjectRequest postRequest = new JsonObjectRequest(Request.Method.POST, URL, jsonBody,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // Stopped before parsing; the request has already finished, so this
                            // only shuts down the per-call queue and does not affect the response
                            // in hand.
                            queue.stop();

                            try {

                                // _id is the only field read without a has() check: if the reply
                                // lacks it, getString throws, the catch shows the error toast and
                                // nothing is saved.
                                String _id = response.getString("_id");

                                // Optional fields share one pattern: a present key is read with
                                // getString, which coerces numbers and booleans to text, and an
                                // absent key becomes an empty string, so People never receives
                                // null for these.
                                String about;
                                if(response.has("about")){
                                    about = response.getString("about");
                                }else{
                                    about = "";
                                }

                                String first_name;
                                if(response.has("first_name")){
                                    first_name = response.getString("first_name");
                                }else{
                                    first_name = "";
                                }

                                String picture;
                                if(response.has("picture")){
                                    picture = response.getString("picture");
                                }else{
                                    picture = "";
                                }

                                String picture1;
                                if(response.has("picture1")){
                                    picture1 = response.getString("picture1");
                                }else{
                                    picture1 = "";
                                }

                                String picture2;
                                if(response.has("picture2")){
                                    picture2 = response.getString("picture2");
                                }else{
                                    picture2 = "";
                                }

                                String picture3;
                                if(response.has("picture3")){
                                    picture3 = response.getString("picture3");
                                }else{
                                    picture3 = "";
                                }

                                String picture4;
                                if(response.has("picture4")){
                                    picture4 = response.getString("picture4");
                                }else{
                                    picture4 = "";
                                }

                                String email;
                                if(response.has("email")){
                                    email = response.getString("email");
                                }else{
                                    email = "";
                                }

                                String birthday;
                                if(response.has("birthday")){
                                    birthday = response.getString("birthday");
                                }else{
                                    birthday = "";
                                }

                                // These locals shadow the fields of the same name, so from here to
                                // the People call startDate, endDate and location are the server's
                                // string values, not the Long dates and location that were sent.
                                String startDate;
                                if(response.has("startDate")){
                                    startDate = response.getString("startDate");
                                }else{
                                    startDate = "";
                                }

                                String endDate;
                                if(response.has("endDate")){
                                    endDate = response.getString("endDate");
                                }else{
                                    endDate = "";
                                }

                                String startDateSearch;
                                if(response.has("startDateSearch")){
                                    startDateSearch = response.getString("startDateSearch");
                                }else{
                                    startDateSearch = "";
                                }

                                String endDateSearch;
                                if(response.has("endDateSearch")){
                                    endDateSearch = response.getString("endDateSearch");
                                }else{
                                    endDateSearch = "";
                                }

                                String location;
                                if(response.has("location")){
                                    location = response.getString("location");
                                }else{
                                    location = "";
                                }

                                String search;
                                if(response.has("search")){
                                    search = response.getString("search");
                                }else{
                                    search = "";
                                }

                                String androidID;
                                if(response.has("androidID")){
                                    androidID = response.getString("androidID");
                                }else{
                                    androidID = "";
                                }

                                String iosID;
                                if(response.has("iosID")){
                                    iosID = response.getString("iosID");
                                }else{
                                    iosID = "";
                                }

                                // Unlike the other string fields, a missing vip defaults to "1"
                                // instead of an empty string.
                                String vip;
                                if(response.has("vip")){
                                    vip = response.getString("vip");
                                }else{
                                    vip = "1";
                                }

                                // The reply key is "lat"; it is the only coordinate read here.
                                String latitude;
                                if(response.has("lat")){
                                    latitude = response.getString("lat");
                                }else{
                                    latitude = "";
                                }

                                String payableAndroid;
                                if(response.has("payableAndroid")){
                                    payableAndroid = response.getString("payableAndroid");
                                }else{
                                    payableAndroid = "";
                                }

                                // getInt accepts a number or a numeric string, so 30 and "30" both
                                // give 30. A non-numeric value throws and rejects the whole reply
                                // with the error toast, and a missing key gives 0.
                                int paytimeAndroid;
                                if(response.has("paytimeAndroid")){
                                    paytimeAndroid = response.getInt("paytimeAndroid");
                                }else{
                                    paytimeAndroid = 0;
                                }

                                String education;
                                if(response.has("education")){
                                    education = response.getString("education");
                                }else{
                                    education = "";
                                }

                                String work;
                                if(response.has("work")){
                                    work = response.getString("work");
                                }else{
                                    work = "";
                                }

                                String hobbies;
                                if(response.has("hobbies")){
                                    hobbies = response.getString("hobbies");
                                }else{
                                    hobbies = "";
                                }

                                String gender;
                                if(response.has("gender")){
                                    gender = response.getString("gender");
                                }else{
                                    gender = "";
                                }

                                // Exact, case-sensitive match: "male" gives true, while "Male",
                                // "female" or a missing gender (empty string) all give false.
                                Boolean isMale = gender.equals("male");

                                String online;
                                if(response.has("online")){
                                    online = response.getString("online");
                                }else{
                                    online = "";
                                }

                                // Starts empty so People always gets a list; a missing block key
                                // leaves it empty, but a block value that is not an array makes
                                // getJSONArray throw and rejects the reply.
                                List<String> block = new ArrayList<>();

                                if(response.has("block")){

                                    JSONArray jsonArray = response.getJSONArray("block");

                                    // Elements are read with getString in array order, so numeric
                                    // entries become text.
                                    for(int k = 0 ; k < jsonArray.length() ; k++){

                                        block.add(jsonArray.getString(k));
                                    }
                                }

                                // Arguments are positional and nearly all are String, so
                                // reordering them would still compile and silently move values
                                // between People fields. Note that this order differs from the
                                // order in which the values were read above.
                                People people = new People(
                                        _id,
                                        about,
                                        first_name,
                                        picture,
                                        picture1,
                                        picture2,
                                        picture3,
                                        picture4,
                                        email,
                                        birthday,
                                        education,
                                        work,
                                        hobbies,
                                        location,
                                        androidID,
                                        iosID,
                                        vip,
                                        latitude,
                                        search,
                                        startDate,
                                        endDate,
                                        startDateSearch,
                                        endDateSearch,
                                        block,
                                        online,
                                        isMale,
                                        payableAndroid,
                                        paytimeAndroid,
                                        context
                                        );

                                // Only replies that parsed fully reach this log; a failed parse
                                // prints a stack trace in the catch instead.
                                Log.d("Response", response.toString());
                                // saveMe is the only step that acts on the parsed data, and it
                                // runs only when every read above succeeded.
                                Me me = new Me(people,context);
                                me.saveMe();

                            } catch (Exception e) {
                                e.printStackTrace();
                                makeToast(context.getString(R.string.error));
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Volley calls this for network failures, timeouts and non-2xx
                            // statuses; the queue is stopped just as on success.
                            queue.stop();
                            error.printStackTrace();
                            makeToast(context.getString(R.string.error));
                        }
                    }) {
                @Override
                public String getBodyContentType() {
                    return "application/json; charset=utf-8";
                }

                // Replaces Volley's default headers with Authorization alone. The token is loaded
                // from Me when Volley sends the request, not when the request is built.
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    HashMap<String, String> headers = new HashMap<String, String>();
                    headers.put("Authorization", new Me(context).loadToken());
                    return headers;
                }
            };

            // makeRequest returns right after queueing; the outcome shows only later, through
            // saveMe or the error toast.
            queue.add(postRequest);

        } catch (Exception e) {
            // Covers only failures while building the body or the request; errors after queueing
            // arrive through the listeners.
            e.printStackTrace();
            makeToast(context.getString(R.string.error));
        }
    }

    /**
     * runOnUiThread runs the Runnable at once on the main thread and posts it otherwise, so this
     * works from Volley callbacks and from background callers alike.
     */
    private void makeToast(final String s){
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, s, Toast.LENGTH_LONG).show();
            }
        });

    }
}
