/*
 * Tests the profile editor against the test server. Each test signs a new user in through Backend
 * and opens ProfileActivityDetail, either from HomeActivity's pen button or with no intent at all.
 * It then saves edits through the form or through an EditRequest that carries a photo. The saved
 * values are checked in three places: the server's record (Backend.user), the copy stored on the
 * device (Me.loadMe) and a HomeActivity built from the intent the editor starts.
 */
package prirato.zdarma.matcher.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static prirato.zdarma.matcher.fragments.ProfileFragmentTest.opens;
import static prirato.zdarma.matcher.fragments.ProfileFragmentTest.profilePage;
import static prirato.zdarma.matcher.fragments.ProfileFragmentTest.started;
import static prirato.zdarma.matcher.fragments.ProfileFragmentTest.text;

import android.content.Intent;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.widget.EditText;
import android.widget.ImageView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import prirato.zdarma.matcher.Backend;
import prirato.zdarma.matcher.R;
import prirato.zdarma.matcher.models.People;
import prirato.zdarma.matcher.requests.EditRequest;
import prirato.zdarma.matcher.utils.Me;

@RunWith(RobolectricTestRunner.class)
public class ProfileActivityDetailTest {

    @Test
    public void editorSavesFieldsAndProfileShowsThem() throws Exception {
        // The nanoTime suffix makes each run a new user, so no earlier run's edits can be read
        // back.
        HomeActivity home = profilePage(Backend.signIn("editor-" + System.nanoTime(), "female"));
        home.findViewById(R.id.pen).performClick();
        // The editor is built from the intent HomeActivity started on the tap, so it gets the same
        // extras it would get in the app.
        ProfileActivityDetail editor = Robolectric.buildActivity(ProfileActivityDetail.class,
                started(home, opens(ProfileActivityDetail.class))).setup().get();
        // These values are the ones the freshly signed-in user holds before any edit.
        assertEquals("Eva", text(editor, R.id.name));
        assertTrue(text(editor, R.id.birthday).contains("1995"));
        assertEquals("Nurse", text(editor, R.id.et_work));
        assertEquals("Masaryk University", text(editor, R.id.et_school));
        assertEquals("running", text(editor, R.id.et_hobbies));

        ((EditText) editor.findViewById(R.id.et_about)).setText("Likes hills");
        ((EditText) editor.findViewById(R.id.et_work)).setText("Doctor");
        ((EditText) editor.findViewById(R.id.et_school)).setText("Charles University");
        ((EditText) editor.findViewById(R.id.et_hobbies)).setText("chess");
        editor.findViewById(R.id.saveBtn).performClick();
        // Saving hands control back to HomeActivity and passes "5" as a string extra named
        // position.
        Intent after = started(editor, opens(HomeActivity.class));
        assertEquals("5", after.getStringExtra("position"));

        People stored = new Me(editor).loadMe();
        JSONObject held = Backend.user(stored.get_id());
        // The four server fields are joined with spaces so that one assertion covers them all; the
        // school field is stored under "education".
        assertEquals("Likes hills Doctor Charles University chess", held.getString("about") + " "
                + held.getString("work") + " " + held.getString("education") + " " + held.getString("hobbies"));
        assertEquals("chess", stored.getHobbies());
        // Language was never edited, so the device copy must still equal the server's.
        assertEquals(held.getString("language"), stored.getLanguage());
        HomeActivity shown = Robolectric.buildActivity(HomeActivity.class, after).setup().get();
        assertEquals("Likes hills", text(shown, R.id.about));
        assertEquals("Doctor", text(shown, R.id.work));
        assertEquals("Charles University", text(shown, R.id.education));
    }

    @Test
    public void editWithPhotoStoresItsUrl() throws Exception {
        Backend.signIn("photo-" + System.nanoTime(), "male");
        // This editor is built without an intent; it finds its user only through what Me has
        // stored.
        ProfileActivityDetail editor = Robolectric.buildActivity(ProfileActivityDetail.class).setup().get();
        People me = new Me(editor).loadMe();
        File png = File.createTempFile("photo", ".png");
        // A 4×4 PNG in a temp file is the upload; its pixels don't matter.
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", png);

        // Every text field is sent back unchanged, so the photo is the only new value; the four
        // nulls fill the remaining parameters.
        new EditRequest(editor, me.getLanguage(), me.getEducation(), me.getWork(), me.getHobbies(),
                me.getFirst_name(), me.getAbout(), me.get_id(), png, null, null, null, null,
                editor.getPackageName()).makeRequest();
        Backend.meanwhile(() -> new Me(editor).loadMe().getPicture().endsWith(".png"));
        assertEquals(Boolean.TRUE, new Me(editor).loadMe().getGender()); // the edit's own copy, before the reload's
        Intent after = started(editor, opens(HomeActivity.class));

        // The server's picture URL and the device copy must agree exactly, not just in their
        // ".png" ending.
        String url = Backend.user(me.get_id()).getString("picture");
        assertTrue(url.endsWith(".png"));
        assertEquals(url, new Me(editor).loadMe().getPicture());
        HomeActivity shown = Robolectric.buildActivity(HomeActivity.class, after).setup().get();
        // The same check as the last card in PeopleFragment2Test: a photo-backed image must not be
        // a RoundedBitmapDrawable there.
        assertFalse(((ImageView) shown.findViewById(R.id.iv_photo)).getDrawable() instanceof RoundedBitmapDrawable);
    }
}
