/*
 * Runs the second step of the password reset. It shows the login ID, date of birth and hint
 * question taken from the intent extras, collects a hint answer and a new password typed twice,
 * validates them locally and posts them. validateAndSubmit fills the shared fields hintAnswer,
 * password and confirmPassword, and ResetPasswordTask then reads them in the background together
 * with loginId and hintQuestion set in onCreate. The task hands the reply back as a JSON string,
 * which onPostExecute parses into a ResponseMap to choose between an error dialog and a success
 * dialog that leads to login. Failures in the request are reported through the static
 * NetworkUtils.errorMessage.
 */
package gov.fenriria.psp.online.login;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import gov.fenriria.psp.R;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unnamed.AlertHelper;
import unnamed.BaseActivity2;
import unnamed.JsonParser;
import unnamed.NetworkUtils;
import unnamed.ProgressDialogManager;
import unnamed.ResourceHelper;
import unnamed.ResponseMap;
import org.apache.commons.lang3.StringUtils;

public class PwdResetDataInputActivity extends BaseActivity2 {

    /**
     * loginId, hintQuestion and passwordPolicy are set once in onCreate from the extras;
     * hintAnswer, password and confirmPassword are overwritten by each validateAndSubmit call and
     * read by the task.
     */
    public String loginId, password, hintQuestion, hintAnswer, confirmPassword, passwordPolicy;

    public static void dismissDialog(DialogInterface dialogue, int button) {
        dialogue.dismiss();
    }

    /**
     * Takes the target URL as its only argument and returns the reply as JSON text, or null.
     */
    public class ResetPasswordTask extends AsyncTask<String, String, String> {

        @Override
        public String doInBackground(String... params) {
            ResponseMap hashMapObj = null;
            try {
                String userUrl = params[0];

                // The login ID, hint answer and both passwords are passed through
                // AlertHelper.encode; the hint question is sent as it was received.
                HashMap<String, String> requestMap = new HashMap<String, String>();
                //LoginId is encoded
                requestMap.put("loginId", AlertHelper.encode(loginId));
                requestMap.put("hintAns", AlertHelper.encode(hintAnswer));
                requestMap.put("pwd", AlertHelper.encode(password));
                requestMap.put("confirmPwd", AlertHelper.encode(confirmPassword));
                requestMap.put("hintQues", hintQuestion);

                hashMapObj = NetworkUtils.postFormForResult(userUrl, requestMap);
                hashMapObj.toJsonString();
            } catch (Exception e) {
                NetworkUtils.errorMessage = "An error has occurred. Please try again later.";
            }

            // If the request threw or returned null, the error above is shown and no reply is
            // passed on.
            return hashMapObj == null ? null : hashMapObj.toJsonString();
        }

        @Override
        public void onPostExecute(String result) {
            ProgressDialogManager.getInstance().dismiss();
            // A non-empty error message takes precedence over any reply; its Cancel button leads
            // to goToHomePage.
            if (StringUtils.isNotEmpty(NetworkUtils.errorMessage)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(PwdResetDataInputActivity.this);

                builder.setMessage(NetworkUtils.errorMessage)
                        .setTitle("Error")
                        .setIcon(R.drawable.error)
                        .setPositiveButton("Cancel",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        goToHomePage(dialog, id);
                                    }
                                });

