// Stand-in for the passport portal server: public endpoints (no login) - captcha, fee calculator,
// the five locators, application and RTI status, appointment availability, the FAQ, grievance
// and document advisor pages, annexure PDFs and the welcome (not logged in) page.
package portal;

import static portal.PortalStandIn.*;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.*;

final class PublicEndpoints {
    private PublicEndpoints() {}

    /** Grievances and feedback registered since the last reset. */
    static int grievances;

    static void register() {
        route("mobile/captcha", 'P', q -> Resp.png(captchaPng(q.s)));
        route("mobile/feeCalculator", 'P', PublicEndpoints::fee);
        route("mobile/locatePsk", 'P', PublicEndpoints::locatePsk);
        route("mobile/locatePassportOffice", 'P', PublicEndpoints::locateOffice);
        route("mobile/locateDpc", 'P', q -> locateDistrictWise(q, true));
        route("mobile/locatePoliceStation", 'P', q -> locateDistrictWise(q, false));
        route("mobile/locateMission", 'P', PublicEndpoints::locateMission);
        route("mobile/statusTracker", 'P', PublicEndpoints::status);
        route("statusTracker/trackStatusInpNew", 'P', PublicEndpoints::statusPage);
        route("statusTracker/trackRtiStatus", 'P', PublicEndpoints::rtiPage);
        route("statusTracker/speedPostTracking", 'P', PublicEndpoints::speedPostPage);
        route("mobile/fetchLivePboList", 'P', q -> Resp.json(J.map("livePBOList", data.officeNames(true))));
        route("mobile/checkAppointmentAvailability", 'P', PublicEndpoints::availability);
        route("online/faq", 'P', PublicEndpoints::faq);
        route("online/grievance", 'P', PublicEndpoints::grievance);
        route("online/documentAdvisor", 'P', PublicEndpoints::advisor);
        route("pdf/", 'P', q -> {
            String name = q.path.substring(q.path.lastIndexOf('/') + 1);
            for (String[] a : data.annexures)
                if (a[1].equals(name)) return Resp.pdf(a[2], List.of(a[3], "Print, fill in and sign this form; carry it to your appointment."));
            return Resp.notFound();
        });
        route("welcomeLink", 'P', q -> Resp.html("Welcome", "<p>You are not logged in. Please log in to the portal from the app.</p>"));
        route("mobileLogoutAction", 'P', q -> Resp.html("Logged out", "<p>You have been logged out because the same user logged in elsewhere.</p>"));
    }

    static String psas(String body) { return "<psas>" + body + "</psas>"; }
    static Resp error(String msg) { return Resp.xml(psas("<error>" + msg + "</error>")); }

    /** The pairs as "{k=v, k=v}" (braces) or "k=v,k=v", the list formats the app parses. */
    static String pairs(Map<String, ?> m, boolean braces) {
        StringJoiner j = braces ? new StringJoiner(", ", "{", "}") : new StringJoiner(",");
        m.forEach((k, v) -> j.add(k + "=" + v));
        return j.toString();
    }

    // ---------------------------------------------------------------- fee

    static Resp fee(Req q) {
        if (q.p("mode") == null) {
            StringBuilder b = new StringBuilder();
            for (String g : List.of("type", "age", "reason", "validity", "pages", "scheme")) {
                Map<String, String> m = new LinkedHashMap<>();
                for (String[] o : data.feeOpts) if (o[1].equals(g)) m.put(o[2], o[3]);
                b.append('<').append(g).append('>').append(pairs(m, true)).append("</").append(g).append('>');
            }
            return Resp.xml(psas(b.toString()));
        }
        String service = q.p("service"), age = q.p("age"), reason = q.p("reason"), expired = q.p("expired");
        String validity = q.p("validity"), pages = q.p("pages"), scheme = q.p("scheme");
        String err = null;
        double fee = 0;
        if (service == null || label("type", service) == null) err = "Please select a valid service";
        else if (service.equals("3")) fee = data.fee("pcc");
        else if (service.equals("4")) fee = data.fee("gep");
        else if (age == null || label("age", age) == null) err = "Please select the age group";
        else if (scheme == null || label("scheme", scheme) == null) err = "Please select the scheme";
        else {
            boolean minor = age.equals("1") || (age.equals("2") && !"2".equals(validity));
            boolean sixty = "2".equals(pages);
            boolean lost = service.equals("2") && "2".equals(reason) && "N".equals(expired);
            if (service.equals("2") && label("reason", reason) == null) err = "Please select the reason for re-issue";
            else if (age.equals("2") && validity == null && !lost) err = "Please select the validity";
            else if (minor && sixty) err = "A 60 page booklet is not issued to minors";
            else {
                fee = lost ? data.fee(minor ? "lostminor" : sixty ? "lost60" : "lost36") : data.fee(minor ? "minor" : sixty ? "adult60" : "adult36");
                if (scheme.equals("2")) fee += data.fee("tatkaal");
            }
        }
        return Resp.xml(psas(err != null ? "<result>0</result><error>" + err + "</error>" : "<result>" + money(fee) + "</result>"));
    }

