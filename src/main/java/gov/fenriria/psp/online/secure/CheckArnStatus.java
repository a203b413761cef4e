/*
 * Shows the scheduling details of the application held in AlertHelper.sharedData and lets the
 * applicant go on to pick a slot. onCreate reads the shared map and shows a caution dialog when
 * SERVICE_MASTER_FK is "8". If the network is up it starts ArnStatusTask, which posts the ARN to
 * the status URL on a background thread. onPostExecute parses the JSON reply, reports errors or an
 * exhausted attempt count, copies the slot time and appointment number into details, fills the
 * labels and sets the scheme id and quota. The Next button writes these back into details,
 * republishes the map and opens ShowApptGrid with the two PFC maps as extras.
 */
package gov.fenriria.psp.online.secure;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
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

import java.util.HashMap;

import unnamed.AlertHelper;
import unnamed.BaseActivity;
import unnamed.NetworkUtils;
import unnamed.ProgressDialogManager;
import unnamed.ResponseMap;
import unnamed.JsonParser;
import org.apache.commons.lang3.StringUtils;

// this class is used for checking the ARN number status.
public class CheckArnStatus extends BaseActivity {

  /**
   * Application map taken from AlertHelper.sharedData in onCreate. onPostExecute adds APPT_TIME
   * and APPT_ID to it, and the Next button adds APPT_QUOTA and schemeId before passing it on.
   */
  public ResponseMap details = null;
  /**
   * Set from the status reply in onPostExecute and sent to ShowApptGrid as an intent extra. It
   * stays null when the reply lacks the key or the task never delivers a reply.
   */
  public HashMap<Long, String> pfcAddressList = null;
  public HashMap<Long, String> pfcNamesList = null;
  /**
   * Copied from SCHEME_ID_FK in onPostExecute. Its value decides apptQuota.
   */
  public String schemeId;
  /**
   * Default label kept until onPostExecute sets it to "" for scheme "5" or "Online" otherwise. If
   * the reply handling throws before that point, Next passes this default on.
   */
  public String apptQuota = "---- SELECT ----";

