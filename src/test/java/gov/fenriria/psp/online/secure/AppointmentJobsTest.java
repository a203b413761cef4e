/*
 * Robolectric tests walk the worklist's appointment and payment actions. Scheduling runs through
 * CheckArnStatus, the ShowApptGrid availability table, the SelectPskFromGrid centre chooser with
 * its captcha, the PreviewApptDetails calendar and BookedApptDetails. Other tests cancel and
 * reschedule within the attempt limits, and pay by challan, online or as an optional payment. The
 * static helpers chain these screens in the order toCentres, sendCentre, book, and the reschedule
 * and payment tests reuse them. PortalStandIn's current captcha, paid marks and reset are read or
 * changed between steps to steer the portal's answers, and each step waits on a visible sign
 * before the next click.
 */
package gov.fenriria.psp.online.secure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.LocalDate;
import java.util.Calendar;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import gov.fenriria.psp.PortalTest;
import gov.fenriria.psp.PostingWebView;
import gov.fenriria.psp.R;
import gov.fenriria.psp.online.login.ExistingUserLogin;
import portal.PortalStandIn;
import unnamed.ArnListAdapter;

/** Appointment and payment jobs of the worklist: schedule, cancel, reschedule, pay. */
public class AppointmentJobsTest extends PortalTest {

    /** CheckArnStatus -> Next -> the grid -> Next: the centre chooser, once its captcha shows. */
    static SelectPskFromGrid toCentres(CheckArnStatus check) {
        // Each wait is for a sign that the screen's data has arrived (the ARN text, more than one
        // child in the grid table, then the captcha image) before the next click.
        waitFor(() -> text(check, R.id.selectedARNValue).length() > 0);
        click(check, R.id.next);
        ShowApptGrid grid = next(ShowApptGrid.class);
        waitFor(() -> ((TableLayout) grid.findViewById(R.id.tableLayout1)).getChildCount() > 1);
        click(grid, R.id.next);
        SelectPskFromGrid psk = next(SelectPskFromGrid.class);
        waitFor(() -> ((ImageView) psk.findViewById(R.id.CaptchaImageForAppt)).getDrawable() != null);
        return psk;
    }

    /** Picks the centre in the spinner; its address shows. */
    static void pickCentre(SelectPskFromGrid psk, String centre) {
        select(psk.findViewById(R.id.spinnerPskLocation), centre);
        // The address row turns visible only once the chosen centre's details have come back.
        waitFor(() -> psk.findViewById(R.id.tableRowResultRow3).getVisibility() == View.VISIBLE);
    }

    /** Picks the centre and sends the right captcha. */
    static void sendCentre(SelectPskFromGrid psk, String centre) {
        pickCentre(psk, centre);
        // PortalStandIn.captcha() reads the captcha the portal currently expects, so the typed
        // value matches it.
        type(psk, R.id.captchaValueAppt, PortalStandIn.captcha());
        click(psk, R.id.next);
    }

