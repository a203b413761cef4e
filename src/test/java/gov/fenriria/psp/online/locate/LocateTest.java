package gov.fenriria.psp.online.locate;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ListView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import gov.fenriria.psp.PortalTest;
import gov.fenriria.psp.R;
import unnamed.ResultItem;

/** The five locators, each reached from the home page's locate tile and its dialog row. */
public class LocateTest extends PortalTest {
    /** Spinners fire their listener on layout, as on a device, not inside setSelection. */
    @BeforeClass
    public static void realSpinners() {
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    @AfterClass
    public static void shadowSpinners() {
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    private static <T extends Activity> T locate(int row, Class<T> screen) {
        click(home(), R.id.button7);
        ((AlertDialog) dialog()).getListView().performItemClick(null, row, row);
        return next(screen);
    }

    /** Picks the item in the spinner once its list has loaded. */
    private static void choose(Activity a, int spinner, String item) {
        AdapterView<?> s = a.findViewById(spinner);
        int[] at = {-1};
        waitFor(() -> {
            Adapter ad = s.getAdapter();
            for (int i = 0; ad != null && i < ad.getCount(); i++) {
                if (ad.getItem(i).toString().equals(item)) {
                    at[0] = i;
                    return true;
                }
            }
            return false;
        });
        s.setSelection(at[0]);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Adapter waitForItems(Activity a, int list, int count) {
        AdapterView<?> v = a.findViewById(list);
        waitFor(() -> v.getAdapter() != null && v.getAdapter().getCount() == count);
        return v.getAdapter();
    }

    private static void waitForToast(String text) {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void pskCentresByOfficeAndByPin() {
        LocatePSKHome a = locate(1, LocatePSKHome.class);
        choose(a, R.id.Spinnerpskhome31, "Passport Office");
        choose(a, R.id.Spinnerpskhome41, "Bengaluru");
        Adapter grid = waitForItems(a, R.id.grid, 4);
        assertEquals("PSK Bengaluru Lalbagh, Bengaluru", ((ResultItem) grid.getItem(0)).title);

        choose(a, R.id.Spinnerpskhome31, "PIN Code");
        click(a, R.id.submitpskAPPLICATION);
        waitForToast("PINCODE IS MANDATORY ! ");
        type(a, R.id.EditTextpskpincode, "560034");
        click(a, R.id.submitpskAPPLICATION);
        grid = waitForItems(a, R.id.grid, 2);
        ResultItem nearest = (ResultItem) grid.getItem(0);
        assertEquals("PSK Bengaluru Marathahalli, Bengaluru", nearest.title);
        assertEquals("[Outer Ring Road, Marathahalli, Bengaluru 560037]", nearest.details.toString());
        assertEquals(View.VISIBLE, a.findViewById(R.id.tableLayoutlpskh3).getVisibility());

        type(a, R.id.EditTextpskpincode, "999999");
        click(a, R.id.submitpskAPPLICATION);
        waitForToast("No Passport Seva Kendra found for the PIN code 999999");
    }

    @Test
    public void passportOfficeAddressContactAndJurisdiction() {
        LocatePOHome a = locate(0, LocatePOHome.class);
        choose(a, R.id.Spinnerpohome41, "Bengaluru");
        waitFor(() -> a.findViewById(R.id.tableLayoutporesult2).getVisibility() == View.VISIBLE);
        assertEquals("Regional Passport Office, 80 Feet Road, Koramangala 8th Block, Bengaluru 560095\n\n"
                + "Phone: 080-25706100\nE-mail: rpo.bengaluru@passport.example\n", text(a, R.id.TextViewporesultaddress));
        assertEquals("The office serves the districts of Karnataka listed below. \nNote: applicants may choose any PSK or POPSK of the office.",
                text(a, R.id.TextViewporesultjuridiction));
        assertEquals("Karnataka", text(a, R.id.TextViewporesultcol10));
        assertEquals("Bengaluru Urban, Mysuru, Dakshina Kannada", text(a, R.id.TextViewporesultcol11));
        assertEquals(View.GONE, a.findViewById(R.id.tableRowporesultrow2).getVisibility());
        assertEquals("Public enquiries 09:30 to 12:30 on working days.", text(a, R.id.TextViewporesultadditional));
    }

    @Test
    public void dpcByStateAndDistrictAndByPin() {
        LocateDPCHome a = locate(2, LocateDPCHome.class);
        choose(a, R.id.Spinnerdpchome31, "State and District");
        choose(a, R.id.Spinnerdpchome41, "Karnataka");
        choose(a, R.id.Spinnerdpchome51, "Bengaluru Urban");
        Adapter grid = waitForItems(a, R.id.grid, 2);
        ResultItem first = (ResultItem) grid.getItem(0);
        assertEquals("DPC Bengaluru Urban, Bengaluru", first.title);
        assertEquals("DPC Bengaluru City, Bengaluru", ((ResultItem) grid.getItem(1)).title);
        assertEquals("[Commissioner of Police Office, Infantry Road, Bengaluru 560001, 080-22942222]", first.details.toString());

        choose(a, R.id.Spinnerdpchome31, "PIN Code");
        click(a, R.id.submitdpcAPPLICATION);
        waitForToast("PINCODE IS MANDATORY ! ");
        type(a, R.id.EditTextdpcpincode, "574100");
        click(a, R.id.submitdpcAPPLICATION);
        grid = waitForItems(a, R.id.grid, 1);
        assertEquals("DPC Dakshina Kannada, Mangaluru", ((ResultItem) grid.getItem(0)).title);

        type(a, R.id.EditTextdpcpincode, "110001");
        click(a, R.id.submitdpcAPPLICATION);
        waitForToast("No District Passport Cell found for the PIN code 110001");
        assertEquals(0, grid.getCount());
    }

    @Test
    public void policeStationsFifteenAtATime() {
        LocatePSHome a = locate(3, LocatePSHome.class);
        choose(a, R.id.Spinnerpshome41, "Karnataka");
        choose(a, R.id.Spinnerpshome51, "Bengaluru Urban");
        Adapter list = waitForItems(a, R.id.listviewpsresult, 15);
        assertEquals("Ashok Nagar", list.getItem(0));
        ((ListView) a.findViewById(R.id.listviewpsresult)).setSelection(14);
        waitFor(() -> a.findViewById(R.id.TextViewpsrtabcolumn3).getVisibility() == View.VISIBLE);
        click(a, R.id.TextViewpsrtabcolumn3);
        waitForItems(a, R.id.listviewpsresult, 17);
        assertEquals("Electronic City", list.getItem(16));
        assertEquals("BCP", a.stationCodes.get(16));
    }

    @Test
    public void missionsOfACountry() {
        LocateMissionHome a = locate(4, LocateMissionHome.class);
        choose(a, R.id.Spinnermissionhome41, "United States of America");
        Adapter grid = waitForItems(a, R.id.grid, 3);
        ResultItem first = (ResultItem) grid.getItem(0);
        assertEquals("Embassy Washington\n( Embassy of the Republic in Washington )", first.title);
        assertEquals("[2107 Massachusetts Avenue NW, Washington DC 20008, cons.washington@mission.example, https://washington.mission.example]",
                first.details.toString());

        choose(a, R.id.Spinnermissionhome41, "Nepal");
        waitForToast("No mission found for Nepal");
        assertEquals(0, grid.getCount());
    }
}
