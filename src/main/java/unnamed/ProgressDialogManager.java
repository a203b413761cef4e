package unnamed;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

/**
 * One progress dialog shared by every screen. A new show replaces the dialog still showing.
 */
public class ProgressDialogManager {
    private static final ProgressDialogManager instance = new ProgressDialogManager();
    private ProgressDialog progressDialog;

    public static ProgressDialogManager getInstance() {
        return instance;
    }

    /**
     * The dialog cannot be cancelled by the user; the task's own onPostExecute dismisses it.
     */
    public synchronized void show(Context context, String message, AsyncTask<?, ?, ?> task) {
        dismiss();
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            return;
        }
        try {
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(message);
            progressDialog.setCancelable(false);
            progressDialog.show();
        } catch (Exception e) {
            progressDialog = null;
        }
    }

    /**
     * Safe when nothing is showing, when called twice and when the window is already gone.
     */
    public synchronized void dismiss() {
        if (progressDialog != null) {
            try {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } catch (Exception e) {
                // the activity that owned the dialog is already gone
            }
            progressDialog = null;
        }
    }
}
