package gov.fenriria.psp.online.availability;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;

import gov.fenriria.psp.PortalTest;
import gov.fenriria.psp.R;
import portal.PortalStandIn;
import unnamed.ResultItem;

/** Appointment availability, from the home page's availability tile. */
public class AvailabilityTest extends PortalTest {

    /** Opens the screen and waits for its office list and its captcha. */
    private static CheckAvailability availability() {
        click(home(), R.id.button4);
        CheckAvailability a = next(CheckAvailability.class);
        // The captcha image is ready only once a drawable is set, so the wait must come before the
        // office spinner is used; that spinner holds four entries, placeholder included.
        waitFor(() -> ((ImageView) a.findViewById(R.id.captchaImage)).getDrawable() != null);
        assertEquals(4, ((Spinner) a.findViewById(R.id.SpinnerType)).getCount());
        return a;
    }

    /** Chooses the office by its label and presses Check. */
    private static void check(CheckAvailability a, String office, String captcha) {
        select(a.findViewById(R.id.SpinnerType), office);
        type(a, R.id.captcha, captcha);
        click(a, R.id.checkAppointmentButton);
    }

    @Test
    public void earliestDatesAndCapacityOfTheOfficesCentres() {
        CheckAvailability a = availability();
        // The placeholder office is refused with a toast, even though a captcha is typed.
        check(a, "-- Select --", "ABCDEF");
        toast("Please select Passport Office");

        // The current captcha is read before the wrong try, so a refresh can be detected by
        // comparing it afterwards.
        String first = PortalStandIn.captcha();
        check(a, "Bengaluru", "WRONG1");
        toast("Please enter the correct characters shown in the image");
        // Waiting for the emptied field makes sure the refresh has run before the captcha is
        // compared.
        waitFor(() -> ((TextView) a.findViewById(R.id.captcha)).getText().length() == 0);
        assertNotEquals(first, PortalStandIn.captcha());

        check(a, "Bengaluru", PortalStandIn.captcha());
        AppointmentGrid grid = next(AppointmentGrid.class);
        ExpandableListAdapter centres = ((ExpandableListView) grid.findViewById(R.id.expandableListView)).getExpandableListAdapter();
        assertEquals(3, centres.getGroupCount());
        assertEquals("PSK Bengaluru Lalbagh\nNo. 5 Lalbagh Road, Bengaluru 560027", ((ResultItem) centres.getGroup(0)).title);
        // The first centre has twelve rows, with headings at 0, 4 and 8, so each of the three
        // appointment kinds takes four rows: heading, availability date, released count and one
        // more.
        assertEquals(12, centres.getChildrenCount(0));
        assertEquals("Passport Normal Appointment", centres.getChild(0, 0));
        assertEquals("Available for : " + day(3), centres.getChild(0, 1));
        assertEquals("Appointments Released : 10", centres.getChild(0, 2));
        assertEquals("Passport Tatkal Appointment", centres.getChild(0, 4));
        assertEquals("PCC Appointment", centres.getChild(0, 8));
    }
}
