/*
 * Fetches a country list from a server, shows it in a spinner, and loads the missions of the
 * chosen country into a grid. onCreate sets requestType to "FetchData" and runs MissionTask. Its
 * onPostExecute calls parseCountries and then setupSpinner. Choosing a real country sets
 * requestType to "Result" and runs MissionTask again with the country code added. That second
 * result goes through parseMissions and buildMissionItems into the grid adapter. Both background
 * and UI code read and write the shared fields requestType, response, errorMessage and
 * countryCodes.
 */
package gov.fenriria.psp.online.locate;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import gov.fenriria.psp.R;
import gov.fenriria.psp.online.home.HomePage;
import gov.fenriria.psp.online.secure.ApplicantHomeActivity;

import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;
import unnamed.ProgressDialogManager;
import unnamed.BaseActivity;
import unnamed.ResultAdapter;
import unnamed.ResultItem;
import unnamed.XmlTagReader;
import unnamed.AlertHelper;
import unnamed.NetworkUtils;

/**
 * Activity responsible for locate mission home screen.
 */
public class LocateMissionHome extends BaseActivity {

	public Spinner countrySpinner = null;
	public ArrayAdapter<String> countryAdapter = null;
	public AdapterView.OnItemSelectedListener countrySelectionListener = null;
	/**
	 * Keyed by the index in missionEntries; onPostExecute clears it before each mission result, so
	 * only the latest country's missions remain.
	 */
	public SparseArray<ResultItem> missionItems = new SparseArray<ResultItem>();
	public ResultAdapter missionGridAdapter = null;
	public GridView missionGrid;
	/**
	 * Raw reply of the last request, written in doInBackground; null after a failed request.
	 */
	public String response = null;
	/**
	 * Value of the reply's "error" tag as read by the parse methods; null means the reply has no
	 * error tag.
	 */
	public String errorMessage = null;
	/**
	 * Chooses the branch in both doInBackground and onPostExecute, so it must be set before
	 * execute is called.
	 */
	public String requestType;
	/**
	 * Maps each displayed country name to its code; because parseCountries builds it only while it
	 * is null, the list is parsed once per activity.
	 */
	public HashMap<String, String> countryCodes = null;
	/**
	 * Each entry holds four fields joined by "@@@@": title, address, e-mail and website.
	 */
	public String[] missionEntries = null;// missions
	public String[] countries = null; // countries

	/**
	 * Needs parseMissions to have filled missionEntries; an entry with fewer than four fields
	 * throws, and that is caught by the caller in onPostExecute.
	 */
	public void buildMissionItems() {
		for (int i = 0; i < missionEntries.length; i++) {
			String[] mission = missionEntries[i].split("@@@@", -1);
			// The first field is the title shown in the grid; the other three become the details
			// in order. The limit -1 keeps an empty e-mail or website as an empty detail.
			ResultItem missionItem = new ResultItem(mission[0]);
			missionItem.details.add(mission[1]);
			missionItem.details.add(mission[2]);
			missionItem.details.add(mission[3]);
			missionItems.append(i, missionItem);
		}
	}

