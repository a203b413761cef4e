/*
 * Static helpers for runtime permission handling, plus a few UI and string utilities.
 * requestPermissions finds which of the given permissions are not granted and, when any are, calls
 * showPermissionDialog. That dialog takes its text from getPermissionLabel when several
 * permissions are missing, or from getPermissionMessage when only one is. The type string
 * "Permission_Info" or "Permission_Alert" picked there decides the dialog's title, colours, text
 * styling and what Allow does: request the permissions with code 120, or open the app's settings
 * page with code 101. Results of both arrive in the calling Activity, so the Context passed along
 * must be an Activity whenever a dialog or request is needed.
 */
package unnamed;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import gov.fenriria.psp.R;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class FileUtils {
    /**
     * Five colour strings in #RRGGBB form.
     */
    public static String[] colorHexes = {"#59b193", "#1f6aab", "#FF6161", "#FFB246", "#6B767D"};
    /**
     * Month labels, index 0 for January through 11 for December; the abbreviations are not all the
     * same length.
     */
    public static String[] monthNames = {"JAN", "FEB", "MAR", "APRIL", "MAY", "JUNE", "JULY", "AUG", "SEPT", "OCT", "NOV", "DEC"};
    /**
     * Day labels, index 0 for Sunday through 6 for Saturday.
     */
    public static String[] dayNames = {"Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"};

    /**
     * Returns true only if write-storage access is already granted; otherwise it starts the
     * permission dialog flow and returns false, so the caller still gets false even if the user
     * grants access afterwards.
     */
    public static boolean requireStoragePermission(Context context) {
        // 0 is PackageManager.PERMISSION_GRANTED.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != 0) {
            requestPermissions(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            return false;
        } else return true;
    }

    /**
     * Returns the text after the last slash, e.g. "docs/a/report.pdf" gives "report.pdf"; with no
     * slash lastIndexOf yields -1, so +1 keeps the whole string, and a trailing slash yields an
     * empty string.
     */
    public static String getFileName(String name) {
        return name.substring(name.lastIndexOf("/") + 1);
    }

    /**
     * Returns true when every given permission is already granted, or when context or permissions
     * is null; otherwise shows a permission dialog for the missing ones and returns false without
     * waiting for the user's answer.
     */
    public static boolean requestPermissions(Context context, String... permissions) {
        if (context == null || permissions == null) return true;
        boolean allow = true, showMessage = false;
        // Several permissions: collect every missing one, and pick the alert dialog if the system
        // says a rationale should be shown for any of them.
        if (permissions.length > 1) {
            List<String> permissionsNeeded = new LinkedList<>();
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    permissionsNeeded.add(permission);
                    // The Activity cast happens only for permissions that are not granted, so an
                    // all-granted check works with any Context.
                    if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) context, permission)) showMessage = true;
                    allow = false;
                }
            }
            // Example: CAMERA granted and RECORD_AUDIO denied leaves one entry, so the dialog uses
            // getPermissionMessage, which has no RECORD_AUDIO case and falls back to its default
            // text.
            if (permissionsNeeded.size() > 0) {
                if (showMessage)
                    showPermissionDialog("Permission_Alert", context, permissionsNeeded);
                else showPermissionDialog("Permission_Info", context, permissionsNeeded);
            }
        } else {
            // Single permission: only element 0 is examined.
            List<String> permissionsNeeded = new LinkedList<>(Arrays.asList(permissions));
            if (ContextCompat.checkSelfPermission(context, permissionsNeeded.get(0)) != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(
                        (Activity) context,
                        permissionsNeeded.get(0)))
                    showPermissionDialog("Permission_Alert", context, permissionsNeeded);
                else showPermissionDialog("Permission_Info", context, permissionsNeeded);
                return false;
            } else return true;
        }
        // Reached only from the multi-permission branch; false if any permission was missing.
        return allow;
    }

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Short display name used when several permissions are joined into one message; permissions
     * without a case get an empty label.
     */
    public static String getPermissionLabel(String permission) {
        String label = "";
        switch (permission) {
            case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                label = "Storage";
                break;
            case Manifest.permission.READ_PHONE_STATE:
                label = "Telephony/Contacts";
                break;
            case Manifest.permission.CAMERA:
                label = "Camera";
                break;
            case Manifest.permission.ACCESS_FINE_LOCATION:
                label = "Location";
                break;
            case Manifest.permission.RECORD_AUDIO:
                label = "Record Audio";
                break;
        }
        return label;
    }

    /**
     * Builds the text for a single permission. The "Permission_Info" type, matched ignoring case,
     * gives an explanation whose prefix ends in a colon, which showPermissionDialog renders bold;
     * any other type gives text that directs the user to the app settings.
     */
    public static String getPermissionMessage(String type, Context context, String permission) {
        String message = null;
        if (type.equalsIgnoreCase("Permission_Info")) {
            switch (permission) {
                case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                    message =
                            "STORAGE PERMISSION: " + context.getString(R.string.app_name) + " require this permission for handling images/files from gallery or storage, wherever required.";
                    break;
                case Manifest.permission.READ_PHONE_STATE:
                    message =
                            "PHONE STATE PERMISSION: " + context.getString(R.string.app_name) + " require Telephony/Contact permission to enable your device to receive notifications for this app.";
                    break;
                case Manifest.permission.CAMERA:
                    message =
                            "CAMERA PERMISSION: " + context.getString(R.string.app_name) + " require this permission for handling device camera, wherever required.";
                    break;
                case Manifest.permission.ACCESS_FINE_LOCATION:
                    message =
                            "LOCATION PERMISSION: " + context.getString(R.string.app_name) + " require this permission to show the school location on map or track your ward's bus.";
                    break;
                default:
                    // Default for unlisted permissions such as RECORD_AUDIO.
                    message = "PERMISSION:" + context.getString(R.string.app_name) + " require this permission.";
                    break;
            }
        } else {
            switch (permission) {
                case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                    message =
                            context.getString(R.string.app_name) + " require STORAGE permission to perform this task.\n" + "Go to 'Setting', select 'Permission' and enable/allow it from there. ";
                    break;
                case Manifest.permission.READ_PHONE_STATE:
                    message =
                            context.getString(R.string.app_name) + " require TELEPHONY/CONTACT permission to receive notifications.\n" + "Go to 'Setting', select 'Permission' and enable/allow it from there. ";
                    break;
                case Manifest.permission.CAMERA:
                    message =
                            context.getString(R.string.app_name) + " require CAMERA permission to perform this task.\n" + "Go to 'Setting', select 'Permission' and enable/allow it from there. ";
                    break;
                case Manifest.permission.ACCESS_FINE_LOCATION:
                    message =
                            context.getString(R.string.app_name) + " require LOCATION permission to perform this task.\n" + "Go to 'Setting', select 'Permission' and enable/allow it from there. ";
                    break;
                default:
                    message = "PERMISSION:" + context.getString(R.string.app_name) + "We need this permission.";
                    break;
            }
        }
        return message;
    }

    /**
     * Shows a non-cancelable, title-less dialog filling the window, built from layout
     * dialog_android_permission_info, so every view ID looked up below must exist in it; only the
     * two buttons close it.
     */
    public static void showPermissionDialog(final String type, final Context context, final List<String> permissions) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dialog_android_permission_info, null);
        dialog.setContentView(view);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        TextView tvTitle = dialog.findViewById(R.id.tvTitle);
        TextView tvCancel = dialog.findViewById(R.id.tvCancel);
        TextView tvInfo = dialog.findViewById(R.id.tvInfo);
        TextView btnAllow = dialog.findViewById(R.id.btnAllow);
        TextView btnCancel = dialog.findViewById(R.id.btnCancel);
        LinearLayout linearLayoutToolbar = dialog.findViewById(R.id.ll_toolbar_main);
        String message = null;
        // Several permissions are combined into one settings-style message whatever the type, e.g.
        // storage and camera give "... require Storage and Camera permission ..."; that text has
        // no colon, so in info mode it is shown without bold.
        if (permissions.size() > 1) {
            StringBuilder joined = new StringBuilder();
            for (String permission : permissions) {
                String label =
                        getPermissionLabel(permission);
                if (joined.length() > 0) joined.append(" and ");
                joined.append(label);
            }
            message =
                    context.getString(R.string.app_name) + " require " + joined.toString() + " permission to perform this task.\n" + "Go to 'Setting', select 'Permission' and enable/allow it from there. ";
        } else message = getPermissionMessage(type, context, permissions.get(0));
        // Toolbar height is fixed at 100 pixels, since LayoutParams sizes are in pixels; the casts
        // that follow require the button backgrounds to be GradientDrawable shapes.
        linearLayoutToolbar.setLayoutParams(new LinearLayout.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, 100));
        ((GradientDrawable) btnCancel.getBackground()).setColor(ResourcesCompat.getColor(context.getResources(), R.color.grey, null));
        if (type.equalsIgnoreCase("Permission_Info")) {
            tvTitle.setText(R.string.permission_info);
            StyleSpan bold = new StyleSpan(Typeface.BOLD);
            StyleSpan normal = new StyleSpan(Typeface.NORMAL);
            // Only messages containing a colon are split, at the first colon: the part before it
            // gets the bold style span and the rest the normal one.
            if (message.contains(":")) {
                SpannableString spannableString = new SpannableString(message);
                // Example: for "CAMERA PERMISSION: ..." indexOf(":") is 17, so bold covers "CAMERA
                // PERMISSION" and the colon itself starts the normal span.
                spannableString.setSpan(bold, 0, message.indexOf(":"), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                spannableString.setSpan(normal, message.indexOf(":"), message.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                tvInfo.setText(spannableString);
            } else tvInfo.setText(message);
            ((GradientDrawable) btnAllow.getBackground()).setColor(ResourcesCompat.getColor(context.getResources(), R.color.blue, null));
        } else {
            tvTitle.setText(R.string.permission_alert);
            // Alert mode colours both the toolbar and the Allow button red, while info mode leaves
            // the toolbar as laid out and makes Allow blue.
            linearLayoutToolbar.setBackgroundColor(ResourcesCompat.getColor(context.getResources(), R.color.red, null));
            tvInfo.setText(message);
            ((GradientDrawable) btnAllow.getBackground()).setColor(ResourcesCompat.getColor(context.getResources(), R.color.red, null));
        }

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        btnAllow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Info mode asks the system directly with request code 120, so the result reaches
                // the Activity's onRequestPermissionsResult; alert mode opens this app's system
                // settings page and reports back with request code 101.
                if (type.equalsIgnoreCase("Permission_Info")) ActivityCompat.requestPermissions((Activity) context, permissions.toArray(new String[0]), 120);
                else {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.getPackageName(), null));
                    ((Activity) context).startActivityForResult(intent, 101);
                }
                // Dismissed after either action, so another call is needed to show it again.
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Lets background threads show a toast; context must be an Activity. runOnUiThread runs the
     * action at once when already on the UI thread and otherwise posts it.
     */
    public static void showToastOnUiThread(Context context, String message) {
        ((Activity) context).runOnUiThread(() -> showToast(context, message));
    }

}
