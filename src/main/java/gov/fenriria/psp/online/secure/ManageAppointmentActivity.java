/*
 * Shows an existing appointment from AlertHelper.sharedData and offers cancel and reschedule.
 * onCreate parses the submission date and a fixed cutoff, shows the caution dialog for service
 * "8", and starts ApptManageTask to query the same ARN status URL as CheckArnStatus. It fills the
 * labels at once from the shared map without waiting for the reply. Each button opens a
 * confirmation dialog whose attempt count depends on the scheme id and on whether the application
 * was submitted on or after the cutoff. Yes republishes the map and opens CancelApptActivity, or
 * CheckArnStatus with APP_TASK set to "Reschedule". The task's reply can only raise error or limit
 * dialogs.
 */
package gov.fenriria.psp.online.secure;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import gov.fenriria.psp.R;
import gov.fenriria.psp.online.login.ExistingUserLogin;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import unnamed.AlertHelper;
import unnamed.BaseActivity;
import unnamed.NetworkUtils;
import unnamed.ProgressDialogManager;
import unnamed.ResponseMap;
import unnamed.JsonParser;
import org.apache.commons.lang3.StringUtils;

public class ManageAppointmentActivity extends BaseActivity {

  /**
   * The shared application map. It is read in onCreate and used by both confirmation dialogs and
   * by the task.
   */
  public ResponseMap apptData = null;
  /**
   * Both dates are compared in the confirmation dialogs. They stay null if onCreate fails before
   * parsing them, but the buttons are then never wired.
   */
  public Date submissionDate = null;
  public Date cutoffDate = null;
  /**
   * Set only after the inner try succeeds. A failure there returns first, so the buttons that read
   * schemeId never get listeners.
   */
  public String schemeId;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The two try blocks handle failures differently. Failures with the data or labels go to the
    // home screen and return early. Failures outside them, such as inflating the layout or finding
    // the buttons, go to the login fallback.
    try {
      ViewGroup frameLayout = (ViewGroup) findViewById(R.id.content_frame);
      getLayoutInflater().inflate(R.layout.activity_manage_appointment, frameLayout, true);

      TextView tv_name = (TextView) findViewById(R.id.tv_name);
      tv_name.setText(R.string.manage_appointment);
      try {
        apptData = AlertHelper.sharedData;
        // dateFormat is declared near the end of the class, but field initializers run when the
        // object is built, so it is ready here. A value that is null or not in dd/MM/yyyy form
        // throws and ends in the inner catch.
        submissionDate = dateFormat.parse((String) apptData.get("APP_SUBMISSION_DATE"));
        cutoffDate = dateFormat.parse("01/04/2023");
        if (apptData.get("SERVICE_MASTER_FK").equals("8")) {
          AlertDialog alertDialog = new AlertDialog.Builder(ManageAppointmentActivity.this).create();
          alertDialog.setTitle("CAUTION");
          alertDialog.setMessage(
              "Applicants are informed that due to high volume and excess demand of PCC applications, it has been decided to stop re-scheduling of  PCC appointments. However, in case the applicant is unable to appear on the scheduled date/time of appointment, only due to medical emergency may be considered for another date by the respective Passport Officer with submission of proof of such emergency");
          alertDialog.setCancelable(false);
          alertDialog.setButton(
              AlertDialog.BUTTON_POSITIVE,
              "OK, I understand",
              new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, int id) {
                  dismissDialog(dialog, id);
                }
              });
          alertDialog.show();
        }
        ConnectivityManager cm =
            (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        // Without a connection only a message is shown. The labels below are still filled from the
        // shared map.
        if (!NetworkUtils.isNetworkAvailable(cm))
          AlertHelper.showMessage("CONNECTION UNAVAILABLE !", ManageAppointmentActivity.this);
        else {
          AsyncTask<String, String, String> apptManageTask = new ApptManageTask();
          ProgressDialogManager.getInstance()
              .show(ManageAppointmentActivity.this, "Please wait....", apptManageTask);

          // This uses the same status URL and appRefNo parameter as CheckArnStatus. The reply here
          // only decides whether an error or limit dialog appears.
          apptManageTask.execute(
              AlertHelper.baseUrl + getString(R.string.mobileCheckARNStatusActionURL));
        }

        // These values come from the shared map, not from the server reply, so they show even when
        // the request fails.
        TextView selectedARN = (TextView) findViewById(R.id.selectedARN);
        selectedARN.setText((String) apptData.get("ARN"));

        TextView selectedName = (TextView) findViewById(R.id.selectedName);
        selectedName.setText((String) apptData.get("GIVEN_NAME"));

        TextView selectedSurname = (TextView) findViewById(R.id.selectedSurname);
        selectedSurname.setText((String) apptData.get("SURNAME"));

        TextView selectedDOB = (TextView) findViewById(R.id.selectedDob);
        selectedDOB.setText((String) apptData.get("DOB"));

        TextView selectedPSK = (TextView) findViewById(R.id.selectedPSK);
        selectedPSK.setText((String) apptData.get("APPT_PLACE"));

        String apptDate = (String) apptData.get("APPT_TIME");

        TextView selectedDate = (TextView) findViewById(R.id.selectedDate);
        selectedDate.setText(apptDate);

        TextView selectedApptTime = (TextView) findViewById(R.id.selectedApptTime);
        selectedApptTime.setText((String) apptData.get("SLOT_TIME"));

        TextView selectedApptID = (TextView) findViewById(R.id.selectedApptID);
        selectedApptID.setText((String) apptData.get("APPT_NO"));

      } catch (Exception e) {
        AlertHelper.showMessage("An Error has Occured!! Please try again.", ManageAppointmentActivity.this);
        Intent intent = new Intent(ManageAppointmentActivity.this, ApplicantHomeActivity.class);
        startActivity(intent);
        // Returning here skips the button wiring, so cancel and reschedule stay inert after a
        // failure.
        return;
      }
      // A non-String SCHEME_ID_FK throws ClassCastException here, which ends in the outer login
      // fallback.
      schemeId = (String) apptData.get("SCHEME_ID_FK");

