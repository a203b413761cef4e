/*
 * Lets the user pick a location from a spinner built from intent extras, enter a captcha and
 * submit. All network work runs in PskRequestTask, whose action is fixed by the requestType value
 * present when the task is created. onCreate fetches the first captcha, takes the shared
 * appointment map and builds the name-to-code map and the spinner. On submit, onNextClick checks
 * the input and posts the form. onPostExecute then handles server errors or a captcha image, or on
 * success copies the response fields into the appointment map. After success it opens
 * PrePaymentActivity or PreviewApptDetails through AlertHelper.sharedData.
 */
package gov.fenriria.psp.online.secure;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import gov.fenriria.psp.R;
import gov.fenriria.psp.online.login.ExistingUserLogin;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import unnamed.AlertHelper;
import unnamed.BaseActivity;
import unnamed.NetworkUtils;
import unnamed.ProgressDialogManager;
import unnamed.ResponseMap;
import org.apache.commons.lang3.StringUtils;

public class SelectPskFromGrid extends BaseActivity {
	public ArrayAdapter<String> pskAdapter = null;
	/**
	 * Changed only when a non-placeholder spinner row is chosen. On submit it is written to the
	 * map as "SELECTED_PSK", which PreviewApptDetails displays.
	 */
	public String selectedPskName="-- SELECT --";
	/**
	 * Filled from the spinner names; if two codes share a name, the last one iterated wins.
	 */
	public Map<String, String> pskNameToCode=null;
	public ResponseMap apptData=null;
	/**
	 * null means no location chosen; onNextClick refuses to submit in that state.
	 */
	public String selectedPskCode=null;
	public HashMap<Long, String> pskAddresses=null;;
	public String captchaValue;
	/**
	 * Sent with the booking form and stored back as "APPT_QUOTA" on success.
	 */
	public String appointmentQuota;
	/**
	 * Chooses what the next PskRequestTask does. Each task keeps the value it was created with, so
	 * a captcha fetch started while a booking request runs does not change how that booking result
	 * is handled.
	 */
	public String  requestType;


