/*
 * Works through the fee calculator's linked spinners. Each choice shows or hides rows, which shown
 * reports as a string of flags in the order of ROWS. The fee helper waits for the amount text and
 * its row to appear. The test checks the rows and the fee after each selection, including how
 * changing the expired or age answer changes both.
 */
package gov.fenriria.psp.online.fee;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;

import gov.fenriria.psp.PortalTest;
import gov.fenriria.psp.R;

public class CalculateFeeTest extends PortalTest {
    private static final int[] ROWS = {R.id.tableRowType1, R.id.tableRowAge1, R.id.tableRowReason1, R.id.tableRowExpired1,
            R.id.tableRowValidity1, R.id.tableRowPages1, R.id.tableRowScheme1};

    @Rule
    public final TestRule spinners = realSpinnerSelection();

    /** Which of type, age, reason, expired, validity, pages and scheme are shown, as 1 and 0. */
    private static String shown(CalculateFee fee) {
        StringBuilder b = new StringBuilder();
        // Each row adds 1 when visible and 0 otherwise, so the string always has seven digits.
        for (int row : ROWS) b.append(fee.findViewById(row).getVisibility() == View.VISIBLE ? 1 : 0);
        return b.toString();
    }

    private static void fee(CalculateFee fee, String text) {
        TextView result = fee.findViewById(R.id.TextViewFeeAmountResult);
        // The wait needs both the matching text and the fee row on screen, so an old amount in a
        // hidden row does not count.
        waitFor(() -> result.getText().toString().equals(text) && fee.findViewById(R.id.tableRowFeeAmount).isShown());
    }

    @Test
    public void feeFollowsTheSelections() {
        click(home(), R.id.button6);
        CalculateFee fee = next(CalculateFee.class);
        // The scheme spinner gets its adapter last here, so the lists are read only after it is
        // set.
        waitFor(() -> ((Spinner) fee.findViewById(R.id.SpinnerScheme)).getAdapter() != null);
        assertEquals(Arrays.asList("---- SELECT ----", "Fresh Passport", "Re-issue of Passport", "PCC",
                "Background Verification for GEP"), labels(fee.findViewById(R.id.SpinnerType)));
        assertEquals(Arrays.asList("---- SELECT ----", "Normal", "Tatkaal"), labels(fee.findViewById(R.id.SpinnerScheme)));
        // At first only the type row shows.
        assertEquals("1000000", shown(fee));

        select(fee.findViewById(R.id.SpinnerType), "Re-issue of Passport");
        // 1100001 means type, age and scheme are shown, and reason, expired, validity and pages
        // are hidden.
        assertEquals("1100001", shown(fee));
        select(fee.findViewById(R.id.SpinnerAge), "18 years and above");
        // An adult re-issue adds the pages row (1110011); choosing a reason then adds expired
        // (1111011).
        assertEquals("1110011", shown(fee));
        select(fee.findViewById(R.id.SpinnerReason), "Lost Passport");
        assertEquals("1111011", shown(fee));
        select(fee.findViewById(R.id.SpinnerExpired), "NO");
        select(fee.findViewById(R.id.SpinnerPages), "36 Pages");
        select(fee.findViewById(R.id.SpinnerScheme), "Normal");
        fee(fee, "    Rs. 3000");
        select(fee.findViewById(R.id.SpinnerExpired), "YES");
        // With everything else the same, answering YES to expired lowers the fee from 3000 to
        // 1500.
        fee(fee, "    Rs. 1500");

        select(fee.findViewById(R.id.SpinnerAge), "15 - 18 years");
        // For 15 to 18 years, the pages row hides and the validity row appears (1111101);
        // answering NO then hides validity again (1111001).
        assertEquals("1111101", shown(fee));
        select(fee.findViewById(R.id.SpinnerExpired), "NO");
        assertEquals("1111001", shown(fee));
        fee(fee, "    Rs. 2000");
    }
}
