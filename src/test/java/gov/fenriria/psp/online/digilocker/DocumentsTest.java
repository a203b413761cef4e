/*
 * Tests the supporting-documents screen reached from a worklist row. Choosing a document type
 * loads its descriptions, a file is picked through the picker activity and uploaded, and the
 * document list is read back from the recycler view. DigiLocker sign-in runs through AppAuth
 * intents, with a browser package installed and the sign-in page fetched over HTTP to get its
 * redirect. The static helpers share pickerStarted, which openPicker sets and pick reads.
 * selectAndWait relies on each choice showing a new dialog that is dismissed when the reply
 * arrives.
 */
package gov.fenriria.psp.online.digilocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;

import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationManagementActivity;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import gov.fenriria.psp.PortalTest;
import gov.fenriria.psp.R;
import gov.fenriria.psp.online.login.ExistingUserLogin;
import gov.fenriria.psp.online.utility.filepicker.FilePickActivity;
import portal.PortalStandIn;

public class DocumentsTest extends PortalTest {
    @Rule
    public final TestRule spinners = realSpinnerSelection();

    @Test
    public void uploadPdfChosenFromFolder() throws Exception {
        DigiLockerActivity docs = documents();
        // Before any upload, the worklist row already holds one document.
        assertEquals("[Electricity Bill]", shown(docs));
        click(docs, R.id.btn_upload_main);
        // Pressing upload with no type chosen only gives a toast.
        assertEquals("Please Select Document Type", ShadowToast.getTextOfLatestToast());
        selectAndWait(docs.spinnerDocument, "Proof of Address");
        assertEquals(List.of("---Select---", "Aadhaar Card", "Electricity Bill", "Bank Passbook"), labels(docs.spinnerDesc));
        selectAndWait(docs.spinnerDesc, "Bank Passbook");
        // The listing shows four entries even though openPicker writes five files, so photo.jpg is
        // left out; notes.txt is offered but refused once picked.
        assertEquals(List.of("big.pdf", "letter.pdf", "notes.txt", "passbook.pdf"), pick(docs, "notes.txt"));
        assertEquals("Please select pdf file to upload...", ShadowToast.getTextOfLatestToast());
        attach(docs, "passbook.pdf");
        assertEquals("[Electricity Bill, Bank Passbook]", shown(docs));
        // a second upload under the same type posts the token of the first one's reply
        selectAndWait(docs.spinnerDesc, "Electricity Bill");
        attach(docs, "passbook.pdf");
        // Two rows remain, not three, and in a new order, so uploading Electricity Bill again
        // under the same type did not add a row.
        assertEquals("[Bank Passbook, Electricity Bill]", shown(docs));
    }

    @Test
    public void deleteAttachedDocument() throws Exception {
        DigiLockerActivity docs = documents();
        selectAndWait(docs.spinnerDocument, "Proof of Address");
        selectAndWait(docs.spinnerDesc, "Bank Passbook");
        attach(docs, "passbook.pdf");
        // Rows are read from the laid-out children; child 1 is the row just attached, after
        // Electricity Bill.
        layout(docs.recyclerView, 8000);
        docs.recyclerView.getChildAt(1).findViewById(R.id.doc_delete_val).performClick();
        toast("Delete Document Successfully");
        assertEquals("[Electricity Bill]", shown(docs));
    }

