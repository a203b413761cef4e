/*
 * Lets a signed-in user view and edit their profile. On creation it fetches the current profile
 * and fills the form and the hint-question spinner. On submit, validateAndSubmit checks every
 * field locally and then posts the changes. Both requests run through ProfileTask: its first
 * parameter picks the operation (1 fetches, 2 modifies), and the result map carries that choice
 * back so onPostExecute routes to populateFromProfile or showSubmitResult. The task reads the form
 * values through this activity's getters, so validateAndSubmit must copy them into the fields
 * first. The spinner listener sets hintQuestion, and the show/hide buttons set hintBlockFlag.
 */
package gov.fenriria.psp.online.secure;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import gov.fenriria.psp.R;
import gov.fenriria.psp.online.login.ExistingUserLogin;
import gov.fenriria.psp.online.registration.UserRegistrationHomeActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import unnamed.ProgressDialogManager;
import unnamed.BaseActivity;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import unnamed.ResponseMap;
import unnamed.AlertHelper;
import unnamed.NetworkUtils;

public class ManageProfile extends BaseActivity implements DatePickerDialog.OnDateSetListener {
    /**
     * Shared dd/MM/yyyy formatter used to display, parse and send dates. validateAndSubmit
     * switches it to non-lenient, and from then on the onDateSet round trip is strict too.
     */
    public final SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH);
    /**
     * Created on the first calendar click and reused after that.
     */
    public DatePickerDialog datePicker;

    public String givenName;
    public String surname;
    public String email;
    /**
     * Holds the value of the selected spinner option, which is a key of hintQuestions, or
     * "hintQues" for the placeholder.
     */
    public String hintQuestion = "";
    public String hintAnswer;
    public Date dob;
    /**
     * Sent to the server as hintAnsBlockFlag. It becomes "selected" when the hint rows are shown
     * and "notSelected" when they are hidden.
     */
    public String hintBlockFlag = "notSelected";

    /**
     * Maps each question key to its display text, as read from the profile response. It stays null
     * until a fetch succeeds.
     */
    public Map<String, String> hintQuestions;

    /**
     * Only closes the dialog, so the user stays on the form.
     */
    public static void dismissSuccessDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    public static void dismissErrorDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    public static void dismissHintErrorDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Static accessor the inner task uses to reach the shared formatter.
     */
    public static SimpleDateFormat getDateFormat(ManageProfile profile) {
        return profile.dateFormat;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // A failure anywhere in this setup, such as a missing view, falls to the outer catch,
            // which treats it as an expired session.
            ViewGroup contentFrame = findViewById(R.id.content_frame);
            LayoutInflater inflater = this.getLayoutInflater();
            inflater.inflate(R.layout.activity_manage_profile, contentFrame, true);
            TextView pageTitle = findViewById(R.id.tv_name);
            pageTitle.setText(R.string.modify_profile);
            ImageView imageViewURDOB = findViewById(R.id.calender);
            imageViewURDOB.setOnClickListener(this::onCalendarClicked);
            View showHintQuestionButton = findViewById(R.id.showHintQuestion);
            showHintQuestionButton.setOnClickListener(this::showHintQuestion);
            View hideHintQuestionButton = findViewById(R.id.hideHintQuestion);
            hideHintQuestionButton.setOnClickListener(this::hideHintQuestion);
            View submitButton = findViewById(R.id.buttonSubmit);
            submitButton.setOnClickListener(this::onSubmitClicked);
            View clearButton = findViewById(R.id.buttonClear);
            clearButton.setOnClickListener(this::onClearClicked);
            // Failures while starting the fetch show a message and leave by Back, not by the login
            // route.
            try {
                ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                if (NetworkUtils.isNetworkAvailable(connMgr)) {
                    AsyncTask task = new ProfileTask();
                    ProgressDialogManager progressDialog = ProgressDialogManager.getInstance();
                    // The dialog is shown before execute, and onPostExecute dismisses it.
                    progressDialog.show(ManageProfile.this, "Please wait....", task);
                    // "1" selects the profile fetch. The URL is the base address plus the resource
                    // path.
                    task.execute(new String[]{"1", AlertHelper.baseUrl + getString(R.string.mobileSearchProfile)});
                } else {
                    AlertHelper.showMessage("CONNECTION UNAVAILABLE !", this);
                }
            } catch (Exception e) {
                AlertHelper.showMessage("An Error has Occured!! Please try again.", this);
                onBackPressed();
            }
        } catch (Exception exception) {
            AlertHelper.showMessage("Session timed out. Please login again.", this);
            Intent intent = new Intent(this, ExistingUserLogin.class);
            intent.addCategory(Intent.CATEGORY_HOME);
            // These flags clear the back stack so the login screen starts a fresh task.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            overridePendingTransition(R.anim.enter_right,
                    R.anim.leave_right);
        }
    }

    private void onCalendarClicked(View view) {
        // The picker always opens on today, not on the date already in the field. The maximum date
        // keeps future days from being picked.
        final Calendar c = Calendar.getInstance();
        if (datePicker == null) {
            // Use the current date as the default date in the picker
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);

            // Create a new instance of the date picker
            datePicker = DatePickerDialog.newInstance(this, year, month, day);
        } else {
            // Reinitialising rebinds this listener and resets the picker to today.
            datePicker.initialize(this, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        }
        datePicker.setMaxDate(Calendar.getInstance());
        datePicker.show(
                getSupportFragmentManager(),
                "Datepickerdialog");
    }

    @Override
    public void onDateSet(DatePickerDialog view,
                  int selectedYear, int selectedMonth, int selectedDay) {
        String eDay = String.valueOf(selectedDay);
        // The picker's month is zero-based, hence +1. Day and month are padded to two digits, so
        // 2000, 0, 5 becomes "05/01/2000".
        String eMonth = String.valueOf(selectedMonth + 1);
        String eYear = String.valueOf(selectedYear);
        String dateSelected;
        if (eDay.length() == 1) {
            eDay = "0" + eDay;
        }
        if (eMonth.length() == 1) {
            eMonth = "0" + eMonth;
        }
        dateSelected = eDay + "/" + eMonth + "/" + eYear;
        try {
            TextView dateView = findViewById(R.id.dpResult);
            // Parses and reformats the text before showing it. If parsing fails, the field is left
            // as it was and the exception is ignored.
            dateView.setText(dateFormat.format(dateFormat.parse(dateSelected)));
        } catch (Exception e) {
            e.getMessage();
        }
    }

    /**
     * Inner, non-static task, so it can read the activity's fields from the background thread. It
     * returns a map with "selection" (the operation) and "source" (the server response).
     */
    public class ProfileTask extends AsyncTask<String, String, HashMap<String, Object>> {

        public ProfileTask() {
        }


        @Override
        public HashMap<String, Object> doInBackground(String... params) {
            HashMap<String, Object> map = new HashMap<>();
            ResponseMap responseMap = null;
            // params[0] must be a decimal string. It is parsed before the try block, so a bad
            // value is not caught here.
            Integer selection = Integer.valueOf(params[0]);
            try {
                switch (selection) {
                    case 1:
                        // The fetch posts no form data.
                        responseMap = NetworkUtils.postFormForResult(params[1], null);
                        break;
                    case 2:
                        HashMap<String, String> postData = new HashMap<>();
                        postData.put("givenName", ManageProfile.this.getGivenName());
                        postData.put("surname", ManageProfile.this.getSurname());
                        // getDob is non-null here, because validateAndSubmit only starts this task
                        // after the date has parsed.
                        postData.put("dob", getDateFormat(ManageProfile.this).format(ManageProfile.this.getDob()));
                        postData.put("email", ManageProfile.this.getEmail());
                        postData.put("hintQues", ManageProfile.this.getHintQuestion());
                        // Only the hint answer goes through AlertHelper.encode. The other fields
                        // are sent as typed.
                        postData.put("hintAns", AlertHelper.encode(ManageProfile.this.getHintAnswer()));
                        postData.put("hintAnsBlockFlag", ManageProfile.this.getHintBlockFlag());
                        responseMap = NetworkUtils.postFormForResult(params[1], postData);
                        break;
                    default:
                        break;
                }
            } catch (Exception ex) {

            }
            // Any exception in the request leaves the response null. The map is still returned so
            // that onPostExecute runs and dismisses the progress dialog.
            map.put("selection", selection);
            map.put("source", responseMap);
            return map;
        }

        @Override
        public void onPostExecute(HashMap<String, Object> map) {
            ProgressDialogManager progressDialog = ProgressDialogManager.getInstance();
            progressDialog.dismiss();
            ResponseMap responseMap = (ResponseMap) map.get("source");
            // errorString is read only when a response arrived.
            String error = responseMap != null ? (String) responseMap.get("errorString") : null;
            // The branch depends on the static NetworkUtils.errorMessage. When it is set, an
            // "invalidAccess" errorString sends the user to login; any other error shows a dialog
            // whose button opens the applicant home.
            if (StringUtils.isNotEmpty(NetworkUtils.errorMessage)) {
                if ("invalidAccess".equals(error)) {
                    Intent intent = new Intent(ManageProfile.this, ExistingUserLogin.class);
                    startActivity(intent);
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ManageProfile.this);
                    builder.setMessage(NetworkUtils.errorMessage)
                            .setTitle("Error")
                            .setIcon(R.drawable.error)
                            .setPositiveButton("Cancel", (dialog, which)->openHomeOnDismiss(dialog, which));
                    builder.show();
                }
            } else {
                // With no network error, the stored selection decides how the response is shown.
                // Any exception thrown while filling the screen is caught and ignored, so the
                // screen can be left partly updated.
                Integer selection = (Integer) map.get("selection");
                try {
                    switch (selection) {
                        case 1:
                            populateFromProfile(responseMap);
                            break;
                        case 2:
                            showSubmitResult(responseMap);
                            break;
                    }
                } catch (Exception ex) {

                }
            }
        }

        /**
         * Starts the applicant home without finishing this activity, so the activity stays on the
         * back stack.
         */
        private void openHomeOnDismiss(DialogInterface dialog, int which) {
            dialog.dismiss();
            Intent intent = new Intent(ManageProfile.this, ApplicantHomeActivity.class);
            startActivity(intent);
        }
    }

    private void onSubmitClicked(View view) {
        validateAndSubmit();
    }

    private void onClearClicked(View view) {
        clearFields();
    }


    /**
     * Shows the three hint rows. The flag it sets is later sent as hintAnsBlockFlag.
     */
    private void showHintQuestion(View view) {
        findViewById(R.id.tableRowUR9).setVisibility(View.VISIBLE);
        findViewById(R.id.tableRowUR10).setVisibility(View.VISIBLE);
        findViewById(R.id.tableRowUR6).setVisibility(View.VISIBLE);
        setHintBlockFlag("selected");
    }

    /**
     * Hiding tableRowUR10 makes validateAndSubmit skip the hint checks. The answer, spinner and
     * error are reset so no stale hint input remains.
     */
    private void hideHintQuestion(View view) {
        findViewById(R.id.tableRowUR9).setVisibility(View.GONE);
        findViewById(R.id.tableRowUR10).setVisibility(View.GONE);
        findViewById(R.id.tableRowUR6).setVisibility(View.GONE);
        setHintBlockFlag("notSelected");
        ((EditText) findViewById(R.id.editTextURHintAnswer)).setText("");
        ((Spinner) findViewById(R.id.ListURHintQuestion)).setSelection(0);
        ((EditText) findViewById(R.id.editTextURHintAnswer)).setError(null);
    }

    /**
     * Resets the inputs and their error marks only. The activity's fields, the hint flag and the
     * rows' visibility are left as they are.
     */
    public void clearFields() {
        ((EditText) findViewById(R.id.editTextURGivenName)).setText("");
        ((EditText) findViewById(R.id.editTextURSurName)).setText("");
        ((EditText) findViewById(R.id.dpResult)).setText("");
        ((EditText) findViewById(R.id.editTextUREmailId)).setText("");
        ((EditText) findViewById(R.id.editTextURHintAnswer)).setText("");
        ((Spinner) findViewById(R.id.ListURHintQuestion)).setSelection(0);
        ((EditText) findViewById(R.id.editTextURGivenName)).setError(null);
        ((EditText) findViewById(R.id.editTextURSurName)).setError(null);
        ((EditText) findViewById(R.id.dpResult)).setError(null);
        ((EditText) findViewById(R.id.editTextUREmailId)).setError(null);
        ((EditText) findViewById(R.id.editTextURHintAnswer)).setError(null);
    }

    /**
     * Copies the form into the fields, then runs every check without stopping at the first
     * failure, so each bad field gets its own error. It submits only if all checks pass. It
     * returns true even when no connection was available.
     */
    public boolean validateAndSubmit() {
        boolean result = true;
        this.setGivenName((((EditText) findViewById(R.id.editTextURGivenName)).getText().toString()));
        this.setSurname((((EditText) findViewById(R.id.editTextURSurName)).getText().toString()));
        this.setEmail((((EditText) findViewById(R.id.editTextUREmailId)).getText().toString()));
        this.setHintAnswer((((EditText) findViewById(R.id.editTextURHintAnswer)).getText().toString()));
        String dobStr = (((EditText) findViewById(R.id.dpResult)).getText().toString());
        try {
            // Non-lenient parsing makes a date such as "31/02/2000" fail instead of rolling into
            // March. Empty or unparseable text leaves dob null.
            dateFormat.setLenient(false);
            this.setDob(dateFormat.parse(dobStr));
        } catch (ParseException pe) {
            this.setDob(null);
        }

        // Given name is required. The pattern check and the length check both run, so the later
        // message replaces the earlier one. For example, 50 letters fails both and ends up showing
        // "Character count exceeded".
        if (StringUtils.isEmpty(this.getGivenName())) {
            result = false;
            showFieldError(((EditText) findViewById(R.id.editTextURGivenName)), "Please enter Given Name");
        } else {
            if (!isValidName(this.getGivenName())) {
                result = false;
                showFieldError(((EditText) findViewById(R.id.editTextURGivenName)), "Digits and Special characters are not allowed");
            }
            if (this.getGivenName().length() > 45) {
                result = false;
                showFieldError(((EditText) findViewById(R.id.editTextURGivenName)), "Character count exceeded");
            }
        }

		/* SURNAME VALIDATIONS */
        if (!isValidName(this.getSurname())) {
            // Surname is optional: the name pattern's outer group is optional, so an empty string
            // passes.
            result = false;
            showFieldError(((EditText) findViewById(R.id.editTextURSurName)), "Digits and Special characters are not allowed");
        } else {
            if (StringUtils.isNotEmpty(this.getSurname()) && this.getSurname().length() > 45) {
                result = false;
                showFieldError(((EditText) findViewById(R.id.editTextURSurName)), "Character count exceeded");
            } else {
                ((EditText) findViewById(R.id.editTextURSurName)).setError(null);
            }
        }


		/* DOB VALIDATIONS */
        try {
            // Rejects dates after now or before 01/01/1890. A parsed dob falls at midnight, so
            // today's date passes.
            Date currentDate = new Date(new Date().getTime());
            // This literal always parses. The catch below exists only because parse declares the
            // checked ParseException.
            Date specifiedDate = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH).parse("01/01/1890");
            if (this.getDob() == null) {
                result = false;
                showFieldError(((EditText) findViewById(R.id.dpResult)), "Please enter valid Date of Birth");
            } else if (this.getDob().after(currentDate)) {
                result = false;
                showFieldError(((EditText) findViewById(R.id.dpResult)), "Future date not allowed");
            } else if (this.getDob().before(specifiedDate)) {
                result = false;
                showFieldError(((EditText) findViewById(R.id.dpResult)), "Date should be after 01/01/1890");
            }
        } catch (ParseException pe) {
            pe.toString();
        }
		/* EMAIL VALIDATIONS */
        if (StringUtils.isEmpty(this.getEmail())) {
            // Email is required. The pattern is matched on the trimmed text, but the 35-character
            // limit counts the untrimmed text.
            result = false;
            showFieldError(((EditText) findViewById(R.id.editTextUREmailId)), "Please enter Email Id");
        } else {
            if (!isValidEmail(this.getEmail())) {
                result = false;
                showFieldError(((EditText) findViewById(R.id.editTextUREmailId)), "Please enter valid Email Id");
            }
            if (this.getEmail().length() > 35) {
                result = false;
                showFieldError(((EditText) findViewById(R.id.editTextUREmailId)), "Character count exceeded");
            }
        }
		/* HINT QUES/ANS VALIDATIONS */
        if (findViewById(R.id.tableRowUR10).getVisibility() == View.VISIBLE) {
            // Runs only while the hint rows are visible. The question must be non-empty, must not
            // be the placeholder text, and must pass isValidHintQuestion.
            if (StringUtils.isEmpty(this.getHintQuestion()) || "-- SELECT --".equals(this.getHintQuestion())) {
                result = false;
                AlertHelper.showMessage("Please select Hint Question ! ", this);
            } else {
                if (!isValidHintQuestion(this.getHintQuestion())) {
                    result = false;
                    AlertHelper.showMessage("Please select a valid Hint Question ! ", this);
                }
            }
            // An answer is required while the hint block is shown. It must use only allowed
            // characters and have at most 35 of them.
            if (StringUtils.isEmpty(this.getHintAnswer())) {
                result = false;
                showFieldError(((EditText) findViewById(R.id.editTextURHintAnswer)), "Please enter Hint Answer");
            } else {
                if (!isValidHintAnswer(this.getHintAnswer())) {
                    result = false;
                    showFieldError(((EditText) findViewById(R.id.editTextURHintAnswer)), "Only (a-z),(A-Z),(0-9) and (-._,:/()&) are allowed");
                }
                if (this.getHintAnswer().length() > 35) {
                    result = false;
                    showFieldError(((EditText) findViewById(R.id.editTextURHintAnswer)), "Character count exceeded");
                }
            }
        }

        // "2" selects the modify request, which sends the field values set above.
        if (result) {
            try {

                ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                if (NetworkUtils.isNetworkAvailable(connMgr)) {
                    AsyncTask task = new ProfileTask();
                    ProgressDialogManager progressDialog = ProgressDialogManager.getInstance();
                    progressDialog.show(ManageProfile.this, "Please wait....", task);
                    task.execute(new String[]{"2", AlertHelper.baseUrl + getString(R.string.mobileModifyProfile)});
                } else {
                    AlertHelper.showMessage("CONNECTION UNAVAILABLE !", this);
                }
            } catch (Exception e) {
                AlertHelper.showMessage("An Error has Occured!! Please try again.", this);
                // If the task cannot be started, the user is taken to the registration home.
                Intent intent = new Intent(this, UserRegistrationHomeActivity.class);
                startActivity(intent);
            }
        }
        return result;
    }

    /**
     * Marks the field with red error text and empties it, so the invalid input is discarded. A
     * later check on the same field replaces this message.
     */
    public final void showFieldError(EditText field, String error) {
        field.setError(Html.fromHtml(
                "<font color='red'>" + error + "</font>"));
        field.setText("");
    }

    /**
     * Null and empty both pass, because the pattern's whole group is optional. Otherwise the text
     * must start with a letter, followed by up to 44 letters, apostrophes or whitespace. For
     * example, "O'Neil" passes and "Ann2" fails.
     */
    public boolean isValidName(String name) {
        if (name == null) {
            return true;
        } else {
            Pattern pattern = Pattern.compile("^([A-Za-z]{1}[A-Za-z'\\s]{0,44})?$");
            Matcher matcher = pattern.matcher(name);
            return matcher.find() && matcher.end() == name.length() && matcher.start() == 0;
        }
    }

    public static boolean isValidEmail(String email) {
        boolean result = true;
        if (email == null) {
            result = true;
        } else {
            Pattern pattern = Pattern.compile("\\b(^['_A-Za-z0-9-]+(\\.['_A-Za-z0-9-]+)*@([A-Za-z0-9-])+(\\.[A-Za-z0-9-]+)*" +
                    "((\\.[A-Za-z0-9]{2,})|(\\.[A-Za-z0-9]{2,}\\.[A-Za-z0-9]{2,}))$)\\b", Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(email.trim());
            if (!matcher.matches()) {
                result = false;
            }
        }
        return result;
    }

    /**
     * The adapter shows each option's label through toString. Choosing an option writes its value
     * into hintQuestion.
     */
    public void populateHintSpinner(Spinner spinner, List<HintOption> spinnerArray) {

        ArrayAdapter<HintOption> spinnerArrayAdapter = new ArrayAdapter<>(this, R.layout.spinner_item, spinnerArray);
        spinnerArrayAdapter.setDropDownViewResource(R.layout.spinner_list_item);
        spinner.setAdapter(spinnerArrayAdapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View view, int position, long id) {
                Object item = parentView.getItemAtPosition(position);
                ManageProfile.this.setHintQuestion(((HintOption) item).value.toString());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }

        });
        // The spinner does not restore its selection from saved state, so after a rebuild it shows
        // the adapter's first option.
        spinner.setSaveEnabled(false);
    }

    /**
     * Rejects the placeholder, accepts an empty string, and otherwise accepts only text of up to
     * 70 allowed characters that equals one of the loaded questions, ignoring case. It compares
     * against the map keys, which the spinner stores, and the map values, the display texts.
     */
    public boolean isValidHintQuestion(String hintQuestion) {
        boolean result = false;
        //to handle spinner-first-option scenario
        if (hintQuestion.contains("SELECT")) {
            return result;
        }
        if ("".equals(hintQuestion)) {
            result = true;
        } else {
            // "Colour", in any case, is rewritten before matching against the loaded questions.
            if ("Colour".equalsIgnoreCase(hintQuestion)) {
                hintQuestion = "Favourite Colour";
            }
            // Allows up to 70 characters from the listed set: whitespace, digits, letters and - .
            // , ' : / ( ).
            Pattern pattern = Pattern.compile("^[\\s\\dA-Za-z\\-.,':/()]{0,70}$");
            Matcher matcher = pattern.matcher(hintQuestion);
            if (matcher.find() && matcher.end() == hintQuestion.length() && matcher.start() == 0) {
                // If no questions were loaded, every non-empty question is rejected.
                if (this.hintQuestions != null) {
                    List<String> hintQuestionsList = new ArrayList<String>();
                    for (String key : hintQuestions.keySet()) {
                        hintQuestionsList.add(key);
                        hintQuestionsList.add(hintQuestions.get(key));
                    }
                    // Scans from the end of the list. Order does not matter, because any
                    // case-insensitive match with a key or a display text is accepted.
                    int recList = hintQuestionsList.size();
                    while (recList > 0) {
                        if (hintQuestion.equalsIgnoreCase(hintQuestionsList.get(recList - 1))) {
                            result = true;
                            break;
                        }
                        recList--;
                    }
                }
            }
        }
        return result;
    }

    public boolean isValidHintAnswer(String hintAnswer) {
        // Empty is accepted here because validateAndSubmit already reports a missing answer on its
        // own.
        if (hintAnswer == null || "".equals(hintAnswer)) {
            return true;
        }

        // Allows up to 35 characters of whitespace, digits, letters and - . , ' : / ( ).
        Pattern pattern = Pattern.compile("^[\\s\\dA-Za-z\\-.,':/()]{0,35}$");
        Matcher matcher = pattern.matcher(hintAnswer);
        return matcher.find() && matcher.end() == hintAnswer.length() && matcher.start() == 0;
    }

    /**
     * Acts only on "PASS" or "FAIL". Any other resultString leaves the screen unchanged.
     */
    public void populateFromProfile(ResponseMap responseMap) {
        String resultString = (String) responseMap.get("resultString");
        String errorString = (String) responseMap.get("errorString");
        if ("PASS".equals(resultString)) {
            String pbo = (String) responseMap.get("pboNameReg");
            String userGivenName = (String) responseMap.get("givenName");
            String userSurname = (String) responseMap.get("surname");
            String dobStr = (String) responseMap.get("dob");
            String email = (String) responseMap.get("email");
            // HINT_QUESTIONS must be present in the response, or the loop below throws and
            // onPostExecute ignores the exception.
            hintQuestions = (Map<String, String>) responseMap.get("HINT_QUESTIONS");
            // Expects a year-month-day string and reorders it for display, so "1990-07-15" becomes
            // "15/07/1990".
            String[] dobSplit = dobStr.split("-");
            ((EditText) findViewById(R.id.registeredRPO)).setText(pbo);
            ((EditText) findViewById(R.id.editTextURGivenName)).setText(userGivenName);
            ((EditText) findViewById(R.id.editTextURSurName)).setText(userSurname);
            ((EditText) findViewById(R.id.dpResult)).setText(dobSplit[2] + "/" + dobSplit[1] + "/" + dobSplit[0]);
            ((EditText) findViewById(R.id.editTextUREmailId)).setText(email);
            // Each option shows the display text and stores the key. The order follows the
            // response map's key iteration.
            List<HintOption> spinnerArray = new ArrayList<>();
            for (String key : hintQuestions.keySet()) {
                HintOption hintOption = new HintOption(hintQuestions.get(key), key);
                spinnerArray.add(hintOption);
            }
            // The placeholder goes in first, at index 0, with value "hintQues", so the spinner
            // starts on it.
            spinnerArray.add(0, new HintOption("-- SELECT --", "hintQues"));
            Spinner hintQuestionSpinner = findViewById(R.id.ListURHintQuestion);
            populateHintSpinner(hintQuestionSpinner, spinnerArray);
        } else if ("FAIL".equals(resultString)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(errorString)
                    .setTitle("Error")
                    .setIcon(R.drawable.error)
                    .setPositiveButton("Cancel", (dialog, which) -> dismissHintErrorDialog(dialog, which));
            builder.show();
        }

    }

    /**
     * Shows "messageString" on PASS and "errorString" on FAIL, and does nothing otherwise. Both
     * dialogs only close, leaving the user on the form.
     */
    public void showSubmitResult(ResponseMap responseMap) {
        String resultString = (String) responseMap.get("resultString");
        if ("PASS".equals(resultString)) {
            String successMessage = (String) responseMap.get("messageString");
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(successMessage)
                    .setTitle("Success!!")
                    .setPositiveButton("OK", (dialog, which) -> dismissSuccessDialog(dialog, which));
            builder.show();
        } else if ("FAIL".equals(resultString)) {
            String hintError = (String) responseMap.get("errorString");
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(hintError)
                    .setTitle("Error")
                    .setIcon(R.drawable.error)
                    .setPositiveButton("Cancel", (dialog, which) -> dismissErrorDialog(dialog, which));
            builder.show();
        }
    }

    public Date getDob() {
        return dob;
    }

    public void setDob(Date dob) {
        this.dob = dob;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getGivenName() {
        return givenName;
    }

    public void setGivenName(String givenName) {
        this.givenName = givenName;
    }

    public String getHintAnswer() {
        return hintAnswer;
    }

    public void setHintAnswer(String hintAnswer) {
        this.hintAnswer = hintAnswer;
    }

    public String getHintBlockFlag() {
        return hintBlockFlag;
    }

    public void setHintBlockFlag(String hintBlockFlag) {
        this.hintBlockFlag = hintBlockFlag;
    }

    public String getHintQuestion() {
        return hintQuestion;
    }

    public void setHintQuestion(String hintQuestion) {
        this.hintQuestion = hintQuestion;
    }

    public String getSurname() {
        return surname;
    }

    public void setSurname(String surname) {
        this.surname = surname;
    }

    /**
     * Spinner entry: label is what ArrayAdapter displays through toString, and value is what the
     * selection listener stores.
     */
    public static class HintOption {
        public String label;
        public Object value;

        public HintOption(String label, Object value) {
            this.label = label;
            this.value = value;
        }

        @Override
        public String toString() {
            return label;
        }
    }
}
