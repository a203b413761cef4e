package gov.fenriria.psp.online.connection;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import gov.fenriria.psp.PortalTest;
import gov.fenriria.psp.R;
import gov.fenriria.psp.online.AddsScreen;
import gov.fenriria.psp.online.home.HomePage;

public class ConnectionUnavaliableTest extends PortalTest {
    private static void network(boolean up) {
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(up
                ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
                : null);
    }

    @Test
    public void offlineStartTriesAgainUntilTheNetworkIsBack() {
        network(false);
        Robolectric.buildActivity(AddsScreen.class).setup();
        ConnectionUnavaliable offline = next(ConnectionUnavaliable.class);
        click(offline, R.id.tryAgainButton);
        assertEquals("Connection Unavailable!", ShadowToast.getTextOfLatestToast());
        network(true);
        click(offline, R.id.tryAgainButton);
        next(HomePage.class);
    }
}
