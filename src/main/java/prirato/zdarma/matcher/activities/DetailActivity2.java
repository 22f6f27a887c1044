/*
 * Shows another user's profile from values passed as intent extras: a picture slider, the name
 * with an age, the about, work, hobbies and education sections, a location with a distance, and
 * back and block buttons. onCreate reads every extra and fills the views. getDistance runs a
 * background HTTP call, and its result reaches the labels through setDist on the UI thread. The
 * back button opens a socket, emits a visit event and closes the screen. The block button calls
 * BlockRequest and flips the isBlocked field, which decides the button's label.
 */
package prirato.zdarma.matcher.activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.daimajia.slider.library.Indicators.PagerIndicator;
import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.SliderTypes.DefaultSliderView;
import com.daimajia.slider.library.Transformers.BaseTransformer;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.joda.time.LocalDate;
import org.joda.time.Years;
import org.json.JSONException;
import org.json.JSONObject;

import prirato.zdarma.matcher.R;
import prirato.zdarma.matcher.requests.BlockRequest;
import prirato.zdarma.matcher.utils.Me;

public class DetailActivity2 extends AppCompatActivity {
    /**
     * These fields are filled only in the back button handler, just before the visit JSON is
     * built.
     */
    private String username, recipientname, myId, userid;
    private SliderLayout mDemoSlider;
    private TextView distance, number1Lbl, number2Lbl, number3Lbl;
    private String id;
    private Boolean isBlocked;
    /**
     * Created by the instance initializer when the activity is constructed, and replaced by a new
     * socket on each back tap.
     */
    private Socket socket;

