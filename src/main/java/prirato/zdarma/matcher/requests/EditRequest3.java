/*
 * Sends a profile edit to the server's user edit endpoint as a multipart form, then stores the
 * profile the server sends back as the current user. makeRequest starts an AsyncTask. Its
 * background step builds the form from the constructor's values, adds only the photo files that
 * are non-null, posts it with the stored auth token, and turns the JSON reply into a People
 * object. It then starts a ProfileRequest3 follow-up and saves that People through Me. When the
 * background step returns, onPostExecute clears two Me flags on the UI thread.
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

public class EditRequest3 {

    /**
     * Used for the auth token, Me storage, string resources and posting toasts through
     * runOnUiThread, so it has to be an Activity rather than a plain Context.
     */
    private Activity context;

    private String education;

    private String work;

    private String hobbies;

    private String name;

    private String about;

    private String _id;

    /**
     * Photo through Photo4 are optional. Each non-null file becomes its own form part, picture
     * through picture4, and a null one is left out of the request.
     */
    private File Photo;

    private File Photo1;

    private File Photo2;

    private File Photo3;

    private File Photo4;

    /**
     * Must be non-null because its toString() runs while the form is built, before the try block.
     * A null would end the background task with an uncaught exception.
     */
    private Long mBirthday;

    /**
     * Must also be non-null, since it is unboxed to choose "male" or "female" for the gender part.
     */
    private Boolean isMale;

    public EditRequest3(Activity context, String education, Long mBirthday, String work, String hobbies,
                        String name, String about, String _id, File Photo, File Photo1, File Photo2, File Photo3,
                        File Photo4, Boolean isMale) {

        this.context = context;
        this.education = education;

        this.work = work;
        this.hobbies = hobbies;

        this.name = name;
        this.about = about;
        this._id = _id; // je zaroven _id modifikovaneho profilu
        this.Photo = Photo;
        this.Photo1 = Photo1;
        this.Photo2 = Photo2;
        this.Photo3 = Photo3;
        this.Photo4 = Photo4;
        this.isMale = isMale;
        this.mBirthday = mBirthday;
    }

    public void makeRequest () {
        AsyncTask<String, Void, Void> task = new AsyncTask<String, Void, Void>() {
            @Override
            protected Void doInBackground(String... strings) {
                String url = "https://api.example/api/user/edit";

                final MediaType MEDIA_TYPE_PNG = MediaType.parse("image/*");
                // A new client is created on every call, so no connection state is shared between
                // requests.
                OkHttpClient client = new OkHttpClient();
                // Text values go in as plain form parts. The birthday is sent as the Long's
                // decimal text, so 123L becomes "123".
                MultipartBody.Builder builder = new MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("_id", _id)
                        .addFormDataPart("name", name)
                        .addFormDataPart("work", work)
                        .addFormDataPart("hobbies", hobbies)
                        .addFormDataPart("about", about)
                        .addFormDataPart("gender", isMale ? "male" : "female")
                        .addFormDataPart("education", education)
                        .addFormDataPart("birthday", mBirthday.toString());

                // only the photos that are set are uploaded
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
                    builder.addFormDataPart("picture4", "picture4.jpg", RequestBody.create(MEDIA_TYPE_PNG, Photo4));
                }

                RequestBody requestBody = builder.build();

                // The Authorization header carries the token Me has stored, exactly as loaded,
                // with no scheme prefix added.
                Request request = new Request.Builder()
                        .addHeader("Authorization", new Me(context).loadToken())
                        .url(url)
                        .post(requestBody)
                        .build();

                try {
                    // execute() blocks until the reply arrives, which is possible here only
                    // because doInBackground runs off the UI thread.
                    Response response = client.newCall(request).execute();
                    JSONObject obj = new JSONObject(response.body().string());
                    // These locals shadow the fields of the same names, so the saved People holds
                    // the server's values, including photo URLs as strings, and not the values
                    // that were sent. _id is the only key read without a has() check, so if it is
                    // missing, getString throws and the error toast is shown.
                    String _id = obj.getString("_id");
                    String about = obj.has("about") ? obj.getString("about") : "";
                    String name = obj.has("first_name") ? obj.getString("first_name") : "";
                    String Photo = obj.has("picture") ? obj.getString("picture") : "";
                    String Photo1 = obj.has("picture1") ? obj.getString("picture1") : "";
                    String Photo2 = obj.has("picture2") ? obj.getString("picture2") : "";
                    String Photo3 = obj.has("picture3") ? obj.getString("picture3") : "";
                    String Photo4 = obj.has("picture4") ? obj.getString("picture4") : "";
                    String email = obj.has("email") ? obj.getString("email") : "";
                    String birthday = obj.has("birthday") ? obj.getString("birthday") : "";
                    String startDate = obj.has("startDate") ? obj.getString("startDate") : "";
                    String endDate = obj.has("endDate") ? obj.getString("endDate") : "";
                    String startDateSearch = obj.has("startDateSearch") ? obj.getString("startDateSearch") : "";
                    String endDateSearch = obj.has("endDateSearch") ? obj.getString("endDateSearch") : "";
                    String location = obj.has("location") ? obj.getString("location") : "";
                    String search = obj.has("search") ? obj.getString("search") : "";
                    String androidID = obj.has("androidID") ? obj.getString("androidID") : "";
                    String iosID = obj.has("iosID") ? obj.getString("iosID") : "";
                    // Missing keys fall back to empty strings, except vip, which defaults to "1",
                    // and paytimeAndroid, which defaults to 0.
                    String vip = obj.has("vip") ? obj.getString("vip") : "1";
                    String latitude = obj.has("lat") ? obj.getString("lat") : "";
                    String payableAndroid = obj.has("payableAndroid") ? obj.getString("payableAndroid") : "";
                    int paytimeAndroid = obj.has("paytimeAndroid") ? obj.getInt("paytimeAndroid") : 0;

                    String profile_education = obj.has("education") ? obj.getString("education") : "";
                    String profile_work = obj.has("work") ? obj.getString("work") : "";
                    String profile_hobbies = obj.has("hobbies") ? obj.getString("hobbies") : "";

                    String strGender = obj.has("gender") ? obj.getString("gender") : "";
                    // Only the exact text "male" gives true. "female", any other value or a
                    // missing key gives false.
                    Boolean gender = strGender.equals("male");

                    String isOnline = obj.has("online") ? obj.getString("online") : "";
                    // Stays empty when the reply has no block key. Otherwise every entry is read
                    // as a string, in the server's order.
                    List<String> blocked = new ArrayList<>();
                    if (obj.has("block")) {
                        JSONArray jsonArray = obj.getJSONArray("block");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            blocked.add(jsonArray.getString(i));
                        }
                    }

                    People people = new People(_id, about, name, Photo, Photo1, Photo2, Photo3, Photo4, email, birthday, profile_education, profile_work, profile_hobbies,
                            location, androidID, iosID, vip, latitude, search,
                            startDate, endDate, startDateSearch, endDateSearch, blocked, isOnline, gender, payableAndroid, paytimeAndroid, context);

                    // The follow-up request uses the id from the reply and is started before the
                    // new profile is saved locally.
                    new ProfileRequest3(context, _id).makeAfterEditRequest();
                    new Me(people, context).saveMe();

                } catch (Exception e) {
                    // Network, body and JSON failures all end up here. The user sees the generic
                    // error string as a long toast, and saving is skipped when the failure happens
                    // before saveMe.
                    e.printStackTrace();
                    makeToast(context.getString(R.string.error));
                }
                return null;
            }
            // Runs on the UI thread after doInBackground returns, including after a caught
            // failure. An exception thrown before the try block skips it, and the flags are then
            // left as they were.
            protected void onPostExecute(Void aVoid) {
                new Me(context).setCalledC(false);
                new Me(context).setCalledP(false);
            }
        };
        task.execute();
    }

    /**
     * doInBackground runs off the UI thread, so the toast is posted through runOnUiThread instead
     * of being shown directly.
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