    /** Opens the screen's calendar and sets the day in the picker shown, as the user would. */
    static DatePickerDialog pick(AppCompatActivity a, LocalDate day) {
        click(a, R.id.calender);
        shadowOf(Looper.getMainLooper()).idle();
        // The picker is a fragment, found by its tag after idling the looper so that the click's
        // fragment transaction has run.
        DatePickerDialog picker = (DatePickerDialog) a.getSupportFragmentManager().findFragmentByTag("Datepickerdialog");
        // The listener takes a zero-based month, hence getMonthValue() - 1; a day in March goes in
        // as month 2.
        picker.getOnDateSetListener().onDateSet(picker, day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
        // The screen's date text must equal DMY's format of the picked day.
        assertEquals(DMY.format(day), text(a, R.id.dateText));
        return picker;
    }

    static LocalDate date(Calendar c) {
        // Calendar.MONTH is zero-based, so 1 is added to fit LocalDate's 1 to 12.
        return LocalDate.of(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
    }

    /** Preview: picks the day in the calendar and books; returns the booking screen. */
    static BookedApptDetails book(LocalDate day) {
        PreviewApptDetails preview = next(PreviewApptDetails.class);
        pick(preview, day);
        click(preview, R.id.bookAppt);
        BookedApptDetails booked = next(BookedApptDetails.class);
        // The booked screen's appointment id shows once the booking answer has arrived, and the
        // date shown must be the one picked.
        waitFor(() -> text(booked, R.id.selectedApptID).length() > 0);
        assertEquals(DMY.format(day), text(booked, R.id.selectedDate));
        return booked;
    }

    @Test
    public void scheduleAppointment() {
        choose(menu(worklist(), "24-1000000103"), "Schedule Appointment");
        CheckArnStatus check = next(CheckArnStatus.class);
        waitFor(() -> text(check, R.id.selectedARNValue).length() > 0);
        click(check, R.id.next);
        ShowApptGrid grid = next(ShowApptGrid.class);
        TableLayout table = grid.findViewById(R.id.tableLayout1);
        waitFor(() -> table.getChildCount() > 1);
        StringBuilder rows = new StringBuilder();
        // Only TableRow children are read, each written as 'centre | availability' on its own
        // line, and the whole text becomes the assertion message on failure.
        for (int i = 0; i < table.getChildCount(); i++) {
            if (table.getChildAt(i) instanceof TableRow) {
                TableRow r = (TableRow) table.getChildAt(i);
                rows.append(((TextView) r.getChildAt(0)).getText()).append(" | ").append(((TextView) r.getChildAt(1)).getText()).append('\n');
            }
        }
        LocalDate today = LocalDate.now();
        // Availability is relative to today: Lalbagh from 3 days on, Marathahalli from 5, Mysuru
        // from 7, and Mangaluru has none.
        assertTrue(rows.toString(), rows.toString().contains("PSK Bengaluru Lalbagh | Available for " + DMY.format(today.plusDays(3)) + "\n"
                + "PSK Bengaluru Marathahalli | Available for " + DMY.format(today.plusDays(5)) + "\n"
                + "POPSK Mysuru | Available for " + DMY.format(today.plusDays(7)) + "\nPOPSK Mangaluru | Not Available\n"));
        click(grid, R.id.next);
        SelectPskFromGrid psk = next(SelectPskFromGrid.class);
        waitFor(() -> ((ImageView) psk.findViewById(R.id.CaptchaImageForAppt)).getDrawable() != null);
        EditText captcha = psk.findViewById(R.id.captchaValueAppt);
        pickCentre(psk, "POPSK Mysuru");
        assertEquals("Head Post Office, Irwin Road, Mysuru 570001", text(psk, R.id.pskAddress));
        // With no captcha typed, Next only sets an error on the field.
        click(psk, R.id.next);
        assertEquals("Please enter captcha", String.valueOf(captcha.getError()));
        String first = PortalStandIn.captcha();
        // A wrong captcha sets its own error, and the portal issues a new captcha, so the first
        // one no longer matches.
        type(psk, R.id.captchaValueAppt, "wrong");
        click(psk, R.id.next);
        waitFor(() -> !first.equals(PortalStandIn.captcha()));
        assertEquals("Wrong Captcha Value Entered", String.valueOf(captcha.getError()));
        String second = PortalStandIn.captcha();
        // A centre without slots answers with a dialog, and the captcha is renewed again before
        // the next try.
        sendCentre(psk, "POPSK Mangaluru");
        assertTrue(message(dialog()).startsWith("No appointments are available at POPSK Mangaluru."));
        answer(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> !second.equals(PortalStandIn.captcha()));
        sendCentre(psk, "PSK Bengaluru Marathahalli");
        PreviewApptDetails preview = next(PreviewApptDetails.class);
        assertEquals("24-1000000103", text(preview, R.id.selectedArn));
        assertEquals("Online", text(preview, R.id.selectedQuota));
        // The picker's first selectable day is Marathahalli's first free day, today plus 5, and
        // its last is today plus 30. The booking uses today plus 8, inside that range.
        DatePickerDialog picker = pick(preview, today.plusDays(8));
        assertEquals(today.plusDays(5), date(picker.getSelectableDays()[0]));
        assertEquals(today.plusDays(30), date(picker.getMaxDate()));
        click(preview, R.id.bookAppt);
        BookedApptDetails booked = next(BookedApptDetails.class);
        waitFor(() -> text(booked, R.id.selectedApptID).length() > 0);
        assertEquals(DMY.format(today.plusDays(8)), text(booked, R.id.selectedDate));
        // The new appointment number starts with 1102 and must reach both AppointmentDetails and
        // the worklist row of 103.
        String apptNo = text(booked, R.id.selectedApptID);
        assertTrue(apptNo.startsWith("1102"));
        assertEquals("PSK Bengaluru Marathahalli", text(booked, R.id.selectedPSK));
        assertEquals("09:30 AM", text(booked, R.id.selectedApptTime));
        click(booked, R.id.saveReceipt);
        assertEquals(apptNo, text(next(AppointmentDetails.class), R.id.apptId));
        booked.onBackPressed();
        assertEquals(apptNo, row(loaded(next(UserWorklist.class)), "24-1000000103").apptNoText.getText().toString());
    }

    @Test
    public void changingTheCaptchaWhileTheBookingIsSentKeepsTheBooking() {
        choose(menu(worklist(), "24-1000000103"), "Schedule Appointment");
        SelectPskFromGrid psk = toCentres(next(CheckArnStatus.class));
        sendCentre(psk, "PSK Bengaluru Lalbagh");
        // Changing the captcha right after sending the centre must not stop the preview from
        // opening.
        click(psk, R.id.textChangeCaptcha);
        assertEquals("24-1000000103", text(next(PreviewApptDetails.class), R.id.selectedArn));
    }

    @Test
    public void cancelAppointment() {
        choose(menu(worklist(), "24-1000000104"), "Manage Appointment");
        ManageAppointmentActivity manage = next(ManageAppointmentActivity.class);
        assertEquals("1101000000001", text(manage, R.id.selectedApptID));
        click(manage, R.id.cancelAppt);
        // The first cancel shows 2 attempts left, and the double space is part of the text. The
        // negative answer leaves the appointment in place, and the second click's positive answer
        // goes on to cancel.
        assertTrue(message(dialog()).startsWith("You are left with 2  attempt(s)."));
        answer(DialogInterface.BUTTON_NEGATIVE);
        click(manage, R.id.cancelAppt);
        answer(DialogInterface.BUTTON_POSITIVE);
        CancelApptActivity cancel = next(CancelApptActivity.class);
        waitFor(() -> text(cancel, R.id.successMsg).length() > 0);
        assertTrue(text(cancel, R.id.successMsg).startsWith("Your appointment 1101000000001 on "));
        cancel.onBackPressed();
        ArnListAdapter.ArnViewHolder row = row(loaded(next(UserWorklist.class)), "24-1000000104");
        // After cancelling, row 104 no longer shows an appointment number.
        assertEquals(View.GONE, row.apptNoRow.getVisibility());
    }

    @Test
    public void cancelAfterTheSessionEndedLogsOut() {
        choose(menu(worklist(), "24-1000000104"), "Manage Appointment");
        ManageAppointmentActivity manage = next(ManageAppointmentActivity.class);
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing()); // its check is done
        PortalStandIn.reset(); // drops every session
        click(manage, R.id.cancelAppt);
        answer(DialogInterface.BUTTON_POSITIVE);
        next(CancelApptActivity.class);
        next(ExistingUserLogin.class);
        // With the session dropped, the cancel screen's request is refused, and the app returns to
        // login with the Invalid Access toast.
        assertEquals("Invalid Access", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rescheduleUpToTheLimit() {
        UserWorklist w = worklist();
        LocalDate today = LocalDate.now();
        // The dialog shows 2 attempts left and then 1, and the two bookings move the date to today
        // plus 9 and then plus 10. With no attempt left, the third Manage Appointment is refused
        // with max_number and starts no screen.
        for (int attempt = 1; attempt <= 2; attempt++) {
            choose(menu(w, "24-1000000104"), "Manage Appointment");
            ManageAppointmentActivity manage = next(ManageAppointmentActivity.class);
            click(manage, R.id.rescheduleAppt);
            assertTrue(message(dialog()).startsWith("You are left with " + (3 - attempt) + "  attempt(s)."));
            answer(DialogInterface.BUTTON_POSITIVE);
            sendCentre(toCentres(next(CheckArnStatus.class)), "PSK Bengaluru Lalbagh");
            BookedApptDetails booked = book(today.plusDays(8 + attempt));
            booked.onBackPressed();
            w = loaded(next(UserWorklist.class));
            assertEquals(DMY.format(today.plusDays(8 + attempt)), row(w, "24-1000000104").apptDateText.getText().toString());
        }
        choose(menu(w, "24-1000000104"), "Manage Appointment");
        assertEquals(w.getString(R.string.max_number), message(dialog()));
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void tatkaalAllowsOneChange() {
        LocalDate today = LocalDate.now();
        choose(menu(worklist(), "24-1000000106"), "Schedule Appointment");
        sendCentre(toCentres(next(CheckArnStatus.class)), "PSK Bengaluru Lalbagh");
        // After scheduling this row at today plus 2, the dialog reports a single attempt left.
        // Once the reschedule to today plus 3 is done, Manage Appointment is refused.
        book(today.plusDays(2)).onBackPressed();
        UserWorklist w = loaded(next(UserWorklist.class));
        choose(menu(w, "24-1000000106"), "Manage Appointment");
        click(next(ManageAppointmentActivity.class), R.id.rescheduleAppt);
        assertTrue(message(dialog()).startsWith("You are left with 1  attempt(s). You can Reschedule or Cancel the appointment up to one time."));
        answer(DialogInterface.BUTTON_POSITIVE);
        sendCentre(toCentres(next(CheckArnStatus.class)), "PSK Bengaluru Lalbagh");
        BookedApptDetails booked = book(today.plusDays(3));
        assertEquals("Tatkaal", text(booked, R.id.selectedQuota));
        booked.onBackPressed();
        choose(menu(loaded(next(UserWorklist.class)), "24-1000000106"), "Manage Appointment");
        assertEquals(w.getString(R.string.max_number), message(dialog()));
    }

    @Test
    public void pccAppointmentsAreNotRescheduledOnceAnAttemptIsUsed() {
        logIn(loginScreen(), "leela.nair@example.com", "Leela@2024");
        click(next(ApplicantHomeActivity.class), R.id.button3);
        UserWorklist w = loaded(next(UserWorklist.class));
        // Row 401 has used its attempt, so Manage Appointment ends at this dialog, and answering
        // it returns to the worklist.
        choose(menu(w, "24-1000000401"), "Manage Appointment");
        next(ManageAppointmentActivity.class);
        // the PCC caution shows first; the check's answer then stops the screen
        assertEquals("Maximum number of attempts exceeded for Reschedule/Cancel appointment.", message(dialog()));
        answer(DialogInterface.BUTTON_POSITIVE);
        w = loaded(next(UserWorklist.class));
        // Scheduling row 402 opens CheckArnStatus, whose dialog sends the user back to the
        // worklist once answered.
        choose(menu(w, "24-1000000402"), "Schedule Appointment");
        next(CheckArnStatus.class);
        answer(DialogInterface.BUTTON_POSITIVE);
        next(UserWorklist.class);
    }

    @Test
    public void payByChallan() {
        // The permission is granted up front, so the challan download is queued without a
        // permission request.
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        choose(menu(worklist(), "24-1000000102"), "Pay and Schedule Appointment");
        click(next(PaymentModeActivity.class), R.id.button2);
        PrePaymentActivity pre = next(PrePaymentActivity.class);
        waitFor(() -> text(pre, R.id.totalAmountTobePaid).length() > 0);
        // The amount is shown as a double's text, 1500.0, and the same text goes into the
        // request's fee parameter.
        assertEquals("1500.0", text(pre, R.id.totalAmountTobePaid));
        assertEquals(" Generate Challan >> ", text(pre, R.id.next));
        click(pre, R.id.next);
        answer(DialogInterface.BUTTON_POSITIVE);
        ShadowDownloadManager dm = shadowOf((DownloadManager) app().getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(1, dm.getRequestCount());
        ShadowDownloadManager.ShadowRequest request = shadowOf(dm.getRequest(0));
        String url = request.getUri().toString();
        // The challan is a DownloadManager request to mobilePaymentAction with payMode L. Here the
        // applicant name is URL-encoded, while the online POST body in payOnlineAndSchedule
        // carries it with a plain space.
        assertTrue(url, url.startsWith(PORTAL + "secure/mobilePaymentAction?appRefNo=24-1000000102&appName=ASHA%20RAO"));
        assertTrue(url, url.contains("&fee=1500.0&") && url.contains("&payMode=L&"));
        assertEquals("Cookie", request.getRequestHeaders().get(0).first);
        assertTrue(request.getRequestHeaders().get(0).second.contains("JSESSIONID="));
        app().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        // Download is the value of Environment.DIRECTORY_DOWNLOADS, which the other tests build
        // their messages from.
        assertEquals("Challan downloaded in Download", message(dialog()));
        answer(DialogInterface.BUTTON_POSITIVE);
        next(UserWorklist.class);
    }

    @Test
    @Config(shadows = PostingWebView.class)
    public void payOnlineAndSchedule() throws Exception {
        choose(menu(worklist(), "24-1000000102"), "Pay and Schedule Appointment");
        click(next(PaymentModeActivity.class), R.id.onlinemode1);
        sendCentre(toCentres(next(CheckArnStatus.class)), "PSK Bengaluru Lalbagh");
        PrePaymentActivity pre = next(PrePaymentActivity.class);
        waitFor(() -> text(pre, R.id.totalAmountTobePaid).length() > 0);
        assertEquals("1500.0", text(pre, R.id.totalAmountTobePaid));
        LocalDate day = LocalDate.now().plusDays(4);
        pick(pre, day);
        click(pre, R.id.next);
        answer(DialogInterface.BUTTON_POSITIVE);
        PaymentActivity pay = next(PaymentActivity.class);
        String gateway = PORTAL + "secure/mobilePaymentAction";
        assertEquals(gateway, PostingWebView.url);
        assertTrue(PostingWebView.body, PostingWebView.body.startsWith("appRefNo=24-1000000102&appName=ASHA RAO&"));
        assertTrue(PostingWebView.body, PostingWebView.body.contains("&fee=1500.0&") && PostingWebView.body.contains("&payMode=I&calApptDate=" + DMY.format(day) + "&"));
        // The WebView loads nothing under Robolectric: the test makes the WebView's post itself
        // (same URL, body and WebView session cookie), so the gateway records the pending payment.
        HttpURLConnection c = (HttpURLConnection) new URL(gateway).openConnection();
        c.setRequestProperty("Cookie", CookieManager.getInstance().getCookie(gateway));
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(PostingWebView.body.getBytes());
        }
        // A 200 here means the gateway has recorded the payment as pending for this session.
        assertEquals(200, c.getResponseCode());
        WebView web = pay.findViewById(R.id.webView);
        // The gateway page finishing changes nothing visible. The success page, while the payment
        // is still pending, gives the toast and sends the user home.
        shadowOf(web).getWebViewClient().onPageFinished(web, gateway);
        String success = PORTAL + "secure/mobileBookAppointmentSuccessAction";
        shadowOf(web).getWebViewClient().onPageFinished(web, success);
        toast("Payment for ARN 24-1000000102 is pending. The appointment has not been booked. Track the payment status from the application list.");
        assertEquals(ApplicantHomeActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        // After markPaid, the same success page leads to AppointmentConfirmationActivity with the
        // chosen centre, the picked date and a number starting with 1101.
        PortalStandIn.markPaid("24-1000000102");
        shadowOf(web).getWebViewClient().onPageFinished(web, success);
        AppointmentConfirmationActivity done = next(AppointmentConfirmationActivity.class);
        assertEquals("Success", text(done, R.id.paymentStatus));
        assertEquals(DMY.format(day), text(done, R.id.selectedDate));
        assertEquals("PSK Bengaluru Lalbagh", text(done, R.id.selectedPSK));
        String apptNo = text(done, R.id.selectedApptID);
        assertTrue(apptNo.startsWith("1101"));
        click(done, R.id.applicationReceipt);
        assertEquals(apptNo, text(next(AppointmentDetails.class), R.id.apptId));
    }

    @Test
    public void optionalPayment() {
        choose(menu(worklist(), "24-1000000103"), "Pay Now");
        PrePaymentActivity pre = next(PrePaymentActivity.class);
        waitFor(() -> text(pre, R.id.totalAmountTobePaid).length() > 0);
        // Pay Now on row 103 asks for 1000.0, and Next without a chosen payment mode only shows a
        // toast.
        assertEquals("1000.0", text(pre, R.id.totalAmountTobePaid));
        click(pre, R.id.next);
        assertEquals("Please select Payment Mode", ShadowToast.getTextOfLatestToast());
    }
}