    @Test
    public void fetchDocumentFromDigiLocker() throws Exception {
        // The DigiLocker sign-in needs an app that can view http and https links, so a browser
        // package is registered first.
        installBrowser();
        DigiLockerActivity docs = documents();
        selectAndWait(docs.spinnerDocument, "Identity Proof");
        selectAndWait(docs.spinnerDesc, "Driving Licence");
        assertEquals(View.VISIBLE, docs.txtGetDigiLocker.getVisibility());

        PortalStandIn.denyNextAuthorization();
        click(docs, R.id.btn_get_digiLocker);
        IntentForResult started = shadowOf(docs).getNextStartedActivityForResult();
        Uri location = signIn(started);
        shadowOf(docs).receiveResult(started.intent, Activity.RESULT_OK,
                AuthorizationException.fromOAuthRedirect(location).toIntent());
        assertEquals("The user denied access to DigiLocker", ShadowToast.getTextOfLatestToast());

        started = signInToDigiLocker(docs);
        // Request code 1 and the AppAuth management activity show the sign-in was started for a
        // result through AppAuth.
        assertEquals(1, started.requestCode);
        assertEquals(AuthorizationManagementActivity.class.getName(), started.intent.getComponent().getClassName());
        // Once signed in, the main button switches to fetching from DigiLocker, and pressing it
        // uploads without any picked file.
        assertEquals(docs.getString(R.string.fetch_from_digilocker), docs.uploadMain.getText().toString());
        click(docs, R.id.btn_upload_main);
        toast("Upload Document Successfully");
        assertEquals("[Electricity Bill, Driving Licence]", shown(docs));

        // signed in already: a DigiLocker description goes straight to fetching, without the link
        selectAndWait(docs.spinnerDesc, "PAN Card");
        assertEquals(View.GONE, docs.txtGetDigiLocker.getVisibility());
        assertEquals(docs.getString(R.string.fetch_from_digilocker), docs.uploadMain.getText().toString());

        // a description that DigiLocker does not issue leaves fetch mode: the picked PDF is uploaded
        selectAndWait(docs.spinnerDesc, "Voter ID Card");
        // Voter ID Card is not fetched from DigiLocker, so the consent text hides and the main
        // button uploads a picked file again.
        assertEquals(View.GONE, docs.consentTxt.getVisibility());
        attach(docs, "passbook.pdf");
        assertEquals("[Electricity Bill, Driving Licence, Voter ID Card]", shown(docs));
        // The third document came from the picked file, so its description text begins with
        // Uploaded file.
        assertTrue(docs.documents.get(2).getOtherDocDesc().startsWith("Uploaded file"));
    }

    @Test
    public void fileChosenAfterFetchModeIsUploaded() throws Exception {
        installBrowser();
        DigiLockerActivity docs = documents();
        selectAndWait(docs.spinnerDocument, "Identity Proof");
        selectAndWait(docs.spinnerDesc, "Driving Licence");
        signInToDigiLocker(docs);

        // the connection drops as a description DigiLocker does not issue is picked, so no reply
        // for it comes; once back, the PDF picked for it is uploaded, not fetched
        network(false);
        // Plain select is used here because no reply is awaited while offline.
        select(docs.spinnerDesc, "Voter ID Card");
        assertEquals("CONNECTION UNAVAILABLE !", ShadowToast.getTextOfLatestToast());
        network(true);
        attach(docs, "passbook.pdf");
        // Driving Licence was never uploaded in this test, so only the new row joins Electricity
        // Bill.
        assertEquals("[Electricity Bill, Voter ID Card]", shown(docs));
    }

