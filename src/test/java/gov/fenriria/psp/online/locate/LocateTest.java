/*
 * Drives each locator screen the way a user would: it picks spinner values or types a PIN,
 * submits, and checks the result list, the toasts and which parts are visible. Results arrive in
 * the background, so waitForItems polls until the list's adapter holds the expected number of
 * items. realSpinnerSelection is applied to every test because each search starts from a spinner
 * choice. The row index given to fromTile picks the locator from the dialog of the home page's
 * button7 tile.
 */
package gov.fenriria.psp.online.locate;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;

import gov.fenriria.psp.PortalTest;
import gov.fenriria.psp.R;
import unnamed.ResultItem;

/** The five locators, each reached from the home page's locate tile and its dialog row. */
public class LocateTest extends PortalTest {
    /**
     * Applied as a rule, so it holds for every test in the class.
     */
    @Rule
    public final TestRule spinners = realSpinnerSelection();

    /**
     * Waits until the list or grid has an adapter with exactly count items and returns that
     * adapter.
     */
    private static Adapter waitForItems(Activity a, int list, int count) {
        AdapterView<?> v = a.findViewById(list);
        // The count must match exactly, so a list with more items than expected keeps the wait
        // going rather than passing.
        waitFor(() -> v.getAdapter() != null && v.getAdapter().getCount() == count);
        return v.getAdapter();
    }

    @Test
    public void pskCentresByOfficeAndByPin() {
        // Row 1 of the locate dialog is the PSK locator.
        LocatePSKHome a = fromTile(home(), R.id.button7, 1, LocatePSKHome.class);
        // Searching by office needs a mode and then an office; picking the office alone starts the
        // search, with no submit.
        select(a.findViewById(R.id.Spinnerpskhome31), "Passport Office");
        select(a.findViewById(R.id.Spinnerpskhome41), "Bengaluru");
        // The four centres of that office are expected, the first by title.
        Adapter grid = waitForItems(a, R.id.grid, 4);
        assertEquals("PSK Bengaluru Lalbagh, Bengaluru", ((ResultItem) grid.getItem(0)).title);

        // PIN mode needs an explicit submit; an empty PIN gives the mandatory-PIN toast.
        select(a.findViewById(R.id.Spinnerpskhome31), "PIN Code");
        click(a, R.id.submitpskAPPLICATION);
        toast("PINCODE IS MANDATORY ! ");
        type(a, R.id.EditTextpskpincode, "560034");
        click(a, R.id.submitpskAPPLICATION);
        // The PIN search returns two centres, the first one being the closest match to the typed
        // PIN.
        grid = waitForItems(a, R.id.grid, 2);
        ResultItem nearest = (ResultItem) grid.getItem(0);
        assertEquals("PSK Bengaluru Marathahalli, Bengaluru", nearest.title);
        // details is a list; its toString joins the address parts in brackets.
        assertEquals("[Outer Ring Road, Marathahalli, Bengaluru 560037]", nearest.details.toString());
        // The PIN search makes this result table visible.
        assertEquals(View.VISIBLE, a.findViewById(R.id.tableLayoutlpskh3).getVisibility());

        // A PIN with no centre gives a toast naming the PIN.
        type(a, R.id.EditTextpskpincode, "999999");
        click(a, R.id.submitpskAPPLICATION);
        toast("No PSK found for the PIN code 999999");

        // A PIN typed but not sent is not searched once the user switches to an office.
        type(a, R.id.EditTextpskpincode, "560034");
        select(a.findViewById(R.id.Spinnerpskhome31), "Passport Office");
        select(a.findViewById(R.id.Spinnerpskhome41), "Bengaluru");
        grid = waitForItems(a, R.id.grid, 4);
        assertEquals("PSK Bengaluru Lalbagh, Bengaluru", ((ResultItem) grid.getItem(0)).title);
    }

    @Test
    public void passportOfficeAddressContactAndJurisdiction() {
        // Row 0 is the passport office locator; choosing the office alone fills the result tables.
        LocatePOHome a = fromTile(home(), R.id.button7, 0, LocatePOHome.class);
        select(a.findViewById(R.id.Spinnerpohome41), "Bengaluru");
        // The address and other texts are filled only once this table shows.
        waitFor(() -> a.findViewById(R.id.tableLayoutporesult2).getVisibility() == View.VISIBLE);
        // The address, a blank line, then phone and e-mail lines, each ending in a newline.
        assertEquals("Regional Passport Office, 80 Feet Road, Koramangala 8th Block, Bengaluru 560095\n\n"
                + "Phone: 080-25706100\nE-mail: rpo.bengaluru@passport.example\n", text(a, R.id.TextViewporesultaddress));
        assertEquals("The office serves the districts of Karnataka listed below. \nNote: applicants may choose any PSK or POPSK of the office.",
                text(a, R.id.TextViewporesultjuridiction));
        assertEquals("Karnataka", text(a, R.id.TextViewporesultcol10));
        assertEquals("Bengaluru Urban, Mysuru, Dakshina Kannada", text(a, R.id.TextViewporesultcol11));
        // Row 2 of the jurisdiction table is hidden because the office lists a single state.
        assertEquals(View.GONE, a.findViewById(R.id.tableRowporesultrow2).getVisibility());
        assertEquals("Public enquiries 09:30 to 12:30 on working days.", text(a, R.id.TextViewporesultadditional));
    }

