/*
 * Cancels the appointment for the reference number in AlertHelper.sharedData as soon as the screen
 * opens, with no confirmation step here. CancelApptTask posts only that reference number and
 * returns the response as JSON. onPostExecute then shows the server's result message with the
 * applicant's reference number, names and DOB, or routes the user to logout, an error dialog or
 * UserWorklist.
 */
package gov.fenriria.psp.online.secure;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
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

public class CancelApptActivity extends BaseActivity {

	/**
	 * Set once in onCreate from the shared data and read through getAppointmentData both when the
	 * request is built and when the success view is filled.
	 */
	public ResponseMap appointmentData = null;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		try
		{


			ViewGroup contentFrame = findViewById(R.id.content_frame);
			getLayoutInflater().inflate(R.layout.activity_cancel_appt, contentFrame, true);

			TextView textView =  findViewById(R.id.tv_name);
			textView.setText(R.string.cancel_appointment);

			appointmentData = AlertHelper.sharedData;

			// Opening this screen is what triggers the cancellation, so each new instance sends a
			// fresh cancel request.
			if(NetworkUtils.isNetworkAvailable(getSystemService(Context.CONNECTIVITY_SERVICE))) {
				CancelApptTask cancelApptTask = new CancelApptTask();
				ProgressDialogManager.getInstance().show(this, "Please wait....", cancelApptTask);
				cancelApptTask.execute(AlertHelper.baseUrl + getString(R.string.mobileCancelApptActionURL));
			}else {
				AlertHelper.showMessage("CONNECTION UNAVAILABLE !", this);
			}


		}catch(Exception e)
		{

			AlertHelper.showMessage("Session timed out. Please login again.", CancelApptActivity.this);                 	  
			Intent intent = new Intent(CancelApptActivity.this, ExistingUserLogin.class);
			intent.addCategory(Intent.CATEGORY_HOME);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP |Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);
			overridePendingTransition(R.anim.enter_right,R.anim.leave_right);
		}   

	}

	public class CancelApptTask extends AsyncTask<String, String, String>
	{
		@Override
		public String doInBackground(String... params)
		{
			ResponseMap source = null;
			try
			{

				HashMap<String, String> requestParams = new HashMap<>();
				// Only the reference number is sent; if appointmentData is null this line throws,
				// the catch leaves source null, and onPostExecute gets a null result.
				requestParams.put("appRefNo", (String)getAppointmentData(CancelApptActivity.this).get("ARN"));
				source = NetworkUtils.postFormForResult(params[0], requestParams);


				// This throws when post returned null. The empty catch turns that into a null
				// result, which onPostExecute reports.
				source.toJsonString();

			}
			catch (Exception e)
			{
			}
			// Serialized to a String for onPostExecute, which parses it back into a map.
			return source != null ? source.toJsonString() : null;
		}

		@Override
		public void onPostExecute(String result)
		{
			ProgressDialogManager.getInstance().dismiss();
			// A null result shows the generic error and returns to the worklist.
			if(result!=null){
				try
				{
					HashMap response = (ResponseMap)new JsonParser().parse(result);

					String errorString = (String) response.get("errorString");
					String resultString = (String) response.get("resultString");

					// Success depends only on an empty errorString; resultString is not checked
					// here and is shown as the success message.
					if (StringUtils.isNotEmpty(errorString)){
						// An invalidAccess error shows a short message and calls logout instead of
						// opening a dialog.
						if(errorString.equalsIgnoreCase("invalidAccess")) {
							AlertHelper.showMessage("Invalid Access",CancelApptActivity.this);
							logout();
						}else{
							// setCancelable(false) blocks Back on this dialog, so its only button,
							// which opens UserWorklist, is the way out.
							AlertDialog alert = new AlertDialog.Builder(CancelApptActivity.this).create();
							alert.setTitle("Error");
							alert.setMessage(errorString);
							alert.setCancelable(false);
							alert.setButton(AlertDialog.BUTTON_POSITIVE,"OK", (dialog, which) -> returnHome(dialog, which));
							alert.show();
						}
					}else {

						TextView successMsg = findViewById(R.id.successMsg);
						successMsg.setText(resultString);

						((TextView) findViewById(R.id.selectedARN)).setText((String)getAppointmentData(CancelApptActivity.this).get("ARN"));
						((TextView) findViewById(R.id.selectedName)).setText((String)getAppointmentData(CancelApptActivity.this).get("GIVEN_NAME"));
						((TextView) findViewById(R.id.selectedSurname)).setText((String)getAppointmentData(CancelApptActivity.this).get("SURNAME"));
						((TextView) findViewById(R.id.selectedDob)).setText((String)getAppointmentData(CancelApptActivity.this).get("DOB"));



					}

				}
				catch (Exception e)
				{
					// A malformed response or a missing view lands here and, like a null result,
					// returns the user to UserWorklist.
					AlertHelper.showMessage("An Error has Occured!! Please try again.", CancelApptActivity.this);
					Intent intent = new Intent(CancelApptActivity.this,UserWorklist.class);
					startActivity(intent);
				}
			}else {
				AlertHelper.showMessage("An Error has Occured!! Please try again.", CancelApptActivity.this);
				startActivity(new Intent(CancelApptActivity.this,UserWorklist.class));
			}

		}

		private void returnHome(DialogInterface dialog, int which) {
			dialog.dismiss();
			Intent intent = new Intent(CancelApptActivity.this,UserWorklist.class);
			startActivity(intent);
		}
	}

	/**
	 * super is not called, so Back opens UserWorklist instead of finishing this screen.
	 */
	@Override
	public void onBackPressed()
	{
		Intent intent = new Intent(CancelApptActivity.this,UserWorklist.class);
		startActivity(intent);
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
		// Closes the shared progress dialog so it does not stay up after this screen goes away.
		ProgressDialogManager.getInstance().dismiss();
	}

	@Override
	public void onPause() {
		super.onPause();
		ProgressDialogManager.getInstance().dismiss();    	
	}

	/**
	 * Static accessor used from the inner task; it reads the field at call time, so it always sees
	 * the current appointmentData.
	 */
	private static ResponseMap getAppointmentData(CancelApptActivity cancelApptActivity) {
		return cancelApptActivity.appointmentData;
	}
}
