/*
 * Lets the user pick a passport office from a list sent by the server, then shows that office's
 * address, contact details and jurisdiction table. onCreate starts a LocateTask in "FetchData"
 * mode, and its onPostExecute parses the reply into poList and poCodeMap and fills the spinner.
 * Picking a real entry switches requestMode to "Result" and runs a second LocateTask for that
 * centre's code. That reply is parsed into resultValues and drawn into the result rows.
 * requestMode, response and error are fields shared by the UI thread and the background task, so
 * the mode must be set before each task executes.
 */
package gov.fenriria.psp.online.locate;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import gov.fenriria.psp.R;
import gov.fenriria.psp.online.home.HomePage;
import gov.fenriria.psp.online.secure.ApplicantHomeActivity;

import java.util.HashMap;

import unnamed.AlertHelper;
import unnamed.BaseActivity;
import unnamed.NetworkUtils;
import unnamed.ProgressDialogManager;
import org.apache.commons.lang3.StringUtils;
import unnamed.XmlTagReader;

public class LocatePOHome extends BaseActivity {

	public Spinner poSpinner = null;
	public ArrayAdapter<String> poAdapter = null;
	public AdapterView.OnItemSelectedListener itemSelListener = null;
	/**
	 * Decides which request doInBackground sends and which branch onPostExecute takes; "FetchData"
	 * for the office list, "Result" for one office's details.
	 */
	public String requestMode;
	public String response = null;
	public String error = null;
	/**
	 * Maps an office display name to its code; built once, so null means the list has not been
	 * parsed yet.
	 */
	public HashMap<String, String> poCodeMap = null;
	/**
	 * Five tag values in fixed order: address, contact details, jurisdiction, jurisdiction table,
	 * additional text.
	 */
	public String[] resultValues = null;
	/**
	 * Spinner entries; index 0 is always the "---- SELECT ----" placeholder and offices follow
	 * from index 1.
	 */
	public String[] poList = null;



	private void goBack(View v) {
		onBackPressed();
	}