	private void onCaptchaRefreshClick(final View view) {
		fetchCaptcha();
	}
	/**
	 * Reads the captcha text and requires a chosen location and a non-empty captcha before any
	 * request is made.
	 */
	private void onNextClick(final View view) {
		EditText editText = (EditText) findViewById(R.id.captchaValueAppt);
		captchaValue=editText.getText().toString();

		if (selectedPskCode == null) {
			AlertHelper.showMessage("Please select a PSK Location!!!",this);
			((TextView) findViewById(R.id.pskAddress)).setText("");
			findViewById(R.id.tableRowResultRow3).setVisibility(View.GONE);
			return;
		}  else
		if (captchaValue.equals("")) {
			editText.setError(Html
					.fromHtml("<font color='red'>Please enter captcha</font>"));
			return;
		}
		// Stored before the network check, so it stays in the map even when no request is sent.
		apptData.put("SELECTED_PSK",selectedPskName);

		try {

			if(!NetworkUtils.isNetworkAvailable(getSystemService(Context.CONNECTIVITY_SERVICE))) {
				AlertHelper.showMessage("CONNECTION UNAVAILABLE !", this);

			} else {
				// Must be set before the task is constructed, because the task copies this field
				// when it is created.
				requestType="normalCall";
				PskRequestTask pskRequestTask= new PskRequestTask();
				final ProgressDialogManager progressDialogManager = ProgressDialogManager.getInstance();
				// The dialog is dismissed in onPostExecute, onPause or onDestroy, whichever comes
				// first.
				progressDialogManager.show(this, "Please wait....", pskRequestTask);
				pskRequestTask.execute(AlertHelper.baseUrl+getString(R.string.mobilePreApptBookActionURL));
			}
		} catch (Exception e) {
			AlertHelper.showMessage("An Error has Occured!! Please try again.",this);
			Intent welcomeIntent = new Intent(SelectPskFromGrid.this,ApplicantHomeActivity.class);
			startActivity(welcomeIntent);

		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			View v = getCurrentFocus();
			if ( v instanceof EditText) {
				Rect outRect = new Rect();
				v.getGlobalVisibleRect(outRect);
				if (!outRect.contains((int)event.getRawX(), (int)event.getRawY())) {
					v.clearFocus();
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
			}
		}
		return super.dispatchTouchEvent( event );
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			final LayoutInflater inflater = getLayoutInflater();
			final ViewGroup contentFrame = (ViewGroup) findViewById(R.id.content_frame);
			inflater.inflate(R.layout.activity_select_psk_from_grid, contentFrame, true);

			final TextView fragmentTitle = (TextView) findViewById(R.id.tv_name);
			fragmentTitle.setText(R.string.schedule_appointment);

			if(!NetworkUtils.isNetworkAvailable(getSystemService(Context.CONNECTIVITY_SERVICE))) {
				AlertHelper.showMessage("CONNECTION UNAVAILABLE !", this);
			} else {
			    // The first captcha is requested only when a network is available; otherwise the
			    // image stays empty until refreshed.
			    fetchCaptcha();
			}

			// A null shared map throws on the next line and ends in the session-timeout path
			// below.
			apptData = AlertHelper.sharedData;
			// A missing or empty quota falls back to "Tatkaal".
			if(StringUtils.isEmpty((String)apptData.get("APPT_QUOTA"))){
				appointmentQuota="Tatkaal";
			}
			else{
				appointmentQuota=(String)apptData.get("APPT_QUOTA");
			}
			((TextView) findViewById(R.id.selectedARN)).setText((String) apptData.get("ARN"));
			final View row3 = findViewById(R.id.tableRowResultRow3);
			row3.setVisibility(View.GONE);

			pskAddresses = (HashMap<Long, String>) getIntent()
					.getSerializableExtra("pfcAddressList");
			HashMap<Long, String> pskNamesMap = (HashMap<Long, String>) getIntent().getSerializableExtra("pfcNamesList");
			String capmLOcationFlag = getIntent().getStringExtra("CAMP_FLAG");

			// "CAMP_FLAG" "Y", in any case, relabels the location and address rows.
			if("Y".equalsIgnoreCase(capmLOcationFlag)){
				 final TextView r2TextArn = (TextView) findViewById(R.id.r2c1);
				 r2TextArn.setText(R.string.psk_camp_location);
				 final TextView r3TextArn = (TextView) findViewById(R.id.r3c1);
				 r3TextArn.setText(R.string.psk_camp_address);
			     }

			pskNameToCode = new HashMap<>();

			if (pskNamesMap != null) {
				             int count = 1;
							 // One slot more than there are names, because slot 0 holds the
							 // placeholder; e.g. two names give an array of length 3. The
							 // remaining order follows HashMap iteration.
							 String[] pskNameArray = new String[pskNamesMap.size()+1];
							 pskNameArray[0]="-- SELECT --";

							// Spinner shows names; the selected name is mapped back to its code
							for (Map.Entry<Long, String> pskMap : pskNamesMap.entrySet()) {
								pskNameToCode.put(pskMap.getValue(), String.valueOf(pskMap.getKey()));
								pskNameArray[count] = pskMap.getValue();
								count++;
					         }
							// Without the "pfcNamesList" extra no spinner adapter is set, so no
							// location can be chosen.
							setupPskSpinner((Spinner) findViewById(R.id.spinnerPskLocation), pskNameArray);

			    }
    
				View refreshTextView = findViewById(R.id.textChangeCaptcha);
				refreshTextView.setOnClickListener(view -> onCaptchaRefreshClick(view));

				Button nextBtn = (Button) findViewById(R.id.next);
				nextBtn.setOnClickListener(view -> onNextClick(view));

		} catch (Exception e) {
			AlertHelper.showMessage("Session timed out. Please login again.",SelectPskFromGrid.this);
			final Intent mainIntent = new Intent(SelectPskFromGrid.this,ExistingUserLogin.class);
			mainIntent.addCategory(Intent.CATEGORY_HOME);
			mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP	| Intent.FLAG_ACTIVITY_CLEAR_TASK);
			SelectPskFromGrid.this.startActivity(mainIntent);

			overridePendingTransition(R.anim.enter_right, R.anim.leave_right);
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Dismissing here keeps the shared progress dialog from outliving this screen.
		ProgressDialogManager progressDialogManager = ProgressDialogManager.getInstance();
		progressDialogManager.dismiss();
	}

