/*
 * Runs the first step of the forgot-password flow. On creation it fetches a captcha image, then
 * lets the user type a login ID, pick a date of birth and choose a reset method from a spinner,
 * and on Continue it validates the form and posts it to the server. Both network calls go through
 * the inner ForgotPasswordTask: its first argument picks the captcha load ("1") or the reset
 * submit ("2"), and that selector is returned with the reply so onPostExecute can route it to
 * showCaptcha or handleResetResponse. Errors travel through the shared static
 * NetworkUtils.errorMessage, which is checked before any reply is handled. A PASS reply passes
 * login ID, date of birth, hint question and password policy on to PwdResetDataInputActivity.
 */
package gov.fenriria.psp.online.login;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import androidx.appcompat.widget.Toolbar;

import gov.fenriria.psp.R;
import gov.fenriria.psp.online.home.HomePage;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import unnamed.NetworkUtils;
import unnamed.ProgressDialogManager;
import unnamed.ResponseMap;
import unnamed.AlertHelper;
import unnamed.BaseActivity2;
import unnamed.ResourceHelper;
import org.apache.commons.lang3.StringUtils;

/**
 * Implements OnDateSetListener so the date picker opened from the calendar icon reports the chosen
 * date back through onDateSet.
 */
public class ForgotPasswordHome extends BaseActivity2 implements DatePickerDialog.OnDateSetListener {

    /**
     * Rebuilt on every submit inside the task and holds the form values last posted.
     */
    public HashMap<String, String> requestParams;
    public Intent nextIntent = null;

    /**
     * Set only by the spinner listener in onCreate: "E" for e-mail reset, "H" for hint question,
     * empty while the placeholder is chosen; it is posted as emailFlag, and validateInputs blocks
     * submission while it is empty.
     */
    public String resetOption = "";
    /**
     * Created on the first calendar tap and reused after that, being re-initialised each time it
     * opens.
     */
    public DatePickerDialog datePickerDialog;

    /**
     * Day/month/four-digit-year format; the dpResult field holds text in this form and it is
     * posted unchanged as dobString.
     */
    public SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");

    /**
     * Returns a map with "selection", the Integer action, and "source", the ResponseMap reply or
     * null.
     */
    public class ForgotPasswordTask extends AsyncTask<String, String, HashMap<String, Object>> {

        // params[0]: "1" loads the captcha image, "2" submits the reset request; params[1]: URL
        @Override
        public HashMap<String, Object> doInBackground(String... params) {
            HashMap<String, Object> result = new HashMap<String, Object>();
            ResponseMap response = null;
            // Parsed before the try block, so a non-numeric selector would escape the task; both
            // callers here pass "1" or "2".
            Integer action = Integer.valueOf(params[0]);

            try {
                String userUrl = params[1];

                // Any other action leaves response null, so onPostExecute then shows nothing
                // unless an error message is set.
                switch (action) {
                    case 1:
                        // The map exists before the download starts, so a failed or skipped fetch
                        // still reaches onPostExecute as a non-null reply without a "bitmap"
                        // entry.
                        response = new ResponseMap();

                        // Exceptions inside this inner try are swallowed and do not set the
                        // generic error text that the outer catch writes.
                        try {
                            InputStream is = NetworkUtils.openStream(userUrl);
                            // The stream is decoded only when openStream left no error message;
                            // otherwise that message stays set and onPostExecute shows it instead
                            // of a captcha.
                            if (StringUtils.isEmpty(NetworkUtils.errorMessage)) {
                                Bitmap captchaMap = BitmapFactory.decodeStream(is);
                                response.put("bitmap", captchaMap);
                                is.close();
                            }
                        } catch (Exception e) {
                        }
                        break;

                    case 2:

                        // The form is read at submit time, so the posted values are whatever the
                        // fields hold when the task runs.
                        String captcha = ((EditText) findViewById(R.id.enteredCaptcha)).getText()
                                .toString();
                        String loginId = ((EditText) findViewById(R.id.loginId)).getText()
                                .toString();

                        String dob = ((EditText) findViewById(R.id.dpResult)).getText()
                                .toString();
                        // Only the login ID is passed through AlertHelper.encode; the date,
                        // captcha text and reset option are sent as they stand.
                        requestParams = new HashMap<String, String>();
                        requestParams.put("dobString", dob);
                        //LoginId is encoded
                        requestParams.put("loginId", AlertHelper.encode(loginId));
                        requestParams.put("test123", captcha);
                        requestParams.put("emailFlag", resetOption);
                        // Whatever postFormForResult returns becomes the reply; if it is null,
                        // onPostExecute handles nothing further.
                        response = NetworkUtils.postFormForResult(userUrl, requestParams);
                        break;
                }
            } catch (Exception e) {
                // Covers any failure in either branch and turns it into one generic message that
                // onPostExecute will show.
                NetworkUtils.errorMessage = "An error has occurred. Please try again later.";
            }

            // The action travels with the reply because onPostExecute runs separately on the UI
            // thread and needs it to pick a handler.
            result.put("selection", action);
            result.put("source", response);
            return result;
        }