    static String label(String group, String code) {
        for (String[] o : data.feeOpts) if (o[1].equals(group) && o[2].equals(code)) return o[3];
        return null;
    }

    // ---------------------------------------------------------------- locators

    static Resp locatePsk(Req q) {
        String pin = q.p("pinCode"), office = q.p("pboNameId");
        if (pin == null && office == null) return Resp.xml(psas("<PBOList>" + pairs(data.officeNames(false), true) + "</PBOList>"));
        List<Centre> found;
        if (pin != null) {
            found = byPin(pin.trim(), false);
            if (found == null) return error("Please enter a valid 6 digit PIN code");
            if (found.isEmpty()) return error("No PSK found for the PIN code " + pin.trim());
        } else {
            if (!data.offices.containsKey(office.trim())) return error("Invalid passport office");
            found = data.centresOf(office.trim(), false);
            if (found.isEmpty()) return error("No PSK found for the passport office");
        }
        StringJoiner j = new StringJoiner(", ", "[", "]");
        for (Centre c : found) j.add("{PFC_NAME=" + c.name + ", PFC_CITY_NAME=" + c.city + ", PFC_ADDRESS=" + c.address + ", PFC_PH_NO_1=" + c.phone + "}");
        return Resp.xml(psas("<PFCList>" + j + "</PFCList>"));
    }

    /** Centres (or DPCs) serving the PIN, nearest first; null when the PIN is malformed. */
    static List<Centre> byPin(String pin, boolean dpc) {
        if (!pin.matches("[1-9]\\d{5}")) return null;
        int p = Integer.parseInt(pin);
        List<Centre> l = new ArrayList<>();
        for (Centre c : data.centres.values())
            if ("DPC".equals(c.kind) == dpc) for (int[] r : c.serves) if (p >= r[0] && p <= r[1]) { l.add(c); break; }
        l.sort(Comparator.comparingInt(c -> Math.abs(c.pin - p)));
        return l;
    }

    static Resp locateOffice(Req q) {
        String id = q.p("centre");
        if (id == null) return Resp.xml(psas("<PassportOffice>" + pairs(data.officeNames(false), false) + "</PassportOffice>"));
        Office o = data.offices.get(id.trim());
        if (o == null) return error("No passport office found");
        Map<String, List<String>> byState = new LinkedHashMap<>();
        for (District d : data.districts.values())
            if (d.office.equals(o.id)) byState.computeIfAbsent(data.states.get(d.state), k -> new ArrayList<>()).add(d.name);
        StringJoiner table = new StringJoiner("@@@@");
        byState.forEach((state, ds) -> table.add(state + "::::" + String.join(", ", ds)));
        return Resp.xml(psas("<passportAddress>" + o.address + "</passportAddress><contactDetails>" + o.contact + "</contactDetails><Jurisdiction>"
                + o.juris + "</Jurisdiction>" + (byState.isEmpty() ? "" : "<JurisdictionTable>" + table + "</JurisdictionTable>")
                + (o.additional.isEmpty() ? "" : "<JurisdictionAdditional>" + o.additional + "</JurisdictionAdditional>")));
    }

