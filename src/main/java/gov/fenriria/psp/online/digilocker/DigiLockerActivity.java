/*
 * Shows the documents already attached to an application and lets the applicant add or remove one,
 * either by picking a local PDF or by having the server fetch it from DigiLocker. onCreate parses
 * the JSON passed in the launching intent into resultData, which fills both the attached-documents
 * list and the document-type spinner. Every network call goes through ServerTask: the third params
 * element picks the request, doInBackground tags the reply with a "type" key, and onPostExecute
 * branches on that tag to update views and shared fields such as csrfToken, docTypes and
 * fetchedFromDigiLocker. Picking a type loads its descriptions, and picking a description asks the
 * server whether DigiLocker applies. The DigiLocker path runs authorization, then token exchange,
 * then hands the token to the server, before the upload button sends the final request.
 */
package gov.fenriria.psp.online.digilocker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import gov.fenriria.psp.R;
import gov.fenriria.psp.online.login.ExistingUserLogin;
import gov.fenriria.psp.online.secure.ApplicantHomeActivity;
import gov.fenriria.psp.online.utility.filepicker.FilePickActivity;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.AlertHelper;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationService;
import unnamed.BaseActivity2;
import unnamed.DocumentItem;
import org.apache.http.entity.mime.content.FileBody;
import unnamed.FileUtils;
import unnamed.JsonArray;
import unnamed.JsonParseException;
import unnamed.JsonParser;
import org.apache.http.entity.mime.MultipartEntity;
import unnamed.NetworkUtils;
import unnamed.ProgressDialogManager;
import unnamed.ResponseMap;
import unnamed.SelectedFile;
import net.openid.appauth.AuthorizationServiceConfiguration;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.commons.lang3.StringUtils;

/**
 * Registers as the adapter's DeleteListener, so the delete control on a row calls onItemDelete
 * with that row's position.
 */
