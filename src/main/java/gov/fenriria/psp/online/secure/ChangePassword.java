/*
 * Lets a logged-in user change their password. Submit copies the three fields into the activity,
 * then submitPasswordChange checks in order that none is empty, that old and new pass
 * isValidPassword, that they differ and that the confirmation matches; the first failure shows its
 * message and stops. Only then does ChangePasswordTask post the three encoded passwords and return
 * the response map. onPostExecute checks the shared NetworkUtils.errorMessage first, then
 * resultString. The submit button stays disabled from the click until one of these paths enables
 * it again.
 */
package gov.fenriria.psp.online.secure;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import gov.fenriria.psp.R;
import gov.fenriria.psp.online.login.ExistingUserLogin;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unnamed.AlertHelper;
import unnamed.BaseActivity;
import unnamed.NetworkUtils;
import unnamed.ProgressDialogManager;
import unnamed.ResponseMap;
import org.apache.commons.lang3.StringUtils;

public class ChangePassword extends BaseActivity {


	/**
	 * Plain-text copies of the three inputs taken at submit time; the validators and the
	 * background task read these fields, not the EditTexts.
	 */
	public String oldPassword;
	public String newPassword;
	public String confirmPassword;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{



		super.onCreate(savedInstanceState);   

		try {

			ViewGroup contentFrame =  findViewById(R.id.content_frame);
			getLayoutInflater().inflate(R.layout.activity_change_password, contentFrame, true);

			TextView textView =  findViewById(R.id.tv_name);

			textView.setText(R.string.change_password);

			EditText hiddenText = (EditText)findViewById(R.id.editTextURLoginId);
			hiddenText.setText(AlertHelper.loginId);

			// POSTs the form data if all fields are valid
			findViewById(R.id.buttonSubmit)
					.setOnClickListener(
							this::submitForm);
			
			findViewById(R.id.buttonClear)
					.setOnClickListener(
							this::onClearClicked);

		}catch(Exception e)
		{

			// Any failure while building the screen is treated as an expired session; the flags
			// clear the task so login starts fresh.
			AlertHelper.showMessage("Session timed out. Please login again.", ChangePassword.this);                 	  
			Intent intent = new Intent(ChangePassword.this, ExistingUserLogin.class);
			intent.addCategory(Intent.CATEGORY_HOME);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |Intent.FLAG_ACTIVITY_CLEAR_TASK |Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			overridePendingTransition(R.anim.enter_right,R.anim.leave_right);
		}
		
		
		

	}
	
	private void submitForm(View view) {
		// Submit stays disabled while a request is pending. Each validation failure path, the
		// offline path and the finished request turn it back on.
		findViewById(R.id.buttonSubmit).setEnabled(false);
		// The fields are read before validation, so every check sees exactly what was typed at
		// this click.
		oldPassword = ((EditText)findViewById(R.id.editTextURPassword)).getText().toString();
	
		newPassword = ((EditText)findViewById(R.id.editTextURNewPassword)).getText().toString();
		confirmPassword = ((EditText)findViewById(R.id.editTextURConfirmPassword)).getText().toString();
		submitPasswordChange();
	}
	
	private void onClearClicked(View view) {
		clearFields();
	}
	
	
	/**
	 * Starts the task only if every check passes; each failing check has already re-enabled
	 * submit, and the offline branch does so itself.
	 */
	public void submitPasswordChange() {
		try {



			if(checkNotEmpty()) {
				if(validatePasswords()) {
					if (NetworkUtils.isNetworkAvailable(getSystemService(Context.CONNECTIVITY_SERVICE))) {
						ChangePasswordTask changePasswordTask = new ChangePasswordTask();
						ProgressDialogManager.getInstance().show(this, "Please Wait....", changePasswordTask);
						changePasswordTask.execute(AlertHelper.baseUrl + getString(R.string.changePasswordUrl));
					} else {
						AlertHelper.showMessage("CONNECTION UNAVAILABLE !", this);
						findViewById(R.id.buttonSubmit).setEnabled(true);
					}
				}
			}

		}catch(Exception e)
		{
			e.printStackTrace();

		}
	}
	