    /** DPC (dpc) or police-station locator: states, districts of a state, then the result. */
    static Resp locateDistrictWise(Req q, boolean dpc) {
        String state = q.p("state"), district = q.p("district"), pin = dpc ? q.p("pinCode") : null;
        if (pin != null) {
            List<Centre> l = byPin(pin.trim(), true);
            if (l == null) return error("Please enter a valid 6 digit PIN code");
            if (l.isEmpty()) return error("No District Passport Cell found for the PIN code " + pin.trim());
            return dpcList(l);
        }
        if (district != null) {
            District d = data.districts.get(district.trim());
            if (d == null) return error("Invalid district");
            if (dpc) {
                List<Centre> l = new ArrayList<>();
                for (Centre c : data.centres.values()) if ("DPC".equals(c.kind) && c.district.equals(d.code)) l.add(c);
                return l.isEmpty() ? error("No District Passport Cell found in " + d.name) : dpcList(l);
            }
            StringJoiner j = new StringJoiner(", ", "[", "]");
            for (String[] s : data.stations) if (s[1].equals(d.code)) j.add("{POLICE_STATION_NAME=" + s[2] + ", SPHQ_DPHQ_SHORT_NAME=" + s[3] + "}");
            return j.length() == 2 ? error("No police station found in " + d.name) : Resp.xml(psas("<PsList>" + j + "</PsList>"));
        }
        if (state != null) {
            StringJoiner j = new StringJoiner(", ", "[", "]");
            for (District d : data.districts.values()) if (d.state.equals(state.trim())) j.add("{DISTRICT_NAME=" + d.name + ", DISTRICT_CODE=" + d.code + "}");
            return j.length() == 2 ? error("No district found for the state") : Resp.xml(psas("<DistrictList>" + j + "</DistrictList>"));
        }
        return Resp.xml(psas("<State>" + pairs(data.states, true) + "</State>"));
    }

    static Resp dpcList(List<Centre> l) {
        StringJoiner j = new StringJoiner(", ", "[", "]");
        for (Centre c : l) j.add("{COLLECTION_CENTER_NAME=" + c.name + ", COLLECTION_CENTER_CITY=" + c.city + ", COLLECTION_CENTER_ADDRESS=" + c.address + ", COLLECTION_CENTER_PH_NO_1=" + c.phone + "}");
        return Resp.xml(psas("<DPCList>" + j + "</DPCList>"));
    }

    static Resp locateMission(Req q) {
        String country = q.p("country");
        if (country == null) return Resp.xml(psas("<Country>" + pairs(data.countries, true) + "</Country>"));
        if (!data.countries.containsKey(country.trim())) return error("Invalid country");
        StringJoiner j = new StringJoiner(", ", "[", "]");
        for (String[] m : data.missions)
            if (m[1].equals(country.trim())) j.add("{PBO_SHORT_NAME=" + m[2] + ", PBO_ADDRESS=" + m[3] + ", PBO_NAME=" + m[4] + ", PBO_EMAIL_ID=" + m[5] + ", WEBSITE=" + m[6] + "}");
        return j.length() == 2 ? error("No mission found for " + data.countries.get(country.trim())) : Resp.xml(psas("<MissionList>" + j + "</MissionList>"));
    }

    // ---------------------------------------------------------------- status

    static App byFile(String fileNo, String dob) {
        LocalDate d = dmy(dob);
        if (fileNo == null || d == null) return null;
        for (App a : data.apps.values())
            if (!a.fileNo.isEmpty() && a.fileNo.equalsIgnoreCase(fileNo.trim()) && d.equals(dmy(a.f("dob")))) return a;
        return null;
    }

    /** Whether the passport has been dispatched by today. */
    static boolean dispatched(App a) { return a.dispatched != null && !a.dispatched.isAfter(data.today); }

    static String stage(App a) {
        return dispatched(a) ? "Passport has been dispatched by Speed Post on " + dmy(a.dispatched) : a.stage;
    }

    static Resp status(Req q) {
        if (q.p("rtiRefNo") != null) {
            String[] r = rti(q.p("rtiRefNo"));
            if (r == null) return error("INVALID RTI REFERENCE NUMBER");
            return Resp.xml(psas("<date>" + r[2] + "</date><description>" + r[3] + "</description><status>" + r[4] + "</status>"));
        }
        App a = byFile(q.p("fileNo"), q.p("applDob"));
        if (a == null) return error("INVALID FILE NUMBER OR DATE OF BIRTH");
        String s = "<name>" + (a.f("given") + " " + a.f("surname")).trim() + "</name><type>" + a.serviceLabel() + " - " + a.schemeLabel()
                + "</type><date>" + dmy(a.submitted) + "</date><status>" + stage(a) + "</status>";
        if (dispatched(a))
            s += "<detailsA>Application Received@@@@Passport Printed@@@@Speed Post No.@@@@Dispatch Date</detailsA><detailsB>" + dmy(a.submitted) + "@@@@"
                    + dmy(a.dispatched.minusDays(1)) + "@@@@" + a.speedPost + "@@@@" + dmy(a.dispatched) + "</detailsB><speedPostUrl>?articleNo=" + a.speedPost + "</speedPostUrl>";
        return Resp.xml(psas(s));
    }

