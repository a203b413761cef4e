/*
 * Robolectric tests drive the logged-in applicant through applying, the application worklist and
 * each action in a row's menu. They check the URLs, POST bodies, dialogs, toasts and
 * DownloadManager requests that the screens produce against the portal at AlertHelper.baseUrl.
 * WebView pages are not rendered here, so tests call the WebView client's onPageFinished through
 * finished. They also make a form's POST themselves with submitForm and feed the returned redirect
 * back as the finished URL. PostingWebView, installed as a shadow by the class's Config, keeps the
 * last posted url and body, and PortalStandIn holds portal state that tests change between steps,
 * such as markPaid before a re-verify.
 */
package gov.fenriria.psp.online.secure;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.util.Pair;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import gov.fenriria.psp.PortalTest;
import gov.fenriria.psp.PostingWebView;
import gov.fenriria.psp.R;
import gov.fenriria.psp.online.login.ExistingUserLogin;
import portal.PortalStandIn;
import unnamed.AlertHelper;
import unnamed.ArnListAdapter;

/** The logged-in applicant's applications: apply, the worklist and the action menu's jobs. */
@Config(shadows = PostingWebView.class)
public class ApplicationsTest extends PortalTest {
    /**
     * Applicant fields appended after a check= parameter to make a whole form body, which is why
     * the string starts with '&'. Both the passport and the PCC submissions reuse it, the PCC one
     * after its pccCountry field.
     */
    static final String FORM = "&op=submit&given=ASHA&surname=RAO&dob=05/03/1990&gender=Female&birthPlace=Mysuru"
            + "&address=12+MG+Road&mobile=9845012345";

