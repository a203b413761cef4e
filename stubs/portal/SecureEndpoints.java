// Stand-in for the passport portal server: logged-in endpoints - the application worklist,
// application details and receipts, appointment scheduling, rescheduling and cancelling, and
// payments. It also stands in for the payment gateway: the gateway page takes no payment; only
// the test hook PortalStandIn.markPaid(arn) turns a pending payment into a paid one.
package portal;

import static portal.PortalStandIn.*;

import java.time.LocalDate;
import java.util.*;

final class SecureEndpoints {
    private SecureEndpoints() {}

    static void register() {
        route("secure/mobileUserWorklistAction", 'J', q -> {
            Map<String, Object> rows = new LinkedHashMap<>();
            for (App a : data.appsOf(q.user())) rows.put(String.valueOf(rows.size()), row(a));
            return Resp.json(J.map("resultString", "success", "errorString", "", "dataSize", (long) rows.size(), "userData", rows));
        });
        route("secure/mobileAppointmentHistoryAction", 'J', q -> {
            App a = q.app();
            if (a == null) return fail(BAD_ARN);
            Map<String, Object> m = new LinkedHashMap<>();
            for (Appt x : a.appts)
                m.put(String.valueOf(m.size()), J.map("appointmentNo", x.no, "appointmentDate", dmy(x.date), "slotFromTime", x.slot(), "pfcName", data.centres.get(x.centre).name, "status", x.status));
            return Resp.json(J.map("errorString", "", "apptDtls", m));
        });
        route("secure/mobilePrintApplicationReceiptAction", 'J', SecureEndpoints::details);
        route("secure/mobileTrackPaymentAction", 'J', SecureEndpoints::track);
        route("secure/mobileReverifyPaymentAction", 'J', SecureEndpoints::reverify);
        route("secure/printAcknowledgementLetter", 'W', q -> pdf(q, "ack"));
        route("secure/printFeeReceipt", 'W', q -> pdf(q, "fee"));
        route("secure/printPPCSMSReceipt", 'W', q -> pdf(q, q.p("clickReprintLink") != null ? "ppc" : "sms"));
        route("secure/printPenaltyReceipt", 'W', q -> pdf(q, "penalty"));
        route("secure/mobPrintOnlinePaymentReceiptAction", 'W', SecureEndpoints::onlineReceipt);
        route("secure/mobileCheckARNStatusAction", 'J', SecureEndpoints::checkArn);
        route("secure/mobileFetchAvailableAppointmentAction", 'J', SecureEndpoints::grid);
        route("secure/mobilePreApptBookAction", 'J', SecureEndpoints::preBook);
        route("secure/mobileBookApptAction", 'J', SecureEndpoints::book);
        route("secure/mobileCancelApptAction", 'J', SecureEndpoints::cancel);
        route("secure/mobileAppointmentSMSAction", 'J', SecureEndpoints::sms);
        route("secure/mobilePrePaymentAction", 'J', SecureEndpoints::prePayment);
        route("secure/mobilePaymentAction", 'W', SecureEndpoints::payment);
        route("secure/mobileFetchResultsAction", 'J', SecureEndpoints::fetchResults);
        route("secure/mobileBookAppointmentFailureAction", 'W', SecureEndpoints::gatewayReturn);
    }

    static String centreName(String code) { Centre c = data.centres.get(code); return c == null ? "" : c.name; }

    /** One worklist row (keys and types as ArnListAdapter reads them), less the keys the data omits. */
    static Map<String, Object> row(App a) {
        Appt x = a.active();
        String done = a.doneFlag();
        Map<String, Object> m = J.map("ARN", a.arn, "FILE_NO", a.fileNo, "GIVEN_NAME", a.f("given"), "SURNAME", a.f("surname"), "DOB", a.f("dob"),
                "APP_SUBMISSION_DATE", dmy(a.submitted), "APPT_NO", x == null ? "" : x.no, "APPT_TIME", x == null ? "" : dmy(x.date),
                "SLOT_TIME", x == null ? "" : x.slot(), "APPT_PLACE", x == null ? "" : centreName(x.centre), "APPT_COUNT", (long) a.count,
                "SERVICE_MASTER_FK", a.service, "SCHEME_ID_FK", a.scheme, "PSP_TYPE_FK", a.f("psp").isEmpty() ? 0L : Long.parseLong(a.f("psp")), "PARTIALLY_SAVED_FLAG", a.draft ? "Y" : a.f("edit").isEmpty() ? "N" : "E",
                "SET_PARTIALLY_SAVED_BUTTON_DISABLED", a.draft ? "false" : "true", "SET_APPT_DISABLED", a.draft || !a.fileNo.isEmpty() ? "true" : "false",
                "PAYMENT_FLAG", a.payFlag, "PAYMENT_DONE_FLAG", done, "paymentDoneFlag", done, "SHORT_FORM_FLAG", "N",
                "ppcReceiptFlag", a.ppc, "smsReceiptFlag", a.sms);
        m.keySet().removeAll(List.of(a.f("omit").split(",")));
        return m;
    }

