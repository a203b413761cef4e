/*
 * Lets a user find collection centres either by PIN code or by picking a state and then a
 * district, and lists the matches in a grid. onCreate fetches the state list with
 * LocationListTask, whose reply fills stateNames and stateCodes and sets up the search-mode
 * spinner. Choosing a mode or a state runs updateSearchFields, which toggles table rows and, once
 * a state is picked, starts another LocationListTask for that state's districts. Picking a
 * district or pressing submit runs DpcSearchTask, whose background step builds the query, posts it
 * and calls parseDpcResponse. Its onPostExecute turns dpcRows into dpcEntries through
 * buildDpcEntries and binds them to the grid. Tasks and handlers share public fields: listType
 * picks the tag LocationListTask reads, and response, errorMessage and dpcRows carry results from
 * the background steps to onPostExecute.
 */
package gov.fenriria.psp.online.locate;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import gov.fenriria.psp.R;
import gov.fenriria.psp.online.home.HomePage;
import gov.fenriria.psp.online.secure.ApplicantHomeActivity;

import java.util.HashMap;

import unnamed.ResultItem;
import unnamed.ResultAdapter;
import unnamed.AlertHelper;
import unnamed.BaseActivity;
import unnamed.NetworkUtils;
import unnamed.ProgressDialogManager;
import unnamed.ResourceHelper;
import org.apache.commons.lang3.StringUtils;
import unnamed.XmlTagReader;

public class LocateDPCHome extends BaseActivity {
    public GridView resultGrid;
    public ResultAdapter resultAdapter;
    /**
     * Name of the XML tag LocationListTask reads from its reply, either "State" or "DistrictList";
     * it must be set before a task starts, because onPostExecute reads it only when the reply
     * arrives.
     */
    public String listType;
    /**
     * Slot 0 holds the search-mode spinner, slot 1 the state spinner and slot 2 the district
     * spinner; setupSpinner fills the adapter and listener slots at the same index, and a null
     * slot means that spinner is not set up yet.
     */
    public Spinner[] spinners = new Spinner[3];
    public ArrayAdapter<String>[] spinnerAdapters = new ArrayAdapter[3];
    public AdapterView.OnItemSelectedListener[] spinnerListeners = new AdapterView.OnItemSelectedListener[3];
    /**
     * Grid entries keyed by their index in dpcRows; DpcSearchTask hands this object to a new
     * ResultAdapter after each search.
     */
    public SparseArray<ResultItem> dpcEntries = new SparseArray<>();

    /**
     * Raw reply of the latest request, written by both tasks and read by DpcSearchTask's
     * onPostExecute; it is null after a DPC search that threw.
     */
    public String response = null;
    /**
     * Text of the reply's error tag, or null when there is none; a non-null value stops the list
     * from being built and is shown to the user instead.
     */
    public String errorMessage = null;
    /**
     * stateCodes and districtCodes map each name shown in a spinner to the code sent in a query,
     * such as "Beta" to "20"; updateSearchFields resets districtCodes to null so each district
     * reply gets a new map.
     */
    public HashMap<String, String> stateCodes = null;
    public HashMap<String, String> districtCodes = null;
    /**
     * Rows in the form built by parseDpcResponse; searches set this to null first, so a reply
     * without a DPCList leaves it null.
     */
    public String[] dpcRows = null;
    /**
     * Spinner contents: index 0 is the "---- SELECT ----" placeholder and index i + 1 is the i-th
     * name from the reply.
     */
    public String[] stateNames = null;
    public String[] districtNames = null;