	@Override
	public void onPause() {
		super.onPause();
		ProgressDialogManager progressDialogManager = ProgressDialogManager.getInstance();
		progressDialogManager.dismiss();
	}

	/**
	 * Shows no progress dialog. It overwrites requestType, but tasks already running keep their
	 * own copy.
	 */
	public void fetchCaptcha(){
		requestType="captchaCall";
		PskRequestTask pskRequestTask= new PskRequestTask();
		pskRequestTask.execute(AlertHelper.baseUrl+getString(R.string.captchaUrl));
	}

	/**
	 * Takes the "bitmap" entry, which is absent when no stream was opened, and sets it on the
	 * image after removing the view from its parent and adding it back.
	 */
	public void showCaptcha(ResponseMap map){
		ImageView image= (ImageView) findViewById(R.id.CaptchaImageForAppt);
		Bitmap captchaImage= (Bitmap) map.get("bitmap");
		ViewGroup parent = (ViewGroup) image.getParent();
		parent.removeView(image);
		image.setImageBitmap(captchaImage);
		parent.addView(image);
	}




	public void setupPskSpinner(Spinner spin, String[] pskNameSet){
		for(int i=0;i<pskNameSet.length;i++){
			pskAdapter = new ArrayAdapter<>(
					this, R.layout.spinner_item,pskNameSet);
		}
		// Closed and open rows use different item layouts.
		pskAdapter.setDropDownViewResource(R.layout.spinner_list_item);
		spin.setAdapter(pskAdapter);
		spin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView,
									   int position, long id) {
				// Position 0 is the placeholder: it clears the chosen code and hides the address
				// row.
				if(position==0){
					View row3 = findViewById(R.id.tableRowResultRow3);
					row3.setVisibility(View.GONE);
					selectedPskCode = null;
				} else {

					selectedPskName=parentView.getItemAtPosition(position).toString();

					// Maps the shown name back to its code string through pskNameToCode.
					selectedPskCode=pskNameToCode.get(selectedPskName);

					if (pskAddresses != null) {
						View row3 = findViewById(R.id.tableRowResultRow3);
						row3.setVisibility(View.VISIBLE);
						((TextView) findViewById(R.id.pskAddress)).setText(pskAddresses.get(selectedPskCode));
					}

				}

			}


