package unnamed;

import java.io.IOException;
import java.net.CookiePolicy;
import java.net.URI;
import java.util.List;
import java.util.Map;

/**
 * java.net cookie store that also copies every cookie it receives into the WebView cookie store,
 * so WebView screens and downloads carry the session started through HttpURLConnection.
 */
public class PolicyCookieManager extends java.net.CookieManager {

    public PolicyCookieManager(CookiePolicy policy) {
        // A null store makes java.net.CookieManager keep cookies in its own in-memory store. The
        // policy decides only what that store accepts.
        super(null, policy);
    }

    @Override
    public void put(URI uri, Map<String, List<String>> responseHeaders) throws IOException {
        // The java.net store is filled first. The WebView copy below runs for every Set-Cookie
        // value, whatever the policy accepted.
        super.put(uri, responseHeaders);
        if (uri == null || responseHeaders == null) {
            return;
        }
        android.webkit.CookieManager webkitCookies = android.webkit.CookieManager.getInstance();
        for (Map.Entry<String, List<String>> entry : responseHeaders.entrySet()) {
            String key = entry.getKey();
            // Header names match case-insensitively. Each value goes to WebView under the full
            // request URI.
            if (key != null && entry.getValue() != null
                    && (key.equalsIgnoreCase("Set-Cookie") || key.equalsIgnoreCase("Set-Cookie2"))) {
                for (String value : entry.getValue()) {
                    webkitCookies.setCookie(uri.toString(), value);
                }
            }
        }
    }
}