    @Test
    public void screenChecksBeforeUpload() throws Exception {
        DigiLockerActivity docs = documents();
        // With no type chosen, the description spinner holds a single entry.
        assertEquals(List.of("No Data Available"), labels(docs.spinnerDesc));
        selectAndWait(docs.spinnerDocument, "Proof of Address");
        click(docs, R.id.btn_upload_main);
        assertEquals("Please Select Document Description", ShadowToast.getTextOfLatestToast());
        selectAndWait(docs.spinnerDesc, "Bank Passbook");
        // big.pdf is 2 × 1024 × 1024 bytes, so it is refused by size and no file name is kept.
        pick(docs, "big.pdf");
        assertEquals("File size should less than 2 mb", ShadowToast.getTextOfLatestToast());
        assertEquals(docs.getString(R.string.no_file), docs.txtfileName.getText().toString());
        // Back from the Download folder returns to the root listing, where only the folder shows;
        // back again from the root closes the picker.
        FilePickActivity picker = openPicker(docs);
        picker.onBackPressed();
        assertEquals(List.of("Download/"), labels(picker.findViewById(R.id.file_list)));
        picker.onBackPressed();
        assertTrue(picker.isFinishing());

        selectAndWait(docs.spinnerDesc, "Aadhaar Card");
        // For Aadhaar Card as proof of address, an alert says to use DigiLocker, the choose-file
        // button is disabled, and the DigiLocker link shows.
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof AlertDialog
                && ("You have chosen to submit Aadhaar Card/E-Aadhaar as Proof of Address. Please upload the same "
                + "from your DigiLocker account to proceed.").equals(message(d))));
        assertFalse(docs.uploadDocs.isEnabled());
        assertEquals(View.VISIBLE, docs.txtGetDigiLocker.getVisibility());
    }

    @Test
    public void portalRefusals() throws Exception {
        DigiLockerActivity docs = documents();
        selectAndWait(docs.spinnerDocument, "Proof of Address");
        selectAndWait(docs.spinnerDesc, "Bank Passbook");
        // letter.pdf has a .pdf name but no PDF header in its content, unlike passbook.pdf. The
        // pick is accepted, and the refusal only comes as a dialog once upload is pressed.
        pick(docs, "letter.pdf");
        click(docs, R.id.btn_upload_main);
        assertEquals("Please select a PDF file to upload", message(dialog()));
        assertEquals(docs.getString(R.string.no_file), docs.txtfileName.getText().toString());
        assertEquals("[Electricity Bill]", shown(docs));

        PortalStandIn.reset(); // the session has ended
        // The next request after reset sends the screen to the existing-user login.
        selectAndWait(docs.spinnerDocument, "Identity Proof");
        next(ExistingUserLogin.class);
    }

    /** Checks the sign-in page the app hands the browser, and does what the browser would. */
    /** "Get from DigiLocker", signed in and allowed: the screen then asks for consent to fetch. */
    static IntentForResult signInToDigiLocker(DigiLockerActivity docs) throws Exception {
        click(docs, R.id.btn_get_digiLocker);
        IntentForResult started = shadowOf(docs).getNextStartedActivityForResult();
        Uri location = signIn(started);
        // The response is built against the request the app started, read back from the intent's
        // JSON extra, and filled from the redirect's query.
        AuthorizationRequest request = AuthorizationRequest.jsonDeserialize(started.intent.getStringExtra("authRequest"));
        shadowOf(docs).receiveResult(started.intent, Activity.RESULT_OK,
                new AuthorizationResponse.Builder(request).fromUri(location).build().toIntent());
        // The consent text shows once the app has processed the response, so the test waits for
        // it.
        waitFor(() -> docs.consentTxt.getVisibility() == View.VISIBLE);
        return started;
    }

    /**
     * Reads the sign-in page AppAuth would open in the browser and checks its base, client id,
     * redirect and PKCE challenge. It then requests the page itself; the Location of the 302 is
     * where the browser would land, carrying a code or an error.
     */
    static Uri signIn(IntentForResult started) throws Exception {
        Uri page = ((Intent) started.intent.getParcelableExtra("authIntent")).getData();
        assertTrue(page.toString().startsWith(app().getString(R.string.digilockerAuthUrl) + "?"));
        assertEquals("YOUR_CLIENT_ID", page.getQueryParameter("client_id"));
        assertEquals("mlt://gov.fenriria.psp/oauth2redirect", page.getQueryParameter("redirect_uri"));
        assertNotNull(page.getQueryParameter("code_challenge"));
        HttpURLConnection c = (HttpURLConnection) new URL(page.toString()).openConnection();
        // The redirect itself is the result wanted, so it is not followed.
        c.setInstanceFollowRedirects(false);
        assertEquals(302, c.getResponseCode());
        return Uri.parse(c.getHeaderField("Location"));
    }

    /**
     * Registers a signed package whose activity handles VIEW of BROWSABLE http and https links, so
     * a browser can be found when sign-in starts.
     */
    static void installBrowser() {
        ShadowPackageManager pm = shadowOf(app().getPackageManager());
        PackageInfo browser = new PackageInfo();
        browser.packageName = "org.example.browser";
        browser.signatures = new Signature[] {new Signature("0102")};
        pm.installPackage(browser);
        ComponentName main = new ComponentName(browser.packageName, "org.example.browser.Main");
        pm.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme("http");
        filter.addDataScheme("https");
        pm.addIntentFilterForActivity(main, filter);
    }

    /** Logs in, opens the worklist, the row's menu and its item "Upload Supporting Documents". */
    static DigiLockerActivity documents() {
        choose(menu(worklist(), "24-1000000103"), "Upload Supporting Documents");
        DigiLockerActivity docs = next(DigiLockerActivity.class);
        // Ready once the document types are set and the latest dialog has closed.
        waitFor(() -> docs.docType != null && !ShadowDialog.getLatestDialog().isShowing());
        return docs;
    }

    /** Picks a file and uploads it. */
    static void attach(DigiLockerActivity docs, String name) throws Exception {
        pick(docs, name);
        assertEquals(name, docs.txtfileName.getText().toString());
        // an earlier upload's toast must not stand for this one
        ShadowToast.reset();
        click(docs, R.id.btn_upload_main);
        toast("Upload Document Successfully");
    }

    /**
     * Set by each openPicker call to the picker request it started, and read by pick to return the
     * picker's result. It holds only the most recent opening.
     */
    static IntentForResult pickerStarted;

    /** "Choose file": the picker starts at the storage root; opens its Download folder of files. */
    static FilePickActivity openPicker(DigiLockerActivity docs) throws Exception {
        // The files are rewritten on every opening. big.pdf is exactly 2 × 1024 × 1024 bytes of
        // zeros, to meet the size check.
        File folder = new File(Environment.getExternalStorageDirectory(), "Download");
        folder.mkdirs();
        Files.write(new File(folder, "passbook.pdf").toPath(), "%PDF-1.4 passbook".getBytes());
        Files.write(new File(folder, "letter.pdf").toPath(), "a letter".getBytes());
        Files.write(new File(folder, "big.pdf").toPath(), new byte[2 * 1024 * 1024]);
        Files.write(new File(folder, "notes.txt").toPath(), "notes".getBytes());
        Files.write(new File(folder, "photo.jpg").toPath(), "jpg".getBytes());
        click(docs, R.id.btn_upload_docs);
        pickerStarted = shadowOf(docs).getNextStartedActivityForResult();
        // The picker is built from the intent the screen started, because Robolectric records
        // started activities without launching them.
        FilePickActivity picker = Robolectric.buildActivity(FilePickActivity.class, pickerStarted.intent).setup().get();
        // The picker opens at the storage root, so Download/ is entered first.
        tapFile(picker, "Download/");
        return picker;
    }

    /** Picks the named file of the Download folder and hands the picker's result back; returns what it listed. */
    static List<String> pick(DigiLockerActivity docs, String name) throws Exception {
        FilePickActivity picker = openPicker(docs);
        List<String> listed = labels(picker.findViewById(R.id.file_list));
        tapFile(picker, name);
        // The result code and intent the picker set are passed back to the screen as its activity
        // result.
        shadowOf(docs).receiveResult(pickerStarted.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        return listed;
    }

    /** Taps the picker's entry with this name. */
    static void tapFile(FilePickActivity picker, String name) {
        ListView files = picker.findViewById(R.id.file_list);
        for (int i = 0; i < files.getCount(); i++) {
            // Labels must match whole; if none matches, nothing is tapped.
            if (files.getItemAtPosition(i).equals(name)) {
                // The position doubles as the id, and no view is passed, so only the list's item
                // click handling runs.
                files.performItemClick(null, i, i);
                return;
            }
        }
    }

    /** Selects the label once the spinner holds it, and waits for the request the choice sends. */
    static void selectAndWait(Spinner spinner, String label) {
        // The dialog shown before the choice is kept so the wait can tell a new one apart. The
        // wait ends once a different dialog has appeared and been dismissed.
        Dialog before = ShadowDialog.getLatestDialog();
        select(spinner, label);
        waitFor(() -> ShadowDialog.getLatestDialog() != before && !ShadowDialog.getLatestDialog().isShowing());
    }

    /** The descriptions of the rows the document list shows. */
    static String shown(DigiLockerActivity docs) {
        // Rows are read from the laid-out children of the recycler view, so only bound rows count.
        layout(docs.recyclerView, 8000);
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < docs.recyclerView.getChildCount(); i++) {
            View row = docs.recyclerView.getChildAt(i);
            // Example: two rows give [Electricity Bill, Bank Passbook], with no separator before
            // the first.
            s.append(s.length() == 0 ? "" : ", ").append(((TextView) row.findViewById(R.id.doc_desc_val)).getText());
        }
        return "[" + s + "]";
    }
}

