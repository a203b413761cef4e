/*
 * Lets a user look up centres either by choosing an office from a list or by typing a PIN code,
 * and shows the matches in a grid. On start it requests the office list, then builds two spinners
 * from the reply: a mode spinner and an office-name spinner. Every request runs through
 * LocateTask. The shared `action` field tells its background and UI-thread halves which URL to
 * build and which parser to call. Parsing fills pboNames, pboNameIds and pfcEntries, and
 * buildResultItems turns pfcEntries into the ResultItems the grid adapter displays.
 */
package gov.fenriria.psp.online.locate;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import gov.fenriria.psp.R;
import gov.fenriria.psp.online.home.HomePage;
import gov.fenriria.psp.online.secure.ApplicantHomeActivity;

import java.net.URLEncoder;
import java.util.HashMap;

import unnamed.ProgressDialogManager;
import unnamed.BaseActivity;
import unnamed.ResultAdapter;
import unnamed.ResultItem;
import unnamed.XmlTagReader;
import unnamed.AlertHelper;
import unnamed.ResourceHelper;
import unnamed.NetworkUtils;
import org.apache.commons.lang3.StringUtils;

public class LocatePSKHome extends BaseActivity
{
    /**
     * Holds "FetchData" or "Result". It must be set before each LocateTask executes, because both
     * doInBackground and onPostExecute branch on it.
     */
    public String action;
    /**
     * Index 0 is the mode spinner and index 1 the office-name spinner; initSpinner fills both
     * slots, and they stay null until the office list has arrived.
     */
    public Spinner[] spinners = new Spinner[2];
    public ArrayAdapter<String>[] spinnerAdapters = new ArrayAdapter[2];
    public OnItemSelectedListener[] spinnerListeners = new OnItemSelectedListener[2];
    public GridView gridView;
    public ResultAdapter gridAdapter;
    /**
     * Keyed by position in pfcEntries. The grid adapter is rebuilt from this map after every task
     * that finishes without a network error.
     */
    public SparseArray<ResultItem> resultItems = new SparseArray<ResultItem>();
    /**
     * Raw body of the last reply. parsePboList stores it for the office list, doInBackground
     * stores it for a search, and it is set to null when the request throws.
     */
    public String response = null;
    /**
     * Text of the <error> tag from the last parsed reply, or null when the tag is absent; a search
     * shows it in place of results.
     */
    public String errorMessage = null;
    
    /**
     * Maps each displayed office name to the id sent as pboNameId. It stays null until the first
     * parse, and that null also gates parsePboList.
     */
    public HashMap<String, String> pboNameIds = null;
    public String[] pfcEntries = null;
    /**
     * Items for the office spinner, with the placeholder at position 0 so an unchosen spinner can
     * be recognised.
     */
    public String []pboNames = null;
   

    @Override
    @SuppressLint("SourceLockedOrientationActivity")
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        try
        {

            // The search form is inflated into the content_frame container rather than set as the
            // whole content view.
            ViewGroup linearLayout = (ViewGroup) findViewById(R.id.content_frame);
            getLayoutInflater().inflate(R.layout.activity_locate_psk_home, linearLayout, true);

            ((TextView) findViewById(R.id.tv_name)).setText(R.string.locate_po_psk_popsk);

            // Without a login the menu and drawer are hidden, and a home button appears that
            // behaves like Back.
            if(!AlertHelper.isLoggedIn)
            {
                findViewById(R.id.rl_menu).setVisibility(View.GONE);
                findViewById(R.id.menuDrawer).setVisibility(View.GONE);
                findViewById(R.id.home).setVisibility(View.VISIBLE);
                findViewById(R.id.home).setOnClickListener(view -> onHomeClick(view));

            }
            
            // Without a connection the activity shows a message and finishes, so no task runs and
            // the spinners are never created.
            boolean isConnected = NetworkUtils.isNetworkAvailable(getSystemService(Context.CONNECTIVITY_SERVICE));

            if (isConnected)
            {
                // The office list and the search share one URL made from two string resources;
                // searches only append a query to it.
                this.action = "FetchData";
                LocateTask p = new LocateTask();
                // The progress dialog is shown before execute and dismissed at the start of
                // onPostExecute.
                ProgressDialogManager.getInstance().show(this, "Please wait....", p);
                p.execute(new String[] { getString(R.string.PSPUrl) + getString(R.string.LPSKUrl) });
            }
            else
            {
                AlertHelper.showMessage("CONNECTION UNAVAILABLE !", this);
                finish();
            }
            
            // spinners[0] is null until the office list arrives, so a click before then ends in
            // submitSearch's catch, which shows an error message.
            findViewById(R.id.submitpskAPPLICATION).setOnClickListener(view -> onSubmitClick(view));

        }

