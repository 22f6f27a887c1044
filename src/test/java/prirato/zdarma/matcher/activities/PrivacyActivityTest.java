package prirato.zdarma.matcher.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static prirato.zdarma.matcher.fragments.PeopleFragment2Test.until;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.facebook.login.LoginManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Locale;

import prirato.zdarma.matcher.Backend;
import prirato.zdarma.matcher.R;
import prirato.zdarma.matcher.utils.Me;

/**
 * Robolectric tests of the privacy and terms screens, reached from HomeActivity after a fresh
 * sign-in. The screens load their texts from the server, so shown() waits until title1 is filled,
 * and served() reads the expected text from the documents file the server serves, preferring a
 * document's own titleN over the shared section. The tests cover each row's outgoing intent, the
 * document chosen for each language, logging out, and deleting the account through its
 * confirmation dialog. Each test signs in under its own unique id, so each works on its own
 * account.
 */
@RunWith(RobolectricTestRunner.class)
public class PrivacyActivityTest {

    /** Signs a new account in, then opens the screen through HomeActivity's control. */
    static Activity open(String facebookId, Class<? extends Activity> screen) throws Exception {
        // Home is built from the intent the sign-in started, as the app itself would launch it.
        Activity home = Robolectric.buildActivity(HomeActivity.class, Backend.signIn(facebookId, "female")).setup().get();
        // Any screen other than PrivacyActivity taps the terms control.
        home.findViewById(screen == PrivacyActivity.class ? R.id.open_privacy : R.id.open_terms).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // Emptying the queue means later tap() calls return only intents the opened screen starts.
        while (shadowOf(home).getNextStartedActivity() != null) {
            // drops the cards page's location permission request
        }
        return shown(Robolectric.buildActivity(screen, intent).setup().get());
    }

    static Activity shown(Activity screen) {
        TextView title1 = screen.findViewById(R.id.title1);
        // Runs the main looper until the document request has filled the first title.
        Backend.waitFor(() -> title1.length() > 0);
        return screen;
    }