    private void goBack(View v) {
        onBackPressed();
    }
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // On a finger-down whose raw coordinates fall outside the focused text field's global
        // visible rectangle, the field loses focus and the soft keyboard is hidden; the event is
        // passed on in every case.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (v instanceof EditText) {
                Rect outRect = new Rect();
                v.getGlobalVisibleRect(outRect);
                if (!outRect.contains((int) ev.getRawX(), (int) ev.getRawY())) {
                    v.clearFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        }
        return super.dispatchTouchEvent( ev );
    }

    /**
     * Turns each dpcRows string into a ResultItem with a title and two detail lines, dropping old
     * entries first. dpcRows must be non-null here: when a search found no DPCList the loop
     * throws, and the caller's catch shows the retry message.
     */
    public void buildDpcEntries() {
    	dpcEntries.clear();
    	String[] tempRow;
    	ResultItem tempEntry;
    	
		for (int i = 0; i < dpcRows.length; i++) {
			// Each row must split into at least three parts. Part 0 becomes the entry title and
			// parts 1 and 2 its details. Fewer parts throw ArrayIndexOutOfBoundsException. The
			// limit -1 keeps an empty last part, such as a centre without a phone number.
			tempRow = dpcRows[i].split("@@@@", -1);
			tempEntry = new ResultItem(tempRow[0]);
			tempEntry.details.add(tempRow[1]);
			tempEntry.details.add(tempRow[2]);
			
			// Keys run 0, 1, 2 in ascending order, which is the order SparseArray.append handles
			// without shifting.
			dpcEntries.append(i, tempEntry);
		}
    }
    
    /**
     * The message cannot be dismissed with back or an outside tap; its OK button closes it and
     * then ends the whole process with System.exit(0).
     */
    public void showErrorDialog(Context cntxt, String message) {
    	DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
    		@Override
    		public void onClick(DialogInterface dialog, int which) {
    			dialog.dismiss();
    			System.exit(0);
    		}
    	};
    	
    	AlertDialog.Builder dialog = new AlertDialog.Builder(cntxt);
    	dialog.setMessage(message);
    	dialog.setPositiveButton(" OK ", dialogClickListener);
    	dialog.setCancelable(false);
    	
    	dialog.show();
    }
    
	/**
	 * When logged in, goes to the applicant home; otherwise opens HomePage in a new task with a
	 * slide-right animation. super is never called, so the default back action of finishing this
	 * activity does not run here.
	 */
	@Override
	public void onBackPressed() {
		if (AlertHelper.isLoggedIn) {
			startActivity(new Intent(LocateDPCHome.this, ApplicantHomeActivity.class));
		} else {
			Intent intent = new Intent(LocateDPCHome.this, HomePage.class);
			intent.addCategory(Intent.CATEGORY_HOME);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			overridePendingTransition(R.anim.enter_right, R.anim.leave_right);
		}
	}

	@SuppressLint("SourceLockedOrientationActivity")
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        
        try {
        	// The page layout is inflated into content_frame, so the view ids looked up below
        	// exist only after this step.
        	ViewGroup viewGroup = findViewById(R.id.content_frame);
        	getLayoutInflater().inflate( R.layout.activity_locate_dpc_home, viewGroup, true);
        	
        	TextView tvTitle = findViewById(R.id.tv_name);
            tvTitle.setText(R.string.locate_dpc);
            
        	// Guests get no menu or drawer; a home button sends them through onBackPressed
        	// instead.
        	if (!AlertHelper.isLoggedIn) {
        		findViewById(R.id.rl_menu).setVisibility(View.GONE);
        		findViewById(R.id.menuDrawer).setVisibility(View.GONE);
        		findViewById(R.id.home).setVisibility(View.VISIBLE);
        		findViewById(R.id.home).setOnClickListener(this::goBack);
        	}
        	
    		Object connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE);
    		
    		// Without a network the activity shows a message and finishes. Otherwise it loads the
    		// state list first, because the mode spinner is only set up when that reply arrives.
    		if(!NetworkUtils.isNetworkAvailable(connectivityManager))  {
    			AlertHelper.showMessage("CONNECTION UNAVAILABLE !", LocateDPCHome.this);
    			finish();
    		}
    		else {
                listType="State";
                LocationListTask listTask = new LocationListTask();
				// The progress dialog is tied to the task, and the task's onPostExecute dismisses
				// it.
				ProgressDialogManager.getInstance().show(this, "Please wait....", listTask);
                listTask.execute(getString(R.string.PSPUrl) + getString(R.string.LDPCUrl));
    		}
            
            findViewById(R.id.submitdpcAPPLICATION).setOnClickListener(this::onSubmitClicked);
        } catch (Exception e) {
            // Any exception during setup shows a message and leaves through onBackPressed.
            AlertHelper.showMessage("An Error has Occured!! Please try again.", LocateDPCHome.this);
            onBackPressed();
        }
	}
	private void onSubmitClicked(View v) { searchDpcs(); }
	/**
	 * Runs a PIN search from the submit button; an empty PIN field only shows a message. dpcRows
	 * is cleared first so a reply without a DPCList cannot rebuild the previous result.
	 */
	public void searchDpcs() {
		try {
			dpcRows = null;
			if (((EditText) findViewById(R.id.EditTextdpcpincode)).getText().toString().length() == 0) {
				AlertHelper.showMessage("PINCODE IS MANDATORY ! ", LocateDPCHome.this);
			} else {
				DpcSearchTask searchTask = new DpcSearchTask();
				ProgressDialogManager.getInstance().show(this, "Please wait....", searchTask);
				searchTask.execute(getString(R.string.PSPUrl) + getString(R.string.LDPCUrl));
			}
		} catch(Exception e) {
			AlertHelper.showMessage("ERROR ! Please Try Again....", LocateDPCHome.this);
		}
	}

	// Each row becomes "name, city@@@@address@@@@phone"
	public void parseDpcResponse(String xmlResponse) {
		// Replies without <psas> leave dpcRows and errorMessage as they were; otherwise
		// errorMessage is taken from the error tag and the list is parsed only when that is null.
		if (xmlResponse != null && xmlResponse.contains("<psas>")) {
			errorMessage = XmlTagReader.getTagValue(xmlResponse, "error");
			if (errorMessage == null) {
				String dpcList = XmlTagReader.getTagValue(xmlResponse, "DPCList");
				if (dpcList != null) {
					// Drops two characters at each end and splits on "}, {", so "[{A}, {B}]" gives
					// the rows "A" and "B".
					String[] rows = dpcList.substring(2, dpcList.length() - 2).split("\\}, \\{");
					dpcRows = new String[rows.length];
					// The four keys must appear in this order: each field runs from the end of its
					// key to the start of the next key, and the phone runs to the end of the row.
					// A missing key gives indexOf -1, which can make substring throw;
					// DpcSearchTask catches that and sets response to null.
					String[] keys = {"COLLECTION_CENTER_NAME=", ", COLLECTION_CENTER_CITY=",
							", COLLECTION_CENTER_ADDRESS=", ", COLLECTION_CENTER_PH_NO_1="};
					int[] positions = new int[4];
					for (int i = 0; i < rows.length; i++) {
						positions[0] = rows[i].indexOf(keys[0]);
						positions[1] = rows[i].indexOf(keys[1]);
						positions[2] = rows[i].indexOf(keys[2]);
						positions[3] = rows[i].indexOf(keys[3]);
						// For "COLLECTION_CENTER_NAME=North, COLLECTION_CENTER_CITY=Elm,
						// COLLECTION_CENTER_ADDRESS=1 Main St, COLLECTION_CENTER_PH_NO_1=555" the
						// row becomes "North, Elm@@@@1 Main St@@@@555".
						dpcRows[i] = rows[i].substring(positions[0] + keys[0].length(), positions[1]) + ", "
								+ rows[i].substring(positions[1] + keys[1].length(), positions[2]) + "@@@@"
								+ rows[i].substring(positions[2] + keys[2].length(), positions[3]) + "@@@@"
								+ rows[i].substring(positions[3] + keys[3].length());
					}
				}
			}
		}
	}
	
	/**
	 * Runs one DPC search. The background step builds the query and fills response, errorMessage
	 * and dpcRows. onPostExecute then either reports a network error, shows the built list, or
	 * rebuilds the district spinner.
	 */
	@SuppressLint("StaticFieldLeak")
	public class DpcSearchTask extends AsyncTask<String, Void, Boolean> {
        /**
         * Cancel handler for the network error dialog: it closes the dialog and starts an activity
         * by the action string "HomePage".
         */
        private void dismissAndOpenHome(DialogInterface dialog, int which) {
            dialog.dismiss();
            startActivity(new Intent("HomePage"));
        }
        @Override
        public Boolean doInBackground(String... params) {
        	Boolean status = false;
        	String url;
            try
            {
	           if (!params[0].contains("?")) {
	        	   
	        	   // A non-empty PIN field decides the branch, even when the district spinner
	        	   // started this task. Its reply is parsed only when NetworkUtils.errorMessage is
	        	   // empty.
	        	   if (((EditText) findViewById(R.id.EditTextdpcpincode)).getText().toString().length() > 0) {
		        	   url = params[0] + "?pinCode=" + ((EditText) findViewById(R.id.EditTextdpcpincode)).getText().toString();
		        	   params[0] = url;
		        	   String pinResult = NetworkUtils.postForm(params[0], null);

		        	   if (StringUtils.isNotEmpty(NetworkUtils.errorMessage)) {
		        		   // onPostExecute shows the error.
		        	   } else {
		        		   response = pinResult;
		        		   parseDpcResponse(pinResult);
	        	    	   status = true;
		        	   }
	        	   } else {
	        		   // updateSearchFields sets spinners[2] to null while a new district list
	        		   // loads, so no district search runs in that window.
	        		   if (spinners[2] != null) {
		        		   url = params[0] + "?district=" + districtCodes.get(spinners[2].getSelectedItem().toString());
		            	   params[0] = url;
		            	   
		           		   response = NetworkUtils.postForm(params[0], null);	                    
			               parseDpcResponse(response);
		               	   status = true;
	        		   }
	        	   }
	           }
            }
            catch (Exception e)
            {
               response = null;
            }
            return status;
        }
 
        @Override
        public void onPostExecute(Boolean result) 
        {
        	ProgressDialogManager.getInstance().dismiss();
            // A NetworkUtils error takes priority over the task result and is shown in a dialog.
            if (StringUtils.isNotEmpty(NetworkUtils.errorMessage)) {
                AlertDialog.Builder dAlertDialog = new AlertDialog.Builder(LocateDPCHome.this);
                dAlertDialog.setMessage(NetworkUtils.errorMessage)
                        .setTitle("Error")
                        .setIcon(R.drawable.error)
                        .setPositiveButton("Cancel",
                                this::dismissAndOpenHome);
                dAlertDialog.show();
            } else {
                if (result) {
                    try {
                        // A reply with no error tag builds and shows the list. An error tag clears
                        // the entries and shows its text. A reply without <psas> just clears them.
                        if (response != null && response.contains("<psas>")) {
                            if (errorMessage == null) {
                                buildDpcEntries();
                                findViewById(R.id.tableLayoutldpch3).setVisibility(View.VISIBLE);
                            } else {
                                dpcEntries.clear();
                                AlertHelper.showMessage(errorMessage, LocateDPCHome.this);
                            }
                        } else {
                            dpcEntries.clear();
                        }
                    } catch (Exception e) {
                        dpcEntries.clear();
                        AlertHelper.showMessage("PLEASE TRY AGAIN LATER....", LocateDPCHome.this);
                    }

                    // A fresh adapter over dpcEntries is bound after every search that returned
                    // true, including the cleared cases.
                    resultAdapter = new ResultAdapter(LocateDPCHome.this, dpcEntries);
                    resultGrid = (GridView) findViewById(R.id.grid);
                    resultGrid.setAdapter(resultAdapter);
                } else {
                    // A false result means nothing was parsed; the district spinner is rebuilt
                    // from the last district list and its row shown again.
                    if (districtNames != null) {
                        setupSpinner((Spinner) findViewById(R.id.Spinnerdpchome51), districtNames, 2);
                        findViewById(R.id.tableRowdpchome5).setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }
    
    /**
     * Fetches a name list and fills the arrays and maps for the tag named by listType. The
     * background step only posts the form, returning null on an exception, and all parsing happens
     * in onPostExecute on the UI thread.
     */
    @SuppressLint("StaticFieldLeak")
	public class LocationListTask extends AsyncTask<String, Integer, String> {
    	@Override
    	public String doInBackground(String... params) {
        	String result = null;
            try
		    {
            	result = NetworkUtils.postForm(params[0], null);
            } 
		    catch (Exception e)
		    {
		    }
            return result;
        }
 
        @Override
        public void onPostExecute(String result) {
        	ProgressDialogManager.getInstance().dismiss();
            if (StringUtils.isNotEmpty(NetworkUtils.errorMessage)) {
                AlertDialog.Builder dAlertDialog = new AlertDialog.Builder(LocateDPCHome.this);
                dAlertDialog.setMessage(NetworkUtils.errorMessage).setTitle("Error")
                        .setIcon(R.drawable.error)
                        .setPositiveButton("Cancel", (dialog, which)
                                ->
                        {
                            // Here Cancel only closes the dialog and leaves the activity as it is.
                            dialog.dismiss();
                        });
                dAlertDialog.show();
            } else {
                response = result;
                if (result != null && result.contains("<psas>")) {
                    String xmlRespValue;
                    errorMessage = XmlTagReader.getTagValue(result, "error");
                    if (errorMessage == null && (xmlRespValue = XmlTagReader.getTagValue(result, listType)) != null) {
                        // Maps are created lazily. districtCodes is made when a DistrictList reply
                        // arrives after updateSearchFields reset it, and stateCodes on the first
                        // reply of any other type. The stateCodes branch is reached only while
                        // districtCodes is null.
                        if (districtCodes == null) {
                            if (listType.equals("DistrictList")) {
                                districtCodes = new HashMap<>();
                            } else if (stateCodes == null) {
                                stateCodes = new HashMap<>();
                            }
                        }
                        if (listType.equals("State")) {
                            // Drops one character at each end and splits on commas, so "{10=Alpha,
                            // 20=Beta}" maps Alpha to 10 and Beta to 20, and stateNames becomes
                            // the placeholder, Alpha, Beta.
                            xmlRespValue = xmlRespValue.substring(1, xmlRespValue.length() - 1);
                            String[] rows = xmlRespValue.split(",");
                            stateNames = new String[rows.length + 1];
                            stateNames[0] = "---- SELECT ----";
                            for (int i = 0; i < rows.length; i++) {
                                String[] row = rows[i].split("=");
                                stateNames[i + 1] = row[1].trim();
                                stateCodes.put(row[1].trim(), row[0].trim());
                            }

                            // The mode spinner is set up only after the state list is in, using
                            // the dpcSelection resource; its listener then drives
                            // updateSearchFields.
                            setupSpinner((Spinner) findViewById(R.id.Spinnerdpchome31), ResourceHelper.getResources().getStringArray(R.array.dpcSelection), 0);
                        } else if (listType.equals("DistrictList")) {
                            // Each row splits on commas. The name is the text after the first = of
                            // field 0 and the code the text after the = of field 1, so "[{N=East,
                            // C=7}, {N=West, C=8}]" gives East with 7 and West with 8.
                            xmlRespValue = xmlRespValue.substring(2, xmlRespValue.length() - 2);
                            String[] rows = xmlRespValue.split("\\}, \\{");
                            districtNames = new String[rows.length + 1];
                            districtNames[0] = "---- SELECT ----";
                            for (int i = 0; i < rows.length; i++) {
                                String[] row = rows[i].split(",");
                                districtNames[i + 1] = row[0].split("=")[1].trim();
                                districtCodes.put(row[0].split("=")[1].trim(), row[1].split("=")[1].trim());
                            }

                            if (districtNames != null) {
                                // Setting up slot 2 replaces the null left by updateSearchFields
                                // and shows the district row.
                                setupSpinner((Spinner) findViewById(R.id.Spinnerdpchome51), districtNames, 2);
                                findViewById(R.id.tableRowdpchome5).setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Stores the spinner, a new adapter over contents and a listener, all at the same index. Slots
     * 0 and 1 re-run updateSearchFields on any selection, while slot 2 starts a DPC search. The
     * listener is attached before the adapter, and state saving is turned off so the selection is
     * not kept in saved instance state.
     */
    public final void setupSpinner(Spinner spinner, String[] contents, int index) {
    	spinners[index] = spinner;
		spinnerAdapters[index] = new ArrayAdapter<>(this, R.layout.spinner_item, contents);
		spinnerAdapters[index].setDropDownViewResource(android.R.layout.select_dialog_item);
		
		if (index != 2) {
			spinnerListeners[index] = new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				    onPrimarySpinnerSelected(LocateDPCHome.this);
				}
				@Override
				public void onNothingSelected(AdapterView<?> arg0) { }
			};
		}

		else
			spinnerListeners[index] = new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
					// Any item containing "SELECT", such as the placeholder at index 0, starts no
					// search.
					if (spinners[2].getSelectedItem().toString().contains("SELECT"))
					{
					}
					else
					{
						try {
							dpcRows = null;
							DpcSearchTask dpcTask = new DpcSearchTask();
							ProgressDialogManager.getInstance().show(LocateDPCHome.this, "Please wait....", dpcTask);
							dpcTask.execute(getString(R.string.PSPUrl) + getString(R.string.LDPCUrl));
			    		}
			 		   catch(Exception e)
			 		   {
			 			  AlertHelper.showMessage("Please Try Again Later....", LocateDPCHome.this);
			 		   }
					}
				}
				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
					
				}
			};
		spinners[index].setOnItemSelectedListener(spinnerListeners[index]);
		spinners[index].setAdapter(spinnerAdapters[index]);
		spinners[index].setSaveEnabled(false);
	}

    /**
     * Static bridge used by the slot 0 and slot 1 listeners.
     */
    public static void onPrimarySpinnerSelected(LocateDPCHome dpcHome) {
        dpcHome.updateSearchFields();
    }

    /**
     * Shows the rows for the chosen mode. "State and District" shows the state row and builds the
     * state spinner once, and "PIN Code" shows the PIN rows. Any other item hides all four rows.
     * The last two cases also reset the state and district spinners to the placeholder.
     */
    public final void updateSearchFields() {
        if (this.spinners[0].getSelectedItem().toString().equals("State and District")) {
            this.findViewById(R.id.tableRowdpchome4).setVisibility(View.VISIBLE);
            this.findViewById(R.id.tableRowdpchome5).setVisibility(View.GONE);
            this.findViewById(R.id.tableRowdpchome6).setVisibility(View.GONE);
            this.findViewById(R.id.tableRowdpchome7).setVisibility(View.GONE);

            // The state spinner is built a single time, from the stateNames loaded in onCreate.
            if (this.spinners[1] == null) {
                setupSpinner((Spinner) this.findViewById(R.id.Spinnerdpchome41), stateNames, 1);
            }
        } else if (this.spinners[0].getSelectedItem().toString().equals("PIN Code")) {
            this.findViewById(R.id.tableRowdpchome4).setVisibility(View.GONE);
            this.findViewById(R.id.tableRowdpchome5).setVisibility(View.GONE);

            if (this.spinners[1] != null)
                this.spinners[1].setSelection(0);
            if (this.spinners[2] != null)
                this.spinners[2].setSelection(0);
            this.findViewById(R.id.tableRowdpchome6).setVisibility(View.VISIBLE);
            this.findViewById(R.id.tableRowdpchome7).setVisibility(View.VISIBLE);
        } else {
            this.findViewById(R.id.tableRowdpchome4).setVisibility(View.GONE);
            this.findViewById(R.id.tableRowdpchome5).setVisibility(View.GONE);
            this.findViewById(R.id.tableRowdpchome6).setVisibility(View.GONE);
            this.findViewById(R.id.tableRowdpchome7).setVisibility(View.GONE);

            if (this.spinners[1] != null)
                this.spinners[1].setSelection(0);
            if (this.spinners[2] != null)
                this.spinners[2].setSelection(0);
        }

        // With a mode chosen and the state spinner built, districtCodes is dropped. When the
        // district row is hidden and a real state is selected, a DistrictList fetch starts with
        // ?state= and the state's code. Slot 2 is then cleared until that reply rebuilds it.
        if (!this.spinners[0].getSelectedItem().toString().contains("SELECT") && this.spinners[1] != null) {
            this.districtCodes = null;
            if (this.findViewById(R.id.tableRowdpchome5).getVisibility() == View.GONE && !this.spinners[1].getSelectedItem().toString().contains("SELECT")) {
                this.listType = "DistrictList";
                LocationListTask locationTask = new LocationListTask();
                ProgressDialogManager.getInstance().show(this, "Please wait....", locationTask);
                locationTask.execute(getString(R.string.PSPUrl) + getString(R.string.LDPCUrl) + "?state=" + stateCodes.get(spinners[1].getSelectedItem().toString()));
                this.findViewById(R.id.tableRowdpchome5).setVisibility(View.GONE);
                this.spinners[2] = null;
            }
        }

        // Stored entries are cleared on every mode or state change.
        this.dpcEntries.clear();
    }

    public static void setupSpinnerFor(LocateDPCHome l, Spinner spinner, String[] strings, int i) {
        l.setupSpinner(spinner, strings, i);
    }

    /**
     * Matches the DialogInterface.OnClickListener signature, so it can serve as a button handler;
     * it closes the dialog and ends the process.
     */
    public static void exitApplication(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
        System.exit(0);
    }
}
