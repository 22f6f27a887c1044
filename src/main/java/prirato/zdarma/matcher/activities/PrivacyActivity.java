/*
 * Builds a settings and information screen and loads localized privacy text into it. onCreate
 * gives the text rows and icon buttons their click handlers: most start an outside app (browser,
 * email chooser, share sheet), one opens another activity, and logout and account deletion sign
 * out, clear the stored session and go back to the login screen. It then picks a privacy document
 * id from the device language and sends one authorized GET through a Volley queue. On success it
 * fills a heading and twelve title labels from the response's "data" object. getTerms and
 * makeToast are separate helpers: the first runs a POST on a background thread, the second posts a
 * toast to the UI thread.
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
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

import prirato.zdarma.matcher.R;
import prirato.zdarma.matcher.models.People;
import prirato.zdarma.matcher.requests.DeleteRequest;
import prirato.zdarma.matcher.utils.Me;

public class PrivacyActivity extends AppCompatActivity {

    public Context context;
    TextView terms;
    TextView privacy;
    TextView follow;
    TextView about_app;
    TextView version;
    TextView contact;
    TextView review;
    TextView log_out;
    TextView delete_account;
    TextView follow_inst;
    TextView recommend;
    TextView share;
    /**
     * Profile loaded from Me in onCreate; the delete handler loads its own copy with a new Me
     * instead of reading this field.
     */
    private People people;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Initializes Joda-Time's Android time zone data before anything on this screen handles
        // dates.
        JodaTimeAndroid.init(this);
        setContentView(R.layout.activity_terms);
        // Runs after setContentView, because binding looks views up in the inflated layout; the
        // rows below are still found with findViewById.
        ButterKnife.bind(this);

        people = new Me(getApplicationContext()).loadMe();




        terms = findViewById(R.id.terms);
        terms.setText(R.string.terms_conditions);
        terms.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // ACTION_VIEW with an http URI lets the system pick a browser to show the terms
                // page.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.web.sampledate.example/terms"));
                startActivity(browserIntent);
            }
        });

        version = findViewById(R.id.version);
        version.setText(R.string.version);

        privacy = findViewById(R.id.privacy);
        privacy.setText(R.string.privacy);
        privacy.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.web.sampledate.example/privacy"));
                startActivity(browserIntent);
            }
        });

        log_out = findViewById(R.id.logout);
        log_out.setText(R.string.logout);
        log_out.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Signs out of the Facebook login SDK first, then clears the app's own session
                // through Me.logOut().
                LoginManager.getInstance().logOut();
                Intent intent = new Intent(PrivacyActivity.this, LoginActivity.class);
                // FLAG_ACTIVITY_CLEAR_TOP: if LoginActivity is already on the back stack, the
                // activities above it are removed instead of stacking a second login screen.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // finish() only schedules this activity to close, so the session clearing and
                // startActivity below still run from a live context.
                finish();
                new Me(PrivacyActivity.this).logOut();
                startActivity(intent);
                finish();
            }
        });

        contact = findViewById(R.id.contact);
        contact.setText(R.string.contact_us);
        contact.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                // The "message/rfc822" type narrows the chooser to apps that handle email.
                emailIntent.setType("message/rfc822");
                // EXTRA_EMAIL expects a String array, even for a single recipient.
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {"info@sampledate.example"});
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.contact_us));
                emailIntent.putExtra(Intent.EXTRA_TEXT, "");
                // createChooser shows the app picker each time instead of going straight to a
                // default email app.
                startActivity(Intent.createChooser(emailIntent, getString(R.string.send_email)));
            }
        });


        follow = findViewById(R.id.follow);
        follow.setText(R.string.follow);
        follow.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/sampledate"));
                startActivity(browserIntent);
            }
        });

        follow_inst = findViewById(R.id.follow_inst);
        follow_inst.setText(R.string.follow_instagram);
        follow_inst.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.instagram.com/sampledate"));
                startActivity(browserIntent);
            }
        });

        delete_account = findViewById(R.id.delete_account);
        delete_account.setText(R.string.delete_account);
        delete_account.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder;
                // On Lollipop and newer the dialog uses the custom alert theme; older versions get
                // the default AlertDialog look.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                    builder = new AlertDialog.Builder(PrivacyActivity.this, R.style.MyAlertDialogTheme);
                }
                else {
                    builder = new AlertDialog.Builder(PrivacyActivity.this);
                }
                builder.setTitle(getResources().getString(R.string.delete_account_header))
                        .setMessage(getResources().getString(R.string.delete_account_message))
                        .setPositiveButton(R.string.delete_account_button, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                // Deletion order: sign out of Facebook, read the stored profile's
                                // _id, send the delete request for that id, then clear the local
                                // session and open the login screen. The id is read before
                                // me.logOut() is called.
                                LoginManager.getInstance().logOut();
                                Me me = new Me(PrivacyActivity.this);
                                People people = me.loadMe();
                                String _id = people.get_id();
                                DeleteRequest dr = new DeleteRequest(PrivacyActivity.this, _id);
                                dr.makeRequest();
                                Intent intent = new Intent(PrivacyActivity.this, LoginActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                finish();
                                me.logOut();
                                startActivity(intent);
                            }
                        })
                        .setNeutralButton(R.string.back, new DialogInterface.OnClickListener() {
                            // Empty handler: an AlertDialog dismisses itself after any button
                            // press, so Back just closes it.
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });

                final AlertDialog alert = builder.create();

                // show() comes before the lookups below, because an AlertDialog creates its title,
                // message and button views only when it is first shown; looking them up earlier
                // returns null.
                alert.show();

                // The title and message views may be absent from the dialog layout, so both are
                // null-checked before they are resized.
                TextView textView = alert.findViewById(android.R.id.title);
                if(textView != null) {
                    textView.setTextSize(18);
                }
                TextView message = alert.findViewById(android.R.id.message);
                if(message != null) {
                    message.setTextSize(18);
                    message.setTextColor(Color.parseColor("#424242"));
                }

                // android.R.id.button1 is the positive button and button3 the neutral one; button2
                // would be the negative button, which is not set here.
                Button positive = alert.findViewById(android.R.id.button1);
                positive.setTextSize(17);

                Button neutral = alert.findViewById(android.R.id.button3);
                neutral.setTextSize(17);

                // Replaces the window's default background with a transparent one, so only the
                // dialog layout's own background is drawn.
                alert.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
        });

        share = findViewById(R.id.share);
        share.setText(R.string.share);
        share.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // Opens a web share page in the browser, with the site address passed as its u
                // query parameter.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/sharer.php?u=https://www.sampledate.example"));
                startActivity(browserIntent);
            }
        });

        recommend = findViewById(R.id.recommend);
        recommend.setText(R.string.recommand);
        recommend.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // ShareCompat builds an ACTION_SEND intent carrying the plain text below as
                // EXTRA_TEXT; the spaces only separate the store links inside one string.
                Intent shareIntent = ShareCompat.IntentBuilder.from(PrivacyActivity.this)

                        .setType("text/html")
                        .setText("Sampledate is available on Google Play and App Store               " +
                                "https://play.google.com/store/apps/details?id=prirato.zdarma.matcher               " +
                                "https://itunes.apple.com/us/app/sampledate/id0000000000?ls=1&mt=8")
                        .getIntent();

                // Starts the share only if some app can handle the intent; otherwise the click
                // does nothing, and startActivity never gets the chance to throw
                // ActivityNotFoundException.
                if (shareIntent.resolveActivity(getPackageManager()) != null) {
                    startActivity(shareIntent);
                }
            }
        });

        about_app = findViewById(R.id.about_app);
        about_app.setText(R.string.about_app);
        about_app.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // Opens the in-app about screen rather than a web page.
                Intent intent = new Intent(PrivacyActivity.this, ActivityAboutApp.class);
                startActivity(intent);
            }
        });

        review = findViewById(R.id.rate);
        review.setText(R.string.rate_settings);
        review.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=prirato.zdarma.matcher"));
                startActivity(browserIntent);
            }
        });


        // Each icon button below starts an ACTION_VIEW intent for one fixed page, the same way as
        // the text rows above.
        ImageButton btn_facebook = findViewById(R.id.buttonFacebook);
        btn_facebook.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/sampledate"));
                startActivity(browserIntent);
            }
        });


        ImageButton btn_play = findViewById(R.id.buttonPlay);
        btn_play.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://youtu.be/a_UXKbPtoSk"));
                startActivity(browserIntent);
            }
        });

        ImageButton btn_twitter = findViewById(R.id.buttonTwitter);
        btn_twitter.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.twitter.com/sampledate"));
                startActivity(browserIntent);
            }
        });

        ImageButton btn_instagram = findViewById(R.id.buttonInstagram);
        btn_instagram.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.instagram.com/sampledate"));
                startActivity(browserIntent);
            }
        });

        ImageButton btn_icon = findViewById(R.id.buttonIcon);
        btn_icon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.sampledate.example"));
                startActivity(browserIntent);
            }
        });




        // Despite the id, this button saves nothing; it only closes the screen.
        Button btn = findViewById(R.id.saveBtn);
        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Keeps the soft keyboard hidden when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);


        // Declared final so the anonymous Volley listener below can capture them; the listener
        // fills them when the response arrives.
        final TextView lbltitle = findViewById(R.id.title);
        final TextView lbltitle1 = findViewById(R.id.title1);
        final TextView lbltitle2 = findViewById(R.id.title2);
        final TextView lbltitle3 = findViewById(R.id.title3);
        final TextView lbltitle4 = findViewById(R.id.title4);
        final TextView lbltitle5 = findViewById(R.id.title5);
        final TextView lbltitle6 = findViewById(R.id.title6);
        final TextView lbltitle7 = findViewById(R.id.title7);
        final TextView lbltitle8 = findViewById(R.id.title8);
        final TextView lbltitle9 = findViewById(R.id.title9);
        final TextView lbltitle10 = findViewById(R.id.title10);
        final TextView lbltitle11 = findViewById(R.id.title11);
        final TextView lbltitle12 = findViewById(R.id.title12);








        // Privacy text document id chosen by the device language
        String id;

        // Picks the privacy document id from the device's ISO 639 language code. Several languages
        // share an id. For example, "sk" gets the same id as "cs", and "hu", "ja" and any language
        // not listed, such as "en", fall through to the same id as the else branch. "iw" and "in"
        // are the legacy codes that Java's Locale returns for Hebrew and Indonesian.
        if (Locale.getDefault().getLanguage().equals("cs")) {
            id = "5ed24f597c213e044cc020c1";
        }
        else if (Locale.getDefault().getLanguage().equals("sk")) {
            id = "5ed24f597c213e044cc020c1";
        }
        else if (Locale.getDefault().getLanguage().equals("de")) {
            id = "5ed24f597c213e044cc020c2";
        }

        else if (Locale.getDefault().getLanguage().equals("pl")) {
            id = "5ed24f597c213e044cc020c8";
        }

        else if (Locale.getDefault().getLanguage().equals("it")) {
            id = "5ed24f597c213e044cc020c8";
        }

        else if (Locale.getDefault().getLanguage().equals("es")) {
            id = "5ed24f597c213e044cc020c4";
        }

        else if (Locale.getDefault().getLanguage().equals("pt")) {
            id = "5ed24f597c213e044cc020c5";
        }

        else if (Locale.getDefault().getLanguage().equals("fr")) {
            id = "5ed24f597c213e044cc020c3";
        }
        else if (Locale.getDefault().getLanguage().equals("hu")) {
            id = "5ed24f597c213e044cc020c8";
        }


        else if (Locale.getDefault().getLanguage().equals("hr")) {
            id = "5ed24f597c213e044cc020c8";
        }

        else if (Locale.getDefault().getLanguage().equals("bg")) {
            id = "5ed24f597c213e044cc020c8";
        }

        else if (Locale.getDefault().getLanguage().equals("fi")) {
            id = "5ed24f597c213e044cc020c8";
        }
        else if (Locale.getDefault().getLanguage().equals("da")) {
            id = "5ed24f597c213e044cc020c8";
        }
        else if (Locale.getDefault().getLanguage().equals("zh")) {
            id = "5ed24f597c213e044cc020c8";
        }
        else if (Locale.getDefault().getLanguage().equals("vi")) {
            id = "5ed24f597c213e044cc020c8";
        }

        else if (Locale.getDefault().getLanguage().equals("th")) {
            id = "5ed24f597c213e044cc020c8";
        }

        else if (Locale.getDefault().getLanguage().equals("ja")) {
            id = "5ed24f597c213e044cc020c8";
        }

        else if (Locale.getDefault().getLanguage().equals("iw")) {
            id = "5ed24f597c213e044cc020c8";
        }

        else if (Locale.getDefault().getLanguage().equals("in")) {
            id = "5ed24f597c213e044cc020c8";
        }
        else if (Locale.getDefault().getLanguage().equals("ir")) {
            id = "5ed24f597c213e044cc020c8";
        }
        else if (Locale.getDefault().getLanguage().equals("ru")) {
            id = "5ed24f597c213e044cc020c6";
        }
        else {
            id = "5ed24f597c213e044cc020c8";
        }



        // Creates a new queue for this one request; both callbacks stop it once the request has
        // finished.
        RequestQueue queue = Volley.newRequestQueue(getApplicationContext());

        // The id is one of the fixed strings chosen above and is appended as the _id query
        // parameter.
        String url = "https://backend.sampledate.example/api/user/user/privacy?_id=" + id;

        // A GET with no request body. Volley delivers both listeners on the main thread, which
        // lets them set label text directly.
        JsonObjectRequest req = new JsonObjectRequest(com.android.volley.Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Only one request goes through this queue, so it is stopped as soon as the
                // response arrives.
                queue.stop();

                // If the response has no "data" object, nothing below runs and the labels keep
                // their layout text.
                final boolean has=response.has("data");


                try {
                    if (has){
                        JSONObject obj= response.getJSONObject("data");
                        String _id;
                        String title1;
                        String title2;
                        String title3;
                        String title4;
                        String title5;
                        String title6;
                        String title7;
                        String title8;
                        String title9;
                        String title10;
                        String title11;
                        String title12;


                        // If "data" has no _id, getString throws a JSONException. The catch below
                        // then skips every label update, even when title fields are present.
                        _id = obj.getString("_id");


                        // A missing title becomes "", so its label is cleared. For example, if
                        // data holds only title1 and title2, then labels 3 to 12 are set to empty
                        // text.
                        if (obj.has("title1"))
                        {
                            title1=obj.getString("title1");
                        }
                        else
                        {
                            title1 = "";
                        }


                        if (obj.has("title2"))
                        {
                            title2=obj.getString("title2");
                        }
                        else
                        {
                            title2 = "";
                        }

                        if (obj.has("title3"))
                        {
                            title3=obj.getString("title3");
                        }
                        else
                        {
                            title3 = "";
                        }

                        if (obj.has("title4"))
                        {
                            title4=obj.getString("title4");
                        }
                        else
                        {
                            title4 = "";
                        }

                        if (obj.has("title5"))
                        {
                            title5=obj.getString("title5");
                        }
                        else
                        {
                            title5 = "";
                        }

                        if (obj.has("title6"))
                        {
                            title6=obj.getString("title6");
                        }
                        else
                        {
                            title6 = "";
                        }

                        if (obj.has("title7"))
                        {
                            title7=obj.getString("title7");
                        }
                        else
                        {
                            title7 = "";
                        }

                        if (obj.has("title8"))
                        {
                            title8=obj.getString("title8");
                        }
                        else
                        {
                            title8 = "";
                        }

                        if (obj.has("title9"))
                        {
                            title9=obj.getString("title9");
                        }
                        else
                        {
                            title9 = "";
                        }

                        if (obj.has("title10"))
                        {
                            title10=obj.getString("title10");
                        }
                        else
                        {
                            title10 = "";
                        }

                        if (obj.has("title11"))
                        {
                            title11=obj.getString("title11");
                        }
                        else
                        {
                            title11 = "";
                        }

                        if (obj.has("title12"))
                        {
                            title12=obj.getString("title12");
                        }
                        else
                        {
                            title12 = "";
                        }



                        // The heading comes from a string resource, not from the response.
                        lbltitle.setText(R.string.privacy);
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
                    e.printStackTrace();

                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On a network or HTTP error the queue is stopped and the error is logged; the
                // labels are left untouched.
                queue.stop();
                error.printStackTrace();

            }

        })
        {
            @Override
            public Map<String, String> getHeaders()throws AuthFailureError {
                HashMap<String,String> headers=new HashMap<>();
                headers.put("Authorization",new Me(PrivacyActivity.this.getApplicationContext()).loadToken());
                return headers;
            }
        };

        // Adding the request to the queue starts dispatch; the callbacks above run later, after
        // onCreate has returned.
        queue.add(req);
    }

    /**
     * Runs a background task that POSTs a JSON body with a fixed _id to the distance endpoint,
     * with the given id as the query parameter and the stored token as Authorization. It parses
     * distance, number1, number2 and number3 from the reply. Any failure is only logged, and
     * nothing is returned to the caller.
     */
    public void getTerms(final String id){
        AsyncTask<String, Void, Void> task = new AsyncTask<String, Void, Void>() {
            @Override
            protected Void doInBackground(String... strings) {
                // A new OkHttpClient is created on each call, so no connection pool is shared
                // between calls.
                OkHttpClient client = new OkHttpClient();
                JSONObject jsonBody = new JSONObject();
                try {
                    jsonBody.put("_id", "5ed250787c213e044cc020f4");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                MediaType JSON = MediaType.parse("application/json; charset=utf-8");
                // Sends the JSON object's text as the body, with the media type set to UTF-8 JSON.
                RequestBody body = RequestBody.create(JSON, jsonBody.toString());

                okhttp3.Request request = new okhttp3.Request.Builder()
                        .addHeader("Authorization", new Me(PrivacyActivity.this).loadToken())
                        .post(body)
                        .url("https://backend.sampledate.example/api/user/distance?_id=" + id)
                        .build();

                try {
                    // execute() blocks until the reply arrives, which is why this runs in
                    // doInBackground; a blocking call on the main thread throws
                    // NetworkOnMainThreadException.
                    okhttp3.Response response = client.newCall(request).execute();

                    // response.body().string() reads the whole body once. A non-JSON body, or a
                    // missing or non-integer field below, throws and lands in the catch.
                    JSONObject obj = new JSONObject(response.body().string());

                    Integer distance = obj.getInt("distance");
                    Integer number1 = obj.getInt("number1");
                    Integer number2 = obj.getInt("number2");
                    Integer number3 = obj.getInt("number3");

                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

        };
        // Started with no arguments; doInBackground ignores its varargs and uses the captured id.
        task.execute();

    }


    /**
     * Shows a long toast. The work goes through runOnUiThread, so background threads such as
     * doInBackground can call this too.
     */
    private void makeToast(final String s)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                Toast.makeText(PrivacyActivity.this, s, Toast.LENGTH_LONG).show();

            }

        });
    }
    @Override
    public void onBackPressed() {
        finish();
    }
}
