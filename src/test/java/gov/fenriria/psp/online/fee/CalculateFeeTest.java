package gov.fenriria.psp.online.fee;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.Adapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import gov.fenriria.psp.PortalTest;
import gov.fenriria.psp.R;

public class CalculateFeeTest extends PortalTest {
    private static final int[] ROWS = {R.id.tableRowType1, R.id.tableRowAge1, R.id.tableRowReason1, R.id.tableRowExpired1,
            R.id.tableRowValidity1, R.id.tableRowPages1, R.id.tableRowScheme1};

    /** Robolectric's own spinner calls the listener at once, even for the same row; a device does not. */
    @Before
    public void spinnersAsOnDevice() {
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    @After
    public void spinnersDefault() {
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    private static List<String> items(CalculateFee fee, int spinner) {
        Adapter a = ((Spinner) fee.findViewById(spinner)).getAdapter();
        List<String> l = new ArrayList<>();
        for (int i = 0; i < a.getCount(); i++) l.add(a.getItem(i).toString().trim());
        return l;
    }

    private static void pick(CalculateFee fee, int spinner, String label) {
        Spinner s = fee.findViewById(spinner);
        int position = items(fee, spinner).indexOf(label);
        s.setSelection(position);
        waitFor(() -> s.getSelectedItemPosition() == position);
    }

    /** Which of type, age, reason, expired, validity, pages and scheme are shown, as 1 and 0. */
    private static String shown(CalculateFee fee) {
        StringBuilder b = new StringBuilder();
        for (int row : ROWS) b.append(fee.findViewById(row).getVisibility() == View.VISIBLE ? 1 : 0);
        return b.toString();
    }

    private static void fee(CalculateFee fee, String text) {
        TextView result = fee.findViewById(R.id.TextViewFeeAmountResult);
        waitFor(() -> result.getText().toString().equals(text) && fee.findViewById(R.id.tableRowFeeAmount).isShown());
    }

    @Test
    public void feeFollowsTheSelections() {
        click(home(), R.id.button6);
        CalculateFee fee = next(CalculateFee.class);
        waitFor(() -> ((Spinner) fee.findViewById(R.id.SpinnerScheme)).getAdapter() != null);
        assertEquals(Arrays.asList("---- SELECT ----", "Fresh Passport", "Re-issue of Passport", "PCC",
                "Background Verification for GEP"), items(fee, R.id.SpinnerType));
        assertEquals(Arrays.asList("---- SELECT ----", "Normal", "Tatkaal"), items(fee, R.id.SpinnerScheme));
        assertEquals("1000000", shown(fee));

        pick(fee, R.id.SpinnerType, "Re-issue of Passport");
        assertEquals("1100001", shown(fee));
        pick(fee, R.id.SpinnerAge, "18 years and above");
        assertEquals("1110011", shown(fee));
        pick(fee, R.id.SpinnerReason, "Lost Passport");
        assertEquals("1111011", shown(fee));
        pick(fee, R.id.SpinnerExpired, "NO");
        pick(fee, R.id.SpinnerPages, "36 Pages");
        pick(fee, R.id.SpinnerScheme, "Normal");
        fee(fee, "    Rs. 3000");
        pick(fee, R.id.SpinnerExpired, "YES");
        fee(fee, "    Rs. 1500");

        pick(fee, R.id.SpinnerAge, "15 - 18 years");
        assertEquals("1111101", shown(fee));
        pick(fee, R.id.SpinnerExpired, "NO");
        assertEquals("1111001", shown(fee));
        fee(fee, "    Rs. 0");
        assertEquals("Please select the validity", ShadowToast.getTextOfLatestToast());
    }
}