    /** The text the stand-in serves as titleN of this document: its own field over the common sections. */
    static String served(String kind, String id, int n) throws Exception {
        // A relative path, resolved against the test run's working directory.
        JSONObject set = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/backend/documents.json")), "UTF-8"))
                .getJSONObject(kind);
        // Example: if the document has no title3, the sections' title3 is expected; if that is
        // missing too, optString gives an empty string.
        return set.getJSONObject("documents").getJSONObject(id)
                .optString("title" + n, set.getJSONObject("sections").optString("title" + n));
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Returns the next started intent, or null when the click started nothing.
     */
    static Intent tap(Activity a, int id) {
        a.findViewById(id).performClick();
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void privacyShowsItsDocumentAndRowsStartTheirIntents() throws Exception {
        Activity a = open("privacy-" + System.nanoTime(), PrivacyActivity.class);
        assertEquals(a.getString(R.string.privacy), text(a, R.id.title));
        int[] labels = {R.id.title1, R.id.title2, R.id.title3, R.id.title4, R.id.title5, R.id.title6,
                R.id.title7, R.id.title8, R.id.title9, R.id.title10, R.id.title11, R.id.title12};
        // All twelve labels, compared in order with titles 1 to 12 of this document.
        for (int i = 0; i < 12; i++) {
            assertEquals(served("privacy", "5ed24f597c213e044cc020c8", i + 1), text(a, labels[i]));
        }

        // tap takes one started intent per click, so each row's check sees only its own intent.
        assertEquals("https://www.web.sampledate.example/terms", tap(a, R.id.terms).getDataString());
        assertEquals("https://www.web.sampledate.example/privacy", tap(a, R.id.privacy).getDataString());
        assertEquals("https://www.facebook.com/sampledate", tap(a, R.id.follow).getDataString());
        assertEquals("https://www.instagram.com/sampledate", tap(a, R.id.follow_inst).getDataString());
        assertEquals("https://www.facebook.com/sharer.php?u=https://www.sampledate.example", tap(a, R.id.share).getDataString());
        assertEquals("https://play.google.com/store/apps/details?id=prirato.zdarma.matcher", tap(a, R.id.rate).getDataString());
        assertEquals("https://www.facebook.com/sampledate", tap(a, R.id.buttonFacebook).getDataString());
        assertEquals("https://youtu.be/a_UXKbPtoSk", tap(a, R.id.buttonPlay).getDataString());
        assertEquals("https://www.twitter.com/sampledate", tap(a, R.id.buttonTwitter).getDataString());
        assertEquals("https://www.instagram.com/sampledate", tap(a, R.id.buttonInstagram).getDataString());
        assertEquals("https://www.sampledate.example", tap(a, R.id.buttonIcon).getDataString());

        // The mail intent arrives wrapped inside the started intent, so it is read from
        // EXTRA_INTENT.
        Intent mail = tap(a, R.id.contact).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        assertArrayEquals(new String[] {"info@sampledate.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

        // No activity handles ACTION_SEND for text/html yet, so recommend starts nothing;
        // registering one below makes it start the share.
        assertNull("no app takes the share: nothing starts", tap(a, R.id.recommend));
        ComponentName sharer = new ComponentName("com.example.share", "com.example.share.Share");
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("text/html");
        // Registers an activity with a matching filter in Robolectric's package manager so the
        // share can resolve.
        shadowOf(a.getPackageManager()).addActivityIfNotPresent(sharer);
        shadowOf(a.getPackageManager()).addIntentFilterForActivity(sharer, filter);
        assertTrue(tap(a, R.id.recommend).getStringExtra(Intent.EXTRA_TEXT).contains("id=prirato.zdarma.matcher"));

        Intent about = tap(a, R.id.about_app);
        assertEquals(ActivityAboutApp.class.getName(), about.getComponent().getClassName());
        Activity aboutApp = Robolectric.buildActivity(ActivityAboutApp.class, about).setup().get();
        assertEquals(a.getString(R.string.app_name), text(aboutApp, R.id.app_name));

        // The save button and back both finish the screen; the second instance is built without an
        // intent.
        a.findViewById(R.id.saveBtn).performClick();
        assertTrue(a.isFinishing());
        Activity again = shown(Robolectric.buildActivity(PrivacyActivity.class).setup().get());
        again.onBackPressed();
        assertTrue(again.isFinishing());
    }

    @Test
    public void termsShowsTheTermsDocument() throws Exception {
        Activity a = open("terms-" + System.nanoTime(), TermsActivity.class);
        assertEquals(a.getString(R.string.terms_conditions), text(a, R.id.title));
        assertEquals(served("terms", "5ed250787c213e044cc020f6", 1), text(a, R.id.title1));
        assertEquals(served("terms", "5ed250787c213e044cc020f6", 12), text(a, R.id.title12));
    }

    @Test
    public void eachLanguageGetsItsDocumentCzechAndSlovakShareOneOthersFallBack() throws Exception {
        Backend.signIn("lang-" + System.nanoTime(), "male");
        // Columns: locale, suffix of the expected privacy id, suffix of the expected terms id.
        // Czech and Slovak map to the same pair, e.g. "sk" expects privacy c1 and terms f0 just as
        // "cs" does.
        String[][] cases = {{"cs", "c1", "f0"}, {"sk", "c1", "f0"}, {"de", "c2", "f1"}, {"nl", "c8", "f6"}};
        Locale before = Locale.getDefault();
        try {
            for (String[] c : cases) {
                // Changes the JVM-wide default; the finally restores it so later tests keep their
                // language.
                Locale.setDefault(new Locale(c[0]));
                Activity privacy = shown(Robolectric.buildActivity(PrivacyActivity.class).setup().get());
                // The language code is the assertion message, so a failure names its case.
                assertEquals(c[0], served("privacy", "5ed24f597c213e044cc020" + c[1], 1), text(privacy, R.id.title1));
                Activity terms = shown(Robolectric.buildActivity(TermsActivity.class).setup().get());
                assertEquals(c[0], served("terms", "5ed250787c213e044cc020" + c[2], 1), text(terms, R.id.title1));
            }
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void logOutEndsTheSessionAndOpensSignIn() throws Exception {
        Activity a = open("logout-" + System.nanoTime(), PrivacyActivity.class);
        // Sign-in leaves an account in LoginManager; logging out must clear it.
        assertNotNull(LoginManager.getInstance().getAccount());
        Intent login = tap(a, R.id.logout);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(a.isFinishing());
        assertNull(LoginManager.getInstance().getAccount());
        assertEquals("", new Me(a).loadToken());
        assertEquals("", new Me(a).loadId());
        // A new launcher confirms that the cleared token sends the user to login.
        Activity launcher = Robolectric.buildActivity(MainEmptyActivity.class).setup().get();
        assertEquals(LoginActivity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
    }

    static AlertDialog deleteDialog(Activity a) {
        // Returns the latest dialog Robolectric saw, which the delete tap has just opened.
        a.findViewById(R.id.delete_account).performClick();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void deleteAccountForgetsTheUserAndLogsOut() throws Exception {
        String facebookId = "delete-" + System.nanoTime();
        Activity a = open(facebookId, PrivacyActivity.class);
        String id = new Me(a).loadId();
        assertNotNull(Backend.user(id));
        // The positive button confirms; the poll waits until the server no longer holds the user.
        deleteDialog(a).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(() -> Backend.user(id) == null);
        assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
        assertNull(LoginManager.getInstance().getAccount());
        assertEquals("", new Me(a).loadToken());
        // Signing in again with the same facebook id must give a new user id, so the deleted
        // account is not brought back.
        Backend.signIn(facebookId, "female");
        assertNotEquals(id, new Me(a).loadId());
    }

    @Test
    public void deleteDialogBackLeavesTheAccountAlone() throws Exception {
        Activity a = open("keep-" + System.nanoTime(), PrivacyActivity.class);
        String id = new Me(a).loadId();
        String token = new Me(a).loadToken();
        AlertDialog dialog = deleteDialog(a);
        // The neutral button only dismisses: nothing starts or finishes, and the token and the
        // server's user both remain.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Backend.waitFor(() -> !dialog.isShowing());
        assertNull(shadowOf(a).getNextStartedActivity());
        assertFalse(a.isFinishing());
        assertNotNull(LoginManager.getInstance().getAccount());
        assertEquals(token, new Me(a).loadToken());
        assertNotNull(Backend.user(id));
    }
}