    @Test
    public void dpcByStateAndDistrictAndByPin() {
        // Row 2 is the DPC locator, which searches either by state and district or by PIN.
        LocateDPCHome a = fromTile(home(), R.id.button7, 2, LocateDPCHome.class);
        select(a.findViewById(R.id.Spinnerdpchome31), "State and District");
        select(a.findViewById(R.id.Spinnerdpchome41), "Karnataka");
        select(a.findViewById(R.id.Spinnerdpchome51), "Bengaluru Urban");
        // A district can have more than one cell; both are listed in the order the reply gives.
        Adapter grid = waitForItems(a, R.id.grid, 2);
        ResultItem first = (ResultItem) grid.getItem(0);
        assertEquals("DPC Bengaluru Urban, Bengaluru", first.title);
        assertEquals("DPC Bengaluru City, Bengaluru", ((ResultItem) grid.getItem(1)).title);
        // The details hold office address, street, city with PIN, then phone.
        assertEquals("[Commissioner of Police Office, Infantry Road, Bengaluru 560001, 080-22942222]", first.details.toString());

        select(a.findViewById(R.id.Spinnerdpchome31), "PIN Code");
        click(a, R.id.submitdpcAPPLICATION);
        toast("PINCODE IS MANDATORY ! ");
        type(a, R.id.EditTextdpcpincode, "574100");
        click(a, R.id.submitdpcAPPLICATION);
        // The PIN search gives the single cell that serves that PIN.
        grid = waitForItems(a, R.id.grid, 1);
        assertEquals("DPC Dakshina Kannada, Mangaluru", ((ResultItem) grid.getItem(0)).title);

        type(a, R.id.EditTextdpcpincode, "110001");
        click(a, R.id.submitdpcAPPLICATION);
        toast("No District Passport Cell found for the PIN code 110001");
        // grid is still the adapter of the last search, and a PIN with no cell empties it.
        assertEquals(0, grid.getCount());

        // A centre without a phone number is listed with an empty one.
        type(a, R.id.EditTextdpcpincode, "422001");
        click(a, R.id.submitdpcAPPLICATION);
        grid = waitForItems(a, R.id.grid, 1);
        assertEquals("[Superintendent of Police Office, Nashik 422002, ]", ((ResultItem) grid.getItem(0)).details.toString());
    }

    @Test
    public void policeStationsFifteenAtATime() {
        // Row 3 is the police station locator, which lists names in pages.
        LocatePSHome a = fromTile(home(), R.id.button7, 3, LocatePSHome.class);
        select(a.findViewById(R.id.Spinnerpshome41), "Karnataka");
        select(a.findViewById(R.id.Spinnerpshome51), "Bengaluru Urban");
        // The first page holds fifteen stations.
        Adapter list = waitForItems(a, R.id.listviewpsresult, 15);
        assertEquals("Ashok Nagar", list.getItem(0));
        ((ListView) a.findViewById(R.id.listviewpsresult)).setSelection(14);
        waitFor(() -> a.findViewById(R.id.TextViewpsrtabcolumn3).getVisibility() == View.VISIBLE);
        click(a, R.id.TextViewpsrtabcolumn3);
        // The next page is added to the same list: fifteen plus two more gives seventeen.
        waitForItems(a, R.id.listviewpsresult, 17);
        // list is the adapter read before the click, which now holds the added rows too.
        assertEquals("Electronic City", list.getItem(16));
        // stationCodes runs in step with the list, so index 16 is the code of the seventeenth
        // station.
        assertEquals("BCP", a.stationCodes.get(16));
    }

    @Test
    public void missionsOfACountry() {
        // Row 4 is the mission locator; choosing a country alone starts the search.
        LocateMissionHome a = fromTile(home(), R.id.button7, 4, LocateMissionHome.class);
        select(a.findViewById(R.id.Spinnermissionhome41), "United States of America");
        Adapter grid = waitForItems(a, R.id.grid, 3);
        ResultItem first = (ResultItem) grid.getItem(0);
        // The title is the mission's name, a newline, then its full name in brackets.
        assertEquals("Embassy Washington\n( Embassy of the Republic in Washington )", first.title);
        assertEquals("[2107 Massachusetts Avenue NW, Washington DC 20008, cons.washington@mission.example, https://washington.mission.example]",
                first.details.toString());

        select(a.findViewById(R.id.Spinnermissionhome41), "Nepal");
        // A country with no mission gives a toast naming the country and empties the grid.
        toast("No mission found for Nepal");
        assertEquals(0, grid.getCount());

        // A mission without a website is listed with an empty one, after the others.
        select(a.findViewById(R.id.Spinnermissionhome41), "United Kingdom");
        grid = waitForItems(a, R.id.grid, 2);
        assertEquals("[20 Augusta Street, Birmingham B18 6JL, cons.birmingham@mission.example, ]",
                ((ResultItem) grid.getItem(1)).details.toString());
    }
}
