package prirato.zdarma.matcher.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import prirato.zdarma.matcher.R;
import prirato.zdarma.matcher.fragments.PeopleFragment2;
import prirato.zdarma.matcher.fragments.ProfileFragment;

/**
 * Pages the cards and the own profile. The String extra "position" picks the first page; the
 * ViewPager clamps a number past the last page to the last page.
 */
public class HomeActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        ViewPager viewPager = findViewById(R.id.viewpager);
        // FragmentPagerAdapter calls setUserVisibleHint on its pages, which both fragments rely on.
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                if (position == 0) {
                    return new PeopleFragment2();
                }
                return new ProfileFragment();
            }

            @Override
            public int getCount() {
                return 2;
            }
        });

        String position = getIntent().getStringExtra("position");
        if (position != null) {
            viewPager.setCurrentItem(Integer.parseInt(position));
        }

        Button privacy = findViewById(R.id.open_privacy);
        privacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(HomeActivity.this, PrivacyActivity.class));
            }
        });

        Button terms = findViewById(R.id.open_terms);
        terms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(HomeActivity.this, TermsActivity.class));
            }
        });
    }

    /**
     * Returns null when the key was never stored. Nothing in the app stores "monthly_paid".
     */
    public static String getDefaults(String key, Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, null);
    }
}
