/*
 * Starts the app with the network off, so it lands on the offline screen instead of the home page.
 * Pressing try again while still offline keeps that screen and shows a toast. Once the network is
 * back, the same button moves on to the home page.
 */
package gov.fenriria.psp.online.connection;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import gov.fenriria.psp.PortalTest;
import gov.fenriria.psp.R;
import gov.fenriria.psp.online.AddsScreen;
import gov.fenriria.psp.online.home.HomePage;

public class ConnectionUnavaliableTest extends PortalTest {
    @Test
    public void offlineStartTriesAgainUntilTheNetworkIsBack() {
        network(false);
        open(AddsScreen.class);
        ConnectionUnavaliable offline = next(ConnectionUnavaliable.class);
        click(offline, R.id.tryAgainButton);
        assertEquals("Connection Unavailable!", ShadowToast.getTextOfLatestToast());
        network(true);
        click(offline, R.id.tryAgainButton);
        next(HomePage.class);
    }
}
