package unnamed;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Base64;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.nio.charset.StandardCharsets;

/**
 * Session state shared by the screens, plus the short message, permission and credential helpers.
 */
public class AlertHelper {
    /** Per-session server base URL, set from loginUrl after the login-id step. */
    public static String baseUrl;
    /**
     * Logout resets isLoggedIn and sharedData. loginId and baseUrl keep their values.
     */
    public static boolean isLoggedIn;
    public static String loginId;
    /** The current application, handed from screen to screen. */
    public static ResponseMap sharedData;
    public static Dialog activeDialog;

    public static void showMessage(String msg, Context ctx) {
        Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show();
    }

    /**
     * Base64 of the UTF-8 text, as the portal expects login ids, passwords and hint answers.
     */
    public static String encode(String s) {
        // NO_WRAP keeps the output on one line; the default flag adds line breaks every 76
        // characters and a trailing newline. Example: "ab" gives "YWI=".
        return Base64.encodeToString(s.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    /**
     * True when storage write access is held. Otherwise it is requested with requestCode and the
     * caller continues in onRequestPermissionsResult.
     */
    public static boolean checkPermission(Context ctx, int requestCode) {
        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        // A non-Activity context can't raise the request, so the caller only gets false and no
        // result callback follows.
        if (ctx instanceof Activity) {
            ActivityCompat.requestPermissions((Activity) ctx, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
        }
        return false;
    }
}
