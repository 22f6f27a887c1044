/*
 * Sends a profile edit as a multipart POST with seven text fields and up to five optional image
 * parts, and reads the user JSON it returns field by field. The constructor only stores its
 * arguments. makeRequest runs the work in an AsyncTask: the background step builds the form and
 * sets the Authorization header from loadToken. It then executes the call and parses the reply
 * into local values and a blocked list. After that step, onPostExecute resets both called flags on
 * the UI thread.
 */
package prirato.zdarma.matcher.requests;

import android.app.Activity;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

import prirato.zdarma.matcher.R;
import prirato.zdarma.matcher.utils.Me;

public class EditRequest0 {

    /**
     * Text values for the form, sent as given; language goes out as "locale", and this form has no
     * package name field.
     */
    private String _id, name, about, education, work, hobbies, language;
    private Activity context;
    /**
     * Optional images for the five picture slots; a null file leaves its slot out of the form.
     */
    private File Photo, Photo1, Photo2, Photo3, Photo4;
    private Boolean isMale;
    /**
     * Every text argument is a String, in an order that differs from the field order, so swapped
     * arguments compile but send wrong values.
     */
    public EditRequest0(Activity context, String language, String education, String work, String hobbies, String name, String about, String _id,
                       File Photo, File Photo1, File Photo2, File Photo3, File Photo4){
        this.context = context;
        this.education = education;
        this.language = language;
        this.work = work;
        this.hobbies = hobbies;
        this.name = name;
        this.about = about;
        this._id = _id;
        this.Photo = Photo;
        this.Photo1 = Photo1;
        this.Photo2 = Photo2;
        this.Photo3 = Photo3;
        this.Photo4 = Photo4;
    }

