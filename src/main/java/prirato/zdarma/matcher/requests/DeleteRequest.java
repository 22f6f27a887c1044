/*
 * Sends a POST with one id to the backend's user delete endpoint and does nothing with the result
 * but log it. makeRequest builds the body, captures the stored token, then enqueues the request on
 * its own Volley queue. Both listeners only stop the queue and log, so no state changes and
 * nothing is shown to the user on success or failure.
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

public class DeleteRequest {
    private Activity context;
    private String _id;

    public DeleteRequest(Activity context, String _id) {
        this.context = context;
        this._id = _id;
    }

    public void makeRequest() {
        try {
            JSONObject jsonBody = new JSONObject();
            // A null _id makes org.json drop the key, so the body then goes out as an empty
            // object.
            jsonBody.put("_id", this._id);
            // The token is read now: the caller logs out before the queue sends the request.
            final String token = new Me(context).loadToken();
            // A new request queue is created on each call and stopped once the reply is in.
            RequestQueue queue = Volley.newRequestQueue(context);
            String url = "https://backend.example/api/user/delete";
            JsonObjectRequest postRequest = new JsonObjectRequest(Request.Method.POST, url, jsonBody,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject obj) {
                            queue.stop();
                            // The reply is only logged. Nothing is parsed or saved.
                            Log.d("Response", obj.toString());
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError e) {
                    queue.stop();
                    // Failures are printed but not shown to the user. Since makeRequest returns
                    // before the reply, callers get no signal either way.
                    e.printStackTrace();
                }
            }) {
                @Override
                public String getBodyContentType() {
                    return "application/json; charset=utf-8";
                }

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> params = new HashMap<>();
                    params.put("Authorization", token);
                    return params;
                }
            };
            queue.add(postRequest);
        } catch (Exception e) {
            // Only a failure while building the body or the request lands here, and it is printed
            // without a toast.
            e.printStackTrace();
        }
    }

    private void makeToast(final String s) {
        this.context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, s, Toast.LENGTH_LONG).show();
            }
        });
    }
}
