/*
 * Checks that starting from the launcher screen ends on the home page, which must show its first
 * tile button.
 */
package gov.fenriria.psp.online;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;

import gov.fenriria.psp.PortalTest;
import gov.fenriria.psp.R;
import gov.fenriria.psp.online.home.HomePage;

public class StartTest extends PortalTest {
    @Test
    public void launcherEndsOnHomePage() {
        open(AddsScreen.class);
        HomePage home = next(HomePage.class);
        assertNotNull(home.findViewById(R.id.button1));
    }
}
