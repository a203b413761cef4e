package gov.fenriria.psp;

import static java.nio.charset.StandardCharsets.UTF_8;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** WebView whose postUrl is recorded (the framework shadow drops it); PortalTest clears it before each test. */
@Implements(WebView.class)
public class PostingWebView extends ShadowWebView {
    public static String url;
    public static String body;

    @Implementation
    protected void postUrl(String u, byte[] data) {
        url = u;
        body = new String(data, UTF_8);
    }
}
