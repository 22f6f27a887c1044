package prirato.zdarma.matcher;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import prirato.zdarma.matcher.activities.HomeActivity;
import prirato.zdarma.matcher.activities.LoginActivity;
import prirato.zdarma.matcher.utils.Me;

/**
 * Test helper: reads the backend stand-in's state, and runs the main looper while the app's
 * requests travel.
 */
public final class Backend {

    private Backend() {
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    public static void waitFor(BooleanSupplier condition) {
        try {
            meanwhile(() -> {
                shadowOf(Looper.getMainLooper()).idle();
                return condition.getAsBoolean();
            });
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits for the condition without running the main looper, so replies posted to it stay undelivered. */
    public static void meanwhile(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    public static JSONObject state() throws Exception {
        return new JSONObject(call("GET", "/__state"));
    }

    public static void refuseSignin(boolean on) throws Exception {
        call("POST", "/__refuse-signin?on=" + (on ? 1 : 0));
    }

    /** The user the server holds under this id, or null. */
    public static JSONObject user(String id) throws Exception {
        JSONArray users = state().getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            if (users.getJSONObject(i).getString("_id").equals(id)) {
                return users.getJSONObject(i);
            }
        }
        return null;
    }

    /**
     * Signs a new account in through LoginActivity, as a person would, and returns the started
     * HomeActivity intent once the profile is stored.
     */
    public static Intent signIn(String facebookId, String gender) throws IOException {
        File account = File.createTempFile("account", ".properties");
        try (FileWriter writer = new FileWriter(account, StandardCharsets.UTF_8)) {
            writer.write("facebookId=" + facebookId + "\nfirst_name=Eva\nlast_name=Test\n"
                    + "birthday=05/20/1995\ngender=" + gender + "\nlocale=en_US\nwork=Nurse\n"
                    + "education=Masaryk University\nhobbies=running\n");
        }
        System.setProperty("facebook.account", account.getPath());
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.login_button).performClick();
        final Intent[] home = new Intent[1];
        waitFor(() -> (home[0] = shadowOf(login).getNextStartedActivity()) != null);
        assertTrue(home[0].getComponent().getClassName().equals(HomeActivity.class.getName()));
        assertTrue(new Me(login).loadMe() != null);
        return home[0];
    }

    private static String call(String method, String path) throws IOException {
        HttpURLConnection connection =
                (HttpURLConnection) new URL("https://backend.example" + path).openConnection();
        connection.setRequestMethod(method);
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString(StandardCharsets.UTF_8);
        }
    }
}
