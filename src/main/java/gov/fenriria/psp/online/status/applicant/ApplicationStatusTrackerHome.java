/*
 * Looks up an application's status from a file number and date of birth, for guests as well as
 * signed-in users. onCreate inflates the form, hides the menu for guests and wires the date picker
 * and submit button. submitLookup checks both fields, sets state to "first" and starts
 * StatusFetchTask, which posts the form in the background and keeps the reply in the SessionStore
 * singleton, pulling out any "error" tag. onPostExecute reads the values held by SessionStore to
 * fill the result table and links, or shows the stored error. The state field,
 * NetworkUtils.errorMessage and SessionStore are the only channels between the two task phases.
 */
package gov.fenriria.psp.online.status.applicant;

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
import android.widget.EditText;
import android.widget.TextView;

import gov.fenriria.psp.R;
import gov.fenriria.psp.online.home.HomePage;
import gov.fenriria.psp.online.secure.ApplicantHomeActivity;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import unnamed.AlertHelper;
import unnamed.BaseActivity;
import unnamed.DateValidator;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import unnamed.NetworkUtils;
import unnamed.ProgressDialogManager;
import unnamed.ResourceHelper;
import unnamed.SessionStore;
import org.apache.commons.lang3.StringUtils;
import unnamed.XmlTagReader;

public class ApplicationStatusTrackerHome extends BaseActivity implements DatePickerDialog.OnDateSetListener{