    {
        // IO.socket only builds the client and does not connect. If the URI fails to parse, the
        // exception is only logged and socket stays null.
        try {
            socket = IO.socket("https://backend.example/");
        } catch (URISyntaxException e) {
            Log.d("myTag", e.getMessage());
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail_1);

        //        getting all the inputs
        Intent intent = getIntent();


        // Every string extra read here must be present, because the code calls equals or parseLong
        // on them with no null check. An empty string marks a field the user left blank.
        final String Inname = intent.getStringExtra("prirato.zdarma.matcher.DetailActivity2.name");
        final String Inpicture = intent.getStringExtra("prirato.zdarma.matcher.DetailActivity2.picture");
        final String Inpicture1 = intent.getStringExtra("prirato.zdarma.matcher.DetailActivity2.picture1");
        final String Inpicture2 = intent.getStringExtra("prirato.zdarma.matcher.DetailActivity2.picture2");
        final String Inpicture3 = intent.getStringExtra("prirato.zdarma.matcher.DetailActivity2.picture3");
        final String Inpicture4 = intent.getStringExtra("prirato.zdarma.matcher.DetailActivity2.picture4");
        final String Inabout = intent.getStringExtra("prirato.zdarma.matcher.DetailActivity2.about");
        final String Inwork = intent.getStringExtra("prirato.zdarma.matcher.DetailActivity2.work");
        final String Inhobbies = intent.getStringExtra("prirato.zdarma.matcher.DetailActivity2.hobbies");
        final String androidId = intent.getStringExtra("prirato.zdarma.matcher.DetailActivity2.androidID");
        final String iosID = intent.getStringExtra("prirato.zdarma.matcher.DetailActivity2.iosID");
        final String vip = intent.getStringExtra("prirato.zdarma.matcher.DetailActivity2.vip");
        final String Inlatitude = intent.getStringExtra("prirato.zdarma.matcher.DetailActivity2.latitude");
        final String Ineducation = intent.getStringExtra("prirato.zdarma.matcher.DetailActivity2.education");
        id = intent.getStringExtra("prirato.zdarma.matcher.DetailActivity2.id");
        final String Inbirthday = intent.getStringExtra("prirato.zdarma.matcher.DetailActivity2.birthday");
        final String Inonline = intent.getStringExtra("prirato.zdarma.matcher.DetailActivity2.online");
        // getBoolean gives false when the key is missing, which selects the female placeholder
        // below.
        final Boolean Ingender = getIntent().getExtras().getBoolean("prirato.zdarma.matcher.DetailActivity2.gender");

        //        fill the slider
        mDemoSlider = findViewById(R.id.slider);

        // Slot 0 always adds a slide: the picture URL when present, otherwise a placeholder chosen
        // by gender and scaled with Fit. So the slider is never empty.
        if (!Inpicture.equals("")) {
            DefaultSliderView tw = new DefaultSliderView(this);
            // initialize a DefaultSliderView
            tw.image(Inpicture)
                    .setScaleType(BaseSliderView.ScaleType.CenterCrop);

            //add your extra information
            tw.bundle(new Bundle());
            // "extra" carries the slot index as a string, from "0" to "4".
            tw.getBundle().putString("extra", "0");

            mDemoSlider.addSlider(tw);
            mDemoSlider.setCustomIndicator((PagerIndicator) findViewById(R.id.custom_indicator));
        } else {
            DefaultSliderView tw = new DefaultSliderView(this);
            // initialize a DefaultSliderView with the placeholder picture
            tw.image(Ingender ? R.drawable.placeholder_male : R.drawable.placeholder_female)
                    .setScaleType(BaseSliderView.ScaleType.Fit);

            //add your extra information
            tw.bundle(new Bundle());
            tw.getBundle().putString("extra", "0");

            mDemoSlider.addSlider(tw);
            mDemoSlider.setCustomIndicator((PagerIndicator) findViewById(R.id.custom_indicator));
        }
        // Slots 1 to 4 are added only when non-empty. For example, with pictures in slots 0 and 3,
        // the slider gets two slides tagged "0" and "3".
        if (!Inpicture1.equals("")) {
            DefaultSliderView tw1 = new DefaultSliderView(this);
            // initialize a DefaultSliderView
            tw1.image(Inpicture1)
                    .setScaleType(BaseSliderView.ScaleType.CenterCrop);

            //add your extra information
            tw1.bundle(new Bundle());
            tw1.getBundle().putString("extra", "1");

            mDemoSlider.addSlider(tw1);
            mDemoSlider.setCustomIndicator((PagerIndicator) findViewById(R.id.custom_indicator));
        }

        if (!Inpicture2.equals("")) {
            DefaultSliderView tw2 = new DefaultSliderView(this);
            // initialize a DefaultSliderView
            tw2.image(Inpicture2)
                    .setScaleType(BaseSliderView.ScaleType.CenterCrop);

            //add your extra information
            tw2.bundle(new Bundle());
            tw2.getBundle().putString("extra", "2");

            mDemoSlider.addSlider(tw2);
            mDemoSlider.setCustomIndicator((PagerIndicator) findViewById(R.id.custom_indicator));
        }
        if (!Inpicture3.equals("")) {
            DefaultSliderView tw3 = new DefaultSliderView(this);
            // initialize a DefaultSliderView
            tw3.image(Inpicture3)
                    .setScaleType(BaseSliderView.ScaleType.CenterCrop);

            //add your extra information
            tw3.bundle(new Bundle());
            tw3.getBundle().putString("extra", "3");

            mDemoSlider.addSlider(tw3);
            mDemoSlider.setCustomIndicator((PagerIndicator) findViewById(R.id.custom_indicator));
        }
        if (!Inpicture4.equals("")) {
            DefaultSliderView tw4 = new DefaultSliderView(this);
            // initialize a DefaultSliderView
            tw4.image(Inpicture4)
                    .setScaleType(BaseSliderView.ScaleType.CenterCrop);

            //add your extra information
            tw4.bundle(new Bundle());
            tw4.getBundle().putString("extra", "4");

            mDemoSlider.addSlider(tw4);
            mDemoSlider.setCustomIndicator((PagerIndicator) findViewById(R.id.custom_indicator));
        }


        // The custom indicator is set again after the preset, so custom_indicator is what shows
        // unless the single-picture branch below replaces it.
        mDemoSlider.setPresetIndicator(SliderLayout.PresetIndicators.Center_Bottom);
        mDemoSlider.setCustomIndicator((PagerIndicator) findViewById(R.id.custom_indicator));

        // Auto-cycling is off, so the user pages through the slides by swiping.
        mDemoSlider.stopAutoCycle();

        // only one picture: no paging animation
        if (Inpicture1.equals("") && Inpicture2.equals("") && Inpicture3.equals("") && Inpicture4.equals("")) {
            // With only slot 0 filled, the indicator switches to custom_indicator2, and a
            // transformer with an empty onTransform means paging draws no animation.
            mDemoSlider.stopAutoCycle();
            mDemoSlider.setCustomIndicator((PagerIndicator) findViewById(R.id.custom_indicator2));
            mDemoSlider.setPagerTransformer(false, new BaseTransformer() {
                @Override
                protected void onTransform(View view, float v) {
                }

            });
        }


//        getting a distance
        getDistance(id);
//        getting all the labels
        distance = findViewById(R.id.distance);
        number1Lbl = findViewById(R.id.number1);
        number2Lbl = findViewById(R.id.number2);
        number3Lbl = findViewById(R.id.number3);
        TextView name = findViewById(R.id.name);
        TextView about = findViewById(R.id.about);
        TextView work = findViewById(R.id.work);
        TextView education = findViewById(R.id.education);
        TextView hobbies = findViewById(R.id.hobbies);
        TextView location = findViewById(R.id.location);
//        getting a me object
        final Me me = new Me(getApplicationContext());
//        whether i have paid
        String paidPreference = HomeActivity.getDefaults("monthly_paid", getApplicationContext());
        //        getting a current time
        long unixTime = System.currentTimeMillis() / 1000L;
//        getting a user birthday
        Long birth = Long.parseLong(Inbirthday);
//        if i didnt pay or the birthdate is not correct
        if (!(paidPreference != null && paidPreference.equals("true") || me.loadMe().getPaytimeAndroid() > unixTime) || birth == 791685555) {
            number1Lbl.setVisibility(View.GONE);
            number2Lbl.setVisibility(View.GONE);
            number3Lbl.setVisibility(View.GONE);
        } else {
            number1Lbl.setVisibility(View.GONE);
            number2Lbl.setVisibility(View.GONE);
            number3Lbl.setVisibility(View.GONE);
        }
        LinearLayout about_layout = findViewById(R.id.about_layout);
        TextView about_icon = findViewById(R.id.about_icon);
        TextView about_header = findViewById(R.id.about_header);
        // Each of the four sections (about, profession, interest, school) hides its layout, icon
        // and header when its text is empty. The text is still set on all of them below.
        if (Inabout.equals("")) {
            about_layout.setVisibility(View.GONE);
            about_icon.setVisibility(View.GONE);
            about_header.setVisibility(View.GONE);
        }
        LinearLayout profession_layout = findViewById(R.id.profession_layout);
        TextView profession_icon = findViewById(R.id.profession_icon);
        TextView profession_header = findViewById(R.id.profession_header);
        if (Inwork.equals("")) {
            profession_layout.setVisibility(View.GONE);
            profession_icon.setVisibility(View.GONE);
            profession_header.setVisibility(View.GONE);
        }
        LinearLayout interest_layout = findViewById(R.id.interest_layout);
        TextView interest_icon = findViewById(R.id.interest_icon);
        TextView interest_header = findViewById(R.id.interest_header);
        if (Inhobbies.equals("")) {
            interest_layout.setVisibility(View.GONE);
            interest_icon.setVisibility(View.GONE);
            interest_header.setVisibility(View.GONE);
        }
        LinearLayout school_layout = findViewById(R.id.school_layout);
        TextView school_icon = findViewById(R.id.school_icon);
        TextView school_header = findViewById(R.id.school_header);
        if (Ineducation.equals("")) {
            school_layout.setVisibility(View.GONE);
            school_icon.setVisibility(View.GONE);
            school_header.setVisibility(View.GONE);
        }
        about.setText(Inabout);
        work.setText(Inwork);
        education.setText(Ineducation);
        hobbies.setText(Inhobbies);
//        filling the location if user has location and i also have one
        final String Inlocation = intent.getStringExtra("prirato.zdarma.matcher.DetailActivity2.location");
        String myLocation = me.loadMe().getLocation();
        // Location and distance show only when the latitude extra is not "50" and both this user's
        // and my location are real values, neither empty nor "Loading...".
        if (Inlatitude.equals("50") || Inlocation.equals("") || Inlocation.equals("Loading...") || myLocation.equals("") || myLocation.equals("Loading...")) {
            location.setText("");
            location.setVisibility(View.GONE);
            distance.setVisibility(View.GONE);
        } else {
            location.setText(Inlocation + " " + getResources().getString(R.string.around));
            distance.setVisibility(View.VISIBLE);
        }

        name.setText(Inname);
        // The age is added only when birth differs from 791685555; otherwise the plain name stays.
        if (birth != 791685555) {
            try {
                // Seconds are multiplied by 1000 to get milliseconds. The year, month and day are
                // formatted in the device's default time zone and rebuilt as a Joda LocalDate, and
                // yearsBetween counts only whole years. For example, a birthday that falls
                // tomorrow, 30 years back, gives 29. Any exception leaves the name set above with
                // no age.
                Date time = new java.util.Date(birth * 1000);
                SimpleDateFormat yearFormat = new SimpleDateFormat("yyyy");
                String year = yearFormat.format(time);
                SimpleDateFormat monthFormat = new SimpleDateFormat("MM");
                String month = monthFormat.format(time);
                SimpleDateFormat dayFormat = new SimpleDateFormat("dd");
                String day = dayFormat.format(time);
                LocalDate dt = new LocalDate(Integer.parseInt(year), Integer.parseInt(month), Integer.parseInt(day));
                LocalDate now = new LocalDate();
                Years age = Years.yearsBetween(dt, now);
                name.setText(Inname + ", " + age.getYears());
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            name.setText(Inname);
        }
//        back button: report the visit and close the screen
        Button btn_back = findViewById(R.id.saveBtn_detail);
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                try {
                    // Each tap builds a fresh socket and overwrites the field.
                    socket = IO.socket("https://backend.example/");
                } catch (URISyntaxException e) {
                    Log.d("myTag", e.getMessage());
                }

                // This is a final copy, so the anonymous listener can refer to this exact socket
                // even if the field changes.
                final Socket visit = socket;
                // The visit emitted below waits in the socket's buffer and goes out on connecting,
                // before this listener runs; then the socket closes.
                visit.once(Socket.EVENT_CONNECT, new Emitter.Listener() {
                    @Override
                    public void call(Object... args) {
                        visit.disconnect();
                    }
                });
                socket.connect();
                // This timestamp is in milliseconds since the epoch, unlike the seconds used for
                // the payment check.
                long time = new Date().getTime();
                final Me me = new Me(DetailActivity2.this);
                myId = me.loadMe().get_id();
                username = me.loadMe().getFirst_name();
                // This is the same extra that was stored in the id field in onCreate.
                userid = getIntent().getStringExtra("prirato.zdarma.matcher.DetailActivity2.id");
                recipientname = getIntent().getStringExtra("prirato.zdarma.matcher.DetailActivity2.name");

                JSONObject json = new JSONObject();
                try {
                    json.put("user", myId);
                    json.put("recipient", userid);
                    json.put("username", username);
                    json.put("recipientname", recipientname);
                    json.put("time", time);
                } catch (JSONException e) {
                    e.printStackTrace();
                    // After a JSONException, the toast shows but the partly filled JSON is still
                    // emitted below.
                    makeToast("something went wrong");
                }

                socket.emit("client-visit:message", json);


                // The screen closes right after the emit without waiting for the connection, which
                // goes on in the socket client's own threads.
                finish();
            }
        });