	/**
	 * Parses countries list.
	 * 
	 * @param missionHome
	 *            server response
	 */
	public void parseCountries(String missionHome) {
		try {
			// Once countryCodes exists, later calls change nothing and keep the earlier countries
			// array.
			if (countryCodes == null) {
				countryCodes = new HashMap<String, String>();
				if (missionHome != null) {
					if (missionHome.contains("<psas>")) {
						errorMessage = XmlTagReader.getTagValue(missionHome, "error");
						if (errorMessage == null) {
							String CountryList = XmlTagReader.getTagValue(missionHome, "Country");
							// Drops the first and last characters and splits on commas. For
							// example, "{01=Land, North, 02=Other}" gives "01=Land", " North" and
							// " 02=Other". The loop below merges the second piece into "01=Land,
							// North", and count drops from 3 to 2.
							String[] Countries = CountryList.substring(1, CountryList.length() - 1)
									.split(",");
							int count = Countries.length;
							// entries without "=" belong to the previous country name
							for (int i = 0; i < Countries.length; i++) {
								if (!Countries[i].contains("=")) {
									Countries[i - 1] = Countries[i - 1] + ","
											+ Countries[i];
									Countries[i] = null;
									count--;
								}
							}
							// One extra slot holds the placeholder at index 0; because it contains
							// "SELECT", the spinner listener ignores it.
							countries = new String[count + 1];
							countries[0] = "---- SELECT ----";
							for (int j = 0, k = Countries.length, n = 0; j < k; j++) {
								String s = Countries[j];
								if (s != null) {
									// Text before "=" is the code and text after it is the name.
									// The name is shown, and the map goes from name to code.
									String s2[] = s.split("=");
									countries[++n] = s2[1].trim();
									countryCodes.put(s2[1].trim(), s2[0].trim());
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			// On any parse failure countries may stay null, and onPostExecute then skips building
			// the spinner.
			AlertHelper.showMessage("An Error has occured. Please Try Again Later....", this);
		}
	}

	public void parseMissions(String missionUrL) {
		if (missionUrL != null) {
			if (missionUrL.contains("<psas>")) {
				errorMessage = XmlTagReader.getTagValue(missionUrL, "error");
				if (errorMessage == null) {
					String missionList = XmlTagReader.getTagValue(missionUrL, "MissionList");
					// Removes two characters at each end, then splits the records on "}, {".
					missionList = missionList.substring(2, missionList.length() - 2);
					String[] missions = missionList.split("\\}, \\{");

					missionEntries = new String[missions.length];
					// Each record must hold these markers in this order, because every field runs
					// from the end of one marker to the start of the next.
					String tags[] = { "PBO_SHORT_NAME=", ", PBO_ADDRESS=", ", PBO_NAME=",
							", PBO_EMAIL_ID=", ", WEBSITE=" };
					int index[] = new int[5];

					for (int i = 0; i < missions.length; i++) {
						index[0] = missions[i].indexOf(tags[0]);
						index[1] = missions[i].indexOf(tags[1]);
						index[2] = missions[i].indexOf(tags[2]);
						index[3] = missions[i].indexOf(tags[3]);
						index[4] = missions[i].indexOf(tags[4]);

						// For example, "PBO_SHORT_NAME=X, PBO_ADDRESS=Y, PBO_NAME=Z,
						// PBO_EMAIL_ID=e, WEBSITE=w" becomes "X\n( Z )@@@@Y@@@@e@@@@w", so the
						// title combines the short and full names.
						missionEntries[i] = missions[i]
								.substring(index[0] + tags[0].length(), index[1])
								+ "\n( "
								+ missions[i].substring(index[2] + tags[2].length(), index[3])
								+ " )"
								+ "@@@@"
								+ missions[i]
										.substring(index[1] + tags[1].length(), index[2])
								+ "@@@@"
								+ missions[i].substring(index[3] + tags[3].length(), index[4])
								+ "@@@@"
								+ missions[i].substring(index[4] + tags[4].length());
					}
				}
			}
		}
	}

	public final void setupSpinner(Spinner spItem, String[] items) {
		countrySpinner = spItem;
		countryAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item, items);
		countryAdapter.setDropDownViewResource(R.layout.spinner_list_item);
		countrySpinner.setAdapter(countryAdapter);

		countrySelectionListener = new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				try {
					// Skips the placeholder, including the selection the spinner reports for
					// position 0 when it first lays out.
					if (!countrySpinner.getSelectedItem().toString().contains("SELECT")) {
						requestType = "Result";
						AsyncTask<String, Void, String> task = new MissionTask();
						ProgressDialogManager.getInstance().show(LocateMissionHome.this, "Please wait....",
								task);
						// Uses the same URL as the country request; doInBackground appends the
						// country query for the "Result" branch.
						task.execute(getString(R.string.PSPUrl) + getString(R.string.LMUrl));
					}
				} catch (Exception e) {
					AlertHelper.showMessage("ERROR ! Please Try Again....", LocateMissionHome.this);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

			}
		};
		countrySpinner.setOnItemSelectedListener(countrySelectionListener);
		// Stops the spinner from saving and restoring its selection with the view state.
		countrySpinner.setSaveEnabled(false);
	}

	/**
	 * Mission task.
	 */
	public class MissionTask extends AsyncTask<String, Void, String> {

		@Override
		public String doInBackground(String... messageResponse) {

			String result = null;

			try {
				// Runs off the UI thread but reads requestType, the spinner selection and
				// countryCodes, all of which are set on the UI thread before execute.
				if ("FetchData".equalsIgnoreCase(requestType)) {
					result = NetworkUtils.postForm(messageResponse[0], null);
					response = result;
				} else if ("Result".equalsIgnoreCase(requestType)) {
					// Looks up the code by the displayed name and sends it as the "country" query
					// parameter.
					messageResponse[0] = messageResponse[0] + "?country="
							+ countryCodes.get(countrySpinner.getSelectedItem().toString());
					result = NetworkUtils.postForm(messageResponse[0], null);
					response = result;
				}
			} catch (Exception e) {
				// On failure both response and the returned result are null.
				response = null;
				e.getMessage();
			}

			return result;
		}

		@Override
		public void onPostExecute(final String result) {
			ProgressDialogManager.getInstance().dismiss();
			// A non-empty network error message takes priority over any parsing and shows the
			// error dialog instead.
			if (!StringUtils.isNotEmpty(NetworkUtils.errorMessage)) {
				if ("FetchData".equalsIgnoreCase(requestType)) {
					parseCountries(result);
					// countries stays null when the list could not be parsed.
					if (countries != null) {
						setupSpinner((Spinner) findViewById(R.id.Spinnermissionhome41), countries);
					}
				} else if ("Result".equalsIgnoreCase(requestType)) {
					missionItems.clear();
					try {
						// A record without its markers or a reply without the list throws here
						// and ends in the catch below.
						parseMissions(result);
						// Checks response rather than result; the two hold the same string after a
						// successful request. A reply without "<psas>" closes the screen.
						if (response != null && response.contains("<psas>")) {
							if (errorMessage == null) {
								buildMissionItems();
							} else {
								AlertHelper.showMessage(errorMessage, LocateMissionHome.this);
							}
						} else {
							finish();
						}
					} catch (Exception e) {
						AlertHelper.showMessage("Please Try Again Later....", LocateMissionHome.this);
					}
					// Runs even after an error message, so the grid then shows the cleared, empty
					// list.
					missionGridAdapter = new ResultAdapter(LocateMissionHome.this, missionItems);
					missionGrid = (GridView) findViewById(R.id.grid);
					missionGrid.setAdapter(missionGridAdapter);

				}
			} else {
				AlertDialog.Builder dialog = new AlertDialog.Builder(LocateMissionHome.this);
				dialog.setMessage(NetworkUtils.errorMessage).setTitle("Error")
						.setIcon(R.drawable.error)
						.setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								dialog.dismiss();
								// Starts an intent with the action string "HomePage" after the
								// dialog closes.
								startActivity(new Intent("HomePage"));
							}
						});
				dialog.show();
			}
		}
	}

	
	private void onHomeClick(View v) {
		onBackPressed();
	}

	@Override
	public void onBackPressed() {
		// Logged-in users return to the applicant home. Guests open HomePage in a new task with
		// the home category and a slide-right animation.
		if (AlertHelper.isLoggedIn) {
			startActivity(new Intent(this, ApplicantHomeActivity.class));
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
		setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// findViewById runs before inflation, so content_frame must already be in the window's
		// layout.
		ViewGroup contentFrameLayout = (ViewGroup) findViewById(R.id.content_frame);
		getLayoutInflater().inflate(R.layout.activity_locate_mission_home,
				contentFrameLayout, true);

		try {
			TextView tvTitle = (TextView) findViewById(R.id.tv_name);
			tvTitle.setText(R.string.locate_mission);

			// Guests get a home button in place of the menu and drawer.
			if (!AlertHelper.isLoggedIn) {
				findViewById(R.id.rl_menu).setVisibility(View.GONE);
				findViewById(R.id.menuDrawer).setVisibility(View.GONE);
				findViewById(R.id.home).setVisibility(View.VISIBLE);
				findViewById(R.id.home).setOnClickListener(v -> onHomeClick(v));
			}

			// Without a connection the screen closes and no request is made.
			if (!NetworkUtils.isNetworkAvailable(getSystemService(CONNECTIVITY_SERVICE))) {
				AlertHelper.showMessage("CONNECTION UNAVAILABLE !", this);
				finish();
			} else {
				requestType = "FetchData";
				AsyncTask<String, Void, String> task = new MissionTask();
				ProgressDialogManager.getInstance().show(LocateMissionHome.this, "Please wait....", task);
				task.execute(getString(R.string.PSPUrl) + getString(R.string.LMUrl));
			}

		} catch (Exception e) {
			// Any setup failure shows a message and then navigates away through onBackPressed.
			AlertHelper.showMessage("An Error has Occured!! Please try again.", this);
			onBackPressed();
		}
	}
}
