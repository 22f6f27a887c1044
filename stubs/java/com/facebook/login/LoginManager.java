// Stand-in for the Facebook Android SDK's LoginManager (Facebook sign-in), which can't be had
// here. It signs in, with no network, the account written in stubs/facebook-account.properties;
// the system property "facebook.account" names another file.
package com.facebook.login;

import android.app.Activity;
import android.os.Bundle;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Properties;

public class LoginManager {

    private static LoginManager instance;
    private Bundle account;

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    /**
     * Returns the signed-in account, one String per key of the file, or null when the file can't
     * be read. The permissions are not looked at.
     */
    public Bundle logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        String path = System.getProperty("facebook.account", "stubs/facebook-account.properties");
        Properties properties = new Properties();
        try (Reader reader = new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8)) {
            properties.load(reader);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        Bundle bundle = new Bundle();
        for (String key : properties.stringPropertyNames()) {
            bundle.putString(key, properties.getProperty(key));
        }
        account = bundle;
        return bundle;
    }

    /**
     * The signed-in account, null after logOut.
     */
    public Bundle getAccount() {
        return account;
    }

    public void logOut() {
        account = null;
    }
}