        @Override
        public void onPostExecute(HashMap<String, Object> result) {
            // Dismissed first so the progress dialog closes on every path, including errors.
            ProgressDialogManager.getInstance().dismiss();
            ResponseMap response = (ResponseMap) result.get("source");
            // Any non-empty error message takes precedence over a reply; the dialog's only button
            // just closes it.
            if (StringUtils.isNotEmpty(NetworkUtils.errorMessage)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(ForgotPasswordHome.this);

                builder.setMessage(NetworkUtils.errorMessage)
                        .setTitle("Error")
                        .setIcon(R.drawable.error)
                        .setPositiveButton("Cancel",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dismissDialog(dialog, id);
                                    }
                                });
                builder.show();
            } else if (!result.isEmpty() && (response != null)) {
                // Reached only when no error message is set and a reply map exists.
                Integer action = (Integer) result.get("selection");

                try {
                    switch (action) {
                        case 1:
                            // The server can report a captcha problem under "errorCaptcha"; the
                            // current image then stays on screen.
                            String captcha_message = (String) response.get("errorCaptcha");
                            if (StringUtils.isNotEmpty(captcha_message)) {
                                AlertHelper.showMessage(captcha_message, ForgotPasswordHome.this);
                            } else {
                                showCaptcha(response);
                            }
                            break;

                        case 2:
                            handleResetResponse(response);
                            break;
                    }
                } catch (Exception e) {
                    // Any exception while handling the reply, such as a cast of an unexpected
                    // value, ends here with a generic message.
                    AlertHelper.showMessage("An Error has Occured!! Please try again.", ForgotPasswordHome.this);
                }
            }
        }
    }

    /**
     * Click handler for dialogs whose button should only close them; the button index is ignored.
     */
    public static void dismissDialog(DialogInterface dialogue, int button) {
        dialogue.dismiss();
    }

    /**
     * Checks connectivity first; when online it shows the progress dialog and runs action "1"
     * against the base URL plus the captcha path. It is called from onCreate, the change-captcha
     * label and the retry after a failed reset.
     */
    public void loadCaptcha() {

        if (!NetworkUtils.isNetworkAvailable(getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE))) {
            AlertHelper.showMessage("CONNECTION UNAVAILABLE !", ForgotPasswordHome.this);
        } else {
            ForgotPasswordTask task = new ForgotPasswordTask();
            // Shown before execute; onPostExecute dismisses it when the task completes.
            ProgressDialogManager.getInstance().show(this, "Please Wait....", task);
            String url = getString(R.string.PSPUrl)
                    + getString(R.string.captchaUrl);
            task.execute(new String[]{"1", url});
        }
    }

    /**
     * Used by the OK button after an e-mail reset; it starts HomePage without finishing this
     * activity.
     */
    private void navigateToHomePage(DialogInterface dialogue, int button) {
        dialogue.dismiss();
        nextIntent = new Intent(ForgotPasswordHome.this, HomePage.class);
        startActivity(nextIntent);
    }

    /**
     * Used after a FAIL reply, so the user gets a fresh image alongside the cleared captcha field.
     */
    private void retryCaptcha(DialogInterface dialogue, int button) {
        dialogue.dismiss();
        loadCaptcha();
    }

    /**
     * The picker opens on today's date each time, whether newly created or reused.
     */
    private void showDatePicker(View v) {
        final Calendar c = Calendar.getInstance();
        if (datePickerDialog == null) {
            datePickerDialog = DatePickerDialog.newInstance(ForgotPasswordHome.this, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        } else {
            datePickerDialog.initialize(ForgotPasswordHome.this, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        }

        // Limits the choice to today or earlier, so a future date of birth cannot be picked.
        datePickerDialog.setMaxDate(Calendar.getInstance());
        datePickerDialog.show(ForgotPasswordHome.this.getSupportFragmentManager(), "Datepickerdialog");
    }

    /**
     * Returns false for null or empty input. For example "a1@b" passes, "1abc" fails because the
     * first character must be a letter, and a 36-character ID fails because at most 35 are
     * allowed.
     */
    public boolean isValidLoginId(String loginId) {

        // Must start with a letter, followed by up to 34 allowed characters
        String LOGIN_ID_PATTERN = "^([A-Za-z]{1}[A-Za-z'\\s\\d@$#\\-+!*%._^&()]{0,34})?$";

        // Because "".equals(null) is false, a null value still reaches the null check and returns
        // false.
        if ("".equals(loginId) || loginId == null) {
            return false;
        } else {
            Pattern pattern = Pattern.compile(LOGIN_ID_PATTERN);
            Matcher matcher = pattern.matcher(loginId);
            // Together with the anchors, the start and end checks accept only a match covering the
            // whole string.
            return matcher.find() && matcher.end() == loginId.length() && matcher.start() == 0;
        }
    }

    /**
     * Checks connectivity, then login ID, date of birth, reset option and captcha in that order,
     * stopping at the first failure so only one message appears; it tests presence only, and the
     * login ID format is left to validateLoginId.
     */
    public boolean validateInputs() {
        String loginId = ((EditText) findViewById(R.id.loginId)).getText()
                .toString();

        String dobString = ((EditText) findViewById(R.id.dpResult)).getText()
                .toString();

        String enteredCaptchaCharacters = ((EditText) findViewById(R.id.enteredCaptcha)).getText()
                .toString();

        if (!NetworkUtils.isNetworkAvailable(getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE))) {
            AlertHelper.showMessage("CONNECTION UNAVAILABLE !", getApplicationContext());
            return false;
        } else if (StringUtils.isEmpty(loginId)) {
            AlertHelper.showMessage("Please enter Login ID.", ForgotPasswordHome.this);

            return false;
        } else if (StringUtils.isEmpty(dobString)) {
            AlertHelper.showMessage("Please enter Date of Birth.", ForgotPasswordHome.this);

            return false;
        } else if (StringUtils.isEmpty(resetOption)) {
            // resetOption stays empty while the spinner shows its placeholder entry.
            AlertHelper.showMessage("Select reset option", ForgotPasswordHome.this);

            return false;
        } else if (StringUtils.isEmpty(enteredCaptchaCharacters)) {
            AlertHelper.showMessage("Please enter the characters displayed in the picture.", ForgotPasswordHome.this);
            return false;
        }
        return true;
    }

    /**
     * Trims before testing the pattern, so leading or trailing spaces alone do not cause a
     * rejection here.
     */
    public boolean validateLoginId() {
        String loginId = ((EditText) findViewById(R.id.loginId)).getText()
                .toString().trim();

        if (!NetworkUtils.isNetworkAvailable(getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE))) {
            AlertHelper.showMessage("CONNECTION UNAVAILABLE !", ForgotPasswordHome.this);
            return false;
        } else {

            if (!isValidLoginId(loginId)) {
                AlertHelper.showMessage("Please enter valid Login ID.", ForgotPasswordHome.this);
                return false;
            }
        }
        return true;
    }

    private void onContinueClicked(View v) {
        // validateInputs runs first and short-circuits, so the login ID format is checked only
        // once every field is filled.
        if (validateInputs() && validateLoginId()) {
            ForgotPasswordTask task = new ForgotPasswordTask();
            ProgressDialogManager.getInstance().show(this, "Please Wait....", task);
            // Action "2" posts to the base URL plus the reset path; the captcha must still be the
            // one the server issued last.
            String url = getString(R.string.PSPUrl)
                    + getString(R.string.mobileForgotPasswordActionURL);
            task.execute(new String[]{"2", url});
        }
    }

    private void onChangeCaptchaClicked(View v) {
        loadCaptcha();
    }

    private void onClearClicked(View v) {
        clearForm();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes a progress dialog that may still be showing for a running task.
        ProgressDialogManager.getInstance().dismiss();
    }

    /**
     * setSelection(0) goes through the spinner listener, which clears resetOption when that entry
     * is the placeholder text.
     */
    public void clearForm() {
        ((EditText) findViewById(R.id.loginId)).setText("");
        ((EditText) findViewById(R.id.dpResult)).setText("");
        ((EditText) findViewById(R.id.enteredCaptcha)).setText("");
        ((Spinner) findViewById(R.id.selectOption)).setSelection(0);
    }

    /**
     * Takes the view out of its parent and adds it back after setting the new image; addView
     * without an index appends, so the view ends up last among its parent's children.
     */
    public void showCaptcha(ResponseMap response) {
        ImageView theCaptcha = (ImageView) findViewById(R.id.captchaImage);
        Bitmap captcha = (Bitmap) response.get("bitmap");
        ViewGroup parent = (ViewGroup) theCaptcha.getParent();
        parent.removeView(theCaptcha);

        theCaptcha.setImageBitmap(captcha);
        parent.addView(theCaptcha);

        ((EditText) findViewById(R.id.enteredCaptcha)).setText("");
    }

    /**
     * Branches on "responseString": EMAIL_PASS shows the server's message and then goes home, PASS
     * opens the second step, FAIL shows "errorString" and fetches a new captcha, and any other
     * value does nothing. The local resetOption hides the field of that name.
     */
    public void handleResetResponse(ResponseMap response) {

        String resetOption = (String) response.get("responseString");
        String captcha_message = (String) response.get("errorString");
        String resultStringIEMReset = (String) response.get("messageString");
        String hintQuestion;
        String dobString;
        String loginId;

        if ("EMAIL_PASS".equals(resetOption)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(ForgotPasswordHome.this);
            // Not cancelable, so the user must press OK, which leads to the home page.
            builder.setMessage(resultStringIEMReset)
                    .setCancelable(false)
                    .setPositiveButton("OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    navigateToHomePage(dialog, id);
                                }
                            });
            builder.show();
        } else if ("PASS".equals(resetOption)) {
            // The hint question and password policy come from the reply, while the login ID and
            // date of birth are taken again from the form.
            hintQuestion = (String) response.get("hintQues");
            String pwdPolicy = (String) response.get("pwdPolicy");
            dobString = ((EditText) findViewById(R.id.dpResult)).getText().toString();
            loginId = ((EditText) findViewById(R.id.loginId)).getText().toString();
            nextIntent = new Intent(ForgotPasswordHome.this, PwdResetDataInputActivity.class);
            Bundle datum = new Bundle();
            datum.putString("loginId", loginId);
            datum.putString("dateOfBirth", dobString);
            datum.putString("hintQuestion", hintQuestion);
            datum.putString("pwdPolicy", pwdPolicy);
            nextIntent.putExtras(datum);
            startActivity(nextIntent);
        } else if ("FAIL".equals(resetOption)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(ForgotPasswordHome.this);
            builder.setMessage(captcha_message)
                    .setTitle("Error")
                    .setIcon(R.drawable.error)
                    .setPositiveButton("Cancel",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    retryCaptcha(dialog, id);
                                }
                            });
            // The captcha field is cleared as soon as the dialog appears; pressing Cancel then
            // loads a new image.
            builder.show();
            ((EditText) findViewById(R.id.enteredCaptcha)).setText("");
        }
    }

    @Override
    public void onDateSet(DatePickerDialog picker, int year, int month, int day) {
        String yearS = String.valueOf(year);
        String monthS = String.valueOf(month + 1);
        String dayS = String.valueOf(day);
        if (dayS.length() == 1) {
            dayS = "0" + dayS;
        }

        if (monthS.length() == 1) {
            monthS = "0" + monthS;
        }
        String dob = dayS + "/" + monthS + "/" + yearS;
        try {
            EditText dateEleent = (EditText) findViewById(R.id.dpResult);
            dateEleent.setText(dateFormat.format(dateFormat.parse(dob)));
        } catch (Exception e) {
            // The exception is ignored, so the field keeps its previous text.
            e.getMessage();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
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
        setContentView(R.layout.activity_forgot_password_home);
        try {
            ResourceHelper.setResources(getResources());

            final Toolbar toolbar = findViewById(R.id.toolbar);
            toolbar.setTitle("");
            toolbar.setNavigationIcon(R.drawable.ic_home_up);
            setSupportActionBar(toolbar);

            Bundle dataBundle = getIntent().getExtras();

            if (dataBundle != null) {
                ((EditText) findViewById(R.id.loginId)).setText(dataBundle.getString("loginId"));
            }

            // The captcha request is started before the listeners are attached; its result arrives
            // later in onPostExecute.
            loadCaptcha();

            ImageView calendarImage = (ImageView) findViewById(R.id.calender);
            calendarImage.setFocusable(false);
            calendarImage.setOnClickListener(v -> showDatePicker(v));

            Spinner selectOptionSpin = (Spinner) findViewById(R.id.selectOption);
            selectOptionSpin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {

                    // The mapping relies on exact item labels; a label that matches none of them
                    // leaves resetOption unchanged.
                    String selectedOption = arg0.getItemAtPosition(arg2).toString();
                    if ("Reset via E-mail ID".equals(selectedOption)) {
                        resetOption = "E";
                    } else if ("Reset via Hint Question".equals(selectedOption)) {
                        resetOption = "H";
                    } else if ("--Select an option--".equals(selectedOption)) {
                        resetOption = "";
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0) {

                }
            });

            final Button submitButton = findViewById(R.id.continueButton);
            submitButton.setOnClickListener(v -> onContinueClicked(v));

            findViewById(R.id.changeCaptchLabel).setOnClickListener(v -> onChangeCaptchaClicked(v));

            findViewById(R.id.clearButton).setOnClickListener(v -> onClearClicked(v));
        } catch (Exception e2) {
            AlertHelper.showMessage("An Error has Occured!! Please try again.", ForgotPasswordHome.this);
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
        // Hands the current resources to ResourceHelper again each time the screen returns to the
        // front.
        ResourceHelper.setResources(getResources());
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent(this, ExistingUserLogin.class);

        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        this.startActivity(intent);
        overridePendingTransition(R.anim.enter_right, R.anim.leave_right);
    }

}
