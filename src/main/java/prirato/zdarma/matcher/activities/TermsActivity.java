/*
 * Shows a settings and information screen whose rows and icon buttons open web pages, an email
 * chooser, a share sheet or the about screen, or sign the user out. Every handler is wired in
 * onCreate, which also loads the stored profile, picks a document id from the device language and
 * fetches a JSON object whose data fields title1 to title12 fill twelve labels. Account deletion
 * goes through a confirmation dialog that sends a delete request for the stored user id, clears
 * local login state and restarts at the login screen. getTerms runs a separate background POST
 * with OkHttp and parses numeric fields from the reply.
 */
package prirato.zdarma.matcher.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ShareCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;

import com.android.volley.AuthFailureError;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.facebook.login.LoginManager;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.danlew.android.joda.JodaTimeAndroid;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

import prirato.zdarma.matcher.R;
import prirato.zdarma.matcher.models.People;
import prirato.zdarma.matcher.requests.DeleteRequest;
import prirato.zdarma.matcher.utils.Me;

public class TermsActivity extends AppCompatActivity {

    /**
     * Row labels looked up by id in onCreate; each gets its text from a string resource, and all
     * but version also get a click handler.
     */
    TextView terms;
    TextView contact;
    TextView version;
    TextView privacy;
    TextView log_out;
    TextView follow_inst;
    TextView follow;
    TextView delete_account;
    TextView share;
    TextView about_app;
    TextView recommend;
    TextView review;

    /**
     * Profile read from local storage when the screen is created; the delete handler loads its own
     * copy instead of reading this field.
     */
    private People people;

    public Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Joda-Time needs its time zone data initialised before any Joda type is used, so this
        // runs before the layout is set.
        JodaTimeAndroid.init(this);
        setContentView(R.layout.activity_terms);

        // No fields here carry binding annotations, so every view below is still fetched with
        // findViewById.
        ButterKnife.bind(this);

        // Loaded once per onCreate, so a profile saved after this screen opened is not seen
        // through this field.
        people = new Me(getApplicationContext()).loadMe();

