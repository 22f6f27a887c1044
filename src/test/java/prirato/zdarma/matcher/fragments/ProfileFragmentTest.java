/*
 * Robolectric tests of the profile page of HomeActivity for a freshly signed-in account from
 * Backend. Each test opens the activity, reads the page's views, clicks its controls, and checks
 * which screen is started and which news topics the FirebaseMessaging singleton keeps afterwards.
 * The stored profile that Me keeps is rewritten between steps to check how the page reacts to
 * birthday and gender. The main looper is idled after page switches, so work the page posts has
 * run before anything is asserted.
 */
package prirato.zdarma.matcher.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.widget.ImageView;
import android.widget.TextView;

import com.daimajia.slider.library.SliderLayout;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.time.LocalDate;
import java.time.Period;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import prirato.zdarma.matcher.Backend;
import prirato.zdarma.matcher.R;
import prirato.zdarma.matcher.activities.HomeActivity;
import prirato.zdarma.matcher.activities.ProfileActivityDetail;
import prirato.zdarma.matcher.models.People;
import prirato.zdarma.matcher.utils.Me;

@RunWith(RobolectricTestRunner.class)
public class ProfileFragmentTest {

    /** HomeActivity as sign-in opens it, swiped to its profile page. */
    public static HomeActivity profilePage(Intent home) {
        // setup() runs the activity through create, start and resume, so the pager and its pages
        // exist when the next line switches the page.
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class, home).setup().get();
        ((ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(1);
        // Runs the main-looper tasks queued by the page switch, so the profile views are filled
        // before callers read them.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    public static String text(Activity activity, int id) {
        // Fails with a ClassCastException if the id names a view that is not a TextView.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The next started intent that matches; other starts (the cards page asks for location) are passed over. */
    public static Intent started(Activity activity, Predicate<Intent> match) {
        // A one-element array lets the lambda hand the intent it pulled back out, since a lambda
        // cannot assign a local variable.
        Intent[] next = new Intent[1];
        // Each check takes the next intent off the shadow's queue, so intents that do not match
        // are used up and lost. The wait ends at the first intent that matches.
        Backend.waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null && match.test(next[0]));
        return next[0];
    }

    public static Predicate<Intent> opens(Class<?> screen) {
        // Only the class name is compared. An implicit intent, such as the share intent, has no
        // component and never matches.
        return intent -> intent.getComponent() != null && intent.getComponent().getClassName().equals(screen.getName());
    }

    private static List<Dialog> noPhotoDialogs(Activity activity) {
        // Moves the main-looper clock on one second, so a dialog posted with a shorter delay has
        // been shown before the filter runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // getShownDialogs covers every dialog shown during the test, including those from earlier
        // activities. Only those whose message is no_photo_text are kept.
        return ShadowDialog.getShownDialogs().stream().filter(d -> d.findViewById(android.R.id.message) != null
                && ((TextView) d.findViewById(android.R.id.message)).getText().toString()
                .equals(activity.getString(R.string.no_photo_text))).collect(Collectors.toList());
    }

    /** Stores the profile again with the birthday at that day's local midnight, in seconds. */
    private static void storeBirthday(Context context, LocalDate day) {
        // The profile is round-tripped through a Gson tree, so one field can be overwritten
        // without a setter.
        JsonObject profile = new Gson().toJsonTree(new Me(context).loadMe()).getAsJsonObject();
        // The birthday is a string of epoch seconds. For example, a birthday of 1990-01-01 in a
        // UTC zone is stored as "631152000".
        profile.addProperty("birthday", String.valueOf(day.atStartOfDay(ZoneId.systemDefault()).toEpochSecond()));
        new Me(new Gson().fromJson(profile, People.class), context).saveMe();
    }

    @Test
    public void showsOwnProfileAndPhotoOpensEditorWithGenderTopic() throws Exception {
        // The nanoTime suffix makes every run sign in an account that did not exist before.
        HomeActivity home = profilePage(Backend.signIn("profile-" + System.nanoTime(), "male"));

        // The expected age is the number of whole years since 1995-05-20, so the assertion still
        // holds whatever today's date is.
        int age = Period.between(LocalDate.of(1995, 5, 20), LocalDate.now()).getYears();
        assertEquals("Eva, " + age, text(home, R.id.name));
        assertEquals("Nurse", text(home, R.id.work));
        assertEquals("Masaryk University", text(home, R.id.education));
        // With no uploaded picture, the drawable's bitmap must come from placeholder_male.
        Bitmap photo = ((RoundedBitmapDrawable) ((ImageView) home.findViewById(R.id.iv_photo)).getDrawable()).getBitmap();
        assertEquals(R.drawable.placeholder_male, shadowOf(photo).getCreatedFromResId());

        SliderLayout slider = home.findViewById(R.id.slider);
        Set<String> slides = new HashSet<>();
        // Four steps over three expected URLs make the slider wrap at least once. The set drops
        // repeats, so a fourth distinct URL would fail the comparison.
        for (int i = 0; i < 4; i++, slider.moveNextPosition(false)) {
            slides.add(slider.getCurrentSlider().getUrl());
        }
        assertEquals(new HashSet<>(Arrays.asList(home.getString(R.string.in_img5),
                home.getString(R.string.in_img6), home.getString(R.string.in_img7))), slides);

        // Registers an activity for ACTION_SEND with type text/html, so the package manager has a
        // target that resolves the share intent.
        ResolveInfo share = new ResolveInfo();
        share.activityInfo = new ActivityInfo();
        share.activityInfo.packageName = "share.app";
        share.activityInfo.name = "share.app.Share";
        shadowOf(home.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/html"), share);
        home.findViewById(R.id.about_app_btn).performClick();
        // The cards-page intent and any others are skipped until the share intent appears. Its
        // text must carry the app's package id.
        Intent sent = started(home, intent -> Intent.ACTION_SEND.equals(intent.getAction()));
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains("id=prirato.zdarma.matcher"));

        home.findViewById(R.id.iv_photo).performClick();
        started(home, opens(ProfileActivityDetail.class));
        // After the editor opens, the subscribed topics must be exactly {news_male}.
        assertEquals(Collections.singleton("news_male"), FirebaseMessaging.getInstance().getTopics());
    }

    @Test
    public void ageCountsWholeYearsFromBirthdayInSeconds() throws Exception {
        // The activity is built directly with the position extra "5" and is not swiped. The name
        // is then read right after setup.
        Intent home = Backend.signIn("age-" + System.nanoTime(), "female").putExtra("position", "5");
        Context context = RuntimeEnvironment.getApplication();
        // The birthday is one day short of 34 years ago, so the whole-year count is 33.
        storeBirthday(context, LocalDate.now().minusYears(34).plusDays(1));
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class, home).setup().get();
        assertEquals("Eva, 33", text(activity, R.id.name));

        // The birthday is exactly 34 years ago today, so the count becomes 34.
        storeBirthday(context, LocalDate.now().minusYears(34));
        ViewPager pager = activity.findViewById(R.id.viewpager);
        // Swiping away and back makes the page read the rewritten profile again.
        pager.setCurrentItem(0);
        pager.setCurrentItem(1);
        assertEquals("Eva, 34", text(activity, R.id.name));
    }

