/*
 * Sends an applicant's payment details to the server's payment page in a WebView and follows the
 * result pages that come back. onCreate takes the shared map from AlertHelper.sharedData, builds a
 * form body from its fields and posts it, and PaymentWebViewClient then watches each finished URL.
 * On the booking-success page it starts PaymentStatusTask, which posts to the results URL off the
 * main thread and parses the JSON reply. On success the task adds the appointment fields to the
 * same shared map before it opens AppointmentConfirmationActivity. requestType is set just before
 * that task runs and is checked when its reply arrives, and errors along the way show a message
 * and open the applicant home screen.
 */
package gov.fenriria.psp.online.secure;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import gov.fenriria.psp.R;

import unnamed.AlertHelper;
import unnamed.BaseActivity;
import unnamed.NetworkUtils;
import unnamed.ProgressDialogManager;
import unnamed.ResponseMap;
import unnamed.JsonParser;
import org.apache.commons.lang3.StringUtils;

public class PaymentActivity extends BaseActivity
{
    /**
     * Set in onCreate, and the page client blanks it once a result page is reached.
     */
    public WebView webView;
    /**
     * Holds the same map object as AlertHelper.sharedData after onCreate, so fields put into it
     * are seen through both references.
     */
    public ResponseMap paymentParams = null;
    /**
     * Names the request the running PaymentStatusTask serves; onPostExecute acts only when it
     * equals "callForSuccess", which is set on the booking-success page.
     */
    public String requestType = "";
    /**
     * True for two seconds after a first Back press; a second press in that window leaves the
     * screen.
     */
    public boolean exitArmed = false;

    /**
     * Reacts to the result pages of the payment flow
     */
    public class PaymentWebViewClient extends WebViewClient
    {

        /**
         * Dismiss callback for the OK button of the dialog built in onPageFinished.
         */
        public static void dismissDialog(DialogInterface dialog, int which)
        {
            dialog.dismiss();
        }

        @Override
        public void onPageFinished(WebView view, String url)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(PaymentActivity.this);
            builder.setMessage(Uri.parse(url).toString()).setCancelable(false).setPositiveButton("OK", (dialogInterface, i) -> dismissDialog(dialogInterface, i));

