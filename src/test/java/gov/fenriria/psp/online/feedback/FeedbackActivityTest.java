package gov.fenriria.psp.online.feedback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebViewClient;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import gov.fenriria.psp.PortalTest;
import gov.fenriria.psp.R;
import gov.fenriria.psp.online.login.ExistingUserLogin;
import unnamed.NetworkUtils;

public class FeedbackActivityTest extends PortalTest {
    static final String BASE = "http://127.0.0.1:18765/AppOnlineProject/";

    @Test
    public void loadsGrievancePageAndSendsLoggedOutUserToLogin() {
        click(home(), R.id.button11);
        FeedbackActivity feedback = next(FeedbackActivity.class);
        String page = shadowOf(feedback.webView).getLastLoadedUrl();
        assertEquals(BASE + "online/grievance", page);
        assertNotNull(NetworkUtils.openStream(page));
        WebViewClient client = shadowOf(feedback.webView).getWebViewClient();
        client.onPageFinished(feedback.webView, page);
        assertNull(shadowOf(app()).getNextStartedActivity());

        client.onPageFinished(feedback.webView, BASE + "mobileLogoutAction");
        assertEquals("about:blank", shadowOf(feedback.webView).getLastLoadedUrl());
        next(ExistingUserLogin.class);
        assertEquals("You have been logged out. Multiple logins for a single user are not allowed.", ShadowToast.getTextOfLatestToast());

        client.onPageFinished(feedback.webView, BASE + "welcomeLink");
        next(ExistingUserLogin.class);
        assertEquals("User is not logged in." + BASE + "welcomeLink", ShadowToast.getTextOfLatestToast());
    }
}
