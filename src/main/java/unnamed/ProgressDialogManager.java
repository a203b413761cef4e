package unnamed;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

/**
 * One progress dialog shared by every screen. A new show replaces the dialog still showing.
 */
public class ProgressDialogManager {
    /**
     * Created eagerly, so getInstance needs no locking.
     */
    private static final ProgressDialogManager instance = new ProgressDialogManager();
    private ProgressDialog progressDialog;

    public static ProgressDialogManager getInstance() {
        return instance;
    }

    /**
     * The dialog cannot be cancelled by the user; the task's own onPostExecute dismisses it.
     */
    public synchronized void show(Context context, String message, AsyncTask<?, ?, ?> task) {
        // Closes any dialog still up first, so at most one is open at a time.
        dismiss();
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(message);
        // The back key and outside taps cannot close it. Only dismiss does.
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * Safe when nothing is showing.
     */
    public synchronized void dismiss() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // Cleared even when the dialog was already hidden, so each show starts from nothing.
        progressDialog = null;
    }
}
