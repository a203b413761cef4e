/*
 * Sends the app's HTTP requests and turns each reply into a result plus a status text in the
 * shared static errorMessage. openStream issues a GET and hands back the raw stream. postForm and
 * postFormForResult send URL-encoded forms built by buildQuery, and postBody sends a multipart
 * entity. Each post chooses an HTTPS or plain connection by searching the endpoint text, sets
 * identifying headers, reads the status code and maps it to a user-facing message that overwrites
 * the one left by any earlier call. The two map-returning posts check a 200 body for logout
 * markers (postBody through containsAll) and otherwise hand it to JsonParser, while
 * isNetworkAvailable is a separate connectivity check on a ConnectivityManager.
 */
package unnamed;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import gov.fenriria.psp.online.AddsScreen;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.entity.mime.MultipartEntity;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

/**
 * This class is used for the different network calls used in the application
 *
 */
public class NetworkUtils
{
    /**
     * Status text of the most recent request made through this class, shared by every caller:
     * empty after a 200 response that is not the logout page, otherwise a user-facing message. Each later call overwrites it,
     * so read it straight after the call it belongs to.
     */
    public static String errorMessage;

    /**
     * Returns true only when every string in subs occurs in main, and stops at the first one
     * missing. An empty subs array yields true, since result starts true and the loop never runs.
     * Example: main "x USER_LOGGED_OUT y" checked against the two logout markers gives false,
     * because the welcomeLink path is absent.
     */
    public static boolean containsAll(String main, String[] subs)
    {
        boolean result = true;
        for (String sub : subs)
        {
            // result is overwritten on each pass, and the break below keeps a false from being
            // replaced by a later true.
            result = main.contains(sub);
            if (!result)
            {
                break;
            }
        }
        return result;
    }

