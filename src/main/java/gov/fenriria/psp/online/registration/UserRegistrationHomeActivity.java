/*
 * Runs a registration form: on creation it fetches a configuration (office list, hint questions,
 * base URL, password policy), and once that arrives it chains a request for a captcha image. The
 * user fills in fields that validateForm copies into the public fields, checks, and, if all pass,
 * posts to the server. Every network call goes through RegistrationTask, and the shared action
 * field picks the branch in both its background and UI-thread halves, so action must be set just
 * before execute and left alone until the result is handled. baseUrl is filled only by a
 * successful configuration response, so captcha, availability and registration requests depend on
 * that response coming first.
 */
package gov.fenriria.psp.online.registration;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import gov.fenriria.psp.R;
import gov.fenriria.psp.online.home.HomePage;

import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import unnamed.ProgressDialogManager;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import unnamed.ResponseMap;
import unnamed.AlertHelper;
import unnamed.BaseActivity2;
import unnamed.ResourceHelper;
import unnamed.NetworkUtils;

/**
 * The form fields are public and RegistrationTask reads them through the static accessors near the
 * end, passing this activity explicitly.
 */
public class UserRegistrationHomeActivity extends BaseActivity2 implements DatePickerDialog.OnDateSetListener {
	
	/**
	 * Set by validateForm from the date text; null means the text was empty or did not parse, and
	 * the date-of-birth check reports that.
	 */
	public Date dateOfBirth;
	/**
	 * Created on the first showDatePicker call and reused afterwards.
	 */
	public DatePickerDialog dpFrag;
	/**
	 * Filled by the hint question spinner with the chosen option's value; while still empty,
	 * validateForm asks the user to select a question.
	 */
	public String hintQuestion="";
	/**
	 * validateForm copies these from the EditTexts before checking them. emailLoginSame is
	 * switched between "yes" and "no" by the two radio handlers and starts as "no".
	 */
	public String dob,givenName,surname,email,loginId,password,hintAnswer,confirmPassword,emailLoginSame = "no",captchaValue;
	/**
	 * baseUrl comes from MOBILE_REGISTRATION_URL in the configuration response. action is one of
	 * "first", "captchaCall", "checkAvailability" or "registerUser", and RegistrationTask treats
	 * any other value as a registration.
	 */
	public String baseUrl,action;
	/**
	 * Stays 0 until the office spinner reports a selection; 999 is the value of the "-- SELECT --"
	 * placeholder. isPassportOfficeValid rejects both.
	 */
	public int passportOfficeId = 0;
	public RegistrationTask captchaTask;
	public TextWatcher changeLFieldWatcher;
	/**
	 * Shared by onDateSet and validateForm. validateForm makes it non-lenient, and that setting
	 * then also applies to later onDateSet round trips.
	 */
	public final SimpleDateFormat sdf= new SimpleDateFormat("dd/MM/yyyy",Locale.ENGLISH);
	/**
	 * Null until the configuration response is handled, so the policy dialog has no message before
	 * then.
	 */
	public String passwordPolicyText = null;
	/**
	 * Keys are office id strings and values are display labels; isPassportOfficeValid parses the
	 * keys as ints.
	 */
	public Map<String, String> pboMap = new HashMap<String, String>();

	/**
	 * Keys (the values the spinner stores) and values (the question texts) are what
	 * isValidHintQuestion accepts.
	 */
	public Map<String, String> hintQuesMap = new HashMap<String, String>();
	
    /**
     * Opens the picker at today's date and caps it at today, so the picker cannot return a future
     * date. validateForm still checks for future dates because the result lands in an editable
     * field.
     */
    private void showDatePicker(View sourceCtrl) {
		final Calendar c = Calendar.getInstance();
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH);
		int day = c.get(Calendar.DAY_OF_MONTH);

