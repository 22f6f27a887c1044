/*
 * Robolectric tests of the profile detail screen, opened either by dragging a card in
 * PeopleFragment2 or by building its intent straight from extras. The first test follows one
 * person from card to screen, checks the name with age, slider photos, location and distance,
 * toggles blocking against both the server and the stored profile, and waits for the visit socket
 * event after closing. The second checks which sections, placeholders and location lines stay
 * hidden for empty or unknown values. placeMe has to run before a location can show, since the
 * screen hides it while my own location is unknown.
 */
package prirato.zdarma.matcher.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static prirato.zdarma.matcher.fragments.PeopleFragment2Test.*;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;

import io.socket.client.Socket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.LocalDate;

import prirato.zdarma.matcher.Backend;
import prirato.zdarma.matcher.R;
import prirato.zdarma.matcher.fragments.PeopleFragment2;
import prirato.zdarma.matcher.requests.LocationRequest;
import prirato.zdarma.matcher.utils.Me;

@RunWith(RobolectricTestRunner.class)
public class DetailActivity2Test {

    /**
     * Prefix of the picture URLs; the slider assertions compare full URLs built from it.
     */
    private static final String PIC = "https://backend.example/static/";

    /**
     * Resolves string resources in the current locale, so the assertions follow the app's
     * translations.
     */
    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Stores my profile with a location, as the app's LocationRequest does. */
    private static void placeMe(Activity a) {
        Me me = new Me(a);
        new LocationRequest(a, me.loadId(), "Prague 1", null, null, null).makeRequest();
        // The location request is asynchronous, so this polls until the stored profile shows the
        // new location.
        until(() -> me.loadMe().getLocation().equals("Prague 1"));
    }

    @Test
    public void tappedCardOpensTheDetailThatBlocksAndReportsTheVisit() throws Exception {
        // A language code unique to this run, given both to the person and to the search settings.
        String lang = "q" + System.nanoTime();
        // Born 30 years and 2 months ago, so the name line reads "Dana, 30" whatever today's date
        // is.
        String id = person("first_name", "Dana", "gender", "female", "locale", lang, "lat", 50.09, "long", 14.43,
                "birthday", born(LocalDate.now().minusYears(30).minusMonths(2)), "location", "Prague 7",
                "picture", PIC + "rose.png", "picture1", PIC + "sky.png");
        // 50.08 against Dana's 50.09 at the same longitude is 0.01 degrees of latitude, about 1.1
        // km, which the distance line later shows as 1 km.
        PeopleFragment2 f = open(50.08f, 14.43f, settings(true, true, 80, 1000, lang));
        cards(f);
        // Stores my location before the detail is built; without it the location line stays
        // hidden.
        placeMe(f.getActivity());
        // Dragging card 0 starts the detail, whose intent is taken from the fragment's activity.
        drag(f, 0);
        Intent intent = shadowOf(f.getActivity()).getNextStartedActivity();
        DetailActivity2 d = Robolectric.buildActivity(DetailActivity2.class, intent).setup().get();

        assertEquals("Dana, 30", text(d, R.id.name));
        SliderLayout slider = d.findViewById(R.id.slider);
        assertEquals(PIC + "rose.png", slider.getCurrentSlider().getUrl());
        // Moves to the second slide without animation, so picture1 is current at once.
        slider.moveNextPosition(false);
        assertEquals(PIC + "sky.png", slider.getCurrentSlider().getUrl());
        assertEquals("Prague 7 " + string(R.string.around), text(d, R.id.location));
        // The distance is filled in asynchronously, hence the poll rather than a direct check.
        until(() -> text(d, R.id.distance).equals("1 " + string(R.string.km_detail)));
        assertEquals(View.VISIBLE, d.findViewById(R.id.distance).getVisibility());

        String me = new Me(d).loadId();
        Button block = d.findViewById(R.id.block);
        // Two clicks toggle: the first blocks and the second unblocks. After each, the label
        // offers the opposite action, and both the server's list and the stored profile must
        // agree.
        for (boolean blocked : new boolean[] {true, false}) {
            block.performClick();
            assertEquals(string(blocked ? R.string.unblock : R.string.block), block.getText());
            until(() -> Backend.user(me).getJSONArray("block").toString().contains(id) == blocked
                    && new Me(d).loadMe().getBlock().contains(id) == blocked);
        }

        // Closing must finish the screen and send a visit event with me as user and Dana as
        // recipient, which the server records.
        d.findViewById(R.id.saveBtn_detail).performClick();
        assertTrue(d.isFinishing());
        until(() -> has("socketEvents", "event", "client-visit:message", "data.user", me, "data.recipient", id));
        // The socket field is private, so it is read through reflection to see it disconnect.
        Field socket = DetailActivity2.class.getDeclaredField("socket");
        socket.setAccessible(true);
        until(() -> !((Socket) socket.get(d)).connected()); // the back button's socket closes after the visit
    }