    // ---------------------------------------------------------------- details and receipts

    static Resp details(Req q) {
        App a = q.app();
        if (a == null) return fail(BAD_ARN);
        if (a.draft) return fail("The application form has not been submitted yet");
        Appt x = a.active();
        Payment p = a.feePaid(), last = a.latest();
        Centre c = x == null ? null : data.centres.get(x.centre);
        return Resp.json(J.map("errorString", "", "appRefNo", a.arn, "serviceType", switch (a.service) { case "7" -> "REISSUE"; case "8" -> "PCC"; default -> "FRESH"; },
                "applicationType", a.schemeLabel(), "submittedDate", dmy(a.submitted), "appGivenName", a.f("given"), "appSurname", a.f("surname"),
                "gender", a.f("gender"), "birthDate", a.f("dob"), "birthPlace", a.f("birthPlace"), "maritalStatus", a.f("maritalStatus"),
                "employmentType", a.f("employmentType"), "pccApplicantcountry", a.f("pccCountry"), "fatherName", a.f("fatherName"),
                "motherName", a.f("motherName"), "guardianName", "", "spouseName", "", "appAddress", a.f("address"),
                "prevPassportNo", a.f("prevPassport"), "prevPassportIssueDate", "", "prevPassportExpDate", "", "prevPassportIssuePlace", "", "prevPassportFileNo", "",
                "referenceNo", p == null ? "-" : p.ref, "status", p != null ? "Success" : last != null && "Pending".equals(last.status) ? "Pending" : "Not Paid",
                "totalFee", money(a.fee()), "amountPaid", money(p == null ? 0 : p.amount), "paymentDate", p == null ? "" : dmy(p.day),
                "campFlag", c != null && c.camp ? "Y" : "N", "quasiFlag", "N", "pfcName", c == null ? "" : c.name, "pfcAddress", c == null ? "" : c.address,
                "appointmentDate", x == null ? "" : dmy(x.date), "slotFromTime", x == null ? "" : x.slot(), "appointmentNo", x == null ? "" : x.no,
                "slotType", x == null ? "" : x.quota, "reportingTime", x == null ? "" : x.reporting(), "batchNo", x == null ? "" : "B" + ((x.seq - 1) / 5 + 1),
                "sequenceNo", x == null ? "" : String.valueOf(x.seq), "mobileNo", a.f("mobile"), "smsCount", x == null ? 0L : x.sms,
                "pfcFK", c == null ? 0L : Long.parseLong(c.code)));
    }

    static Resp pdf(Req q, String kind) {
        App a = q.app();
        if (a == null || a.draft) return Resp.notFound();
        List<String> l = new ArrayList<>(List.of("ARN: " + a.arn, "Name: " + a.f("given") + " " + a.f("surname"), "Date of Birth: " + a.f("dob"),
                "Service: " + a.serviceLabel() + " - " + a.schemeLabel()));
        String title;
        switch (kind) {
            case "ack" -> {
                title = "Acknowledgement Letter";
                l.add("File Number: " + (a.fileNo.isEmpty() ? "not yet generated" : a.fileNo));
                l.add("Submitted on: " + dmy(a.submitted));
                l.add("Passport Office: " + data.offices.get(a.office()).name);
            }
            case "fee", "penalty" -> {
                title = kind.equals("fee") ? "Fee Receipt" : "Penalty Receipt";
                Payment found = a.last(p -> p.kind.equalsIgnoreCase(kind) && "Success".equals(p.status));
                if (found == null) l.add("No " + (kind.equals("fee") ? "fee" : "penalty") + " payment has been received for this application.");
                else { l.add("Amount: Rs. " + money(found.amount)); l.add("Reference: " + found.ref); l.add("Paid on: " + dmy(found.day));
                    l.add("Mode: " + ("I".equals(found.mode) ? "Online" : "Challan")); }
            }
            default -> {
                boolean ppc = kind.equals("ppc");
                title = ppc ? "Protective Passport Cover Purchase Receipt" : "SMS Subscription Payment Receipt";
                if (!"R".equals(ppc ? a.ppc : a.sms)) l.add("No " + (ppc ? "passport cover purchase" : "SMS subscription") + " is recorded for this application.");
                else l.add((ppc ? "Protective passport cover, amount Rs. 100.00" : "SMS subscription, amount Rs. 30.00") + ", paid on " + dmy(a.submitted));
            }
        }
        return Resp.pdf(title, l);
    }