  @Override
  @SuppressLint("SourceLockedOrientationActivity")
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // for disabling the rotation of screen from landscape to potrait mode or vice verse
    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    // The try spans everything up to starting the task. A null sharedData, a missing key or a
    // missing view therefore ends in the login fallback below instead of an uncaught exception.
    try {
      // inflating the xml into the context so that it has its own components as its layout and
      // designs..
      ViewGroup frameLayout = (ViewGroup) findViewById(R.id.content_frame);
      getLayoutInflater().inflate(R.layout.activity_check_arn_status, frameLayout, true);

      TextView tv_name = (TextView) findViewById(R.id.tv_name);
      tv_name.setText(R.string.schedule_appointment);

      // details is shared through AlertHelper.sharedData; if it is null or lacks
      // SERVICE_MASTER_FK, the exception is caught below and the user is sent to login.
      details = AlertHelper.sharedData;
      // The caution dialog only dismisses itself. Loading and the network request go on behind it
      // whether or not the user has pressed OK.
      if (details.get("SERVICE_MASTER_FK").equals("8")) {
        AlertDialog alertDialog = new AlertDialog.Builder(CheckArnStatus.this).create();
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
      // to check the connection availability before contacting the server..
      ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

      // With no connection only a message is shown and the task never runs. The labels then stay
      // empty and the Next button never gets a listener, because that listener is attached in
      // onPostExecute.
      if (!NetworkUtils.isNetworkAvailable(cm)) AlertHelper.showMessage("CONNECTION UNAVAILABLE !", CheckArnStatus.this);
      else {
        AsyncTask<String, String, String> arnStatusTask = new ArnStatusTask();
        // The progress dialog is shown before execute so that it is visible for the whole request.
        // onPostExecute, onPause and onDestroy each dismiss it.
        ProgressDialogManager.getInstance()
            .show(CheckArnStatus.this, "Please wait....", arnStatusTask);

    	// The full URL is baseUrl followed by the path in the string resource. doInBackground
    	// receives it as params[0].
    	arnStatusTask.execute(
            AlertHelper.baseUrl + getString(R.string.mobileCheckARNStatusActionURL));
      }

    } catch (Exception e) {
      // Any setup failure is treated as an expired session. NEW_TASK together with CLEAR_TASK
      // empties the current task, so login becomes the only screen and Back cannot return here.
      AlertHelper.showMessage("Session timed out. Please login again.", CheckArnStatus.this);
      Intent loginIntent = new Intent(CheckArnStatus.this, ExistingUserLogin.class);
      loginIntent.addCategory(Intent.CATEGORY_HOME);
      loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
      startActivity(loginIntent);

      overridePendingTransition(R.anim.enter_right, R.anim.leave_right);
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Dismissing here and in onPause keeps the progress dialog from outliving the visible
    // activity.
    ProgressDialogManager.getInstance().dismiss();
  }

  @Override
  public void onPause() {
    super.onPause();
    ProgressDialogManager.getInstance().dismiss();
  }

  // calling the demographic details to be displayed to the user using the arn number provided...
  public class ArnStatusTask extends AsyncTask<String, String, String> {
    /**
     * Runs off the UI thread and posts a single form field, appRefNo set to the ARN. Any
     * exception, including a null reply from postFormForResult hitting toJsonString, is swallowed
     * and leaves result null. The method then returns null, and onPostExecute stops early on that
     * null.
     */
    @Override
    public String doInBackground(String... params) {
      ResponseMap result = null;
      try {
        HashMap<String, String> getParams1 = new HashMap<String, String>();
        getParams1.put("appRefNo", (String) details.get("ARN"));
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
        // The PFC maps are stored before the error checks, so they are set even when an error
        // dialog follows. The unchecked casts rely on the parser returning HashMaps for these
        // keys.
        setPfcAddressList((HashMap<Long, String>) result.get("pfcAddressList"));
        setPfcNamesList((HashMap<Long, String>) result.get("pfcNamesList"));
        // The error text is checked first. "invalidAccess", in any letter case, logs the user out.
        // Any other text is rendered as HTML in a dialog whose OK button opens UserWorklist.
        if (StringUtils.isNotEmpty(errorString)) {
          if (errorString.equalsIgnoreCase("invalidAccess")) {
            AlertHelper.showMessage("Invalid Access", CheckArnStatus.this);

            logout();
          } else {
            AlertDialog.Builder alert_box = new AlertDialog.Builder(CheckArnStatus.this);
            alert_box
                .setMessage(Html.fromHtml(errorString))
                .setCancelable(false)
                .setPositiveButton(
                    "OK",
                    new DialogInterface.OnClickListener() {
                      public void onClick(final DialogInterface dialog, int id) {
                        dialog.dismiss();
                        Intent intend = new Intent(CheckArnStatus.this, UserWorklist.class);
                        startActivity(intend);
                      }
                    });
            alert_box.show();
          }
        } else if (!(isAllowedPcc)
            && "8".equals(details.get("SERVICE_MASTER_FK"))
            && (Long) details.get("APPT_COUNT") >= 1) {
          AlertDialog.Builder alert_box = new AlertDialog.Builder(CheckArnStatus.this);
          alert_box
              .setMessage("Maximum number of attempts exceeded for Reschedule/Cancel appointment.")
              .setCancelable(false)
              .setPositiveButton(
                  "OK",
                  new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, int id) {
                      dialog.dismiss();
                      Intent intend = new Intent(CheckArnStatus.this, UserWorklist.class);
                      startActivity(intend);
                    }
                  });
          alert_box.show();
        }
        // Neither dialog stops execution, so these writes and the label filling below still run
        // behind an error or limit dialog.
        details.put("APPT_TIME", result.get("slotTime"));
        details.put("APPT_ID", result.get("appointmentNo"));

        TextView noApptMsg = (TextView) findViewById(R.id.noApptMsg);
        String apptMsg = (String) result.get("noApptMsg");
        // The no-appointment row is made visible only for a non-empty message. Otherwise it keeps
        // the visibility set in the layout.
        if (StringUtils.isNotEmpty(apptMsg)) {
          noApptMsg.setText("# " + result.get("noApptMsg"));
          findViewById(R.id.tableRowResultRow0).setVisibility(View.VISIBLE);
        }
        TextView selectedARN = (TextView) findViewById(R.id.selectedARNValue);
        selectedARN.setText((String) details.get("ARN"));

        TextView selectedName = (TextView) findViewById(R.id.selectedNameValue);
        selectedName.setText((String) details.get("GIVEN_NAME"));

        String surname = (String) details.get("SURNAME");
        // A null or empty surname hides its whole row rather than showing a blank value.
        if (StringUtils.isNotEmpty(surname)) {
          TextView selectedSurname = (TextView) findViewById(R.id.selectedSurnameValue);
          selectedSurname.setText((String) details.get("SURNAME"));
        } else {
          findViewById(R.id.tableRowResultRow3).setVisibility(View.GONE);
        }

        TextView selectedDOB = (TextView) findViewById(R.id.selectedDOBValue);
        selectedDOB.setText((String) details.get("DOB"));

        setSchemeId((String) details.get("SCHEME_ID_FK"));
        if ("5".equals(getSchemeId())) {
          setApptQuota("");
        } else {
          setApptQuota("Online");
        }
      } catch (Exception e) {
        e.getMessage();
        AlertHelper.showMessage("An Error has Occured!! Please try again.", CheckArnStatus.this);
        Intent intent = new Intent(CheckArnStatus.this, ApplicantHomeActivity.class);
        startActivity(intent);
      }
      // The listener is attached only when a reply string arrived, whether or not the try block
      // above completed.
      Button nextButton = (Button) findViewById(R.id.next);
      nextButton.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {
          String quota = getApptQuota();
          Intent in = new Intent(CheckArnStatus.this, ShowApptGrid.class);
          // The map is written back to AlertHelper.sharedData, the same channel onCreate read it
          // from. The PFC maps go as Serializable extras, since HashMap implements Serializable.
          details.put("APPT_QUOTA", getApptQuota());
          details.put("schemeId", getSchemeId());
          AlertHelper.sharedData = details;
          in.putExtra("pfcAddressList", getPfcAddressList());
          in.putExtra("pfcNamesList", getPfcNamesList());
          startActivity(in);
        }
      });
    }
  }

  /**
   * Used by the caution dialog's button. whichButton is ignored.
   */
  public static void dismissDialog(final DialogInterface dialog, int whichButton) {
    dialog.dismiss();
  }

  public HashMap getPfcAddressList() {
    return pfcAddressList;
  }

  /**
   * Takes a raw HashMap so the unchecked casts in onPostExecute can be passed straight in.
   */
  public void setPfcAddressList(HashMap pfcAddressList) {
    this.pfcAddressList = pfcAddressList;
  }

  public HashMap getPfcNamesList() {
    return pfcNamesList;
  }

  public void setPfcNamesList(HashMap pfcNamesList) {
    this.pfcNamesList = pfcNamesList;
  }

  public ResponseMap getDetails() {
    return details;
  }

  public String getSchemeId() {
    return schemeId;
  }

  public void setSchemeId(String schemeId) {
    this.schemeId = schemeId;
  }

  public String getApptQuota() {
    return apptQuota;
  }

  public void setApptQuota(String apptQuota) {
    this.apptQuota = apptQuota;
  }
}
