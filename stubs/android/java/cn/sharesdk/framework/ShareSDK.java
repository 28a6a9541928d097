package cn.sharesdk.framework;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the share and sign-in SDK, which is not served here. It reaches no network and no
 * client app: a share or a sign-in ends at once, inside share() / authorize(), the way OUTCOME says.
 * Only tests set OUTCOME; left alone, no client counts as installed.
 */
public class ShareSDK {

    public static final int NO_CLIENT = 0;
    public static final int COMPLETE = 1;
    public static final int ERROR = 2;
    public static final int CANCEL = 3;

    /** How every share and sign-in ends from now on. */
    public static volatile int OUTCOME = NO_CLIENT;

    private static final Map<String, Platform> PLATFORMS = new HashMap<>();
    /** Nothing to set up: no keys, no network. */
    public static void initSDK(Context c) {
    }

    public static synchronized Platform getPlatform(String name) {
        Platform p = PLATFORMS.get(name);
        if (p == null) {
            p = new Platform(name);
            PLATFORMS.put(name, p);
        }
        return p;
    }
}