        catch (Exception e)
        {
            // Any failure while building the screen shows a message and then leaves through
            // onBackPressed.
            AlertHelper.showMessage("An Error has Occured!! Please try again.", this);
            onBackPressed();
        }
    }


    private void onHomeClick(View view) {
        onBackPressed();
    }

    private void onSubmitClick(View view) {
        submitSearch();
    }

    /**
     * Shows or hides form rows according to the mode spinner's text. "Passport Office" shows row 4
     * and the submit button. "PIN Code" shows rows 5 and 6 and the submit button. Any other value
     * hides them all. The results table is always hidden, so changing a spinner clears the shown
     * results until the next search completes.
     */
    public final void refreshFormState()
    {

        if (spinners[0].getSelectedItem().toString().equals("Passport Office"))
        {

            findViewById(R.id.tableRowpskhome4).setVisibility(View.VISIBLE);
            findViewById(R.id.submitpskAPPLICATION).setVisibility(View.VISIBLE);
            findViewById(R.id.tableRowpskhome5).setVisibility(View.GONE);
            findViewById(R.id.tableRowpskhome6).setVisibility(View.GONE);

        }
        else if (spinners[0].getSelectedItem().toString().equals("PIN Code"))
        {


            findViewById(R.id.tableRowpskhome5).setVisibility(View.VISIBLE);
            findViewById(R.id.submitpskAPPLICATION).setVisibility(View.VISIBLE);
            findViewById(R.id.tableRowpskhome4).setVisibility(View.GONE);
            findViewById(R.id.tableRowpskhome6).setVisibility(View.VISIBLE);

            // Index 1 is created after index 0, so this guard covers a call made before the office
            // spinner exists; resetting it to the placeholder stops a stale office choice from
            // carrying over.
            if (spinners[1] != null)
            {
                spinners[1].setSelection(0);    
            }

        }
        else
        {

            findViewById(R.id.tableRowpskhome4).setVisibility(View.GONE);
            findViewById(R.id.tableRowpskhome5).setVisibility(View.GONE);
            findViewById(R.id.submitpskAPPLICATION).setVisibility(View.GONE);
            findViewById(R.id.tableRowpskhome6).setVisibility(View.GONE);

            if (spinners[1] != null)
            {
                spinners[1].setSelection(0);    
            }

        }

        findViewById(R.id.tableLayoutlpskh3).setVisibility(View.GONE);
    }

    
    
    //Helper function for intialising and Displaying Spinners
    public final void initSpinner(Spinner spinner, String[] items, int index)
    {
        // Both spinners get the same listener logic. Any selection refreshes the form, and in
        // Passport Office mode choosing a real office starts a search at once, without the submit
        // button.
        spinners[index] = spinner;
        spinnerAdapters[index] = new ArrayAdapter<String>(this, R.layout.spinner_item, items);
        spinnerAdapters[index].setDropDownViewResource(R.layout.spinner_list_item);
        spinners[index].setAdapter(spinnerAdapters[index]);

        spinnerListeners[index] = new OnItemSelectedListener()
        {

            @Override
            public void onItemSelected(AdapterView<?> adapter, View v, int position, long arg3)
            {

                refreshFormState();

                // The placeholder "---- SELECT ----" contains "SELECT", so position 0 of the
                // office spinner never starts a request.
                if (spinners[0].getSelectedItem().toString().equals("Passport Office") && !spinners[1].getSelectedItem().toString().contains("SELECT"))
                {
                    try
                    {

                        // Cleared so that a failed search cannot leave the previous entries behind
                        // for buildResultItems.
                        pfcEntries = null;
                        action = "Result";
                        LocateTask p = new LocateTask();
                        ProgressDialogManager.getInstance().show(LocatePSKHome.this, "Please wait....", p);
                        p.execute(new String[] { getString(R.string.PSPUrl) + getString(R.string.LPSKUrl) });
                    }
                    catch (Exception e)
                    {
                        AlertHelper.showMessage("ERROR ! Please Try Again....", LocatePSKHome.this);                  

                    }

                }


            }

            @Override
            public void onNothingSelected(AdapterView<?> adapter)
            {
                //No operation
            }
        };

        spinners[index].setOnItemSelectedListener(spinnerListeners[index]);
        // Turns off saved-state restore for the spinner, so after recreation it does not come back
        // with an earlier selection.
        spinners[index].setSaveEnabled(false);
    }

    
    
    public void buildResultItems()
    {
        // Cleared first so no item from an earlier, longer result list survives.
        resultItems.clear();
        
        for (int i = 0; i < pfcEntries.length; i++)
        {
            String[] tokens = pfcEntries[i].split("@@@@", -1);
            ResultItem item = new ResultItem(tokens[0]);
            // Only the first "@@@@" segment becomes the title and the second becomes the detail.
            // An entry without the marker throws here; the limit -1 keeps an empty address.
            item.details.add(tokens[1]);
            resultItems.append(i, item);
        }
    }
    
    
    
    //Handling Onclick event for the submit Button
    
	public void submitSearch()
    {


        // Only PIN Code mode is checked here: an empty PIN field shows a message and sends
        // nothing. In Passport Office mode the request goes out even when the placeholder is still
        // selected.
        boolean validInput = true;

        try
        {
            pfcEntries = null;


            if ((spinners[0].getSelectedItem().toString().equals("PIN Code")))
            {
                if ((((EditText) findViewById(R.id.EditTextpskpincode)).getText().toString().length() == 0))
                {
                    AlertHelper.showMessage("PINCODE IS MANDATORY ! ", this);
                    validInput = false;


                }

            }

            if (validInput)
            {

                action = "Result";
                LocateTask p = new LocateTask();
                ProgressDialogManager.getInstance().show(this, "Please wait....", p);
                p.execute(new String[] { getString(R.string.PSPUrl) + getString(R.string.LPSKUrl) });

            }

        }
        catch (Exception e)
        {
            AlertHelper.showMessage("ERROR ! Please Try Again....", this);

        }


    }    

    
    /**
     * doInBackground posts the request off the UI thread. onPostExecute then parses the reply on
     * the UI thread, updates the spinners or result grid, and rebuilds the grid adapter.
     */
    public class LocateTask extends AsyncTask<String, Void, String>
    {

       
 
        public LocateTask()
        {
        }

        @Override
        public String doInBackground(String... urlParams)
        {
        	// Stays null when action matches neither branch or the request throws.
        	String result = null;
        	try
        	{
	            if ("FetchData".equalsIgnoreCase(action))
	            {
	            	result = NetworkUtils.postForm(urlParams[0], null);
	            }
	            else if ("Result".equalsIgnoreCase(action))
	            {
	                // In PIN Code mode the typed PIN code is sent, otherwise the chosen office. With
	                // neither set, the base URL is requested with no query.
	                if (spinners[0].getSelectedItem().toString().equals("PIN Code") && StringUtils.isNotEmpty(((EditText) findViewById(R.id.EditTextpskpincode)).getText().toString()))
	                {
	                    // URLEncoder makes the typed text safe for the query; for example, "110
	                    // 001" is sent as "?pinCode=110+001".
	                    urlParams[0] += "?pinCode=" + URLEncoder.encode(((EditText) findViewById(R.id.EditTextpskpincode)).getText().toString(), "UTF-8");
	                }
	                else if (((Spinner) findViewById(R.id.Spinnerpskhome41)).getSelectedItemPosition() != 0)
	                {
	                    // The office name is turned back into its id. With the entry "12=Alpha"
	                    // from parsePboList, choosing "Alpha" appends "?pboNameId=12".
	                    urlParams[0] += "?pboNameId=" + pboNameIds.get(((Spinner) findViewById(R.id.Spinnerpskhome41)).getSelectedItem().toString());
	                }
	
	                result = NetworkUtils.postForm(urlParams[0], null);
	                // Saved on the activity because onPostExecute checks the field, not its
	                // argument, for the "<psas>" marker.
	                LocatePSKHome.this.response = result;
	            }
        	}
        	catch(Exception e)
        	{
        		// A null response makes onPostExecute finish the activity on the search path.
        		LocatePSKHome.this.response = null;
        	}
            return result;
        }

        @Override
        public void onPostExecute(String result)
        {
            ((EditText) findViewById(R.id.EditTextpskpincode)).setText("");
            ProgressDialogManager.getInstance().dismiss();
            // A non-empty error text held by NetworkUtils shows a dialog whose button starts the
            // "HomePage" intent action; parsing and the grid refresh are skipped.
            if(StringUtils.isNotEmpty(NetworkUtils.errorMessage))
            {
                AlertDialog.Builder alert = new AlertDialog.Builder(LocatePSKHome.this);
                alert
                    .setMessage(NetworkUtils.errorMessage)
                    .setTitle("Error")
                    .setIcon(R.drawable.error)
                    .setPositiveButton("Cancel", (dialog, which) -> {
                        dialog.dismiss();                       
                        startActivity(new Intent("HomePage"));
                    });
                alert.show();
            }
            else
            {
                try
                {
                    if ("FetchData".equalsIgnoreCase(action))
                    {
                        // The office list is parsed first because the second initSpinner call
                        // reads pboNames, which parsePboList fills.
                        parsePboList(result);
                        initSpinner((Spinner)findViewById(R.id.Spinnerpskhome31), ResourceHelper.getResources().getStringArray(R.array.pskSelection), 0);
                        initSpinner((Spinner)findViewById(R.id.Spinnerpskhome41), pboNames, 1);
                    }
                    else if ("Result".equalsIgnoreCase(action))
                    {
                        parsePfcList(result);
                        // If the search reply is missing or lacks the marker, the activity closes
                        // instead of showing results.
                        if(response != null && response.contains("<psas>"))
                        {
                            if(errorMessage == null)
                            {
                                buildResultItems();
                                findViewById(R.id.tableLayoutlpskh3).setVisibility(View.VISIBLE);
                            }
                            else
                            {
                                resultItems.clear();
                                AlertHelper.showMessage(errorMessage, LocatePSKHome.this);
                            }
                        }
                        else
                        {
                            finish();
                        }
                    }
                }
                catch (Exception e)
                {
                    // Any parse failure, such as a record without the expected keys, empties the
                    // results; the grid below is then rebuilt empty.
                    resultItems.clear();
                    AlertHelper.showMessage("PLEASE TRY AGAIN ....", LocatePSKHome.this);
                }
                
                // A new adapter is built even after the office-list request, when resultItems is
                // still empty.
                gridAdapter = new ResultAdapter(LocatePSKHome.this, resultItems);
                gridView = (GridView)findViewById(R.id.grid);
                gridView.setAdapter(gridAdapter);
            }
        }
    }


    /**
     * Runs only while pboNameIds is null. The map is created before the reply is checked, so even
     * an error reply stops any later parse. The PBOList body loses its first and last character,
     * is split on commas, and each pair is split on "=". For example, "{12=Alpha, 34=Beta}" gives
     * the spinner items placeholder, "Alpha", "Beta" and the map Alpha→12, Beta→34. Names must not
     * contain ',' or '='.
     */
    public void parsePboList(String response)
    {
        if (pboNameIds == null)
        {
            pboNameIds = new HashMap<String, String>();
            // The parameter shadows the field, so this.response is needed; the later reassignments
            // below change only the local copy.
            this.response = response;
            
            if(response != null && response.contains("<psas>"))
            {
                errorMessage = XmlTagReader.getTagValue(response, "error");
                if(errorMessage == null)
                {
                    response = XmlTagReader.getTagValue(response, "PBOList");
                    response = response.substring(1, response.length()-1);
                    String [] pboNames1 = response.split(",");
                    pboNames = new String[pboNames1.length + 1];
                    pboNames[0] = "---- SELECT ----";
                    for(int i=0; i<pboNames1.length; i++)
                    {
                        String [] keyValuePair = pboNames1[i].split("=");
                        pboNames[i + 1] = keyValuePair[1].trim();
                        pboNameIds.put(keyValuePair[1].trim(), keyValuePair[0].trim());
                    }
                }
            }
        }
    }
    
    
    public void parsePfcList(String response)
    {
        if(response != null && response.contains("<psas>"))
        {
            errorMessage = XmlTagReader.getTagValue(response, "error");
            if(errorMessage == null)
            {
                response = XmlTagReader.getTagValue(response, "PFCList");
                response = response.substring(2, response.length() - 2);
                String []pfcEntries1 = response.split("\\}, \\{");
                pfcEntries = new String[pfcEntries1.length];
                String []searchStrings = new String[] {"PFC_NAME=", ", PFC_CITY_NAME=", ", PFC_ADDRESS=", ", PFC_PH_NO_1="};
                int []indices = new int[searchStrings.length];
                // Incremented once per record, so it always equals i.
                int counter = 0;
                for(int i=0; i < pfcEntries1.length; i++)
                {
                    for(int j=0; j<indices.length; j++)
                    {
                        // A missing key gives -1, which makes the substring calls below throw;
                        // onPostExecute catches that.
                        indices[j] = pfcEntries1[i].indexOf(searchStrings[j]);
                    }
                    StringBuilder pfcRecord = new StringBuilder();
                    
                    pfcRecord.append(pfcEntries1[i].substring(indices[0] + searchStrings[0].length(), indices[1])).append(", ");
                    pfcRecord.append(pfcEntries1[i].substring(indices[1] + searchStrings[1].length(), indices[2]));
                    pfcRecord.append("@@@@");
                    pfcRecord.append(pfcEntries1[i].substring(indices[2] + searchStrings[2].length(), indices[3]));
                    pfcEntries[counter++] = pfcRecord.toString();
                }
            }
        }
    }

    /**
     * A touch that starts outside the focused text field clears its focus and hides the keyboard;
     * the event is still passed on afterwards.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event)
    {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (v instanceof EditText)
            {
                Rect outRect = new Rect();
                v.getGlobalVisibleRect(outRect);
                if (!outRect.contains((int) event.getRawX(), (int) event.getRawY()))
                {
                    v.clearFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * Super is not called, so Back never just finishes this screen. It opens the applicant home
     * when logged in, and otherwise HomePage as a new task with a slide animation.
     */
    @Override
    public void onBackPressed() {
        if (AlertHelper.isLoggedIn) {
            startActivity(new Intent(LocatePSKHome.this, ApplicantHomeActivity.class));
        } else {
            Intent intent = new Intent(LocatePSKHome.this, HomePage.class);
            intent.addCategory(Intent.CATEGORY_HOME);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            overridePendingTransition(R.anim.enter_right, R.anim.leave_right);
        }
    }

}
