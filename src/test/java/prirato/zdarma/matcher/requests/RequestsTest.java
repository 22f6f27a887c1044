/*
 * Tests that drive the request classes straight from a bare Activity against the Backend test
 * server. After each request they check what the server holds for the user, what Me stores in
 * shared preferences, and which screen is started with which "position" extra. signIn sets the
 * activity and user id that every test uses. forget clears the stored profile, so a non-null
 * stored() shows that the request's reply has been saved. Failure handling is checked by making
 * the server reject a stale token.
 */
package prirato.zdarma.matcher.requests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static prirato.zdarma.matcher.fragments.PeopleFragment2Test.until;

import android.app.Activity;
import android.content.Intent;

import com.android.volley.NetworkDispatcher;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import prirato.zdarma.matcher.Backend;
import prirato.zdarma.matcher.R;
import prirato.zdarma.matcher.activities.HomeActivity;
import prirato.zdarma.matcher.activities.ProfileActivityDetail;
import prirato.zdarma.matcher.models.People;
import prirato.zdarma.matcher.utils.Constants;
import prirato.zdarma.matcher.utils.Me;

/** The public requests no screen makes, called from an activity of a signed-in user. */
@RunWith(RobolectricTestRunner.class)
public class RequestsTest {

    /**
     * Kept as a class name so it can be compared with an intent's component class name.
     */
    private static final String HOME = HomeActivity.class.getName();
    private Activity a;
    private String id;

    private void signIn() throws Exception {
        Backend.signIn("req-" + System.nanoTime(), "female");
        // A plain Activity is enough as the context and launcher for the requests.
        a = Robolectric.buildActivity(Activity.class).setup().get();
        id = new Me(a).loadId();
    }

    /** The stored profile as Me keeps it, or null. */
    private JSONObject stored() throws Exception {
        // "MyObject" in the PROFILE file holds the profile as JSON. Both a missing key and a saved
        // JSON null give null.
        String json = a.getSharedPreferences(Constants.PROFILE, 0).getString("MyObject", "null");
        return json.equals("null") ? null : new JSONObject(json);
    }

    private void forget() {
        // The cast picks the Me constructor that takes a People. Saving null is what forget relies
        // on to empty the stored profile.
        new Me((People) null, a).saveMe();
    }

    private void opens(String screen, String position) {
        Intent[] next = new Intent[1];
        // Unlike started in ProfileFragmentTest, this takes the first started intent whatever it
        // is.
        Backend.waitFor(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null);
        assertEquals(screen, next[0].getComponent().getClassName());
        // The position is null when the intent carries no "position" extra.
        assertEquals(position, next[0].getStringExtra("position"));
    }