//        check if i blocked the user
        Boolean isBlock = false;
        List<String> blockList = me.loadMe().getBlock();
        // This is a linear scan of my block list, where duplicates are harmless and an empty list
        // leaves isBlock false. getBlock must not return null.
        for (int i = 0; i < blockList.size(); i++) {
            if (blockList.get(i).equals(id)) {
                isBlock = true;
            }
        }
        // isBlocked holds the button's current state. It is true when the shown user's id appears
        // anywhere in my block list.
        isBlocked = isBlock;
        final String blockTitle = getResources().getString(R.string.block);
        final String unblockTitle = getResources().getString(R.string.unblock);


        Button btnblock = findViewById(R.id.block);
        btnblock.setText(isBlocked ? unblockTitle : blockTitle);
        btnblock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Me me = new Me(DetailActivity2.this);
                String myId = me.loadMe().get_id();
                // The same request is sent for both block and unblock, with my id and the shown
                // user's id.
                new BlockRequest(DetailActivity2.this, myId, id).makeRequest();

                Button btn = findViewById(R.id.block);
                // The state and label flip once makeRequest returns, so the label alternates with
                // each tap.
                isBlocked = !isBlocked;
                btn.setText(isBlocked ? unblockTitle : blockTitle);


            }
        });


    }


    /**
     * Fetches my distance to the user with the given id, plus three numbers, on a background
     * thread, then hands them to setDist.
     */
    public void getDistance(final String id) {
        class getDistanceTask extends AsyncTask<String, Void, Void> {
            @Override
            protected Void doInBackground(String... strings) {

                OkHttpClient client = new OkHttpClient();
                JSONObject jsonBody = new JSONObject();


                try {
                    // The body carries my own id and the target id, and the URL repeats the target
                    // as the _id query parameter. The Authorization header is the stored token as
                    // it is.
                    jsonBody.put("_id", new Me(DetailActivity2.this).loadId());
                    jsonBody.put("target", id);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                MediaType JSON = MediaType.parse("application/json; charset=utf-8");
                RequestBody body = RequestBody.create(JSON, jsonBody.toString());
                Request request = new Request.Builder().addHeader("Authorization", new Me(DetailActivity2.this).loadToken()).post(body).url("https://backend.example/api/user/distance?_id=" + id).build();
                try {
                    // execute blocks until the response arrives, which is allowed only because
                    // this runs in doInBackground.
                    Response response = client.newCall(request).execute();
                    JSONObject obj = new JSONObject(response.body().string());
                    // All four keys are needed. A missing key or a failed call throws, the catch
                    // below only prints it, and the labels keep their layout text.
                    Integer distanceValue = obj.getInt("distance");
                    Integer number1Value = obj.getInt("number1");
                    Integer number2Value = obj.getInt("number2");
                    Integer number3Value = obj.getInt("number3");
                    // Integer division turns metres into whole kilometres, so 2500 becomes 2 and
                    // 999 becomes 0.
                    setDist(distanceValue / 1000, number1Value, number2Value, number3Value);
                } catch (Exception e2) {
                    e2.printStackTrace();
                }


                return null;

            }
        }

        new getDistanceTask().execute();
    }

    /**
     * The toast is posted to the UI thread, so this can be called from any thread.
     */
    private void makeToast(final String s) {
        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    Toast.makeText(DetailActivity2.this, s, Toast.LENGTH_LONG).show();

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * @param distanceKm distance of the user
     */
    private void setDist(final int distanceKm, final int number1, final int number2, final int number3) {

        // setDist is called from the background task, so the view updates are posted to the UI
        // thread.
        DetailActivity2.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // For example, a distanceKm of 2 shows as "2 " followed by the km_detail string.
                distance.setText(distanceKm + " " + getResources().getString(R.string.km_detail));

                // Each label reads as its resource string, a colon, the value and " %", for
                // example "…: 85 %".
                number1Lbl.setText(getResources().getString(R.string.number1) + ": " + number1 + " %");
                number2Lbl.setText(getResources().getString(R.string.number2) + ": " + number2 + " %");
                number3Lbl.setText(getResources().getString(R.string.number3) + ": " + number3 + " %");


            }
        });

    }

}
