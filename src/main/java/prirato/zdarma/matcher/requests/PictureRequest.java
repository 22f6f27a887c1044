/*
 * Uploads a message with an optional image file as a multipart form POST, authorized with the
 * token from Me, using OkHttp on an AsyncTask background thread. makeRequest starts the task,
 * which builds the form, runs the call synchronously and checks that the reply JSON holds the
 * expected fields. Success has no visible effect. Any failure is printed and shown as the error
 * toast on the UI thread.
 */
package prirato.zdarma.matcher.requests;

import android.app.Activity;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.File;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

import prirato.zdarma.matcher.R;
import prirato.zdarma.matcher.utils.Me;

public class PictureRequest {
    private Activity context;

    private String myId, userid, name, username, message;
    private File Photo;

    public PictureRequest(Activity context,String myId,String userid,String name,String username,String message,File Photo) {
        this.context = context;
        this.myId = myId;
        this.userid = userid;
        this.name = name;
        this.username = username;
        this.message = message;
        this.Photo = Photo;

    }

    public void makeRequest() {

        // The blocking execute call below must stay off the main thread, which is why the work
        // runs in doInBackground.
        AsyncTask<String, Void, Void> task = new AsyncTask<String, Void, Void>() {
            @Override
            protected Void doInBackground(String... strings) {

                String url = "https://backend.example/api/user/picture";

                final MediaType MEDIA_TYPE_PNG = MediaType.parse("image/*");
                OkHttpClient client = new OkHttpClient();

                MultipartBody.Builder builder = new MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("myId", myId)
                        .addFormDataPart("userid", userid)
                        .addFormDataPart("name", name)
                        .addFormDataPart("username", username)
                        .addFormDataPart("message", message);

                if(Photo!=null) {
                    builder.addFormDataPart("picture", "picture.jpg", RequestBody.create(MEDIA_TYPE_PNG, Photo));
                }

                RequestBody requestBody =  builder.build();

                Request request = new Request.Builder().addHeader("Authorization", new Me(context).loadToken())
                        .url(url)
                        .post(requestBody)
                        .build();

                try {
                    // The HTTP status is not checked and any reply body is parsed, so a reply that
                    // is not JSON with these fields ends in the catch.
                    Response response = client.newCall(request).execute();
                    JSONObject obj = new JSONObject(response.body().string());

                    // the response is only checked for its expected fields
                    obj.getString("myId");
                    obj.getString("userid");
                    obj.getString("name");
                    obj.getString("username");
                    obj.getString("message");

                    if (obj.has("picture")) {
                        obj.getString("picture");
                    }

                } catch (Exception e) {
                    // Network, parse and missing-field failures are printed and shown as the
                    // error toast.
                    e.printStackTrace();
                    // makeToast hops to the UI thread because this runs on the background thread,
                    // where a Toast cannot be shown directly.
                    makeToast(context.getString(R.string.error));
                }


                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {

            }
        };
        task.execute();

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
