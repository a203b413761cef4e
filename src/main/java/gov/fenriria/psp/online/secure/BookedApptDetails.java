/*
 * Runs the booking confirmation screen. onCreate copies the reference number and calendar date out
 * of AlertHelper.sharedData and starts ApptDetailsTask against the booking URL with call type
 * "normal". The receipt button starts the same task against the receipt URL with call type
 * "fetchReceipt". The task posts four form fields from the shared data, stamps the response with
 * the call type and returns it as JSON. onPostExecute branches on that stamp: "normal" fills the
 * confirmation views and any other type opens AppointmentDetails; errors go to login on
 * "invalidAccess" or to a dialog whose OK leads to UserWorklist.
 */
package gov.fenriria.psp.online.secure;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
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

/**
 * Shows the result of booking an appointment and lets the user fetch its receipt, using the
 * application details shared through AlertHelper.sharedData.
 */
public class BookedApptDetails extends BaseActivity {


	/**
	 * Shared application details read once in onCreate; the task later reads APP_TASK,
	 * calendarDisplayFlag, names, DOB, service, scheme, quota and PSK from it, so it has to stay
	 * set while a request is pending.
	 */
	public ResponseMap appointmentData = null;
	/**
	 * Reference number and calendar date cached from appointmentData; both are sent with every
	 * request, and the reference number is also shown on success.
	 */
	public String applicationRefNo;
	public String apptDate;
	/**
	 * Rebuilt on each doInBackground run, so it only holds the form fields of the latest request.
	 */
	public HashMap<String, String> requestParams = null;


