/*
 * Signs the user in by POSTing profile fields taken from a Bundle to the backend, then stores the
 * returned id and token through Me and starts a ProfileRequest for that id. The JSON body is built
 * first and sent through a queue created for this one call. That queue is stopped in whichever
 * listener runs. Errors while building, sending or reading the reply show the shared error toast.
 */
package prirato.zdarma.matcher.requests;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONObject;

import prirato.zdarma.matcher.R;
import prirato.zdarma.matcher.utils.Me;

public class LoginRequest {

    private Bundle bundle;
    private Activity context;

    public LoginRequest(Activity context,Bundle bundle){
        this.context = context;
        this.bundle = bundle;
    }

    public void makeRequest() {
        try {

            JSONObject jsonBody = new JSONObject();
            // Bundle.get returns null for an absent key, and JSONObject.put removes a key on null,
            // so any field missing from the Bundle is simply left out of the body.
            jsonBody.put("education", bundle.get("education"));
            jsonBody.put("work", bundle.get("work"));
            jsonBody.put("hobbies", bundle.get("hobbies"));
            jsonBody.put("first_name", bundle.get("first_name"));
            jsonBody.put("last_name", bundle.get("last_name"));
            jsonBody.put("token_for_business", bundle.get("token_for_business"));
            jsonBody.put("picture", bundle.get("picture"));
            jsonBody.put("birthday", bundle.get("birthday"));
            jsonBody.put("gender", bundle.get("gender"));
            jsonBody.put("locale", bundle.get("locale"));
            jsonBody.put("facebookId", bundle.get("facebookId"));
            jsonBody.put("email", bundle.get("email"));

            RequestQueue queue = Volley.newRequestQueue(context);

            String URL = "https://backend.example/api/user/signin";
            JsonObjectRequest postRequest = new JsonObjectRequest(Request.Method.POST, URL, jsonBody,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            queue.stop();

                            // A reply without _id is ignored: nothing is saved, no follow-up
                            // request starts and no toast appears.
                            if (response.has("_id")) {

                                try {

                                    // get response
                                    String id = response.getString("_id");
                                    // Both values are read before anything is saved, so a reply
                                    // with _id but no token throws here and neither saveId nor
                                    // saveToken runs.
                                    String token = response.getString("token");

                                    Log.d("Response", response.toString());

                                    // save id and token
                                    Me me = new Me(id, context);
                                    me.saveId();
                                    me.saveToken(token);

                                    // make new profile request
                                    new ProfileRequest(context, id).makeRequest();

                                } catch (Exception e) {
                                    e.printStackTrace();
                                    makeToast(context.getString(R.string.error));
                                }
                            }

                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            queue.stop();
                            error.printStackTrace();
                            makeToast(context.getString(R.string.error));
                        }
                    }) {
                // Unlike LocationRequest, no Authorization header is added; only the content type
                // is set.
                @Override
                public String getBodyContentType() {
                    return "application/json; charset=utf-8";
                }
            };

            queue.add(postRequest);

        } catch (Exception e) {
            e.printStackTrace();
            makeToast(context.getString(R.string.error));
        }
    }

    private void makeToast(final String s){
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, s, Toast.LENGTH_LONG).show();
            }
        });

    }

}