	public class ChangePasswordTask extends AsyncTask<String, String, HashMap<String, Object>>
	{
		public HashMap<String, Object> doInBackground(String... params)
		{
			// The response is wrapped under the key "source" so a null response still reaches
			// onPostExecute inside a non-null map.
			HashMap<String, Object> usersMap = new HashMap<>();
			ResponseMap source = null;
			try
			{

				HashMap<String, String> requestParams = new HashMap<>();
				// Passwords are encoded with AlertHelper.encode before they leave the device.
				// Plain text is kept only in the activity fields.
				requestParams.put("pwd", AlertHelper.encode(oldPassword));
				requestParams.put("newPwd", AlertHelper.encode(newPassword));
				requestParams.put("confirmNewPwd", AlertHelper.encode(confirmPassword));
				source = NetworkUtils.postFormForResult(params[0], requestParams);
				// Throws when the post returned null; the empty catch then leaves source null in
				// the map.
				source.toJsonString();

			}
			catch (Exception e)
			{
			}
			usersMap.put("source", source);
			return usersMap;
		}
		
		public void onPostExecute(HashMap<String, Object> result)
		{
			ProgressDialogManager.getInstance().dismiss();
			// Re-enabled here so the user can submit again after any outcome.
			findViewById(R.id.buttonSubmit).setEnabled(true);
			ResponseMap responseMapRes = (ResponseMap) result.get("source");
			String errorString = responseMapRes != null ? (String) responseMapRes.get("errorString") : null;

			// NetworkUtils.errorMessage is static shared state and is checked before the response;
			// when it is non-empty, invalidAccess opens login and anything else is shown in a
			// dialog.
			if(StringUtils.isNotEmpty(NetworkUtils.errorMessage))
			{
				if("invalidAccess".equals(errorString)){
					Intent intentback = new Intent(ChangePassword.this, ExistingUserLogin.class);
					startActivity(intentback);
				}else {
					AlertDialog.Builder builder = new AlertDialog.Builder(ChangePassword.this);
					builder.setMessage(NetworkUtils.errorMessage).setTitle("Error").setIcon(R.drawable.error).setPositiveButton("Cancel", ChangePasswordTask::dismissDialog);
					builder.show();
				}
			}else
			{
				try {

					// If source is null and errorMessage is empty, this get throws and the empty
					// catch leaves the screen unchanged apart from the re-enabled button; a
					// resultString other than PASS or FAIL also shows nothing.
					String resultString = (String)responseMapRes.get("resultString");

                    if ("PASS".equals(resultString)) {
						String messageString = (String) responseMapRes.get("messageString");

						AlertDialog.Builder builder = new AlertDialog.Builder(ChangePassword.this);

						// The success dialog cannot be cancelled, so the user leaves it only
						// through OK, which opens ApplicantHomeActivity.
						builder.setMessage(messageString).setTitle("Success!!").setCancelable(false).setPositiveButton("OK", (dialog, which) -> goToHome(dialog, which));
						builder.show();
					}else if ("FAIL".equals(resultString)) {
						AlertDialog.Builder builder = new AlertDialog.Builder(ChangePassword.this);
						// A FAIL response shows the server's errorString, which may be null, in a
						// dialog that only closes.
						builder.setMessage(errorString).setTitle("Error").setIcon(R.drawable.error).setPositiveButton("Cancel", ChangePasswordTask::dismissFailDialog);
						builder.show();
					}



				}catch(Exception ex)
				{
				}
			}
		}

		/**
		 * Both dismiss helpers just close the dialog, leaving the user on the form with its
		 * current values.
		 */
		public static void dismissFailDialog(DialogInterface dialog, int which) {
			dialog.dismiss();
		}

		public static void dismissDialog(DialogInterface dialog, int which) {
			dialog.dismiss();
		}

		private void goToHome(DialogInterface dialog, int which) {
			dialog.dismiss();
			Intent intent = new Intent(ChangePassword.this, ApplicantHomeActivity.class);
			startActivity(intent);
		}
	}
	