    /**
     * Must be called on the UI thread, as AsyncTask.execute requires; it returns before the
     * request is sent and reports nothing to the caller.
     */
    public void makeRequest(){
        AsyncTask<String, Void, Void> editTask = new
                AsyncTask<String, Void, Void>() {
                    @Override
                    protected Void doInBackground(String... strings) {
                        String url = "https://backend.example/api/user/edit";
                        MediaType MEDIA_TYPE_PNG = MediaType.parse("image/*");
                        OkHttpClient client = new OkHttpClient();
                        MultipartBody.Builder builder;
                        // These seven text parts are in every body; with all five photos set, the
                        // body has twelve parts.
                        builder = new MultipartBody.Builder()
                                .setType(MultipartBody.FORM)
                                .addFormDataPart("_id", _id)
                                .addFormDataPart("name", name)
                                .addFormDataPart("work", work)
                                .addFormDataPart("hobbies", hobbies)
                                .addFormDataPart("about", about)
                                .addFormDataPart("education", education)
                                .addFormDataPart("locale", language);

                        // Each slot is tested on its own, so any mix of the five files, or none,
                        // may be sent.
                        if (Photo != null) {
                            builder.addFormDataPart("picture", "picture.jpg", RequestBody.create(MEDIA_TYPE_PNG, Photo));
                        }
                        if (Photo1 != null) {
                            builder.addFormDataPart("picture1", "picture1.jpg", RequestBody.create(MEDIA_TYPE_PNG, Photo1));
                        }
                        if (Photo2 != null) {
                            builder.addFormDataPart("picture2", "picture2.jpg", RequestBody.create(MEDIA_TYPE_PNG, Photo2));
                        }
                        if (Photo3 != null) {
                            builder.addFormDataPart("picture3", "picture3.jpg", RequestBody.create(MEDIA_TYPE_PNG, Photo3));
                        }
                        if (Photo4 != null) {
                            builder.addFormDataPart("picture4", "picture4.jpg", RequestBody.create(MEDIA_TYPE_PNG, Photo4));                                }

                        RequestBody requestBody = builder.build();
                        // Every edit carries the value returned by loadToken as its Authorization
                        // header.
                        Request request = new Request.Builder()
                                .addHeader("Authorization", new Me(context).loadToken())
                                .url(url)
                                .post(requestBody)
                                .build();
                        // The network call and parsing share one try. IO or JSON errors are
                        // logged and shown as the error toast, and onPostExecute still runs.
                        try {
                            Response response = client.newCall(request).execute();
                            JSONObject j = new JSONObject(response.body().string());
                            // getString throws when "_id" is absent, so such a reply ends in the
                            // catch and shows the error toast.
                            String C_ID = j.getString("_id");
                            // Each value starts empty and is replaced only when the reply has its
                            // key; for a reply of just {"_id":"a1"}, every one stays empty and vip
                            // becomes "1".
                            String C_about, C_name = "", C_picture = "", C_picture1 = "", C_picture2 = "", C_picture3 = "", C_picture4 = "", C_email = "", C_birthday = "";
                            String C_start = "", C_end = "", C_startSearch = "", C_endSearch = "", C_location = "", C_search = "", C_androidID = "", C_iosID = "";
                            String C_vip, C_education = "", C_work = "", C_hobbies = "", C_language = "", C_online = "";


                            if (j.has("about")) {
                                C_about = j.getString("about");
                            } else {
                                C_about = "";
                            }
                            if (j.has("first_name")) {
                                C_name = j.getString("first_name");
                            }
                            if (j.has("picture")) {
                                C_picture = j.getString("picture");
                            }
                            if (j.has("picture1")) {
                                C_picture1 = j.getString("picture1");
                            }
                            if (j.has("picture2")) {
                                C_picture2 = j.getString("picture2");
                            }
                            if (j.has("picture3")) {
                                C_picture3 = j.getString("picture3");
                            }
                            if (j.has("picture4")) {
                                C_picture4 = j.getString("picture4");
                            }
                            if (j.has("email")) {
                                C_email = j.getString("email");
                            }
                            if (j.has("birthday")) {
                                C_birthday = j.getString("birthday");
                            }
                            if (j.has("startDate")) {
                                C_start = j.getString("startDate");
                            }
                            if (j.has("endDate")) {
                                C_end = j.getString("endDate");
                            }
                            if (j.has("startDateSearch")) {
                                C_startSearch = j.getString("startDateSearch");
                            }
                            if (j.has("endDateSearch")) {
                                C_endSearch = j.getString("endDateSearch");
                            }
                            if (j.has("location")) {
                                C_location = j.getString("location");
                            }
                            if (j.has("search")) {
                                C_search = j.getString("search");
                            }
                            if (j.has("androidID")) {
                                C_androidID = j.getString("androidID");
                            }
                            if (j.has("iosID")) {
                                C_iosID = j.getString("iosID");
                            }
                            if (j.has("vip")) {
                                // getString turns a non-string value into text, so a numeric vip
                                // of 1 gives "1"; a missing key gives the same "1".
                                C_vip = j.getString("vip");
                            } else {
                                C_vip = "1";
                            }
                            if (j.has("education")) {
                                C_education = j.getString("education");
                            }
                            if (j.has("work")) {
                                C_work = j.getString("work");
                            }
                            if (j.has("hobbies")) {
                                C_hobbies = j.getString("hobbies");
                            }
                            if (j.has("language")) {
                                C_language = j.getString("language");
                            }
                            if (j.has("online")) {
                                C_online = j.getString("online");
                            }

                            // The list stays empty when "block" is missing. Each element is read
                            // as a string, and a "block" that is not an array throws.
                            List<String> blocked = new ArrayList<>();
                            if (j.has("block")) {
                                JSONArray jBlock = j.getJSONArray("block");
                                for (int k = 0; k < jBlock.length(); k++) {
                                    blocked.add(jBlock.getString(k));
                                }
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                            // Only showing the toast needs the UI thread, so the message text is
                            // read here and makeToast posts the toast.
                            makeToast(context.getString(R.string.error));
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        // Runs on the UI thread after doInBackground returns, whether the try
                        // finished or caught an error, so both flags are reset in either case.
                        new Me(context).setCalledC(false);
                        new Me(context).setCalledP(false);
                    }
                };
        editTask.execute();
    }
    /**
     * The background thread can't show a Toast directly, so the message is posted through the
     * Activity's runOnUiThread.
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
