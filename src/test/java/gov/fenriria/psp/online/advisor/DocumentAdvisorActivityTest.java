/*
 * Opens the document advisor from the home page's fifth tile and checks the web page it loads. It
 * then hands that page's WebView to the shared check for windows the page opens.
 */
package gov.fenriria.psp.online.advisor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;

import gov.fenriria.psp.PortalTest;
import gov.fenriria.psp.R;

public class DocumentAdvisorActivityTest extends PortalTest {
    @Test
    public void loadsAdvisorPage() {
        click(home(), R.id.button5);
        DocumentAdvisorActivity advisor = next(DocumentAdvisorActivity.class);
        // The expected address is the portal base joined with the advisor path, compared with the
        // last URL the WebView shadow recorded.
        assertEquals(PORTAL + "online/documentAdvisor", shadowOf(advisor.webView).getLastLoadedUrl());
    }

    @Test
    public void windowOpenedByPageShowsUntilItCloses() {
        click(home(), R.id.button5);
        WebView page = next(DocumentAdvisorActivity.class).webView;
        popupShowsUntilItCloses(page);
    }
}
