/*
 * Drives the application and RTI status-tracker screens through the UI helpers of PortalTest. It
 * checks the mandatory-field toasts, the result fields filled from a lookup, the portal links
 * built from the entered values, and the hidden result view after an invalid lookup. Each tracker
 * is opened from the home screen's button3 tile, with row 0 for applications and row 1 for RTI.
 * Lookups finish asynchronously, so result fields are read only after waitFor sees the expected
 * change.
 */
package gov.fenriria.psp.online.status;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;

import org.junit.Test;

import gov.fenriria.psp.PortalTest;
import gov.fenriria.psp.R;
import gov.fenriria.psp.online.status.applicant.ApplicationStatusTrackerHome;
import gov.fenriria.psp.online.status.rti.RTIStatusTrackerHome;
import portal.PortalStandIn;

/** The two status trackers, reached from the home page's status tile and its dialog rows. */
public class StatusTest extends PortalTest {

    @Test
    public void applicationByFileNumberAndDateOfBirth() {
        ApplicationStatusTrackerHome a = fromTile(home(), R.id.button3, 0, ApplicationStatusTrackerHome.class);
        click(a, R.id.submitAPPLICATION);
        toast("FILE NUMBER IS MANDATORY ! ");
        type(a, R.id.fileNo, "BN2024000105");
        click(a, R.id.submitAPPLICATION);
        toast("DATE OF BIRTH IS MANDATORY ! ");
        click(a, R.id.applDob);
        // The picker is added through the main looper, so the looper must run its pending work
        // before isAdded can report the shown dialog.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.datePickerDialog.isAdded());
        // Calls the date listener directly instead of tapping the picker. The month is zero-based,
        // so 2 becomes March, which matches applDob=05/03/1990 in the link checked below.
        a.onDateSet(a.datePickerDialog, 1990, 2, 5);
        click(a, R.id.submitAPPLICATION);
        waitFor(() -> a.findViewById(R.id.scrollview).getVisibility() == View.VISIBLE);
        assertEquals("ASHA RAO", text(a, R.id.TextView132));
        assertEquals("Re-issue of Passport - Normal", text(a, R.id.TextView142));
        assertEquals(day(-60), text(a, R.id.TextView152));
        assertEquals("Passport has been dispatched by Speed Post on " + day(-3), text(a, R.id.TextView162));
        // The leading spaces are part of the expected label and number text.
        assertEquals("  SPEED POST NO.", text(a, R.id.TextView231));
        assertEquals(" EE123456785IN", text(a, R.id.TextView232));
        assertEquals(PORTAL + "statusTracker/trackStatusInpNew?fileNo=BN2024000105&applDob=05/03/1990", link(a, R.id.applicantHere));
        assertEquals(PORTAL + "statusTracker/speedPostTracking?articleNo=EE123456785IN", link(a, R.id.speedpostlink));

        // The date set above is kept and only the file number changes, so this failure comes from
        // the unknown file number alone.
        type(a, R.id.fileNo, "BN2024000999");
        click(a, R.id.submitAPPLICATION);
        toast("INVALID FILE NUMBER OR DATE OF BIRTH");
        // The result view from the earlier successful lookup is hidden again after the failed one.
        assertEquals(View.GONE, a.findViewById(R.id.scrollview).getVisibility());
    }

    @Test
    public void pendingApplicationHasNoDispatchDetails() {
        ApplicationStatusTrackerHome a = fromTile(home(), R.id.button3, 0, ApplicationStatusTrackerHome.class);
        type(a, R.id.fileNo, "BN2024000201");
        // Passes null in place of the picker dialog, which is never opened in this test. Month 10
        // is November, giving 12/11/1985.
        a.onDateSet(null, 1985, 10, 12);
        click(a, R.id.submitAPPLICATION);
        waitFor(() -> a.findViewById(R.id.scrollview).getVisibility() == View.VISIBLE);
        assertEquals("Police verification report awaited", text(a, R.id.TextView162));
        // A pending application shows no dispatch table.
        assertEquals(View.GONE, a.findViewById(R.id.tableLayout3).getVisibility());
    }

    @Test
    public void serverErrorIsShownAndTheLookupCanBeRepeated() {
        ApplicationStatusTrackerHome a = fromTile(home(), R.id.button3, 0, ApplicationStatusTrackerHome.class);
        type(a, R.id.fileNo, "BN2024000201");
        a.onDateSet(null, 1985, 10, 12);
        PortalStandIn.failNextRequest();
        click(a, R.id.submitAPPLICATION);
        assertEquals("Server under maintenance. Please try again later.", message(dialog()));
        // The activity stays open behind the error dialog, so the same inputs can be submitted
        // again.
        assertFalse(a.isFinishing());
        answer(DialogInterface.BUTTON_POSITIVE);

        // Only the next request was set to fail, so this second try with the same inputs succeeds.
        click(a, R.id.submitAPPLICATION);
        waitFor(() -> a.findViewById(R.id.scrollview).getVisibility() == View.VISIBLE);
        assertEquals("Police verification report awaited", text(a, R.id.TextView162));
    }

    @Test
    public void rtiRequestByReference() {
        RTIStatusTrackerHome a = fromTile(home(), R.id.button3, 1, RTIStatusTrackerHome.class);
        click(a, R.id.ImageViewRTIsubmit);
        toast("RTI REFERENCE NUMBER IS MANDATORY !");
        // The reference is typed in lower case, but the link checked below carries it upper-cased.
        type(a, R.id.EditTextRTINo, "rti2024000102");
        click(a, R.id.ImageViewRTIsubmit);
        waitFor(() -> a.findViewById(R.id.scrollview).getVisibility() == View.VISIBLE);
        assertEquals(day(-5), text(a, R.id.TextViewRTIDateValue));
        assertEquals("Copy of the police verification report", text(a, R.id.TextViewRTIDescriptionValue));
        assertEquals("Under process with the Public Information Officer", text(a, R.id.TextViewRTIStatusValue));
        assertEquals(PORTAL + "statusTracker/trackRtiStatus?rtiRefNo=RTI2024000102", link(a, R.id.rtiHere));

        type(a, R.id.EditTextRTINo, "RTI2024000103");
        click(a, R.id.ImageViewRTIsubmit);
        // The scroll view is already visible from the previous lookup, so the wait is on the new
        // description text instead.
        waitFor(() -> "Number of passports issued by the Bengaluru office in 2023".equals(text(a, R.id.TextViewRTIDescriptionValue)));
        // The status row is hidden for this request.
        assertEquals(View.GONE, a.findViewById(R.id.tableRowRTIStatus).getVisibility());

        type(a, R.id.EditTextRTINo, "RTI2024999999");
        click(a, R.id.ImageViewRTIsubmit);
        toast("INVALID RTI REFERENCE NUMBER");
        assertEquals(View.GONE, a.findViewById(R.id.scrollview).getVisibility());
    }
}