	/**
	 * The lint suppression covers the fixed portrait orientation set just below.
	 */
	@SuppressLint("SourceLockedOrientationActivity") @Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// Any failure while building the screen, such as sharedData being null, is treated as
		// an expired session and sends the user back to login.
		try
		{
			ViewGroup contentFrame = (ViewGroup) findViewById(R.id.content_frame);
			getLayoutInflater().inflate(R.layout.activity_booked_appt_details, contentFrame, true);

			TextView textView = (TextView) findViewById(R.id.tv_name);
			textView.setText(R.string.book_appointment);


			// Read the shared application details
			appointmentData = AlertHelper.sharedData;

			applicationRefNo = (String)appointmentData.get("ARN");
			apptDate = (String)appointmentData.get("calApptDate");

			// The booking details load as soon as the screen opens; the second argument "normal"
			// is the call type that makes onPostExecute fill this screen rather than open the
			// receipt.
			if(NetworkUtils.isNetworkAvailable(getSystemService( Context.CONNECTIVITY_SERVICE ))){
				ApptDetailsTask task = new ApptDetailsTask();
				ProgressDialogManager.getInstance().show(this,"Please wait....",task);
				task.execute(AlertHelper.baseUrl + getString(R.string.mobileBookApptURL),"normal");
			}else{
				AlertHelper.showMessage("CONNECTION UNAVAILABLE !", this);
			}

			Button book = (Button )findViewById(R.id.saveReceipt);

			// Each click builds a new task because an AsyncTask instance can only be executed
			// once, so the receipt can be requested repeatedly.
			book.setOnClickListener(v -> {
                fetchReceipt(v);
            });

		}catch(Exception e)
		{

			AlertHelper.showMessage("Session timed out. Please login again.", BookedApptDetails.this);                 	  
			// These flags clear the existing task so login becomes the root of a new one and Back
			// cannot return to this screen.
			Intent intent = new Intent(BookedApptDetails.this, ExistingUserLogin.class);
			intent.addCategory(Intent.CATEGORY_HOME);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP |Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);
			overridePendingTransition(R.anim.enter_right,R.anim.leave_right);
		}

	}

	/**
	 * Sends the same four fields as the initial load but to the receipt URL, tagged
	 * "fetchReceipt", so onPostExecute opens AppointmentDetails instead of redrawing this screen.
	 */
	private void fetchReceipt(View view) {
		if(NetworkUtils.isNetworkAvailable(getSystemService( Context.CONNECTIVITY_SERVICE ))){
			ApptDetailsTask task = new ApptDetailsTask();
			ProgressDialogManager.getInstance().show(this,"Please wait....",task);
			task.execute(AlertHelper.baseUrl + getString(R.string.mobilePrintApplicationReceiptURL),"fetchReceipt");
		}else{
			AlertHelper.showMessage("CONNECTION UNAVAILABLE !", this);
		}

	}


	/**
	 * Takes two arguments, the full URL and the call type; the call type travels inside the
	 * returned JSON, which is how onPostExecute tells a booking load from a receipt fetch.
	 */
	public class ApptDetailsTask extends AsyncTask<String, String, String>
	{
		@Override
		public String doInBackground(String... params)
		{
			// urlString1 holds the second argument, the call type, not a URL.
			String urlString1 = params[1];

			ResponseMap source = null;
			try
			{
				requestParams = new HashMap<>();
				requestParams.put("appRefNo", applicationRefNo);
				requestParams.put("calApptDate", apptDate);
				requestParams.put("appTask", (String)appointmentData.get("APP_TASK"));
				requestParams.put("calendarDisplayFlag", (String)appointmentData.get("calendarDisplayFlag"));
				source = NetworkUtils.postFormForResult(params[0], requestParams);
				// The call type is written into the server's map, so any server key named callType
				// is replaced by it.
				if(source !=null)
					source.put("callType",urlString1);


				// When post returns null, this line throws. The empty catch swallows that, and
				// null is returned, which onPostExecute reports as the generic error.
				source.toJsonString();

			}
			catch (Exception e)
			{
			}
			// Serialized to a String because onPostExecute receives a String; it is parsed back
			// there.
			return source != null ? source.toJsonString() : null;
		}

		@Override
		public void onPostExecute(String result)
		{
			// Dismissed first so the spinner closes on every outcome, including the catch below.
			ProgressDialogManager.getInstance().dismiss();
			try
			{
				if(result!=null)
				{

					ResponseMap response = (ResponseMap) new JsonParser().parse(result);
					String errorString = (String) response.get("errorString");
					String resultString = (String) response.get("resultString");
					String callType = (String)response.get("callType");
					// Success needs an empty or missing errorString and a resultString other than
					// "FAIL"; a missing resultString still counts as success.
					if (!StringUtils.isNotEmpty(errorString) && !"FAIL".equals(resultString)){

						// Any call type other than "normal", which here means "fetchReceipt",
						// takes the else branch and opens AppointmentDetails.
						if(callType.equals("normal")) {

                                         TextView successMsg = (TextView) findViewById(R.id.successMsg);
                                        successMsg.setText((String) response.get("appMesg"));

                                final String apptMsgSms = (String) response.get("appMesgSms");
                                TextView successMsgSms = (TextView) findViewById(R.id.successMsgSms);
                                // The SMS message is wrapped in bold and parsed as HTML, and
                                // LinkMovementMethod makes any links inside it tappable.
                                String msg = "<b>" + apptMsgSms +   "</b>";
                                successMsgSms.setText(Html.fromHtml(msg));
                                successMsgSms.setClickable(true);
                                successMsgSms.setMovementMethod(LinkMovementMethod.getInstance());
                                successMsgSms.requestFocus();



                                ((TextView) findViewById(R.id.selectedARN)).setText(applicationRefNo);
                                ((TextView) findViewById(R.id.selectedName)).setText((String) appointmentData.get("GIVEN_NAME"));
                                ((TextView) findViewById(R.id.selectedSurname)).setText((String) appointmentData.get("SURNAME"));

                                // The server sends the appointment date as year-month-day and
                                // these two formats reparse it for display as day/month/year.
                                // Name, DOB, service, scheme, quota and centre come from the
                                // shared data, while date, slot time and appointment number come
                                // from the response.
                                SimpleDateFormat simplDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
                                SimpleDateFormat simpleDateFormatRef = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH);

                                ((TextView) findViewById(R.id.selectedDob)).setText((String) appointmentData.get("DOB"));

                                String serviceType = (String) appointmentData.get("SERVICE_MASTER_FK");
                                String scheme = (String) appointmentData.get("SCHEME_ID_FK");
                                String serviceTypeValue = "";
                                String schemeValue = "";


                                // Service codes "6", "7" and "8" map to the labels below; an empty
                                // or other code leaves the label blank.
                                if (StringUtils.isNotEmpty(serviceType)) {
                                    switch (serviceType) {
                                        case "6":
                                            serviceTypeValue = "Fresh";
                                            break;
                                        case "7":
                                            serviceTypeValue = "Reissue";
                                            break;
                                        case "8":
                                            serviceTypeValue = "PCC";
                                            break;
                                    }

                                }

                                // Scheme "342" shows Normal and "5" shows Tatkaal; an empty or
                                // other value leaves the label blank.
                                if (StringUtils.isNotEmpty(scheme)) {

                                    if ("342".equals(scheme)) {
                                        schemeValue = "Normal";
                                    } else if ("5".equals(scheme)) {
                                        schemeValue = "Tatkaal";
                                    }
                                }
                                ((TextView) findViewById(R.id.serviceType)).setText(serviceTypeValue);
                                ((TextView) findViewById(R.id.schemeType)).setText(schemeValue);
                                ((TextView) findViewById(R.id.selectedQuota)).setText((String) appointmentData.get("APPT_QUOTA"));
                                ((TextView) findViewById(R.id.selectedPSK)).setText((String) appointmentData.get("SELECTED_PSK"));


                                // A date that does not match yyyy-MM-dd makes parse throw, and the
                                // outer catch turns that into the generic error message.
                                String appointmentDate = (String) response.get("appointmentDate");
                                if (StringUtils.isNotEmpty(appointmentDate)) {


                                    ((TextView) findViewById(R.id.selectedDate)).setText(simpleDateFormatRef.format(simplDateFormat.parse(appointmentDate)));

                                } else {
                                    ((TextView) findViewById(R.id.selectedDate)).setText("");
                                }


                                ((TextView) findViewById(R.id.selectedApptTime)).setText((String) response.get("slotTime"));
                                ((TextView) findViewById(R.id.selectedApptID)).setText((String) response.get("appointmentNo"));

                                // The receipt button appears only when the server sent a non-empty
                                // appMesg.
                                if(StringUtils.isNotEmpty((String) response.get("appMesg"))) {
                                    findViewById(R.id.saveReceipt).setVisibility(View.VISIBLE);
                                }else {
                                    findViewById(R.id.saveReceipt).setVisibility(View.GONE);
                                }
                            }else {
							// The whole response, including the added callType, is passed on
							// through toString under the extra key AppointmentDetails.
							Intent intent = new Intent(BookedApptDetails.this, AppointmentDetails.class);
							intent.putExtra("AppointmentDetails", response.toString());
							startActivity(intent);
						}
					}else {
						// This branch also runs when errorString is empty but resultString is
						// "FAIL"; with a null errorString the call here throws and the outer catch
						// shows the generic message.
						if(errorString.equalsIgnoreCase("invalidAccess")) {
							Intent intent = new Intent(BookedApptDetails.this, ExistingUserLogin.class);
							intent.addCategory(Intent.CATEGORY_HOME);
							// Only NEW_TASK is set here, so unlike the timeout path in onCreate
							// the existing back stack is not cleared.
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(intent);
							overridePendingTransition(R.anim.enter_right,R.anim.leave_right);
						}else
						{
							AlertDialog.Builder builder = new AlertDialog.Builder(BookedApptDetails.this);
							// Pressing OK leaves this screen for UserWorklist instead of letting
							// the user retry.
							builder.setMessage(errorString).setTitle("Error").setIcon(R.drawable.error).setPositiveButton("OK", (dialog, which) -> returnHome(dialog, which));
							builder.show();
						}
					}
				}else {
					AlertHelper.showMessage("An Error has Occured!! Please try again.", BookedApptDetails.this);
				}
			}
			catch (Exception e)
			{
				AlertHelper.showMessage("An Error has Occured!! Please try again.", BookedApptDetails.this);

			}
		}

        /**
         * Closes the error dialog and opens UserWorklist with the same slide animation used by the
         * other exits.
         */
        private void returnHome(DialogInterface dialog, int which) {
            dialog.dismiss();
            Intent intent = new Intent(BookedApptDetails.this, UserWorklist.class);
            intent.addCategory(Intent.CATEGORY_HOME);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            overridePendingTransition(R.anim.enter_right, R.anim.leave_right);
        }

    }

	/**
	 * super is not called, so Back does not finish this activity; it opens UserWorklist on top
	 * instead.
	 */
	@Override
	public void onBackPressed()
	{
		Intent intent = new Intent(BookedApptDetails.this,UserWorklist.class);
		startActivity(intent);
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
		// The progress dialog is a shared singleton, so it is closed here and in onPause as well
		// as when a task finishes.
		ProgressDialogManager.getInstance().dismiss();
	}

	@Override
	public void onPause() {
		super.onPause();
		ProgressDialogManager.getInstance().dismiss();    	
	}
}
