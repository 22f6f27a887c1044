/*
 * Checks that the launcher picks its next screen from the stored token: login without one, home
 * once any token is saved, and login again after logOut clears it. started() builds a new launcher
 * for each check, so each one reads the token afresh.
 */
package prirato.zdarma.matcher.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import prirato.zdarma.matcher.utils.Me;

@RunWith(RobolectricTestRunner.class)
public class MainEmptyActivityTest {

    private String started() {
        Activity launcher = Robolectric.buildActivity(MainEmptyActivity.class).setup().get();
        return shadowOf(launcher).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void opensLoginWithoutTokenAndHomeWithOne() {
        assertEquals(LoginActivity.class.getName(), started());
        new Me(RuntimeEnvironment.getApplication()).saveToken("token");
        assertEquals(HomeActivity.class.getName(), started());
        new Me(RuntimeEnvironment.getApplication()).logOut();
        assertEquals(LoginActivity.class.getName(), started());
    }
}