	/**
	 * submitLookup sets "first" before starting the task; both task phases act only in that state,
	 * and onPostExecute resets it to "".
	 */
	public String state="";
	public DatePickerDialog datePickerDialog;
	public ApplicationStatusTrackerHome.StatusFetchTask fetchTask = null;
	public EditText fileNoField = null , dobField = null;
	public HashMap<String, String> requestParams = null;
	public int requestCount=0;
	/**
	 * Pattern matches the string onDateSet builds, so dates round-trip through parse and format
	 * unchanged.
	 */
	public DateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH);

	@Override
	public void onBackPressed() {
		try {
			// Signed-in users return to the applicant home; guests get HomePage in a new task with
			// a slide-out animation. Exceptions are swallowed.
			if(AlertHelper.isLoggedIn) {
				startActivity(new Intent(this, ApplicantHomeActivity.class));
			}
			else {
				Intent intent = new Intent(this, HomePage.class);
				intent.addCategory(Intent.CATEGORY_HOME);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				overridePendingTransition( R.anim.enter_right,R.anim.leave_right );//Leave animation
			}
		}catch(Exception e) {
			e.getMessage();
		}
	}

	@SuppressLint("SourceLockedOrientationActivity")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		try {
			ViewGroup contentFrame = (ViewGroup) findViewById(R.id.content_frame);
			getLayoutInflater().inflate(R.layout.activity_applicant_status_tracker_home, contentFrame, true);
			final TextView titleText = (TextView) findViewById(R.id.tv_name);
			titleText.setText(R.string.status_tracker);

			// Stored statically so onPostExecute can build link URLs from string resources through
			// ResourceHelper.
			ResourceHelper.setResources(getResources());
			// Guests get no menu or drawer; the home button acts like Back.
			if (!AlertHelper.isLoggedIn) {
				findViewById(R.id.rl_menu).setVisibility(View.GONE);
				findViewById(R.id.menuDrawer).setVisibility(View.GONE);
				findViewById(R.id.home).setVisibility(View.VISIBLE);
				findViewById(R.id.home).setOnClickListener(this::onHomeClick);
			}
			// Only warns; the submit button is still wired and usable.
			if (!NetworkUtils.isNetworkAvailable(getSystemService(Context.CONNECTIVITY_SERVICE))) {
				AlertHelper.showMessage("CONNECTION UNAVAILABLE !", this);
			}
			findViewById(R.id.applDob).setOnClickListener(this::showDatePicker);
			findViewById(R.id.submitAPPLICATION).setOnClickListener(this::onSubmitClick);

		}catch(Exception e){
			e.getMessage();
			AlertHelper.showMessage("An Error has Occured!! Please try again.", this);
			onBackPressed();
		}
	}

	private void showDatePicker(View v){
		//Date Dialog to choose Date of Birth
		final Calendar c = Calendar.getInstance(); 
		// The dialog is reused and reset to today's date on every open.
		if(datePickerDialog==null) {
			datePickerDialog =  DatePickerDialog.newInstance(this,  c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		} else {
			datePickerDialog.initialize(this, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		}
		// Today is the latest date, so a future birth date cannot be picked.
		datePickerDialog.setMaxDate(Calendar.getInstance());
		datePickerDialog.show(getSupportFragmentManager(), "Datepickerdialog");
	}

	@Override
	public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
		// monthOfYear is zero-based, so 5 March 1990 arrives as day 5, month 2 and becomes
		// "05-03-1990" after padding and adding 1.
		String st1=String.valueOf(dayOfMonth);
		String st2=String.valueOf(monthOfYear+1);
		String date = "";
		date = st1.length()==1 ? ("0"+st1) : st1;
		date = date+"-";		
		date = date + (st2.length()==1 ? ("0"+st2) : st2);
		date = date+"-";
		date = date+year;	
		try{
			TextView tv7 = (TextView)findViewById(R.id.applDob);
			// Parse and format normalise the string; if parsing fails the field keeps its old
			// text.
			Date orginal = dateFormat.parse(date);
			date = dateFormat.format(orginal);
			tv7.setText(date);
		}catch(Exception e){
			String y = e.getMessage();
		}
	}

	public final void cancelFetchTask(){
		if(fetchTask != null){
			fetchTask.cancel(true);
			fetchTask = null;
		}
	}

	public void submitLookup(){
		// Hides any earlier result and clears the shared network error, so this lookup starts with
		// no stale message.
		findViewById(R.id.scrollview).setVisibility(View.GONE);
		NetworkUtils.errorMessage = "";
		state="first";
		try{
			fileNoField = (EditText) findViewById(R.id.fileNo);
			dobField = (EditText) findViewById(R.id.applDob);

			//Validation for File No. field
			if(!(fileNoField.getText().toString()).matches("")){

				//Validation for Date of Birth field
				if((dobField.getText().toString()).equals("")){
					AlertHelper.showMessage("DATE OF BIRTH IS MANDATORY ! ", this);
				}
				else{
					String grDate= ((EditText)findViewById(R.id.applDob)).getText().toString();
					Boolean dateIsValid = DateValidator.isValid(grDate);
					if(dateIsValid){
						final AsyncTask<String, Void, String> task = new ApplicationStatusTrackerHome.StatusFetchTask();
						ProgressDialogManager.getInstance().show(this, "Please wait....", task);
						// Params are the full lookup URL and a second resource string that
						// doInBackground passes to SessionStore.saveResponse.
						task.execute(getString(R.string.PSPUrl)+getString(R.string.ASTUrl),getString(R.string.SPUl));
					}else{
						AlertHelper.showMessage("INCORRECT DATE ! ", this);
					}
				}	
			}else{
				AlertHelper.showMessage("FILE NUMBER IS MANDATORY ! ", this);
			}
		}	catch(Exception e){
			AlertHelper.showMessage("ERROR ! Please Try Again....", this);
		}
	}

	private void onSubmitClick(View v){
		submitLookup();
	}

	private void onHomeClick(View v){
		onBackPressed();
	}

	public class StatusFetchTask extends AsyncTask<String, Void, String>{

		public StatusFetchTask() {
		}

		@Override
		public String doInBackground(String... pincode) {

			String response = null;

			// Outside the "first" state nothing is posted and null is returned.
			if ("first".equals(state)){
				// A network error already recorded shows a dialog whose Cancel opens the
				// "HomePage" action, and no request is sent.
				if(StringUtils.isNotEmpty(NetworkUtils.errorMessage)) {

					runOnUiThread(() -> showErrorDialog());
				}else{
					try{
						// Cleared before the request so onPostExecute's null check reflects only
						// this lookup.
						SessionStore.getInstance().errorMessage = null;
						requestParams = new HashMap<String,String>();
						requestParams.put("fileNo", fileNoField.getText().toString());
						requestParams.put("applDob", dobField.getText().toString());
						// Kept for the details link; a birth date of "12-04-1985" becomes
						// "12/04/1985" here.
						SessionStore.getInstance().queryString = "?fileNo="+fileNoField.getText().toString()+"&applDob="+dobField.getText().toString().replace("-", "/");
						response = NetworkUtils.postForm(pincode[0], requestParams);
						if(StringUtils.isNotEmpty(NetworkUtils.errorMessage)) {
							// No data from this lookup; the dialog is built on the UI thread, and
							// onPostExecute keeps the screen open under it.
							SessionStore.getInstance().responseXml = null;
							final String message = NetworkUtils.errorMessage;
							runOnUiThread(() -> {
								AlertDialog.Builder builder = new AlertDialog.Builder(ApplicationStatusTrackerHome.this);
								builder.setMessage(message).setTitle("Error").setIcon(R.drawable.error)
								.setPositiveButton("Cancel", (dialog, id) -> dialog.dismiss());
								AlertDialog cb = builder.show();
							});
						}else{	
							SessionStore.getInstance().saveResponse(response, pincode[1]);
							// An "error" tag in the saved XML becomes the message onPostExecute
							// shows, and the XML is dropped so no table is drawn.
							if(XmlTagReader.getTagValue(SessionStore.getInstance().responseXml, "error")!=null){
								SessionStore.getInstance().errorMessage = XmlTagReader.getTagValue(SessionStore.getInstance().responseXml, "error");
								SessionStore.getInstance().responseXml = null;
							}
						}
					}catch(Exception e){
						// On an exception the XML is dropped while errorMessage stays null, so
						// onPostExecute closes the screen unless a network error was recorded.
						SessionStore.getInstance().responseXml=null;
					}
				}
			}
			return response;
		}

		private void showErrorDialog(){
			AlertDialog.Builder builder = new AlertDialog.Builder(ApplicationStatusTrackerHome.this);
			builder.setMessage(NetworkUtils.errorMessage).setTitle("Error").setIcon(R.drawable.error)
			.setPositiveButton("Cancel", (dialog, id) -> goHome(dialog, id));
			AlertDialog cb = builder.show();
		}

		private void goHome(DialogInterface dialog, int id){
			dialog.dismiss();
			// Built from an action string, so the target is whatever activity declares the
			// "HomePage" action.
			final Intent launchHome = new Intent("HomePage");
			startActivity(launchHome);
		}


		@Override
		public void onPostExecute(String jsonSlab) {
			if("first".equalsIgnoreCase(state)){
				state="";
				// A null message means no server error tag, so the response is checked for a
				// result.
				if(SessionStore.getInstance().errorMessage == null){
					ProgressDialogManager.getInstance().dismiss();
					try{
						// A response with no <psas> element closes the activity with no message,
						// unless the request failed and its error dialog is showing.
						if(SessionStore.getInstance().responseXml != null && SessionStore.getInstance().responseXml.contains("<psas>")){
							if(SessionStore.getInstance().errorMessage == null){
								findViewById(R.id.scrollview).setVisibility(View.VISIBLE);

								TextView tv11 = (TextView)findViewById(R.id.TextView131);
								// Left-hand labels; the matching values come from SessionStore
								// below.
								tv11.setText("  NAME ");

								TextView tv12 = (TextView)findViewById(R.id.TextView141);
								tv12.setText("  TYPE ");

								TextView tv13 = (TextView)findViewById(R.id.TextView151);
								tv13.setText("  DATE ");

								TextView tv14 = (TextView)findViewById(R.id.TextView161);
								tv14.setText("  STATUS ");

								TextView tv21 = (TextView)findViewById(R.id.TextView132);
								tv21.setText(SessionStore.getInstance().name);

								TextView tv22 = (TextView)findViewById(R.id.TextView142);
								tv22.setText(SessionStore.getInstance().type);

								TextView tv23 = (TextView)findViewById(R.id.TextView152);
								tv23.setText(SessionStore.getInstance().date);

								TextView tv24 = (TextView)findViewById(R.id.TextView162);
								tv24.setText(SessionStore.getInstance().status);

								TextView tv = (TextView) ((findViewById(R.id.applicantHere)));
								// Link target is PSPUrl, then applicantHereUrl, then the saved
								// queryString; LinkMovementMethod makes it clickable.
								tv.setText(Html.fromHtml("<a href=\""+ResourceHelper.getResources().getString(R.string.PSPUrl)+ResourceHelper.getResources().getString(R.string.applicantHereUrl)+SessionStore.getInstance().queryString+"\">"+"Click here to see more details</a>"));
								tv.setMovementMethod(LinkMovementMethod.getInstance());

								// The second table is filled only when both detail strings are
								// present; the speed-post link also needs its URL.
								if(!(SessionStore.getInstance().detailsA == null) && !(SessionStore.getInstance().detailsB == null)){
									if(!(SessionStore.getInstance().speedPostUrl == null)){
										TextView spurl = (TextView) ((findViewById(R.id.speedpostlink)));
										spurl.setText(Html.fromHtml("<a href=\""+ResourceHelper.getResources().getString(R.string.PSPUrl)+SessionStore.getInstance().speedPostUrl+"\">"+"Click here to see more details</a>"));
										spurl.setMovementMethod(LinkMovementMethod.getInstance());
									}

									// Each string is split on "@@@@" and items 2 and 3 are shown,
									// so fewer than four items throws and the catch closes the
									// screen.
									String[] detailsA = SessionStore.getInstance().detailsA.split("@@@@");
									String[] detailsB = SessionStore.getInstance().detailsB.split("@@@@");

									TextView tv251 = (TextView)findViewById(R.id.TextView231);
									tv251.setText("  "+detailsA[2].toUpperCase());

									TextView tv252 = (TextView)findViewById(R.id.TextView232);
									tv252.setText(" "+detailsB[2]);

									TextView tv261 = (TextView)findViewById(R.id.TextView241);
									tv261.setText("  "+detailsA[3].toUpperCase());

									TextView tv262 = (TextView)findViewById(R.id.TextView242);
									tv262.setText(" "+detailsB[3]);

									findViewById(R.id.tableLayout3).setVisibility(View.VISIBLE);
								}
							}							
						}else if(StringUtils.isEmpty(NetworkUtils.errorMessage)){
							finish();
						}
					}catch(Exception e){
						// The screen is finished first, then the retry message is shown.
						finish();
						AlertHelper.showMessage("PLEASE TRY AGAIN ....", ApplicationStatusTrackerHome.this);
					}			
				}else if(SessionStore.getInstance().errorMessage.contains("INVALID")){
					ProgressDialogManager.getInstance().dismiss();
					AlertHelper.showMessage(SessionStore.getInstance().errorMessage, ApplicationStatusTrackerHome.this);
				}else{
					ProgressDialogManager.getInstance().dismiss();
					AlertHelper.showMessage(SessionStore.getInstance().errorMessage, ApplicationStatusTrackerHome.this);
				}
			}else if("first".equalsIgnoreCase(state)){
				ProgressDialogManager.getInstance().dismiss();
				cancelFetchTask(); 
			}
		}
	}
}