		// The first call creates the dialog. Later calls re-initialise the same instance with this
		// listener and today's date, so the previous pick is not shown again.
		if(dpFrag == null){						
							
			dpFrag = DatePickerDialog.newInstance(this, year, month, day);
            
		}		
		else
		{	
			dpFrag.initialize(this,year, month, day);		
			
		}
		dpFrag.setMaxDate(Calendar.getInstance());
		dpFrag.show(getSupportFragmentManager(), "Datepickerdialog");			
			
	}

	/**
	 * Sets action before executing so that both halves of the task take the captcha branch. The
	 * URL is built on baseUrl, so it only works after the configuration response has been handled.
	 */
	public void requestCaptcha() {		
		
		if (!NetworkUtils.isNetworkAvailable(this.getSystemService(Context.CONNECTIVITY_SERVICE))) {
			
			AlertHelper.showMessage("CONNECTION UNAVAILABLE !",getApplicationContext());			
			
		} else {
			
			action = "captchaCall";			
			RegistrationTask task = new RegistrationTask();				
			ProgressDialogManager.getInstance().show(this, "Please wait....",
					task);
			task.execute(baseUrl + getString(R.string.captchaUrl));
		}
	}

	@Override
	public void onDateSet(DatePickerDialog dateDialog, int year,int monthOfYear, int dayOfMonth) {
		// monthOfYear is zero-based, hence the +1. Day and month are zero-padded, so year 2000,
		// month 0, day 5 gives "05/01/2000".
		String cDate = String.valueOf(dayOfMonth);
		String cMonth = String.valueOf(monthOfYear + 1);
		String cYear = String.valueOf(year);

		if (cDate.length() == 1) {
			cDate = "0" + cDate;
		}

		if (cMonth.length() == 1) {
			cMonth = "0" + cMonth;
		}
		String s = cDate + "/" + cMonth + "/" + cYear;

		// The parse-and-format round trip writes the text in the formatter's pattern. If parsing
		// throws, the field keeps its previous text.
		try {
			
			((TextView) findViewById(R.id.dpResult)).setText(sdf.format(sdf.parse(s)));
			
		} catch (Exception e) {
		}
	}

	public int getPassportOfficeId() {
		return passportOfficeId;
	}

	public String getCaptchaValue() {
		return captchaValue;
	}
	
	/**
	 * On each touch-down outside the focused text field, focus is cleared and the soft keyboard
	 * hidden. The event is passed on to super in every case, so the touch still reaches its target
	 * view.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
	    if (ev.getAction() == MotionEvent.ACTION_DOWN) {
	        View v = getCurrentFocus();
	        if (v instanceof EditText) {
	            Rect outRect = new Rect();
	            v.getGlobalVisibleRect(outRect);
	            // The raw touch point is compared with the field's visible rectangle; a touch
	            // inside the field leaves focus and keyboard alone.
	            if (!outRect.contains((int)ev.getRawX(), (int)ev.getRawY())) {
	                v.clearFocus();
	                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	            }
	        }
	    }
	    return super.dispatchTouchEvent( ev );
	}	
	
	// OnBackPressed
	@Override
	public void onBackPressed() {
		
		// super is not called, so back does not finish this activity the default way. Instead it
		// starts HomePage as a new task with the right-side transition; the toolbar's up button
		// uses the same path.
		Intent homeIntent=new Intent(this, HomePage.class);
		homeIntent.addCategory(Intent.CATEGORY_HOME);
		homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(homeIntent);
		overridePendingTransition(R.anim.enter_right, R.anim.leave_right);
		
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		// Order matters: the layout must be set before the views are looked up. The configuration
		// task is started before the click listeners are attached, but its result is delivered on
		// the main thread only after onCreate returns, so the listeners are in place by then.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_registration_home);
	
		try {
			ResourceHelper.setResources(this.getResources());
			final Toolbar tBar = (Toolbar) findViewById(R.id.toolbar);
	        tBar.setTitle("");  
	        tBar.setNavigationIcon(R.drawable.ic_home_up);
	        
			setSupportActionBar(tBar);
			try {				
				// "first" makes both halves of the task take the configuration branch.
				action = "first";
				captchaTask = new RegistrationTask();
				ProgressDialogManager.getInstance().show(this,
						"Please wait....", captchaTask);
				// The URL comes from string resources because baseUrl is not known until this
				// response is handled.
				captchaTask.execute(getString(R.string.PSPUrl)
						+ getString(R.string.mobileRegistrationRedirectUrl));

			} catch (Exception ex) {
				AlertHelper.showMessage(
						"An error has occcured. Please try again.",
						this);
				// Starts an activity by the action string "HomePage" rather than by class.
				startActivity(new Intent("HomePage"));
			}
			
			ImageView iv=(ImageView) findViewById(R.id.calender);

			iv.setOnClickListener(view -> {showDatePicker(view);});

			findViewById(R.id.textViewURChangeCaptcha).setOnClickListener(view -> {onChangeCaptchaClick(view);});

			findViewById(R.id.textViewURPwdPolicy).setOnClickListener(view -> {onPasswordPolicyClick(view);});

			findViewById(R.id.buttonSubmit).setOnClickListener(view -> {onSubmitClick(view);});

			findViewById(R.id.buttonClear).setOnClickListener(view -> {onClearClick(view);});

			findViewById(R.id.radioURYes).setOnClickListener(view -> {onEmailSameYesClick(view);});

			findViewById(R.id.radioURNo).setOnClickListener(view -> {onEmailSameNoClick(view);});

			((TextView) findViewById(R.id.checkAvailability)).setOnClickListener(view -> {onCheckAvailabilityClick(view);});
			
		} catch (Exception ex) {
			// Any failure while setting up the toolbar or views shows a message and leaves through
			// the same path as the back button.
			AlertHelper.showMessage("An Error has Occured!! Please try again.", this);
			onBackPressed();			
		}
	}

	@Override
    public void onDestroy() {
    	super.onDestroy();
    	// Any open progress dialog is closed when the activity pauses or is destroyed. A task that
    	// is still running calls dismiss again when it finishes.
    	ProgressDialogManager.getInstance().dismiss();
    }
    
    @Override
    public void onPause() {
    	super.onPause();
    	ProgressDialogManager.getInstance().dismiss();
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	ResourceHelper.setResources(this.getResources());
    }

	// OnOptionsItemSelected
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle presses on the action bar items
		switch (item.getItemId()) {
		
		// The toolbar's home icon behaves exactly like the back button.
		case android.R.id.home:
			onBackPressed();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	/* To validate email id */
	public static boolean isValidEmail(String email) {

		if (email == null) {
			return true;
		} else {
			Pattern pattern = Pattern
					.compile("\\b(^['_A-Za-z0-9-]+(\\.['_A-Za-z0-9-]+)*@"
							+ "([A-Za-z0-9-])+(\\.[A-Za-z0-9-]+)*((\\.[A-Za-z0-9]{2,})"
							+ "|(\\.[A-Za-z0-9]{2,}\\.[A-Za-z0-9]{2,}))$)\\b", Pattern.CASE_INSENSITIVE);
					
			Matcher mtch = pattern.matcher(email.trim());

			if (mtch.matches()) {
				return true;
			}

		}
		return false;
	}

	/**
	 * Null or empty counts as valid, since validateForm checks emptiness itself. Otherwise the
	 * value must start with a letter and may have up to 34 more characters from the listed class,
	 * 35 in all. find with start 0 and end equal to the length amounts to a whole-string match.
	 */
	public boolean isValidLoginId(String value) {

		if ("".equals(value) || value == null) {
			return true;
		} else {
			Pattern pattern  = Pattern.compile("^([A-Za-z]{1}[\\dA-Za-z-._@]{0,34})?$");
			Matcher mtch = pattern.matcher(value);
			if (mtch.find() && mtch.end() == value.length()
					&& mtch.start() == 0) {
				
				return true;
			} else {
				return false;
			}

		}

	}

	/**
	 * Null counts as valid, and the empty string also matches because the group is optional, which
	 * is what lets the surname stay blank. One leading letter may be followed by up to 44 letters,
	 * apostrophes or whitespace: "O'Neil Smith" passes, "3rd" fails.
	 */
	public boolean isValidName(String name) {

		if (name == null) {
			return true;
		} else {
			Pattern pattern = Pattern.compile("^([A-Za-z]{1}[A-Za-z'\\s]{0,44})?$");
			  Matcher mtch = pattern.matcher(name);
			if (mtch.find() && mtch.end() == name.length()
					&& mtch.start() == 0) {
				return true;
			}

		}
		return false;
	}

	/**
	 * Null or empty counts as valid. Otherwise up to 35 characters from whitespace, digits,
	 * letters and - . , ' : / ( ) are allowed: "Blue (dark)" passes, a 36-character answer fails.
	 */
	public boolean isValidHintAnswer(String answer) {
		if (answer == null || "".equals(answer)) {
			return true;
		} else {
			Pattern pattern = Pattern.compile("^[\\s\\dA-Za-z\\-.,':/()]{0,35}$");
			Matcher mtch = pattern.matcher(answer);
			if (mtch.find() && mtch.end() == answer.length()
					&& mtch.start() == 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Null or empty counts as valid. The two lookaheads require a letter and a digit, the negative
	 * lookahead allows only letters, digits and !@#$%^&*(), and the length is 8 to 14. "abc12345"
	 * passes, "abcdefgh" fails for lack of a digit, and "abc 1234" fails because of the space.
	 */
	public boolean isValidPassword(String pwd) {

		// password length is between 8 and 14 characters and
		// includes at least 1 letter and 1 digit
		if (pwd == null || "".equals(pwd)) {
			return true;
		} else {
			Pattern pattern = Pattern
					.compile("^(?=.*[A-Za-z])(?=.*[\\d])(?!.*[^A-Za-z\\d!@#$%^&*()]).{8,14}$");

			Matcher mtch = pattern.matcher(pwd);
			if (mtch.find() && mtch.end() == pwd.length() && mtch.start() == 0) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Any text containing "SELECT" is rejected and an empty string is accepted. Otherwise the text
	 * must pass the character check and equal, ignoring case, one of the keys (which the spinner
	 * stores) or values in hintQuesMap. A null argument throws.
	 */
	public boolean isValidHintQuestion(String hintques){
		
		// The test is case-sensitive, so the spinner placeholder "-- SELECT --" is rejected here.
		if((hintques.contains("SELECT"))){		 
			
			return false;		
			
		}
		else if(!("".equals(hintques))){
			
			// "Colour" is accepted by mapping it to "Favourite Colour" before the lookup.
			if("Colour".equalsIgnoreCase(hintques))
				
				hintques = "Favourite Colour";			
			
			// Text longer than 70 characters, or with characters outside the class, skips the
			// lookup and returns false.
			Pattern pattern = Pattern.compile("^[\\s\\dA-Za-z\\-.,':/()]{0,70}$");
			Matcher mtch = pattern.matcher(hintques);
			if (mtch.find() && mtch.end() == hintques.length() && mtch.start() == 0 && hintQuesMap!=null) {
				/* Check with allowed questions */ 
				List<String> hintQuesArr=new ArrayList<String>();
				
				// Keys and values go into one flat list, so a match on either is accepted; order
				// does not matter because any match returns at once.
				for (String hintQuesKey : hintQuesMap.keySet()) {
					 hintQuesArr.add(hintQuesKey);
					 hintQuesArr.add(hintQuesMap.get(hintQuesKey)); 					 					
				}
								
				int length=hintQuesArr.size();
				if(length>0){
					// Scans from the end of the list. An empty map or no match falls through to
					// false.
					while(length>0){ 
						if(hintques.equalsIgnoreCase(hintQuesArr.get(length-1))){
							return true;
						}
						length--;
					}
				}			
		}
		}
		else{
			return true;
		}
		return false;	
		
	}

	/**
	 * Null counts as valid. Only exactly "yes", "YES", "no", "NO" or the empty string match, so
	 * "Yes" fails; the radio handlers store lowercase values.
	 */
	public boolean isValidYesNo(String yesNo) {

		if (yesNo == null) {
			return true;
		} else {
			Pattern pattern = Pattern
					.compile("^((yes)|(YES)|(no)|(NO))?$");

			Matcher mtch = pattern.matcher(yesNo);
			if (mtch.find() && mtch.end() == yesNo.length()
					&& mtch.start() == 0) {
				return true;
			}

		}
		return false;

	}

	/**
	 * 0 (no selection reported yet) and 999 (the placeholder) are rejected without looking at the
	 * map. Any other id must equal one of pboMap's keys parsed as an int; a key that is not a
	 * number would throw NumberFormatException out of this method.
	 */
	public boolean isPassportOfficeValid(int poid) {

		boolean valid = false;

		if (poid != 0 && 999 != poid) {

			if (pboMap != null) {

				Iterator<Map.Entry<String, String>> entries = pboMap.entrySet()
						.iterator();
				while (entries.hasNext()) {
					Map.Entry<String, String> entry = entries.next();					
					if (poid == Integer.parseInt(entry.getKey().toString())) {
						valid = true;
						break;
					}
				}

			}
		}
		return valid;
	}

	/**
	 * This handler and the ones below it are thin wrappers that onCreate wires to their views.
	 */
	private void onChangeCaptchaClick(View view) {

		requestCaptcha();
	}

	private void onPasswordPolicyClick(View view) {

		showPasswordPolicy();
		
	}

	private void onSubmitClick(View view) {
		
		validateForm();
		
	}
	
	private void onClearClick(View view) {

		clearForm();
		
	}
	
	private void onEmailSameYesClick(View view) {

		linkLoginIdToEmail();
		
	}
	
	private void onEmailSameNoClick(View view) {

		enableLoginIdEntry();
		
	}
	
	/**
	 * Sets action so that the background half posts the login id field. The URL is built on
	 * baseUrl, so this needs the configuration response first.
	 */
	private void onCheckAvailabilityClick(View view) {
		
		try{
			if (!NetworkUtils.isNetworkAvailable(this.getSystemService(Context.CONNECTIVITY_SERVICE))) {				
				
					AlertHelper.showMessage("CONNECTION UNAVAILABLE !",this);			
				
			} else {
				
				action = "checkAvailability";				
				RegistrationTask task = new RegistrationTask();				
				ProgressDialogManager.getInstance().show(this, "Please wait....",
						task);
				task.execute(baseUrl + getString(R.string.checkLoginId));
			}
		}
		catch (Exception ex) {
			AlertHelper.showMessage(
					"An Error has Occured!! Please try again.",
					this);					
		}
	}

	/**
	 * Clears the typed captcha whenever a captcha response arrives, even if no image came with it.
	 * When the "bitmap" entry is null, the old image stays in place.
	 */
	public void showCaptcha(ResponseMap results) {

		((EditText) findViewById(R.id.editTextURCaptchaValue)).setText("");
		ImageView captchaIv = (ImageView) findViewById(R.id.captchaImage);
		Bitmap bitmap = (Bitmap) results.get("bitmap");
		if (bitmap != null) {

			// The view is removed, given the new bitmap and added back to the same parent.
			ViewGroup viewGroup = (ViewGroup) captchaIv.getParent();

			// Remove the Imageview from its parent
			viewGroup.removeView(captchaIv);

			captchaIv.setImageBitmap(bitmap);

			// add the Imageview to the referred position
			viewGroup.addView(captchaIv);

		}
	}

	
	/**
	 * The dialog cannot be cancelled by tapping outside it or by pressing back; only OK closes it.
	 */
	public void showPasswordPolicy() {

		AlertDialog alertDialog = new AlertDialog.Builder(this).create();

		alertDialog.setTitle("Password Policy");

		alertDialog.setMessage(passwordPolicyText);

		alertDialog.setCancelable(false);

	 	alertDialog.setButton(DialogInterface.BUTTON_POSITIVE,"OK", (dialog, which) -> {dismissDialog(dialog, which);});

		alertDialog.show();
		
	}

	/**
	 * Static OK handler shared by dialogs that only need to close.
	 */
	public static void dismissDialog(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
	
	/**
	 * Clears and re-enables the login id field, records "no", and detaches the watcher that copied
	 * the email into the login id.
	 */
	public void enableLoginIdEntry() {

		EditText emailId = (EditText) findViewById(R.id.editTextUREmailId);
		EditText loginIdTxt = (EditText) findViewById(R.id.editTextURLoginId);

		loginIdTxt.setText("");
		loginIdTxt.setEnabled(true);
		setEmailLoginSame("no");

		emailId.removeTextChangedListener(changeLFieldWatcher);

	}

	/**
	 * Copies the current email into the login id, locks that field and records "yes". Each call
	 * makes a new watcher and keeps it in changeLFieldWatcher, which is the one enableLoginIdEntry
	 * later removes.
	 */
	public void linkLoginIdToEmail() {

		// Login Id same as EmailId
		EditText emailId = (EditText) findViewById(R.id.editTextUREmailId);
		EditText loginIdTxt = (EditText) findViewById(R.id.editTextURLoginId);

		loginIdTxt.setText(emailId.getText());
		loginIdTxt.setEnabled(false);
		setEmailLoginSame("yes");

		changeLFieldWatcher = new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {

				// The views are looked up again by id on every change. Each email edit overwrites
				// the whole login id with the email text.
				EditText loginIdTxt = (EditText) findViewById(R.id.editTextURLoginId);
				EditText emailIdTxt = (EditText) findViewById(R.id.editTextUREmailId);
				loginIdTxt.setText(emailIdTxt.getText());
			}
		};
		// Update LoginId field if Email id field is in edit mode. Since they
		// are same.
		emailId.addTextChangedListener(changeLFieldWatcher);

	}

	/**
	 * The adapter shows each OptionItem through its toString, which is its label. For "PO" the
	 * selected value must be a numeric String, since it is cast and parsed to set
	 * passportOfficeId; for "HQ" its toString becomes hintQuestion. Choosing the placeholder at
	 * position 0 stores 999 or "-- SELECT --", and validateForm rejects both.
	 */
	public void populateSpinner(final Spinner spinner,
			List<OptionItem> spnrObjList, final String type) {

		ArrayAdapter<OptionItem> spnrAdapter = new ArrayAdapter<OptionItem>(
				this, R.layout.spinner_item, spnrObjList);

		spnrAdapter.setDropDownViewResource(R.layout.spinner_list_item);
		spinner.setAdapter(spnrAdapter);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long index1) {

				if (type.equalsIgnoreCase("PO")) {
					String idStr = (String) ((OptionItem) parent
							.getItemAtPosition(position)).value;
					setPassportOfficeId(UserRegistrationHomeActivity.this, Integer.parseInt(idStr));
				} else if (type.equalsIgnoreCase("HQ")) {
					Object objValue = ((OptionItem) parent
							.getItemAtPosition(position)).value;
					setHintQuestion(UserRegistrationHomeActivity.this, objValue.toString());

				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
		// The spinner does not save or restore its own selection state.
		spinner.setSaveEnabled(false);
	}
	
	/**
	 * Shows the message in red as the field's error and empties the field, so rejected input is
	 * thrown away. Emptying the email while the login id is linked also empties the login id
	 * through the watcher.
	 */
	public final void showFieldError(EditText editField, String message){		
		  editField.setError(Html.fromHtml("<font color='red'>"+message+"</font>"));
		  editField.setText("");
	}      

	/**
	 * Copies every field, then runs all checks without stopping early, so every error shows at
	 * once. The registration request is sent only when all checks pass, and the result says
	 * whether they did.
	 */
	public boolean validateForm() {

		boolean formValid = true;
		Date currentDate = new Date(new java.util.Date().getTime());		

		this.setGivenName(((EditText) findViewById(R.id.editTextURGivenName))
				.getText().toString());
		this.setSurname(((EditText) findViewById(R.id.editTextURSurName))
				.getText().toString());
		this.setEmail(((EditText) findViewById(R.id.editTextUREmailId))
				.getText().toString());
		this.setLoginId(((EditText) findViewById(R.id.editTextURLoginId))
				.getText().toString());
		this.setPassword(((EditText) findViewById(R.id.editTextURPassword))
				.getText().toString());

		this.setConfirmPassword(((EditText) findViewById(R.id.editTextURConfirmPassword))
				.getText().toString());
		this.setHintAnswer(((EditText) findViewById(R.id.editTextURHintAnswer))
				.getText().toString());
		this.setCaptchaValue(((EditText) findViewById(R.id.editTextURCaptchaValue))
				.getText().toString());	
		
		// The date text is read from the dpResult field that onDateSet writes.
		dob= ((EditText) findViewById(R.id.dpResult))
				.getText().toString();		
		
		
		/* Check Date */	
		try {
			/*
			 * To satisfy the Date check as per the requirement-by making
			 * non-lenient
			 */
			sdf.setLenient(false);
			// If parsing fails, as for an empty field, dateOfBirth is cleared so the check below
			// asks for a date. The non-lenient parse rejects impossible days such as 31/02.
			setDateOfBirth(sdf.parse(dob));
		} catch (ParseException ex) {
			setDateOfBirth(null);
		}

		// The office has no text field, so its error is shown as an alert.
		if (!isPassportOfficeValid(this.getPassportOfficeId())) {
			formValid = false;
			AlertHelper.showMessage("Please select Passport Office ! ", this);
		}

		// The given name is required. The surname below is optional, because isValidName accepts
		// the empty string and its length check applies only to non-empty text.
		if (StringUtils.isEmpty(this.givenName)) {
			/* Field Blank */
			formValid = false;	
						
			showFieldError(((EditText) findViewById(R.id.editTextURGivenName)),"Please enter Given Name");
		} else {
			/* Validate */
			if(!isValidName(this.givenName)){				
				formValid = false;	
							
				showFieldError(((EditText) findViewById(R.id.editTextURGivenName)),"Digits and Special characters are not allowed");			
			}
			/* Allow only 45 characters */
			if (givenName.length() > 45) {
				formValid = false;
								
				showFieldError(((EditText) findViewById(R.id.editTextURGivenName)),"Character count exceeded");
			}
		}
		if (!isValidName(this.surname)) {
			formValid = false;				
			showFieldError(((EditText) findViewById(R.id.editTextURSurName)),"Digits and Special characters are not allowed");
		} else if ((StringUtils.isNotEmpty(this.surname))
				&& surname.length() > 45) {
			/* Allow only 45 characters */
			formValid = false;				
			showFieldError(((EditText) findViewById(R.id.editTextURSurName)),"Character count exceeded");
		}
		else{
			((EditText) findViewById(R.id.editTextURSurName)).setError(null);
		}
		/* Date of Birth validation */
		try {

				// The checks run in order: missing, then after now, then before 01/01/1890.
				// "15/08/1885" fails the last one.
				if(dateOfBirth==null){
					formValid = false;					
					showFieldError(((EditText) findViewById(R.id.dpResult)),"Please enter valid Date of Birth");
				}
			// if entered date is after current system date
			else if (dateOfBirth.after(currentDate)) {					
				formValid = false;
				showFieldError(((EditText) findViewById(R.id.dpResult)),"Future date not allowed");
			} else if (dateOfBirth.before(new SimpleDateFormat("dd/MM/yyyy",Locale.ENGLISH).parse("01/01/1890"))) {
				formValid = false;
				showFieldError(((EditText) findViewById(R.id.dpResult)),"Date should be after 01/01/1890");
			}

		} catch (ParseException ex) {
			ex.toString();
		}

		// Fails silently: no message is shown when the yes/no flag is empty or not recognised.
		if ((StringUtils.isEmpty(emailLoginSame))
				|| !isValidYesNo(emailLoginSame)) {
			formValid = false;
		}
		if (StringUtils.isEmpty(this.email)) {
			/* Empty check */
			formValid = false;
			showFieldError(((EditText) findViewById(R.id.editTextUREmailId)),"Please enter Email Id");
		} else {
			/* Validate email id */
			if (!isValidEmail(this.email)) {
				formValid = false;
				showFieldError(((EditText) findViewById(R.id.editTextUREmailId)),"Please enter valid Email Id");
			}

			/* Allow only 35 characters */
			if (email.length() > 35) {
				formValid = false;
				showFieldError(((EditText) findViewById(R.id.editTextUREmailId)),"Character count exceeded");
			}
			/*
			 * If User tries to type email id diff from login Id[When, Login
			 * id same as email id]
			 */
			if ((StringUtils.isNotEmpty(this.emailLoginSame))
					&& !this.isEmailLoginSame()) {
				formValid = false;
				showFieldError(((EditText) findViewById(R.id.editTextUREmailId)),"Email Id and Login Id are not same");
			}
		}
		if (StringUtils.isEmpty(this.loginId)) {
			/* Empty check */
			formValid = false;
			showFieldError(((EditText) findViewById(R.id.editTextURLoginId)),"Please enter Login Id");
		} else {
			/* Validate login id */
			if (!isValidLoginId(this.loginId)) {
				formValid = false;
				showFieldError(((EditText) findViewById(R.id.editTextURLoginId)),"Login Id must start with an alphabet and can have A-Z," +
						"a-z,0-9 and (-._@)");
			}

			if (StringUtils.isNotEmpty(emailLoginSame)) {
				/*
				 * If User tries to type login id diff from email id[When,
				 * Login id same as email id]
				 */
				if (StringUtils.isNotEmpty(email)
						&& !this.isLoginIdSameAsEmail()) {
					formValid = false;
					showFieldError(((EditText) findViewById(R.id.editTextURLoginId)),"Email Id and Login Id are not same");
				}
			}					
		}
		if (StringUtils.isEmpty(this.password)) {
			/* Empty check */
			formValid = false;
			showFieldError(((EditText) findViewById(R.id.editTextURPassword)),"Please enter Password");
		} else if (!isValidPassword(this.password)) {
			formValid = false;				
			showFieldError(((EditText) findViewById(R.id.editTextURPassword)),"Invalid Password. Refer to Password Policy");
		}

		if (StringUtils.isEmpty(this.confirmPassword)) {
			formValid = false;
			showFieldError(((EditText) findViewById(R.id.editTextURConfirmPassword)),"Please enter Confirm Password");
		} else {
			if (!isValidPassword(this.confirmPassword)) {
				formValid = false;
				showFieldError(((EditText) findViewById(R.id.editTextURConfirmPassword)),"Invalid Password. Refer to Password Policy");
			}
			if ((StringUtils.isNotEmpty(password))
					&& !(confirmPassword
							.equals(password))) {
				formValid = false;				
				showFieldError(((EditText) findViewById(R.id.editTextURConfirmPassword)),"Passwords do not match");
			}
		}

		// The password may not equal the login id ignoring case: "abc12345" with "ABC12345" is
		// rejected.
		if ((StringUtils.isNotEmpty(loginId))
				&& (StringUtils.isNotEmpty(password))
				&& loginId
						.equalsIgnoreCase(password)) {
			formValid = false;				
			showFieldError(((EditText) findViewById(R.id.editTextURPassword)),"Password and Login Id cannot be same");
		}

		// The placeholder value stored by the spinner counts as no selection.
		if ((StringUtils.isEmpty(this.hintQuestion))
				|| "-- SELECT --".equals(this.hintQuestion)) {
			formValid = false;
			AlertHelper.showMessage("Please select Hint Question ! ", this);
		} else if (!isValidHintQuestion(this.hintQuestion)) {
			formValid = false;
			AlertHelper.showMessage("Please select a valid Hint Question ! ", this);
		}

		if (StringUtils.isEmpty(this.hintAnswer)) {
			formValid = false;
			showFieldError(((EditText) findViewById(R.id.editTextURHintAnswer)),"Please enter Hint Answer");
		} else if (!isValidHintAnswer(this.hintAnswer)) {
			formValid = false;
			showFieldError(((EditText) findViewById(R.id.editTextURHintAnswer)),"Only (a-z),(A-Z),(0-9) and (-._,:/()&) are allowed");
		}
		/* Restrict Answers upto 35 Characters */
		if (hintAnswer.length() > 35) {
			formValid = false;				
			showFieldError(((EditText) findViewById(R.id.editTextURHintAnswer)),"Character count exceeded");
		}
		if (StringUtils.isEmpty(this.captchaValue)) {
			formValid = false;				
			showFieldError(((EditText) findViewById(R.id.editTextURCaptchaValue)),"Please enter the characters displayed");
		}
		// Submission happens only here and reuses the action mechanism with "registerUser".
		if (formValid) {				
			try {
				if (!NetworkUtils.isNetworkAvailable(this.getSystemService(Context.CONNECTIVITY_SERVICE))) {
					AlertHelper.showMessage("CONNECTION UNAVAILABLE !",this);						
				} else {						
					action = "registerUser";
					RegistrationTask task = new RegistrationTask();
					ProgressDialogManager.getInstance().show(this,"Please wait....",task);
					task.execute(baseUrl+ getString(R.string.registrationUrl));
				}
			}
			catch(Exception ex){
				AlertHelper.showMessage("An Error has Occured!! Please try again.",this);
				// If starting the request throws, a fresh instance of this activity is started.
				this.startActivity(new Intent(this,UserRegistrationHomeActivity.class));
			}

		}

		return formValid;
	}
	
	/**
	 * True unless linking is "yes" and the email and login id differ ignoring case; with "no" it
	 * is always true.
	 */
	public boolean isLoginIdSameAsEmail(){
		
		boolean val=true;
		
		if("yes".equalsIgnoreCase(emailLoginSame)) {
			
			if (!email.equalsIgnoreCase(loginId)) {
				val=false;
			}
		}
		return val;
	}
	
	/**
	 * False only when linking is "yes" and the email is empty.
	 */
	public boolean isEmailLoginSame(){
		
		boolean val=true;
		
		if(  !"".equalsIgnoreCase(emailLoginSame)  &&
			"".equalsIgnoreCase(email) && "yes".equalsIgnoreCase(emailLoginSame)
				) {
			
				val=false;
			
			}
		return val;
	}
	
	/**
	 * Empties the fields, resets both spinners to their placeholders and removes every error.
	 * emailLoginSame and any email watcher are left as they are, so with linking on, emptying the
	 * email also empties the login id.
	 */
	public void clearForm() {
		
		((EditText) findViewById(R.id.editTextURGivenName)).setText("");
		((EditText) findViewById(R.id.editTextURSurName)).setText("");
		((EditText) findViewById(R.id.dpResult)).setText("");
		((EditText) findViewById(R.id.editTextUREmailId)).setText("");
		findViewById(R.id.radioURNo).setSelected(true);
		((EditText) findViewById(R.id.editTextURLoginId)).setText("");		
		((EditText) findViewById(R.id.editTextURPassword)).setText("");
		((EditText) findViewById(R.id.editTextURConfirmPassword)).setText("");
		((EditText) findViewById(R.id.editTextURHintAnswer)).setText("");
		((EditText) findViewById(R.id.editTextURCaptchaValue)).setText("");
		((Spinner) findViewById(R.id.ListURPassportOffice)).setSelection(0);
		((Spinner) findViewById(R.id.ListURHintQuestion)).setSelection(0);
		
		((EditText) findViewById(R.id.editTextURGivenName)).setError(null);
		((EditText) findViewById(R.id.editTextURSurName)).setError(null);
		((EditText) findViewById(R.id.dpResult)).setError(null);
		((EditText) findViewById(R.id.editTextUREmailId)).setError(null);
		((EditText) findViewById(R.id.editTextURLoginId)).setError(null);		
		((EditText) findViewById(R.id.editTextURPassword)).setError(null);
		((EditText) findViewById(R.id.editTextURConfirmPassword)).setError(null);
		((EditText) findViewById(R.id.editTextURHintAnswer)).setError(null);
		((EditText) findViewById(R.id.editTextURCaptchaValue)).setError(null);
		
	}
	
	public void setGivenName(String givenName) {		
		this.givenName = givenName;
	}
	
	public void setSurname(String surname) {
		this.surname = surname;
	}
	
	public void setEmail(String email) {
		this.email = email;
	}
	
	public void setLoginId(String loginId) {
		this.loginId = loginId;
	}
	
	public void setPassword(String password) {
		this.password = password;
	}
	
	public void setConfirmPassword(String confirmPassword) {
		this.confirmPassword = confirmPassword;
	}
	
	public void setHintAnswer(String hintAnswer) {
		this.hintAnswer = hintAnswer;
	}
	
	public void setEmailLoginSame(String emailLoginSame) {
		this.emailLoginSame = emailLoginSame;
	}
	
	public void setCaptchaValue(String captchaValue) {
		this.captchaValue = captchaValue;
	}
	
	public void setDateOfBirth(Date dob) {
		this.dateOfBirth = dob;
	}
	
	/**
	 * These static accessors take the activity as an argument. The setters for office id, hint
	 * question and action return the value they assign; the spinner listener calls the first two.
	 */
	public static String getGivenName(UserRegistrationHomeActivity userRegHomeAct) {
		return userRegHomeAct.givenName;
	}

	public static String getSurname(UserRegistrationHomeActivity userRegHomeAct) {
		return userRegHomeAct.surname;
	}

	public static String getEmail(UserRegistrationHomeActivity userRegHomeAct) {
		return userRegHomeAct.email;
	}

	public static String getLoginId(UserRegistrationHomeActivity userRegHomeAct) {
		return userRegHomeAct.loginId;
	}

	public static String getPassword(UserRegistrationHomeActivity userRegHomeAct) {
		return userRegHomeAct.password;
	}

	public static String getHintAnswer(UserRegistrationHomeActivity userRegHomeAct) {
		return userRegHomeAct.hintAnswer;
	}

	public static int setPassportOfficeId(UserRegistrationHomeActivity userRegHomeAct,int passportOfficeId) {
		return userRegHomeAct.passportOfficeId = passportOfficeId;
	}

	public static String getDob(UserRegistrationHomeActivity userRegHomeAct) {
		return userRegHomeAct.dob;
	}

	public static String getHintQuestion(UserRegistrationHomeActivity userRegHomeAct) {
		return userRegHomeAct.hintQuestion;
	}

	public static String setHintQuestion(UserRegistrationHomeActivity userRegHomeAct,String hintQuestion) {
		return userRegHomeAct.hintQuestion = hintQuestion;
	}

	public static String getEmailLoginSame(UserRegistrationHomeActivity userRegHomeAct) {
		return userRegHomeAct.emailLoginSame;
	}

	public static String getAction(UserRegistrationHomeActivity userRegHomeAct) {
		return userRegHomeAct.action;
	}

	public static String setAction(UserRegistrationHomeActivity userRegHomeAct, String action) {
		return userRegHomeAct.action =  action;
	}

	/*
	 * 
	 * Method to handle Request Asynchronously
	 */

	public class RegistrationTask extends AsyncTask<String, String, ResponseMap> {
		/**
		 * Reads action when it runs and picks a branch from it; params[0] is always the full URL.
		 * Any exception is swallowed, so the configuration, availability and registration branches
		 * then return null, and onPostExecute does nothing unless NetworkUtils.errorMessage is
		 * set.
		 */
		@Override
		public ResponseMap doInBackground(String... params) {

			ResponseMap respMap;
			HashMap<String, String> paramMap;

			ResponseMap responseMap = null;
			
			try {
				// The configuration response is returned as-is.
				if ("first".equals(getAction(UserRegistrationHomeActivity.this))) {
						respMap = NetworkUtils.postFormForResult(params[0], null);
					
						return respMap;
				}else if("captchaCall".equals(getAction(UserRegistrationHomeActivity.this))) {

					/* For captcha refresh */
						
					InputStream imageStream = NetworkUtils.openStream(params[0]);
					respMap = new ResponseMap();
					Bitmap bitmap;
					try {
						if (imageStream != null) {
							bitmap = BitmapFactory.decodeStream(imageStream);
							imageStream.close();
						} else {
							bitmap = null;
						}
						respMap.put("bitmap", bitmap);
					} catch (Exception ignored) {
					}
					
					return respMap;
					
				}
				else if("checkAvailability".equals(getAction(UserRegistrationHomeActivity.this))) {
					
					 paramMap = new HashMap<String, String>();
					 // The login id is taken straight from its field rather than from the loginId
					 // copy, so availability can be checked before any submit.
					 paramMap.put("loginId",((EditText) findViewById(R.id.editTextURLoginId)).getText().toString());					
					 responseMap = NetworkUtils.postFormForResult(params[0], paramMap);
					
					
				}
				else {

					/*
					 * for register user Form: Post Request
					 */
					paramMap = new HashMap<String, String>();
					paramMap.put("dcdrLocation", String.valueOf(getPassportOfficeId()));	
					paramMap.put("givenName", getGivenName(UserRegistrationHomeActivity.this));
					paramMap.put("surname", getSurname(UserRegistrationHomeActivity.this));
					paramMap.put("email", getEmail(UserRegistrationHomeActivity.this));
					paramMap.put("loginId", AlertHelper.encode(getLoginId(UserRegistrationHomeActivity.this)));
					paramMap.put("pwd", AlertHelper.encode(getPassword(UserRegistrationHomeActivity.this)));
					
					paramMap.put("confirmPwd", AlertHelper.encode(getPassword(UserRegistrationHomeActivity.this)));
					paramMap.put("emailloginSame",
							getEmailLoginSame(UserRegistrationHomeActivity.this));
					paramMap.put("hintQues", getHintQuestion(UserRegistrationHomeActivity.this));
					paramMap.put("hintAns", AlertHelper.encode(getHintAnswer(UserRegistrationHomeActivity.this)));
					paramMap.put("test123", getCaptchaValue());
					paramMap.put("dob", getDob(UserRegistrationHomeActivity.this));					

				
					
					responseMap = NetworkUtils.postFormForResult(params[0], paramMap);
				
				}
			} catch (Exception ignored) {
			}
			
			return responseMap;
		}

		@Override
		public void onPostExecute(ResponseMap results) {
			// The progress dialog is closed first. A non-empty NetworkUtils.errorMessage takes
			// precedence over any result, and the rest of the handling is skipped.
			ProgressDialogManager.getInstance().dismiss();

			if (StringUtils.isNotEmpty(NetworkUtils.errorMessage)) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						UserRegistrationHomeActivity.this);
				builder.setMessage(NetworkUtils.errorMessage)
						.setTitle("Error")
						.setIcon(R.drawable.error)
						.setPositiveButton("Cancel",
								(dialog, which) -> {dismissCancelError(dialog, which);});

				builder.show();
			} else if(results != null){
				try {

					// An errorString in the configuration response sends the user home. Otherwise
					// the office list, base URL, policy text and hint questions are stored, and
					// both spinners are filled.
					if ("first".equals(getAction(UserRegistrationHomeActivity.this))) {
						String errStr;
						
							errStr = (String) results.get("errorString");
						
						
						if (StringUtils.isNotEmpty(errStr)) {
							AlertHelper.showMessage(errStr, UserRegistrationHomeActivity.this);
							startActivity(new Intent("HomePage"));
						} else {
							// Each entry becomes an OptionItem whose label is the map value and
							// whose value is the key. Sorting by label comes before the
							// placeholder is inserted at index 0, so "-- SELECT --" with value 999
							// stays first.
							pboMap = (Map<String, String>) results
									.get("PBO_LIST");							
							baseUrl = (String) results.get("MOBILE_REGISTRATION_URL");
							passwordPolicyText = (String) results.get("PASSWORD_POLICY_TEXT");
							List<OptionItem> spnrObjList = new ArrayList<OptionItem>();
							for (String key : pboMap.keySet()) {
								spnrObjList.add(new OptionItem(pboMap.get(key),key));
							}
							Collections.sort(spnrObjList, (lhs,rhs) -> {return compareByLabel(lhs,rhs);});
														
							spnrObjList.add(0,new OptionItem("-- SELECT --","999"));
							
							populateSpinner(
									((Spinner) findViewById(R.id.ListURPassportOffice)),
									spnrObjList, "PO");

							// Hint questions keep the map's iteration order and are not sorted;
							// their placeholder uses "-- SELECT --" as both label and value.
							hintQuesMap = (Map<String, String>) results.get("HINT_QUESTIONS");

							List<OptionItem> hintqList = new ArrayList<OptionItem>();
							for (String key : hintQuesMap.keySet()) {
								hintqList.add(new OptionItem(hintQuesMap.get(key),key));
							}							
							hintqList.add(0,new OptionItem("-- SELECT --","-- SELECT --"));
							populateSpinner(((Spinner) findViewById(R.id.ListURHintQuestion)),
									hintqList, "HQ");
							
							if (!NetworkUtils.isNetworkAvailable(UserRegistrationHomeActivity.this
									.getSystemService(Context.CONNECTIVITY_SERVICE))) {										
								
									AlertHelper.showMessage("CONNECTION UNAVAILABLE !",getApplicationContext());			
								
							} else {
								
								// The captcha request is chained from here, so action and
								// captchaTask are replaced only after the configuration has been
								// handled and baseUrl set.
								action = "captchaCall";			
								captchaTask = new RegistrationTask();				
								ProgressDialogManager.getInstance().show(UserRegistrationHomeActivity.this, "Please wait....",captchaTask);
								captchaTask.execute(baseUrl + getString(R.string.captchaUrl));
							}						
							
						}

					}
					/* if there is url call for captchaCall refresh */
					else if ("captchaCall".equals(getAction(UserRegistrationHomeActivity.this))) {
						showCaptcha(results);

					}
					/* if there is url call for check availability of login */
					else if("checkAvailability".equals(getAction(UserRegistrationHomeActivity.this)))
					{						
						
						// Only "PASS" and "FAIL" show a dialog; any other code shows nothing.
						String responseCode = (String) results.get("responseString");
						
						if ("PASS".equals(responseCode)) {						
							   String messageString = (String)  results.get("loginAvalabiltySuccess");							  
							   AlertDialog alertDialog = new AlertDialog.Builder(UserRegistrationHomeActivity.this).create();							   
							   alertDialog.setMessage(messageString);					    
							   alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK",(dialog, which) -> {dialog.dismiss();});
							   alertDialog.show();
							  
						}
                       else if ("FAIL".equals(responseCode)) {	                    	 
                    	   
                    	   String messageString = (String)  results.get("loginAvalabiltyMessage");		                    	   
                    	   AlertDialog alertDialog = new AlertDialog.Builder(UserRegistrationHomeActivity.this).create();                    	   
                    	   alertDialog.setMessage(messageString);                       
                    	   alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK",(dialog, which) -> {dialog.dismiss();});
                       	   alertDialog.show();	                        
                        }		
						
					}	
					/* Response received from server For Register Form submit */					
					 else {
						 // On "FAIL", an errorString is shown in a dialog that cannot be
						 // cancelled, and its OK button fetches a new captcha. Without an
						 // errorString, a generic message is shown and a new captcha is requested
						 // at once. On "PASS", messageString is passed to the result screen under
						 // "registrationSuccess".
						 String errorString = (String) results.get("errorString");
						 String rs = (String) results.get("responseString");
						 String ms = (String) results.get("messageString");
						if ("FAIL".equals(rs)) {

							if (StringUtils.isNotEmpty(errorString)) {

								AlertDialog.Builder builder = new AlertDialog.Builder(
										UserRegistrationHomeActivity.this);
								builder.setMessage(errorString)
										.setTitle("Error")
										.setCancelable(false)
										.setIcon(R.drawable.error)
										.setPositiveButton("OK",
												(dialog, which) -> {onErrorRetry(dialog, which);});
								builder.show();

							} else {

								AlertHelper.showMessage(
										"An Error has Occured!! Please try again.",
										UserRegistrationHomeActivity.this);
								requestCaptcha();

							}

						} else if ("PASS".equals(rs)) {
							Intent intent = new Intent(
									UserRegistrationHomeActivity.this,
									UserRegistrationResultActivity.class);
							intent.putExtra(
									"registrationSuccess", ms);
							startActivity(intent);
							overridePendingTransition(
									R.anim.enter_left,
									R.anim.leave_left);

						}

					}

				} catch (Exception ex) {
					// Also catches failed casts of entries in the response map.
					AlertHelper.showMessage("An Error has Occured!! Please try again.",
							UserRegistrationHomeActivity.this);					
				}

			}
		}
		
		/**
		 * OK handler for the network error dialog.
		 */
		public static void dismissCancelError(DialogInterface dialog, int which){
			dialog.dismiss();		
		}
		
		/* Used to sort labels alphabetically */
		public static int compareByLabel(OptionItem a, OptionItem b) {
			if(null != a.getLabel() && null != b.getLabel()){
				return a.getLabel().compareTo(b.getLabel());
			}
			else{
				return b.getLabel().compareTo(a.getLabel());
			}
		}

		/**
		 * Closes the error dialog, then fetches a new captcha through requestCaptcha, which sets
		 * action itself.
		 */
		private void onErrorRetry(DialogInterface dialog, int which) {	
					
			dialog.dismiss();
			requestCaptcha();			
		}
		

	}

	/**
	 * One spinner entry. label is what the adapter displays through toString, and value is what
	 * the selection listener stores; the office spinner needs value to be a numeric String.
	 */
	public static class OptionItem {

		public String label;
		public Object value;

		public OptionItem(String label, Object value) {
			this.label = label;
			this.value = value;
		}

		public String getLabel() {
			return label;
		}

		@Override
		public String toString() {
			return label;
		}
	}
}
