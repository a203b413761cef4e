/*
 * Displays a booked appointment or a payment failure and lets the user request the application
 * receipt. onCreate locks the screen to portrait. If the "paymentFailureErrorString" extra is
 * non-empty, it shows that text and hides every detail row; otherwise it fills the rows from
 * AlertHelper.sharedData and keeps the ARN in arn. The receipt link runs PrintReceiptTask, which
 * posts arn to the receipt URL and returns the reply as JSON. onPostExecute parses the reply and
 * then opens AppointmentDetails with it or reports an error.
 */
package gov.fenriria.psp.online.secure;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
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
import unnamed.JsonParser;
import unnamed.NetworkUtils;
import unnamed.ProgressDialogManager;
import unnamed.ResponseMap;
import org.apache.commons.lang3.StringUtils;

public class AppointmentConfirmationActivity extends BaseActivity {

    /**
     * Set from sharedData's "ARN" in onCreate and sent later by PrintReceiptTask as appRefNo;
     * stays null in the payment-failure case.
     */
    public String arn;

    @Override
    public void onBackPressed() {
        // Starts the home menu without finishing or flags, so this screen stays in the back stack
        // beneath it.
        Intent intent = new Intent(AppointmentConfirmationActivity.this, ApplicantHomeActivity.class);
        startActivity(intent);
    }

    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        try {
            ViewGroup rlMain = (ViewGroup) findViewById(R.id.content_frame);
            getLayoutInflater().inflate(R.layout.activity_appointment_confirmation, rlMain, true);

            ((TextView) findViewById(R.id.tv_name)).setText(R.string.appointment_details);

            final String paymentFailureErrorString = getIntent().getStringExtra("paymentFailureErrorString");
            // Both null and "" count as no payment failure.
            if (StringUtils.isNotEmpty(paymentFailureErrorString)) {
                ((TextView) findViewById(R.id.successMessageReturned)).setText(paymentFailureErrorString);

                // All thirteen detail rows are hidden, leaving the message and the receipt link
                // visible.
                findViewById(R.id.selectedARN).setVisibility(View.GONE);
                findViewById(R.id.selectedName).setVisibility(View.GONE);
                findViewById(R.id.selectedSurname).setVisibility(View.GONE);
                findViewById(R.id.selectedDob).setVisibility(View.GONE);
                findViewById(R.id.paymentStatus).setVisibility(View.GONE);
                findViewById(R.id.sbiRefNumber).setVisibility(View.GONE);
                findViewById(R.id.selectedQuota).setVisibility(View.GONE);
                findViewById(R.id.selectedPSK).setVisibility(View.GONE);
                findViewById(R.id.selectedDate).setVisibility(View.GONE);
                findViewById(R.id.selectedApptTime).setVisibility(View.GONE);
                findViewById(R.id.selectedApptID).setVisibility(View.GONE);
                findViewById(R.id.serviceType).setVisibility(View.GONE);
                findViewById(R.id.schemeType).setVisibility(View.GONE);
            } else {
                try {
                    // If sharedData is null, for example after the home menu cleared it, the first
                    // get throws and the inner catch leaves the rows as laid out.
                    ResponseMap appointmentDetails = AlertHelper.sharedData;
                    ((TextView) findViewById(R.id.successMessageReturned)).setText((String) appointmentDetails.get("successMessage"));

                    arn = (String) appointmentDetails.get("ARN");
                    ((TextView) findViewById(R.id.selectedARN)).setText(arn);

                    ((TextView) findViewById(R.id.selectedName)).setText((String) appointmentDetails.get("GIVEN_NAME"));
                    ((TextView) findViewById(R.id.selectedSurname)).setText((String) appointmentDetails.get("SURNAME"));
                    ((TextView) findViewById(R.id.selectedDob)).setText((String) appointmentDetails.get("DOB"));
                    ((TextView) findViewById(R.id.paymentStatus)).setText((String) appointmentDetails.get("status"));
                    ((TextView) findViewById(R.id.sbiRefNumber)).setText((String) appointmentDetails.get("sbiRefNo"));
                    ((TextView) findViewById(R.id.selectedQuota)).setText((String) appointmentDetails.get("APPT_QUOTA"));
                    ((TextView) findViewById(R.id.selectedPSK)).setText((String) appointmentDetails.get("SELECTED_PSK"));
                    ((TextView) findViewById(R.id.selectedDate)).setText((String) appointmentDetails.get("apptDate"));
                    ((TextView) findViewById(R.id.selectedApptTime)).setText((String) appointmentDetails.get("slotTime"));
                    ((TextView) findViewById(R.id.selectedApptID)).setText((String) appointmentDetails.get("appointmentNo"));

                    // Codes outside the mapped ones leave these empty. Example: SERVICE_MASTER_FK
                    // "7" with SCHEME_ID_FK "342" shows Reissue and Normal, while "9" shows an
                    // empty service type.
                    String serviceType = "";
                    String schemeType = "";

                    String serviceMasterFK = (String) appointmentDetails.get("SERVICE_MASTER_FK");
                    String schemeIdFK = (String) appointmentDetails.get("SCHEME_ID_FK");

                    // The emptiness check is needed because a switch on a null String throws
                    // NullPointerException.
                    if (StringUtils.isNotEmpty(serviceMasterFK)) {
                        switch (serviceMasterFK) {
                            case "6":
                                serviceType = "Fresh";
                                break;
                            case "7":
                                serviceType = "Reissue";
                                break;
                            case "8":
                                serviceType = "PCC";
                                break;
                        }
                    }

                    if (StringUtils.isNotEmpty(schemeIdFK)) {
                        if ("342".equals(schemeIdFK)) {
                            schemeType = "Normal";
                        } else if ("5".equals(schemeIdFK)) {
                            schemeType = "Tatkaal";
                        }
                    }

                    ((TextView) findViewById(R.id.serviceType)).setText(serviceType);
                    ((TextView) findViewById(R.id.schemeType)).setText(schemeType);
                } catch (Exception ee) {
                    // Failures while filling the details are dropped here so the receipt link
                    // below still gets its listener.
                    ee.toString();
                }
            }

            // Set click listeners
            findViewById(R.id.applicationReceipt).setOnClickListener(view -> onReceiptClicked(view));
        } catch (Exception e) {
            // Failures outside the details block, such as a missing view, are treated as an
            // expired session and lead to the login screen with the task cleared.
            AlertHelper.showMessage("Session timed out. Please login again.", AppointmentConfirmationActivity.this);
            Intent intent = new Intent(AppointmentConfirmationActivity.this, ExistingUserLogin.class);
            intent.addCategory(Intent.CATEGORY_HOME);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            overridePendingTransition(R.anim.enter_right, R.anim.leave_right);
        }
    }

    private void onReceiptClicked(View view) {
        printReceipt();
    }

    public void printReceipt() {
        try {
            // This early return keeps a connectionless tap from creating a task.
            if (!NetworkUtils.isNetworkAvailable(getSystemService(CONNECTIVITY_SERVICE))) {
                AlertHelper.showMessage("CONNECTION UNAVAILABLE !", AppointmentConfirmationActivity.this);
                return;
            }
            // Connectivity is checked again right before starting the request
            try {
                if (!NetworkUtils.isNetworkAvailable(getSystemService(CONNECTIVITY_SERVICE))) {
                    AlertHelper.showMessage("CONNECTION UNAVAILABLE !", AppointmentConfirmationActivity.this);
                } else {
                    PrintReceiptTask printReceiptTask = new PrintReceiptTask();
                    // The progress dialog is shown before execute, and onPostExecute dismisses it.
                    ProgressDialogManager.getInstance().show(AppointmentConfirmationActivity.this, "Please wait....", printReceiptTask);
                    // The URL is the only argument; the reference number comes from the outer arn
                    // field when the task runs.
                    printReceiptTask.execute(AlertHelper.baseUrl + getString(R.string.mobilePrintApplicationReceiptURL));
                }
            } catch (Exception ee) {
                AlertHelper.showMessage("Error Occurred. Please Try Again....", AppointmentConfirmationActivity.this);
            }
        } catch (Exception ee) {
            AlertHelper.showMessage("Error Occurred. Please Try Again....", AppointmentConfirmationActivity.this);
        }
    }

    /**
     * Non-static inner class so it can read arn and start activities from the confirmation screen.
     */
    public class PrintReceiptTask extends AsyncTask<String, String, String> {

        @Override
        public String doInBackground(String... userDetails) {
            // If the post throws, the empty ResponseMap is still tagged and serialized, so
            // onPostExecute always gets a result.
            ResponseMap result = new ResponseMap();
            HashMap<String, String> params = new HashMap<>();
            params.put("appRefNo", arn);
            try {
                result = NetworkUtils.postFormForResult(userDetails[0], params);
            } catch (Exception ignored) {
            }
            // The type tag is added to whatever came back, including the empty map left after an
            // exception.
            result.put("type", "printApplicationReceipt");

            return result.toJsonString();
        }

        @Override
        public void onPostExecute(String result) {
            Intent appointmentDetailsIntent;
            ProgressDialogManager.getInstance().dismiss();
            String errorMessage = null;

            // When the result is null, the progress dialog has already been dismissed and nothing
            // else happens.
            if (result != null) {
                try {
                    // A parse failure or a cast failure falls to the catch below, which shows an
                    // error and opens the home menu.
                    ResponseMap innerResult = (ResponseMap) new JsonParser().parse(result);

                    errorMessage = (String) innerResult.get("errorString");

                    // As on the home screen, the shared NetworkUtils.errorMessage decides the
                    // error path, and "invalidAccess" in errorString sends the user to login.
                    if (StringUtils.isNotEmpty(NetworkUtils.errorMessage)) {
                        if ("invalidAccess".equals(errorMessage)) {
                            Intent intent = new Intent(AppointmentConfirmationActivity.this, ExistingUserLogin.class);
                            startActivity(intent);
                        } else {
                            final AlertDialog.Builder errorBuilder = new AlertDialog.Builder(AppointmentConfirmationActivity.this);
                            errorBuilder.setMessage(NetworkUtils.errorMessage)
                                    .setTitle("Error")
                                    .setIcon(R.drawable.error)
                                    .setPositiveButton("Cancel", (arg0, arg1) -> dismissErrorDialog(arg0, arg1));
                            AlertDialog errorDialog = errorBuilder.show();
                        }
                    } else {
                        // Navigate to appointment details page
                        appointmentDetailsIntent = new Intent(AppointmentConfirmationActivity.this, AppointmentDetails.class);
                        // The whole reply, including the added "type" tag, is passed in its string
                        // form in the "AppointmentDetails" extra.
                        appointmentDetailsIntent.putExtra("AppointmentDetails", innerResult.toString());
                        startActivity(appointmentDetailsIntent);

                    }

                } catch (Exception e) {
                    AlertHelper.showMessage("An Error has Occured!! Please try again.", AppointmentConfirmationActivity.this);

                    Intent intent = new Intent(AppointmentConfirmationActivity.this, ApplicantHomeActivity.class);
                    startActivity(intent);
                }
            }
        }

        /**
         * Closes the error dialog and leaves the user on the confirmation screen.
         */
        public static void dismissErrorDialog(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    }
}
