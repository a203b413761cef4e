// Stand-in for the passport portal server: account endpoints - the three login steps, sign-out,
// forgot password, registration, change password, profile, the application count check and the
// passport / PCC application form pages (WebView).
package portal;

import static portal.PortalStandIn.*;

import java.time.LocalDate;
import java.util.*;

final class AccountEndpoints {
    private AccountEndpoints() {}

    static final String LOGIN_RX = "^[A-Za-z][\\dA-Za-z-._@]{0,34}$";
    static final String LOGIN_RULE = "Login Id must start with an alphabet and can have A-Z,a-z,0-9 and (-._@)";

    static void register() {
        route("mobile/login", 'P', AccountEndpoints::login);
        route("secure/mobileLoginConfirmation", 'P', AccountEndpoints::confirm);
        route("secure/mobileSignOut", 'P', q -> {
            SESSIONS.remove(q.s.id);
            return Resp.json(J.map("resultString", "PASS", "messageString", "You have been signed out."));
        });
        route("mobile/mobileForgotPasswordAction", 'P', AccountEndpoints::forgot);
        route("mobile/mobilePwdResetFromHintQuestionAction", 'P', AccountEndpoints::resetByHint);
        route("mobile/mobileRegistrationRedirectAction", 'P', q -> Resp.json(J.map("PBO_LIST", data.officeNames(false), "MOBILE_REGISTRATION_URL", base(),
                "PASSWORD_POLICY_TEXT", data.settings.get("passwordPolicy"), "HINT_QUESTIONS", hints())));
        route("mobile/checkLoginIdAvailability", 'P', q -> {
            String id = q.p("loginId", "").trim();
            if (!id.matches(LOGIN_RX)) return Resp.json(J.map("responseString", "FAIL", "loginAvalabiltyMessage", LOGIN_RULE));
            return data.user(id) != null ? Resp.json(J.map("responseString", "FAIL", "loginAvalabiltyMessage", "Login Id " + id + " already exists"))
                    : Resp.json(J.map("responseString", "PASS", "loginAvalabiltySuccess", "Login Id " + id + " is available"));
        });
        route("mobile/registerUser", 'P', AccountEndpoints::registerUser);
        route("secure/mobileChangePasswordAction", 'J', AccountEndpoints::changePassword);
        route("secure/mobileSearchProfileAction", 'J', q -> {
            User u = q.user();
            return Resp.json(J.map("resultString", "PASS", "pboNameReg", data.offices.get(u.office).name, "givenName", u.given, "surname", u.surname,
                    "dob", dmy(u.dob).format(ISO), "email", u.email, "HINT_QUESTIONS", hints()));
        });
        route("secure/mobileModifyProfileAction", 'J', AccountEndpoints::modifyProfile);
        route("secure/mobileCheckMaxArn", 'J', q -> {
            String err = maxReached(q.user());
            return err == null ? Resp.json(J.map("responseString", "PASS")) : fail("responseString", err);
        });
        route("secure/mobileApplicationForm", 'W', AccountEndpoints::form);
        route("secure/mobileRetrieveForm", 'W', AccountEndpoints::form);
        route("secure/mobPostApplicationAction", 'W', q -> {
            App a = q.app();
            return a == null ? Resp.redirect(base() + "secure/mobileApplicationForm?check=mainForm")
                    : Resp.html("Application Submitted", "<p>Your application has been submitted with ARN <b>" + a.arn + "</b>.</p><p>Fee: Rs. "
                    + money(a.fee()) + ". Pay the fee and book an appointment from the application list.</p>");
        });
    }