    /**
     * Opens a GET to endPoint and returns the response stream only on status 200. Any other
     * status, or an exception, returns null with the reason in errorMessage. The caller reads the
     * returned stream and is responsible for closing it. The casts to HttpURLConnection throw
     * ClassCastException for a URL scheme that does not produce one, and the catch turns that into
     * the generic message.
     */
    public static InputStream openStream(String endPoint)
    {
        // This stays null unless the status is 200, so null is the caller's only sign of failure
        // apart from errorMessage.
        InputStream inputStream = null;
        /*
         * Open the connection and set the request headers
         */
        try
        {
            URL url = new URL(endPoint);
            URLConnection connection = url.openConnection();

            // These identifying headers are also set by the post methods, so a change to them must
            // be made there too. They must be set before getResponseCode sends the request.
            connection.setRequestProperty("requestToken", "MOBILE_PSP");
            connection.setRequestProperty(
                "AI",
                "A"
            );
            connection.setRequestProperty("nami", "6.0");

            connection.setDoInput(true);
            ((HttpURLConnection) connection).setRequestMethod("GET");

            // getResponseCode sends the request and blocks until the status line arrives. Setting
            // a header or the method after this point would throw, because the connection is
            // already open.
            int responseCode = ((HttpURLConnection) connection).getResponseCode();
            if (responseCode == 200)
            {
                // The stream is returned still open and the connection is not disconnected, so the
                // caller can keep reading the body.
                inputStream = ((HttpURLConnection) connection).getInputStream();
                errorMessage = "";
            }
            else if (responseCode == 400)
            {
                errorMessage = "Bad Request. Please try again later.";
            }
            else if (responseCode == 401)
            {
                errorMessage = "Unauthorized access.";
            }
            else if (responseCode == 403)
            {
                errorMessage = "Access Forbidden. Please try again later.";
            }
            else if (responseCode == 404)
            {
                errorMessage = "The requested resource could not be found. Please try again later.";
            }
            else if (responseCode == 500)
            {
                errorMessage = "Server under maintenance. Please try again later.";
            }
            else
            {
                // Any code not listed, including 2xx values other than 200 such as 201 or 204,
                // ends here and returns null.
                errorMessage = "An error has occurred. Please try again later.";
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // This covers malformed URLs, I/O failures and the casts above, so the method itself
            // never throws.
            errorMessage = "An error has occurred. Please try again later.";
        }

        return inputStream;
    }

    /**
     * Posts params as a URL-encoded form and returns the response body as one string. On a non-200
     * status or an exception the result is an empty string and errorMessage holds the reason, so a
     * failure and an empty 200 body look the same unless errorMessage is checked. A 200 body that
     * is the logout (welcomeLink) page is returned with the generic message in errorMessage.
     */
    public static String postForm(String endPoint, HashMap<String, String> params)
    {
        HttpURLConnection connection;
        OutputStream outputStream;
        BufferedWriter bufferedWriter;
        BufferedReader bufferedReader;

        // The builder is filled only when a 200 body is read. That is why every failure path
        // returns an empty string.
        StringBuilder stringBuilder = new StringBuilder();

        URL url;

        try
        {
            // A MalformedURLException here goes to the catch and gives an empty result with the
            // generic message.
            url = new URL(endPoint);

            /*
             * Detect if HTTPS is being used or not, HTTPS connections use the
             * application's SSL socket factory.
             */
            if (endPoint.toLowerCase().contains("https://"))
            {
                connection = (HttpsURLConnection) url.openConnection();
                ((HttpsURLConnection) connection).setSSLSocketFactory(AddsScreen.getSslContext()
                        .getSocketFactory());

                // These are the same identifying headers as in openStream. They must be set before
                // getOutputStream below opens the connection.
                connection.setRequestProperty("requestToken", "MOBILE_PSP");
                connection.setRequestProperty(
                    "AI",
                    "A"
                );
                connection.setRequestProperty("nami", "6.0");

                ((HttpsURLConnection) connection).setRequestMethod("POST");
                connection.setDoInput(true);
                // doOutput must be true before getOutputStream is called, otherwise that call
                // throws a ProtocolException.
                connection.setDoOutput(true);

                // Asking for the output stream opens the connection, so the method and every
                // header must already be set.
                outputStream = connection.getOutputStream();
                bufferedWriter = new BufferedWriter(
                    new OutputStreamWriter(
                        outputStream,
                        StandardCharsets.UTF_8
                    )
                );

                // The encoded pairs are written as UTF-8 bytes, which matches the UTF-8
                // percent-encoding that buildQuery applies.
                String query = buildQuery(params);
                bufferedWriter.write(query);
                bufferedWriter.flush();
                // Closing the writer flushes and ends the request body. The response can be read
                // only after this.
                bufferedWriter.close();
                outputStream.close();

                // This sends the request if needed and waits for the status line.
                int responseCode = ((HttpsURLConnection) connection).getResponseCode();
                if (responseCode == 200)
                {
                    // The reader decodes with the platform default charset, not the explicit UTF-8
                    // used for the request.
                    bufferedReader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    String line;
                    while ((line = bufferedReader.readLine()) != null)
                    {
                        // Line breaks are dropped, so a body "a\nb" becomes "ab". Both the marker
                        // search and the caller see the joined text.
                        stringBuilder.append(line);
                    }
                    bufferedReader.close();
                    // The logout marker is looked for in the body just read.
                    if (!stringBuilder.toString().contains("/AppOnlineProject/welcomeLink"))
                    {
                        errorMessage = "";
                    }
                    else
                    {
                        errorMessage = "An error has occurred. Please try again later.";
                    }
                }
                else if (responseCode == 400)
                {
                    errorMessage = "Bad Request. Please try again later.";
                }
                else if (responseCode == 401)
                {
                    errorMessage = "Unauthorized access.";
                }
                else if (responseCode == 403)
                {
                    errorMessage = "Access Forbidden. Please try again later.";
                }
                else if (responseCode == 404)
                {
                    errorMessage = "The requested resource could not be found. Please try again later.";
                }
                else if (responseCode == 500)
                {
                    errorMessage = "Server under maintenance. Please try again later.";
                }
                else
                {
                    // Codes not listed, including 2xx values other than 200, leave the returned
                    // string empty.
                    errorMessage = "An error has occurred. Please try again later.";
                }
            }
            else
            {
                // The plain HTTP branch sends the same headers and body as the HTTPS one, minus
                // the socket factory. A change to either branch needs the matching change in the
                // other.
                connection = (HttpURLConnection) url.openConnection();

                connection.setRequestProperty("requestToken", "MOBILE_PSP");
                connection.setRequestProperty(
                    "AI",
                    "A"
                );

                connection.setRequestProperty("nami", "6.0");

                // setRequestMethod must run before the connection opens. Once the connection is
                // open it throws.
                connection.setRequestMethod("POST");

                connection.setDoInput(true);
                connection.setDoOutput(true);

                outputStream = connection.getOutputStream();
                bufferedWriter = new BufferedWriter(
                    new OutputStreamWriter(
                        outputStream,
                        StandardCharsets.UTF_8
                    )
                );

                String query = buildQuery(params);
                bufferedWriter.write(query);
                bufferedWriter.flush();
                bufferedWriter.close();
                outputStream.close();

                int responseCode = connection.getResponseCode();
                if (responseCode == 200)
                {
                    bufferedReader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    String line;
                    while ((line = bufferedReader.readLine()) != null)
                    {
                        stringBuilder.append(line);
                    }
                    bufferedReader.close();
                    if (!stringBuilder.toString().contains("/AppOnlineProject/welcomeLink"))
                    {
                        errorMessage = "";
                    }
                    else
                    {
                        errorMessage = "An error has occurred. Please try again later.";
                    }
                }
                else if (responseCode == 400)
                {
                    errorMessage = "Bad Request. Please try again later.";
                }
                else if (responseCode == 401)
                {
                    errorMessage = "Unauthorized access.";
                }
                else if (responseCode == 403)
                {
                    errorMessage = "Access Forbidden. Please try again later.";
                }
                else if (responseCode == 404)
                {
                    errorMessage = "The requested resource could not be found. Please try again later.";
                }
                else if (responseCode == 500)
                {
                    errorMessage = "Server under maintenance. Please try again later.";
                }
                else
                {
                    errorMessage = "An error has occurred. Please try again later.";
                }
            }
        }
        catch (Exception e)
        {
            // If reading fails partway through a 200 body, the lines already appended stay in
            // stringBuilder. That partial text is returned along with the generic error message.
            errorMessage = "An error has occurred. Please try again later.";
        }

        return stringBuilder.toString();
    }

    /**
     * Sends a multipart body and parses the JSON reply into a ResponseMap. There are three outcomes.
     * Success gives the parsed map. The logout markers or any exception give a map with
     * resultString FAIL and errorString invalidAccess. A non-200 status gives an empty map, and
     * only errorMessage carries the reason.
     */
    public static ResponseMap postBody(String endPoint, MultipartEntity multipartBody)
    {
        HttpURLConnection connection;
        OutputStream outputStream;
        BufferedReader bufferedReader;

        StringBuilder stringBuilder = new StringBuilder();

        ResponseMap resultMap = new ResponseMap();
        URL url;

        // containsAll reports a logout only when both markers appear. A body holding just one of
        // them goes on to JSON parsing instead.
        final String[] failureString = {
            "/AppOnlineProject/welcomeLink",
            "USER_LOGGED_OUT"
        };

        try
        {
            url = new URL(endPoint);

            // This is a case-insensitive substring test on the whole URL text, not a parse of its
            // scheme.
            boolean isHTTPS = endPoint.toLowerCase().contains("https://");

            if (isHTTPS)
            {
                connection = (HttpsURLConnection) url.openConnection();

                ((HttpsURLConnection) connection).setSSLSocketFactory(AddsScreen.getSslContext()
                        .getSocketFactory());
                ((HttpsURLConnection) connection).setRequestMethod("POST");
                // This method sets only two of the identifying headers that the other methods
                // send, and it adds Keep-Alive, the length and the entity's content type. All of
                // them precede getOutputStream.
                connection.setRequestProperty("Connection", "Keep-Alive");
                // The declared length comes from the entity and has to match the bytes that
                // writeTo produces.
                connection.addRequestProperty("Content-length", String.valueOf(multipartBody.getContentLength()));

                // Content type header of the multipart body
                connection.addRequestProperty(
                    multipartBody.getContentType().getName(),
                    multipartBody.getContentType().getValue()
                );

                /** GENERIC HEADERS**/
                connection.setRequestProperty("requestToken", "MOBILE_PSP");
                connection.setRequestProperty(
                    "AI",
                    "A"
                );

                connection.setDoInput(true);
                connection.setDoOutput(true);

                // Fetching the output stream opens the connection, so every header above must
                // already be set.
                outputStream = connection.getOutputStream();

                //write form data to output stream
                multipartBody.writeTo(connection.getOutputStream());
                outputStream.close();

                connection.connect();

                int responseCode = ((HttpsURLConnection) connection).getResponseCode();
                if (responseCode == 200)
                {
                    bufferedReader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    String line;
                    while ((line = bufferedReader.readLine()) != null)
                    {
                        stringBuilder.append(line);
                    }
                    // Example: a 200 body that contains only USER_LOGGED_OUT fails containsAll
                    // here. It is handed to the parser instead of being marked FAIL.
                    if (containsAll(stringBuilder.toString(), failureString))
                    {
                        // These two keys form the failure shape callers see, both for logout pages
                        // and for exceptions.
                        resultMap.put("resultString", "FAIL");
                        resultMap.put("errorString", "invalidAccess");
                        errorMessage = "An error has occurred. Please try again later.";
                    }
                    else
                    {
                        // If the parse throws, or its result is not a ResponseMap, the catch block
                        // reports FAIL / invalidAccess.
                        resultMap = (ResponseMap) new JsonParser().parse(stringBuilder.toString());
                        errorMessage = "";
                    }
                }
                else if (responseCode == 400)
                {
                    errorMessage = "Bad Request. Please try again later.";
                }
                else if (responseCode == 401)
                {
                    errorMessage = "Unauthorized access.";
                }
                else if (responseCode == 403)
                {
                    errorMessage = "Access Forbidden. Please try again later.";
                }
                else if (responseCode == 404)
                {
                    errorMessage = "The requested resource could not be found. Please try again later.";
                }
                else if (responseCode == 500)
                {
                    errorMessage = "Server under maintenance. Please try again later.";
                }
                else
                {
                    // resultMap is still the empty map created at the start, so a caller reading
                    // resultString gets null here, not FAIL.
                    errorMessage = "An error has occurred. Please try again later.";
                }

            }
            else
            {
                // The plain HTTP branch mirrors the HTTPS one, except that the method is set
                // first. The order of headers and method does not matter as long as all come
                // before getOutputStream.
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");

                /** GENERIC HEADERS**/
                connection.setRequestProperty("requestToken", "MOBILE_PSP");
                connection.setRequestProperty(
                    "AI",
                    "A"
                );

                connection.setRequestProperty("Connection", "Keep-Alive");
                connection.addRequestProperty("Content-length", String.valueOf(multipartBody.getContentLength()));

                // Content type header of the multipart body
                connection.addRequestProperty(multipartBody.getContentType().getName(), multipartBody.getContentType().getValue());

                connection.setDoInput(true);
                connection.setDoOutput(true);

                outputStream = connection.getOutputStream();

                //write form data to output stream
                multipartBody.writeTo(connection.getOutputStream());
                outputStream.close();

                connection.connect();

                int responseCode = connection.getResponseCode();
                if (responseCode == 200)
                {
                    bufferedReader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    String line;
                    while ((line = bufferedReader.readLine()) != null)
                    {
                        stringBuilder.append(line);
                    }
                    if (containsAll(stringBuilder.toString(), failureString))
                    {
                        resultMap.put("resultString", "FAIL");
                        resultMap.put("errorString", "invalidAccess");
                        errorMessage = "An error has occurred. Please try again later.";
                    }
                    else
                    {
                        resultMap = (ResponseMap) new JsonParser().parse(stringBuilder.toString());
                        errorMessage = "";
                    }
                }
                else if (responseCode == 400)
                {
                    errorMessage = "Bad Request. Please try again later.";
                }
                else if (responseCode == 401)
                {
                    errorMessage = "Unauthorized access.";
                }
                else if (responseCode == 403)
                {
                    errorMessage = "Access Forbidden. Please try again later.";
                }
                else if (responseCode == 404)
                {
                    errorMessage = "The requested resource could not be found. Please try again later.";
                }
                else if (responseCode == 500)
                {
                    errorMessage = "Server under maintenance. Please try again later.";
                }
                else
                {
                    errorMessage = "An error has occurred. Please try again later.";
                }
            }
        }
        catch (Exception e)
        {
            // If the parse or cast threw, the assignment never happened and resultMap is still the
            // empty starting map. These puts then leave exactly the two failure keys.
            resultMap.put("resultString", "FAIL");
            resultMap.put("errorString", "invalidAccess");
            errorMessage = "An error has occurred. Please try again later.";
        }
        return resultMap;
    }

    /**
     * Form variant of postBody. params are encoded by buildQuery and the reply is parsed into a
     * ResponseMap, with the same three outcomes. Here either logout marker on its own is enough to
     * return FAIL.
     */
    public static ResponseMap postFormForResult(String endPoint, HashMap<String, String> params)
    {
        HttpURLConnection connection;
        OutputStream outputStream;
        BufferedWriter bufferedWriter;
        BufferedReader bufferedReader;

        StringBuilder stringBuilder = new StringBuilder();

        ResponseMap resultMap = new ResponseMap();
        URL url;

        try
        {
            url = new URL(endPoint);

            // This uses the same substring test as the other methods, so the HTTPS branch is
            // chosen by text, not by the parsed scheme.
            boolean isHTTPS = endPoint.toLowerCase().contains("https://");
            if (isHTTPS)
            {
                connection = (HttpsURLConnection) url.openConnection();
                ((HttpsURLConnection) connection).setSSLSocketFactory(AddsScreen.getSslContext()
                        .getSocketFactory());

                ((HttpsURLConnection) connection).setRequestMethod("POST");

                /** GENERIC HEADERS**/
                connection.setRequestProperty("requestToken", "MOBILE_PSP");
                connection.setRequestProperty(
                    "AI",
                    "A"
                );
                connection.setRequestProperty("nami", "6.0");

                // Only endpoints whose lowercased text contains this one host get an explicit form
                // content type. For every other endpoint no Content-Type is set here.
                if (endPoint.toLowerCase().contains("api.digitallocker.gov.in"))
                {
                    // The charset named in the header matches the UTF-8 writer used for the body
                    // below.
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
                }

                connection.setDoInput(true);
                connection.setDoOutput(true);

                outputStream = connection.getOutputStream();
                bufferedWriter = new BufferedWriter(
                    new OutputStreamWriter(
                        outputStream,
                        StandardCharsets.UTF_8
                    )
                );

                String query = buildQuery(params);
                bufferedWriter.write(query);
                bufferedWriter.flush();
                bufferedWriter.close();
                outputStream.close();

                int responseCode = ((HttpsURLConnection) connection).getResponseCode();
                if (responseCode == 200)
                {
                    bufferedReader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    String line;
                    while ((line = bufferedReader.readLine()) != null)
                    {
                        stringBuilder.append(line);
                    }
                    // Either marker alone gives FAIL here. Example: a body with just
                    // USER_LOGGED_OUT is FAIL in this method but is parsed in postBody.
                    if (stringBuilder.toString().contains("/AppOnlineProject/welcomeLink") ||
                        stringBuilder.toString().contains("USER_LOGGED_OUT"))
                    {
                        resultMap.put("resultString", "FAIL");
                        resultMap.put("errorString", "invalidAccess");
                        errorMessage = "An error has occurred. Please try again later.";
                    }
                    else
                    {
                        resultMap = (ResponseMap) new JsonParser().parse(stringBuilder.toString());
                        errorMessage = "";
                    }
                }
                else if (responseCode == 400)
                {
                    errorMessage = "Bad Request. Please try again later.";
                }
                else if (responseCode == 401)
                {
                    errorMessage = "Unauthorized access.";
                }
                else if (responseCode == 403)
                {
                    errorMessage = "Access Forbidden. Please try again later.";
                }
                else if (responseCode == 404)
                {
                    errorMessage = "The requested resource could not be found. Please try again later.";
                }
                else if (responseCode == 500)
                {
                    errorMessage = "Server under maintenance. Please try again later.";
                }
                else
                {
                    errorMessage = "An error has occurred. Please try again later.";
                }
            }
            else
            {
                // The host-specific content type is set only in the HTTPS branch, so a plain http
                // URL to that host is sent without it.
                connection = (HttpURLConnection) url.openConnection();

                connection.setRequestMethod("POST");

                /** GENERIC HEADERS**/
                connection.setRequestProperty("requestToken", "MOBILE_PSP");
                connection.setRequestProperty(
                    "AI",
                    "A"
                );
                connection.setRequestProperty("nami", "6.0");


                connection.setDoInput(true);
                connection.setDoOutput(true);

                outputStream = connection.getOutputStream();
                bufferedWriter = new BufferedWriter(
                    new OutputStreamWriter(
                        outputStream,
                        StandardCharsets.UTF_8
                    )
                );

                String query = buildQuery(params);
                bufferedWriter.write(query);
                bufferedWriter.flush();
                bufferedWriter.close();
                outputStream.close();

                int responseCode = connection.getResponseCode();
                if (responseCode == 200)
                {
                    bufferedReader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    String line;
                    while ((line = bufferedReader.readLine()) != null)
                    {
                        stringBuilder.append(line);
                    }
                    if (stringBuilder.toString().contains("/AppOnlineProject/welcomeLink") ||
                        stringBuilder.toString().contains("USER_LOGGED_OUT"))
                    {
                        resultMap.put("resultString", "FAIL");
                        resultMap.put("errorString", "invalidAccess");
                        errorMessage = "An error has occurred. Please try again later.";
                    }
                    else
                    {
                        resultMap = (ResponseMap) new JsonParser().parse(stringBuilder.toString());
                        errorMessage = "";
                    }
                }
                else if (responseCode == 400)
                {
                    errorMessage = "Bad Request. Please try again later.";
                }
                else if (responseCode == 401)
                {
                    errorMessage = "Unauthorized access.";
                }
                else if (responseCode == 403)
                {
                    errorMessage = "Access Forbidden. Please try again later.";
                }
                else if (responseCode == 404)
                {
                    errorMessage = "The requested resource could not be found. Please try again later.";
                }
                else if (responseCode == 500)
                {
                    errorMessage = "Server under maintenance. Please try again later.";
                }
                else
                {
                    errorMessage = "An error has occurred. Please try again later.";
                }
            }
        }
        catch (Exception e)
        {
            // Any exception, including a failed parse or cast, yields the two failure keys and the
            // generic message.
            resultMap.put("resultString", "FAIL");
            resultMap.put("errorString", "invalidAccess");
            errorMessage = "An error has occurred. Please try again later.";
        }

        return resultMap;
    }

    /**
     * Builds an application/x-www-form-urlencoded string. Entries whose value fails
     * StringUtils.isNotEmpty are left out, key included, and a null map gives an empty string. Example:
     * {a="x y", b="1&2"} gives "a=x+y&b=1%262". Pair order follows HashMap iteration and is not
     * fixed.
     */
    public static String buildQuery(HashMap<String, String> params) throws UnsupportedEncodingException
    {
        StringBuilder stringBuilder = new StringBuilder();
        // The flag suppresses the separator before the first pair that is kept, so skipped entries
        // never leave a leading or doubled "&".
        boolean first = true;

        if (params != null)
        {
            for (Map.Entry<String, String> entry : params.entrySet())
            {
                // isNotEmpty is false for null and "" but true for " ", so a whitespace-only value
                // is kept. Example: {k=" "} encodes to "k=+".
                if (StringUtils.isNotEmpty(entry.getValue()))
                {
                    if (first)
                    {
                        first = false;
                    }
                    else
                    {
                        stringBuilder.append("&");
                    }
                    // The charset name "UTF-8" must be supported by every Java platform, so the
                    // declared UnsupportedEncodingException does not arise for it here.
                    stringBuilder.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                    stringBuilder.append("=");
                    stringBuilder.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
                }
            }
        }
        return stringBuilder.toString();
    }

    /**
     * The parameter is typed Object but is cast to ConnectivityManager, so any other type throws
     * ClassCastException. The method returns true when there is an active network that is
     * connected or still connecting, which means a network in the middle of connecting already
     * counts as available.
     */
    public static boolean isNetworkAvailable(Object input)
    {
        boolean isAvailable = false;
        ConnectivityManager connectivityManager = (ConnectivityManager) input;
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();

        // getActiveNetworkInfo gives null when there is no default network, and in that case the
        // method returns false.
        if (activeNetwork != null && activeNetwork.isConnectedOrConnecting())
        {
            isAvailable = true;
        }
        return isAvailable;
    }
}
