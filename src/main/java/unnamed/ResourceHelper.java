package unnamed;

import android.content.res.Resources;

/**
 * Resources of the last screen that set them, for code without a Context at hand.
 */
public class ResourceHelper {
    private static Resources resources;

    public static void setResources(Resources res) {
        resources = res;
    }

    public static Resources getResources() {
        // Null until some screen has called setResources.
        return resources;
    }
}
