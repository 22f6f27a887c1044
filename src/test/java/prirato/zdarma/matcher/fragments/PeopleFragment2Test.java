package prirato.zdarma.matcher.fragments;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import prirato.zdarma.matcher.Backend;
import prirato.zdarma.matcher.R;
import prirato.zdarma.matcher.activities.HomeActivity;
import prirato.zdarma.matcher.internals.CardStackView;
import prirato.zdarma.matcher.utils.Me;

@RunWith(RobolectricTestRunner.class)
public class PeopleFragment2Test {

    @Test
    public void explore() throws Exception {
        Intent intent = Backend.signIn("x-" + System.nanoTime(), "female");
        Me me = new Me(RuntimeEnvironment.getApplication());
        me.saveLatitude(50.08f);
        me.saveLongtitude(14.43f);
        AppCompatActivity home = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
        CardStackView stack = home.findViewById(R.id.activity_main_card_stack_view);
        Backend.waitFor(() -> stack.getChildCount() > 0);
        TextView name = stack.getChildAt(stack.getChildCount() - 1).findViewById(R.id.item_card_name);
        System.out.println("TOP " + name.getText());
    }
}