	/**
	 * Does not call super: it always starts another screen, the applicant home when logged in,
	 * otherwise HomePage as a new task with a slide-right animation.
	 */
	@Override
	public void onBackPressed() {
		if (AlertHelper.isLoggedIn) {
			Intent t = new Intent(this, ApplicantHomeActivity.class);
			startActivity(t);
		} else {
			Intent intent = new Intent(this, HomePage.class);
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
		// The screen's own layout is inflated into the base activity's content_frame rather than
		// set as the whole content view.
		ViewGroup contentFrame = (ViewGroup) findViewById(R.id.content_frame);
		getLayoutInflater().inflate(R.layout.activity_locate_po_home, contentFrame, true);

		try {
			TextView header = (TextView)findViewById(R.id.tv_name);
			header.setText(R.string.locate_po);
			// Guests get a plain home button instead of the menu and drawer.
			if (!AlertHelper.isLoggedIn) {
				findViewById(R.id.rl_menu).setVisibility(View.GONE);
				findViewById(R.id.menuDrawer).setVisibility(View.GONE);
				findViewById(R.id.home).setVisibility(View.VISIBLE);
				findViewById(R.id.home).setOnClickListener(v -> LocatePOHome.this.goBack(v));
			}

			// With no connectivity the screen closes right after the message, and no task is
			// started.
			if (!NetworkUtils.isNetworkAvailable(getSystemService(Context.CONNECTIVITY_SERVICE))) {
				AlertHelper.showMessage("CONNECTION UNAVAILABLE !", this);
				finish();
			} else {
				// Set before the task is created because doInBackground reads this field to choose
				// its request.
				requestMode = "FetchData";

				final AsyncTask<String, Void, String> task = new LocateTask();
				ProgressDialogManager.getInstance().show(this, "Please wait....",
						task);
				task.execute(getString(R.string.PSPUrl)
						+ getString(R.string.POUrl));
			}
		} catch (Exception e) {
			AlertHelper.showMessage("An Error has Occured!! Please try again.", this);
			onBackPressed();
		}
	}

	/**
	 * The PassportOffice tag holds comma-separated code=name pairs; "A1=North,B2=South" gives
	 * poList {placeholder, "North", "South"} and map North->A1, South->B2. The check on poCodeMap
	 * makes later calls do nothing, even when the first response held no list. A repeated name
	 * overwrites the earlier code in the map.
	 */
	public void parsePoList(String response) {
		if(poCodeMap == null) {
			poCodeMap = new HashMap<String, String>();
			if (response != null && response.contains("<psas>")) {
				error = XmlTagReader.getTagValue(response, "error");
				if (error == null) {
					String poListTag = XmlTagReader.getTagValue(response, "PassportOffice");
					String[] poListData = poListTag.split(",");
					poList = new String[poListData.length + 1];
					poList[0] = "---- SELECT ----";
					int index = 0;
					while (index < poListData.length) {
						String[] arr = poListData[index].split("=");
						// The pre-increment writes offices to slots 1..n, keeping slot 0 for the
						// placeholder.
						poList[++index] = arr[1].trim();
						poCodeMap.put(arr[1].trim(), arr[0].trim());
					}
				}
			}
		}
	}

	/**
	 * Fills resultValues only when the reply has the psas marker and no error tag; otherwise the
	 * array keeps whatever an earlier result left in it.
	 */
	public void parseResultFields(String response) {
		if (response != null && response.contains("<psas>")) {
			error = XmlTagReader.getTagValue(response, "error");

			if (error == null) {
				resultValues = new String[5];
				int index = 0;
				resultValues[index++] = XmlTagReader.getTagValue(response,
						"passportAddress");
				resultValues[index++] = XmlTagReader.getTagValue(response,
						"contactDetails");
				resultValues[index++] = XmlTagReader.getTagValue(response,
						"Jurisdiction");
				resultValues[index++] = XmlTagReader.getTagValue(response,
						"JurisdictionTable");
				resultValues[index++] = XmlTagReader.getTagValue(response,
						"JurisdictionAdditional");
			}
		}
	}

	/**
	 * Blanks and hides all eight two-column rows, the column header and the additional row, so a
	 * new office never shows rows left over from a previous office that had more rows.
	 */
	public final void hideResultRows() {
		((TextView) findViewById(R.id.TextViewporesultcol10)).setText("");
		((TextView) findViewById(R.id.TextViewporesultcol11)).setText("");

		((TextView) findViewById(R.id.TextViewporesultcol20)).setText("");
		((TextView) findViewById(R.id.TextViewporesultcol21)).setText("");

		((TextView) findViewById(R.id.TextViewporesultcol30)).setText("");
		((TextView) findViewById(R.id.TextViewporesultcol31)).setText("");

		((TextView) findViewById(R.id.TextViewporesultcol40)).setText("");
		((TextView) findViewById(R.id.TextViewporesultcol41)).setText("");

		((TextView) findViewById(R.id.TextViewporesultcol50)).setText("");
		((TextView) findViewById(R.id.TextViewporesultcol51)).setText("");

		((TextView) findViewById(R.id.TextViewporesultcol60)).setText("");
		((TextView) findViewById(R.id.TextViewporesultcol61)).setText("");

		((TextView) findViewById(R.id.TextViewporesultcol70)).setText("");
		((TextView) findViewById(R.id.TextViewporesultcol71)).setText("");

		((TextView) findViewById(R.id.TextViewporesultcol80)).setText("");
		((TextView) findViewById(R.id.TextViewporesultcol81)).setText("");

		findViewById(R.id.tableRowporesultcolumn1).setVisibility(View.GONE);
		findViewById(R.id.tableRowporesultrow1).setVisibility(View.GONE);
		findViewById(R.id.tableRowporesultrow2).setVisibility(View.GONE);
		findViewById(R.id.tableRowporesultrow3).setVisibility(View.GONE);
		findViewById(R.id.tableRowporesultrow4).setVisibility(View.GONE);
		findViewById(R.id.tableRowporesultrow5).setVisibility(View.GONE);
		findViewById(R.id.tableRowporesultrow6).setVisibility(View.GONE);
		findViewById(R.id.tableRowporesultrow7).setVisibility(View.GONE);
		findViewById(R.id.tableRowporesultrow8).setVisibility(View.GONE);
		findViewById(R.id.tableRowporesultadditional).setVisibility(View.GONE);
	}

	/**
	 * Builds the adapter over poList and wires selection to a "Result" request; also stores the
	 * spinner in poSpinner, which doInBackground later reads for the selected name.
	 */
	public final void populateSpinner(Spinner spinner, String[] poList) {
		poSpinner = spinner;
		poAdapter = new ArrayAdapter<String>(this,R.layout.spinner_item, poList);
		poAdapter.setDropDownViewResource(R.layout.spinner_list_item);
		poSpinner.setAdapter(poAdapter);
		itemSelListener = new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view,
									   int pos, long id) {
				try {
					String centreName = poSpinner.getSelectedItem().toString();
					// Only the placeholder contains "SELECT", so choosing it, or starting on it,
					// sends no request.
					if(!centreName.contains("SELECT")) {
						requestMode = "Result";
						final AsyncTask<String, Void, String> task = new LocateTask();
						ProgressDialogManager.getInstance().show(LocatePOHome.this, "Please wait....", task);
						task.execute(getString(R.string.PSPUrl) + getString(R.string.POUrl));
					}
				} catch (Exception e) {
					AlertHelper.showMessage("ERROR ! Please Try Again....", LocatePOHome.this);
				}

			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		};
		poSpinner.setOnItemSelectedListener(itemSelListener);
		// Without saved state the spinner will not restore an old selection on recreation, which
		// would otherwise fire a request by itself.
		poSpinner.setSaveEnabled(false);
	}