      Button cancelApptButton = (Button) findViewById(R.id.cancelAppt);
      cancelApptButton.setOnClickListener(
          new View.OnClickListener() {

            @Override
            public void onClick(View v) {
              showCancelConfirmation(v);
            }
          });

      Button rescheduleApptButton = (Button) findViewById(R.id.rescheduleAppt);
      rescheduleApptButton.setOnClickListener(
          new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              showRescheduleConfirmation(v);
            }
          });

    } catch (Exception e) {
      AlertHelper.showMessage("Session timed out. Please login again.", ManageAppointmentActivity.this);
      Intent loginIntent = new Intent(ManageAppointmentActivity.this, ExistingUserLogin.class);
      loginIntent.addCategory(Intent.CATEGORY_HOME);
      loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
      startActivity(loginIntent);

      overridePendingTransition(R.anim.enter_right, R.anim.leave_right);
    }
  }

  private void showCancelConfirmation(View v) {

    AlertDialog alertDialog = new AlertDialog.Builder(this).create();
    alertDialog.setTitle("Confirmation");
    // APPT_COUNT is read as a Long here, as in onPostExecute.
    Long apptCount = (Long) apptData.get("APPT_COUNT");
    String msg = null;
    // Scheme "5" with a submission on or after the cutoff (cutoffDate.compareTo(submissionDate) <=
    // 0) allows 2 attempts; any other case allows 3. Example: APPT_COUNT 1 shows "1 attempt(s)" in
    // the first case and "2 attempt(s)" in the second. A null APPT_COUNT leaves the dialog without
    // a message.
    msg =
        apptCount != null
            ? schemeId.equals("5") && cutoffDate.compareTo(submissionDate) <= 0
                ? "You are left with "
                    + (2 - apptCount)
                    + "  attempt(s). You can Reschedule or Cancel the appointment up to one time.\nDo you want to Cancel the Appointment?"
                : "You are left with "
                    + (3 - apptCount)
                    + "  attempt(s). You can Reschedule or Cancel the appointment up to two times.\nDo you want to Cancel the Appointment?"
            : null;
    alertDialog.setMessage(msg);
    alertDialog.setCancelable(false);
    alertDialog.setButton(
        AlertDialog.BUTTON_POSITIVE,
        "Yes",
        new DialogInterface.OnClickListener() {
          public void onClick(final DialogInterface dialog, int id) {
            Intent in = new Intent(ManageAppointmentActivity.this, CancelApptActivity.class);
            // Republished because CancelApptActivity reads the application from
            // AlertHelper.sharedData.
            AlertHelper.sharedData = apptData;
            startActivity(in);
          }
        });
    // No only cancels the dialog and leaves the shared map unchanged.
    alertDialog.setButton(
        AlertDialog.BUTTON_NEGATIVE,
        "No",
        new DialogInterface.OnClickListener() {
          public void onClick(final DialogInterface dialog, int id) {
            dialog.cancel();
          }
        });
    alertDialog.show();
  }

  private void showRescheduleConfirmation(View v) {

    String partialyFilled = (String) apptData.get("PARTIALLY_SAVED_FLAG");
    // Rescheduling goes ahead only when PARTIALLY_SAVED_FLAG equals "N", ignoring case. A null or
    // any other value shows the fill-complete-form message.
    if (!"N".equalsIgnoreCase(partialyFilled)) {
      AlertHelper.showMessage("Please fill complete form to reschedule the appointment", this);
    } else {
      AlertDialog alertDialog = new AlertDialog.Builder(this).create();
      alertDialog.setTitle("Confirmation");
      Long apptCount = (Long) apptData.get("APPT_COUNT");
      String msg = null;
      // Same attempt calculation as the cancel dialog. Only the closing question differs.
      msg =
          apptCount != null
              ? schemeId.equals("5") && cutoffDate.compareTo(submissionDate) <= 0
                  ? "You are left with "
                      + (2 - apptCount)
                      + "  attempt(s). You can Reschedule or Cancel the appointment up to one time.\nDo you want to Reschedule the Appointment?"
                  : "You are left with "
                      + (3 - apptCount)
                      + "  attempt(s). You can Reschedule or Cancel the appointment up to two times.\nDo you want to Reschedule the Appointment?"
              : null;
      alertDialog.setMessage(msg);
      alertDialog.setCancelable(false);
      alertDialog.setButton(
          AlertDialog.BUTTON_POSITIVE,
          "Yes",
          new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, int id) {
              Intent in = new Intent(ManageAppointmentActivity.this, CheckArnStatus.class);
              // APP_TASK is added to the same map object before it is republished, so
              // CheckArnStatus, which reads AlertHelper.sharedData in its onCreate, receives it.
              // The key also stays in apptData here.
              apptData.put("APP_TASK", "Reschedule");
              AlertHelper.sharedData = apptData;
              startActivity(in);
            }
          });
      alertDialog.setButton(
          AlertDialog.BUTTON_NEGATIVE,
          "No",
          new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, int id) {
              dialog.cancel();
            }
          });
      alertDialog.show();
    }
  }

  /**
   * Same request as CheckArnStatus.ArnStatusTask, keyed by the ARN in apptData. Any exception is
   * swallowed and returns null, which makes onPostExecute stop after dismissing the spinner.
   */
  public class ApptManageTask extends AsyncTask<String, String, String> {
    @Override
    public String doInBackground(String... params) {
      ResponseMap result = null;
      try {
        HashMap<String, String> getParams1 = new HashMap<String, String>();
        getParams1.put("appRefNo", (String) apptData.get("ARN"));
        result = NetworkUtils.postFormForResult(params[0], getParams1);
        result.toJsonString();
      } catch (Exception e) {

      }

      return result == null ? null : result.toJsonString();
    }

    @Override
    public void onPostExecute(String arnResult) {
      ProgressDialogManager.getInstance().dismiss();
      if (arnResult == null) {
        return;
      }
      try {
        ResponseMap result = (ResponseMap) new JsonParser().parse(arnResult);
        String errorString = (String) result.get("errorString");
        Boolean isAllowedPcc = (Boolean) result.get("isAllowedPcc");
        if (StringUtils.isNotEmpty(errorString)) {
          if (errorString.equalsIgnoreCase("invalidAccess")) {
            AlertHelper.showMessage("Invalid Access", ManageAppointmentActivity.this);

            logout();
          } else {
            AlertDialog.Builder alert_box = new AlertDialog.Builder(ManageAppointmentActivity.this);
            alert_box
                .setMessage(Html.fromHtml(errorString))
                .setCancelable(false)
                .setPositiveButton(
                    "OK",
                    new DialogInterface.OnClickListener() {
                      public void onClick(final DialogInterface dialog, int id) {
                        dialog.dismiss();
                        Intent intend =
                            new Intent(ManageAppointmentActivity.this, UserWorklist.class);
                        startActivity(intend);
                      }
                    });
            alert_box.show();
          }
        } else if (!(isAllowedPcc)
            && "8".equals(apptData.get("SERVICE_MASTER_FK"))
            && (Long) apptData.get("APPT_COUNT") >= 1) {
          AlertDialog.Builder alert_box = new AlertDialog.Builder(ManageAppointmentActivity.this);
          alert_box
              .setMessage("Maximum number of attempts exceeded for Reschedule/Cancel appointment.")
              .setCancelable(false)
              .setPositiveButton(
                  "OK",
                  new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, int id) {
                      dialog.dismiss();
                      Intent intend = new Intent(ManageAppointmentActivity.this, UserWorklist.class);
                      startActivity(intend);
                    }
                  });
          alert_box.show();
        }
      } catch (Exception e) {
        e.getMessage();
        AlertHelper.showMessage("An Error has Occured!! Please try again.", ManageAppointmentActivity.this);
        Intent intent = new Intent(ManageAppointmentActivity.this, ApplicantHomeActivity.class);
        startActivity(intent);
      }
    }
  }

  /**
   * Used by the caution dialog's button. whichButton is ignored.
   */
  public static void dismissDialog(final DialogInterface dialog, int whichButton) {
    dialog.dismiss();
  }

  /**
   * Locale.ENGLISH keeps parsing independent of the device locale. The formatter is used only on
   * the UI thread, in onCreate.
   */
  public SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH);

  public ResponseMap getApptData() {
    return apptData;
  }
}
