package prirato.zdarma.matcher.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import com.facebook.login.LoginManager;

import java.util.Arrays;

import prirato.zdarma.matcher.R;
import prirato.zdarma.matcher.requests.LoginRequest;

/**
 * Signs in with Facebook and hands the account to LoginRequest, which goes on to the home screen.
 */
public class LoginActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        Button loginButton = findViewById(R.id.login_button);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The bundle holds the keys LoginRequest reads; null means no one signed in.
                Bundle bundle = LoginManager.getInstance().logInWithReadPermissions(LoginActivity.this,
                        Arrays.asList("public_profile", "email", "user_birthday"));
                if (bundle != null) {
                    new LoginRequest(LoginActivity.this, bundle).makeRequest();
                }
            }
        });
    }
}