            builder.show();
            // Each branch is a substring test on the full URL, checked in order, so the
            // booking-success marker wins over the later failure, logout and pre-payment markers.
            if ((Uri.parse(url).toString().contains("mobileBookAppointmentSuccessAction")))
            {
                // Blanks the result page before fetching the booking result, so the WebView no
                // longer shows the server's page.
                webView.loadUrl("about:blank");
                try
                {

                    // With no connection only a message shows and no task starts, so the user
                    // stays on the blank page.
                    if (!NetworkUtils.isNetworkAvailable(getSystemService(Context.CONNECTIVITY_SERVICE)))
                    {
                        AlertHelper.showMessage("CONNECTION UNAVAILABLE !", PaymentActivity.this);
                    }
                    else
                    {
                        // Set before execute so that onPostExecute treats this reply as the
                        // booking result.
                        requestType = "callForSuccess";
                        PaymentStatusTask paymentStatusTask = new PaymentStatusTask();
                        // The task is handed to the progress dialog manager before it starts, and
                        // onPostExecute dismisses that dialog first.
                        ProgressDialogManager.getInstance().show(PaymentActivity.this, "Please wait....", paymentStatusTask);
                        // The results URL is the shared base URL plus the
                        // mobileFetchResultsActionUrl string resource.
                        paymentStatusTask.execute(AlertHelper.baseUrl + getString(R.string.mobileFetchResultsActionUrl));
                    }

                }
                catch (Exception e)
                {
                    String str = e.getMessage();
                    AlertHelper.showMessage("An Error has Occured!! Please try again.", PaymentActivity.this);
                    Intent i = new Intent(PaymentActivity.this, ApplicantHomeActivity.class);
                    startActivity(i);
                }
            }
            else if ((Uri.parse(url).toString().contains("mobileBookAppointmentFailureAction")) || ((Uri.parse(url).toString().contains("showAppointmentOnline"))) || ((Uri.parse(url).toString().contains("mobileFetchFailureResultsAction"))))
            {
                // Failure and fallback pages only blank the view, and no message or navigation
                // follows here.
                webView.loadUrl("about:blank");

            }
            else if ((Uri.parse(url).toString().contains("logout")))
            {
                webView.loadUrl("about:blank");
                try
                {
                    // A logout page shows either the connection message or the logged-out message,
                    // and in neither case does this branch navigate away.
                    if (!NetworkUtils.isNetworkAvailable(getSystemService(Context.CONNECTIVITY_SERVICE)))
                    {
                        AlertHelper.showMessage("CONNECTION UNAVAILABLE !", PaymentActivity.this);
                    }
                    else
                    {
                        AlertHelper.showMessage("Invalid Access. You have been logged out.", PaymentActivity.this);
                    }
                }
                catch (Exception e)
                {
                    AlertHelper.showMessage("An Error has Occured!! Please try again.", PaymentActivity.this);
                    Intent i = new Intent(PaymentActivity.this, ApplicantHomeActivity.class);
                    startActivity(i);
                }
            }
            else if ((Uri.parse(url).toString().contains("prePayment")) || ((Uri.parse(url).toString().contains("applicantHomeNew"))))
            {
                webView.loadUrl("about:blank");
            }
        }

    }

    /**
     * Reads the map that onCreate took from AlertHelper.sharedData; it is null until onCreate
     * has run.
     */
    public static ResponseMap getPaymentParams(PaymentActivity activity)
    {
        return activity.paymentParams;
    }

    /**
     * Runs from the delayed Handler post to disarm the second-press exit.
     */
    private void resetExitArmed()
    {
        exitArmed = false;
    }

    @Override
    public void onBackPressed()
    {
        // The exiting press opens the worklist and closes this screen.
        if (exitArmed)
        {
            startActivity(new Intent(PaymentActivity.this, UserWorklist.class));
            finish();
            return;
        }

        exitArmed = true;
        AlertHelper.showMessage("Please click BACK again to exit", PaymentActivity.this);

        // For example, a press at 0 ms arms the exit and a press at 1500 ms leaves; a press at
        // 2500 ms finds exitArmed reset, so it arms it again and shows the message again.
        new Handler().postDelayed(() -> resetExitArmed(), 2000);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        try
        {
            ViewGroup contentFrame = findViewById(R.id.content_frame);
            getLayoutInflater().inflate(R.layout.activity_web_view, contentFrame, true);
            TextView tvName = (TextView)findViewById(R.id.tv_name);
            tvName.setText(R.string.payment);
            paymentParams = AlertHelper.sharedData;
            String url = AlertHelper.baseUrl + getString(R.string.mobilePaymentUrl);

            webView = (WebView)findViewById(R.id.webView);
            WebSettings wvSettings = webView.getSettings();
            wvSettings.setDefaultTextEncodingName("utf-8");
            // Keeps WebView from storing what is typed into the payment page's forms.
            wvSettings.setSaveFormData(false);
            wvSettings.setJavaScriptEnabled(true);
            webView.setWebViewClient(new PaymentWebViewClient());
            webView.setWebChromeClient(new WebChromeClient());
            // The fragments join as name=value pairs separated by "&", and only the first has no
            // leading "&" because it opens the body.
            final String PAYMENT_PARAM_1 = "appRefNo="; // Application reference number
            final String PAYMENT_PARAM_2 = "&appName="; // Name of applicant
            final String PAYMENT_PARAM_3 = "&schemeType=";
            final String PAYMENT_PARAM_4 = "&isReissue="; // Reissue Flag
            final String PAYMENT_PARAM_5 = "&isPcc=";
            final String PAYMENT_PARAM_6 = "&fee="; // Fee
            final String PAYMENT_PARAM_7 = "&totalFee="; // Applicable fee
            final String PAYMENT_PARAM_8 = "&serviceType="; // Service Type
            // This fragment carries its own value I, so nothing is appended after it and the next
            // fragment follows directly.
            final String PAYMENT_PARAM_9 = "&payMode=I"; // Payment Mode
            final String PAYMENT_PARAM_10 = "&calApptDate=";
            final String PAYMENT_PARAM_11 = "&calendarDisplayFlag=";

            String appRefNo = (String)paymentParams.get("ARN");
            String applName = (String)paymentParams.get("APPL_FULL_NAME");
            String schemeType = (String)paymentParams.get("APPLICATION_TYPE");
            String isReissue = (String)paymentParams.get("IS_REISSUE");
            String isPCC = (String)paymentParams.get("IS_PCC");
            String calApptDate = (String)paymentParams.get("calApptDate");
            String calendarDisplayFlag = (String)paymentParams.get("calendarDisplayFlag");
            // Fees go through double, so a string "500" is sent as "500.0"; a missing or
            // non-numeric amount, or a null map, throws, and the catch below shows the generic
            // error and opens the home screen.
            double fee = Double.parseDouble((String)paymentParams.get("AMOUNT_TO_BE_PAID"));
            double totalFee = Double.parseDouble((String)paymentParams.get("APPLICABLE_FEES"));
            String serviceType = (String)paymentParams.get("SERVICE_TYPE");
            String mode = (String)paymentParams.get("MODE");
            StringBuilder sb = new StringBuilder();
            // The body reads appRefNo=<ARN>&appName=<name>&schemeType=... and ends with
            // &payMode=I&calApptDate=...&calendarDisplayFlag=....
            sb.append(PAYMENT_PARAM_1).append(appRefNo).append(PAYMENT_PARAM_2).append(applName).append(PAYMENT_PARAM_3).append(schemeType).append(PAYMENT_PARAM_4).append(isReissue).append(PAYMENT_PARAM_5).append(isPCC).append(PAYMENT_PARAM_6).append(fee).append(PAYMENT_PARAM_7).append(totalFee).append(PAYMENT_PARAM_8).append(serviceType).append(PAYMENT_PARAM_9).append(PAYMENT_PARAM_10).append(calApptDate).append(PAYMENT_PARAM_11).append(calendarDisplayFlag);
            String postDataString = sb.toString();
            // getBytes() uses the platform default charset, which is UTF-8 on Android.
            byte[] postDataBytes = postDataString.getBytes();
            // Sends the bytes as a POST body and shows the response page, whose URL the client
            // then inspects.
            webView.postUrl(url, postDataBytes);
        }
        catch (Exception e)
        {
            String str = e.getMessage();
            AlertHelper.showMessage("An Error has Occured!! Please try again.", PaymentActivity.this);
            startActivity(new Intent(PaymentActivity.this, ApplicantHomeActivity.class));
        }
    }

    /**
     * Fetches the appointment booking result after the payment
     */
    public class PaymentStatusTask extends AsyncTask<String, String, String>
    {
        @Override
        public String doInBackground(String... uri)
        {
            // Stays null if the request or the conversion throws, because the catch below swallows
            // the exception, and onPostExecute treats null as failure.
            String responseString = null;
            ResponseMap response = null;
            try
            {

                // Posts with no form parameters, and the reply map is turned into JSON so that it
                // reaches onPostExecute as a String.
                response = NetworkUtils.postFormForResult(uri[0], null);
                responseString = response.toJsonString();

            }
            catch (Exception e)
            {
            }

            return responseString;
        }

        @Override
        public void onPostExecute(String result)
        {
            // Dismissed before any branch runs, so the progress dialog never outlives the task.
            ProgressDialogManager.getInstance().dismiss();
            // A null body shows the generic error and leads home, as an unreadable one does.
            if (result == null)
            {
                AlertHelper.showMessage("An Error has Occured!! Please try again.", PaymentActivity.this);
                startActivity(new Intent(PaymentActivity.this, ApplicantHomeActivity.class));
            }
            else
            {
                try
                {

                    // The JSON string is parsed back to a map on the main thread, and a parse
                    // failure or a failed cast goes to the catch below.
                    ResponseMap response = (ResponseMap)new JsonParser().parse(result);
                    if (response == null)
                    {
                        AlertHelper.showMessage("An Error has Occured!! Please try again.", PaymentActivity.this);
                        Intent i = new Intent(PaymentActivity.this, ApplicantHomeActivity.class);
                        startActivity(i);
                    }
                    else
                    {
                        // Only the booking-success request is handled, and any other requestType
                        // leaves the screen as it is.
                        if ("callForSuccess".equals(requestType))
                        {
                            String strAppointmentNo = (String)response.get("appointmentNo");
                            String slotTime = (String)response.get("slotTime");
                            String status = (String)response.get("status");
                            String successMessage = (String)response.get("successMessage");
                            String errorString = (String)response.get("errorString");
                            String sbiRefNo = (String)response.get("sbiRefNo");
                            String apptDate = (String)response.get("apptDate");
                            String resultString = (String)response.get("resultString");
                            // Success needs both an empty errorString and a resultString of
                            // "success" in any letter case; otherwise errorString is shown and the
                            // home screen opens.
                            if ((StringUtils.isEmpty(errorString)) && (resultString.equalsIgnoreCase("success")))
                            {
                                Intent intent = new Intent(PaymentActivity.this, AppointmentConfirmationActivity.class);
                                // The results are written into the shared map so the confirmation
                                // screen reads them from AlertHelper.sharedData.
                                getPaymentParams(PaymentActivity.this).put("appointmentNo", strAppointmentNo);
                                getPaymentParams(PaymentActivity.this).put("slotTime", slotTime);
                                getPaymentParams(PaymentActivity.this).put("successMessage", successMessage);
                                getPaymentParams(PaymentActivity.this).put("status", status);
                                getPaymentParams(PaymentActivity.this).put("sbiRefNo", sbiRefNo);
                                getPaymentParams(PaymentActivity.this).put("apptDate", apptDate);
                                // Stores the updated map in the shared slot before the
                                // confirmation screen starts.
                                AlertHelper.sharedData = getPaymentParams(PaymentActivity.this);
                                startActivity(intent);
                            }
                            else
                            {
                                AlertHelper.showMessage(errorString, PaymentActivity.this);
                                Intent i = new Intent(PaymentActivity.this, ApplicantHomeActivity.class);
                                startActivity(i);
                            }
                        }
                    }

                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    AlertHelper.showMessage("An Error has Occured!! Please try again.", PaymentActivity.this);
                    Intent i = new Intent(PaymentActivity.this, ApplicantHomeActivity.class);
                    startActivity(i);
                }
            }
        }
    }

}