public class DigiLockerActivity extends BaseActivity2 implements DocumentListAdapter.DeleteListener {
    /**
     * Set once in onCreate from the intent's JSON and read by populateDocuments and
     * populateDocTypeSpinner; it stays null if parsing throws.
     */
    public ResponseMap resultData = null;
    public DocumentListAdapter adapter;
    public RecyclerView recyclerView;
    /**
     * The same list instance is handed to the adapter, so populateDocuments changes its contents
     * in place instead of assigning a new list.
     */
    public ArrayList<DocumentItem> documents = new ArrayList<>();
    /**
     * Description entries for the chosen type, in the order spinnerDesc shows them after its
     * leading placeholder row, so spinner position pos maps to index pos - 1 here.
     */
    public ArrayList<DocumentItem> docTypes = new ArrayList<>();
    /**
     * Labels backing spinnerDesc, rebuilt on each type reply; index 0 is either "---Select---" or
     * the single "No Data Available" row.
     */
    public ArrayList<String> docDescriptions = new ArrayList<String>();
    /**
     * clientId and redirectUri go into both the authorization request and the token exchange, and
     * the token endpoint expects the same redirect URI in both. csrfToken is refreshed from most
     * server replies and sent with each upload.
     */
    public String appRefNo, csrfToken, clientId = "YOUR_CLIENT_ID", clientSecret = "YOUR_CLIENT_SECRET", redirectUri = "mlt://gov.fenriria.psp/oauth2redirect";
    public Spinner spinnerDocument, spinnerDesc;
    public TextView txtGetDigiLocker, txtOr, txtfileName, consentTxt;
    public Button uploadMain, uploadDocs;
    /**
     * codeVerifier is copied from the completed authorization request and sent in the token
     * exchange. docType and docDescription hold the labels currently chosen in the two spinners.
     */
    public String codeVerifier = null, docType, docDescription;
    public AuthorizationRequest mAuthRequest;
    public String authCode, authState;
    /**
     * The file from the picker; the upload attaches it only when fileSelected is true.
     */
    public File selectedFile = null;
    /**
     * Id of the chosen description, looked up from docTypes; uploads send it as attachmentDesc and
     * the DigiLocker check sends it as doc_id_pk.
     */
    public Long doctumentTypeId;
    /**
     * Passed to the picker, while onActivityResult further accepts only names containing "pdf".
     */
    public static final String[] ALLOWED_SUFFIXES = {"pdf", "xlsx", "xls", "txt"};
    /**
     * fileSelected chooses the multipart upload with a file over the plain form upload.
     * fetchedFromDigiLocker marks the mode in which the server fetches the document itself, and it
     * stops a picked file from setting fileSelected.
     */
    public boolean fileSelected = false, fetchedFromDigiLocker = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_digi_locker);

        findViewById(R.id.backButton).setOnClickListener(this::onBackButtonClick);

        //Spinner Object
        spinnerDocument = findViewById(R.id.spinner_docs);
        spinnerDesc = findViewById(R.id.spinner_docs_desc);

        //RecyclerView and TextView Objects
        recyclerView = findViewById(R.id.recycler_documentList);
        txtGetDigiLocker = findViewById(R.id.btn_get_digiLocker);
        txtOr = findViewById(R.id.txt_or);
        txtfileName = findViewById(R.id.txt_noFileChoose);
        consentTxt = findViewById(R.id.txt_consent);

        uploadMain = findViewById(R.id.btn_upload_main);
        uploadDocs = findViewById(R.id.btn_upload_docs);

        try {
            // The JSON arrives as a string extra; a JsonParseException is only logged, leaving
            // resultData null and appRefNo unset.
            resultData = (ResponseMap) new JsonParser().parse(getIntent().getStringExtra("RESULT_DATA"));
            appRefNo = getIntent().getStringExtra("arn_no");
        } catch (JsonParseException e) {
            e.printStackTrace();
        }

        // The adapter must exist before populateDocuments, because that method calls
        // notifyDataSetChanged on it.
        setupDocumentList();
        populateDocuments(resultData, "onCreate");
        populateDocTypeSpinner();
        setupListeners();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Plays the right-side slide animation after the default back handling finishes the
        // screen.
        overridePendingTransition(R.anim.enter_right, R.anim.leave_right);
    }

    public final void setupDocumentList() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(layoutManager);
        adapter = new DocumentListAdapter(DigiLockerActivity.this, documents);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Builds one DocumentItem per entry of the "docToDisplay" array. With three entries the list
     * is replaced by three items and shown; with an absent or empty array the view is hidden, but
     * documents keeps its previous contents.
     */
    public final void populateDocuments(ResponseMap resultData, String type) {
        List<DocumentItem> documentData = new ArrayList<>();
        JsonArray array = (JsonArray) resultData.get("docToDisplay");

        if (array != null && array.size() != 0) {
            for (int i = 0; i < array.size(); i++) {
                ResponseMap documentMap = (ResponseMap) array.get(i);
                DocumentItem document = new DocumentItem();
                document.setDocumentType((String) documentMap.get("DOCUMENT_TYPE"));
                document.setShortDesc((String) documentMap.get("DOC_SHORT_DESC"));
                document.setDocumentDesc((String) documentMap.get("DOCUMENT_DESC"));
                document.setOtherDocDesc((String) documentMap.get("OTHER_DOC_DESC"));
                documentData.add(document);
            }

            // Clearing and refilling the shared list, rather than replacing it, keeps the adapter
            // pointing at the data it renders.
            this.documents.clear();
            this.documents.addAll(documentData);
            adapter.notifyDataSetChanged();
            recyclerView.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.GONE);
        }
    }

    /**
     * Each key of the "DocumentTypeMst" map becomes an entry whose label and value are both that
     * key, after a leading "---Select---" placeholder; the order follows the map's key iteration.
     */
    public final void populateDocTypeSpinner() {
        Map<String, Object> map = (Map) resultData.get("DocumentTypeMst");
        List<SpinnerItem> spinnerItems = new ArrayList<>();
        spinnerItems.add(new SpinnerItem("---Select---", "Select Type"));
        for (String key : map.keySet()) {
            spinnerItems.add(new SpinnerItem(key, key));
        }

        // Looks up the same view already held in spinnerDocument.
        populateSpinner(findViewById(R.id.spinner_docs), spinnerItems);
    }

    public final void setupListeners() {
        spinnerDocument.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapter, View arg1, int pos, long arg3) {
                // getItemAtPosition returns a SpinnerItem, whose toString is its label, so docType
                // holds the key text or "---Select---".
                docType = adapter.getItemAtPosition(pos).toString();

                try {
                    if (!NetworkUtils.isNetworkAvailable(DigiLockerActivity.this.getSystemService(Context.CONNECTIVITY_SERVICE))) {
                        AlertHelper.showMessage("CONNECTION UNAVAILABLE !", DigiLockerActivity.this);
                    } else {
                        AsyncTask serverTask = new ServerTask();
                        // The progress dialog is opened before execute and closed at the start of
                        // onPostExecute.
                        ProgressDialogManager.getInstance().show(DigiLockerActivity.this, "Please wait....", serverTask);
                        // Index 0 is the URL, index 2 picks the branch in doInBackground, and
                        // index 3 is sent as attachmentType. The placeholder row is sent just like
                        // a real type.
                        serverTask.execute(new String[]{AlertHelper.baseUrl + getString(R.string.getDescDocument), "", "spinnerDocType", docType});
                    }
                } catch (Exception ex) {
                    AlertHelper.showMessage("Error Occurred. Please Try Again....", DigiLockerActivity.this);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        spinnerDesc.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapter, View arg1, int pos, long arg3) {
                uploadMain.setText(getString(R.string.upload));
                // Picking a description always drops any file chosen before, so a file never
                // carries over to a different description, and leaves DigiLocker fetch mode until
                // the reply for this description sets it again.
                selectedFile = null;
                fetchedFromDigiLocker = false;
                txtfileName.setText(getString(R.string.no_file));
                // The label of the chosen row, which the upload button later checks against the
                // placeholder texts.
                docDescription = adapter.getItemAtPosition(pos).toString();

                // Only a real description row goes on. The placeholder or no-data row hides the
                // DigiLocker controls instead, and fetch mode was already cleared above.
                if (!docDescription.equalsIgnoreCase("No Data Available") && !docDescription.equalsIgnoreCase("---Select---")) {
                    // Subtracts one for the placeholder at index 0. For example, position 2 reads
                    // docTypes[1]; the no-data row never gets here, so an empty docTypes is not
                    // indexed.
                    doctumentTypeId = docTypes.get(pos - 1).getDocumentTypeId();
                    // These document types may only be taken from DigiLocker, so manual upload is disabled
                    if (doctumentTypeId == 107 || doctumentTypeId == 721 || doctumentTypeId == 114 || doctumentTypeId == 106) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(DigiLockerActivity.this);
                        builder.setMessage("You have chosen to submit Aadhaar Card/E-Aadhaar as " + docType + ". Please upload the same from your DigiLocker account to proceed.")
                                .setIcon(R.drawable.error)
                                .setPositiveButton(
                                        "OK", (dialog, which) -> dialog.dismiss());
                        builder.show();
                        // Disables the picker button only; choosing any other description
                        // re-enables it in the else branch.
                        uploadDocs.setEnabled(false);
                    } else {
                        uploadDocs.setEnabled(true);
                    }

                    try {
                        if (!NetworkUtils.isNetworkAvailable(DigiLockerActivity.this.getSystemService(Context.CONNECTIVITY_SERVICE))) {
                            AlertHelper.showMessage("CONNECTION UNAVAILABLE !", DigiLockerActivity.this);
                        } else {
                            AsyncTask serverTask = new ServerTask();
                            ProgressDialogManager.getInstance().show(DigiLockerActivity.this, "Please wait....", serverTask);
                            // Sends the description id as doc_id_pk, and the comma-separated reply
                            // is handled in the spinnerDesc branch of onPostExecute.
                            serverTask.execute(new String[]{AlertHelper.baseUrl + getString(R.string.digilockerVisible), "", "spinnerDesc", String.valueOf(doctumentTypeId)});
                        }
                    } catch (Exception ex) {
                        AlertHelper.showMessage("Error Occurred. Please Try Again....", DigiLockerActivity.this);
                    }
                } else {
                    txtGetDigiLocker.setVisibility(View.GONE);
                    txtOr.setVisibility(View.GONE);
                    consentTxt.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        // Method references keep each click action in its own named handler below.
        txtGetDigiLocker.setOnClickListener(this::onDigiLockerButtonClick);
        uploadDocs.setOnClickListener(this::onUploadDocsButtonClick);
        uploadMain.setOnClickListener(this::onUploadButtonClick);
    }

    private void onBackButtonClick(View view) {
        onBackPressed();
    }

    private void onDigiLockerButtonClick(View view) {
        startDigiLockerAuth();
    }

    /**
     * Any exception while launching the picker is shown as a long toast instead of an alert.
     */
    private void onUploadDocsButtonClick(View view) {
        try {
            openFilePicker();
        } catch (Exception e) {
            Toast.makeText(DigiLockerActivity.this, "An Error has Occured!! Please try again.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Checks run in order: type placeholder first, then the no-data row, then the description
     * placeholder. All three compare spinner labels case-insensitively.
     */
    private void onUploadButtonClick(View view) {
        if (docType.equalsIgnoreCase("---Select---")) {
            AlertHelper.showMessage("Please Select Document Type", this);
        } else if (docDescription.equalsIgnoreCase("No Data Available")) {
            AlertHelper.showMessage("No Document Description Found", this);
        } else if (docDescription.equalsIgnoreCase("---Select---")) {
            AlertHelper.showMessage("Please Select Document Description", this);
        } else {
            try {
                if (!NetworkUtils.isNetworkAvailable(DigiLockerActivity.this.getSystemService(Context.CONNECTIVITY_SERVICE))) {
                    AlertHelper.showMessage("CONNECTION UNAVAILABLE !", DigiLockerActivity.this);
                } else {
                    AsyncTask serverTask = new ServerTask();
                    ProgressDialogManager.getInstance().show(DigiLockerActivity.this, "Uploading....", serverTask);
                    // Only three params are passed, because the upload branch reads appRefNo,
                    // doctumentTypeId, docType, csrfToken and the file from the activity fields.
                    serverTask.execute(new String[]{AlertHelper.baseUrl + getString(R.string.uploadMainService), "", "uploadDocument"});
                }
            } catch (Exception ex) {
                AlertHelper.showMessage("Error Occurred. Please Try Again....", DigiLockerActivity.this);
            }
        }
    }

    /**
     * objects[0] is the boxed row position from the adapter. Type, description and other text are
     * read from that row before the request starts.
     */
    @Override
    public void onItemDelete(Object... objects) {
        int pos = (int) objects[0];
        String type = documents.get(pos).getDocumentType();
        String description = documents.get(pos).getDocumentDesc();
        String other = documents.get(pos).getOtherDocDesc();

        try {
            if (!NetworkUtils.isNetworkAvailable(DigiLockerActivity.this.getSystemService(Context.CONNECTIVITY_SERVICE))) {
                AlertHelper.showMessage("CONNECTION UNAVAILABLE !", DigiLockerActivity.this);
            } else {
                AsyncTask serverTask = new ServerTask();
                ProgressDialogManager.getInstance().show(DigiLockerActivity.this, "Deleting Document....", serverTask);
                // Indices 3 to 5 become docType, docDescription and other in the delete form, and
                // the reply carries the refreshed list.
                serverTask.execute(new String[]{AlertHelper.baseUrl + getString(R.string.documentDelete), "", "deleteDocs", type, description, other});
            }
        } catch (Exception ex) {
            AlertHelper.showMessage("Error Occurred. Please Try Again....", DigiLockerActivity.this);
        }
    }

    /**
     * Builds an AppAuth configuration from the two endpoint resources and a request for response
     * type "code". The AppAuth builder adds a PKCE code verifier and a state value by default.
     */
    public void startDigiLockerAuth() {
        AuthorizationServiceConfiguration serviceConfiguration = new AuthorizationServiceConfiguration(
                Uri.parse(getString(R.string.digilockerAuthUrl)), // authorization endpoint
                Uri.parse(getString(R.string.digilockerTokenUrl))); // token endpoint
        new net.openid.appauth.AuthState(serviceConfiguration);

        mAuthRequest = new AuthorizationRequest.Builder(
                serviceConfiguration, // the authorization service configuration
                clientId, // the client ID, typically pre-registered and static
                "code", // the response_type value: we want an authorization code
                Uri.parse(redirectUri)) // the redirect URI to which the auth response is sent
                .build();

        // Authorization being performed...
        AuthorizationService authService = new AuthorizationService(this);
        Intent authIntent = authService.getAuthorizationRequestIntent(mAuthRequest);
        // Request code 1 routes the browser result to the authorization branch of
        // onActivityResult.
        startActivityForResult(authIntent, 1);
    }

    /**
     * ArrayAdapter shows an item through toString, so the label is both what the user sees and
     * what the type listener reads back.
     */
    public static class SpinnerItem {
        public String label;
        public Object value;

        public SpinnerItem(String label, Object value) {
            this.label = label;
            this.value = value;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    /**
     * Uses separate layouts for the closed spinner row and the drop-down rows.
     */
    public final void populateSpinner(Spinner spinner, List<SpinnerItem> items) {
        ArrayAdapter<SpinnerItem> spinnerItemArrayAdapter = new ArrayAdapter<SpinnerItem>(getApplicationContext(), R.layout.spinner_item, items);
        spinnerItemArrayAdapter.setDropDownViewResource(R.layout.spinner_list_item);
        spinner.setAdapter(spinnerItemArrayAdapter);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Code 1 is the DigiLocker authorization and code 2 is the file picker; any other request
        // code falls through to a generic error alert.
        if (requestCode == 1) {
            // AppAuth puts either a response or an exception into the returned intent, so exactly
            // one of the two is expected to be non-null.
            AuthorizationResponse resp = AuthorizationResponse.fromIntent(data);
            net.openid.appauth.AuthorizationException ex = net.openid.appauth.AuthorizationException.fromIntent(data);

            if (resp != null) {
                //Auth Success
                authCode = resp.authorizationCode;
                authState = resp.state;
                // The verifier must come from the same request that produced this code, because
                // the token endpoint checks it against the challenge sent earlier.
                codeVerifier = resp.request.codeVerifier;

                try {
                    if (!NetworkUtils.isNetworkAvailable(DigiLockerActivity.this.getSystemService(Context.CONNECTIVITY_SERVICE))) {
                        AlertHelper.showMessage("CONNECTION UNAVAILABLE !", DigiLockerActivity.this);
                    } else {
                        AsyncTask by_task = new ServerTask();
                        // Posts to the full token URL rather than baseUrl and opens no progress
                        // dialog; the reply arrives in the tokenValue branch.
                        by_task.execute(new String[]{getString(R.string.digilockerTokenUrl), "", "tokenValue"});
                    }
                } catch (Exception ex2) {
                    AlertHelper.showMessage("Error Occurred. Please Try Again....", DigiLockerActivity.this);
                }

            } else {
                //Auth Failure
                AlertHelper.showMessage(ex.errorDescription, DigiLockerActivity.this);
            }
        } else if (requestCode == 2) {
            // A cancelled picker leaves the chosen file, label and flags unchanged.
            if (resultCode == RESULT_OK) {
                if (data != null && data.hasExtra("selectedFile")) {
                    SelectedFile mediaFile = (SelectedFile) data.getParcelableExtra("selectedFile");
                    if (mediaFile != null) {
                        selectedFile = new File(mediaFile.getPath());
                        String file_name = FileUtils.getFileName(mediaFile.getPath());
                        // Size in MiB from the byte count. For example, 1,572,864 bytes gives 1.5
                        // and is accepted, while an empty file or one of 2 MiB or more is
                        // rejected.
                        double file_size = (double) (selectedFile.length()) / 1024 / 1024;

                        // The check looks for "pdf" anywhere in the file name, not only as its
                        // suffix.
                        if (!file_name.contains("pdf")) {
                            AlertHelper.showMessage("Please select pdf file to upload...", DigiLockerActivity.this);
                        } else if (file_size < 2 && file_size > 0) {
                            txtfileName.setText(file_name);
                            // In DigiLocker fetch mode, which the reply for the chosen description
                            // sets, a locally picked file only updates the label. fileSelected is
                            // not set, so the upload goes out as a fetch.
                            if (!fetchedFromDigiLocker) {
                                fileSelected = true;
                                uploadMain.setText(getString(R.string.upload));
                            }
                        } else {
                            FileUtils.showToast(DigiLockerActivity.this, "File size should less than 2 mb");
                        }
                    }
                }
            }
        } else {
            AlertHelper.showMessage("ERROR ! Please Try Again....", DigiLockerActivity.this);
        }
    }

    /**
     * Passes the allowed suffixes to the picker and uses request code 2, which routes its result
     * to the picker branch of onActivityResult.
     */
    public final void openFilePicker() {
        Intent intent = new Intent(this, FilePickActivity.class);
        intent.putExtra("Suffix", ALLOWED_SUFFIXES);
        startActivityForResult(intent, 2);
    }

    /**
     * params[0] is the URL, params[2] names the request, and any further elements carry its
     * arguments. Each branch swallows network exceptions, so a failed call still returns a map
     * tagged with "type" for onPostExecute to route.
     */
    public class ServerTask extends AsyncTask<String, String, String> {
        @Override
        public String doInBackground(String... params) {
            ResponseMap result = new ResponseMap();
            // Asks for the descriptions of the type in params[3]; showDocSelected is always sent
            // as "1".
            if (params[2].equalsIgnoreCase("spinnerDocType")) {
                HashMap<String, String> data = new HashMap<>();

                data.put("attachmentType", params[3]);
                data.put("showDocSelected", "1");

                try {
                    result = NetworkUtils.postFormForResult(params[0], data);
                } catch (Exception exception) {
                }
                result.put("type", "spinnerDocType");
            } else if (params[2].equalsIgnoreCase("spinnerDesc")) {
                HashMap<String, String> data = new HashMap<>();

                data.put("doc_id_pk", params[3]);
                // Uses postForm for a raw string reply, stored under resultString; it stays null
                // if the call throws.
                String resultString = null;

                try {
                    resultString = NetworkUtils.postForm(params[0], data);
                } catch (Exception exception) {
                }

                result.put("type", "spinnerDesc");
                result.put("resultString", resultString);
            } else if (params[2].equalsIgnoreCase("deleteDocs")) {
                HashMap<String, String> data = new HashMap<>();

                data.put("appRefNo", appRefNo);
                data.put("docType", params[3]);
                data.put("docDescription", params[4]);
                data.put("other", params[5]);

                try {
                    result = NetworkUtils.postFormForResult(params[0], data);
                } catch (Exception exception) {
                }
                result.put("type", "deleteDocs");
            } else if (params[2].equalsIgnoreCase("tokenValue")) {
                // Standard OAuth authorization-code grant fields; code_verifier completes PKCE for
                // the code obtained in onActivityResult.
                HashMap<String, String> data = new HashMap<>();

                data.put("code", authCode);
                data.put("grant_type", "authorization_code");
                data.put("client_id", clientId);
                data.put("client_secret", clientSecret);
                data.put("redirect_uri", redirectUri);
                data.put("code_verifier", codeVerifier);

                try {
                    result = NetworkUtils.postFormForResult(params[0], data);
                } catch (Exception exception) {
                }
                result.put("type", "tokenValue");
            } else if (params[2].equalsIgnoreCase("sendTokenToServer")) {
                HashMap<String, String> data = new HashMap<>();

                // params[3] holds the access token, already passed through AlertHelper.encode in
                // onPostExecute.
                data.put("token", params[3]);

                try {
                    result = NetworkUtils.postFormForResult(params[0], data);
                } catch (Exception exception) {
                }
                result.put("type", "sendTokenToServer");
            } else if (params[2].equalsIgnoreCase("uploadDocument")) {
                // With a locally picked file, a multipart body carries the four fields plus the
                // file. Otherwise the same four fields go as a plain form, which is the request
                // sent in DigiLocker fetch mode.
                if (fileSelected) {
                    MultipartEntity requestBody = new MultipartEntity();

                    try {
                        requestBody.addPart("appRefNo", new StringBody(appRefNo));
                        requestBody.addPart("attachmentDesc", new StringBody(String.valueOf(doctumentTypeId)));
                        requestBody.addPart("attachmentType", new StringBody(docType));
                        requestBody.addPart("csrfToken", new StringBody(csrfToken));

                        // The file part is added only when a file is held, so a multipart body can
                        // go out with the text fields alone.
                        if (selectedFile != null) {
                            requestBody.addPart("upload", new FileBody(selectedFile));
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    try {
                        result = NetworkUtils.postBody(params[0], requestBody);
                    } catch (Exception exception) {
                    }
                } else {
                    HashMap<String, String> data = new HashMap<>();

                    data.put("appRefNo", appRefNo);
                    data.put("attachmentDesc", String.valueOf(doctumentTypeId));
                    data.put("attachmentType", docType);
                    data.put("csrfToken", csrfToken);

                    try {
                        result = NetworkUtils.postFormForResult(params[0], data);
                    } catch (Exception exception) {
                    }
                }

                // Tagged after either branch so onPostExecute handles both upload forms alike.
                result.put("type", "uploadDocument");
            }
            // The map goes back to the UI thread as a JSON string and is parsed again in
            // onPostExecute.
            return result.toJsonString();
        }

        @Override
        public void onPostExecute(String result) {
            // Dismissed first, so every exit below, including the catch, leaves no dialog open.
            ProgressDialogManager.getInstance().dismiss();

            // A null result does nothing beyond closing the dialog.
            if (result != null) {
                try {
                    ResponseMap responseData = (ResponseMap) new JsonParser().parse(result);
                    String resultString = (String) responseData.get("resultString");
                    String errorString = (String) responseData.get("errorString");

                    //GENRAL ERROR RETURN TYPE
                    if (StringUtils.isNotEmpty(NetworkUtils.errorMessage)) {
                        // An errorString of "invalidAccess" sends the user to the login screen
                        // instead of showing the error.
                        if ("invalidAccess".equals(errorString)) {
                            Intent i = new Intent(DigiLockerActivity.this, ExistingUserLogin.class);
                            startActivity(i);
                        } else {
                            // Keeps the fresh CSRF token for the next request and drops the chosen
                            // file, so a retry starts from a clean choice.
                            csrfToken = (String) responseData.get("csrfToken");

                            AlertDialog.Builder builder = new AlertDialog.Builder(DigiLockerActivity.this);
                            builder.setMessage(NetworkUtils.errorMessage)
                                    .setTitle("Error")
                                    .setIcon(R.drawable.error)
                                    .setPositiveButton(
                                            "Cancel", (dialog, which) -> dialog.dismiss());
                            builder.show();

                            selectedFile = null;
                            txtfileName.setText(getString(R.string.no_file));
                            uploadMain.setText(getString(R.string.upload));
                        }
                    } else if (StringUtils.isNotEmpty(errorString)) {
                        // Same reset as above, for an error reported inside the reply itself.
                        csrfToken = (String) responseData.get("csrfToken");
                        selectedFile = null;
                        txtfileName.setText(getString(R.string.no_file));
                        uploadMain.setText(getString(R.string.upload));

                        AlertDialog.Builder builder = new AlertDialog.Builder(DigiLockerActivity.this);
                        builder.setMessage(errorString) //set message
                                .setTitle("Error") //set title
                                .setIcon(R.drawable.error) //set icon
                                .setPositiveButton(
                                        "Cancel", (dialog, which) -> dialog.dismiss());
                        builder.show();
                    } else {
                        // The tag written by doInBackground decides which request this reply
                        // belongs to.
                        String type = (String) responseData.get("type");

                        if (type.equalsIgnoreCase("sendTokenToServer")) {
                            // A "pass" reply puts the screen into fetch mode: the upload button
                            // reads as fetch, the consent text shows, and the authorize link is
                            // hidden.
                            if (resultString.equalsIgnoreCase("pass")) {
                                uploadMain.setText(getString(R.string.fetch_from_digilocker));
                                txtGetDigiLocker.setVisibility(View.GONE);
                                txtOr.setVisibility(View.GONE);
                                consentTxt.setVisibility(View.VISIBLE);
                                fetchedFromDigiLocker = true;
                            }
                        } else if (type.equalsIgnoreCase("tokenValue")) {
                            // Reads access_token from the token endpoint's reply, encodes it, and
                            // forwards it to the app server in a new sendTokenToServer request,
                            // continuing the chain.
                            String or_tokenValue = (String) responseData.get("access_token");

                            try {
                                if (!NetworkUtils.isNetworkAvailable(DigiLockerActivity.this.getSystemService(Context.CONNECTIVITY_SERVICE))) {
                                    AlertHelper.showMessage("CONNECTION UNAVAILABLE !", DigiLockerActivity.this);
                                } else {
                                    String tokenValue = AlertHelper.encode(or_tokenValue);

                                    AsyncTask serverTask = new ServerTask();
                                    ProgressDialogManager.getInstance().show(DigiLockerActivity.this, "Processing...", serverTask);
                                    serverTask.execute(new String[]{AlertHelper.baseUrl + getString(R.string.digilockerToken), "", "sendTokenToServer", tokenValue});
                                }
                            } catch (Exception ex2) {
                                AlertHelper.showMessage("Error Occurred. Please Try Again....", DigiLockerActivity.this);
                            }
                        } else if (type.equalsIgnoreCase("spinnerDocType")) {
                            List<DocumentItem> documentData = new ArrayList<>();
                            // Each type reply carries a new CSRF token, which replaces the one
                            // stored earlier.
                            csrfToken = (String) responseData.get("csrfToken");
                            JsonArray array = (JsonArray) responseData.get("docDescription");
                            // Cleared before either branch, so a type with no descriptions leaves
                            // docTypes empty. The single no-data row never reaches the pos - 1
                            // lookup.
                            docTypes.clear();
                            if (array == null || array.size() == 0) {
                                docDescriptions.clear();
                                docDescriptions.add("No Data Available");
                                ArrayAdapter adapter = new ArrayAdapter(
                                        getApplicationContext(), R.layout.spinner_item, docDescriptions);
                                adapter.setDropDownViewResource(R.layout.spinner_list_item);
                                spinnerDesc.setAdapter(adapter);
                            } else {
                                // Each entry supplies an id and a short label. With two entries
                                // the spinner shows "---Select---" followed by both labels, and
                                // position 2 maps to docTypes[1].
                                for (int i = 0; i < array.size(); i++) {
                                    ResponseMap documentMap = (ResponseMap) array.get(i);
                                    DocumentItem document = new DocumentItem();
                                    document.setDocumentTypeId((Long) documentMap.get("DOCUMENT_TYPE_ID_PK"));
                                    document.setShortDesc((String) documentMap.get("DOC_SHORT_DESC"));
                                    documentData.add(document);
                                }
                                docTypes.addAll(documentData);
                                System.out.println("Document Data " + documentData.toString());

                                docDescriptions.clear();
                                docDescriptions.add("---Select---");
                                for (DocumentItem item : docTypes) {
                                    docDescriptions.add(item.getShortDesc());
                                }

                                // Creating adapter for spinner
                                ArrayAdapter dataAdapter = new ArrayAdapter(getApplicationContext(), R.layout.spinner_item, docDescriptions);
                                // Drop down layout style
                                dataAdapter.setDropDownViewResource(R.layout.spinner_list_item);
                                // attaching data adapter to spinner
                                spinnerDesc.setAdapter(dataAdapter);
                            }
                        } else if (type.equalsIgnoreCase("spinnerDesc")) {
                            // The reply is split on commas. A first field of "Y" means DigiLocker
                            // applies; then a third field of "Y" shows the authorize link and
                            // "or", while any other value goes straight into fetch mode. For
                            // example, "Y,x,N" sets fetch mode, and an "N" first field hides
                            // everything.
                            String[] doc_result = resultString.split(",");
                            if (doc_result[0].equalsIgnoreCase("Y")) {
                                if (doc_result[2].equalsIgnoreCase("Y")) {
                                    txtGetDigiLocker.setVisibility(View.VISIBLE);
                                    txtOr.setVisibility(View.VISIBLE);
                                } else {
                                    // In this mode the server fetches the document itself, so the
                                    // upload button reads as fetch and the consent text is shown.
                                    uploadMain.setText(getString(R.string.fetch_from_digilocker));
                                    consentTxt.setVisibility(View.VISIBLE);
                                    fetchedFromDigiLocker = true;
                                }
                            } else {
                                txtGetDigiLocker.setVisibility(View.GONE);
                                txtOr.setVisibility(View.GONE);
                                consentTxt.setVisibility(View.GONE);
                                fetchedFromDigiLocker = false;
                            }
                        } else if (type.equalsIgnoreCase("deleteDocs")) {
                            // The delete reply includes the refreshed "docToDisplay" array, which
                            // rebuilds the list.
                            AlertHelper.showMessage("Delete Document Successfully", DigiLockerActivity.this);
                            populateDocuments(responseData, "deleteDocs");
                        } else if (type.equalsIgnoreCase("uploadDocument")) {
                            // On "pass" the list is rebuilt from the reply, the new CSRF token is
                            // stored, and the file choice is cleared. Any other result shows
                            // errorString, which is empty on this path.
                            if (resultString.equalsIgnoreCase("pass")) {
                                AlertHelper.showMessage("Upload Document Successfully", DigiLockerActivity.this);
                                populateDocuments(responseData, "uploadDocument");
                                csrfToken = (String) responseData.get("csrfToken");
                                selectedFile = null;
                                txtfileName.setText(getString(R.string.no_file));
                            } else {
                                AlertHelper.showMessage(errorString, DigiLockerActivity.this);
                            }
                        }
                    }
                } catch (Exception ex) {
                    // Any parse, cast or routing failure shows an alert and opens the applicant
                    // home screen.
                    AlertHelper.showMessage("An Error has Occured!! Please try again.", DigiLockerActivity.this);

                    Intent i = new Intent(DigiLockerActivity.this, ApplicantHomeActivity.class);
                    startActivity(i);
                    ex.printStackTrace();
                }
            }
        }
    }
}
