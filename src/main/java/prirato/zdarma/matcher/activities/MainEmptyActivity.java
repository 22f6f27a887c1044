/*
 * At launch, opens HomeActivity when a token is stored and LoginActivity otherwise, then finishes
 * itself so Back does not return here.
 */
package prirato.zdarma.matcher.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

import prirato.zdarma.matcher.utils.Me;

public class MainEmptyActivity extends AppCompatActivity {
    private Me me;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        me = new Me(this);


        Intent activityIntent;
        // loadToken must not return null, and an empty string counts as logged out.
        if (!me.loadToken().equals("")) {
            activityIntent = new Intent(this, HomeActivity.class);
        } else {
            activityIntent = new Intent(this, LoginActivity.class);

        }


        startActivity(activityIntent);
        finish();
    }
}