                builder.show();
            } else if (result != null) {
                JsonParser jsonParser = new JsonParser();

                try {
                    // The reply is rebuilt from its JSON text; a parse or cast failure falls to
                    // the catch, which sends the user back to the first step.
                    ResponseMap response = (ResponseMap) jsonParser.parse(result);

                    String errorString = (String) response.get("errorString");
                    String resultString = (String) response.get("resultString");
                    // errorString is checked before resultString; when neither an error nor PASS
                    // is present, nothing is shown.
                    if (StringUtils.isNotEmpty(errorString)) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(PwdResetDataInputActivity.this);

                        builder.setMessage(errorString)
                                .setTitle("Error")
                                .setPositiveButton("OK",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dismissDialog(dialog, id);
                                            }
                                        });
                        builder.show();
                    } else if ("PASS".equalsIgnoreCase(resultString)) {
                        AlertDialog.Builder builder1 = new AlertDialog.Builder(PwdResetDataInputActivity.this);

                        String successMsg = (String) response.get("successMessage");
                        AlertDialog alertDialog = builder1.create();
                        alertDialog.setTitle("Success");
                        alertDialog.setMessage(successMsg);
                        // Not cancelable, so the only way out is OK, which opens the login screen.
                        alertDialog.setCancelable(false);
                        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                goToLogin(dialog, which);
                            }
                        });
                        alertDialog.show();
                    }
                } catch (Exception e2) {
                    AlertHelper.showMessage("An Error has Occured!! Please try again.", PwdResetDataInputActivity.this);
                    // After a reply that cannot be handled, the flow starts over at
                    // ForgotPasswordHome.
                    Intent intent = new Intent(PwdResetDataInputActivity.this, ForgotPasswordHome.class);
                    PwdResetDataInputActivity.this.startActivity(intent);
                }
            }
        }

        private void goToHomePage(DialogInterface dialogue, int button) {
            dialogue.dismiss();
            // Built from an action string, so the target is resolved by intent filters declaring
            // the action "HomePage" rather than by class.
            Intent intent = new Intent("HomePage");
            PwdResetDataInputActivity.this.startActivity(intent);
        }

        private void goToLogin(DialogInterface dialogue, int button) {
            dialogue.dismiss();
            Intent intent = new Intent(PwdResetDataInputActivity.this, ExistingUserLogin.class);
            PwdResetDataInputActivity.this.startActivity(intent);
        }
    }

    /**
     * Returns true for null or empty input, so callers check emptiness themselves. For example
     * "Blue sky, 1999" passes, "a&b" fails because & is not in the class, and 36 characters fail
     * the length limit.
     */
    public boolean isValidHintAnswer(String hintAnswer) {

        // Up to 35 letters, digits, whitespace or any of - . , ' : / ( )
        String HINT_ANS_PATTERN = "^[\\s\\dA-Za-z\\-.,':/()]{0,35}$";

        if ((hintAnswer == null) || "".equals(hintAnswer)) {
            return true;
        } else {
            Pattern pattern = Pattern.compile(HINT_ANS_PATTERN);
            Matcher matcher = pattern.matcher(hintAnswer);

            if (matcher.find() && matcher.end() == hintAnswer.length() && matcher.start() == 0) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Returns true for null or empty input. For example "abc12345" passes with eight characters, a
     * letter and a digit; "abcdefgh" fails the digit lookahead; "abc 1234" fails because a space
     * is not allowed; fifteen characters fail the length limit.
     */
    public boolean isValidPassword(String password) {

        // 8 to 14 characters with at least one letter and one digit; only letters, digits and !@#$%^&*() allowed
        String PASSWORD_PATTERN = "^(?=.*[A-Za-z])(?=.*[\\d])(?!.*[^A-Za-z\\d!@#$%^&*()]).{8,14}$";

        if (password == null || "".equals(password)) {
            return true;
        } else {
            Pattern pattern = Pattern.compile(PASSWORD_PATTERN);
            Matcher matcher = pattern.matcher(password);

            if (matcher.find() && matcher.end() == password.length() && matcher.start() == 0) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Shows the message in red through an HTML font tag and empties the field, so the entry has to
     * be typed again.
     */
    public final void showError(EditText field, String message) {
        field.setError(Html.fromHtml("<font color='red'>" + message + "</font>"));
        field.setText("");
    }

    /**
     * Runs every check instead of stopping at the first, so several fields can be marked at once.
     * The values are copied into the fields before showError empties the inputs, so later checks
     * still see what was typed.
     */
    public boolean validateAndSubmit() {

        EditText hintAnsField = (EditText) findViewById(R.id.editTextHintAns);
        hintAnswer = hintAnsField.getText().toString();

        boolean valid = true;
        if (StringUtils.isEmpty(hintAnswer)) {
            showError(hintAnsField, "Please enter Hint Answer" );
            valid = false;
        } else {
            if (!isValidHintAnswer(hintAnswer)) {
                showError(hintAnsField, "Only (a-z),(A-Z),(0-9) and (-._,:/()&) are allowed" );
                valid = false;
            }
            // A value over 35 characters also fails the pattern, so both checks fire and this
            // message replaces the earlier one, since a field keeps only its latest error.
            if (hintAnswer.length() > 35) {
                showError(hintAnsField, "Maximum 35 characters are allowed" );
                valid = false;
            }
        }

        EditText passwordField = (EditText) findViewById(R.id.enteredPwd);
        password = passwordField.getText().toString();
        if (StringUtils.isEmpty(password)) {
            showError(passwordField, "Please enter Password" );
            valid = false;
        } else if (!isValidPassword(password)) {
            showError(passwordField, "Invalid Password. Refer to Password Policy" );
            valid = false;
        }

        // Compared ignoring case, so login "Alpha123" with password "ALPHA123" is rejected.
        if (StringUtils.isNotEmpty(loginId) && StringUtils.isNotEmpty(password)) {
            if (loginId.equalsIgnoreCase(password)) {
                showError(passwordField, "Password and Login Id cannot be same" );
                valid = false;
            }
        }

        EditText confPasswordField = (EditText) findViewById(R.id.enteredCnfPwd);
        confirmPassword = confPasswordField.getText().toString();

        if (StringUtils.isEmpty(confirmPassword)) {
            showError(confPasswordField, "Please enter Confirm Password" );
            valid = false;
        } else {
            if (!isValidPassword(confirmPassword)) {
                showError(confPasswordField, "Invalid Password. Refer to Password Policy" );
                valid = false;
            }

            // The match is case-sensitive and checked only when a password was entered.
            if (StringUtils.isNotEmpty(password)) {
                if (!confirmPassword.equals(password)) {
                    showError(confPasswordField, "Passwords do not match" );
                    valid = false;
                }
            }
        }

        // The request goes out only when every local check passed; the return value reports local
        // validity, not the server's answer.
        if (valid) {
            try {
                if (!NetworkUtils.isNetworkAvailable(getSystemService(Context.CONNECTIVITY_SERVICE))) {
                    AlertHelper.showMessage("CONNECTION UNAVAILABLE !", PwdResetDataInputActivity.this);
                } else {
                    ResetPasswordTask resetPass = new ResetPasswordTask();
                    ProgressDialogManager.getInstance().show(this, "Please wait....", resetPass);
                    String Url = getString(R.string.PSPUrl) + getString(R.string.mobilePwdResetFromHintQuestionURL);
                    resetPass.execute(new String[]{Url});
                }
            } catch (Exception e2) {
                AlertHelper.showMessage("An Error has Occured!! Please try again.", PwdResetDataInputActivity.this);
            }
        }
        return valid;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ProgressDialogManager.getInstance().dismiss();
    }

    /**
     * Clears text and error marks on the three input fields only; login ID, date of birth and hint
     * question came from the extras and are left as they are.
     */
    public void clearFields() {
        //Hint answer
        EditText hintAnsField = (EditText) findViewById(R.id.editTextHintAns);
        hintAnsField.setText( "" );
        hintAnsField.setError( null );

        //Password
        EditText passwordField = (EditText) findViewById(R.id.enteredPwd);
        passwordField.setText("");
        passwordField.setError( null );

        //Confirm password
        EditText confPasswordField = (EditText) findViewById(R.id.enteredCnfPwd);
        confPasswordField.setText("");
        confPasswordField.setError( null );
    }

    private void onPolicyClicked(View v) {
        showPasswordPolicy();
    }

    private void onClearClicked(View v) {
        clearFields();
    }

    private void onContinueClicked(View v) {
        validateAndSubmit();
    }

    /**
     * Shows the policy text received in the "pwdPolicy" extra; the dialog closes only through OK.
     */
    public void showPasswordPolicy() {
        AlertDialog alertDialog = new AlertDialog.Builder(PwdResetDataInputActivity.this).create();
        alertDialog.setTitle("Password Policy");
        alertDialog.setMessage(passwordPolicy);
        alertDialog.setCancelable(false);
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dismissDialog(dialog, which);
            }
        });
        alertDialog.show();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            View v = this.getCurrentFocus();
            if (v instanceof EditText) {
                Rect outRect = new Rect();
                v.getGlobalVisibleRect(outRect);
                if (!outRect.contains((int) event.getRawX(), (int) event.getRawY())) {
                    v.clearFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.activity_pwd_reset_data_input);
            ResourceHelper.setResources(getResources());
            ((TextView) findViewById(R.id.toolbar_title)).setText(R.string.trouble_logging_in);
            final Toolbar toolbar = findViewById(R.id.toolbar);
            toolbar.setTitle("");
            toolbar.setNavigationIcon(R.drawable.ic_home_up);
            setSupportActionBar(toolbar);

            Intent intent = getIntent();

            loginId = intent.getStringExtra("loginId");
            hintQuestion = intent.getStringExtra("hintQuestion");
            passwordPolicy = intent.getStringExtra("pwdPolicy");
            ((EditText) findViewById(R.id.loginIdValue)).setText(loginId);
            ((EditText) findViewById(R.id.editTextHintQues)).setText(hintQuestion);
            String DOB = intent.getStringExtra("dateOfBirth");
            ((EditText) findViewById(R.id.dpResult)).setText(DOB);

            findViewById(R.id.textViewURPwdPolicy).setOnClickListener(v -> onPolicyClicked(v));

            findViewById(R.id.forgotPwdClear).setOnClickListener(v -> onClearClicked(v));

            findViewById(R.id.forgotPwdContinue).setOnClickListener(v -> onContinueClicked(v));
        } catch (Exception e2) {
            AlertHelper.showMessage("An Error has Occured!! Please try again.", PwdResetDataInputActivity.this);
            onBackPressed();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        ProgressDialogManager.getInstance().dismiss();
    }

    @Override
    public void onResume() {
        super.onResume();
        ResourceHelper.setResources(getResources());
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent(this, ForgotPasswordHome.class);
        this.startActivity(intent);
    }
}
