/*
 * Applicant main menu: three buttons open a passport form, a PCC form or the worklist, and the
 * back key asks before leaving the app. The two form buttons first check connectivity, then run
 * ApplicantCheckTask with a selection code ("1" or "2") and the save-as-draft URL while a progress
 * dialog is shown. The task posts a checkMaxArn request in the background and returns a map
 * holding the selection and the reply. onPostExecute dismisses the dialog and then opens the
 * matching form on "PASS", shows the server's error on "FAIL", or handles the shared error
 * message.
 */
package gov.fenriria.psp.online.secure;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import gov.fenriria.psp.R;
import gov.fenriria.psp.online.login.ExistingUserLogin;

import java.util.HashMap;

import unnamed.AlertHelper;
import unnamed.BaseActivity;
import unnamed.NetworkUtils;
import unnamed.ProgressDialogManager;
import unnamed.ResponseMap;
import org.apache.commons.lang3.StringUtils;

public class ApplicantHomeActivity extends BaseActivity {

    @Override
    public void onBackPressed() {
        // With setCancelable(false), only Yes or No closes the dialog; back and outside touches
        // are ignored.
        final AlertDialog.Builder builder = new AlertDialog.Builder(ApplicantHomeActivity.this);
        builder.setMessage("Do you want to Exit ?")
                .setCancelable(false)
                .setPositiveButton("Yes", (arg0, arg1) -> exitApp(arg0, arg1))
                .setNegativeButton("No", (arg0, arg1) -> cancelDialog(arg0, arg1));
        final AlertDialog alert = builder.create();
        alert.show();
    }

    private void exitApp(DialogInterface arg0, int arg1) {
        // Brings up the launcher home screen, then finishAffinity closes this activity and those
        // below it that share its affinity.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finishAffinity();
    }

    /**
     * The No button cancels the dialog and leaves the user on this menu.
     */
    public static void cancelDialog(DialogInterface arg0, int arg1) {
        arg0.cancel();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {

            // The menu layout goes into the content_frame container that the base activity's
            // layout must provide, and attachToRoot true adds it there directly.
            ViewGroup rlMain = (ViewGroup) findViewById(R.id.content_frame);
            getLayoutInflater().inflate(R.layout.activity_applicant_home, rlMain, true);
            ((TextView) findViewById(R.id.tv_name)).setText(R.string.applicant_home);

            // Any screen that reads AlertHelper.sharedData after this point finds null until
            // something sets it again.
            AlertHelper.sharedData = null;

            findViewById(R.id.button1).setOnClickListener(view ->startPassportApplication(view));
            findViewById(R.id.button2).setOnClickListener(view -> startPccApplication(view));
            findViewById(R.id.button3).setOnClickListener(view -> openWorklist(view));
        } catch (Exception ee) {
            // Any failure while building the menu is treated as an expired session: a message,
            // then the login screen with the task cleared so back cannot return here.
            AlertHelper.showMessage("Session timed out. Please login again.", ApplicantHomeActivity.this);
            Intent intent = new Intent(ApplicantHomeActivity.this, ExistingUserLogin.class);
            intent.addCategory(Intent.CATEGORY_HOME);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            overridePendingTransition(R.anim.enter_right, R.anim.leave_right);
        }
    }

    private void openWorklist(View view) {
        Intent intent = new Intent(ApplicantHomeActivity.this, UserWorklist.class);
        startActivity(intent);
    }

    private void startPassportApplication(View view) {

        // With no network, only the message is shown and no task is created or run.
        if (!NetworkUtils.isNetworkAvailable(getSystemService(CONNECTIVITY_SERVICE))) {
            AlertHelper.showMessage("CONNECTION UNAVAILABLE !", ApplicantHomeActivity.this);
        } else {
            final ApplicantCheckTask applicantCheckTask = new ApplicantCheckTask();
            // The progress dialog is shown before execute so it is already up when background work
            // starts; onPostExecute dismisses it.
            ProgressDialogManager.getInstance().show(ApplicantHomeActivity.this, "Please wait....", applicantCheckTask);
            // Argument 0 is the selection code and argument 1 is the full URL built from the
            // shared base URL and the saveAsDraftUrl resource.
            applicantCheckTask.execute("1", AlertHelper.baseUrl + getString(R.string.saveAsDraftUrl));
        }
    }

    private void startPccApplication(View view) {
        if (!NetworkUtils.isNetworkAvailable(getSystemService(CONNECTIVITY_SERVICE))) {
            AlertHelper.showMessage("CONNECTION UNAVAILABLE !", ApplicantHomeActivity.this);
        } else {
            final ApplicantCheckTask applicantCheckTask = new ApplicantCheckTask();
            ProgressDialogManager.getInstance().show(ApplicantHomeActivity.this, "Please wait....", applicantCheckTask);
            // Same request as the passport button; only the code "2" differs, and it makes
            // onPostExecute open PCCFormActivity instead.
            applicantCheckTask.execute("2", AlertHelper.baseUrl + getString(R.string.saveAsDraftUrl));
        }
    }

    /**
     * Non-static inner class, so its callbacks can start activities and build dialogs on the
     * enclosing menu activity.
     */
    public class ApplicantCheckTask extends AsyncTask<String, String, HashMap<String, Object>> {