        terms = findViewById(R.id.terms);
        terms.setText(R.string.terms_conditions);
        terms.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // An ACTION_VIEW intent with an http URI lets the system pick a browser or an app
                // registered for that address.
                Intent browserIntent =
                        new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://www.web.datingapp.example/terms"));
                startActivity(browserIntent);
            }});

        version = findViewById(R.id.version);
        version.setText(R.string.version);

        privacy = findViewById(R.id.privacy);
        privacy.setText(R.string.privacy);
        privacy.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent browserIntent =
                        new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://www.web.datingapp.example/privacy"));
                startActivity(browserIntent);
            }});

        log_out = findViewById(R.id.logout);
        log_out.setText(R.string.logout);
        // Sign-out clears the Facebook session first and then the app's own stored login data, and
        // only after both does it open the login screen.
        log_out.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                LoginManager.getInstance().logOut();
                Intent intent = new Intent(TermsActivity.this, LoginActivity.class);
                // With CLEAR_TOP, an existing LoginActivity in the task is brought forward and the
                // activities above it are removed.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                finish();

                // Runs before startActivity, so the login screen is launched only after this call
                // has returned.
                new Me(TermsActivity.this).logOut();
                startActivity(intent);
                finish();
            }});


        contact = findViewById(R.id.contact);
        contact.setText(R.string.contact_us);
        contact.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // ACTION_SEND with the message/rfc822 type narrows the chooser to apps that handle
                // email; EXTRA_EMAIL has to be a String array, even for one address.
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setType("message/rfc822");
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"info@datingapp.example"});
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.contact_us));
                emailIntent.putExtra(Intent.EXTRA_TEXT, "");
                // createChooser shows the picker every time, even if the user has set a default
                // email app.
                startActivity(Intent.createChooser(emailIntent, getString(R.string.send_email)));
            }});

        follow = findViewById(R.id.follow);
        follow.setText(R.string.follow);
        follow.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent browserIntent =
                        new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://www.facebook.com/exampledating"));
                startActivity(browserIntent);
            }});

        follow_inst = findViewById(R.id.follow_inst);
        follow_inst.setText(R.string.follow_instagram);
        follow_inst.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent browserIntent =
                        new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://www.instagram.com/exampledating"));
                startActivity(browserIntent);
            }});

        delete_account = findViewById(R.id.delete_account);
        delete_account.setText(R.string.delete_account);
        delete_account.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AlertDialog.Builder builder;
                // From API 21 up the dialog uses the custom theme; older devices get the default
                // dialog theme.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                    builder = new AlertDialog.Builder(TermsActivity.this, R.style.MyAlertDialogTheme);
                } else {
                    builder = new AlertDialog.Builder(TermsActivity.this);
                }
                builder.setTitle(getResources().getString(R.string.delete_account_header))
                        .setMessage(getResources().getString(R.string.delete_account_message))
                        .setPositiveButton(R.string.delete_account_button, new DialogInterface.OnClickListener() {
                            // Confirm path: sign out of Facebook, read the user id from the stored
                            // profile, send the delete request, then clear local data and go to
                            // login.
                            public void onClick(DialogInterface dialog, int which) {
                                LoginManager.getInstance().logOut();
                                Me myData = new Me(TermsActivity.this);
                                People people = myData.loadMe();
                                // The id comes from a fresh loadMe call, so it reflects whatever
                                // profile is stored at the moment the button is pressed.
                                String userId = people.get_id();

                                // The request gets this activity as its context even though the
                                // activity is finished a few lines later.
                                DeleteRequest dr = new DeleteRequest(TermsActivity.this, userId);
                                dr.makeRequest();

                                Intent intent = new Intent(TermsActivity.this, LoginActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                // finish only marks the activity to close; the calls after it in
                                // this handler still run.
                                finish();
                                // Runs after the user id has been read and handed to the delete
                                // request.
                                myData.logOut();
                                startActivity(intent);
                            }
                        })
                        .setNeutralButton(R.string.back, new DialogInterface.OnClickListener() {
                            // The dialog dismisses itself on any button press, so the back button
                            // needs no code of its own.
                            public void onClick(DialogInterface dialog, int which) { }
                        });
                AlertDialog alert = builder.create();
                alert.show();

                // The dialog's views exist only after show(), which is why the styling happens
                // here and not on the builder.
                TextView title = alert.findViewById(android.R.id.title);
                // Title and message are looked up by platform ids and null-checked, because a
                // theme may not provide them.
                if (title != null){
                    title.setTextSize(18);
                }
                TextView msg = alert.findViewById(android.R.id.message);
                if (msg != null) {
                    msg.setTextSize(18);
                    msg.setTextColor(Color.parseColor("#424242"));
                }

                // button1 is the positive slot and button3 the neutral slot, matching the two
                // buttons set on the builder.
                Button btn_first = alert.findViewById(android.R.id.button1);
                btn_first.setTextSize(17);
                Button btn_third = alert.findViewById(android.R.id.button3);
                btn_third.setTextSize(17);

                // Removing the window's default background leaves only the dialog content's own
                // background visible.
                alert.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }});

        share = findViewById(R.id.share);
        share.setText(R.string.share);
        share.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Shares through the Facebook sharer page in a browser, passing the site address
                // as the u parameter.
                Intent browserIntent =
                        new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://www.facebook.com/sharer.php?u=https://www.datingapp.example"));
                startActivity(browserIntent);
            }});

        recommend = findViewById(R.id.recommend);
        recommend.setText(R.string.recommand);
        recommend.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // ShareCompat builds an ACTION_SEND intent; the text carries both store links, so
                // any app that accepts text/html can post it.
                Intent shareIntent = ShareCompat.IntentBuilder.from(TermsActivity.this)
                        .setType("text/html")
                        .setText("ExampleDating is available on Google Play and App Store " +
                                "              https://play.google.com/store/apps/details?id=prirato.zdarma.matcher " +
                                "              https://itunes.apple.com/us/app/exampledating/id0000000000?ls=1&mt=8")
                        .getIntent();
                // resolveActivity returns null when no installed app accepts the intent, and then
                // the tap does nothing.
                if (shareIntent.resolveActivity(getPackageManager()) != null) {
                    startActivity(shareIntent);
                }
            }});

        about_app = findViewById(R.id.about_app);
        about_app.setText(R.string.about_app);
        about_app.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Explicit intent, so the about screen always opens inside this app.
                Intent intent = new Intent(TermsActivity.this, ActivityAboutApp.class);
                startActivity(intent);
            }});

        review = findViewById(R.id.rate);
        review.setText(R.string.rate_settings);
        review.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The store address may be handled by a store app instead of a browser, depending
                // on what the device has registered.
                Intent browserIntent =
                        new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/apps/details?id=prirato.zdarma.matcher"));
                startActivity(browserIntent);
            }
        });


        // The icon buttons repeat some row actions; the Facebook and Instagram icons open the same
        // pages as the follow rows.
        ImageButton btn_facebook = findViewById(R.id.buttonFacebook);
        btn_facebook.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent browserIntent =
                        new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://www.facebook.com/exampledating"));
                startActivity(browserIntent);
            }});

        ImageButton btn_play = findViewById(R.id.buttonPlay);
        btn_play.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent browserIntent =
                        new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://youtu.be/EXAMPLE_VIDEO"));
                startActivity(browserIntent);
            }});


        ImageButton btn_twitter = findViewById(R.id.buttonTwitter);
        btn_twitter.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent browserIntent =
                        new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://www.twitter.com/exampledating"));
                startActivity(browserIntent);
            }});


        ImageButton btn_instagram = findViewById(R.id.buttonInstagram);
        btn_instagram.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent browserIntent =
                        new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://www.instagram.com/exampledating"));
                startActivity(browserIntent);
            }});




        ImageButton btn_icon = findViewById(R.id.buttonIcon);
        btn_icon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent browserIntent =
                        new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://www.datingapp.example"));
                startActivity(browserIntent);
            }});


        // The save button only closes the screen; nothing on it is written anywhere.
        Button btn = findViewById(R.id.saveBtn);
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        // Keeps the soft keyboard hidden whenever this window gains focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // The first label always gets a fixed string resource; labels one to twelve are filled
        // from the server reply.
        TextView lbltitle = findViewById(R.id.title);
        TextView lbltitle1 = findViewById(R.id.title1);
        TextView lbltitle2 = findViewById(R.id.title2);
        TextView lbltitle3 = findViewById(R.id.title3);
        TextView lbltitle4 = findViewById(R.id.title4);
        TextView lbltitle5 = findViewById(R.id.title5);
        TextView lbltitle6 = findViewById(R.id.title6);
        TextView lbltitle7 = findViewById(R.id.title7);
        TextView lbltitle8 = findViewById(R.id.title8);
        TextView lbltitle9 = findViewById(R.id.title9);
        TextView lbltitle10 = findViewById(R.id.title10);
        TextView lbltitle11 = findViewById(R.id.title11);
        TextView lbltitle12 = findViewById(R.id.title12);
        // Pick the terms document matching the device language
        String id;
        // Several languages map to the same id, and any language not listed falls to the final
        // else; Locale reports Hebrew and Indonesian with the older codes iw and in, which is why
        // those codes are checked.
        if (Locale.getDefault().getLanguage().equals("cs")) {
            id = "5ed250787c213e044cc020f0";

        } else if (Locale.getDefault().getLanguage().equals("sk")) {
            id = "5ed250787c213e044cc020f0";
        } else if (Locale.getDefault().getLanguage().equals("de")) {
            id  = "5ed250787c213e044cc020f1";

        } else if (Locale.getDefault().getLanguage().equals("pl")) {
            id = "5ed250787c213e044cc020f6";

        } else if (Locale.getDefault().getLanguage().equals("it")) {
            id = "5ed250787c213e044cc020f6";

        } else if (Locale.getDefault().getLanguage().equals("es")) {
            id = "5ed250787c213e044cc020f3";

        } else if (Locale.getDefault().getLanguage().equals("pt")) {
            id = "5ed250787c213e044cc020f4";

        } else if (Locale.getDefault().getLanguage().equals("fr")) {
            id = "5ed250787c213e044cc020f2";

        } else if (Locale.getDefault().getLanguage().equals("hu")) {
            id = "5ed250787c213e044cc020f6";

        } else if (Locale.getDefault().getLanguage().equals("hr")) {
            id = "5ed250787c213e044cc020f6";

        } else if (Locale.getDefault().getLanguage().equals("bg")) {
            id = "5ed250787c213e044cc020f6";

        } else if (Locale.getDefault().getLanguage().equals("fi")) {
            id = "5ed250787c213e044cc020f6";

        } else if (Locale.getDefault().getLanguage().equals("da")) {
            id = "5ed250787c213e044cc020f6";

        } else if (Locale.getDefault().getLanguage().equals("zh")) {
            id = "5ed250787c213e044cc020f6";

        } else if (Locale.getDefault().getLanguage().equals("vi")) {
            id = "5ed250787c213e044cc020f6";

        } else if (Locale.getDefault().getLanguage().equals("th")) {
            id = "5ed250787c213e044cc020f6";

        } else if (Locale.getDefault().getLanguage().equals("ja")) {
            id = "5ed250787c213e044cc020f6";

        } else if (Locale.getDefault().getLanguage().equals("iw")) {
            id = "5ed250787c213e044cc020f6";

        } else if (Locale.getDefault().getLanguage().equals("in")) {
            id = "5ed250787c213e044cc020f6";

        } else if (Locale.getDefault().getLanguage().equals("ir")) {
            id = "5ed250787c213e044cc020f6";

        } else if (Locale.getDefault().getLanguage().equals("ru")) {
            id = "5ed250787c213e044cc020f5";

        } else {
            id = "5ed250787c213e044cc020f6";
        }
        // A new Volley queue is created on every onCreate and stopped once the reply is in. Volley
        // delivers the listener callbacks on the main thread, so the labels can be set directly
        // inside them.
        RequestQueue queue = Volley.newRequestQueue(getApplicationContext());
        // The id goes straight into the query string without encoding; every id above contains
        // only letters and digits.
        String url = "https://server.datingapp.example/api/user/user/terms" +  "?_id=" + id;
        // A GET with a null body; the reply must be a JSON object, otherwise Volley calls the
        // error listener.
        JsonObjectRequest objectRequest = new JsonObjectRequest(com.android.volley.Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // The queue serves only this request, so both listeners stop it as soon as they
                // run.
                queue.stop();

                // A reply with no data key leaves every label with its layout text.
                boolean hasData = response.has("data");
                try {
                    if (hasData) {
                        JSONObject data = response.getJSONObject("data");
                        // getString throws when _id is missing, and the catch below then skips
                        // every label update.
                        String documentId = data.getString("_id");
                        String title1, title2, title3, title4, title5, title6, title7, title8, title9, title10, title11, title12;
                        // Each missing title becomes an empty string, so its label is cleared
                        // rather than left with the layout text; for example, a reply with only
                        // title1 and title2 empties labels three to twelve.
                        if (data.has("title1")) {
                            title1 = data.getString("title1");
                        } else {
                            title1 = "";
                        }
                        if (data.has("title2")) {
                            title2 = data.getString("title2");
                        } else {
                            title2 = "";
                        }
                        if (data.has("title3")) {
                            title3 = data.getString("title3");
                        } else {
                            title3 = "";
                        }
                        if (data.has("title4")) {
                            title4 = data.getString("title4");
                        } else {
                            title4 = "";
                        }
                        if (data.has("title5")) {
                            title5 = data.getString("title5");
                        } else {
                            title5 = "";
                        }
                        if (data.has("title6")) {
                            title6 = data.getString("title6");
                        } else {
                            title6 = "";
                        }

                        if (data.has("title7")) {
                            title7 = data.getString("title7");
                        } else {
                            title7 = "";
                        }

                        if (data.has("title8")) {
                            title8 = data.getString("title8");
                        } else {
                            title8 = "";
                        }

                        if (data.has("title9")) {
                            title9 = data.getString("title9");
                        } else {
                            title9 = "";
                        }
                        if (data.has("title10")) {
                            title10 = data.getString("title10");
                        } else {
                            title10 = "";
                        }
                        if (data.has("title11")) {
                            title11 = data.getString("title11");
                        } else {
                            title11 = "";
                        }
                        if (data.has("title12")) {
                            title12 = data.getString("title12");
                        } else {
                            title12 = "";
                        }

                        // Labels are set only after every field has been read, so an exception
                        // while reading leaves all thirteen unchanged.
                        lbltitle.setText(R.string.terms_conditions);
                        lbltitle1.setText(title1);
                        lbltitle2.setText(title2);
                        lbltitle3.setText(title3);

                        lbltitle4.setText(title4);

                        lbltitle5.setText(title5);
                        lbltitle6.setText(title6);
                        lbltitle7.setText(title7);

                        lbltitle8.setText(title8);
                        lbltitle9.setText(title9);
                        lbltitle10.setText(title10);
                        lbltitle11.setText(title11);
                        lbltitle12.setText(title12);

                    }
                } catch (Exception e) {
                    // Any JSON error ends the handler after logging the stack trace; the user sees
                    // no message.
                    e.printStackTrace();
                }

            }


        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On a network or HTTP error the queue is stopped and the labels keep their layout
                // text.
                queue.stop();
                error.printStackTrace();
            }
        }) {
            // Volley calls getHeaders when the request is sent, so the token is read from storage
            // at that time and not when the request is built.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                // The stored token is sent as-is as the Authorization value, with no scheme prefix
                // added.
                headers.put("Authorization", new Me(getApplicationContext()).loadToken());
                return headers;
            }
        };


        // newRequestQueue starts the queue, so adding the request sends it without a separate
        // start call.
        queue.add(objectRequest);




    }

    /**
     * Runs the request in an AsyncTask because OkHttp's execute blocks, and blocking calls cannot
     * run on the main thread; the method returns as soon as the task is queued.
     */
    public void getTerms(final String id) {
        AsyncTask<String, Void, Void> callAsync = new AsyncTask<String, Void, Void>() {

            @Override
            protected Void doInBackground(String... voids) {
                OkHttpClient okHttpClient = new OkHttpClient();
                JSONObject jsonBody = new JSONObject();

                try {

                    // The body field is a fixed value set here; the id parameter of this method
                    // goes only into the query string.
                    jsonBody.put("_id", "5ed250787c213e044cc020f4");

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The charset in the media type tells OkHttp to encode the body string as UTF-8.
                final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
                RequestBody body1 = RequestBody.create(JSON, jsonBody.toString());

                Request request = new Request.Builder()
                        .addHeader("Authorization", new Me(TermsActivity.this).loadToken())
                        .post(body1)
                        .url("https://server.datingapp.example/api/user/distance" + "?_id=" + id)
                        .build();
                try {
                    // execute blocks this worker thread until the response arrives or the call
                    // fails; either failure ends in the catch.
                    okhttp3.Response response = okHttpClient.newCall(request).execute();
                    // The body can be read only once, so it is turned into a string a single time
                    // and parsed.
                    JSONObject jsonObject = new JSONObject(response.body().string());
                    // getInt throws when a key is missing or not numeric, which skips the
                    // remaining reads.
                    Integer distance = jsonObject.getInt("distance");
                    Integer number1 = jsonObject.getInt("number1");
                    Integer number2 = jsonObject.getInt("number2");
                    Integer number3 = jsonObject.getInt("number3");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return null;
            }

        };
        // Started with no arguments; the id reaches the task through the captured final parameter.
        callAsync.execute();
    }

    /**
     * runOnUiThread lets this be called from background threads, since a Toast has to be shown
     * from the main thread.
     */
    private void makeToast(final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(TermsActivity.this, msg, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Back closes the screen directly, the same as the save button.
     */
    @Override
    public void onBackPressed() {
        finish();
    }
}
