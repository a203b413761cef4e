/*
 * Checks the shared helpers the screens rely on: form posting and its error reporting, cookie
 * handling, JSON parsing and printing, XML tag lookup and date checks. Tests that need a network
 * start a local HTTP server through serve(). The server stores each request body in the static
 * body field so the test can read what was sent, and stopServer shuts it down after each test. All
 * replies set a session cookie; the path alone decides between a logged-out body and a 404 status.
 */
package gov.fenriria.psp.online.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import org.junit.After;
import org.junit.Test;

import gov.fenriria.psp.PortalTest;
import unnamed.DateValidator;
import unnamed.JsonArray;
import unnamed.JsonParser;
import unnamed.NetworkUtils;
import unnamed.ResponseMap;
import unnamed.XmlTagReader;

/** The rules of the shared helpers that the jobs rest on. */
public class HelperRulesTest extends PortalTest {
    /**
     * Last request body the server read; written on the server's handler thread and read by the
     * test after the blocking call returns.
     */
    private static String body;
    private HttpServer server;

    @After
    public void stopServer() {
        // Null when a test never called serve(); a delay of 0 stops the server without waiting for
        // open exchanges.
        if (server != null) server.stop(0);
    }

    /** A local server: /json answers JSON, /out a logout page, /gone 404; every reply sets a cookie. */
    private String serve() throws Exception {
        // Port 0 lets the system choose a free port, which is read back below to build the base
        // URL.
        HttpServer s = server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.createContext("/", x -> {
            body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String path = x.getRequestURI().getPath();
            // /out gets the logged-out error body; every other path, /gone included, gets the
            // success JSON.
            byte[] out = (path.equals("/out") ? "{\"errorString\":\"USER_LOGGED_OUT\"}"
                    : "{\"responseString\":\"PASS\",\"n\":7}").getBytes(StandardCharsets.UTF_8);
            x.getResponseHeaders().add("Set-Cookie", "JSESSIONID=abc; Path=/");
            // The body length is sent as the content length, so the reply is not chunked.
            x.sendResponseHeaders(path.equals("/gone") ? 404 : 200, out.length);
            x.getResponseBody().write(out);
            x.close();
        });
        s.start();
        return "http://127.0.0.1:" + s.getAddress().getPort();
    }

    @Test
    public void networkUtilsFormsRepliesAndErrors() throws Exception {
        String base = serve();
        HashMap<String, String> form = new HashMap<>();
        form.put("loginId", "a b&c");
        form.put("surname", "");
        // The form holds an empty surname and a login ID with a space and an ampersand.
        ResponseMap reply = NetworkUtils.postFormForResult(base + "/json", form);
        // The empty surname is not sent at all, the space is encoded as + and the & as %26.
        assertEquals("loginId=a+b%26c", body);
        assertEquals("PASS", reply.get("responseString"));
        // JSON whole numbers come back as Long, so 7L, not the int 7.
        assertEquals(7L, reply.get("n"));
        // A successful call leaves the error message empty.
        assertEquals("", NetworkUtils.errorMessage);

        reply = NetworkUtils.postFormForResult(base + "/out", form);
        // A logged-out reply is turned into a FAIL result whose errorString is invalidAccess, not
        // the server's original text.
        assertEquals("FAIL", reply.get("resultString"));
        assertEquals("invalidAccess", reply.get("errorString"));

        // A 404 reply gives an empty string and sets a readable error message; the form here is
        // null.
        assertEquals("", NetworkUtils.postForm(base + "/gone", null));
        assertEquals("The requested resource could not be found. Please try again later.", NetworkUtils.errorMessage);
    }

    @Test
    public void cookieFromJavaNetReachesTheWebViewStore() throws Exception {
        String base = serve();
        // Opened with plain java.net, not with NetworkUtils.
        HttpURLConnection c = (HttpURLConnection) new URL(base + "/json").openConnection();
        assertEquals(200, c.getResponseCode());
        // The cookie set on that java.net connection must be readable from the WebView cookie
        // store for another path on the same host.
        assertTrue(android.webkit.CookieManager.getInstance().getCookie(base + "/x").contains("JSESSIONID=abc"));
    }

    @Test
    public void jsonNestsAsResponseMapAndJsonArray() throws Exception {
        String text = "{\"a\":{\"b\":[1,{\"c\":\"d\"}]}}";
        // Objects parse to ResponseMap and arrays to JsonArray, at any depth.
        ResponseMap m = (ResponseMap) new JsonParser().parse(text);
        JsonArray list = (JsonArray) ((ResponseMap) m.get("a")).get("b");
        assertEquals(1L, list.get(0));
        assertEquals("d", ((ResponseMap) list.get(1)).get("c"));
        // Printing with toJsonString and parsing again gives back an equal map.
        assertEquals(m, new JsonParser().parse(m.toJsonString()));
    }

    @Test
    public void xmlTagsAndDates() {
        String xml = "<psas><JurisdictionTable>T</JurisdictionTable><Jurisdiction>J</Jurisdiction></psas>";
        // Asking for Jurisdiction must not match the JurisdictionTable tag that comes first, which
        // shares its prefix.
        assertEquals("J", XmlTagReader.getTagValue(xml, "Jurisdiction"));
        assertEquals("T", XmlTagReader.getTagValue(xml, "JurisdictionTable"));
        // A missing tag gives null rather than an empty string.
        assertNull(XmlTagReader.getTagValue(xml, "error"));
        // Dates are day-month-year with dashes; a leap-year February 29 passes and February 30
        // fails.
        assertTrue(DateValidator.isValid("29-02-2024"));
        assertFalse(DateValidator.isValid("30-02-2024"));
    }
}
