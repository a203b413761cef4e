package gov.fenriria.psp.online.login;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;

import gov.fenriria.psp.R;
import gov.fenriria.psp.online.home.HomePage;
import gov.fenriria.psp.online.registration.UserRegistrationHomeActivity;
import gov.fenriria.psp.online.secure.ApplicantHomeActivity;

import java.io.InputStream;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unnamed.AlertHelper;
import unnamed.BaseActivity2;
import unnamed.NetworkUtils;
import unnamed.ProgressDialogManager;
import unnamed.ResourceHelper;
import unnamed.ResponseMap;
import org.apache.commons.lang3.StringUtils;

public class ExistingUserLogin extends BaseActivity2 {

    public String password;
    public String loginId;
    public String captchaText;
    public Intent previousIntent = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_existing_user_login);
        try {
            ResourceHelper.setResources(getResources());
            // The login state is reset every time this screen is created, before any request is
            // made.
            AlertHelper.isLoggedIn = Boolean.FALSE;
            Toolbar toolbar = findViewById(R.id.toolbar);
            toolbar.setTitle("");
            toolbar.setNavigationIcon(R.drawable.ic_home_up);
            setSupportActionBar(toolbar);

            // Clearing past cookies
            CookieManager.getInstance().removeAllCookies(null);

            // Action on clicking 'Next' button after entering User Login Id on Login form
            findViewById(R.id.loginButton).setOnClickListener(this::validateLoginId);

            // Action on clicking 'Login' button after entering User Name, Password and Captcha on Login form
            findViewById(R.id.loginSubmitButton).setOnClickListener(this::submitCredentials);

            // Action on clicking 'Forgot Password?' button on Login form
            findViewById(R.id.forgotPwd).setOnClickListener(this::openForgotPassword);

            // Action on clicking 'Register' button on Login form
            findViewById(R.id.register).setOnClickListener(this::openRegistration);

            // Action on clicking 'Clear' button on Login form
            findViewById(R.id.buttonClear).setOnClickListener(this::clearForm);

            // Action on clicking 'Refresh Captcha' button on Login form
            findViewById(R.id.changeCaptchLabel).setOnClickListener(this::refreshCaptcha);
        } catch (Exception ex) {
            AlertHelper.showMessage("An Error has Occured!! Please try again.", this);
            // If setting up the screen fails, the user is taken back to the home page rather than
            // being left on a screen that may be only partly set up.
            this.onBackPressed();
        }
    }

    /* Following methods are to provide functionality to the screen buttons. */

    // Action on clicking 'Next' button after entering User Login Id on Login form
    private void validateLoginId(View v) {
        loginId = ((EditText) findViewById(R.id.loginId)).getText().toString().trim();
        if (!NetworkUtils.isNetworkAvailable(getSystemService(CONNECTIVITY_SERVICE))) {
            AlertHelper.showMessage("CONNECTION UNAVAILABLE !", this);
        } else {
            this.startLoginIdValidation();
        }
    }

    // Action on clicking 'Login' button after entering User Name, Password and Captcha on Login form
    private void submitCredentials(View v) {
        this.loginId = ((EditText) findViewById(R.id.loginId)).getText().toString().trim();
        this.password = ((EditText) findViewById(R.id.userPassword)).getText().toString().trim();
        this.captchaText = ((EditText) findViewById(R.id.captcha)).getText().toString().trim();

        if (!NetworkUtils.isNetworkAvailable(getSystemService(CONNECTIVITY_SERVICE))) {
            AlertHelper.showMessage("CONNECTION UNAVAILABLE !", this);
        } else {
            this.validateAndAuthenticate();
        }
    }

    // Action on clicking 'Forgot Password?' button on Login form
    private void openForgotPassword(View v) {
        Bundle bundle;
        previousIntent = new Intent(this, ForgotPasswordHome.class);
        // Providing the entered Login Id as parameter on next form
        bundle = new Bundle();
        bundle.putString("loginId", ((EditText) findViewById(R.id.loginId)).getText().toString().trim());
        previousIntent.putExtras(bundle);
        startActivity(previousIntent);
    }

    // Action on clicking 'Register' button on Login form
    private void openRegistration(View v) {
        previousIntent = new Intent(this, UserRegistrationHomeActivity.class);
        this.startActivity(previousIntent);
    }

    // Action on clicking 'Clear' button on Login form
    private void clearForm(View v) {
        ((EditText) findViewById(R.id.loginId)).setText("");
        ((EditText) findViewById(R.id.userPassword)).setText("");
        ((EditText) findViewById(R.id.captcha)).setText("");
        (findViewById(R.id.loginIdLabel)).setEnabled(true);
        // Reset the form
        (findViewById(R.id.loginButton)).setVisibility(View.VISIBLE);
        (findViewById(R.id.captchaRow)).setVisibility(View.GONE);
    }

    // Action on clicking 'Refresh Captcha' button on Login form
    private void refreshCaptcha(View v) {
        this.loadCaptcha();
    }


    // Invoked from handleLoginIdResponse(), refreshCaptcha() and dismissAndLoadCaptcha()
    // Action to reload Captcha image
    public void loadCaptcha() {
        if (!NetworkUtils.isNetworkAvailable(this.getApplicationContext().getSystemService(CONNECTIVITY_SERVICE))) {
            AlertHelper.showMessage("CONNECTION UNAVAILABLE !", this);
        } else {
            AsyncTask<String, String, HashMap<String, Object>> task = new LoginTask();
            ProgressDialogManager.getInstance().show(ExistingUserLogin.this, "Please Wait....", task);
            // Captcha and later requests go to AlertHelper.baseUrl, which handleLoginIdResponse
            // sets from the server's "loginUrl"; loading the captcha before a successful Login Id
            // check uses whatever value baseUrl holds at that point.
            task.execute("4", AlertHelper.baseUrl + getString(R.string.captchaUrl));
        }
    }

    // Invoked from startLoginIdValidation(). Validates the entered Login Id
    public boolean isValidLoginId(String loginId) {
        // Accepts the empty string, or a letter followed by up to 34 of the listed characters, so
        // at most 35 characters. For example "a.b@x" passes and "1abc" fails. Emptiness is
        // rejected earlier by startLoginIdValidation.
        Pattern pattern = Pattern.compile("^([A-Za-z]{1}[A-Za-z'\\s\\d@$#\\-+!*%._^&()]{0,34})?$");
        Matcher matcher = pattern.matcher(loginId);

        // With anchors on both ends, a successful find already spans the whole string; the start
        // and end checks repeat that condition.
        return (matcher.find() && matcher.end() == loginId.length() && matcher.start() == 0);
    }

    // Invoked from validateAndAuthenticate(). Validates the entered password
    public boolean isValidPassword(String password) {
        if (password == null || "".equals(password)) return false;

        // Needs 8 to 14 characters, at least one letter and one digit, and only letters, digits
        // and !@#$%^&*(). For example "abc12345" passes, "abcdefgh" fails with no digit, and "abc
        // 1234x" fails because of the space.
        Pattern pattern = Pattern.compile("^(?=.*[A-Za-z])(?=.*[\\d])(?!.*[^A-Za-z\\d!@#$%^&*()]).{8,14}$"); /** makes max length to 14 **/
        Matcher matcher = pattern.matcher(password);

        return (matcher.find() && matcher.end() == password.length() && matcher.start() == 0);
    }

    // Invoked from AsyncTask execution
    // Shows the Captcha image obtained from the server
    public void showCaptcha(ResponseMap responseMap) {

        // Hide the User Id validation button
        (findViewById(R.id.loginButton)).setVisibility(View.GONE);

        ImageView img = findViewById(R.id.captchaImage);
        final Bitmap bitmap = (Bitmap) responseMap.get("bitmap");
        // The image view is taken out of its parent and added back around setImageBitmap; this
        // also moves it to the end of the parent's child order.
        ViewGroup parent = (ViewGroup) img.getParent();
        parent.removeView(img);
        img.setImageBitmap(bitmap);
        parent.addView(img);

        findViewById(R.id.captchaRow).setVisibility(View.VISIBLE);
        ((EditText) findViewById(R.id.captcha)).setText("");
    }

    // Invoked from AsyncTask execution.
    // Invoked on user authentication response.
    public void handleAuthResponse(ResponseMap responseMap) {
        String responseString = (String) responseMap.get("final_response");
        String errorString = (String) responseMap.get("errorString");

        // Only "PASS_AUTHENTICATION" logs the user in; any other value, besides "FAIL", changes
        // nothing on screen.
        if ("PASS_AUTHENTICATION".equals(responseString)) {
            (findViewById(R.id.loginSubmitButton)).setEnabled(true);
            AlertHelper.loginId = (String) responseMap.get("loginId");
            AlertHelper.isLoggedIn = Boolean.TRUE;
            previousIntent = new Intent(this, ApplicantHomeActivity.class); // Calling secured home screen
            previousIntent.addCategory(Intent.CATEGORY_HOME);
            // setFlags replaces all flags, so only NEW_TASK is set here.
            previousIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(previousIntent);
            overridePendingTransition(R.anim.enter_left, R.anim.leave_left);
        } else if ("FAIL".equals(responseString)) {
            AlertHelper.showMessage(errorString, this);
            (findViewById(R.id.loginSubmitButton)).setEnabled(true);
        }
    }

    //To hide the softkeypad on out side entry
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only on touch-down, and only when an EditText has focus: a touch outside its visible
        // bounds clears focus and hides the keyboard, and the event is still passed on normally.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (v instanceof EditText) {
                Rect outRect = new Rect();
                v.getGlobalVisibleRect(outRect);
                if (!outRect.contains((int) ev.getRawX(), (int) ev.getRawY())) {
                    v.clearFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    // Invoked from AsyncTask execution
    // Invoked on Login Id validation response
    public void handleLoginIdResponse(ResponseMap responseMap) {
        String responseString = (String) responseMap.get("responseString");
        String errorString = (String) responseMap.get("errorString");

        if ("PASS".equals(responseString)) {
            // Stores the base URL returned by the server
            AlertHelper.baseUrl = (String) responseMap.get("loginUrl");
            (findViewById(R.id.loginIdLabel)).setEnabled(false);
            // Request Captcha image from the server and display it
            this.loadCaptcha();
        } else if ("FAIL".equals(responseString)) {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setMessage(errorString).setTitle("Error")
                    .setIcon(R.drawable.error)
                    .setPositiveButton("Cancel", (dialog, id) -> dismissDialog(dialog, id));
            alert.show();
            // Enable button for re-trial
            (findViewById(R.id.loginButton)).setEnabled(true);
        } else if ("REDIRECT".equals(responseString)) {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setMessage(errorString).setTitle("Note")
                    .setPositiveButton("Ok", this::openPspV2App);
            alert.show();
            // Enable button for re-trial
            (findViewById(R.id.loginButton)).setEnabled(true);
        }
    }

    // Invoked from handleLoginIdResponse()
    // To dismiss dialogue box
    public static void dismissDialog(DialogInterface dialog, int id) {
        dialog.dismiss();
    }

    private void openPspV2App(DialogInterface dialog, int id) {
        dialog.dismiss();
        try {
            // If the package is not installed, getLaunchIntentForPackage returns null; passing
            // that to the Intent copy constructor throws, which sends the user to the store page.
            startActivity(new Intent(getPackageManager().getLaunchIntentForPackage("gov.fenriria.pspv2")));
        } catch (Exception e) {
            // If not installed redirect to Google Play Store
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=gov.fenriria.pspv2")));
        }
    }

    // Invoked from AsyncTask execution
    // Invoked on user credentials validation response
    public void handleConfirmationResponse(ResponseMap responseMap) {
        String responseString = (String) responseMap.get("responseString");
        String errorString = (String) responseMap.get("errorString");

        if ("PASS".equals(responseString)) {
            // Confirms the login to the server
            AsyncTask<String, String, HashMap<String, Object>> task = new LoginTask();
            ProgressDialogManager.getInstance().show(ExistingUserLogin.this, "Please wait....", task);
            // Stage 3 confirms the login only after stage 2 passed; its reply is routed to
            // handleAuthResponse.
            task.execute("3", AlertHelper.baseUrl + getString(R.string.secureLoginAction));
        } else if ("FAIL".equals(responseString)) {
            // Captcha error takes precedence over the general error
            String errorCaptcha = (String) responseMap.get("errorCaptcha");

            // A non-empty captcha error replaces the general error text shown to the user.
            if (StringUtils.isNotEmpty(errorCaptcha)) {
                errorString = (String) responseMap.get("errorCaptcha");
            }

            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setMessage(errorString).setTitle("Error")
                    .setCancelable(false)
                    .setIcon(R.drawable.error)
                    .setPositiveButton("OK",
                            (dialog, id) -> dismissAndLoadCaptcha(dialog, id));
            alert.show();
            // Enable button for re-trial
            (findViewById(R.id.loginSubmitButton)).setEnabled(true);
        }
    }

    // Invoked from handleConfirmationResponse()
    // To dismiss dialogue box with error message
    private void dismissAndLoadCaptcha(DialogInterface dialog, int id) {
        dialog.dismiss();
        this.loadCaptcha();
    }

    // Handles the requests for Login Id validation, authentication, login confirmation and Captcha loading
    // The first parameter selects the request: 1, 2, 3 or 4 respectively
    public class LoginTask extends AsyncTask<String, String, HashMap<String, Object>> {
        @Override
        public HashMap<String, Object> doInBackground(String... params) {
            // params[0] must be "1" to "4"; any other value makes no request, leaving responseMap
            // null, so onPostExecute does nothing for it.
            Integer param = Integer.valueOf(params[0]);
            ResponseMap responseMap;
            HashMap<String, Object> finalMap = new HashMap<>();
            HashMap<String, String> postParams = new HashMap<>();
            responseMap = null;
            try {
                // Makes a post request to the server with Login Id as the parameter
                // Obtains the server resource URL
                if (param == 1) {
                    postParams.put("loginId", loginId);
                    postParams.put("requestType", "loginIdValidation");
                    responseMap = NetworkUtils.postFormForResult(params[1], postParams);
                }
                // Makes a post request to the server with entered user credentials as parameters
                else if (param == 2) {
                    postParams.put("loginId", loginId);
                    postParams.put("userPassword", password);
                    postParams.put("test123", captchaText);
                    postParams.put("requestType", "authenticateUser");
                    responseMap = NetworkUtils.postFormForResult(params[1], postParams);
                }
                // Makes a post request to the server confirming the login
                else if (param == 3) {
                    postParams.put("requestType", "loginConfirmation");
                    postParams.put("applnName", "MOBILE_APPLICATION");
                    responseMap = NetworkUtils.postFormForResult(params[1], postParams);
                }
                // Retrieves the Captcha image from the server
                else if (param == 4) {
                    responseMap = new ResponseMap();
                    InputStream imageStream = NetworkUtils.openStream(params[1]);
                    // The image is decoded only when the stream opened without an error message;
                    // otherwise the map holds no "bitmap" entry.
                    if (StringUtils.isEmpty(NetworkUtils.errorMessage)) {
                        Bitmap bitmap = BitmapFactory.decodeStream(imageStream);
                        responseMap.put("bitmap", bitmap);
                        imageStream.close();
                    }
                }
            } catch (Exception ex) {
            }
            finalMap.put("selection", param);
            finalMap.put("source", responseMap);
            return finalMap;
        }

        @Override
        public void onPostExecute(HashMap<String, Object> result) {
            ProgressDialogManager.getInstance().dismiss();
            ResponseMap responseMap = (ResponseMap) result.get("source");

            // NetworkUtils.errorMessage is shared static state, so its value decides whether the
            // screen shows an error or processes the response, and it takes precedence over the
            // response contents.
            if (StringUtils.isNotEmpty(NetworkUtils.errorMessage)) {
                AlertDialog.Builder alert = new AlertDialog.Builder(ExistingUserLogin.this);
                alert.setMessage(NetworkUtils.errorMessage)
                        .setTitle("Error").setIcon(R.drawable.error)
                        .setPositiveButton("Cancel", (dialog, id) -> dismissErrorDialog(dialog, id));
                alert.show();
                (findViewById(R.id.loginSubmitButton)).setEnabled(true);
                (findViewById(R.id.loginButton)).setEnabled(true);
            } else {
                // The request code travels inside the result because one LoginTask class serves
                // all four requests; note that stage 2 replies are routed to
                // handleConfirmationResponse and stage 3 replies to handleAuthResponse, the
                // reverse of their method names.
                if (!result.isEmpty()) {
                    Integer selection = (Integer) result.get("selection");
                    try {
                        // Validated Login Id
                        // Obtained URL of the server resources
                        if (selection == 1) {
                            handleLoginIdResponse(responseMap);
                        }
                        // Checked user credentials entered
                        else if (selection == 2) {
                            handleConfirmationResponse(responseMap);
                        }
                        // Submitted Login response
                        else if (selection == 3) {
                            handleAuthResponse(responseMap);
                        } else if (selection == 4) {
                            String errorCaptcha = (String) responseMap.get("errorCaptcha");
                            if (StringUtils.isNotEmpty(errorCaptcha)) {
                                AlertHelper.showMessage(errorCaptcha, ExistingUserLogin.this);
                            } else {
                                showCaptcha(responseMap);
                            }
                        }
                    } catch (Exception ex) {
                        AlertHelper.showMessage("An Error has Occured!! Please try again.", ExistingUserLogin.this);
                    }
                }
            }
        }

        public void dismissErrorDialog(DialogInterface dialog, int id) {
            dialog.dismiss();
        }
    }

    // Invoked by clicking system menu's back arrow button
    // Goes back to PSP original home screen
    @Override
    public void onBackPressed() {
        Intent intent = new Intent(this, HomePage.class);
        // The home page below is brought back and the screens above it closed. Single-top keeps it
        // rather than recreating it, since destroying it ends the process.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        this.startActivity(intent);
        overridePendingTransition(R.anim.enter_right, R.anim.leave_right);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            this.onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The resources are set again on resume because ResourceHelper holds them as shared state
        // that another screen may have changed.
        ResourceHelper.setResources(getResources());
    }

    /**
     * Invoked by startLoginIdValidation() and validateAndAuthenticate()
     * Displays input validation error in the associated TextField
     **/
    public final void showFieldError(EditText control, String msg) {
        // The message is placed inside HTML so it is displayed in red; the field is then emptied
        // so the user has to type the value again.
        control.setError(Html.fromHtml("<font color='red'>" + msg + "</font>"));
        control.setText("");
    }

    // Invoked on clicking 'Next' button after entering User Login Id on Login form
    // Validates the entered Login Id and initiates the server resource URL request
    public void startLoginIdValidation() {
        AsyncTask<String, String, HashMap<String, Object>> task;
        try {
            if (!NetworkUtils.isNetworkAvailable(getSystemService(CONNECTIVITY_SERVICE))) {
                AlertHelper.showMessage("CONNECTION UNAVAILABLE !", this);
                (findViewById(R.id.loginButton)).setEnabled(true);
            } else if (StringUtils.isEmpty(loginId)) {
                (findViewById(R.id.loginButton)).setEnabled(true);
                showFieldError(findViewById(R.id.loginId), "Please enter Login ID.");
            } else if (!this.isValidLoginId(loginId)) {
                (findViewById(R.id.loginButton)).setEnabled(true);
                showFieldError(findViewById(R.id.loginId), "Please enter valid Login ID.");
            } else {
                // loginId is replaced by its encrypted form, so a later stage that reads this
                // field sends the encrypted value and does not re-read the text box.
                loginId = AlertHelper.encode(loginId);
                task = new LoginTask();
                ProgressDialogManager.getInstance().show(this, "Please wait....", task);
                task.execute("1", getString(R.string.PSPUrl) + getString(R.string.loginUrl));
            }
        } catch (Exception ex) {
            AlertHelper.showMessage("An Error has Occured!! Please try again.", this);
        }
    }

    // Invoked on clicking 'Login' button after entering User Name, Password and Captcha on Login form
    // Submits entered user credentials to the server
    public void startAuthentication() {
        if (!NetworkUtils.isNetworkAvailable(getSystemService(CONNECTIVITY_SERVICE))) {
            AlertHelper.showMessage("CONNECTION UNAVAILABLE !", this);
        } else {
            AsyncTask<String, String, HashMap<String, Object>> task = new LoginTask();
            ProgressDialogManager.getInstance().show(ExistingUserLogin.this, "Please wait....", task);
            task.execute("2", AlertHelper.baseUrl + getString(R.string.loginUrl));
        }
    }

    // Invoked on clicking 'Login' button after entering User Name, Password and Captcha on Login form
    // Validates the entered user credentials and initiates authentication with the server
    public void validateAndAuthenticate() {
        try {
            if (!NetworkUtils.isNetworkAvailable(getSystemService(CONNECTIVITY_SERVICE))) {
                AlertHelper.showMessage("CONNECTION UNAVAILABLE !", this);
                findViewById(R.id.loginSubmitButton).setEnabled(true);
            } else if (StringUtils.isEmpty(this.captchaText)) {
                findViewById(R.id.loginSubmitButton).setEnabled(true);
                showFieldError(findViewById(R.id.captcha), "Please enter characters displayed in the image.");
            } else if (StringUtils.isEmpty(password)) {
                findViewById(R.id.loginSubmitButton).setEnabled(true);
                showFieldError((EditText) findViewById(R.id.userPassword), "Please enter Password");
            } else if (!this.isValidPassword(password)) {
                findViewById(R.id.loginSubmitButton).setEnabled(true);
                showFieldError((EditText) findViewById(R.id.userPassword), "The password must contain one digit (0-9), one lowercase (a-z) or uppercase (A-Z) character. It can contain minimum 8 and maximum 14 characters");
            } else {
                // loginId is read again from the text box in submitCredentials before this runs,
                // so it is encrypted only once per submit.
                loginId = AlertHelper.encode(loginId);
                password = AlertHelper.encode(password);
                this.startAuthentication();
            }
        } catch (Exception ex) {
            AlertHelper.showMessage("An Error has Occured!! Please try again.", this);
        }
    }
}
