/*
 * Tests PeopleFragment2, the card stack of nearby people on HomeActivity's first page. The static
 * helpers are shared with other tests. They make users on the server with plain HTTP calls, sign
 * in with a stored position and Settings, wait on the main looper's clock, drag cards, and search
 * the server's recorded lists. The tests cover card order and content, reviews sent by buttons and
 * drags, and how location fixes are stored. They also cover the empty and offline states, how
 * AppListLoader's relate2 query filters by the stored Settings, and how ages are shown on a card.
 */
package prirato.zdarma.matcher.fragments;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.gson.Gson;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import prirato.zdarma.matcher.Backend;
import prirato.zdarma.matcher.R;
import prirato.zdarma.matcher.activities.HomeActivity;
import prirato.zdarma.matcher.internals.CardStackView;
import prirato.zdarma.matcher.models.People;
import prirato.zdarma.matcher.models.Settings;
import prirato.zdarma.matcher.utils.Me;

@RunWith(RobolectricTestRunner.class)
public class PeopleFragment2Test {

    /** Only this test's people speak it, so the Settings language filter leaves just them. */
    private final String lang = "q" + System.nanoTime();

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper, its clock moving on, until the check holds. */
    public static void until(Callable<Boolean> check) {
        // Each try moves the main looper 250 ms of its clock and then asks the check. A checked
        // exception becomes an AssertionError, which the lambda is allowed to throw.
        Backend.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            try {
                return check.call();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    /** Another user, made through the server's own sign-in and edit calls. */
    public static String person(Object... fields) throws Exception {
        // A fresh facebookId makes a new user; the reply holds the token and _id used below.
        JSONObject in = post("signin", "", new JSONObject().put("facebookId", "p-" + System.nanoTime()));
        JSONObject edit = new JSONObject();
        // Arguments alternate key and value: ("gender", "male", "lat", 50.1) becomes
        // {"gender":"male","lat":50.1}. An odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < fields.length; i += 2) {
            edit.put((String) fields[i], fields[i + 1]);
        }
        post("edit", in.getString("token"), edit);
        return in.getString("_id");
    }

    private static JSONObject post(String call, String token, JSONObject body) throws Exception {
        // The token goes raw into Authorization, and sign-in sends an empty one. getInputStream
        // throws IOException when the status is 400 or above.
        HttpURLConnection c = (HttpURLConnection) new URL("https://backend.example/api/user/" + call).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        c.setRequestProperty("Authorization", token);
        c.getOutputStream().write(body.toString().getBytes("UTF-8"));
        return new JSONObject(new String(c.getInputStream().readAllBytes(), "UTF-8"));
    }

    /** A birthday as the server sends it: Unix seconds, noon of that day here. */
    public static String born(LocalDate day) {
        // Noon keeps the date the same across time-zone offsets when the server converts the
        // seconds back to a day.
        return String.valueOf(day.atTime(12, 0).atZone(ZoneId.systemDefault()).toEpochSecond());
    }

    public static Settings settings(boolean men, boolean women, long ageTop, long km, String lang) {
        // Only the men, women, ageTop, km and lang arguments are varied by these tests; the rest
        // stay fixed.
        return new Settings(men, women, true, true, true, 15L, ageTop, 0L, km, lang);
    }

    /** Signs a new user in with this stored position and Settings, and opens HomeActivity's first page. */
    public static PeopleFragment2 open(float lat, float lon, Settings settings) throws Exception {
        Intent intent = Backend.signIn("cards-" + System.nanoTime(), "female");
        // Position and Settings must be stored before HomeActivity is built, because the fragment
        // reads them when it starts.
        new Me(app()).saveLatitude(lat);
        new Me(app()).saveLongtitude(lon);
        new Me(app()).saveSettings(settings);
        PeopleFragment2.alreadyCalled = false; // as in a new process: no load in flight
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
        // This drains every activity the start asked for, so later checks of started activities
        // see only new ones.
        while (shadowOf(home).getNextStartedActivity() != null) {
            // the location permission request
        }
        return (PeopleFragment2) home.getSupportFragmentManager().getFragments().get(0);
    }

    /** Waits for the cards on screen and returns their adapter. */
    public static CardItemAdapter cards(PeopleFragment2 f) throws Exception {
        // The adapter is a private field, read by reflection. After it holds cards, one more
        // second lets the stack lay them out.
        Field adapter = PeopleFragment2.class.getDeclaredField("adapter");
        adapter.setAccessible(true);
        until(() -> ((CardItemAdapter) adapter.get(f)).getCount() > 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return (CardItemAdapter) adapter.get(f);
    }

    public static CardStackView stack(PeopleFragment2 f) {
        return f.getView().findViewById(R.id.activity_main_card_stack_view);
    }

    public static View top(PeopleFragment2 f) {
        // ViewGroup.getChildAt returns null for index −1, so an empty stack gives null.
        return stack(f).getChildAt(stack(f).getChildCount() - 1);
    }

    /** A finger drag of dx pixels on the top card; 0 is a tap. */
    public static void drag(PeopleFragment2 f, float dx) {
        int[] at = new int[2];
        top(f).getLocationInWindow(at);
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            // Down lands 10 px inside the top card's corner, and move and up land dx further
            // right. The events go through the activity, so the whole view tree handles them as a
            // real touch.
            f.getActivity().dispatchTouchEvent(MotionEvent.obtain(0, 0, action,
                    at[0] + (action == MotionEvent.ACTION_DOWN ? 10 : 10 + dx), at[1] + 10, 0));
        }
    }

    /** Whether the server's list holds an entry with these keys and values ("data.x": its data's x). */
    public static boolean has(String list, String... kv) throws Exception {
        JSONArray entries = Backend.state().getJSONArray(list);
        // For each entry, k walks the key/value pairs while they match and is reset for the next
        // entry; reaching kv.length means every pair matched. Values are compared as text, so a
        // missing key reads as "null". A "data." key throws if the entry has no data object.
        for (int i = 0, k = 0; i < entries.length(); i++, k = 0) {
            JSONObject e = entries.getJSONObject(i);
            while (k < kv.length && kv[k + 1].equals(String.valueOf(
                    kv[k].startsWith("data.") ? e.getJSONObject("data").opt(kv[k].substring(5)) : e.opt(kv[k])))) {
                k += 2;
            }
            if (k == kv.length) {
                return true;
            }
        }
        return false;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    @Config(qualifiers = "w360dp-h800dp") // a phone's screen, tall enough for the card's photo
    public void cardsShowThePeopleNearestFirst() throws Exception {
        // The man is about 5 km away (0.045° of latitude) and has a photo. Ada is about 2.2 km
        // away (0.02°), shown as "2 km", and is 30 years and 2 months old.
        person("gender", "male", "locale", lang, "lat", 50.125, "long", 14.43, "picture", "https://backend.example/static/sky.png");
        String near = person("first_name", "Ada", "gender", "female", "birthday", born(LocalDate.now().minusYears(30).minusMonths(2)),
                "locale", lang, "lat", 50.10, "long", 14.43, "work", "Nurse");
        PeopleFragment2 f = open(50.08f, 14.43f, settings(true, true, 80, 1000, lang));

        CardItemAdapter cards = cards(f);
        // The language filter leaves only these two people, with the nearer one first.
        assertEquals(2, cards.getCount());
        assertEquals(near, cards.getItem(0).get_id());
        View top = top(f);
        assertEquals("Ada, 30", text(top, R.id.item_card_name));
        assertEquals("2 " + app().getString(R.string.km), text(top, R.id.item_card_distance));
        int[][] lines = {{R.id.item_card_number1, R.string.number1}, {R.id.item_card_number2, R.string.number2},
                {R.id.item_card_number3, R.string.number3}};
        for (int[] line : lines) {
            // Each match line must read "<label>: <digits> %".
            assertTrue(text(top, line[0]).matches(app().getString(line[1]) + ": \\d+ %"));
        }
        assertEquals("Nurse", text(top, R.id.item_card_work));
        assertEquals(View.VISIBLE, top.findViewById(R.id.notification).getVisibility());
        // Ada has no picture, so her card holds a RoundedBitmapDrawable. The man's card at the
        // bottom of the stack must end up with a different drawable once his photo loads.
        assertTrue(((ImageView) top.findViewById(R.id.item_card_image)).getDrawable() instanceof RoundedBitmapDrawable);
        ImageView photo = stack(f).getChildAt(0).findViewById(R.id.item_card_image);
        until(() -> photo.getDrawable() != null && !(photo.getDrawable() instanceof RoundedBitmapDrawable));
    }

    @Test
    public void buttonsDragsAndCardButtonsReviewThePeople() throws Exception {
        List<String> p = new ArrayList<>();
        for (int i = 1; i <= 5; i++) {
            // Five women at 0.01° steps north, so nearest-first order is p[0] to p[4].
            p.add(person("gender", "female", "locale", lang, "lat", 50.08 + i * 0.01, "long", 14.43));
        }
        PeopleFragment2 f = open(50.08f, 14.43f, settings(true, true, 80, 1000, lang));
        assertEquals(5, cards(f).getCount());
        String me = new Me(app()).loadId();

        f.buttonNo.performClick();
        f.buttonYes.performClick();
        // A 30 px drag must let the card snap back. Two cards are gone by then, after No and Yes,
        // so the top index is 2.
        drag(f, 30);
        assertEquals(0f, top(f).getTranslationX(), 0f);
        assertEquals(2, stack(f).getTopIndex());
        // The 200 px drag moves on from p[2]. The card's own Yes and No buttons then handle p[3]
        // and p[4], after which the no-people text shows.
        drag(f, 200);
        top(f).findViewById(R.id.buttonYes_1).performClick();
        top(f).findViewById(R.id.buttonNo_1).performClick();
        assertEquals(app().getString(R.string.no_people), text(f.getView(), R.id.status_text));
        // The reviews expected for p[0] to p[4], in order. The last card's buttons must also have
        // left a visit to p[4], a like event for p[3] and a visit event for p[4].
        String[] reviews = {"no", "yes", "yes", "yes", "no"};
        until(() -> {
            for (int i = 0; i < 5; i++) {
                if (!has("reviews", "from", me, "to", p.get(i), "type", reviews[i])) {
                    return false;
                }
            }
            return has("visits", "from", me, "to", p.get(4), "type", "yes")
                    && has("socketEvents", "event", "client-like:message", "data.user", me, "data.recipient", p.get(3))
                    && has("socketEvents", "event", "client-visit:message", "data.user", me, "data.recipient", p.get(4));
        });
    }

    /** Play services' fused location API, keeping the listeners it would call. */
    @Implements(className = "com.google.android.gms.internal.location.zzq")
    public static class ShadowFusedLocationApi {
        /**
         * Static, so it outlives a test: it is cleared before it is relied on below.
         */
        static final List<LocationListener> listeners = new ArrayList<>();

        @Implementation
        protected Object requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
            listeners.add(listener);
            return null;
        }

        @Implementation
        protected Location getLastLocation(GoogleApiClient client) {
            return null;
        }
    }

    /** Gives the listener a fix at (lat, lon); returns the stored position. */
    private static List<Float> fix(LocationListener listener, double lat, double lon) {
        Location location = new Location("fused");
        location.setLatitude(lat);
        location.setLongitude(lon);
        listener.onLocationChanged(location);
        return asList(new Me(app()).loadLatitude(), new Me(app()).loadLongtitude());
    }

    @Test
    @Config(shadows = ShadowFusedLocationApi.class)
    public void aFixIsStoredAndAZeroFixStoresTheFallbackPosition() throws Exception {
        // With no stored position and no settings, the test first waits for the fragment to log a
        // failure.
        PeopleFragment2 f = open(0f, 0f, null);
        until(() -> ShadowLog.getLogsForTag(PeopleFragment2.TAG).stream().anyMatch(l -> l.msg.contains("failed")));
        // A real fix is stored as it arrives.
        assertEquals(asList(49.1951f, 16.6068f), fix(f, 49.1951, 16.6068));
        JSONObject[] held = new JSONObject[1];
        // The fragment's own loads may still be sending the earlier position, so relate2 is asked
        // until the server holds the last one.
        until(() -> {
            // ids runs relate2 again on each try, until the server's latitude matches the stored
            // one.
            ids(f.getActivity(), null);
            held[0] = Backend.user(new Me(app()).loadId());
            return Math.abs(held[0].getDouble("lat") - 49.1951) < 1e-4;
        });
        assertEquals(16.6068, held[0].getDouble("long"), 1e-4);
        // A (0, 0) fix stores the position 50, 14.4 in its place.
        assertEquals(asList(50f, 14.4f), fix(f, 0, 0));

        new Me(app()).saveLatitude(0f);
        new Me(app()).saveLongtitude(0f);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowFusedLocationApi.listeners.clear();
        // With the permission granted, onConnected asks for location updates again, which
        // registers a new listener. That listener must store fixes the same way.
        f.onConnected(null);
        LocationListener listener = ShadowFusedLocationApi.listeners.get(ShadowFusedLocationApi.listeners.size() - 1);
        assertEquals(asList(49.1951f, 16.6068f), fix(listener, 49.1951, 16.6068));
        assertEquals(asList(50f, 14.4f), fix(listener, 0, 0));
    }

    @Test
    public void nobodyFoundHidesTheButtonsAndOfflineFetchesNothing() throws Exception {
        // From (0, 0), the first empty-list text shows and both buttons are hidden. From a real
        // position, with nobody speaking lang, the plain no-people text shows.
        PeopleFragment2 unplaced = open(0f, 0f, settings(true, true, 80, 1000, lang));
        until(() -> text(unplaced.getView(), R.id.status_text).equals(app().getString(R.string.no_people_first)));
        assertEquals(View.GONE, unplaced.buttonYes.getVisibility());
        assertEquals(View.GONE, unplaced.buttonNo.getVisibility());
        PeopleFragment2 placed = open(50.08f, 14.43f, settings(true, true, 80, 1000, lang));
        until(() -> text(placed.getView(), R.id.status_text).equals(app().getString(R.string.no_people)));

        // A null active network makes the device look offline; the load must end, clearing
        // alreadyCalled, without sending anything.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        PeopleFragment2 offline = open(50.08f, 14.43f, null);
        until(() -> !PeopleFragment2.alreadyCalled);
        assertFalse(Backend.user(new Me(app()).loadId()).has("lat")); // relate2 never came
        assertNull(top(offline));
    }

    @Test
    public void relate2AsksWithTheStoredPositionAndSettings() throws Exception {
        String thirty = born(LocalDate.now().minusYears(30).minusMonths(2));
        // The woman is about 56 m away (0.0005°), the man about 1.1 km and the third person about
        // 4.4 km; both first two are 30. Order below is nearest first.
        String woman = person("gender", "female", "birthday", thirty, "locale", lang, "lat", 50.0805, "long", 14.43);
        String man = person("gender", "male", "birthday", thirty, "locale", lang, "lat", 50.09, "long", 14.43);
        String ageless = person("gender", "female", "birthday", "791685555", "locale", lang, "lat", 50.12, "long", 14.43);
        Activity a = open(0f, 0f, null).getActivity();

        // With (0, 0) stored and null Settings, the server must record 50.0, 14.4 as this user's
        // position.
        ids(a, null);
        JSONObject held = Backend.user(new Me(a).loadId());
        assertEquals(asList(50.0, 14.4), asList(held.getDouble("lat"), held.getDouble("long")));
        new Me(a).saveLatitude(50.08f);
        new Me(a).saveLongtitude(14.43f);
        assertEquals(asList(woman, man, ageless), ids(a, settings(true, true, 80, 1000, lang)));
        assertEquals(asList(woman, ageless), ids(a, settings(false, true, 80, 1000, lang)));
        assertEquals(asList(man), ids(a, settings(true, false, 80, 1000, lang)));
        // Lowering the age top by one year drops the person whose birthday is 791685555.
        assertEquals(asList(woman, man), ids(a, settings(true, true, 79, 1000, lang)));
        // A 1 km radius keeps only the woman 56 m away; the man is about 1.1 km away.
        assertEquals(asList(woman), ids(a, settings(true, true, 80, 1, lang)));
        // "--" lifts the language filter, so other users appear besides the man.
        List<String> anyLanguage = ids(a, settings(true, false, 80, 1000, "--"));
        assertTrue(anyLanguage.contains(man) && anyLanguage.size() > 1);
    }

    private static List<String> ids(Activity a, Settings settings) {
        // The Settings are stored first (null is allowed), because the loader reads them from Me.
        // loadInBackground then runs relate2 on this thread and keeps the server's order.
        new Me(a).saveSettings(settings);
        List<String> ids = new ArrayList<>();
        for (People p : new PeopleFragment2.AppListLoader(a, new Me(a).loadId(), null, null, null, null, null).loadInBackground()) {
            ids.add(p.get_id());
        }
        return ids;
    }

    @Test
    public void cardShowsWholeYearsAndNoAgeForTheHiddenBirthday() throws Exception {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        LocalDate thirty = LocalDate.now().minusYears(30);
        // On the 30th birthday the card shows 30; one day later as the birth date, the birthday is
        // tomorrow and the card shows 29. The last birthday value gives no age at all.
        for (String[] card : new String[][] {{born(thirty), "Ann, 30"}, {born(thirty.plusDays(1)), "Ann, 29"}, {"791685555", "Ann"}}) {
            CardItemAdapter adapter = new CardItemAdapter(a, null);
            // The person is parsed by Gson straight from JSON, so only these four fields are set;
            // the adapter gets no stack.
            adapter.add(new Gson().fromJson(new JSONObject().put("first_name", "Ann").put("birthday", card[0])
                    .put("picture", "").put("gender", false).toString(), People.class));
            assertEquals(card[1], text(adapter.getView(0, null, new FrameLayout(a)), R.id.item_card_name));
        }
    }
}
