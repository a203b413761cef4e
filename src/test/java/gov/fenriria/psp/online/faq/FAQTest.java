package gov.fenriria.psp.online.faq;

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

public class FAQTest extends PortalTest {
    static final String BASE = "http://127.0.0.1:18765/AppOnlineProject/";

    @Test
    public void loadsFaqPageAndSendsLoggedOutUserToLogin() {
        click(home(), R.id.button9);
        FAQ faq = next(FAQ.class);
        String page = shadowOf(faq.webView).getLastLoadedUrl();
        assertEquals(BASE + "online/faq", page);
        assertNotNull(NetworkUtils.openStream(page));
        WebViewClient client = shadowOf(faq.webView).getWebViewClient();
        client.onPageFinished(faq.webView, page);
        assertNull(shadowOf(app()).getNextStartedActivity());

        client.onPageFinished(faq.webView, BASE + "mobileLogoutAction");
        assertEquals("about:blank", shadowOf(faq.webView).getLastLoadedUrl());
        next(ExistingUserLogin.class);
        assertEquals("You have been logged out. Multiple logins for a single user are not allowed.", ShadowToast.getTextOfLatestToast());

        client.onPageFinished(faq.webView, BASE + "welcomeLink");
        next(ExistingUserLogin.class);
        assertEquals("User is not logged in." + BASE + "welcomeLink", ShadowToast.getTextOfLatestToast());
    }
}
