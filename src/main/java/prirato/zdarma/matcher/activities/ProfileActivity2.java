package prirato.zdarma.matcher.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;

import butterknife.ButterKnife;

import prirato.zdarma.matcher.R;
import prirato.zdarma.matcher.models.People;
import prirato.zdarma.matcher.requests.EditRequest;
import prirato.zdarma.matcher.utils.Me;

/**
 * The profile editor: shows the stored profile and saves the four text fields through
 * EditRequest, whose chain stores the reloaded profile and opens HomeActivity on the profile page.
 * ButterKnife binds through the runtime class's _ViewBinding, so a subclass needs its own.
 */
public class ProfileActivity2 extends AppCompatActivity {
    TextView birthday;
    EditText about, work, school, hobbies;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_edit);
        ButterKnife.bind(this);

        final People people = new Me(this).loadMe();
        // The birthday is stored in Unix seconds.
        Date date = new Date(Long.parseLong(people.getUser_birthday()) * 1000L);
        birthday.setText(DateFormat.getDateInstance().format(date));
        about.setText(people.getAbout());
        work.setText(people.getWork());
        school.setText(people.getEducation());
        hobbies.setText(people.getHobbies());

        Button saveBtn = findViewById(R.id.saveBtn);
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No photos: EditRequest leaves out the parts of null files.
                new EditRequest(ProfileActivity2.this, people.getLanguage(), school.getText().toString(),
                        work.getText().toString(), hobbies.getText().toString(), people.getFirst_name(),
                        about.getText().toString(), people.get_id(), null, null, null, null, null,
                        getPackageName()).makeRequest();
            }
        });
    }
}
