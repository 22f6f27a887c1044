/*
 * Sends one POST through Volley whose JSON body carries the two ids plus a value under a field
 * named by kind, to an endpoint that kind also names; VisitRequest reuses it with kind "visit".
 * makeRequest builds a new RequestQueue per call, and whichever listener fires stops it, so each
 * queue serves one request. The Authorization header is read from Me when Volley asks for headers,
 * not when the object is built. A failure while building the request, or an error reply, shows the
 * error string as a toast on the UI thread.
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

import prirato.zdarma.matcher.R;
import prirato.zdarma.matcher.utils.Me;

/**
 * Posts my review ("yes" or "no") of one user; VisitRequest posts a visit the same way. The reply
 * is only logged.
 */
public class ReviewRequest {
    /**
     * An Activity rather than a plain Context because makeToast needs runOnUiThread.
     */
    private Activity context;
    private String id;
    private String userid;
    private String value;
    private String kind;

    /**
     * Fixes kind to "review", so both the body field and the endpoint are named review.
     */
    public ReviewRequest(Activity context, String id, String userid, String review) {
        this(context, id, userid, review, "review");
    }

    /**
     * kind names both the endpoint under api/user/ and the body field that carries value.
     */
    protected ReviewRequest(Activity context, String id, String userid, String value, String kind) {
        this.context = context;
        this.id = id;
        this.userid = userid;
        this.value = value;
        this.kind = kind;
    }

    public void makeRequest() {
        // A fresh queue for this call; the listener that fires stops it.
        RequestQueue queue = Volley.newRequestQueue(context);
        try {
            JSONObject jsonBody = new JSONObject();
            jsonBody.put("_id", this.id);
            jsonBody.put("userid", this.userid);
            // Example: kind "visit" with value "yes" gives a body of _id, userid and visit set to
            // "yes".
            jsonBody.put(kind, this.value);
            String url = "https://backend.example/api/user/" + kind;
            JsonObjectRequest postRequest = new JsonObjectRequest(Request.Method.POST, url, jsonBody,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            queue.stop();
                            Log.d("Response", response.toString());
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError e) {
                    queue.stop();
                    e.printStackTrace();
                    makeToast(context.getString(R.string.error));
                }
            }) {
                @Override
                public String getBodyContentType() {
                    return "application/json; charset=utf-8";
                }

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> params = new HashMap<>();
                    // Read on each header request, so a token saved after this object was built is
                    // still sent.
                    params.put("Authorization", new Me(context).loadToken());
                    return params;
                }
            };
            queue.add(postRequest);

        } catch (Exception e) {
            e.printStackTrace();
            makeToast(context.getString(R.string.error));
        }
    }

    private void makeToast(final String s) {
        // Toasts must be shown on the main thread; runOnUiThread runs at once when already there
        // and posts otherwise.
        this.context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, s, Toast.LENGTH_LONG).show();
            }
        });
    }
}