			@Override
			public void onNothingSelected(AdapterView<?> parentView) {

			}

		});
		// The spinner does not restore its own selection, so after recreation it starts at the
		// placeholder, matching the reset fields.
		spin.setSaveEnabled(false);
	}

	public class PskRequestTask extends AsyncTask<String, String, ResponseMap>{
		/**
		 * Captured at construction from the outer field, so a later fetchCaptcha cannot change how
		 * this task's result is handled.
		 */
		private final String requestType = SelectPskFromGrid.this.requestType;

		@Override
		public ResponseMap doInBackground(String... args) {
			ResponseMap map = new ResponseMap();

			try {
				if("captchaCall".equalsIgnoreCase(requestType)) {
					final InputStream captchaInputStream = NetworkUtils.openStream(args[0]);
					if (captchaInputStream != null){
						map.put("bitmap", BitmapFactory.decodeStream(captchaInputStream));
					}
				}else {
					final HashMap<String, String> postParameters = new HashMap<>();
					postParameters.put("test123", captchaValue);
					postParameters.put("pfcLocation", String.valueOf(selectedPskCode));
					postParameters.put("appRefNo",(String) apptData.get("ARN"));
					postParameters.put("appTask",(String) apptData.get("APP_TASK"));
					postParameters.put("appointmentQuota",appointmentQuota);
					postParameters.put("pboId",(String) apptData.get(""));
					postParameters.put("ePayMode",(String) apptData.get("MODE"));
					map = NetworkUtils.postFormForResult(args[0], postParameters);
				}
				return map;
			} catch (Exception e) {
				return map;
			}
		}
		/**
		 * Used for any server error other than the two named ones: closes the dialog, fetches a
		 * new captcha and clears the typed value.
		 */
		private void onCaptchaErrorOk(final DialogInterface dialog, final int id) {
			dialog.dismiss();
			fetchCaptcha();
			EditText editText = (EditText) findViewById(R.id.captchaValueAppt);
			editText.setText("");
		}
		
		@Override
		public void onPostExecute(ResponseMap map) {
			// Dismissed first, so every outcome below runs without the progress dialog.
			ProgressDialogManager progressDialogManager = ProgressDialogManager.getInstance();
			progressDialogManager.dismiss();
			if(map!=null){
			String screeName=(String)map.get("resultString");
			String error=(String)map.get("errorString");
			
			try{
				// An "errorString" is checked before requestType, so any response carrying one
				// takes the error paths, whichever request produced it.
				if(StringUtils.isNotEmpty(error)){
					if(error.equalsIgnoreCase("invalidAccess")){
						AlertHelper.showMessage("Invalid Access",SelectPskFromGrid.this);
						logout();
						}

					 else if ("Captcha Error".equalsIgnoreCase(error)) {
						// A wrong captcha loads a new image, clears the entry and shows the error
						// on the field.
						fetchCaptcha();
						EditText editText = (EditText) findViewById(R.id.captchaValueAppt);
						editText.setError( Html.fromHtml("<font color='red'>Wrong Captcha Value Entered</font>"));
						editText.setText("");

					}else {

							AlertDialog.Builder alertBuilder = new AlertDialog.Builder(SelectPskFromGrid.this);
							alertBuilder.setMessage(error).setCancelable(false).setPositiveButton("OK", (dialog, id) -> onCaptchaErrorOk(dialog, id));
							alertBuilder.show();

					}
				}else {
					// A captcha response is told apart from a booking response only through
					// this task's requestType.
					if ("captchaCall".equals(requestType)) {
						showCaptcha(map);
						
					} else if (screeName.equalsIgnoreCase("payment") || screeName.equalsIgnoreCase("PASS")) {
						// Copies the date and flag fields that PreviewApptDetails reads in
						// onCreate and in its date picker.
						apptData.put("apptDate",map.get("apptDate"));
						apptData.put("cancelApptMsgFlag",map.get("cancelApptMsgFlag"));
						apptData.put("calendarDisplayFlag",map.get("calendarDisplayFlag"));
						apptData.put("minDate",map.get("minDate"));
						apptData.put("maxDate",map.get("maxDate"));
						apptData.put("dates",map.get("dates"));
						apptData.put("unavailDates",map.get("unavailDates"));
						apptData.put("APPT_QUOTA",appointmentQuota);

						Intent welcomeIntent = null;

						// "payment" sends "isPaymentRequired" "true" to PrePaymentActivity; "PASS"
						// sends "false" to PreviewApptDetails, which then shows only the book
						// button.
						if(screeName.equalsIgnoreCase("payment")){
							welcomeIntent = new Intent(SelectPskFromGrid.this, PrePaymentActivity.class);
							AlertHelper.sharedData = apptData;
							welcomeIntent.putExtra("isPaymentRequired", "true");
						}else{
							welcomeIntent = new Intent(SelectPskFromGrid.this,PreviewApptDetails.class);
							AlertHelper.sharedData=apptData;
							welcomeIntent.putExtra("isPaymentRequired", "false");
						}
						startActivity(welcomeIntent);
						
					} else {
						// Any other result shows a generic error and loads a new captcha for
						// another try.
						AlertHelper.showMessage("An Error has Occured!! Please try again.",SelectPskFromGrid.this);
						fetchCaptcha();
					}
				}

			} catch (Exception e) {
				AlertHelper.showMessage("An Error has Occured!! Please try again.",SelectPskFromGrid.this);
		    }

		}
			else { 
				// A null result is treated as a failure, and the user is sent to
				// ApplicantHomeActivity.
				AlertHelper.showMessage("An Error has Occured!! Please try again.",SelectPskFromGrid.this);
				final Intent welcomeIntent = new Intent(SelectPskFromGrid.this,ApplicantHomeActivity.class);
				startActivity(welcomeIntent);
				
			}
			
		}
	}
	
}
