/*
 * Drives the screen shown before paying for one application reference number. onCreate reads the
 * shared map from AlertHelper.sharedData, picks the button label and payment mode from its MODE
 * and APPT_COUNT entries, and starts PaymentDataTask, which posts the reference number and fills
 * the fee, contact and appointment fields from the reply. The task also stores those values back
 * into paymentData and arms the calendar picker with the returned date limits. The button then
 * either confirms and downloads a challan PDF through DownloadManager, or shows a caution dialog
 * and opens PaymentActivity. paymentModeCode, paymentData and the button label are shared between
 * the UI callbacks and the task.
 */
package gov.fenriria.psp.online.secure;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import gov.fenriria.psp.R;
import gov.fenriria.psp.online.login.ExistingUserLogin;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import unnamed.AlertHelper;
import unnamed.BaseActivity;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import unnamed.JsonArray;
import unnamed.NetworkUtils;
import unnamed.ProgressDialogManager;
import unnamed.ResponseMap;
import org.apache.commons.lang3.StringUtils;

public class PrePaymentActivity extends BaseActivity	implements DatePickerDialog.OnDateSetListener 
{
    /**
     * Application reference number, taken from the ARN entry in onCreate and used in the request,
     * the challan query and the PDF file name.
     */
    public String arn;
    public EditText dateField;
    public ImageView calendarIcon;
    /**
     * Shared map read from AlertHelper.sharedData; the task adds fetched values to it and
     * openPaymentActivity publishes it again.
     */
    public ResponseMap paymentData = null;
    public Button nextButton;
    public DatePickerDialog datePicker;
    public String applicantName;
    public String applicationType;
    public String contactNumber;
    public String amountToBePaid;
    public String applicableFees;
    public String serviceType;
    public String reissueFlag;
    public String pccFlag;
    public String dateOfBirth;
    /**
     * Payment mode code sent to the server: "L" for challan, "I" for online payment, and empty
     * while no mode is chosen.
     */
    public String paymentModeCode = "";
    /**
     * Parses the minDate and maxDate values of the reply, as in 2024-01-31 style text with year
     * first.
     */
    public SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
    /**
     * Parses the available and unavailable date lists and formats the chosen appointment date, day
     * first with slashes.
     */
    public SimpleDateFormat displayDateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH);
    public String minDate;
    public String maxDate;
    /**
     * Date lists from the reply, read by showDatePicker; either may be null, and then that
     * restriction is skipped.
     */
    public JsonArray availableDates;
    public JsonArray unavailableDates;
    
    public DownloadManager downloadManager;
    /**
     * Tracks whether downloadReceiver is registered, so it is registered at most once and
     * onDestroy unregisters only a registered receiver.
     */
    public boolean receiverRegistered = false;
    public String challanUrl;
    /**
     * Text of the chosen spinner entry; it starts as the placeholder entry until a real mode is
     * picked.
     */
    public String selectedPaymentMode = "---- SELECT ----";
    /**
     * Starts applicationType as empty, so the challan query sends an empty schemeType when the
     * reply carries no application type.
     */
    public PrePaymentActivity() {
        applicationType = "";
    }
    /**
     * Form fields for the prepayment post, rebuilt on each run of the task.
     */
    public HashMap<String, String> requestParams = null;

    @Override
    @SuppressLint("SourceLockedOrientationActivity")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fixes the screen to portrait, so a rotation does not recreate the activity and restart
        // the fetch.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        try {
            ViewGroup contentFrame = findViewById(R.id.content_frame);
            getLayoutInflater().inflate(R.layout.activity_pre_payment, contentFrame, true);
            ((TextView) findViewById(R.id.tv_name)).setText(R.string.book_appointment);

            // A null shared map makes the next reads throw, and the outer catch then sends the
            // user to the login screen.
            paymentData = AlertHelper.sharedData;
            dateField = findViewById(R.id.dateText);
            calendarIcon = findViewById(R.id.calender);

            paymentModeCode = (String)paymentData.get("MODE");
            arn = (String)paymentData.get("ARN"); 


            nextButton = findViewById(R.id.next);
            // An empty MODE means the user still has to choose how to pay, so the mode row is
            // shown; "L" goes straight to the challan label, and any other code to pay-and-book.
            if( StringUtils.isEmpty(paymentModeCode) ) {
                nextButton.setText(" Pay Now >> ");
                ((TextView) findViewById(R.id.r5c1)).setText(getText(R.string.note3));
                findViewById(R.id.tableRowResultRow9c).setVisibility(View.VISIBLE);
                // The cast unboxes a Long, so a missing APPT_COUNT throws and ends in the
                // session-timeout path below.
                if( ((Long)paymentData.get("APPT_COUNT")) > 0 ) {
                    ((Spinner)findViewById(R.id.paymentMode)).setSelection(2);
                    findViewById(R.id.paymentMode).setEnabled(false);
                    selectedPaymentMode = "Online Payment";
                    paymentModeCode = "I";
                } else {
                    findViewById(R.id.paymentMode).setVisibility(View.VISIBLE);
                    ((Spinner)findViewById(R.id.paymentMode)).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {        
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view,
                                int position, long id) {
                            // Matches the entry text exactly; any entry other than "Challan" or
                            // "Online Payment", such as the placeholder, clears the code so the
                            // pay button asks for a mode.
                            selectedPaymentMode = parent.getItemAtPosition(position).toString();
                            if( selectedPaymentMode.equals("Challan") ) {
                                paymentModeCode = "L";
                                nextButton.setText(" Generate Challan >> ");
                            } else if( selectedPaymentMode.equals("Online Payment") ) {
                                paymentModeCode = "I";
                                nextButton.setText("  Pay Now >>  ");
                            } else {
                                paymentModeCode = "";
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> arg0) {
                            // Resets to the same state as the placeholder entry.
                            selectedPaymentMode = "---- SELECT ----";
                            paymentModeCode = "";
                        }                   
                    }); 
                }
            } else if( "L".equals(paymentModeCode) ) {
                // Mode "L" keeps the challan flow and shows the same note as the unselected case.
                nextButton.setText(" Generate Challan >> ");
                ((TextView) findViewById(R.id.r5c1)).setText(getText(R.string.note3));
            } else {
                // Any other non-empty MODE is taken as an online payment that also books the
                // appointment.
                nextButton.setText("  Pay And Book Appointment >>  ");
                ((TextView) findViewById(R.id.r5c1)).setText(getText(R.string.note5));
            }

            // The fetch runs only with a network connection; otherwise only a message is shown and
            // the fields stay unfilled.
            try {
                if(!NetworkUtils.isNetworkAvailable(getSystemService(CONNECTIVITY_SERVICE))) {
                    AlertHelper.showMessage("CONNECTION UNAVAILABLE !", this);
                } else {
                    PaymentDataTask myAsyncTask = new PaymentDataTask();
                    // The progress dialog is shown before execute, and onPostExecute dismisses it
                    // whatever the result.
                    ProgressDialogManager.getInstance().show(PrePaymentActivity.this, "Please wait....", myAsyncTask);
                    // The first argument picks the request branch in doInBackground, and the
                    // second is the full prepayment URL.
                    myAsyncTask.execute("1", AlertHelper.baseUrl + getString(gov.fenriria.psp.R.string.mobilePrePaymentUrl));
                }
            } catch (Exception e) {
                AlertHelper.showMessage("An Error has Occured!! Please try again.", this);
                // A failure while starting the task opens the applicant home screen; setup still
                // goes on and attaches the button listener below.
                startActivity(new Intent(PrePaymentActivity.this, ApplicantHomeActivity.class));
            }
            // The listener is attached whether or not the fetch started, so the button works even
            // with empty fields.
            nextButton.setOnClickListener(view -> onPayButtonClick(view));
        } catch (Exception ex) {
            // Any exception during setup, such as a missing shared map or a missing view, is
            // treated as an expired session; the flags clear the current task so back does not
            // return here.
            AlertHelper.showMessage("Session timed out. Please login again.", this);
        	Intent intent = new Intent(this, ExistingUserLogin.class);
            intent.addCategory(Intent.CATEGORY_HOME);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            overridePendingTransition(R.anim.enter_right, R.anim.leave_right);
        }
    }

    /**
     * Posts the prepayment request off the UI thread, then fills the screen and paymentData from
     * the reply on the UI thread.
     */
    public class PaymentDataTask extends AsyncTask<String, String, HashMap<String, Object>> {

        public PaymentDataTask() {
        }

        @SuppressLint("WrongThread")
        @Override
        public HashMap<String, Object> doInBackground(String... uri) {
            HashMap<String, Object> map = new HashMap<>();
            try {
                // Only selection 1 sends a request; any other value returns a map with a null
                // source.
                int selection = Integer.parseInt(uri[0]);
                ResponseMap response = null;
                if(selection == 1) {
                    requestParams = new HashMap<>();
                    // Reads the label set in onCreate. The match is exact, spaces included, so
                    // only the single-space label matches and sends appRefNo alone; mode "L" adds
                    // payMode; any other case posts an empty form.
                    if(" Pay Now >> ".equals(nextButton.getText().toString()) ) {
                        requestParams.put("appRefNo", arn);
                    } else if( "L".equals(paymentModeCode) ) {
                        requestParams.put("appRefNo", arn);
                        requestParams.put("payMode", paymentModeCode);
                    }
                    // An exception here or in parsing skips both puts below, leaving the map
                    // empty, which onPostExecute reports as an error.
                    response = NetworkUtils.postFormForResult(uri[1], requestParams);
                } 
                // Boxes the int into an Integer, which onPostExecute casts back.
                map.put("selection", selection);
                map.put("source", response);
            } catch (Exception e) {
            }
            return map;
        }

        @Override
        public void onPostExecute(HashMap<String, Object> map) {
            ProgressDialogManager.getInstance().dismiss();
            // An empty map means the request failed. The progress dialog is already dismissed, and
            // the generic error is shown.
            if(map==null || map.size() <= 0) {
                AlertHelper.showMessage("An Error has Occured!! Please try again.", PrePaymentActivity.this);
                return ;
            }
            // A null result skips all filling silently, with no message and with the fields left
            // blank.
            Integer selection = (Integer) map.get("selection");
            ResponseMap result = (ResponseMap) map.get("source");
            try {
                if(selection == 1 && result != null) {
                    String errorString = (String) result.get("errorString");
                    // A reply other than HTTP 200 comes back empty, with its reason only in
                    // NetworkUtils.errorMessage.
                    if(StringUtils.isEmpty(errorString)) {
                        errorString = NetworkUtils.errorMessage;
                    }
                    if(StringUtils.isNotEmpty(errorString)) {
                        // The invalidAccess reply is matched case-insensitively and sends the user
                        // back to login; any other error text is shown in a dialog whose OK opens
                        // the worklist.
                        if(errorString.equalsIgnoreCase("invalidAccess")) {
                            Intent in = new Intent(PrePaymentActivity.this, ExistingUserLogin.class);
                            AlertHelper.showMessage("Session Logged Out.", PrePaymentActivity.this);
                            startActivity(in);
                        } else if(StringUtils.isNotEmpty(errorString)) {
                            // Not cancelable, so the user can only leave through OK and the
                            // worklist.
                            AlertDialog.Builder builder = new AlertDialog.Builder(PrePaymentActivity.this);
                            builder.setMessage(errorString)
                            .setCancelable(false)
                            .setPositiveButton("OK", (dialog, which) -> navigateToWorklist(dialog, which));
                            builder.show();
                        }
                    } else {
                        // Re-reads the shared map, so the values below are written into whatever
                        // map is shared when the reply arrives.
                        paymentData = AlertHelper.sharedData;
                        // Missing name parts show as "null"; for example GIVEN_NAME "RAM" and
                        // SURNAME "KUMAR" give "RAM KUMAR". This local value shadows the
                        // applicantName field.
                        String applicantName = paymentData.get("GIVEN_NAME") + " " + paymentData.get("SURNAME");
                        ((TextView) findViewById(R.id.selectedName)).setText(applicantName);
                        ((TextView) findViewById(R.id.selectedArn)).setText((String) paymentData.get("ARN"));

                        // The amount must be a Double or the cast throws into the generic error.
                        // For example 1500.0 with rebateAmount 500 displays "1500.0 (After rebate
                        // of Rs.500/-)".
                        Double amount = (Double) result.get("amountToBePaid");
                        String rebateDetail = "";
                        if (result.get("rebateAmount") != null) {
                            rebateDetail = " (After rebate of Rs." + result.get("rebateAmount") + "/-)";
                        }
                        ((TextView) findViewById(R.id.totalAmountTobePaid))
                            .setText(amount + rebateDetail);
                        ((TextView) findViewById(R.id.selectedApplicableFees1)).setText(String.valueOf(result.get("applicableFees")));
                        ((TextView) findViewById(R.id.selectedServiceType)).setText((String) result.get("serviceType"));

                        // The application type row is hidden when the reply has no type.
                        if (StringUtils.isNotEmpty((String) result.get("applicationType"))) {
                            ((TextView) findViewById(R.id.selectedApplicationType)).setText((String) result.get("applicationType"));
                        } else {
                            findViewById(R.id.tableRowResultRow7).setVisibility(View.GONE);
                        }
                        ((TextView) findViewById(R.id.contactNumber)).setText((String) result.get("contactNumber"));

                        // Only bookFlag "Y" shows the earliest-date message; Html.fromHtml renders
                        // its bold text and red date.
                        if ("Y".equals(result.get("bookFlag"))) {
                            String msgText = "<b>EARLIEST APPOINTMENT AVAILABLE FOR <font color=\"red\">"+result.get("apptDate")+"</font>. To proceed click Pay and Book Appointment";
                            // The date-picker row is shown only when calendarDisplayFlag is "Y",
                            // and the message then mentions picking another date.
                            if (StringUtils.isNotEmpty((String) result.get("calendarDisplayFlag")) && "Y".equals(result.get("calendarDisplayFlag"))) {
                                msgText = msgText + " or Select another Appointment Date";
                                findViewById(R.id.tableRowResultRow11).setVisibility(View.VISIBLE);
                            }
                            msgText = msgText + ".</b>";
                            ((TextView) findViewById(R.id.apptAvailableText)).setText(Html.fromHtml(msgText));
                        } else {
                            findViewById(R.id.apptAvailableText).setVisibility(View.GONE);
                        }

                        // Kept in fields because showDatePicker reads them each time the calendar
                        // is opened.
                        minDate = (String)result.get("minDate");
                        maxDate = (String)result.get("maxDate");
                        availableDates = (JsonArray)result.get("dates");
                        unavailableDates = (JsonArray)result.get("unavailDates");
                        
                        // The calendar icon responds only after a successful reply, so the picker
                        // never opens without its date limits.
                        calendarIcon.setOnClickListener(view -> showDatePicker(view));

                        // String.valueOf turns a missing fee into the text "null", while the other
                        // values are stored as returned, null included.
                        paymentData.put("SERVICE_TYPE", result.get("serviceType"));
                        paymentData.put("APPLICATION_TYPE", result.get("applicationType"));
                        paymentData.put("APPLICABLE_FEES", String.valueOf(result.get("applicableFees")));
                        paymentData.put("AMOUNT_TO_BE_PAID", String.valueOf(result.get("amountToBePaid")));

                        // Stores the full name built above; generateChallan reads it back as
                        // APPL_FULL_NAME.
                        paymentData.put("APPL_FULL_NAME", applicantName);
                        paymentData.put("PAY_MODE", result.get("payMode"));
                        paymentData.put("IS_REISSUE", result.get("isReissue"));
                        paymentData.put("IS_PCC", result.get("isPcc"));
                        paymentData.put("CONTACT_NUMBER", result.get("contactNumber"));
                    }
                }
            } catch(Exception ex) {
                System.out.println("Exception is "+ ex);
                AlertHelper.showMessage("An Error has Occured!! Please try again.", PrePaymentActivity.this);
            }
        }

        /**
         * Opens a single shared picker instance, reset to today on each call, then limits it to
         * the range and dates from the reply.
         */
        private void showDatePicker(View view) {
            final Calendar calendar = Calendar.getInstance();
            // Later calls reuse the dialog through initialize instead of creating a new one.
            if( datePicker == null ) {
                datePicker = DatePickerDialog.newInstance(PrePaymentActivity.this, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
            } else {
                datePicker.initialize(PrePaymentActivity.this, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
            }
            // Limits are applied in order. A parse failure, such as a null minDate, skips every
            // limit after it, and the picker still opens.
            try {
                Date date = isoDateFormat.parse(minDate);
                datePicker.setMinDate(toCalendar(date));
                date = isoDateFormat.parse(maxDate);
                datePicker.setMaxDate(toCalendar(date));
                if( availableDates != null ) {
                    Calendar[] availableDateArray = new Calendar[availableDates.size()];
                    for( int i = 0; i < availableDates.size(); i++ ) {
                        // List entries use the day-first format, unlike the ISO minDate and
                        // maxDate.
                        date = displayDateFormat.parse((String)availableDates.get(i));
                        availableDateArray[i] = toCalendar(date);
                    }
                    datePicker.setSelectableDays(availableDateArray);
                }
                if( unavailableDates != null ) {
                    Calendar[] unavailableDateArray = new Calendar[unavailableDates.size()];
                    for( int i = 0; i < unavailableDates.size(); i++ ) {
                        date = displayDateFormat.parse((String)unavailableDates.get(i));
                        unavailableDateArray[i] = toCalendar(date);
                    }
                    // Unavailable days are both disabled and highlighted, so they stay visible but
                    // cannot be picked.
                    datePicker.setDisabledDays(unavailableDateArray);
                    datePicker.setHighlightedDays(unavailableDateArray);
                }
            } catch( Exception ex ) {
                //do nothing
            }
            // The chosen date comes back through onDateSet on the activity.
            datePicker.show(getSupportFragmentManager(), "Datepickerdialog");
        }

        /**
         * Closes the error dialog, then opens the worklist.
         */
        private void navigateToWorklist(DialogInterface dialog, int id) {
        	dialog.dismiss();
        	PrePaymentActivity.this.startActivity(new Intent(PrePaymentActivity.this, UserWorklist.class));
        }
    }

	/**
	 * Checks the mode before paying. Challan asks for confirmation first; when the mode row is
	 * shown, a mode must be chosen; otherwise the caution dialog opens directly.
	 */
	private void onPayButtonClick(View view) {
        try {
            // The confirm dialog's Yes builds and downloads the challan, and No only cancels the
            // dialog.
            if( "L".equals(paymentModeCode) ) {
                AlertDialog.Builder builder = new AlertDialog.Builder(PrePaymentActivity.this);
                builder.setMessage(getText(R.string.note4))
                .setCancelable(false)
                .setPositiveButton("Yes", (dialog, which) -> PrePaymentActivity.this.generateChallan(dialog, which))
                .setNegativeButton("No", (dialog, which) -> cancelDialog(dialog, which));
                AlertDialog alert = builder.create();
                alert.show();
            } else if (findViewById(R.id.tableRowResultRow9c).getVisibility() == View.VISIBLE) {
                if( StringUtils.isEmpty(paymentModeCode) ) {
                    AlertHelper.showMessage("Please select Payment Mode",PrePaymentActivity.this);
                } else {
                    showPaymentCautionDialog();
                }
            } else {
                showPaymentCautionDialog();
            }
        } catch(Exception e) {
            AlertHelper.showMessage("CONNECTION ERROR",PrePaymentActivity.this);
        }
	}        

    /**
     * Builds the challan query from the values the fetch stored in paymentData, then starts the
     * download once permission is held.
     */
    private void generateChallan(DialogInterface dialog, int id) {
        
        applicantName = (String)paymentData.get("APPL_FULL_NAME");            
        // An empty or missing type keeps the previous applicationType, which starts as "".
        if( StringUtils.isNotEmpty((String)paymentData.get("APPLICATION_TYPE")) ) {
            applicationType = (String)paymentData.get("APPLICATION_TYPE");
        }
        reissueFlag = (String)paymentData.get("IS_REISSUE");
        pccFlag = (String)paymentData.get("IS_PCC");            
        amountToBePaid = (String)paymentData.get("AMOUNT_TO_BE_PAID");
        applicableFees = (String)paymentData.get("APPLICABLE_FEES");
        serviceType = (String)paymentData.get("SERVICE_TYPE");
        dateOfBirth = (String)paymentData.get("DOB");
        contactNumber = (String)paymentData.get("CONTACT_NUMBER");
        // The values come from what the fetch stored in paymentData. If the fetch did not
        // complete, they are null and appear as "null" in the query. Each value is encoded, for
        // example "RAM KUMAR" becomes "RAM%20KUMAR" and "+91" becomes "%2B91".
        challanUrl = AlertHelper.baseUrl + getString(R.string.mobilePaymentUrl) + "?appRefNo=" + Uri.encode(arn) + "&appName="
                    + Uri.encode(applicantName) + "&schemeType=" + Uri.encode(applicationType) + "&isReissue=" + Uri.encode(reissueFlag)
                    + "&isPcc=" + Uri.encode(pccFlag) + "&fee=" + Uri.encode(amountToBePaid) + "&totalFee=" + Uri.encode(applicableFees)
                    + "&DOB=" + Uri.encode(dateOfBirth) + "&payMode=L"
                    + "&serviceType=" + Uri.encode(serviceType) + "&contactNumber=" + Uri.encode(contactNumber);
        // Request code 1 matches the case in onRequestPermissionsResult, which starts the download
        // when permission is granted later.
        try {
            if(AlertHelper.checkPermission(PrePaymentActivity.this, 1)) {
                startChallanDownload();
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Cancels the dialog, so No leaves the screen unchanged.
     */
    public static void cancelDialog(DialogInterface dialog, int id) {
        dialog.cancel();
    }

    /**
     * Not cancelable, so the only way on is the OK button, which leads to the payment screen.
     */
    public final void showPaymentCautionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(PrePaymentActivity.this);
        builder.setTitle("CAUTION");
        builder.setMessage("After the online payment, you will see a confirmation message of the appointment booking.\n"
                + "If such a confirmation message is not displayed, please log in again and click on the 'Track Payment Status' link "
                + "for your ARN to validate the payment status.\nYou may click on the 'Pay and Schedule Appointment' link to book the appointment "
                + "after the payment status is displayed as successful.")
            .setCancelable(false)
            .setPositiveButton("OK, I understand", (dialog, which) -> onCautionAccepted(dialog, which));
        builder.show();
    }
    
    private void onCautionAccepted(DialogInterface dialog, int id) {
        dialog.dismiss();
        openPaymentActivity();        
    }

    /**
     * Stores paymentData, including any fetched values and calApptDate, as the shared map before
     * opening PaymentActivity.
     */
    public void openPaymentActivity() {
        Intent in = new Intent(PrePaymentActivity.this, PaymentActivity.class);
        AlertHelper.sharedData = paymentData;
        startActivity(in);
    }
    
    /**
     * Receives the picked date, pads it to the day-first format and stores it in paymentData as
     * calApptDate.
     */
    @Override
    public void onDateSet(DatePickerDialog view, int year, int month, int day) {
        // The picker's month is zero-based, so 1 is added.
        String monthStr = String.valueOf(month+1);
        String dayStr = String.valueOf(day);

        // Single digits are padded; for example month index 2 and day 5 give "05/03/" followed by
        // the year.
        dayStr = (dayStr.length()==1) ? "0"+dayStr : dayStr;
        monthStr = (monthStr.length()==1) ? "0"+monthStr : monthStr;
        String dob = dayStr + "/" + monthStr + "/" + year;
        
        try {
            Date date;
            // Parsing and formatting again produce the same text in the one fixed format; a parse
            // failure leaves the field and map unchanged.
            date = displayDateFormat.parse(dob);                            
            dob = displayDateFormat.format(date);
            dateField.setText(dob);
            paymentData.put("calApptDate", dateField.getText().toString());
        } catch (Exception e) {
            e.getMessage();
        }           
    }
    // Handling Hardware Back Key Event
    @Override
    public void onBackPressed() 
    {
        // Back always opens the worklist, and because super is not called the default back action
        // never runs here.
        Intent home = new Intent(this, UserWorklist.class);
        home.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(home); 
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering a receiver that was never registered throws, so the flag guards the call.
        if (receiverRegistered) {
            unregisterReceiver(downloadReceiver);
        }
    }

    /**
     * Returns a Calendar in the default time zone set to the given instant.
     */
    public final Calendar toCalendar(Date date){ 
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return cal;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 1, the storage check from generateChallan, is handled; other codes are
        // ignored.
        switch (requestCode) {
            case 1: {
                // An empty result array means the request was interrupted, so nothing is
                // downloaded.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startChallanDownload();
                }
                return;
            }
        }
    }
    /**
     * Shows a completion dialog for each ACTION_DOWNLOAD_COMPLETE broadcast it receives, and its
     * OK opens the worklist.
     */
    public BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        private void navigateToWorklist(DialogInterface dialog, int id) {
        	dialog.dismiss();
        	PrePaymentActivity.this.startActivity(new Intent(PrePaymentActivity.this, UserWorklist.class));
        }
		@Override
        public void onReceive(Context context, Intent intent) {
            AlertDialog.Builder builder = new AlertDialog.Builder(PrePaymentActivity.this);
            // Names the public Downloads folder, the same one the request saves into.
            builder.setMessage("Challan downloaded in " + Environment.DIRECTORY_DOWNLOADS)
            .setCancelable(false)
            .setPositiveButton("OK", (dialog, which) -> navigateToWorklist(dialog, which));
            builder.show();
        }
    };
    /**
     * Queues the challan PDF download and registers the completion receiver; any failure is only
     * printed, with no message to the user.
     */
    public final void startChallanDownload() {
        try {
            Uri Download_Uri = Uri.parse(challanUrl);
            DownloadManager.Request request = new DownloadManager.Request(Download_Uri);           
            // Sends the cookies CookieManager holds for the challan URL, so the download carries
            // the same cookies as the app's other web requests.
            String cookie = CookieManager.getInstance().getCookie(challanUrl);
            request.addRequestHeader("Cookie", cookie);

            request.allowScanningByMediaScanner();
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // The file is named after the reference number, for example Challan_ followed by the
            // ARN and .pdf, in the public Downloads folder.
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,"Challan_"+arn+".pdf");
            downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            // The returned download id is not kept.
            downloadManager.enqueue(request);
            // The receiver is registered with the first enqueue only and released in onDestroy.
            if (!receiverRegistered) {
                registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
                receiverRegistered = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
