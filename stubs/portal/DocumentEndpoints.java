// Stand-in for the passport portal server: supporting documents of an application (list, types,
// upload, fetch from DigiLocker, delete). It also stands in for DigiLocker sign-in (OAuth 2
// authorization code with PKCE S256): /public/oauth2/1/authorize and /public/oauth2/1/token.
package portal;

import static portal.PortalStandIn.*;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.*;

final class DocumentEndpoints {
    private DocumentEndpoints() {}

    /** An issued authorization code. */
    record Grant(String client, String redirect, String challenge, long expires) {}

    static final Map<String, Grant> CODES = new HashMap<>();
    static final Map<String, Long> TOKENS = new HashMap<>();

    static void reset() { CODES.clear(); TOKENS.clear(); }

    static void register() {
        route("secure/mobileUploadSupportingDocAction", 'J', q -> {
            App a = q.app();
            String e = closed(a);
            if (e != null) return fail(e);
            Map<String, Object> types = new LinkedHashMap<>();
            for (String[] d : data.docTypes) types.put(d[1], d[1]);
            q.s.csrf = token(20);
            return Resp.json(J.map("resultString", "pass", "errorString", "", "docToDisplay", docs(a), "DocumentTypeMst", types, "csrfToken", q.s.csrf));
        });
        route("secure/mobileGetDocumentDescription", 'J', q -> {
            List<Object> l = new ArrayList<>();
            for (String[] d : data.docTypes) if (d[1].equals(q.p("attachmentType"))) l.add(J.map("DOCUMENT_TYPE_ID_PK", Long.parseLong(d[2]), "DOC_SHORT_DESC", d[3]));
            q.s.csrf = token(20);
            return Resp.json(J.map("errorString", "", "csrfToken", q.s.csrf, "docDescription", l));
        });
        route("secure/mobileDigilockerVisible", 'J', q -> {
            String[] d = data.docType(q.p("doc_id_pk"), null);
            return Resp.text(d != null && "Y".equals(d[4]) ? "Y,N," + (tokenValid(q.s.digiToken) ? "N" : "Y") : "N,N,N");
        });
        route("secure/mobileUploadDocument", 'J', DocumentEndpoints::upload);
        route("secure/mobileDeleteDocument", 'J', q -> {
            App a = q.app();
            String e = closed(a);
            if (e != null) return fail(e);
            boolean removed = a.docs.removeIf(d -> d.type.equals(q.p("docType")) && d.desc.equals(q.p("docDescription")));
            return Resp.json(J.map("resultString", removed ? "pass" : "FAIL", "errorString", removed ? "" : "Document not found", "docToDisplay", docs(a)));
        });
        route("secure/mobileDigilockerToken", 'J', q -> {
            String t = q.b64("token");
            if (!tokenValid(t)) return fail("The DigiLocker sign-in is not valid. Please sign in again.");
            q.s.digiToken = t;
            return Resp.json(J.map("resultString", "pass", "errorString", ""));
        });
        route("/public/oauth2/1/authorize", 'P', DocumentEndpoints::authorize);
        route("/public/oauth2/1/token", 'P', DocumentEndpoints::issueToken);
    }

    /** Why documents of the application cannot be changed, or null. */
    static String closed(App a) {
        if (a == null) return BAD_ARN;
        if (a.draft) return "Please submit the application form before uploading documents";
        if (!a.fileNo.isEmpty()) return "Documents cannot be added once the file number is generated";
        return null;
    }

    static List<Object> docs(App a) {
        List<Object> l = new ArrayList<>();
        for (Doc d : a.docs) l.add(J.map("DOCUMENT_TYPE", d.type, "DOC_SHORT_DESC", d.desc, "DOCUMENT_DESC", d.desc, "OTHER_DOC_DESC", d.other));
        return l;
    }

    static boolean tokenValid(String t) { Long exp = t == null ? null : TOKENS.get(t); return exp != null && exp > System.currentTimeMillis(); }

