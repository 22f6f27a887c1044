package prirato.zdarma.matcher.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.daimajia.slider.library.SliderLayout;
import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import prirato.zdarma.matcher.Backend;
import prirato.zdarma.matcher.R;
import prirato.zdarma.matcher.activities.HomeActivity;

@RunWith(RobolectricTestRunner.class)
public class ProfileFragmentTest {

    @Test
    public void showsOwnProfile() throws Exception {
        Intent home = Backend.signIn("profile-" + System.nanoTime(), "male");
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class, home).setup().get();
        ((ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        TextView name = activity.findViewById(R.id.name);
        System.out.println("NAME " + name.getText() + " " + ((TextView) activity.findViewById(R.id.about)).getText()
         + " " + ((TextView) activity.findViewById(R.id.work)).getText() + " " + ((TextView) activity.findViewById(R.id.education)).getText());
        Dialog d = ShadowDialog.getLatestDialog();
        System.out.println("DIALOG " + d + " " + (d == null ? "" : d.isShowing()));
        SliderLayout slider = activity.findViewById(R.id.slider);
        for (int i = 0; i < 4; i++) { System.out.println("SLIDE " + slider.getCurrentSlider().getUrl()); slider.moveNextPosition(false); }
        activity.findViewById(R.id.pen).performClick();
        System.out.println("TOPICS " + FirebaseMessaging.getInstance().getTopics());
        System.out.println("STARTED " + shadowOf(activity).getNextStartedActivityForResult());
        activity.findViewById(R.id.about_app_btn).performClick();
        System.out.println("STARTED " + shadowOf(activity).getNextStartedActivity());
    }
}
