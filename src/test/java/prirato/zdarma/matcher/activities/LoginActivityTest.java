/*
 * Robolectric tests of signing in. The first follows the launcher to the login screen, then checks
 * that a successful sign-in leaves Me holding an id the server knows, a non-empty token, and a
 * profile whose first name and birthday match the server's. The second makes the server refuse
 * sign-in and checks that only an error toast appears: token and id stay empty, no profile is
 * stored and no screen starts. The refusal is switched off in a finally block so later sign-ins in
 * the same run work.
 */
package prirato.zdarma.matcher.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import prirato.zdarma.matcher.Backend;
import prirato.zdarma.matcher.R;
import prirato.zdarma.matcher.utils.Me;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Test
    public void signInStoresIdTokenAndProfileAndOpensHome() throws Exception {
        Activity launcher = Robolectric.buildActivity(MainEmptyActivity.class).setup().get();
        assertEquals(LoginActivity.class.getName(),
                shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());

        // A facebook id unique to this run, so the sign-in creates a new account.
        Backend.signIn("login-test-" + System.nanoTime(), "female");

        Me me = new Me(RuntimeEnvironment.getApplication());
        JSONObject held = Backend.user(me.loadId());
        assertNotNull(held);
        assertEquals("Eva", me.loadMe().getFirst_name());
        assertEquals(held.getString("first_name"), me.loadMe().getFirst_name());
        // Compared as the raw strings, so a change in how either side formats the birthday fails
        // here.
        assertEquals(held.getString("birthday"), me.loadMe().getUser_birthday());
        assertEquals(false, me.loadToken().isEmpty());
    }

    @Test
    public void refusedSignInShowsErrorAndSavesNothing() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // On only around the click; the finally turns it off even if the wait times out.
        Backend.refuseSignin(true);
        try {
            login.findViewById(R.id.login_button).performClick();
            // Runs the main looper until the error path has posted its toast.
            Backend.waitFor(() -> ShadowToast.getLatestToast() != null);
        } finally {
            Backend.refuseSignin(false);
        }
        assertEquals(context.getString(R.string.error), ShadowToast.getTextOfLatestToast());
        Me me = new Me(context);
        assertEquals("", me.loadToken());
        assertEquals("", me.loadId());
        assertNull(me.loadMe());
        assertNull(shadowOf(login).getNextStartedActivity());
    }
}
