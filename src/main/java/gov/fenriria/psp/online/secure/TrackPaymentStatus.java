/*
 * Shows the payment tracking details for the current application. onCreate inflates the layout,
 * parses the RESULT_DATA extra into paymentData and takes applicationData from
 * AlertHelper.sharedData. It then calls populateDetails, which fills each row from the two maps or
 * hides a row whose value is empty. Any exception in onCreate, including one thrown inside
 * populateDetails, is handled as an expired session and returns to login with the task cleared.
 * reverifyPendingFeeMethod opens PaymentStatusReverification once application data and a network
 * are present.
 */
package gov.fenriria.psp.online.secure;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import gov.fenriria.psp.R;
import gov.fenriria.psp.online.login.ExistingUserLogin;

import unnamed.AlertHelper;
import unnamed.BaseActivity;
import unnamed.JsonParser;
import unnamed.NetworkUtils;
import unnamed.ProgressDialogManager;
import unnamed.ResponseMap;
import org.apache.commons.lang3.StringUtils;

public class TrackPaymentStatus extends BaseActivity {

    public ResponseMap paymentData;
    public ResponseMap applicationData;

    public TrackPaymentStatus() {
        paymentData = null;
        applicationData = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            ViewGroup contentFrame = findViewById(R.id.content_frame);
            getLayoutInflater().inflate(R.layout.activity_track_payment_status, contentFrame, true);

            TextView headerTitle = findViewById(R.id.tv_name);
            headerTitle.setText(R.string.track_payment);

            JsonParser jsonParser = new JsonParser();
            // A parse or cast failure here lands in the catch below and is reported as a session
            // timeout.
            paymentData = (ResponseMap) jsonParser.parse(getIntent().getStringExtra("RESULT_DATA"));

            applicationData = AlertHelper.sharedData;

            // Must run after both maps are set, since populateDetails reads both without null
            // checks.
            populateDetails();

        } catch (Exception ex) {
            AlertHelper.showMessage("Session timed out. Please login again.",TrackPaymentStatus.this);
            Intent intent = new Intent(TrackPaymentStatus.this, ExistingUserLogin.class);
            intent.addCategory(Intent.CATEGORY_HOME);
            // Clearing the task together with NEW_TASK keeps back from returning here after a new
            // login.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            overridePendingTransition(R.anim.enter_right, R.anim.leave_right);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ProgressDialogManager.getInstance().dismiss();
    }

    @Override
    public void onPause() {
        super.onPause();
        ProgressDialogManager.getInstance().dismiss();
    }

    /**
     * Takes a View so it can serve as a click handler. The checks run in order: missing
     * application data first, then connectivity, and only then the reverification screen opens.
     */
    public void reverifyPendingFeeMethod(View v) {
        if (applicationData == null) {
            AlertHelper.showMessage("Please try again.",TrackPaymentStatus.this);
        } else if (!NetworkUtils.isNetworkAvailable(getSystemService(CONNECTIVITY_SERVICE))) {
            AlertHelper.showMessage("CONNECTION UNAVAILABLE !",TrackPaymentStatus.this);
        } else {
            Intent intent = new Intent(TrackPaymentStatus.this, PaymentStatusReverification.class);
            startActivity(intent);
        }
    }

