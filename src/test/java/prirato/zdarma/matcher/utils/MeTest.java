/*
 * Checks that Me keeps the signed-in token, id, profile and settings, each in its own preference
 * file under a single key. It also checks that logOut clears only the token and id, and that
 * ToastHandler shows a toast asked for from another thread.
 */
package prirato.zdarma.matcher.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import prirato.zdarma.matcher.Backend;
import prirato.zdarma.matcher.R;
import prirato.zdarma.matcher.models.Settings;

@RunWith(RobolectricTestRunner.class)
public class MeTest {

    @Test
    public void meKeepsTheSignedInStateAndToastHandlerShowsFromAnotherThread() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Backend.signIn("me-" + System.nanoTime(), "female");
        Me me = new Me(app);
        String id = me.loadId();
        // The server maps the stored token to the stored id.
        assertEquals(id, Backend.state().getJSONObject("tokens").getString(me.loadToken()));
        assertEquals(id, me.loadMe().get_id());

        // Signing in stores no settings.
        assertNull(me.loadSettings());
        me.saveSettings(new Settings(true, false, false, true, false, 20L, 30L, 0L, 50L, "cs"));
        assertEquals("cs", new Me(app).loadSettings().getLanguage());
        String[][] files = {{Constants.TOKEN, "Token"}, {Constants.ID, "Id"}, {Constants.PROFILE, "MyObject"},
                {Constants.SETTINGS, "Settings"}};
        for (String[] file : files) {
            // Each file must hold exactly its one key.
            assertEquals(Collections.singleton(file[1]), app.getSharedPreferences(file[0], 0).getAll().keySet());
        }

        // After logOut the token and id are empty strings, while the profile and settings stay.
        me.logOut();
        assertEquals("", me.loadToken());
        assertEquals("", me.loadId());
        assertEquals(id, me.loadMe().get_id());
        assertEquals("cs", me.loadSettings().getLanguage());

        ToastHandler toasts = new ToastHandler(app);
        Thread worker = new Thread(() -> toasts.showToast(R.string.error, Toast.LENGTH_SHORT));
        worker.start();
        // The worker has only queued the toast, so the test then waits for the main looper to show
        // it.
        worker.join();
        Backend.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(app.getString(R.string.error), ShadowToast.getTextOfLatestToast());
    }
}
