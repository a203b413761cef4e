package gov.fenriria.psp.online.advisor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.WebView;

import org.junit.Test;

import gov.fenriria.psp.PortalTest;
import gov.fenriria.psp.R;

public class DocumentAdvisorActivityTest extends PortalTest {
    @Test
    public void loadsAdvisorPage() {
        click(home(), R.id.button5);
        DocumentAdvisorActivity advisor = next(DocumentAdvisorActivity.class);
        assertEquals(PORTAL + "online/documentAdvisor", shadowOf(advisor.webView).getLastLoadedUrl());
    }

    @Test
    public void windowOpenedByPageShowsUntilItCloses() {
        click(home(), R.id.button5);
        WebView page = next(DocumentAdvisorActivity.class).webView;
        WebView.WebViewTransport transport = page.new WebViewTransport();
        Message opened = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);
        assertTrue(shadowOf(page).getWebChromeClient().onCreateWindow(page, false, true, opened));
        WebView window = transport.getWebView();
        assertTrue(window.isShown());
        shadowOf(window).getWebChromeClient().onCloseWindow(window);
        assertNull(window.getParent());
    }
}