    @Test
    public void noPhotoDialogComesOnceAndOpensEditor() throws Exception {
        Intent home = Backend.signIn("dialog-" + System.nanoTime(), "female");
        ActivityController<HomeActivity> left = Robolectric.buildActivity(HomeActivity.class, home).setup();
        // The first activity is destroyed as soon as it is set up. The check that follows shows
        // that no no-photo dialog appears for it.
        left.pause().stop().destroy();
        assertTrue(noPhotoDialogs(left.get()).isEmpty()); // left within the half second
        HomeActivity first = profilePage(home);
        List<Dialog> shown = noPhotoDialogs(first);
        // The second opening shows the dialog exactly once.
        assertEquals(1, shown.size());
        ((AlertDialog) shown.get(0)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        started(first, opens(ProfileActivityDetail.class));

        // A third opening adds no new dialog, so the list is still the single dialog shown before.
        assertEquals(shown, noPhotoDialogs(profilePage(home)));
    }

    @Test
    public void penSubscribesOnlyTheFemaleTopicForWomenAndProfilesWithoutGender() throws Exception {
        HomeActivity home = profilePage(Backend.signIn("topic-" + System.nanoTime(), "female"));
        home.findViewById(R.id.pen).performClick();
        started(home, opens(ProfileActivityDetail.class));
        // For a female profile, only {news_female} is subscribed after the editor opens.
        assertEquals(Collections.singleton("news_female"), FirebaseMessaging.getInstance().getTopics());

        JsonObject profile = new Gson().toJsonTree(new Me(home).loadMe()).getAsJsonObject();
        // Removing "gender" leaves the profile without a gender value once Gson reads it back.
        profile.remove("gender");
        new Me(new Gson().fromJson(profile, People.class), home).saveMe();
        // news_male is subscribed by hand, so each click below must drop it again and leave only
        // news_female.
        FirebaseMessaging.getInstance().subscribeToTopic("news_male");
        // Both the photo and the pen are checked with the same expectation.
        for (int view : new int[] {R.id.iv_photo, R.id.pen}) {
            home.findViewById(view).performClick();
            started(home, opens(ProfileActivityDetail.class));
            assertEquals(Collections.singleton("news_female"), FirebaseMessaging.getInstance().getTopics());
        }
    }
}