    static Resp onlineReceipt(Req q) {
        App a = q.app();
        if (a == null) return Resp.html("Payment Receipt", "<p class=\"err\">No such application for this user.</p>");
        Payment found = a.last(p -> "Success".equals(p.status));
        if (found == null) return Resp.html("Payment Receipt", "<p>No payment has been received for ARN " + a.arn + ".</p>");
        return Resp.html("Payment Receipt", "<table><tr><th>ARN</th><td>" + a.arn + "</td></tr><tr><th>Name</th><td>" + esc(a.f("given") + " " + a.f("surname"))
                + "</td></tr><tr><th>Payment</th><td>" + found.kind + ("I".equals(found.mode) ? " (online)" : " (challan)") + "</td></tr><tr><th>Amount</th><td>Rs. "
                + money(found.amount) + "</td></tr><tr><th>Reference</th><td>" + found.ref + "</td></tr><tr><th>Date</th><td>" + dmy(found.day) + "</td></tr><tr><th>Status</th><td>Success</td></tr></table>");
    }

    // ---------------------------------------------------------------- payment status

    static Resp track(Req q) {
        App a = q.app();
        if (a == null) return fail(BAD_ARN);
        Payment p = a.latest();
        if (p == null) return fail("No payment has been made for this application");
        return Resp.json(J.map("resultString", "success", "errorString", "", "serviceType", a.payService(),
                "schemeType", a.schemeLabel(), "bankRefNo", "I".equals(p.mode) ? p.ref : "-", "fee", money(p.amount), "statusChallan", "L".equals(p.mode) ? p.ref : "-",
                "payMode", p.mode, "status", p.status, "bookletType", "36 Pages", "reverifyFlag", "Pending".equals(p.status) ? "Y" : "N"));
    }

    static Resp reverify(Req q) {
        App a = q.app();
        Payment p = a == null ? null : a.latest();
        if (p == null || "Failed".equals(p.status)) return Resp.json(J.map("paymentFailureErrorString", "No payment to re-verify for this application"));
        if ("Pending".equals(p.status)) return Resp.json(J.map("resultString", "pending"));
        settle(a, p);
        return Resp.json(J.map("resultString", "success", "serviceType", a.payService(), "schemeType", a.schemeLabel(),
                "sbiRefNo", p.ref, "fee", money(p.amount), "status", p.status, "bookletType", "36 Pages"));
    }

    // ---------------------------------------------------------------- scheduling

    /** Why the application cannot be scheduled now, or null. */
    static String notSchedulable(App a) {
        if (a == null) return BAD_ARN;
        if (a.draft) return "Please submit the application form before scheduling an appointment";
        if (!a.fileNo.isEmpty()) return "An appointment is not needed: the application is already being processed";
        if (a.count >= a.limit()) return "You have reached the maximum number of attempts to schedule, reschedule or cancel the appointment for this application.";
        return null;
    }

    /** pfcNamesList and pfcAddressList: the PSKs and POPSKs of the application's office by code. */
    static Map<String, Object> centreLists(App a) {
        Map<String, Object> names = new LinkedHashMap<>(), addresses = new LinkedHashMap<>();
        for (Centre c : data.centresOf(a.office(), false)) { names.put(c.code, c.name); addresses.put(c.code, c.address); }
        return J.map("pfcNamesList", names, "pfcAddressList", addresses);
    }

    static Resp checkArn(Req q) {
        App a = q.app();
        String e = notSchedulable(a);
        if (e != null) return fail(e);
        Appt x = a.active();
        // PCC appointments may not be rescheduled: isAllowedPcc is false for PCC applications.
        Map<String, Object> r = J.map("errorString", "", "isAllowedPcc", !"8".equals(a.service), "slotTime", x == null ? "" : x.slot(), "appointmentNo", x == null ? "" : x.no,
                "noApptMsg", x == null ? "No appointment is booked for this application." : "Appointment " + x.no + " is booked for " + dmy(x.date) + " at " + centreName(x.centre) + ".");
        r.putAll(centreLists(a));
        return Resp.json(r);
    }

