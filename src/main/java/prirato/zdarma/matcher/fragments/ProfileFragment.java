/*
 * Builds the own-profile screen from the profile that Me loads. onCreateView inflates the layout,
 * shows the avatar or a circular gender placeholder, schedules a one-time no-photo prompt, fills a
 * three-slide slider, wires the share button and writes the about, work, education and
 * name-with-age fields. Tapping the photo or pen opens ProfileActivityDetail with request code
 * 10001 and syncs the gender news topic subscription. onActivityResult detaches and reattaches the
 * fragment so its view is rebuilt from freshly loaded data. setUserVisibleHint repeats the avatar
 * and text refresh, but only after onCreateView has assigned rootView and set isCalled.
 */
package prirato.zdarma.matcher.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ShareCompat;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.daimajia.slider.library.Indicators.PagerIndicator;
import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.SliderTypes.DefaultSliderView;
import com.google.firebase.messaging.FirebaseMessaging;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.joda.time.LocalDate;
import org.joda.time.Years;

import prirato.zdarma.matcher.R;
import prirato.zdarma.matcher.activities.ProfileActivityDetail;
import prirato.zdarma.matcher.models.People;
import prirato.zdarma.matcher.utils.CircleTransform;
import prirato.zdarma.matcher.utils.Me;

/**
 * Shows the signed-in user's own profile: avatar, info slider, share button and text fields, all
 * read from the profile stored through Me. The avatar and text fields are also refreshed in
 * setUserVisibleHint once the view exists.
 */
public class ProfileFragment extends Fragment {


    /**
     * Slider holding the three info images, assigned in onCreateView.
     */
    public SliderLayout mDemoSlider;

    /**
     * Profile last read through Me; each click handler and setUserVisibleHint reload it, so it can
     * be newer than what the view currently shows.
     */
    private People people;
    /**
     * Inflated layout, kept so setUserVisibleHint can look up the avatar and text views outside
     * onCreateView.
     */
    private View rootView;
    /**
     * Set to true only at the end of onCreateView; it guards setUserVisibleHint, which the
     * framework can call before any view exists, so rootView is read only after it has been
     * assigned.
     */
    private Boolean isCalled = false;