    static String[] rti(String ref) {
        for (String[] r : data.rti) if (ref != null && r[1].equalsIgnoreCase(ref.trim())) return r;
        return null;
    }

    static Resp statusPage(Req q) {
        App a = byFile(q.p("fileNo"), q.p("applDob"));
        if (a == null) return Resp.html("Application Status", "<p class=\"err\">Invalid file number or date of birth.</p>");
        StringBuilder b = new StringBuilder("<table><tr><th>File Number</th><td>" + esc(a.fileNo) + "</td></tr><tr><th>Name</th><td>"
                + esc(a.f("given") + " " + a.f("surname")) + "</td></tr><tr><th>Service</th><td>" + esc(a.serviceLabel() + " - " + a.schemeLabel())
                + "</td></tr></table><h3>History</h3><table><tr><th>Date</th><th>Event</th></tr>");
        b.append("<tr><td>").append(dmy(a.submitted)).append("</td><td>Application received</td></tr>");
        for (Appt x : a.appts) b.append("<tr><td>").append(dmy(x.date)).append("</td><td>Appointment ").append(esc(x.no)).append(" (").append(x.status).append(")</td></tr>");
        b.append("<tr><td>").append(dmy(data.today)).append("</td><td>").append(esc(stage(a))).append("</td></tr></table>");
        return Resp.html("Application Status", b.toString());
    }

    static Resp rtiPage(Req q) {
        String[] r = rti(q.p("rtiRefNo"));
        if (r == null) return Resp.html("RTI Status", "<p class=\"err\">Invalid RTI reference number.</p>");
        return Resp.html("RTI Status", "<table><tr><th>Reference</th><td>" + esc(r[1]) + "</td></tr><tr><th>Received</th><td>"
                + r[2] + "</td></tr><tr><th>Subject</th><td>" + esc(r[3]) + "</td></tr><tr><th>Status</th><td>"
                + esc(r[4].isEmpty() ? "Received" : r[4]) + "</td></tr></table>");
    }

    static Resp speedPostPage(Req q) {
        String no = q.p("articleNo", "");
        for (App a : data.apps.values()) {
            if (a.speedPost.isEmpty() || !a.speedPost.equalsIgnoreCase(no.trim()) || a.dispatched == null) continue;
            String[] events = {"Item booked at the dispatch office", "Item dispatched", "Item out for delivery", "Item delivered"};
            StringBuilder b = new StringBuilder("<p>Article " + esc(a.speedPost) + "</p><table><tr><th>Date</th><th>Event</th></tr>");
            for (int i = 0; i < events.length && !a.dispatched.plusDays(i).isAfter(data.today); i++)
                b.append("<tr><td>").append(dmy(a.dispatched.plusDays(i))).append("</td><td>").append(events[i]).append("</td></tr>");
            return Resp.html("Speed Post Tracking", b + "</table>");
        }
        return Resp.html("Speed Post Tracking", "<p class=\"err\">No article found with the number " + esc(no) + ".</p>");
    }

    // ---------------------------------------------------------------- availability

