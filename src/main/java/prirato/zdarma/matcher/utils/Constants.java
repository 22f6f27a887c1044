/*
 * Holds the service base address and the SharedPreferences file names Me uses; renaming one leaves
 * the data already saved under that name unread.
 */
package prirato.zdarma.matcher.utils;

public class Constants {

    public static final String BASE_URL = "https://api.example/";

    public static final String TOKEN = "token";
    public static final String URL = "url";
    public static final String ID = "id";
    public static final String PROFILE = "profile";
    public static final String SOCKET = "socket";
    public static final String LATITUDE = "latitude";
    public static final String LONGTITUDE = "longtitude";

    public static final String SETTINGS = "settings";

    public static final String TAG_EMAIL = "email";
}