    static Resp grid(Req q) {
        App a = q.app();
        String e = notSchedulable(a);
        if (e != null) return fail(e);
        Map<String, Object> rows = new LinkedHashMap<>();
        boolean allCamp = true;
        for (Centre c : data.centresOf(a.office(), false)) {
            LocalDate d = data.earliest(c.code, a.quota());
            allCamp &= c.camp;
            rows.put(String.valueOf(rows.size()), d == null ? J.map("PFC_NAME", c.name, "PFC_ADDRESS", c.address, "APPT_AVAILABILITY_FLAG", "N", "APPT_DATE", "Not Available")
                    : J.map("PFC_NAME", c.name, "PFC_ADDRESS", c.address, "APPT_AVAILABILITY_FLAG", "Y", "APPT_DATE", d.format(ISO), "STATUS", "Available for "));
        }
        Map<String, Object> r = J.map("resultString", "success", "errorString", "", "apptDataSize", String.valueOf(rows.size()), "allApptData", rows,
                "RPO_NAME", data.offices.get(a.office()).name, "CAMP_FLAG", allCamp && !rows.isEmpty() ? "Y" : "N");
        r.putAll(centreLists(a));
        return Resp.json(r);
    }

    /** minDate/maxDate (yyyy-MM-dd) and the free and full days (dd/MM/yyyy) at a centre. */
    static Map<String, Object> calendar(String centre, String quota) {
        List<String> free = new ArrayList<>(), full = new ArrayList<>();
        List<LocalDate> w = data.window();
        for (LocalDate d : w) (data.free(centre, quota, d) > 0 ? free : full).add(dmy(d));
        return J.map("minDate", w.get(0).format(ISO), "maxDate", w.get(w.size() - 1).format(ISO), "dates", free, "unavailDates", full);
    }

    static boolean paymentDue(App a) { return "M".equals(a.payFlag) && a.feePaid() == null; }

    static Resp preBook(Req q) {
        if (!captchaOk(q.s, q.p("test123"))) return fail("Captcha Error");
        App a = q.app();
        String e = notSchedulable(a);
        if (e != null) return fail(e);
        Centre c = data.centres.get(q.p("pfcLocation", ""));
        if (c == null || "DPC".equals(c.kind) || !c.office.equals(a.office())) return fail("Please select a valid PSK");
        String task = q.p("appTask", "Schedule");
        if (task.equals("Reschedule") && a.active() == null) return fail("There is no appointment to reschedule for this application");
        if (!task.equals("Reschedule") && a.active() != null) return fail("An appointment is already booked for this application. Use Manage Appointment to reschedule it.");
        LocalDate d = data.earliest(c.code, a.quota());
        if (d == null) return fail("No appointments are available at " + c.name + ". Please choose another PSK.");
        q.s.sched.put(a.arn, new HashMap<>(Map.of("centre", c.code, "task", task, "mode", q.p("ePayMode", ""))));
        q.s.schedArn = a.arn;
        Map<String, Object> r = J.map("resultString", paymentDue(a) ? "payment" : "PASS", "errorString", "", "apptDate", dmy(d), "calendarDisplayFlag", "Y",
                "cancelApptMsgFlag", task.equals("Reschedule") ? "Y" : "N");
        r.putAll(calendar(c.code, a.quota()));
        return Resp.json(r);
    }

    /** Books (or reschedules to) the date if free, else the earliest free date; null when nothing is free. */
    static Appt bookAppt(App a, String centre, LocalDate wanted) {
        LocalDate d = wanted != null && data.window().contains(wanted) && data.free(centre, a.quota(), wanted) > 0 ? wanted : data.earliest(centre, a.quota());
        if (d == null) return null;
        Appt old = a.active();
        if (old != null) old.status = "Rescheduled";
        Appt x = new Appt();
        x.arn = a.arn; x.centre = centre; x.quota = a.quota(); x.date = d; x.status = "Active";
        x.seq = data.booked(centre, x.quota, d) + 1;
        x.no = centre + String.format("%09d", 1000 + next());
        a.appts.add(x);
        a.count++;
        return x;
    }

