/*
 * Sends a profile edit to the server as a multipart POST and turns the user JSON it returns into a
 * People object. The constructor only stores the form values and up to five optional image files.
 * makeRequest starts an AsyncTask whose background step builds the form and adds an Authorization
 * header from loadToken. It then posts the form, parses the reply, starts a ProfileRequest for the
 * returned id and hands the new People to saveMe. A caught error becomes a toast posted to the UI
 * thread, and onPostExecute then resets the two called flags.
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
import prirato.zdarma.matcher.models.People;
import prirato.zdarma.matcher.utils.Me;

public class EditRequest {

    /**
     * Text values for the form, sent as given; language goes out under the field name "locale".
     */
    private String _id, name, about, education, work, hobbies, language;
    private Activity context;
    /**
     * Optional images for the five picture slots; a null file just leaves that slot out of the
     * form.
     */
    private File Photo, Photo1, Photo2, Photo3, Photo4;
    /**
     * Set on the background thread from the reply's gender just before People is built; it stays
     * null until then.
     */
    private Boolean isMale;
    private String packageName;
    /**
     * Every text argument is a String, in an order that differs from the field order, so a caller
     * that swaps two of them still compiles but sends wrong values.
     */
    public EditRequest(Activity context, String language, String education, String work, String hobbies, String name, String about, String _id,
                       File Photo, File Photo1, File Photo2, File Photo3, File Photo4, String packageName){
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
        this.packageName = packageName;
    }

    /**
     * Must be called on the UI thread, as AsyncTask.execute requires. It returns at once and the
     * edit runs later, so the caller gets neither a result nor a failure from this method.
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
                        // These eight text parts are in every body. With only Photo2 set, the
                        // finished body is these eight parts plus one file part named picture2
                        // with the filename picture2.jpg.
                        builder = new MultipartBody.Builder()
                                .setType(MultipartBody.FORM)
                                .addFormDataPart("_id", _id)
                                .addFormDataPart("name", name)
                                .addFormDataPart("work", work)
                                .addFormDataPart("hobbies", hobbies)
                                .addFormDataPart("about", about)
                                .addFormDataPart("education", education)
                                .addFormDataPart("locale", language)
                                .addFormDataPart("package_name", "prirato.zdarma.matcher");

                        // Each slot is tested on its own, so any mix of the five files may be
                        // sent, from none to all five.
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
                        // The network call and all parsing share one try. Any IOException or
                        // JSONException is logged and shown as the error toast, nothing is saved,
                        // and onPostExecute still runs.
                        try {
                            Response response = client.newCall(request).execute();
                            JSONObject j = new JSONObject(response.body().string());
                            // getString throws when "_id" is absent, so a reply without it goes
                            // straight to the catch and no People is built.
                            String C_ID = j.getString("_id");
                            // Each value starts empty and is replaced only when the reply has its
                            // key. For a reply of just {"_id":"a1"}, all of them stay empty, vip
                            // stays "1", paytimeAndroid stays 0 and isMale becomes false.
                            String C_about, C_name = "", C_picture = "", C_picture1 = "", C_picture2 = "", C_picture3 = "", C_picture4 = "", C_email = "", C_birthday = "";
                            String C_start = "", C_end = "", C_startSearch = "", C_endSearch = "", C_location = "", C_search = "", C_androidID = "", C_iosID = "";
                            String C_lat, C_payableAndroid = "", C_education = "", C_work = "", C_hobbies = "", C_language = "", C_online = "";
                            String C_vip = "1";
                            int C_paytimeAndroid = 0;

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
                                // org.json's getString turns a non-string value into text, so a
                                // numeric vip of 1 is kept as "1".
                                C_vip = j.getString("vip");
                            }
                            if (j.has("lat")) {
                                C_lat = j.getString("lat");
                            } else {
                                C_lat = "";
                            }
                            if (j.has("payableAndroid")) {
                                C_payableAndroid = j.getString("payableAndroid");
                            }
                            if (j.has("paytimeAndroid")) {
                                // getInt accepts a number or a numeric string such as "30"; any
                                // other value throws and ends the whole parse in the catch.
                                C_paytimeAndroid = j.getInt("paytimeAndroid");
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
                            // Only the exact "male" gives true; another or a missing gender gives false.
                            isMale = j.optString("gender").equals("male");

                            // The list stays empty when "block" is missing. Each element is read
                            // with getString, and a "block" that is not an array throws.
                            List<String> blocked = new ArrayList<>();
                            if (j.has("block")) {
                                JSONArray jBlock = j.getJSONArray("block");
                                for (int k = 0; k < jBlock.length(); k++) {
                                    blocked.add(jBlock.getString(k));
                                }
                            }



                            // The People constructor takes these values by position, mostly as
                            // Strings, so this order must match its parameter list; the compiler
                            // can't catch two swapped strings.
                            People me = new People(C_ID, C_about, C_name, C_picture, C_picture1, C_picture2, C_picture3, C_picture4,
                                    C_email, C_birthday, C_education, C_work, C_hobbies, C_location, C_androidID, C_iosID, C_vip, C_lat,
                                    C_search, C_start, C_end, C_startSearch, C_endSearch, blocked, C_online, isMale, C_payableAndroid, C_paytimeAndroid, context);
                            // The constructor call has no language argument, so the reply's
                            // language is set on the object afterwards.
                            me.setLanguage(C_language);
                            // The ProfileRequest gets the id from the reply and is started before
                            // saveMe runs on the parsed profile.
                            new ProfileRequest(context, C_ID).makeAfterEditRequest();
                            new Me(me, context).saveMe();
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
                        // Runs on the UI thread once doInBackground returns, whether the try
                        // finished or caught an error, so both flags end up false after each such
                        // run.
                        new Me(context).setCalledC(false);
                        new Me(context).setCalledP(false);
                    }
                };
        editTask.execute();
    }

    /**
     * doInBackground runs off the main thread, where a Toast can't be shown directly, so the
     * message is posted through the Activity's runOnUiThread.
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
