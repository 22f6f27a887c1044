package prirato.zdarma.matcher.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import prirato.zdarma.matcher.R;

/**
 * The about screen: the app's name and version, as its layout shows them.
 */
public class ActivityAboutApp extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_app);
    }
}