    static Resp book(Req q) {
        App a = q.app();
        String e = notSchedulable(a);
        if (e != null) return fail(e);
        Map<String, String> ctx = q.s.sched.get(a.arn);
        if (ctx == null) return fail("Please choose the PSK again");
        if (paymentDue(a)) return fail("Payment of the fee is required before an appointment can be booked for this application");
        boolean re = "Reschedule".equals(ctx.get("task"));
        if (re != (a.active() != null)) return fail(re ? "There is no appointment to reschedule" : "An appointment is already booked for this application");
        Appt x = bookAppt(a, ctx.get("centre"), dmy(q.p("calApptDate")));
        if (x == null) return fail("No appointments are available at " + centreName(ctx.get("centre")) + " any more");
        q.s.sched.remove(a.arn);
        return Resp.json(J.map("errorString", "", "resultString", "PASS", "appMesg", "Your appointment has been " + (re ? "rescheduled" : "booked") + " successfully. Please carry the receipt and your original documents.",
                "appMesgSms", "An SMS with the appointment details has been sent to your registered mobile number.", "appointmentDate", x.date.format(ISO),
                "slotTime", x.slot(), "appointmentNo", x.no));
    }

    static Resp cancel(Req q) {
        App a = q.app();
        if (a == null) return fail(BAD_ARN);
        Appt x = a.active();
        if (x == null) return fail("There is no active appointment to cancel for this application");
        if (a.count >= a.limit()) return fail("You have reached the maximum number of attempts to reschedule or cancel the appointment");
        x.status = "Cancelled";
        a.count++;
        return Resp.json(J.map("errorString", "", "resultString", "Your appointment " + x.no + " on " + dmy(x.date) + " at " + centreName(x.centre) + " has been cancelled."));
    }

    static Resp sms(Req q) {
        App a = q.app();
        Appt x = a == null ? null : a.active();
        if (x == null || (q.p("appointmentNo") != null && !x.no.equals(q.p("appointmentNo")))) return Resp.json(J.map("errorString", "There is no active appointment for this application"));
        if (x.sms >= 3) return Resp.json(J.map("errorString", "You can not send more appointment details SMS for this appointment. You have already used 3 chances."));
        x.sms++;
        String m = a.f("mobile");
        return Resp.json(J.map("errorString", "", "messageString", "Appointment details have been sent to your registered mobile number XXXXXX"
                + (m.length() >= 4 ? m.substring(m.length() - 4) : m) + ". You can send " + (3 - x.sms) + " more."));
    }

    // ---------------------------------------------------------------- payments

    static Resp prePayment(Req q) {
        boolean book = q.p("appRefNo") == null;
        String arn = book ? q.s.schedArn : q.p("appRefNo").trim();
        App a = arn == null ? null : data.apps.get(arn);
        if (a == null || !q.user().login.equalsIgnoreCase(a.user)) return fail(BAD_ARN);
        if (a.draft) return fail("Please submit the application form first");
        if (a.feePaid() != null) return fail("The fee for this application has already been paid");
        Map<String, String> ctx = q.s.sched.get(a.arn);
        book &= ctx != null;
        q.s.bookArn = book ? a.arn : null;
        Map<String, Object> r = J.map("errorString", "", "amountToBePaid", a.fee(), "applicableFees", a.fee(), "serviceType", a.serviceLabel(),
                "applicationType", a.schemeLabel(), "contactNumber", a.f("mobile"), "payMode", "L".equals(q.p("payMode")) ? "L" : "I",
                "isReissue", "7".equals(a.service) ? "Y" : "N", "isPcc", "8".equals(a.service) ? "Y" : "N", "bookFlag", book ? "Y" : "N", "calendarDisplayFlag", "N");
        LocalDate d = book ? data.earliest(ctx.get("centre"), a.quota()) : null;
        if (d != null) { r.put("apptDate", dmy(d)); r.put("calendarDisplayFlag", "Y"); r.putAll(calendar(ctx.get("centre"), a.quota())); }
        return Resp.json(r);
    }

    static Payment pending(App a, String mode) {
        Payment p = a.last(x -> "Fee".equals(x.kind) && mode.equals(x.mode) && "Pending".equals(x.status));
        if (p != null) return p;
        p = new Payment();
        p.kind = "Fee"; p.mode = mode; p.status = "Pending"; p.amount = a.fee(); p.day = data.today;
        p.ref = (mode.equals("L") ? "CH" : "SBIEP") + String.format("%08d", 5000 + next());
        a.pays.add(p);
        return p;
    }