    /**
     * Builds the detail from extras alone: the defaults go in first, then extras under the same
     * key overwrite them, e.g. detail("location", "") replaces "Prague 7" with "". Each key is
     * prefixed with the activity's class name.
     */
    private static DetailActivity2 detail(String... extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetailActivity2.class);
        // The birthday is a decimal seconds string, and the empty picture strings leave the slider
        // showing a placeholder drawable instead of a photo.
        String[] all = {"name", "Ann", "birthday", "791685555", "picture", "", "picture1", "", "picture2", "", "picture3", "",
                "picture4", "", "about", "", "work", "Nurse", "hobbies", "", "education", "CTU", "latitude", "50.09", "location", "Prague 7"};
        for (String[] pairs : new String[][] {all, extras}) {
            for (int i = 0; i < pairs.length; i += 2) {
                intent.putExtra("prirato.zdarma.matcher.DetailActivity2." + pairs[i], pairs[i + 1]);
            }
        }
        return Robolectric.buildActivity(DetailActivity2.class, intent).setup().get();
    }

    /** The drawable of the slide on show; 0 for a photo. */
    private static int placeholder(DetailActivity2 d) throws Exception {
        // mRes is private in BaseSliderView, so reflection reads the resource id of the current
        // slide.
        Field res = BaseSliderView.class.getDeclaredField("mRes");
        res.setAccessible(true);
        return res.getInt(((SliderLayout) d.findViewById(R.id.slider)).getCurrentSlider());
    }

    @Test
    public void emptySectionsTheHiddenBirthdayUnknownLocationsAndMissingPhotosAreNotShown() throws Exception {
        // Signs in first, so Me holds a profile without a location.
        Backend.signIn("detail-" + System.nanoTime(), "female");
        DetailActivity2 d = detail();
        assertEquals("Ann", text(d, R.id.name));
        assertEquals(R.drawable.placeholder_female, placeholder(d));
        // putExtra changes the same intent, so this second screen differs from the first only in
        // gender.
        Intent man = d.getIntent().putExtra("prirato.zdarma.matcher.DetailActivity2.gender", true);
        assertEquals(R.drawable.placeholder_male, placeholder(Robolectric.buildActivity(DetailActivity2.class, man).setup().get()));
        // The defaults leave about and hobbies empty and fill work and education; the first array
        // must be GONE and the second VISIBLE.
        int[] empty = {R.id.about_layout, R.id.about_icon, R.id.about_header, R.id.interest_layout, R.id.interest_header};
        int[] filled = {R.id.profession_layout, R.id.profession_header, R.id.school_layout, R.id.school_header};
        for (int[] sections : new int[][] {empty, filled}) {
            for (int section : sections) {
                assertEquals(sections == empty ? View.GONE : View.VISIBLE, d.findViewById(section).getVisibility());
            }
        }
        assertEquals(View.GONE, d.findViewById(R.id.location).getVisibility()); // my own location is unknown

        // Once my location is stored, a default detail shows its location line.
        placeMe(d);
        assertEquals(View.VISIBLE, detail().findViewById(R.id.location).getVisibility());
        // Each of these hides both location and distance: latitude "50", an empty location, and
        // the literal "Loading...".
        for (DetailActivity2 unknown : new DetailActivity2[] {detail("latitude", "50"), detail("location", ""), detail("location", "Loading...")}) {
            assertEquals(View.GONE, unknown.findViewById(R.id.location).getVisibility());
            assertEquals(View.GONE, unknown.findViewById(R.id.distance).getVisibility());
        }
    }
}
