/*
 * Checks the feedback screen opened by the home page's button11 tile: it loads the grievance page,
 * sends a logged-out user to login, and shows a window the page opens until that window closes.
 */
package gov.fenriria.psp.online.feedback;

import android.webkit.WebView;

import org.junit.Test;

import gov.fenriria.psp.PortalTest;
import gov.fenriria.psp.R;

public class FeedbackActivityTest extends PortalTest {
    @Test
    public void loadsGrievancePageAndSendsLoggedOutUserToLogin() {
        webPageSendsLoggedOutUserToLogin(R.id.button11, FeedbackActivity.class, "online/grievance");
    }

    @Test
    public void windowOpenedByPageShowsUntilItCloses() {
        click(home(), R.id.button11);
        WebView page = next(FeedbackActivity.class).findViewById(R.id.webView);
        popupShowsUntilItCloses(page);
    }
}
