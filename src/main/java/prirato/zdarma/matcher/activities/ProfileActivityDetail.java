package prirato.zdarma.matcher.activities;

import android.os.Bundle;
import android.widget.TextView;

import prirato.zdarma.matcher.utils.Me;

/**
 * The profile editor the app opens: ProfileActivity2 plus the user's name.
 */
public class ProfileActivityDetail extends ProfileActivity2 {
    TextView name;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        name.setText(new Me(this).loadMe().getFirst_name());
    }
}
