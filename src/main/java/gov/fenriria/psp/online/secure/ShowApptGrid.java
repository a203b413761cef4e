/*
 * Shows the current applicant's appointment availability, one table row per centre, on a screen
 * fixed to portrait. onCreate fills three note lines. If the network is up, it starts ApptLoadTask
 * behind a progress dialog. The task posts the applicant's fields from AlertHelper.sharedData to
 * the fetch URL and returns the reply as JSON text. onPostExecute parses the reply and then shows
 * an error, a no-data dialog or the table. On success it keeps the centre name and address maps
 * and the camp flag in fields, which the next button forwards to SelectPskFromGrid.
 */
package gov.fenriria.psp.online.secure;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TableRow.LayoutParams;
import android.widget.TextView;

import gov.fenriria.psp.R;
import gov.fenriria.psp.online.login.ExistingUserLogin;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;

import unnamed.AlertHelper;
import unnamed.BaseActivity;
import unnamed.JsonParser;
import unnamed.NetworkUtils;
import unnamed.ProgressDialogManager;
import unnamed.ResponseMap;
import org.apache.commons.lang3.StringUtils;

public class ShowApptGrid extends BaseActivity {

    /**
     * Set only from a successful reply, so it can still be null when next is pressed after an
     * error or an empty result.
     */
    public HashMap<Long, String> pfcAddresses = null;
    public HashMap<Long, String> pfcNames = null;
    /**
     * Applicant fields, read on the background thread to build the request form.
     */
    public ResponseMap applicationData = null;
    /**
     * Set only when the reply has at least one appointment entry, then passed on unchanged by the
     * next button.
     */
    public String campFlag;
    /**
     * Output pattern for appointment dates that come with a STATUS; paired with isoDateFormat,
     * which reads the server's yyyy-MM-dd text.
     */
    public SimpleDateFormat displayDateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH);
    public SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);

    @Override
    @SuppressLint("SourceLockedOrientationActivity")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Locks the screen to portrait; the SuppressLint annotation silences the lint warning
        // about fixing orientation in code.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Outer guard: a failure while inflating the layout or setting the header is handled as an
        // expired session and sends the user to login.
        try {

            ViewGroup contentFrame = findViewById(R.id.content_frame);
            // Attaching to the base layout's content frame (attachToRoot true) is what lets the
            // findViewById calls below find the inflated views.
            getLayoutInflater().inflate(R.layout.activity_show_appt_grid, contentFrame, true);

            TextView headerTitle = findViewById(R.id.tv_name);
            headerTitle.setText(R.string.schedule_appointment);

            // Inner guard: a failure while filling the notes or starting the load shows the
            // generic error and returns to the applicant home, not to login.
            try {

                // Getting the applicant data
                applicationData = AlertHelper.sharedData;

                TextView note = findViewById(R.id.note);
                // Each note starts with a red '#' marker and is bolded as a whole, built as HTML
                // and rendered with Html.fromHtml.
                note.setText(Html.fromHtml("<b><" + "font color=\"red" + "\">#</" + "font>" + " " + getString(R.string.note7) + "</b>"));
                TextView note2 = findViewById(R.id.note2);
                note2.setText(Html.fromHtml("<b><" + "font color=\"red" + "\">#</" + "font>" + " " + getString(R.string.note8) + "</b>"));
                TextView note3 = findViewById(R.id.note3);
                // The third note carries an anchor; it only reacts to taps because of the
                // LinkMovementMethod set two lines below.
                note3.setText(Html.fromHtml("<b><" + "font color=\"red" + "\">#</" + "font>" + " " + getString(R.string.note9) + " " + "<a href=\"http://portal.example/AppOnlineProject/online/appointment\" target=\"_blank\">Click here</a></b>"));
                note3.setClickable(true);
                note3.setMovementMethod(LinkMovementMethod.getInstance());

                // When offline no task and no progress dialog are started, so the screen keeps
                // only the notes.
                if (!NetworkUtils.isNetworkAvailable(getSystemService(CONNECTIVITY_SERVICE))) {
                    AlertHelper.showMessage("CONNECTION UNAVAILABLE !",ShowApptGrid.this);
                } else {
                    AsyncTask<String, String, String> task = new ApptLoadTask();
                    // The dialog is shown before execute and is dismissed in onPostExecute,
                    // onPause or onDestroy, whichever comes first.
                    ProgressDialogManager.getInstance().show(this, "Please wait....", task);
                    // The URL is the base URL plus the fetch path; doInBackground reads only
                    // urls[0].
                    task.execute(new String[]{AlertHelper.baseUrl + getString(R.string.fetchAvailableAppointmentURL)});
                }
            } catch (Exception exc) {
                AlertHelper.showMessage("An Error has Occured!! Please try again.",ShowApptGrid.this);
                startActivity(new Intent(ShowApptGrid.this, ApplicantHomeActivity.class));
            }
        } catch (Exception localException) {
            AlertHelper.showMessage("Session timed out. Please login again.",ShowApptGrid.this);
            Intent intent = new Intent(ShowApptGrid.this, ExistingUserLogin.class);
            // Clearing the task (with NEW_TASK, which CLEAR_TASK needs) stops the back button from
            // returning to this screen after a new login.
            intent.addCategory(Intent.CATEGORY_HOME);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            overridePendingTransition(R.anim.enter_right, R.anim.leave_right);
        }
    }

    /**
     * An inner, non-static task, so it reads applicationData and writes pfcNames, pfcAddresses and
     * campFlag on the enclosing activity.
     */
    public class ApptLoadTask extends AsyncTask<String, String, String> {

        @Override
        public String doInBackground(String... urls) {
            ResponseMap response = null;
            // Any failure, such as missing applicant data or a failed request, is swallowed and
            // gives a null result, which onPostExecute reports as the generic error.
            try {
                // Each value is cast to String. A null applicationData or a value of another type
                // throws, and the catch turns that into a null result.
                final HashMap<String, String> data = new HashMap<String, String>();
                data.put("appointmentQuota", (String) applicationData.get("APPT_QUOTA"));
                data.put("schemeId", (String) applicationData.get("schemeId"));
                data.put("appRefNo", (String) applicationData.get("ARN"));
                data.put("appTask", (String) applicationData.get("APP_TASK"));
                data.put("ePayMode", (String) applicationData.get("MODE"));
                response = NetworkUtils.postFormForResult(urls[0], data);
                response.toJsonString();
            } catch (Exception exc) {
            }
            // Returns the reply as JSON text, which onPostExecute parses back into a map on the UI
            // thread.
            return response != null ? response.toJsonString() : null;
        }

        @Override
        public void onPostExecute(String result) {

            // Dismissed first so that no alert or dialog below appears under the progress dialog.
            ProgressDialogManager.getInstance().dismiss();

            JsonParser parser = new JsonParser();

            // A null result shows the generic error and goes back to the applicant home.
            if (result != null) {
                try {
                    ResponseMap response = (ResponseMap) parser.parse(result);
                    // If response HashMap is null
                    if (response == null) {
                        AlertHelper.showMessage("An Error has Occured!! Please try again.", ShowApptGrid.this);
                        // Start the main Dashboard activity.
                        Intent intent = new Intent(ShowApptGrid.this, ApplicantHomeActivity.class);
                        startActivity(intent);
                    } else {
                        // Getting the Result Flag
                        String resultString = (String) response.get("resultString");
                        String errorString = (String) response.get("errorString");

                        // If there is something in errorString
                        if (StringUtils.isNotEmpty(errorString)) {
                            // Invalid Access Condition.
                            if (errorString.equalsIgnoreCase("invalidAccess")) {
                                AlertHelper.showMessage("Invalid Access", ShowApptGrid.this);
                                // Logout From Application.
                                logout();
                            } else {
                                // If there is some other error
                                AlertDialog.Builder builder = new AlertDialog.Builder(ShowApptGrid.this);
                                // The dialog cannot be dismissed by back or by tapping outside;
                                // its only exit is OK, which opens the worklist.
                                builder.setMessage(errorString)
                                        .setCancelable(false)
                                        .setPositiveButton("OK", (dialog, which) -> onErrorDialogOk(dialog, which));
                                builder.show();
                            }
                        } else {
                            // If Successful
                            if (resultString != null && resultString.equalsIgnoreCase("success")) {
                                String apptDataSize = (String) response.get("apptDataSize");
                                pfcAddresses = (HashMap<Long, String>) response.get("pfcAddressList");
                                pfcNames = (HashMap<Long, String>) response.get("pfcNamesList");
                                ResponseMap allApptData;
                                // apptDataSize arrives as text. A missing or non-numeric value
                                // throws, and the catch below shows the generic error; zero or a
                                // negative count gives the no-data dialog.
                                if (Integer.parseInt(apptDataSize) > 0) {
                                    allApptData = (ResponseMap) response.get("allApptData");
                                    String rpoName = (String) response.get("RPO_NAME");

                                    campFlag = (String) response.get("CAMP_FLAG");

                                    // A positive count with no allApptData map is treated the same
                                    // as an empty result.
                                    if (allApptData != null) {
                                        allApptData.toJsonString();

                                        TextView rpoNameTextView = findViewById(R.id.cell1);
                                        if (StringUtils.isNotEmpty(rpoName)) {
                                            // Header reads the availability message, a space, then
                                            // the RPO name in upper case; without a name the fixed
                                            // availability string is shown.
                                            rpoNameTextView.setText(getString(R.string.available_appt_msg) + " " + rpoName.toUpperCase());
                                        } else {
                                            rpoNameTextView.setText(R.string.rpo_appointment_availability);
                                        }

                                        TableLayout tableLayout = findViewById(R.id.tableLayout1);

                                        TableRow tableRow;
                                        // Shared by both cells: zero width with weight 1 each, and
                                        // with the row's weight sum of 2 each cell takes half the
                                        // row width.
                                        LayoutParams cellParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f);
                                        // Entries are keyed by the index as decimal text, "0",
                                        // "1", and so on up to apptDataSize minus one. A missing
                                        // key gives a null entry and an exception, and the rows
                                        // already added stay on screen.
                                        for (int index = 0; index < Integer.parseInt(apptDataSize); ++index) {
                                            TextView tv = new TextView(ShowApptGrid.this);
                                            tv.setBackgroundColor(getResources().getColor(R.color.blue));
                                            tv.setGravity(Gravity.START);
                                            // A full-width blue strip two pixels high, added
                                            // before each row as a divider.
                                            tv.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, 2, 2));
                                            tableLayout.addView(tv);

                                            ResponseMap apptData = (ResponseMap) allApptData.get("" + index);

                                            HashMap<String, String> hashMapData = new HashMap<>();
                                            hashMapData.put("PFC_NAME", (String) apptData.get("PFC_NAME"));
                                            hashMapData.put("PFC_ADDRESS", (String) apptData.get("PFC_ADDRESS"));
                                            hashMapData.put("APPT_AVAILABILITY_FLAG", (String) apptData.get("APPT_AVAILABILITY_FLAG"));
                                            hashMapData.put("APPT_DATE", (String) apptData.get("APPT_DATE"));

                                            tableRow = new TableRow(ShowApptGrid.this);
                                            tableRow.setWeightSum(2);

                                            TextView column1TextView = new TextView(ShowApptGrid.this);
                                            column1TextView.setGravity(Gravity.START);
                                            column1TextView.setTextColor(getResources().getColor(R.color.blue));
                                            column1TextView.setTextSize(16);
                                            column1TextView.setTypeface(null, Typeface.BOLD);
                                            column1TextView.setLayoutParams(cellParams);
                                            column1TextView.setText((String) apptData.get("PFC_NAME"));
                                            tableRow.addView(column1TextView);
                                            TextView column2TextView = new TextView(ShowApptGrid.this);
                                            column2TextView.setGravity(Gravity.START);
                                            column2TextView.setTextColor(getResources().getColor(R.color.black));
                                            column2TextView.setTextSize(16);
                                            column2TextView.setTypeface(null, Typeface.BOLD);


                                            // Without a STATUS the date text is shown as sent.
                                            // With one, the STATUS text is joined directly to the
                                            // date with no separator.
                                            if (apptData.get("STATUS") == null) {
                                                column2TextView.setText((String) apptData.get("APPT_DATE"));
                                            } else {
                                                String formattedDate;
                                                try {
                                                    // Reformats yyyy-MM-dd into dd/MM/yyyy; text that
                                                    // does not match the input pattern throws, and the
                                                    // raw text is kept instead.
                                                    formattedDate = displayDateFormat.format(isoDateFormat.parse((String) apptData.get("APPT_DATE")));
                                                } catch (Exception e) {
                                                    formattedDate = (String) apptData.get("APPT_DATE");
                                                }
                                                column2TextView.setText(apptData.get("STATUS") + formattedDate);

                                            }

                                            column2TextView.setLayoutParams(cellParams);
                                            tableRow.addView(column2TextView);

                                            tableLayout.addView(tableRow);

                                        }
                                    } else {
                                        // Reached when the count is positive but the entry map is
                                        // missing; the same message as the zero-count case, also
                                        // leading to the worklist.
                                        AlertDialog.Builder builder = new AlertDialog.Builder(ShowApptGrid.this);
                                        builder.setMessage("No Appointment data available for your RPO")
                                                .setCancelable(false)
                                                .setPositiveButton("OK", (dialog, which) -> onNoRpoDataOk(dialog, which));
                                        builder.show();
                                    }
                                } else {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(ShowApptGrid.this);
                                    builder.setMessage("No Appointment data available for your RPO")
                                            .setCancelable(false)
                                            .setPositiveButton("OK", (dialog, which) -> onNoRpoDataAltOk(dialog, which));
                                    builder.show();
                                }

                            } else {
                                AlertHelper.showMessage("An Error has Occured!! Please try again.",ShowApptGrid.this);

                                // Start the main Dashboard activity.
                                Intent intent = new Intent(ShowApptGrid.this, ApplicantHomeActivity.class);
                                startActivity(intent);
                            }
                        }
                    }

                    // The listener is set after every branch that did not throw, including the
                    // error and no-data ones, so next can send null maps and a null flag.
                    Button next = findViewById(R.id.next);
                    next.setOnClickListener(v -> onNextClicked(v));
                } catch (Exception ex) {
                    // Catches any parse, cast or number failure in the reply handling, including
                    // one partway through building the table.
                    AlertHelper.showMessage("An Error has Occured!! Please try again.",ShowApptGrid.this);
                    // Start the main Dashboard activity.
                    Intent intent = new Intent(ShowApptGrid.this, ApplicantHomeActivity.class);
                    startActivity(intent);
                }
            } else {
                AlertHelper.showMessage("An Error has Occured!! Please try again.",ShowApptGrid.this);
                startActivity(new Intent(ShowApptGrid.this, ApplicantHomeActivity.class));
            }
        }

        /**
         * Each OK handler closes its dialog and then opens the worklist; none of them finishes
         * this activity.
         */
        private void onErrorDialogOk(DialogInterface dialog, int which) {
            dialog.dismiss();
            startActivity(new Intent(ShowApptGrid.this, UserWorklist.class));
        }

        private void onNoRpoDataOk(DialogInterface dialog, int which) {
            dialog.dismiss();
            startActivity(new Intent(ShowApptGrid.this, UserWorklist.class));
        }

        private void onNoRpoDataAltOk(DialogInterface dialog, int which) {
            dialog.dismiss();
            startActivity(new Intent(ShowApptGrid.this, UserWorklist.class));
        }

        /**
         * Forwards the two maps, which go into the extras as Serializable HashMaps, and the camp
         * flag, under the same keys the server used for them.
         */
        private void onNextClicked(View v) {
            Intent intent = new Intent(ShowApptGrid.this, SelectPskFromGrid.class);

            intent.putExtra("pfcNamesList", pfcNames);
            intent.putExtra("pfcAddressList", pfcAddresses);
            intent.putExtra("CAMP_FLAG", campFlag);
            startActivity(intent);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismissing on both destroy and pause keeps the progress dialog from outliving this
        // screen when the task is still running.
        ProgressDialogManager.getInstance().dismiss();
    }

    @Override
    public void onPause() {
        super.onPause();
        ProgressDialogManager.getInstance().dismiss();
    }
}
