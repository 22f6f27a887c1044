/*
 * Registers a device token for a user id: makeRequest sends _id and the token as a JSON POST that
 * carries Me's stored session token, and the reply is only logged. Each call makes its own Volley
 * queue and stops it once the reply or the error arrives.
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

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import prirato.zdarma.matcher.utils.Me;

public class TokenRequest {

    private Activity context;
    private String _id;
    private String token;

    public TokenRequest(Activity context,String _id, String token) {
        this.context = context;
        this._id = _id;
        this.token = token;
    }


    /**
     * Any exception while building the body or the request is caught and printed, so the caller
     * never learns of it; the network result comes later, on Volley's callbacks.
     */
    public void makeRequest() {

        try {
            JSONObject jsonBody = new JSONObject();
            jsonBody.put("_id", _id);
            // The token passed in is sent under the key device.
            jsonBody.put("device", token);

            RequestQueue queue = Volley.newRequestQueue(context);
            String url = "https://api.example/api/user/token/android";

            JsonObjectRequest postRequest = new JsonObjectRequest(Request.Method.POST, url, jsonBody,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            queue.stop();
                            Log.d("Response", response.toString());
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    queue.stop();
                    error.printStackTrace();
                }
            }) {
                @Override
                public String getBodyContentType() {
                    return "application/json; charset=utf-8";
                }

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    HashMap<String, String> params = new HashMap<String, String>();
                    params.put("Authorization",  new Me(context).loadToken());
                    return params;
                }

            };
            queue.add(postRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Shows a long toast on the activity's UI thread.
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