        public static void dismissPassportErrorDialog(DialogInterface dialog, int which) {
            dialog.dismiss();
        }

        public static void dismissPccErrorDialog(DialogInterface dialog, int which) {
            dialog.dismiss();
        }

        public static void dismissCancelDialog(DialogInterface dialog, int which) {
            dialog.dismiss();
        }

        @Override
        public HashMap<String, Object> doInBackground(String... userDetails) {
            ResponseMap result = new ResponseMap();
            HashMap<String, Object> resultMap = new HashMap<>();
            HashMap<String, String> params = new HashMap<>();
            params.put("requestType", "checkMaxArn");

            try {
                // Codes 1 and 2 post the checkMaxArn parameters; 3 and 4 post without parameters;
                // any other code leaves the empty ResponseMap as the result.
                Integer selection = Integer.valueOf(userDetails[0]);

                switch (selection) {
                    case 1:
                    case 2:
                        result = NetworkUtils.postFormForResult(userDetails[1], params);
                        break;
                    case 3:
                    case 4:
                        result = NetworkUtils.postFormForResult(userDetails[1], null);
                        break;
                }

                // The selection is stored only when parsing succeeded, because a non-numeric code
                // throws before this line.
                resultMap.put("selection", selection);
                resultMap.put("source", result);

                // A null reply throws here; the catch then reports it through the shared error
                // message, with an empty source.
                result.toJsonString();
            } catch (Exception e) {
                // The catch never stores a selection, so the error branch in onPostExecute, which
                // this shared message triggers, must be taken to avoid reading it.
                resultMap.put("source", new ResponseMap());
                // This static field is set globally, so its value stays visible to every other
                // reader of NetworkUtils.errorMessage.
                NetworkUtils.errorMessage = "An error has occurred. Please try again later.";
            }

            return resultMap;
        }

        @Override
        public void onPostExecute(HashMap<String, Object> result) {
            // The progress dialog is dismissed first so it closes on every path, including errors.
            ProgressDialogManager.getInstance().dismiss();

            // The error branch is chosen by the shared NetworkUtils.errorMessage, while
            // "invalidAccess" is read from this response's errorString.
            ResponseMap innerResult = (ResponseMap) result.get("source");
            String errorMessage = null;

            // Both keys may be absent, which gives null. A null status matches neither "PASS" nor
            // "FAIL", so nothing happens for that selection.
            errorMessage = (String) innerResult.get("errorString");
            String status = (String) innerResult.get("responseString");


            // isNotEmpty treats both null and "" as no error.
            if (StringUtils.isNotEmpty(NetworkUtils.errorMessage)) {
                // "invalidAccess" opens login without clearing the task, unlike the
                // session-timeout path in onCreate.
                if ("invalidAccess".equals(errorMessage)) {
                    Intent intent = new Intent(ApplicantHomeActivity.this, ExistingUserLogin.class);
                    startActivity(intent);
                } else{
                    AlertDialog.Builder builder = new AlertDialog.Builder(ApplicantHomeActivity.this);
                    builder.setMessage(NetworkUtils.errorMessage)
                            .setTitle("Error")
                            .setIcon(R.drawable.error)
                            .setPositiveButton("Cancel", (arg0, arg1) -> dismissCancelDialog(arg0, arg1));
                    AlertDialog dialog = builder.show();
                }
            } else {
                // Example: with no shared error, selection 1 and responseString "PASS" open
                // PassportFormActivity, while "FAIL" shows the server's errorString as the dialog
                // text.
                Integer selection = (Integer) result.get("selection");

                try {
                    // Unboxing a null selection throws NullPointerException here, which the catch
                    // below reports as a generic error.
                    switch (selection) {
                        case 1:
                            if ("PASS".equals(status)) {
                                Intent intent = new Intent(ApplicantHomeActivity.this, PassportFormActivity.class);
                                startActivity(intent);
                            } else if ("FAIL".equals(status)) {
                                final AlertDialog.Builder excSbiownsBuilder = new AlertDialog.Builder(ApplicantHomeActivity.this);
                                excSbiownsBuilder.setMessage(errorMessage)
                                        .setTitle("Error")
                                        .setIcon(R.drawable.error)
                                        .setPositiveButton("OK", (arg0, arg1) -> dismissPassportErrorDialog(arg0, arg1));
                                final AlertDialog excSbiownsDialog = excSbiownsBuilder.show();
                            }
                            break;
                        case 2:
                            if ("PASS".equals(status)) {
                                Intent intent = new Intent(ApplicantHomeActivity.this, PCCFormActivity.class);
                                startActivity(intent);
                            } else if ("FAIL".equals(status)) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(ApplicantHomeActivity.this);
                                builder.setMessage(errorMessage)
                                        .setTitle("Error")
                                        .setIcon(R.drawable.error)
                                        .setPositiveButton("OK", (arg0, arg1) -> dismissPccErrorDialog(arg0, arg1));
                                AlertDialog dialog = builder.show();
                            }
                            break;
                    }
                } catch (Exception ee) {
                    AlertHelper.showMessage("An Error has Occured!! Please try again.", ApplicantHomeActivity.this);
                }

            }
        }
    }
}