    /** GET payMode=L: the challan PDF (records a pending challan); otherwise the gateway page (records a pending online payment). */
    static Resp payment(Req q) {
        App a = q.app();
        boolean challan = "L".equals(q.p("payMode"));
        if (a == null || a.draft) return challan ? Resp.notFound() : Resp.html("Payment", "<p class=\"err\">No such application for this user.</p>");
        if (a.feePaid() != null)
            return challan ? Resp.pdf("e-Challan", List.of("ARN: " + a.arn, "The fee for this application has already been paid."))
                    : Resp.html("Payment", "<p>The fee for ARN " + a.arn + " has already been paid.</p>");
        if (challan) {
            Payment p = pending(a, "L");
            return Resp.pdf("e-Challan", List.of("Challan Number: " + p.ref, "ARN: " + a.arn, "Name: " + a.f("given") + " " + a.f("surname"),
                    "Service: " + a.serviceLabel() + " - " + a.schemeLabel(), "Amount: Rs. " + money(p.amount), "Generated on: " + dmy(p.day),
                    "Pay this amount in cash at a branch of the designated bank within 7 days.", "The payment status is updated once the bank confirms it."));
        }
        Payment p = pending(a, "I");
        Map<String, String> ctx = a.arn.equals(q.s.bookArn) ? q.s.sched.get(a.arn) : null;
        p.book = ctx != null;
        p.centre = ctx == null ? null : ctx.get("centre");
        p.calDate = q.p("calApptDate");
        q.user().lastOnlineArn = a.arn;
        return Resp.html("Payment Gateway (stand-in)", "<p>This is the payment gateway stand-in. It does not take payments.</p><table><tr><th>Merchant reference</th><td>"
                + p.ref + "</td></tr><tr><th>ARN</th><td>" + a.arn + "</td></tr><tr><th>Amount</th><td>Rs. " + money(p.amount) + "</td></tr></table>"
                + "<form method=\"post\" action=\"" + base() + "secure/mobileBookAppointmentFailureAction\"><input type=\"hidden\" name=\"appRefNo\" value=\"" + a.arn
                + "\"><p><input type=\"submit\" value=\"Return to the portal\"></p></form>");
    }

    /** Books the appointment of a paid pay-and-book payment once; error text or null. */
    static String settle(App a, Payment p) {
        if (!p.book || p.booked != null) return null;
        if (a.active() != null) { p.booked = a.active().no; return null; }
        String e = notSchedulable(a);
        if (e != null) return e;
        Appt x = bookAppt(a, p.centre, dmy(p.calDate));
        if (x == null) return "No appointment is available at " + centreName(p.centre);
        p.booked = x.no;
        return null;
    }

    static Resp fetchResults(Req q) {
        String arn = q.user().lastOnlineArn;
        App a = arn == null ? null : data.apps.get(arn);
        Payment p = a == null ? null : a.last(x -> "I".equals(x.mode) && "Fee".equals(x.kind));
        if (p == null) return fail("No online payment was found");
        if ("Pending".equals(p.status)) return fail("Payment for ARN " + a.arn + " is pending. The appointment has not been booked. Track the payment status from the application list.");
        if (!"Success".equals(p.status)) return fail("The payment for ARN " + a.arn + " has failed");
        String e = settle(a, p);
        Appt x = null;
        for (Appt y : a.appts) if (y.no.equals(p.booked)) x = y;
        return Resp.json(J.map("resultString", "success", "errorString", "", "status", "Success", "sbiRefNo", p.ref,
                "successMessage", "Payment of Rs. " + money(p.amount) + " received." + (x != null ? " Your appointment has been booked." : e != null ? " " + e + "." : ""),
                "appointmentNo", x == null ? "" : x.no, "slotTime", x == null ? "" : x.slot(), "apptDate", x == null ? "" : dmy(x.date)));
    }

    static Resp gatewayReturn(Req q) {
        App a = q.app();
        Payment p = a == null ? null : a.latest();
        return Resp.html("Payment Not Completed", p == null ? "<p>No payment was found.</p>" : "<p>Payment " + p.ref + " for ARN " + a.arn + ": <b>" + p.status + "</b>.</p>"
                + ("Pending".equals(p.status) ? "<p>The payment has not been completed.</p>" : ""));
    }
}
