package unnamed;

import android.os.Build;

import java.io.File;

/**
 * Device root check made at start-up.
 */
public class RootDetector {
    /**
     * Checked in order. The first path that exists ends the search.
     */
    private static final String[] SU_PATHS = {
            "/system/app/Superuser.apk", "/sbin/su", "/system/bin/su", "/system/xbin/su",
            "/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su",
            "/system/bin/failsafe/su", "/data/local/su", "/su/bin/su"};

    /**
     * True when the build is signed with test keys or an su binary (or Superuser.apk) exists.
     */
    public static boolean rootChecker() {
        String tags = Build.TAGS;
        // Build.TAGS can be null, so it is tested before contains.
        if (tags != null && tags.contains("test-keys")) {
            return true;
        }
        for (String path : SU_PATHS) {
            // A single existing path is enough to report root.
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }
}