    /** Multipart with a PDF file, or a form without file = fetch from DigiLocker. */
    static Resp upload(Req q) {
        App a = q.app();
        boolean csrfOk = q.s.csrf != null && q.s.csrf.equals(q.p("csrfToken"));
        q.s.csrf = token(20);
        Map<String, Object> r = J.map("resultString", "FAIL", "csrfToken", q.s.csrf);
        String e = closed(a);
        String[] d = data.docType(q.p("attachmentDesc"), q.p("attachmentType"));
        byte[] file = q.files.get("upload");
        String other;
        if (e == null && !csrfOk) e = "The request has expired. Please select the document type again.";
        if (e == null && d == null) e = "Please select a valid document type and description";
        if (e != null) other = null;
        else if (file != null) {
            if (file.length == 0 || file.length >= 2 * 1024 * 1024) e = "File size should be less than 2 MB";
            else if (!new String(file, 0, Math.min(4, file.length), StandardCharsets.ISO_8859_1).equals("%PDF")) e = "Please select a PDF file to upload";
            other = "Uploaded file (" + (file.length + 1023) / 1024 + " KB)";
        } else if (!q.files.isEmpty() || !tokenValid(q.s.digiToken)) {
            e = q.files.isEmpty() ? "Please sign in to DigiLocker to fetch this document" : "Please choose a PDF file to upload";
            other = null;
        } else if (!"Y".equals(d[4])) {
            e = "This document is not issued through DigiLocker. Please upload it as a PDF file.";
            other = null;
        } else other = "Fetched from DigiLocker (issued document " + d[3] + ")";
        if (e != null) { r.put("errorString", e); r.put("docToDisplay", a == null ? List.of() : docs(a)); return Resp.json(r); }
        a.docs.removeIf(x -> x.type.equals(d[1]) && x.desc.equals(d[3]));
        Doc x = new Doc();
        x.type = d[1]; x.id = Long.parseLong(d[2]); x.desc = d[3]; x.other = other;
        a.docs.add(x);
        r.put("resultString", "pass");
        r.put("errorString", "");
        r.put("docToDisplay", docs(a));
        return Resp.json(r);
    }

    // ---------------------------------------------------------------- DigiLocker sign-in stand-in

    static String[] client(String id) {
        for (String[] c : data.oauth) if (c[1].equals(id)) return c;
        return null;
    }

    static String enc(String s) { return URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8).replace("+", "%20"); }

    static Resp authorize(Req q) {
        String redirect = q.p("redirect_uri"), state = q.p("state");
        String[] c = client(q.p("client_id"));
        if (c == null || !c[3].equals(redirect)) return Resp.html("DigiLocker", "<p class=\"err\">Unknown client, or the redirect URI is not registered for it.</p>");
        // A wrong response_type and a missing or non-S256 code_challenge are all reported here as
        // access_denied. OAuth 2 reports these as unsupported_response_type or invalid_request
        // instead.
        String error = denyNext ? "The user denied access to DigiLocker"
                : !"code".equals(q.p("response_type")) || q.p("code_challenge") == null || !"S256".equals(q.p("code_challenge_method")) ? "PKCE with S256 is required" : null;
        denyNext = false;
        if (error != null) return Resp.redirect(redirect + "?error=access_denied&error_description=" + enc(error) + (state == null ? "" : "&state=" + enc(state)));
        String code = token(32);
        CODES.put(code, new Grant(c[1], redirect, q.p("code_challenge"), System.currentTimeMillis() + 600_000));
        return Resp.redirect(redirect + "?code=" + code + (state == null ? "" : "&state=" + enc(state)));
    }

    static Resp issueToken(Req q) throws Exception {
        Grant g = q.p("code") == null ? null : CODES.remove(q.p("code"));
        String[] c = client(q.p("client_id"));
        String verifier = q.p("code_verifier"), why = null;
        if (!"authorization_code".equals(q.p("grant_type"))) why = "Only authorization_code is supported";
        else if (c == null || !c[2].equals(q.p("client_secret"))) why = "Unknown client or wrong secret";
        else if (g == null || g.expires < System.currentTimeMillis() || !g.client.equals(c[1])) why = "The authorization code is invalid, used or expired";
        else if (!g.redirect.equals(q.p("redirect_uri"))) why = "The redirect URI does not match";
        else if (verifier == null || !Base64.getUrlEncoder().withoutPadding().encodeToString(
                MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII))).equals(g.challenge)) why = "PKCE verification failed";
        // Token errors come back as errorString in a JSON body. OAuth 2 instead sends an error
        // field with a code such as invalid_grant or invalid_client.
        if (why != null) return Resp.json(J.map("errorString", why));
        String t = token(40);
        TOKENS.put(t, System.currentTimeMillis() + 3_600_000);
        // The reply holds only access_token. It has no token_type, which OAuth 2 requires, and it
        // does not return the one-hour lifetime set above as expires_in.
        return Resp.json(J.map("access_token", t));
    }
}