    private static File png() throws Exception {
        File f = File.createTempFile("photo", ".png");
        // The file holds the eight-byte PNG signature followed by one zero byte, so it can be
        // uploaded as a .png.
        Files.write(f.toPath(), new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 0});
        return f;
    }

    @Test
    public void profileReloadsStoreTheHeldProfileAndOpenTheirScreen() throws Exception {
        signIn();
        TermsRequest terms = new TermsRequest(a, id);
        terms.makeRequest();
        // The title fields are filled when the reply arrives, so the test waits for the last one.
        until(() -> terms.title3 != null);
        assertTrue(terms.title1.startsWith("Terms of use ("));
        assertEquals("By using the app you agree to these terms.", terms.title2);
        assertEquals("You must be at least 18 years old to use the app.", terms.title3);
        // The server's record at this point is the reference for every reload below.
        JSONObject held = Backend.user(id);
        // Each row holds the call to make, the class name of the screen it must open, and the
        // position extra it must carry (null if none).
        Object[][] calls = {
                {(Runnable) () -> new ProfileRequest(a, id).makeRequest(), HOME, null},
                {(Runnable) () -> new ProfileRequest(a, id).makeAfterEditRequest(), HOME, "5"},
                {(Runnable) () -> new ProfileRequest2(a, id).makeRequest(), HOME, null},
                {(Runnable) () -> new ProfileRequest2(a, id).makeAfterEditRequest(), HOME, "0"},
                {(Runnable) () -> new ProfileRequest3(a, id).makeRequest(), HOME, "5"},
                {(Runnable) () -> new ProfileRequest3(a, id).makeAfterEditRequest(),
                        ProfileActivityDetail.class.getName(), null},
                {(Runnable) () -> new PrivacyRequest(a, id).makeRequest(), HOME, null},
                {(Runnable) () -> new PrivacyRequest(a, id).makeAfterEditRequest(), HOME, "5"},
                {(Runnable) () -> new TermsRequest(a, id).makeAfterEditRequest(), HOME, "5"},
        };
        for (Object[] call : calls) {
            // The stored profile is cleared before each call, so the fields checked below come
            // from that call's reply.
            forget();
            ((Runnable) call[0]).run();
            opens((String) call[1], (String) call[2]);
            JSONObject me = stored();
            // The message of each assertion is the key, which shows which field differed.
            for (String key : new String[] {"_id", "first_name", "birthday", "work", "education"}) {
                assertEquals(key, held.getString(key), me.getString(key));
            }
        }
    }

    @Test
    public void otherEditsSendTheirFieldsAndFollowUp() throws Exception {
        signIn();
        Me me = new Me(a);
        File photo = png();
        // Both flags are set first, so the wait below shows that the edit's completion cleared
        // them.
        me.setCalledC(true);
        me.setCalledP(true);
        // The photo passed in the first file slot is uploaded as "picture".
        new EditRequest0(a, "cs", "VUT", "Baker", "chess", "Iva", "hi", id, photo, null, null, null, null)
                .makeRequest();
        Backend.waitFor(() -> !me.loadCalledC() && !me.loadCalledP());
        JSONObject held = Backend.user(id);
        assertEquals("Iva", held.getString("first_name"));
        assertEquals("cs", held.getString("language"));
        assertTrue(held.getString("picture").contains("/uploads/"));

        forget();
        new EditRequest2(a, "MUNI", "Cook", "golf", "Ema", "hey", id, null, photo, null, null, null)
                .makeRequest();
        Backend.meanwhile(() -> me.loadMe() != null);
        // A false gender read here comes from the profile the edit stores before the reload.
        assertEquals(Boolean.FALSE, me.loadMe().getGender()); // the edit's own copy, before the reload's
        opens(HOME, "0");
        held = Backend.user(id);
        assertEquals("Ema", held.getString("first_name"));
        // A file passed in the second file slot ends up as "picture1".
        assertTrue(held.getString("picture1").contains("/uploads/"));
        assertEquals(held.getString("picture1"), stored().getString("picture1"));

        // 631152000 is the birthday in epoch seconds. The final true makes the server record the
        // gender "male".
        new EditRequest3(a, "CVUT", 631152000L, "Pilot", "ski", "Ola", "ahoj", id, null, null, null, null,
                null, true).makeRequest();
        opens(ProfileActivityDetail.class.getName(), null);
        held = Backend.user(id);
        assertEquals("male", held.getString("gender"));
        assertEquals("631152000", held.getString("birthday"));
        assertEquals("631152000", stored().getString("birthday"));

        // The purchase edit only sends what it is given: no time, so the paid path stays closed.
        new EditRequestPurchase(a, id, "none", 0, "0").makeRequest();
        // The purchase edit leads to HOME with position "5".
        opens(HOME, "5");
        held = Backend.user(id);
        assertEquals("none", held.getString("payableAndroid"));
        // optInt gives 0 when the server has no paytimeAndroid at all.
        assertEquals(0, held.optInt("paytimeAndroid"));
        assertEquals(0, me.loadMe().getPaytimeAndroid());
        // A null from getDefaults shows that the "monthly_paid" default was not written.
        assertNull(HomeActivity.getDefaults("monthly_paid", a));
    }

    @Test
    public void deletePhotoEmptiesOneSlotAndPictureReachesTheServer() throws Exception {
        signIn();
        File photo = png();
        // The same file is sent in both slots, so both picture and picture1 are filled.
        new EditRequest0(a, "en", "", "", "", "Eva", "", id, photo, photo, null, null, null).makeRequest();
        // The test waits until the upload has reached the server before deleting.
        until(() -> !Backend.user(id).optString("picture1").isEmpty());

        forget();
        // Index 1 names the picture1 slot. The main picture must stay as it is.
        new DeletePhotoRequest(a, 1, id).makeRequest();
        until(() -> stored() != null);
        JSONObject held = Backend.user(id);
        assertEquals("", held.getString("picture1"));
        assertEquals("", stored().getString("picture1"));
        assertFalse(held.getString("picture").isEmpty());
        assertEquals(held.getString("picture"), stored().getString("picture"));

        // A nanoTime in the message singles out this test's entry among all "pictures" the server
        // holds.
        String text = "hello " + System.nanoTime();
        new PictureRequest(a, id, "5f1a00000000000000000001", "Eva", "Tereza", text, photo).makeRequest();
        JSONObject[] sent = new JSONObject[1];
        // When the message repeats, the last matching entry wins.
        until(() -> {
            JSONArray pictures = Backend.state().getJSONArray("pictures");
            for (int i = 0; i < pictures.length(); i++) {
                if (pictures.getJSONObject(i).getString("message").equals(text)) {
                    sent[0] = pictures.getJSONObject(i);
                }
            }
            return sent[0] != null;
        });
        assertEquals(id, sent[0].getString("myId"));
        assertEquals("5f1a00000000000000000001", sent[0].getString("userid"));
        assertTrue(sent[0].getString("picture").contains("/uploads/"));
    }

    /** Makes the request and returns the threads of the Volley queue it starts (four). */
    private static Set<Thread> queueOf(Runnable request) {
        // The snapshot is taken before the request, so only threads the request starts are left.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        request.run();
        Set<Thread> started = new HashSet<>(Thread.getAllStackTraces().keySet());
        // Volley starts four NetworkDispatcher threads by default, which is why exactly four are
        // expected.
        started.removeIf(t -> before.contains(t) || !(t instanceof NetworkDispatcher));
        assertEquals(4, started.size());
        return started;
    }

    @Test
    public void searchLocationAndTokenReachTheServerStoreTheProfileAndStopTheirQueues() throws Exception {
        signIn();
        forget();
        Set<Thread> search = queueOf(() -> new SearchRequest(a, id, "women", 1000L, 2000L).makeRequest());
        until(() -> stored() != null);
        JSONObject held = Backend.user(id);
        assertEquals("women", held.getString("search"));
        assertEquals("women", stored().getString("search"));
        assertEquals("1000", stored().getString("startDateSearch"));

        forget();
        Set<Thread> location = queueOf(() ->
                new LocationRequest(a, id, "Brno", 3000L, 4000L, "https://maps.example/brno").makeRequest());
        until(() -> stored() != null);
        held = Backend.user(id);
        assertEquals("Brno", held.getString("location"));
        assertEquals("Brno", stored().getString("location"));
        assertEquals("4000", stored().getString("endDate"));
        // Both queues' dispatcher threads must end, which shows that the requests stop their
        // queues.
        until(() -> search.stream().noneMatch(Thread::isAlive) && location.stream().noneMatch(Thread::isAlive));

        String device = "device-" + System.nanoTime();
        new TokenRequest(a, id, device).makeRequest();
        // The token request stores the device id under androidID.
        until(() -> device.equals(Backend.user(id).optString("androidID")));
    }

    @Test
    public void aReplyWithoutIdStoresNothingOpensNothingAndShowsTheError() throws Exception {
        signIn();
        Me me = new Me(a);
        me.saveToken("stale"); // the server answers {"error": ...}, a reply without "_id"
        me.setCalledC(true);
        new EditRequest2(a, "MUNI", "Cook", "golf", "Ema", "hey", id, null, null, null, null, null)
                .makeRequest();
        // The test waits until EditRequest2 has finished and cleared the flag before sending the
        // other failing requests.
        Backend.waitFor(() -> !me.loadCalledC());
        new EditRequest0(a, "cs", "VUT", "Baker", "chess", "Iva", "hi", id, null, null, null, null, null)
                .makeRequest();
        new EditRequest3(a, "CVUT", 631152000L, "Pilot", "ski", "Ola", "ahoj", id, null, null, null, null,
                null, true).makeRequest();
        new PictureRequest(a, id, "5f1a00000000000000000001", "Eva", "Tereza", "hi", null).makeRequest();
        new DeletePhotoRequest(a, 0, id).makeRequest();
        // Five failing requests give five toasts.
        Backend.waitFor(() -> ShadowToast.shownToastCount() == 5); // each one says it failed
        assertEquals(a.getString(R.string.error), ShadowToast.getTextOfLatestToast());
        // The stored profile keeps the signed-in "Eva", so no failed reply overwrote it.
        assertEquals("Eva", me.loadMe().getFirst_name());
        // No started activity shows that a failed request opens no screen.
        assertNull(shadowOf(a).getNextStartedActivity());
    }
}