	/**
	 * Runs one POST to the locate URL off the UI thread and then updates the views; the mode is
	 * read from the outer requestMode field.
	 */
	public class LocateTask extends AsyncTask<String, Void, String> {
		@Override
		public String doInBackground(String... urls) {
			String result = null;

			try {
				if ("FetchData".equalsIgnoreCase(requestMode)) {
					response = NetworkUtils.postForm(urls[0], null);
					result = response;
				} else if ("Result".equalsIgnoreCase(requestMode)) {
					// Adds the centre query parameter by looking up the selected display name in
					// poCodeMap, changing the URL in the passed array.
					urls[0] += "?centre="
							+ poCodeMap.get(poSpinner.getSelectedItem().toString());

					// The server marks line breaks with "####", which become real newlines here.
					response = NetworkUtils.postForm(urls[0], null).replaceAll("####", "\n");
					result = response;
				}

			} catch (Exception e) {
				result = null;
				response = null;
			}

			return result;
		}

		@Override
		public void onPostExecute(String result) {
			ProgressDialogManager.getInstance().dismiss();

			// NetworkUtils.errorMessage is static state set by the network helper; when it is
			// non-empty the reply is not parsed at all.
			if (StringUtils.isNotEmpty(NetworkUtils.errorMessage)) {
				// An error has occurred
				AlertDialog.Builder builder = new AlertDialog.Builder(
						LocatePOHome.this);
				builder.setMessage(NetworkUtils.errorMessage)
						.setTitle("Error")
						.setIcon(R.drawable.error)
						.setPositiveButton("Cancel",
								(dialog, which) -> {
									dialog.dismiss();
									// Cancel starts an intent with the action string "HomePage",
									// not the HomePage class used in onBackPressed.
									Intent intent = new Intent("HomePage");
									startActivity(intent);
								});
				builder.show();
			} else // No errors
			{
				try {
					if ("FetchData".equalsIgnoreCase(requestMode)) {

						parsePoList(result);
						setSpinnerAdapter(LocatePOHome.this,
								(Spinner) findViewById(R.id.Spinnerpohome41), poList);
					} else if ("Result".equalsIgnoreCase(requestMode)) {
						parseResultFields(result);
						// Old rows are cleared before any new values are written.
						clearResultViews(LocatePOHome.this);

						// A reply without the psas marker closes the screen instead of showing an
						// error.
						if (response != null && response.contains("<psas>")) {
							if (error == null) {
								findViewById(R.id.tableLayoutporesult2).setVisibility(View.VISIBLE);
								((TextView) findViewById(R.id.TextViewporesultaddress)).setText(resultValues[0]
										+ "\n\n" + resultValues[1] + "\n");
								// Puts each "Note" on a new line in the jurisdiction text.
								resultValues[2] = resultValues[2].replace("Note",
										"\nNote");
								((TextView) findViewById(R.id.TextViewporesultjuridiction)).setText(resultValues[2]);

								if(resultValues[3] != null) {
									// Rows are split on "@@@@" and columns on "::::"; "Dist
									// A::::Office X@@@@Dist B::::Office Y" fills rows 1 and 2. An
									// entry without "::::" throws on line[1] and ends in the retry
									// message below.
									String[] juris = resultValues[3].split("@@@@");
									findViewById(R.id.tableRowporesultcolumn1).setVisibility(View.VISIBLE);
									for (int i = 0; i < juris.length; i++) {
										String[] line = juris[i].split("::::");

										switch (i) {
											case 0:
												((TextView) findViewById(R.id.TextViewporesultcol10)).setText(line[0]);
												((TextView) findViewById(R.id.TextViewporesultcol11)).setText(line[1]);
												findViewById(R.id.tableRowporesultrow1).setVisibility(View.VISIBLE);
												break;

											case 1:
												((TextView) findViewById(R.id.TextViewporesultcol20)).setText(line[0]);
												((TextView) findViewById(R.id.TextViewporesultcol21)).setText(line[1]);
												findViewById(R.id.tableRowporesultrow2).setVisibility(View.VISIBLE);
												break;

											case 2:
												((TextView) findViewById(R.id.TextViewporesultcol30)).setText(line[0]);
												((TextView) findViewById(R.id.TextViewporesultcol31)).setText(line[1]);
												findViewById(R.id.tableRowporesultrow3).setVisibility(View.VISIBLE);
												break;

											case 3:
												((TextView) findViewById(R.id.TextViewporesultcol40)).setText(line[0]);
												((TextView) findViewById(R.id.TextViewporesultcol41)).setText(line[1]);
												findViewById(R.id.tableRowporesultrow4).setVisibility(View.VISIBLE);
												break;

											case 4:
												((TextView) findViewById(R.id.TextViewporesultcol50)).setText(line[0]);
												((TextView) findViewById(R.id.TextViewporesultcol51)).setText(line[1]);
												findViewById(R.id.tableRowporesultrow5).setVisibility(View.VISIBLE);
												break;

											case 5:
												((TextView) findViewById(R.id.TextViewporesultcol60)).setText(line[0]);
												((TextView) findViewById(R.id.TextViewporesultcol61)).setText(line[1]);
												findViewById(R.id.tableRowporesultrow6).setVisibility(View.VISIBLE);
												break;

											case 6:
												((TextView) findViewById(R.id.TextViewporesultcol70)).setText(line[0]);
												((TextView) findViewById(R.id.TextViewporesultcol71)).setText(line[1]);
												findViewById(R.id.tableRowporesultrow7).setVisibility(View.VISIBLE);
												break;

											case 7:
												((TextView) findViewById(R.id.TextViewporesultcol80)).setText(line[0]);
												((TextView) findViewById(R.id.TextViewporesultcol81)).setText(line[1]);
												findViewById(R.id.tableRowporesultrow8).setVisibility(View.VISIBLE);
												break;

											// Only the first eight rows have views; any further
											// rows are dropped.
											default:
												break;
										}
									}
								}

								// The additional row is shown only when the tag was present.
								if (resultValues[4] != null) {
									((TextView) findViewById(R.id.TextViewporesultadditional))
											.setText(resultValues[4]);
									findViewById(R.id.tableRowporesultadditional).setVisibility(View.VISIBLE);
								}
							} else {
								// A server error tag hides the result table and shows the server's
								// own error text.
								findViewById(R.id.tableLayoutporesult2).setVisibility(View.GONE);
								findViewById(R.id.tableRowporesultadditional).setVisibility(View.GONE);

								AlertHelper.showMessage(error, LocatePOHome.this);
							}
						} else {
							finish();
						}
					}
				}// End else
				catch (Exception e) {
					// Catches any failure while parsing or drawing the reply, such as a missing
					// tag or a short table row, and shows a generic retry message.
					AlertHelper.showMessage("PLEASE TRY AGAIN ....", LocatePOHome.this);
				}
			}
		}
	}


	/**
	 * Static wrapper that delegates to populateSpinner on the given activity.
	 */
	public static void setSpinnerAdapter(LocatePOHome ctrl,
										 Spinner centreSpinner, String[] listValues) {
		ctrl.populateSpinner(centreSpinner, listValues);
	}

	/**
	 * Static wrapper that delegates to hideResultRows on the given activity.
	 */
	public static void clearResultViews(LocatePOHome ctrl) {
		ctrl.hideResultRows();
	}
}
