/*
 * Posts a search value, an id and a date range to the backend, and stores the user record it
 * returns through Me. The constructor only holds the inputs. makeRequest builds the JSON body,
 * sends it with the stored token, and on success parses the top-level response object field by
 * field into a People before saving it. No screen is opened. A failure while building the request,
 * during the network call or during parsing ends in the same error toast.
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

public class SearchRequest {


    /**
     * Used for the queue, toasts and the Me and People objects; the callbacks keep it referenced
     * until they run.
     */
    private Activity context;
    /**
     * Sent as the "_id" and "search" fields of the request body.
     */
    private String id, search;
    /**
     * Boxed Longs put into the body as JSON numbers under "startDate" and "endDate"; they are sent
     * as given, with no check that the start is before the end.
     */
    private Long startDate, endDate;

    public SearchRequest(Activity context, String id, String search, Long startDate, Long endDate) {
        this.context = context;
        this.id = id;
        this.search = search;
        this.startDate = startDate;
        this.endDate = endDate;
    }

    /**
     * Returns as soon as the request is queued; the profile is saved later, inside the success
     * listener.
     */
    public void makeRequest() {
        // A new queue is started for this single request and stopped in whichever listener runs.
        RequestQueue queue = Volley.newRequestQueue(context);
        // Covers building the body and the request; any exception here shows the error toast and
        // nothing is sent.
        try {
            JSONObject jsonBody = new JSONObject();
            jsonBody.put("_id", id);
            jsonBody.put("search", search);
            jsonBody.put("startDate", startDate);
            jsonBody.put("endDate", endDate);
            String url = "https://dating-backend.example/api/user/search";
            JsonObjectRequest postRequest = new JsonObjectRequest(Request.Method.POST, url, jsonBody,
                    new Response.Listener<JSONObject>()
                    {
                        @Override
                        public void onResponse(JSONObject jsonObject) {
                            // The queue is stopped before parsing, so it is released even if
                            // parsing throws.
                            queue.stop();
                            // Fields are read from the top-level object; unlike ProfileRequest3
                            // there is no "data" wrapper.
                            try {
                                // A missing _id throws here and goes to the catch below, so
                                // nothing is saved.
                                String _id = jsonObject.getString("_id");
                                String about;
                                if (jsonObject.has("about")) about = jsonObject.getString("about");
                                else about = "";
                                String first_name;
                                if (jsonObject.has("first_name")) first_name = jsonObject.getString("first_name");
                                else first_name = "";
                                String picture;
                                if (jsonObject.has("picture")) picture = jsonObject.getString("picture");
                                else picture = "";
                                String picture1;
                                if (jsonObject.has("picture1")) picture1 = jsonObject.getString("picture1");
                                else picture1 = "";
                                String picture2;
                                if (jsonObject.has("picture2")) picture2 = jsonObject.getString("picture2");
                                else picture2 = "";
                                String picture3;
                                if (jsonObject.has("picture3")) picture3 = jsonObject.getString("picture3");
                                else picture3 = "";
                                String picture4;
                                if (jsonObject.has("picture4")) picture4 = jsonObject.getString("picture4");
                                else picture4 = "";
                                String email;
                                if (jsonObject.has("email")) email = jsonObject.getString("email");
                                else email = "";
                                String birthday;
                                if (jsonObject.has("birthday")) birthday = jsonObject.getString("birthday");
                                else birthday = "";
                                // These locals startDate and endDate, and search below, shadow the
                                // fields of the same names, so People receives the server's
                                // strings rather than the values that were sent.
                                String startDate;
                                if (jsonObject.has("startDate")) startDate = jsonObject.getString("startDate");
                                else startDate = "";
                                String endDate;
                                if (jsonObject.has("endDate")) endDate = jsonObject.getString("endDate");
                                else endDate = "";
                                String startDateSearch;
                                if (jsonObject.has("startDateSearch")) startDateSearch = jsonObject.getString("startDateSearch");
                                else startDateSearch = "";
                                String endDateSearch;
                                if (jsonObject.has("endDateSearch")) endDateSearch = jsonObject.getString("endDateSearch");
                                else endDateSearch = "";
                                String location;
                                if (jsonObject.has("location")) location = jsonObject.getString("location");
                                else location = "";
                                String search;
                                if (jsonObject.has("search")) search = jsonObject.getString("search");
                                else search = "";
                                String androidID;
                                if (jsonObject.has("androidID")) androidID = jsonObject.getString("androidID");
                                else androidID = "";
                                String iosID;
                                if (jsonObject.has("iosID")) iosID = jsonObject.getString("iosID");
                                else iosID = "";
                                String vip;
                                // vip falls back to "1" when absent, while the other strings fall
                                // back to empty.
                                if (jsonObject.has("vip")) vip = jsonObject.getString("vip");
                                else vip = "1";
                                String latitude;
                                if (jsonObject.has("lat")) latitude = jsonObject.getString("lat");
                                else latitude = "";
                                String payableAndroid;
                                if (jsonObject.has("payableAndroid")) payableAndroid = jsonObject.getString("payableAndroid");
                                else payableAndroid = "";
                                int paytimeAndroid;
                                // Defaults to 0; a value that getInt cannot read throws and ends
                                // in the error toast.
                                if (jsonObject.has("paytimeAndroid")) paytimeAndroid = jsonObject.getInt("paytimeAndroid");
                                else paytimeAndroid = 0;
                                String education;
                                if (jsonObject.has("education")) education = jsonObject.getString("education");
                                else education = "";
                                String work;
                                if (jsonObject.has("work")) work = jsonObject.getString("work");
                                else work = "";
                                String hobbies;
                                if (jsonObject.has("hobbies")) hobbies = jsonObject.getString("hobbies");
                                else hobbies = "";
                                String gender;
                                if (jsonObject.has("gender")) gender = jsonObject.getString("gender");
                                else gender = "";
                                // True only for the exact string "male"; "Male" or a missing
                                // gender gives false.
                                Boolean boolGender = gender.equals("male");
                                String online;
                                if (jsonObject.has("online")) online = jsonObject.getString("online");
                                else online = "";
                                // An absent "block" key leaves an empty list, never null.
                                List<String> block = new ArrayList<>();
                                if (jsonObject.has("block")) {
                                    JSONArray jsArray = jsonObject.getJSONArray("block");
                                    for (int i = 0; i < jsArray.length(); i++) {
                                        block.add(jsArray.getString(i));
                                    }
                                }
                                // No locationUrl is read here, so neither People.setUrl nor
                                // Me.saveUrl is called, unlike in ProfileRequest3.
                                People people = new People(_id, about, first_name, picture, picture1, picture2, picture3, picture4, email, birthday, education, work, hobbies,
                                        location, androidID, iosID, vip, latitude, search, startDate, endDate, startDateSearch, endDateSearch, block, online, boolGender,
                                        payableAndroid, paytimeAndroid, context);
                                Log.d("Response", jsonObject.toString());
                                // The result is saved in place and the current screen stays open;
                                // no Intent is started.
                                Me me = new Me(people,context);
                                me.saveMe();
                            } catch (Exception e) {
                                // Parse failures are both printed and shown as the error toast,
                                // whereas ProfileRequest3 only prints them.
                                e.printStackTrace();
                                makeToast(context.getString(R.string.error));
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    queue.stop();
                    error.printStackTrace();
                    makeToast(context.getString(R.string.error));
                }
            })
            {
                // Declares the POST body as UTF-8 JSON.
                @Override
                public String getBodyContentType() {
                    return "application/json; charset=utf-8";
                }
                // Headers are built when Volley sends the request, so the token comes from Me at
                // that moment and is used verbatim as the Authorization value.
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headers = new HashMap<>();
                    headers.put("Authorization", new Me(context).loadToken());
                    return headers;
                }
            };
            queue.add(postRequest);
        } catch (Exception e) {
            e.printStackTrace();
            makeToast(context.getString(R.string.error));
        }
    }

    /**
     * The catch at the end of makeRequest runs on the caller's thread, so runOnUiThread keeps the
     * toast on the UI thread in that case too.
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