    /**
     * A missing serviceType, PAYMENT_DONE_FLAG or reverifyFlag throws a NullPointerException,
     * which propagates to the catch in onCreate. Other missing values only hide their rows.
     */
    public void populateDetails() {
        findViewById(R.id.TrackPaymentRelLayout).setVisibility(View.VISIBLE);
        TextView selectedARNField = findViewById(R.id.selectedARN);
        selectedARNField.setText((String) applicationData.get("ARN"));

        String customerName = (String) applicationData.get("GIVEN_NAME");
        String customerSurname = (String) applicationData.get("SURNAME");

        // With no given name the name field is left as the layout set it; a surname alone is never
        // shown.
        if (StringUtils.isNotEmpty(customerName)) {
            if (StringUtils.isNotEmpty(customerSurname)) {
                TextView selectedNameField = findViewById(R.id.selectedName);
                selectedNameField.setText(customerName + " " + customerSurname);
            } else {
                TextView selectedNameField = findViewById(R.id.selectedName);
                selectedNameField.setText(customerName);
            }
        }

        String selectedServiceType = (String) paymentData.get("serviceType");
        TextView selectedServiceTypeField = findViewById(R.id.selectedServiceType);
        selectedServiceTypeField.setText(selectedServiceType);

        // For the PCC service type (any letter case) the application type row is hidden, not
        // filled.
        if (!selectedServiceType.equalsIgnoreCase("PCC")) {
            TextView selectedApplicationTypeField = findViewById(R.id.selectedAppType);
            selectedApplicationTypeField.setText((String) paymentData.get("schemeType"));
        } else {
            findViewById(R.id.tableRowResultRow5).setVisibility(View.GONE);
        }

        String transactionId = (String) paymentData.get("bankRefNo");

        if (StringUtils.isNotEmpty(transactionId)) {
            TextView transactionIdField = findViewById(R.id.transactionId);
            transactionIdField.setText(transactionId);
        } else {
            findViewById(R.id.tableRowResultRow10).setVisibility(View.GONE);
        }

        // The fee row is shown only when the application's payment flag is "N"; any other value
        // hides it.
        if (((String) applicationData.get("PAYMENT_DONE_FLAG")).equalsIgnoreCase("N")) {
            TextView feePaidField = findViewById(R.id.feePaid);
            feePaidField.setText((String) paymentData.get("fee"));
        } else {
            findViewById(R.id.tableRowResultRow15).setVisibility(View.GONE);
        }

        String statusChallan = (String) paymentData.get("statusChallan");

        if (StringUtils.isNotEmpty(statusChallan)) {
            TextView statusChallanTextView = findViewById(R.id.statusChallan);
            statusChallanTextView.setText(statusChallan);
        } else {
            findViewById(R.id.tableRowResultRow11).setVisibility(View.GONE);
        }

        String payMode = (String) paymentData.get("payMode");
        String status = (String) paymentData.get("status");

        if (StringUtils.isNotEmpty(status)) {
            if (StringUtils.isNotEmpty(payMode)) {
                // Pay modes I, D and C (exact case) change only the header label; the status text
                // is set the same way for every mode.
                if (payMode.equals("I") || payMode.equals("D") || payMode.equals("C")) {
                    TextView statusHeader = findViewById(R.id.r6c1);
                    statusHeader.setText("PAYMENT STATUS\n(Internet Banking)");
                }
            }
            TextView paymentStatusField = findViewById(R.id.paymentStatus);
            paymentStatusField.setText(status);
            // Pending uses the app's pending colour, Success green and Failed red; any other
            // status keeps the default text colour.
            if (status.equalsIgnoreCase("Pending")) {
                TextView paymentStatusField2 = findViewById(R.id.paymentStatus);
                paymentStatusField2.setTextColor(getResources().getColor(R.color.pending));
            } else if (status.equalsIgnoreCase("Success")) {
                TextView paymentStatusField3 = findViewById(R.id.paymentStatus);
                paymentStatusField3.setTextColor(Color.GREEN);
            } else if (status.equalsIgnoreCase("Failed")) {
                TextView paymentStatusField4 = findViewById(R.id.paymentStatus);
                paymentStatusField4.setTextColor(Color.RED);
            }
        } else {
            findViewById(R.id.tableRowResultRow6).setVisibility(View.GONE);
        }
        String bookletType = (String) paymentData.get("bookletType");
        if (StringUtils.isNotEmpty(bookletType)) {
            TextView bookLtType = findViewById(R.id.bookletTypeData);
            bookLtType.setText(bookletType);
        } else {
            findViewById(R.id.tableRowResultBookletType).setVisibility(View.GONE);
        }
        //checking if reverification flag is yes
        if (((String) paymentData.get("reverifyFlag")).equalsIgnoreCase("Y")) {
            findViewById(R.id.reverifyPendingFee).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.reverifyPendingFee).setVisibility(View.GONE);

        }
    }
}