    @Test
    public void applyForPassportAndPccUntilTheStandInRefuses() throws IOException {
        // Button1 opens the passport form and button2 the PCC form. Each form loads its page URL
        // into the activity's webView, and the two URLs differ only in their check and flag query
        // parameters.
        ApplicantHomeActivity home = login();
        click(home, R.id.button1);
        PassportFormActivity passport = next(PassportFormActivity.class);
        String url = shadowOf(passport.webView).getLastLoadedUrl();
        assertEquals(AlertHelper.baseUrl + "secure/mobileApplicationForm?check=mainForm", url);
        // The portal's redirect after the POST is handed to onPageFinished as if the WebView had
        // followed it, and the activity reacts to that URL with the success dialog asserted next.
        finished(passport.webView, submitForm("check=mainForm" + FORM));
        assertEquals("Your application form has been submitted successfully.", message(dialog()));
        // Answering the dialog's positive button returns to ApplicantHomeActivity, which the next
        // line picks up.
        answer(DialogInterface.BUTTON_POSITIVE);

        click(next(ApplicantHomeActivity.class), R.id.button2);
        PCCFormActivity pcc = next(PCCFormActivity.class);
        url = shadowOf(pcc.webView).getLastLoadedUrl();
        assertEquals(AlertHelper.baseUrl + "secure/mobileApplicationForm?check=pccForm&flag=pccForm", url);
        finished(pcc.webView, submitForm("check=pccForm&pccCountry=Singapore" + FORM));
        assertEquals("Your application form has been submitted successfully.", message(dialog()));
        answer(DialogInterface.BUTTON_POSITIVE);

        // A third passport application is refused at the limit of 9 applications. The dialog
        // shows, and the null next-started intent proves no form activity was opened.
        home = next(ApplicantHomeActivity.class);
        click(home, R.id.button1);
        assertEquals("You have reached the maximum limit of 9 applications for this login. Please use an existing application.",
                message(dialog()));
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void worklistShowsEachApplication() {
        UserWorklist w = worklist();
        // The account behind worklist() has seven applications, 24-1000000101 to 24-1000000107,
        // and the tests in both classes use them.
        assertEquals(7, w.adapter.getItemCount());
        // on a phone-sized screen, scrolling to the end and back binds rows again in reused views
        RecyclerView list = w.findViewById(R.id.arnListView);
        // Laying the decor view out at height 150 keeps only a few rows on screen, so scrolling
        // 1000 down and back forces ViewHolders to be recycled. The VISIBLE and GONE checks below
        // then catch rows whose optional parts are not reset on rebind.
        layout(w.getWindow().getDecorView(), 150);
        list.scrollBy(0, 1000);
        layout(w.getWindow().getDecorView(), 150);
        list.scrollBy(0, -1000);
        ArnListAdapter.ArnViewHolder h = row(w, "24-1000000104");
        assertEquals("24-1000000104", h.arnText.getText().toString());
        assertEquals("ARJUN RAO", h.applicantNameText.getText().toString());
        assertEquals(day(-15), h.dateText.getText().toString());
        assertEquals("1101000000001", h.apptNoText.getText().toString());
        assertEquals(day(5), h.apptDateText.getText().toString());
        assertEquals("PSK Bengaluru Lalbagh", h.locationText.getText().toString());
        // Row 104 has an appointment but no file number, so the appointment-number and location
        // rows show and the file-number row is hidden. Row 105 is the reverse case.
        assertEquals(View.VISIBLE, h.apptNoRow.getVisibility());
        assertEquals(View.VISIBLE, h.locationRow.getVisibility());
        assertEquals(View.GONE, h.fileNoRow.getVisibility());
        h = row(w, "24-1000000105");
        assertEquals("BN2024000105", h.fileNoText.getText().toString());
        assertEquals(View.VISIBLE, h.fileNoRow.getVisibility());
        assertEquals(View.GONE, h.apptNoRow.getVisibility());
        // A row's details table starts collapsed, and clicking the ARN text expands it.
        assertEquals(View.GONE, h.detailsTable.getVisibility());
        h.arnText.performClick();
        assertEquals(View.VISIBLE, h.detailsTable.getVisibility());
    }

    @Test
    public void aUserWithoutApplicationsIsToldSo() {
        // This account has no applications: the worklist shows a dialog and hides the list, and
        // answering the dialog goes back to the home screen.
        logIn(loginScreen(), "ravi.menon@example.com", "Ravi@2024");
        click(next(ApplicantHomeActivity.class), R.id.button3);
        UserWorklist w = next(UserWorklist.class);
        assertEquals("No applications found.", message(dialog()));
        assertEquals(View.GONE, w.findViewById(R.id.arnListView).getVisibility());
        answer(DialogInterface.BUTTON_POSITIVE);
        next(ApplicantHomeActivity.class);
    }

    @Test
    public void actionMenuOffersWhatTheRowFlagsAllow() {
        UserWorklist w = worklist();
        // Each expected list is the exact, ordered set of menu titles that the row's flags allow,
        // and these titles are the strings choose() matches in later tests. For example, the draft
        // 101 offers only Submit Application Form, while 107 is the only row with Edit Application
        // Form.
        assertEquals(List.of("Submit Application Form"), titles(menu(w, "24-1000000101")));
        assertEquals(List.of("Print Application Receipt", "Pay and Schedule Appointment", "Track Payment Status", "Upload Supporting Documents"),
                titles(menu(w, "24-1000000102")));
        assertEquals(List.of("Print Application Receipt", "Schedule Appointment", "Track Payment Status", "Pay Now", "Upload Supporting Documents"),
                titles(menu(w, "24-1000000103")));
        assertEquals(List.of("Print Application Receipt", "Manage Appointment", "Track Payment Status", "Appointment History",
                "Online Payment Receipt", "SMS Subscription Payment Receipt", "Upload Supporting Documents"), titles(menu(w, "24-1000000104")));
        assertEquals(List.of("Track Payment Status", "Track Application Status", "Appointment History", "Download Acknowledgement Letter",
                "Online Payment Receipt", "Fee Receipt", "Protective Passport Cover Purchase Receipt", "Penalty Receipt"),
                titles(menu(w, "24-1000000105")));
        assertEquals(List.of("Print Application Receipt", "Pay and Schedule Appointment", "Track Payment Status", "Edit Application Form",
                "Upload Supporting Documents"), titles(menu(w, "24-1000000107")));
    }

    @Test
    @Config(qualifiers = "h160dp")
    public void rowsLeavingOutTypeBirthDateOrSubmissionDateKeepTheirActions() {
        // This account's rows leave out the type, the birth date or the submission date, and the
        // h160dp qualifier keeps the screen short.
        logIn(loginScreen(), "neha.iyer@example.com", "Neha@2024");
        click(next(ApplicantHomeActivity.class), R.id.button3);
        UserWorklist w = loaded(next(UserWorklist.class));
        // on a small screen the last rows are bound in views reused from the typed rows above
        ((RecyclerView) w.findViewById(R.id.arnListView)).scrollBy(0, 1000);
        // Row 309 has no birth date, so tracking its status stops at the mandatory-field toast
        // instead of opening a screen. Row 310's Schedule Appointment still reaches
        // CheckArnStatus.
        choose(menu(w, "24-1000000309"), "Track Application Status");
        toast("DATE OF BIRTH IS MANDATORY ! ");
        choose(menu(w, "24-1000000310"), "Schedule Appointment");
        next(CheckArnStatus.class);
    }

    @Test
    public void continueADraftAndEditAReturnedForm() throws IOException {
        choose(menu(worklist(), "24-1000000101"), "Submit Application Form");
        FormSubmissionActivity form = next(FormSubmissionActivity.class);
        // Continuing a draft opens the form by POSTing the ARN to mobileRetrieveForm, and
        // PostingWebView captures that POST.
        assertEquals(AlertHelper.baseUrl + "secure/mobileRetrieveForm", PostingWebView.url);
        assertEquals("appRefNo=24-1000000101", PostingWebView.body);
        // The submitted body carries the draft's appRefNo, and the dialog confirms the submission
        // under that same ARN.
        finished(form.webView, submitForm("appRefNo=24-1000000101&check=mainForm" + FORM));
        assertEquals("Your application is submitted with ARN :24-1000000101", message(dialog()));
        answer(DialogInterface.BUTTON_POSITIVE);

        UserWorklist w = loaded(next(UserWorklist.class));
        choose(menu(w, "24-1000000107"), "Edit Application Form");
        form = next(FormSubmissionActivity.class);
        assertEquals("appRefNo=24-1000000107", PostingWebView.body);
        // the session ended meanwhile: the portal sends the page to its welcome link
        String welcome = AlertHelper.baseUrl + "welcomeLink";
        // A finished load on the welcome link is treated as a lost session: the form gives way to
        // ExistingUserLogin, and the toast shows the fixed text followed directly by the URL.
        finished(form.webView, welcome);
        next(ExistingUserLogin.class);
        assertEquals("User is not logged in." + welcome, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backBeforeTheFormPageLoadsLeavesTheForm() {
        choose(menu(worklist(), "24-1000000101"), "Submit Application Form");
        FormSubmissionActivity form = next(FormSubmissionActivity.class);
        // Back is pressed before any page has finished loading, and the form activity must still
        // finish.
        form.onBackPressed();
        assertTrue(form.isFinishing());
    }

    @Test
    public void applicationDetailsAndAppointmentSms() {
        // Print Application Receipt opens AppointmentDetails for row 104, filled with the given
        // name, the appointment, the centre address, the fee and the transaction id.
        choose(menu(worklist(), "24-1000000104"), "Print Application Receipt");
        AppointmentDetails d = next(AppointmentDetails.class);
        assertEquals("24-1000000104", text(d, R.id.arn));
        assertEquals("ARJUN", text(d, R.id.selectedName));
        assertEquals("1101000000001", text(d, R.id.apptId));
        assertEquals("PSK Bengaluru Lalbagh, No. 5 Lalbagh Road, Bengaluru 560027", text(d, R.id.location));
        assertEquals("1500.00", text(d, R.id.paidFee));
        assertEquals("CH24000104", text(d, R.id.transactionId));
        // The limit is 3 SMS per appointment and the first dialog reports 2 left, so one SMS was
        // used before the test. The loop sends with left at 2 and then 1, each success message
        // then says 1 and then 0 more, and the third click below is refused.
        for (int left = 2; left > 0; left--) {
            click(d, R.id.saveReceipt);
            assertEquals("You are left with " + left + " Appointment Details SMS. You can send maximum 3 SMS per active Appointment.", message(dialog()));
            answer(DialogInterface.BUTTON_POSITIVE);
            // A final copy of left - 1 is needed because the lambda may only capture effectively
            // final locals.
            int more = left - 1;
            waitFor(() -> text(d, R.id.successMsg).endsWith("You can send " + more + " more."));
        }
        // The registered number is shown masked, with only its last four digits.
        assertTrue(text(d, R.id.successMsg).startsWith("Appointment details have been sent to your registered mobile number XXXXXX2345."));
        click(d, R.id.saveReceipt);
        assertEquals("You can not send more appointment details SMS for this appointment. You have already used 3 chances.", message(dialog()));
    }

    @Test
    public void trackPaymentAndReverifyThePendingOne() {
        UserWorklist w = worklist();
        choose(menu(w, "24-1000000102"), "Track Payment Status");
        // Row 102 has no payment, so the tracker answers with a dialog and no screen opens.
        assertEquals("No payment has been made for this application", message(dialog()));
        answer(DialogInterface.BUTTON_POSITIVE);

        choose(menu(w, "24-1000000104"), "Track Payment Status");
        TrackPaymentStatus t = next(TrackPaymentStatus.class);
        assertEquals("CH24000104", text(t, R.id.statusChallan));
        // Row 104's status label names no payment mode, while row 105's label names Internet
        // Banking on a second line.
        assertEquals("PAYMENT STATUS", text(t, R.id.r6c1));

        choose(menu(w, "24-1000000105"), "Track Payment Status");
        t = next(TrackPaymentStatus.class);
        assertEquals("24-1000000105", text(t, R.id.selectedARN));
        assertEquals("Pending", text(t, R.id.paymentStatus));
        assertEquals("SBIEP24000105", text(t, R.id.transactionId));
        assertEquals("PAYMENT STATUS\n(Internet Banking)", text(t, R.id.r6c1));
        // the bank has not confirmed it yet: re-verifying shows the tracked status again
        click(t, R.id.reverifyPendingFee);
        next(PaymentStatusReverification.class);
        // While the payment is still pending, re-verifying passes through
        // PaymentStatusReverification and lands on a fresh TrackPaymentStatus that shows Pending.
        t = next(TrackPaymentStatus.class);
        assertEquals("Pending", text(t, R.id.paymentStatus));

        // markPaid changes the portal's record, so the next re-verify stays on
        // PaymentStatusReverification, and waitFor polls until its status turns to Success.
        PortalStandIn.markPaid("24-1000000105");
        click(t, R.id.reverifyPendingFee);
        PaymentStatusReverification r = next(PaymentStatusReverification.class);
        waitFor(() -> "Success".equals(text(r, R.id.paymentStatusMobile)));
        assertEquals("24-1000000105", text(r, R.id.selectedARNPaymentStatus));
        assertEquals("SBIEP24000105", text(r, R.id.transactionIdPaymentStatus));
        assertEquals("1000.00", text(r, R.id.feePaidPaymentStatus));
    }

    @Test
    public void trackTheApplicationStatus() {
        choose(menu(worklist(), "24-1000000105"), "Track Application Status");
        ApplicationStatusTrackerResult s = next(ApplicationStatusTrackerResult.class);
        assertEquals("ASHA RAO", text(s, R.id.TextView132));
        assertEquals("Re-issue of Passport - Normal", text(s, R.id.TextView142));
        assertEquals("Passport has been dispatched by Speed Post on " + day(-3), text(s, R.id.TextView162));
        // The leading spaces belong to the displayed text, so these comparisons are exact.
        assertEquals("  SPEED POST NO.", text(s, R.id.TextView231));
        assertEquals(" EE123456785IN", text(s, R.id.TextView232));
        // The status link is built from the application's file number and the applicant's birth
        // date, and the tracking link from the speed post article number.
        assertEquals(PORTAL + "statusTracker/trackStatusInpNew?fileNo=BN2024000105&applDob=05/03/1990", link(s, R.id.applicantHere));
        assertEquals(PORTAL + "statusTracker/speedPostTracking?articleNo=EE123456785IN", link(s, R.id.speedpostlink));
    }

    @Test
    public void appointmentHistoryListsPastAppointments() {
        choose(menu(worklist(), "24-1000000105"), "Appointment History");
        AppointmentHistory h = next(AppointmentHistory.class);
        // Row 105 has two past appointments. getView with a null convertView inflates a fresh row
        // for each position.
        assertEquals(2, h.gridView.getAdapter().getCount());
        View first = h.gridView.getAdapter().getView(0, null, h.gridView);
        assertEquals("Appointment No : 1102000000005", ((TextView) first.findViewById(R.id.item_title)).getText().toString());
        assertTrue(((TextView) first.findViewById(R.id.item_details)).getText().toString().endsWith("Status : Rescheduled"));
        View second = h.gridView.getAdapter().getView(1, null, h.gridView);
        assertTrue(((TextView) second.findViewById(R.id.item_details)).getText().toString().contains("PSK : PSK Bengaluru Lalbagh"));
    }

    @Test
    public void receiptsDownloadInTheSessionAndTheOnlineReceiptShows() {
        UserWorklist w = worklist();
        choose(menu(w, "24-1000000105"), "Download Acknowledgement Letter");
        // the first download asks for storage access and goes on once it is granted
        ShadowActivity.PermissionsRequest asked = shadowOf(w).getLastRequestedPermission();
        assertEquals(1, asked.requestCode);
        DownloadManager dm = (DownloadManager) app().getSystemService(Context.DOWNLOAD_SERVICE);
        // No download is queued before the permission result, so the acknowledgement letter waits
        // for it.
        assertEquals(0, shadowOf(dm).getRequestCount());
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The result callback is invoked by hand with request code 1, the code the activity asked
        // with, because granting the permission alone does not call it.
        w.onRequestPermissionsResult(1, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        for (String receipt : List.of("Fee Receipt", "Protective Passport Cover Purchase Receipt", "Penalty Receipt")) {
            choose(menu(w, "24-1000000105"), receipt);
        }
        choose(menu(w, "24-1000000104"), "SMS Subscription Payment Receipt");
        String s = AlertHelper.baseUrl + "secure/", arn = "?appRefNo=24-1000000105";
        // The expected requests in order are the acknowledgement letter queued on the grant, the
        // three receipts of row 105, then row 104's SMS subscription receipt. Protective Passport
        // Cover Purchase Receipt uses printPPCSMSReceipt with clickReprintLink, while the SMS
        // subscription receipt uses the same endpoint without it.
        List<String> urls = List.of(s + "printAcknowledgementLetter" + arn + "&fileNumber=BN2024000105", s + "printFeeReceipt" + arn,
                s + "printPPCSMSReceipt?clickReprintLink=clickReprintLink&appRefNo=24-1000000105", s + "printPenaltyReceipt" + arn,
                s + "printPPCSMSReceipt?appRefNo=24-1000000104");
        assertEquals(urls.size(), shadowOf(dm).getRequestCount());
        String session = CookieManager.getInstance().getCookie(s);
        assertTrue(session.startsWith("JSESSIONID="));
        for (int i = 0; i < urls.size(); i++) {
            ShadowDownloadManager.ShadowRequest r = shadowOf(shadowOf(dm).getRequest(i));
            assertEquals(urls.get(i), r.getUri().toString());
            // Each request carries a single header, the WebView cookie manager's session cookie
            // for the secure path, so the download is made in the logged-in session.
            assertEquals(List.of(Pair.create("Cookie", session)), r.getRequestHeaders());
        }
        // One completion broadcast yields one dialog, named after the most recently requested
        // receipt.
        app().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        Dialog done = dialog();
        assertEquals("SMS Subscription Payment Receipt downloaded in " + Environment.DIRECTORY_DOWNLOADS, message(done));
        done.dismiss();

        // Online Payment Receipt is not a download: it POSTs the ARN to
        // mobPrintOnlinePaymentReceiptAction through the WebView while a dialog shows.
        choose(menu(w, "24-1000000106"), "Online Payment Receipt");
        assertTrue(dialog().isShowing());
        assertEquals(s + "mobPrintOnlinePaymentReceiptAction", PostingWebView.url);
        assertEquals("appRefNo=24-1000000106", PostingWebView.body);
    }

    @Test
    public void eachCompletedDownloadShowsOneDialogWhileTheListIsOpen() {
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The worklist is built with its own ActivityController from the started intent so the
        // test can destroy it at the end. The one-element array carries the intent out of the
        // lambda, which cannot assign a local.
        click(login(), R.id.button3);
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(app()).getNextStartedActivity()) != null);
        ActivityController<UserWorklist> screen = Robolectric.buildActivity(UserWorklist.class, started[0]).setup();
        UserWorklist w = loaded(screen.get());
        choose(menu(w, "24-1000000105"), "Fee Receipt");
        choose(menu(w, "24-1000000105"), "Penalty Receipt");
        app().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        String done = "Penalty Receipt downloaded in " + Environment.DIRECTORY_DOWNLOADS;
        assertEquals(done, message(dialog()));
        // Idling the main looper runs any posted work, so a second dialog for the same completion
        // would already be showing before the count.
        shadowOf(Looper.getMainLooper()).idle();
        // Counts the shown dialogs that have a message view and this exact text, skipping progress
        // dialogs. Two queued downloads and one broadcast must give exactly one.
        assertEquals(1, ShadowDialog.getShownDialogs().stream()
                .filter(d -> !(d instanceof ProgressDialog) && d.findViewById(android.R.id.message) != null && done.equals(message(d))).count());

        screen.pause().stop().destroy();
        // After destroy, the adapter's download receiver is no longer registered with the
        // application.
        assertTrue(shadowOf(app()).getRegisteredReceivers().stream().noneMatch(r -> r.getBroadcastReceiver() == w.adapter.downloadCompleteReceiver));
    }

    // ------------------------------------------------------------------ helpers

    /** The web page reached url: the WebView client's page-finished callback. */
    static void finished(WebView v, String url) {
        shadowOf(v).getWebViewClient().onPageFinished(v, url);
    }

    /** Posts the form page's fields in the session, as the WebView would; returns where the portal redirects. */
    static String submitForm(String body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(AlertHelper.baseUrl + "secure/mobileApplicationForm").openConnection();
        // Redirects are not followed, so the 302 and its Location header stay visible to the
        // caller.
        c.setInstanceFollowRedirects(false);
        // setDoOutput makes HttpURLConnection send the body as a POST.
        c.setDoOutput(true);
        c.getOutputStream().write(body.getBytes(UTF_8));
        // The portal answers an accepted form with a redirect, and Location is the page the
        // WebView would load next.
        assertEquals(302, c.getResponseCode());
        return c.getHeaderField("Location");
    }
}