    public ProfileFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // If the fragment still holds a view from an earlier pass, that view is removed from its
        // parent before a new one is inflated, so the old hierarchy does not stay in the
        // container.
        if (getView() != null) {
            ViewGroup parent = (ViewGroup) getView().getParent();
            if (parent != null)
                parent.removeView(getView());
        }
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.fragment_profile, container, false);

        mDemoSlider = rootView.findViewById(R.id.slider);

        // Created on the main thread here, so the delayed dialog below runs on the UI thread.
        final Handler handler = new Handler();

        // >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>
        // LOAD DATA
        // <<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<

        Me me = new Me(getContext());
        // Every later section of this method reads this one snapshot.
        people = me.loadMe();

        // >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>
        // CHANGE PHOTO HANDLER
        // <<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<

        final ImageView photo = rootView.findViewById(R.id.iv_photo);
        final ImageView pen = rootView.findViewById(R.id.pen);

        photo.setClickable(true);
        pen.setClickable(true);

        // Opens the detail editor with request code 10001, which onActivityResult matches, then
        // re-syncs the gender topic. startActivityForResult returns at once, so loadMe here reads
        // the profile as stored before any edit made on the detail screen.
        photo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ProfileActivityDetail.class);
                startActivityForResult(intent, 10001);

                Me me = new Me(getContext());
                people = me.loadMe();
                // A profile with no stored gender counts as not male, as the profile requests do.
                Boolean isMale = people.getGender();

                if (Boolean.TRUE.equals(isMale)) {
                    FirebaseMessaging.getInstance().subscribeToTopic("news_male");
                    FirebaseMessaging.getInstance().unsubscribeFromTopic("news_female");
                } else {
                    FirebaseMessaging.getInstance().subscribeToTopic("news_female");
                    FirebaseMessaging.getInstance().unsubscribeFromTopic("news_male");
                }
            }
        });
        // Opens the same editor with the same request code; the final if/else decides which gender
        // topic ends up subscribed.
        pen.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ProfileActivityDetail.class);
                startActivityForResult(intent, 10001);

                FirebaseMessaging.getInstance().subscribeToTopic("news_male");
                FirebaseMessaging.getInstance().unsubscribeFromTopic("news_female");

                Me me = new Me(getContext());
                people = me.loadMe();
                Boolean isMale = people.getGender();

                if (Boolean.TRUE.equals(isMale)) {
                    FirebaseMessaging.getInstance().subscribeToTopic("news_male");
                    FirebaseMessaging.getInstance().unsubscribeFromTopic("news_female");
                } else {
                    FirebaseMessaging.getInstance().subscribeToTopic("news_female");
                    FirebaseMessaging.getInstance().unsubscribeFromTopic("news_male");
                }

            }
        });

        // >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>
        // SHOW PICTURES
        // <<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<

        String Inpicture = people.getPicture();
        // A non-empty picture URL wins and Picasso draws it through CircleTransform; otherwise a
        // known gender picks the male or female placeholder, made circular with
        // RoundedBitmapDrawable. With no picture and a null gender the image view keeps whatever
        // the layout gives it.
        Boolean isMale = people.getGender();

        if (!Inpicture.equals("")) {
            Picasso.with(getActivity()).load(Inpicture).transform(new CircleTransform()).into(photo);

        } else if (isMale != null){

            if (isMale) {
                Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.placeholder_male);
                RoundedBitmapDrawable drw = RoundedBitmapDrawableFactory.create(getResources(), icon);
                drw.setCircular(true);
                photo.setImageDrawable(drw);
            } else {
                Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.placeholder_female);
                RoundedBitmapDrawable drw = RoundedBitmapDrawableFactory.create(getResources(), icon);
                drw.setCircular(true);
                photo.setImageDrawable(drw);
            }

        }

        // @@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@
        // DIALOG
        // @@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@

        if (Inpicture.equals("")) {
            // The prompt is scheduled only when there is no picture, and runs 500 ms after the
            // view is built.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The screen may have been left within the half second.
                    if (getActivity() == null) return;

                    SharedPreferences pres = getActivity().getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE);
                    // The flag defaults to true, so the dialog appears on the first qualifying
                    // visit and is then suppressed while the stored false value remains.
                    boolean firstrun2 = pres.getBoolean("firstrun2", true);

                    if (firstrun2) {
                        AlertDialog.Builder builder;

                        // Lollipop and later get the themed builder; older versions use the
                        // default dialog theme.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            builder = new AlertDialog.Builder(getActivity(), R.style.MyAlertDialogTheme_intro);
                        } else {
                            builder = new AlertDialog.Builder(getActivity());
                        }
                        builder.setTitle(getResources().getString(R.string.no_photo_header))
                                .setMessage(getResources().getString(R.string.no_photo_text))
                                .setCancelable(false)
                                .setPositiveButton(R.string.load_photo, new DialogInterface.OnClickListener() {
                                    // Uses plain startActivity, so returning from this path does
                                    // not reach onActivityResult.
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        Intent intent = new Intent(getActivity(), ProfileActivityDetail.class);
                                        startActivity(intent);
                                    }
                                })
                                .setNeutralButton(R.string.no_try, new DialogInterface.OnClickListener() {
                                    // Does nothing beyond the dialog dismissing itself.
                                    public void onClick(DialogInterface dialog, int whichButton) {

                                    }
                                });
                        AlertDialog alert = builder.create();
                        alert.setIcon(R.mipmap.my_icon_11);
                        alert.show();
                        // Styling happens after show() because the title, message and button views
                        // are created only when the dialog is shown; the title and message lookups
                        // are null-checked.
                        TextView titleText = alert.findViewById(android.R.id.title);
                        if (titleText != null) {
                            titleText.setTextSize(17);
                        }
                        TextView messageText = alert.findViewById(android.R.id.message);
                        if (messageText != null) {
                            messageText.setTextSize(18);
                            messageText.setTextColor(Color.parseColor("#424242"));

                        }

                        ((Button) alert.findViewById(android.R.id.button3)).setTextColor(getResources().getColor(R.color.grey_600));
                        ((Button) alert.findViewById(android.R.id.button3)).setTextSize(17);

                        ((Button) alert.findViewById(android.R.id.button3)).setPadding(20,10,10,10);

                        ((Button) alert.findViewById(android.R.id.button1)).setBackgroundResource(R.drawable.round_image5);
                        ((Button) alert.findViewById(android.R.id.button1)).setTextColor(Color.WHITE);
                        ((Button) alert.findViewById(android.R.id.button1)).setTextSize(17);

                        // Makes the window background transparent so only the dialog content's own
                        // backgrounds are drawn.
                        alert.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                        // The flag is cleared only after the dialog was actually shown; apply
                        // writes it asynchronously.
                        pres.edit().putBoolean("firstrun2", false).apply();
                    }
                }
            }, 500);
        }

        // @@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@
        // SLIDER IMAGES
        // @@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@

        HashMap<String, String> url_maps = new HashMap<String, String>();

        // All three puts use the same key, so each one replaces the previous value and the map
        // holds a single entry; each loop therefore adds exactly one slide, giving in_img5,
        // in_img6 and in_img7 in that order.
        url_maps.put("", getString(R.string.in_img5));

        for (String name : url_maps.keySet()) {
            DefaultSliderView tw = new DefaultSliderView(getActivity());
            tw.description(name)
                    .image(url_maps.get(name))
                    .setScaleType(BaseSliderView.ScaleType.FitCenterCrop);

            // The same custom indicator is attached on every pass; repeating it has no further
            // effect on slide count.
            mDemoSlider.setCustomIndicator((PagerIndicator) rootView.findViewById(R.id.custom_indicator));

            mDemoSlider.addSlider(tw);
        }

        // Replaces the single map value, so the next loop adds only the in_img6 slide.
        url_maps.put("", getString(R.string.in_img6));

        for (String name : url_maps.keySet()) {
            DefaultSliderView tw = new DefaultSliderView(getActivity());
            tw.description(name)
                    .image(url_maps.get(name))
                    .setScaleType(BaseSliderView.ScaleType.FitCenterCrop);

            mDemoSlider.setCustomIndicator((PagerIndicator) rootView.findViewById(R.id.custom_indicator));

            mDemoSlider.addSlider(tw);
        }

        // Replaces the value again, so the next loop adds only the in_img7 slide.
        url_maps.put("", getString(R.string.in_img7));

        for (String name : url_maps.keySet()) {
            DefaultSliderView tw = new DefaultSliderView(getActivity());
            tw.description(name)
                    .image(url_maps.get(name))
                    .setScaleType(BaseSliderView.ScaleType.FitCenterCrop);

            mDemoSlider.setCustomIndicator((PagerIndicator) rootView.findViewById(R.id.custom_indicator));

            mDemoSlider.addSlider(tw);
        }

        // The custom indicator is set again after the preset one, and 3000 ms is the interval
        // between automatic slide changes.
        mDemoSlider.setPresetIndicator(SliderLayout.PresetIndicators.Center_Bottom);
        mDemoSlider.setCustomIndicator((PagerIndicator) rootView.findViewById(R.id.custom_indicator));
        mDemoSlider.setDuration(3000);

        // >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>
        // BUTTON LISTENER
        // <<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<

        Button aboutBtn = rootView.findViewById(R.id.about_app_btn);

        String recommendText = getActivity().getResources().getString(R.string.recommand);
        // Only the likes text is wrapped in a font tag, so Html.fromHtml colors that part and
        // leaves the recommend text plain after a space.
        String likesText = "<font color='#fd3e69'>" + getActivity().getResources().getString(R.string.likes)+ "</font>";

        aboutBtn.setText(Html.fromHtml(likesText + " " + recommendText));

        aboutBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String mimeType = "text/html";
                String shareText = "Youwibe is available on Google Play and App Store        " +
                        "       https://play.google.com/store/apps/details?id=prirato.zdarma.matcher" +
                        "               https://itunes.apple.com/us/app/youwibe/id1435340775?ls=1&mt=8";

                // Builds a plain send intent carrying the store links as text.
                Intent shareIntent = ShareCompat.IntentBuilder
                        .from(getActivity())
                        .setType(mimeType)
                        .setText(shareText)
                        .getIntent();
                // Sharing starts only if some installed app accepts the intent; without this check
                // startActivity would throw ActivityNotFoundException.
                if (shareIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                    startActivity(shareIntent);
                }

            }
        });

        // >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>
        // FILL DATA
        // <<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<


        TextView name = rootView.findViewById(R.id.name);
        TextView about = rootView.findViewById(R.id.about);
        TextView work = rootView.findViewById(R.id.work);
        TextView education = rootView.findViewById(R.id.education);

        about.setText(people.getAbout());
        work.setText(people.getWork());
        education.setText(people.getEducation());


        // The stored birthday is a string of Unix seconds; parseLong throws NumberFormatException
        // on anything non-numeric.
        Long birth = Long.parseLong(people.getUser_birthday());
        Date date = new Date(birth*1000L); // *1000 is to convert seconds to milliseconds
        // Year, month and day are formatted in the device's default time zone and rebuilt as a
        // Joda LocalDate, so the age is computed on calendar dates without a time of day.
        SimpleDateFormat formatYear = new SimpleDateFormat("yyyy");
        String year = formatYear.format(date);
        SimpleDateFormat formatMonth = new SimpleDateFormat("MM");
        String month = formatMonth.format(date);
        SimpleDateFormat formatDay = new SimpleDateFormat("dd");
        String day = formatDay.format(date);

        LocalDate dt = new LocalDate(Integer.parseInt(year), Integer.parseInt(month), Integer.parseInt(day));
        LocalDate now = new LocalDate();
        // yearsBetween counts only whole years: a birthday one day short of 25 years before today
        // gives 24.
        Years age = Years.yearsBetween(dt, now);

        // Displayed as the first name, a comma and the age.
        name.setText(people.getFirst_name() + ", " + age.getYears());

        // Marked only after every view is filled, so setUserVisibleHint never runs against a
        // half-built view.
        isCalled = true;

        return rootView;

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // A RESULT_OK answer to the editor's request code 10001 replaces the fragment with itself
        // in its own container.
        if(requestCode == 10001) {
            if(resultCode == Activity.RESULT_OK){
                getFragmentManager()
                        .beginTransaction()
                        .replace(this.getId(), this)
                        .commit();
            }
        }

        // Runs for every request and result code: detaching and reattaching destroys and rebuilds
        // the view, so onCreateView runs again and reloads the profile.
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.detach(this).attach(this).commit();

    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {

        // Refreshes only when the fragment becomes visible after a view exists; it repeats the
        // avatar and field filling of onCreateView but skips the slider, dialog and button setup.
        if (isVisibleToUser && isCalled) {
            Me me = new Me(getActivity());
            people = me.loadMe();

            final ImageView photo = rootView.findViewById(R.id.iv_photo);
            // Same choice as in onCreateView: a non-empty picture first, then a gender
            // placeholder, else the current image stays.
            String Inpicture = people.getPicture();
            Boolean isMale = people.getGender();

            if (!Inpicture.equals("")) {
                Picasso.with(getActivity()).load(Inpicture).transform(new CircleTransform()).into(photo);

            } else if (isMale != null) {

                if (isMale) {
                    Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.placeholder_male);
                    RoundedBitmapDrawable drw = RoundedBitmapDrawableFactory.create(getResources(), icon);
                    drw.setCircular(true);
                    photo.setImageDrawable(drw);
                } else {
                    Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.placeholder_female);
                    RoundedBitmapDrawable drw = RoundedBitmapDrawableFactory.create(getResources(), icon);
                    drw.setCircular(true);
                    photo.setImageDrawable(drw);
                }
            }


            TextView name = rootView.findViewById(R.id.name);
            TextView about = rootView.findViewById(R.id.about);
            TextView work = rootView.findViewById(R.id.work);
            TextView education = rootView.findViewById(R.id.education);

            about.setText(people.getAbout());
            work.setText(people.getWork());
            education.setText(people.getEducation());


            // Same seconds-to-age conversion as onCreateView, so a non-numeric stored birthday
            // throws here as well.
            Long birth = Long.parseLong(people.getUser_birthday());
            Date date = new Date(birth * 1000L); // *1000 is to convert seconds to milliseconds
            SimpleDateFormat formatYear = new SimpleDateFormat("yyyy");
            String year = formatYear.format(date);
            SimpleDateFormat formatMonth = new SimpleDateFormat("MM");
            String month = formatMonth.format(date);
            SimpleDateFormat formatDay = new SimpleDateFormat("dd");
            String day = formatDay.format(date);

            LocalDate dt = new LocalDate(Integer.parseInt(year), Integer.parseInt(month), Integer.parseInt(day));
            LocalDate now = new LocalDate();
            Years age = Years.yearsBetween(dt, now);

            // Overwrites the name line with the current first name and freshly computed age.
            name.setText(people.getFirst_name() + ", " + age.getYears());
        }
    }

}
