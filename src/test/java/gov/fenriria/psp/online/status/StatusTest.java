package gov.fenriria.psp.online.status;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import gov.fenriria.psp.PortalTest;
import gov.fenriria.psp.R;
import gov.fenriria.psp.online.status.applicant.ApplicationStatusTrackerHome;
import gov.fenriria.psp.online.status.rti.RTIStatusTrackerHome;

/** The two status trackers, reached from the home page's status tile and its dialog rows. */
public class StatusTest extends PortalTest {
    private static final String P = "http://127.0.0.1:18765/AppOnlineProject/";

    private static <T extends Activity> T tracker(int row, Class<T> screen) {
        click(home(), R.id.button3);
        ((AlertDialog) dialog()).getListView().performItemClick(null, row, row);
        return next(screen);
    }

    private static String link(Activity a, int id) {
        return ((Spanned) ((TextView) a.findViewById(id)).getText()).getSpans(0, text(a, id).length(), URLSpan.class)[0].getURL();
    }

    private static String day(int offset) {
        return LocalDate.now().plusDays(offset).format(DateTimeFormatter.ofPattern("dd/MM/yyyy"));
    }

    private static void submit(Activity a, int button, String toast) {
        click(a, button);
        waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void applicationByFileNumberAndDateOfBirth() {
        ApplicationStatusTrackerHome a = tracker(0, ApplicationStatusTrackerHome.class);
        submit(a, R.id.submitAPPLICATION, "FILE NUMBER IS MANDATORY ! ");
        type(a, R.id.fileNo, "BN2024000105");
        submit(a, R.id.submitAPPLICATION, "DATE OF BIRTH IS MANDATORY ! ");
        click(a, R.id.applDob);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.datePickerDialog.isAdded());
        a.onDateSet(a.datePickerDialog, 1990, 2, 5);
        click(a, R.id.submitAPPLICATION);
        waitFor(() -> a.findViewById(R.id.scrollview).getVisibility() == View.VISIBLE);
        assertEquals("ASHA RAO", text(a, R.id.TextView132));
        assertEquals("Re-issue of Passport - Normal", text(a, R.id.TextView142));
        assertEquals(day(-60), text(a, R.id.TextView152));
        assertEquals("Passport has been dispatched by Speed Post on " + day(-3), text(a, R.id.TextView162));
        assertEquals("  SPEED POST NO.", text(a, R.id.TextView231));
        assertEquals(" EE123456785IN", text(a, R.id.TextView232));
        assertEquals(P + "statusTracker/trackStatusInpNew?fileNo=BN2024000105&applDob=05/03/1990", link(a, R.id.applicantHere));
        assertEquals(P + "statusTracker/speedPostTracking?articleNo=EE123456785IN", link(a, R.id.speedpostlink));

        type(a, R.id.fileNo, "BN2024000999");
        submit(a, R.id.submitAPPLICATION, "INVALID FILE NUMBER OR DATE OF BIRTH");
        assertEquals(View.GONE, a.findViewById(R.id.scrollview).getVisibility());
    }

    @Test
    public void pendingApplicationHasNoDispatchDetails() {
        ApplicationStatusTrackerHome a = tracker(0, ApplicationStatusTrackerHome.class);
        type(a, R.id.fileNo, "BN2024000201");
        a.onDateSet(null, 1985, 10, 12);
        click(a, R.id.submitAPPLICATION);
        waitFor(() -> a.findViewById(R.id.scrollview).getVisibility() == View.VISIBLE);
        assertEquals("Police verification report awaited", text(a, R.id.TextView162));
        assertEquals(View.GONE, a.findViewById(R.id.tableLayout3).getVisibility());
    }

    @Test
    public void rtiRequestByReference() {
        RTIStatusTrackerHome a = tracker(1, RTIStatusTrackerHome.class);
        submit(a, R.id.ImageViewRTIsubmit, "RTI REFERENCE NUMBER IS MANDATORY !");
        type(a, R.id.EditTextRTINo, "rti2024000102");
        click(a, R.id.ImageViewRTIsubmit);
        waitFor(() -> a.findViewById(R.id.scrollview).getVisibility() == View.VISIBLE);
        assertEquals(day(-5), text(a, R.id.TextViewRTIDateValue));
        assertEquals("Copy of the police verification report", text(a, R.id.TextViewRTIDescriptionValue));
        assertEquals("Under process with the Public Information Officer", text(a, R.id.TextViewRTIStatusValue));
        assertEquals(P + "statusTracker/trackRtiStatus?rtiRefNo=RTI2024000102", link(a, R.id.rtiHere));

        type(a, R.id.EditTextRTINo, "RTI2024000103");
        click(a, R.id.ImageViewRTIsubmit);
        waitFor(() -> "Number of passports issued by the Bengaluru office in 2023".equals(text(a, R.id.TextViewRTIDescriptionValue)));
        assertEquals(View.GONE, a.findViewById(R.id.tableRowRTIStatus).getVisibility());

        type(a, R.id.EditTextRTINo, "RTI2024999999");
        submit(a, R.id.ImageViewRTIsubmit, "INVALID RTI REFERENCE NUMBER");
        assertEquals(View.GONE, a.findViewById(R.id.scrollview).getVisibility());
    }
}
