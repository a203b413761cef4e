package gov.fenriria.psp.online.availability;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import gov.fenriria.psp.PortalTest;
import gov.fenriria.psp.R;
import portal.PortalStandIn;
import unnamed.ResultItem;

/** Appointment availability, from the home page's availability tile. */
public class AvailabilityTest extends PortalTest {

    /** Opens the screen and waits for its office list and its captcha. */
    private static CheckAvailability open() {
        click(home(), R.id.button4);
        CheckAvailability a = next(CheckAvailability.class);
        waitFor(() -> ((ImageView) a.findViewById(R.id.captchaImage)).getDrawable() != null);
        assertEquals(4, ((Spinner) a.findViewById(R.id.SpinnerType)).getCount());
        return a;
    }

    /** Chooses the office by its label and presses Check. */
    private static void check(CheckAvailability a, String office, String captcha) {
        Spinner s = a.findViewById(R.id.SpinnerType);
        for (int i = 0; i < s.getCount(); i++) {
            if (s.getItemAtPosition(i).toString().equals(office)) {
                s.setSelection(i);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        type(a, R.id.captcha, captcha);
        click(a, R.id.checkAppointmentButton);
    }

    private static void waitForToast(String text) {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void earliestDatesAndCapacityOfTheOfficesCentres() {
        CheckAvailability a = open();
        check(a, "-- Select --", "ABCDEF");
        waitForToast("Please select Passport Office");

        String first = PortalStandIn.captcha();
        check(a, "Bengaluru", "WRONG1");
        waitForToast("Please enter the correct characters shown in the image");
        waitFor(() -> ((TextView) a.findViewById(R.id.captcha)).getText().length() == 0);
        assertNotEquals(first, PortalStandIn.captcha());

        check(a, "Bengaluru", PortalStandIn.captcha());
        AppointmentGrid grid = next(AppointmentGrid.class);
        ExpandableListAdapter centres = ((ExpandableListView) grid.findViewById(R.id.expandableListView)).getExpandableListAdapter();
        assertEquals(3, centres.getGroupCount());
        assertEquals("PSK Bengaluru Lalbagh\nNo. 5 Lalbagh Road, Bengaluru 560027", ((ResultItem) centres.getGroup(0)).title);
        assertEquals(12, centres.getChildrenCount(0));
        assertEquals("Passport Normal Appointment", centres.getChild(0, 0));
        String day = LocalDate.now().plusDays(3).format(DateTimeFormatter.ofPattern("dd/MM/yyyy"));
        assertEquals("Available for : " + day, centres.getChild(0, 1));
        assertEquals("Appointments Released : 10", centres.getChild(0, 2));
        assertEquals("Passport Tatkal Appointment", centres.getChild(0, 4));
        assertEquals("PCC Appointment", centres.getChild(0, 8));
    }
}