    static Resp availability(Req q) {
        if (!captchaOk(q.s, q.p("captcha"))) return fail("responseString", "Please enter the correct characters shown in the image");
        Office o = data.offices.get(q.p("pboId", "").trim());
        if (o == null) return fail("responseString", "Please select Passport Office");
        List<Object> rows = new ArrayList<>();
        DateTimeFormatter t = DateTimeFormatter.ofPattern("uuuu-MM-dd'T'00:00:00");
        for (Centre c : data.centresOf(o.id, false))
            for (String quota : List.of("Online", "Tatkaal", "PCC")) {
                LocalDate d = data.earliest(c.code, quota);
                if (d == null) continue;
                rows.add(J.map("PSK_NAME", c.name, "PSK_ADDRESS", c.address, "SLOT_TYPE", quota.equals("Tatkaal") ? "Tatkal" : quota, "APPT_TYPE", "",
                        "REMOVED", "NO", "APPT_DATE", d.format(t), "TEXT", "Available for : ", "CAPACITY", (long) data.free(c.code, quota, d)));
            }
        if (rows.isEmpty()) return fail("responseString", "No Appointments Available");
        return Resp.json(J.map("responseString", "PASS", "listOfEarliestApptDateAndCapacity", rows));
    }

    // ---------------------------------------------------------------- WebView pages

    static Resp faq(Req q) {
        StringBuilder b = new StringBuilder();
        for (String f : data.faq) { String[] qa = f.split("\\|", 2); b.append("<h4>").append(esc(qa[0])).append("</h4><p>").append(esc(qa[1])).append("</p>"); }
        return Resp.html("Frequently Asked Questions", b.toString());
    }

    static Resp grievance(Req q) {
        String name = q.p("name"), email = q.p("email"), kind = q.p("kind"), text = q.p("message");
        String err = "";
        if ("POST".equals(q.method) && q.p("submit") != null) {
            if (name == null || !name.trim().matches(NAME_RX)) err = "Please enter a valid name. ";
            if (email == null || !email.trim().matches(EMAIL_RX)) err += "Please enter a valid e-mail. ";
            if (text == null || text.trim().length() < 10) err += "Please describe your grievance or feedback (at least 10 characters).";
            if (err.isEmpty()) {
                String ref = ("grievance".equals(kind) ? "GRV" : "FBK") + data.today.format(DateTimeFormatter.BASIC_ISO_DATE) + String.format("%04d", ++grievances);
                return Resp.html("Acknowledgement", "<p>Thank you, " + esc(name.trim()) + ". Your " + ("grievance".equals(kind) ? "grievance" : "feedback")
                        + " has been registered with reference number <b>" + ref + "</b>.</p><p>" + esc(q.p("arn", "")) + "</p>");
            }
        }
        return Resp.html("Grievance / Feedback", (err.isEmpty() ? "" : "<p class=\"err\">" + esc(err) + "</p>")
                + "<form method=\"post\"><p>Type <select name=\"kind\"><option value=\"grievance\">Grievance</option><option value=\"feedback\""
                + ("feedback".equals(kind) ? " selected" : "") + ">Feedback</option></select></p><p>Name <input name=\"name\" value=\"" + esc(name) + "\"></p>"
                + "<p>E-mail <input name=\"email\" value=\"" + esc(email) + "\"></p><p>ARN / File number (optional) <input name=\"arn\" value=\"" + esc(q.p("arn")) + "\"></p>"
                + "<p>Message<br><textarea name=\"message\" rows=\"5\" cols=\"30\">" + esc(text) + "</textarea></p><p><input type=\"submit\" name=\"submit\" value=\"Submit\"></p></form>");
    }

    static Resp advisor(Req q) {
        String service = q.p("service"), age = q.p("age");
        StringBuilder b = new StringBuilder("<form method=\"get\"><p>Service <select name=\"service\">");
        for (String[] s : new String[][]{{"F", "Fresh Passport"}, {"R", "Re-issue of Passport"}, {"P", "Police Clearance Certificate"}})
            b.append("<option value=\"").append(s[0]).append(s[0].equals(service) ? "\" selected>" : "\">").append(s[1]).append("</option>");
        b.append("</select></p><p>Applicant <select name=\"age\"><option value=\"A\">18 years and above</option><option value=\"M\"")
                .append("M".equals(age) ? " selected" : "").append(">Below 18 years</option></select></p><p><input type=\"submit\" value=\"Show documents\"></p></form>");
        if (service != null && age != null) {
            b.append("<h3>Documents to carry</h3><ol>");
            for (String[] a : data.advisor)
                if ((a[1].equals("*") || a[1].equals(service)) && (a[2].equals("*") || a[2].equals(age))) b.append("<li>").append(esc(a[3])).append("</li>");
            b.append("</ol>");
        }
        return Resp.html("Document Advisor", b.toString());
    }
}