    static Map<String, Object> hints() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.putAll(data.hints);
        return m;
    }

    // ---------------------------------------------------------------- login

    static Resp login(Req q) {
        String id = q.b64("loginId");
        User u = data.user(id);
        if ("loginIdValidation".equals(q.p("requestType"))) {
            q.s.step1 = null;
            if (u == null) return fail("responseString", "Invalid Login Id. Please register if you do not have an account.");
            q.s.step1 = u.login;
            return Resp.json(J.map("responseString", "PASS", "loginUrl", base()));
        }
        if (!"authenticateUser".equals(q.p("requestType"))) return fail("responseString", "Invalid request");
        q.s.step2 = null;
        if (!captchaOk(q.s, q.p("test123")))
            return Resp.json(J.map("responseString", "FAIL", "errorCaptcha", "Please enter the correct characters shown in the image", "errorString", "Invalid captcha"));
        if (u == null || !u.login.equals(q.s.step1)) return fail("responseString", "Please enter your Login Id and press Next first");
        if (!u.pwd.equals(q.b64("userPassword"))) return fail("responseString", "Invalid Login Id or Password");
        q.s.step2 = u.login;
        return Resp.json(J.map("responseString", "PASS"));
    }

    static Resp confirm(Req q) {
        User u = data.user(q.s.step2);
        if (u == null || !"loginConfirmation".equals(q.p("requestType"))) return fail("final_response", "Please log in with your Login Id and Password");
        for (Session other : SESSIONS.values()) if (other != q.s && other.user == u) other.superseded = true;
        q.s.user = u;
        q.s.step1 = q.s.step2 = null;
        q.s.superseded = false;
        return Resp.json(J.map("final_response", "PASS_AUTHENTICATION", "loginId", u.login));
    }

    // ---------------------------------------------------------------- forgot password

    static Resp forgot(Req q) {
        q.s.resetLogin = null;
        if (!captchaOk(q.s, q.p("test123"))) return fail("responseString", "Please enter the correct characters shown in the picture");
        String id = q.b64("loginId");
        User u = data.user(id);
        LocalDate dob = dmy(q.p("dobString"));
        if (u == null || dob == null || !dob.equals(dmy(u.dob))) return fail("responseString", "Login Id and Date of Birth do not match our records");
        if ("E".equals(q.p("emailFlag"))) {
            String e = u.email, masked = e.charAt(0) + "****" + e.substring(e.indexOf('@'));
            return Resp.json(J.map("responseString", "EMAIL_PASS", "messageString", "A link to reset your password has been sent to " + masked + "."));
        }
        if (!"H".equals(q.p("emailFlag"))) return fail("responseString", "Select reset option");
        q.s.resetLogin = u.login;
        return Resp.json(J.map("responseString", "PASS", "hintQues", data.hints.get(u.hintQ), "pwdPolicy", data.settings.get("passwordPolicy")));
    }

    static Resp resetByHint(Req q) {
        String id = q.b64("loginId"), ans = q.b64("hintAns"), pwd = q.b64("pwd"), confirm = q.b64("confirmPwd");
        User u = data.user(id);
        if (u == null || !u.login.equals(q.s.resetLogin)) return Resp.json(J.map("errorString", "Please start again from Forgot Password"));
        if (ans == null || !ans.trim().equalsIgnoreCase(u.hintA)) return Resp.json(J.map("errorString", "The hint answer is not correct"));
        String err = newPasswordError(u, pwd, confirm);
        if (err != null) return Resp.json(J.map("errorString", err));
        u.pwd = pwd;
        q.s.resetLogin = null;
        return Resp.json(J.map("resultString", "PASS", "successMessage", "Your password has been reset. Please log in with the new password."));
    }

    static String newPasswordError(User u, String pwd, String confirm) {
        if (pwd == null || !pwd.matches(PWD_POLICY)) return "Invalid Password. Refer to Password Policy";
        if (!pwd.equals(confirm)) return "Passwords do not match";
        if (pwd.equalsIgnoreCase(u.login)) return "Password and Login Id cannot be same";
        return null;
    }

    // ---------------------------------------------------------------- registration

    static Resp registerUser(Req q) {
        if (!captchaOk(q.s, q.p("test123"))) return fail("responseString", "Please enter the correct characters shown in the image");
        String id = q.b64("loginId"), pwd = q.b64("pwd"), ans = q.b64("hintAns");
        String given = q.p("givenName", "").trim(), surname = q.p("surname", "").trim(), email = q.p("email", "").trim(), hint = q.p("hintQues");
        LocalDate dob = dmy(q.p("dob"));
        List<String> err = new ArrayList<>();
        if (!data.offices.containsKey(q.p("dcdrLocation", ""))) err.add("Please select Passport Office");
        checkProfile(err, given, surname, dob, email);
        if (id == null || !id.trim().matches(LOGIN_RX)) err.add(LOGIN_RULE);
        else if (data.user(id) != null) err.add("Login Id " + id.trim() + " already exists");
        else if ("yes".equalsIgnoreCase(q.p("emailloginSame")) && !id.trim().equalsIgnoreCase(email)) err.add("Email Id and Login Id are not same");
        if (id != null) {
            User probe = new User();
            probe.login = id.trim();
            String e = newPasswordError(probe, pwd, q.b64("confirmPwd"));
            if (e != null) err.add(e);
        }
        if (hint == null || !data.hints.containsKey(hint)) err.add("Please select a valid Hint Question");
        if (ans == null || !ans.trim().matches(HINT_RX)) err.add("Please enter a valid Hint Answer");
        if (!err.isEmpty()) return fail("responseString", String.join(". ", err));
        User u = new User();
        u.login = id.trim(); u.pwd = pwd; u.given = given.toUpperCase(Locale.ROOT); u.surname = surname.toUpperCase(Locale.ROOT); u.dob = dmy(dob);
        u.email = email; u.hintQ = hint; u.hintA = ans.trim(); u.office = q.p("dcdrLocation");
        data.users.put(u.login.toLowerCase(Locale.ROOT), u);
        return Resp.json(J.map("responseString", "PASS", "messageString", "You have successfully registered with the portal. Your Login Id is " + u.login
                + ". Please log in to apply for a passport."));
    }

    // ---------------------------------------------------------------- logged-in account

    static Resp changePassword(Req q) {
        User u = q.user();
        String old = q.b64("pwd"), pwd = q.b64("newPwd");
        if (old == null || !old.equals(u.pwd)) return fail("resultString", "The old password is not correct");
        if (old.equals(pwd)) return fail("resultString", "Old and new password cannot be same. Please re-enter.");
        String err = newPasswordError(u, pwd, q.b64("confirmNewPwd"));
        if (err != null) return fail("resultString", err);
        u.pwd = pwd;
        return Resp.json(J.map("resultString", "PASS", "messageString", "Your password has been changed successfully."));
    }

    static Resp modifyProfile(Req q) {
        User u = q.user();
        String given = q.p("givenName", "").trim(), surname = q.p("surname", "").trim(), email = q.p("email", "").trim();
        LocalDate dob = dmy(q.p("dob"));
        boolean hint = "selected".equals(q.p("hintAnsBlockFlag"));
        String ans = q.b64("hintAns");
        List<String> err = new ArrayList<>();
        checkProfile(err, given, surname, dob, email);
        if (hint && !data.hints.containsKey(q.p("hintQues", ""))) err.add("Please select a valid Hint Question");
        if (hint && (ans == null || !ans.trim().matches(HINT_RX))) err.add("Please enter a valid Hint Answer");
        if (!err.isEmpty()) return fail("resultString", String.join(". ", err));
        u.given = given.toUpperCase(Locale.ROOT); u.surname = surname.toUpperCase(Locale.ROOT); u.dob = dmy(dob); u.email = email;
        if (hint) { u.hintQ = q.p("hintQues"); u.hintA = ans.trim(); }
        return Resp.json(J.map("resultString", "PASS", "messageString", "Your profile has been updated successfully."));
    }

    /** The checks registration and profile changes share: name, date of birth and e-mail. */
    static void checkProfile(List<String> err, String given, String surname, LocalDate dob, String email) {
        if (!given.matches(NAME_RX)) err.add("Please enter a valid Given Name");
        if (!surname.isEmpty() && !surname.matches(NAME_RX)) err.add("Please enter a valid Surname");
        if (dob == null || dob.isAfter(data.today) || dob.isBefore(LocalDate.of(1890, 1, 1))) err.add("Please enter valid Date of Birth");
        if (!email.matches(EMAIL_RX) || email.length() > 35) err.add("Please enter valid Email Id");
    }

    static String maxReached(User u) {
        int max = data.setting("maxApplications");
        return data.appsOf(u).size() >= max ? "You have reached the maximum limit of " + max + " applications for this login. Please use an existing application." : null;
    }

    // ---------------------------------------------------------------- application form

    static final String[][] FIELDS = {{"given", "Given Name"}, {"surname", "Surname"}, {"dob", "Date of Birth (dd/MM/yyyy)"}, {"gender", "Gender (Male/Female/Transgender)"},
            {"birthPlace", "Place of Birth"}, {"maritalStatus", "Marital Status"}, {"employmentType", "Employment Type"}, {"fatherName", "Father's Name"},
            {"motherName", "Mother's Name"}, {"address", "Present Address"}, {"mobile", "Mobile Number"}, {"prevPassport", "Previous Passport No. (re-issue)"},
            {"pccCountry", "Country for PCC (PCC only)"}};

    /** GET shows the new or saved form; POST op=draft saves, op=submit submits (then the marker page). */
    static Resp form(Req q) {
        User u = q.user();
        App a = q.app();
        boolean pcc = "pccForm".equals(q.p("check")) || (a != null && "8".equals(a.service));
        String op = q.p("op");
        if (q.p("appRefNo") != null && a == null) return Resp.html("Application Form", "<p class=\"err\">No such application for this user.</p>");
        if (a != null && !a.draft && a.f("edit").isEmpty()) return Resp.html("Application Form", "<p class=\"err\">Application " + a.arn + " has already been submitted.</p>");
        Map<String, String> v = new LinkedHashMap<>();
        if (a != null) { v.putAll(a.f); v.put("service", a.service); v.put("scheme", a.scheme); }
        else { v.put("given", u.given); v.put("surname", u.surname); v.put("dob", u.dob); v.put("service", pcc ? "8" : "6"); v.put("scheme", "342"); }
        List<String> err = new ArrayList<>();
        if (op != null) {
            for (String[] f : FIELDS) v.put(f[0], q.p(f[0], "").trim());
            v.put("given", v.get("given").toUpperCase(Locale.ROOT));
            v.put("surname", v.get("surname").toUpperCase(Locale.ROOT));
            v.put("service", pcc ? "8" : "7".equals(q.p("service")) ? "7" : "6");
            v.put("scheme", "5".equals(q.p("scheme")) && !pcc ? "5" : "342");
            if (a == null && maxReached(u) != null) err.add(maxReached(u));
            if (!v.get("given").matches(NAME_RX)) err.add("Please enter a valid Given Name");
            if (!v.get("surname").isEmpty() && !v.get("surname").matches(NAME_RX)) err.add("Please enter a valid Surname");
            if (op.equals("submit")) {
                LocalDate dob = dmy(v.get("dob"));
                if (dob == null || dob.isAfter(data.today)) err.add("Please enter a valid Date of Birth");
                if (!v.get("gender").matches("(?i)male|female|transgender")) err.add("Please enter the gender");
                if (v.get("birthPlace").isEmpty()) err.add("Please enter the place of birth");
                if (v.get("address").isEmpty()) err.add("Please enter the present address");
                if (!v.get("mobile").matches("[6-9]\\d{9}")) err.add("Please enter a 10 digit mobile number");
                if ("7".equals(v.get("service")) && v.get("prevPassport").isEmpty()) err.add("Please enter the previous passport number");
                if (pcc && v.get("pccCountry").isEmpty()) err.add("Please enter the country for which PCC is needed");
            }
            if (err.isEmpty()) {
                if (a == null) {
                    a = new App();
                    a.arn = String.format("%02d-%010d", data.today.getYear() % 100, 1000000300L + next());
                    a.user = u.login; a.payFlag = "M"; a.f.put("office", u.office);
                    data.apps.put(a.arn, a);
                }
                a.service = v.remove("service"); a.scheme = v.remove("scheme");
                a.f.putAll(v);
                a.draft = !op.equals("submit");
                if (!a.draft) a.f.remove("edit");
                a.submitted = data.today;
                if (!a.draft) return Resp.redirect(base() + "secure/mobPostApplicationAction?appRefNo=" + a.arn);
                return Resp.html("Application Saved", "<p>Your application has been saved as a draft with ARN <b>" + a.arn + "</b>. Continue it later from the application list.</p>");
            }
        }
        StringBuilder b = new StringBuilder(err.isEmpty() ? "" : "<p class=\"err\">" + esc(String.join(". ", err)) + "</p>");
        b.append("<form method=\"post\" action=\"").append(base()).append("secure/mobileApplicationForm\">");
        if (a != null) b.append("<input type=\"hidden\" name=\"appRefNo\" value=\"").append(a.arn).append("\">");
        b.append("<input type=\"hidden\" name=\"check\" value=\"").append(pcc ? "pccForm" : "mainForm").append("\">");
        if (!pcc) b.append("<p>Service <select name=\"service\"><option value=\"6\">Fresh Passport</option><option value=\"7\"").append("7".equals(v.get("service")) ? " selected" : "")
                .append(">Re-issue of Passport</option></select> Scheme <select name=\"scheme\"><option value=\"342\">Normal</option><option value=\"5\"")
                .append("5".equals(v.get("scheme")) ? " selected" : "").append(">Tatkaal</option></select></p>");
        for (String[] f : FIELDS)
            if (pcc || !f[0].equals("pccCountry"))
                b.append("<p>").append(f[1]).append("<br><input name=\"").append(f[0]).append("\" value=\"").append(esc(v.get(f[0]))).append("\"></p>");
        b.append("<p><button name=\"op\" value=\"draft\">Save as Draft</button> <button name=\"op\" value=\"submit\">Submit Application</button></p></form>");
        return Resp.html(pcc ? "Police Clearance Certificate Application" : "Passport Application", b.toString());
    }
}
