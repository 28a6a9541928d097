/*
 * STAND-IN for support-v13's FragmentCompat (not served): only the permission request the app calls.
 */
package android.support.v13.app;

import android.app.Fragment;
import android.os.Build;

public class FragmentCompat {

    /** Asks for the permissions; the answer reaches fragment.onRequestPermissionsResult. */
    public static void requestPermissions(Fragment fragment, String[] permissions, int requestCode) {
        if (Build.VERSION.SDK_INT >= 23) {
            fragment.requestPermissions(permissions, requestCode);
        }
    }
}