	/**
	 * Every failure is reported on the confirm field, which showError also clears, and re-enables
	 * submit. Old and new must each pass isValidPassword before the difference and match checks,
	 * so a badly formed old password gets the format message.
	 */
	public boolean validatePasswords() {
		if(!isValidPassword(oldPassword)) {

			showError((EditText)findViewById(R.id.editTextURConfirmPassword), "Password must have at least one digit (0-9) and one lowercase (a-z) or uppercase character (A-Z). It can contain minimum 8 characters and maximum 14 characters.");
			findViewById(R.id.buttonSubmit).setEnabled(true);
			return false;
		}
		if(!isValidPassword(newPassword)) {

			showError((EditText)findViewById(R.id.editTextURConfirmPassword), "Password must have at least one digit (0-9) and one lowercase (a-z) or uppercase character (A-Z). It can contain minimum 8 characters and maximum 14 characters.");
			findViewById(R.id.buttonSubmit).setEnabled(true);
			return false;
		}
		if(!passwordsDiffer(oldPassword, newPassword)) {

			showError((EditText)findViewById(R.id.editTextURConfirmPassword), "Old and new password cannot be same. Please re-enter.");
			findViewById(R.id.buttonSubmit).setEnabled(true);
			return false;
		}
		else if(!passwordsMatch(confirmPassword, newPassword)) {

			showError((EditText)findViewById(R.id.editTextURConfirmPassword),"Password and Confirm Password do not match.");
			findViewById(R.id.buttonSubmit).setEnabled(true);
			return false;
		}
		else {
			return true;
		}
	}
	
	/**
	 * Case-sensitive: "Abc12345" and "abc12345" count as different, so this returns true for them.
	 */
	public boolean passwordsDiffer(String oldPassword2, String newPassword2) {

		return !newPassword2.equals(oldPassword2);
	}
	
	 /**
	  * Requires at least one letter and one digit, allows only letters, digits and !@#$%^&*(), and
	  * needs 8 to 14 characters. For example "abc12345" passes, "abcdefgh" fails with no digit,
	  * "abc 1234" fails on the space, and any 15-character string fails on length. The input must
	  * be non-null, which checkNotEmpty ensures before this runs.
	  */
	 public boolean isValidPassword(String password) {
		    Pattern pattern;
		    Matcher matcher;
		 
		    final String PASSWORD_PATTERN =
		        "^(?=.*[A-Za-z])(?=.*[\\d])(?!.*[^A-Za-z\\d!@#$%^&*()]).{8,14}$";
		 
		    pattern = Pattern.compile(PASSWORD_PATTERN);
		    matcher = pattern.matcher(password);
		 
		    // The start and end checks require the match to cover the whole string.
		    return matcher.find() && matcher.end() == password.length() && matcher.start() == 0;
		 
		}
	 
	 public void clearFields() {
		 
		 ((EditText)findViewById(R.id.editTextURPassword)).setText("");
		 ((EditText)findViewById(R.id.editTextURNewPassword)).setText("");
		 ((EditText)findViewById(R.id.editTextURConfirmPassword)).setText("");
		
	 }
	 
	 /**
	  * Exact, case-sensitive match between the confirmation and the new password.
	  */
	 public boolean passwordsMatch(String confirmPassword2, String newPassword2) {

		 return confirmPassword2.equals(newPassword2);
	 }
	    
	 /**
	  * Checks old, new and confirm in that order and reports only the first empty one; a value
	  * made of spaces counts as non-empty here and is rejected later by isValidPassword because
	  * spaces are not allowed.
	  */
	 public boolean checkNotEmpty() {
			if(StringUtils.isEmpty(oldPassword)){

				showError((EditText)findViewById(R.id.editTextURConfirmPassword), "Please enter Password.");
				findViewById(R.id.buttonSubmit).setEnabled(true);
				return false;
			}
			else if(StringUtils.isEmpty(newPassword)){

				showError((EditText)findViewById(R.id.editTextURConfirmPassword), "Please enter New Password.");
				findViewById(R.id.buttonSubmit).setEnabled(true);
				return false;
			}
			else if(StringUtils.isEmpty(confirmPassword)){

				showError((EditText)findViewById(R.id.editTextURConfirmPassword), "Please enter Confirm Password.");
				findViewById(R.id.buttonSubmit).setEnabled(true);
				return false;
			}else {
				return true;
			}			
		} 
	 
	
	/**
	 * All validation messages go through the confirm field: the text is wrapped in red HTML and
	 * the field is emptied, so the user has to retype the confirmation.
	 */
	public final void showError(EditText editText,String message) {
		editText.setError(Html.fromHtml("<font color='red'>" + message + "</font>"));
		editText.setText("");
	}
}
