/*
 * Runs a fee calculator screen: it downloads the choices for seven dropdowns, shows or hides each
 * dropdown's rows as earlier choices are made, and asks the server for the fee once every visible
 * dropdown holds a real choice. onCreate starts a FeeTask in mode "0", and its onPostExecute
 * parses the reply into options and valueMap, binds the spinners and hides every row but the
 * service type. Each selection then runs updateFieldVisibility before fetchFee, because fetchFee
 * reads which rows are visible to build the query. A FeeTask in mode "1" then shows the returned
 * fee.
 */
package gov.fenriria.psp.online.fee;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import gov.fenriria.psp.R;
import gov.fenriria.psp.online.home.HomePage;
import gov.fenriria.psp.online.secure.ApplicantHomeActivity;

import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;
import unnamed.ProgressDialogManager;
import unnamed.BaseActivity;
import unnamed.ResponseMap;
import unnamed.JsonParser;
import unnamed.XmlTagReader;
import unnamed.AlertHelper;
import unnamed.NetworkUtils;

public class CalculateFee extends BaseActivity {

	/**
	 * Indexed by field: 0 service type, 1 age, 2 reason, 3 expired, 4 validity, 5 pages, 6 scheme,
	 * matching the bindings in FeeTask.onPostExecute; entries stay null until the first form load
	 * succeeds.
	 */
	public Spinner[] spinners = new Spinner[7];
	public ArrayAdapter<String>[] adapters = new ArrayAdapter[7];
	public OnItemSelectedListener[] listeners = new OnItemSelectedListener[7];
	/**
	 * Rebuilt on each fetchFee: appendParam for index 0 overwrites it with the service pair, and
	 * later steps append further &name=code pairs.
	 */
	public String query = "";
	/**
	 * Null until parseFormData succeeds once; after that, later parseFormData calls return at
	 * once. Entry 0 of each list is the placeholder.
	 */
	public String[][] options = null;
	/**
	 * Text of the error tag from the form data, or null; checked after parsing so the spinners are
	 * not bound.
	 */
	public String error = null;
	/**
	 * Maps each shown label, trimmed, to the code sent to the server, for all seven lists
	 * together; a label repeated in two lists keeps the code put last. The placeholder is never a
	 * key, so a null lookup means no real choice.
	 */
	public HashMap<String, String> valueMap = null;

	/**
	 * Target of the home button's lambda when nobody is logged in.
	 */
	private void goBack(View v) {
		onBackPressed();
	}

	/**
	 * Called once after binding: hides every row except the service type, puts spinners 1 to 6
	 * back on the placeholder, and makes the fee row INVISIBLE so it still keeps its space in the
	 * layout.
	 */
	public final void resetFields() {
		findViewById(R.id.tableRowAge1).setVisibility(View.GONE);
		findViewById(R.id.tableRowAge2).setVisibility(View.GONE);
		spinners[1].setSelection(0);
		findViewById(R.id.tableRowReason1).setVisibility(View.GONE);
		findViewById(R.id.tableRowReason2).setVisibility(View.GONE);
		spinners[2].setSelection(0);
		findViewById(R.id.tableRowExpired1).setVisibility(View.GONE);
		findViewById(R.id.tableRowExpired2).setVisibility(View.GONE);
		spinners[3].setSelection(0);
		findViewById(R.id.tableRowValidity1).setVisibility(View.GONE);
		findViewById(R.id.tableRowValidity2).setVisibility(View.GONE);
		spinners[4].setSelection(0);
		findViewById(R.id.tableRowPages1).setVisibility(View.GONE);
		findViewById(R.id.tableRowPages2).setVisibility(View.GONE);
		spinners[5].setSelection(0);
		findViewById(R.id.tableRowScheme1).setVisibility(View.GONE);
		findViewById(R.id.tableRowScheme2).setVisibility(View.GONE);
		spinners[6].setSelection(0);
		findViewById(R.id.tableRowFeeAmount).setVisibility(View.INVISIBLE);
	}

	/**
	 * Needs options[n] filled first, since the adapter is built from it. Each listener runs
	 * updateFieldVisibility before fetchFee because appendParam decides what to send by reading
	 * row visibility.
	 */
	public final void bindSpinnerField(Spinner spinner, final int n) {
		spinners[n] = spinner;
		adapters[n] = new ArrayAdapter<>(this, R.layout.spinner_item, options[n]);
		adapters[n].setDropDownViewResource(R.layout.spinner_list_item);
		spinners[n].setAdapter(adapters[n]);
		listeners[n] = new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				updateFieldVisibility();
				fetchFee();
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		};
		spinners[n].setOnItemSelectedListener(listeners[n]);
		// Stops the spinner from saving and restoring its own selection with the view state.
		spinners[n].setSaveEnabled(false);
	}

	@Override
	public void onBackPressed() {
		// AlertHelper.isLoggedIn decides whether back leads to the applicant home or to the public home page
		// with its slide animation.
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
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		try {
			// findViewById can only find content_frame if the layout set up before this point
			// contains it.
			ViewGroup contentFrame = (ViewGroup) findViewById(R.id.content_frame);
			LayoutInflater inflater = getLayoutInflater();
			inflater.inflate(R.layout.activity_calculate_fee, contentFrame, true);
			((TextView) findViewById(R.id.tv_name)).setText(getString(R.string.feeCalc));
			// Guests get no menu or drawer; the home button takes them back instead.
			if (!AlertHelper.isLoggedIn) {
				findViewById(R.id.rl_menu).setVisibility(View.GONE);
				findViewById(R.id.menuDrawer).setVisibility(View.GONE);
				findViewById(R.id.home).setVisibility(View.VISIBLE);
				findViewById(R.id.home).setOnClickListener(v -> goBack(v));
			}
			// Mode "0" asks for the option lists; the URL is the two string resources joined with
			// no query.
			String[] param = new String[2];
			if (NetworkUtils.isNetworkAvailable(getSystemService(CONNECTIVITY_SERVICE))) {
				FeeTask feeTask = new FeeTask();
				param[0] = "0";
				param[1] = getString(R.string.PSPUrl) + getString(R.string.CFUrl);
				// The dialog is handed the task, and FeeTask.onPostExecute dismisses it.
				ProgressDialogManager.getInstance().show(this, "Please wait....", feeTask);
				feeTask.execute(param);
			} else {
				AlertHelper.showMessage("CONNECTION UNAVAILABLE !", this);
				// With no connection the screen closes right after the message.
				finish();
			}
		} catch (Exception e) {
			AlertHelper.showMessage("An Error has Occured!! Please try again.", CalculateFee.this);
			onBackPressed();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The action bar up button acts like the back key.
		if (id == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Reads the tag's text, drops its first and last characters and splits the rest on commas and
	 * then on '='. With a tag value of {1=Fresh,2=Reissue} the list becomes placeholder, Fresh,
	 * Reissue and valueMap gains Fresh to 1 and Reissue to 2. A pair without '=' leaves keyVal
	 * with one entry, so reading keyVal[1] throws.
	 */
	public final void parseOptions(String formData, String tag, int n) {
		String tmp = XmlTagReader.getTagValue(formData, tag);
		String[] params = tmp.substring(1, tmp.length() - 1).split(",");
		String[] proxOptions = new String[params.length + 1];
		proxOptions[0] = "---- SELECT ----";
		for (int i = 0; i < params.length; i++) {
			String[] keyVal = params[i].split("=");
			// A label equal to Goes, in any case, is renamed; the new text contains gep, which the
			// type checks in fetchFee and updateFieldVisibility look for.
			if ("Goes".equalsIgnoreCase(keyVal[1]))
				keyVal[1] = "Background Verification for GEP";
			proxOptions[i + 1] = keyVal[1];
			valueMap.put(keyVal[1].trim(), keyVal[0].trim());
		}
		options[n] = proxOptions;
	}

	/**
	 * Parses only a reply containing <psas>, and only while options is null; an error tag returns
	 * before options is set, so no list is built.
	 */
	public void parseFormData(String formData) {
		if (options != null || formData == null || !formData.contains("<psas>"))
			return;
		error = XmlTagReader.getTagValue(formData, "error");
		if (error != null)
			return;
		options = new String[7][];
		valueMap = new HashMap<>();
		parseOptions(formData, "type", 0);
		parseOptions(formData, "age", 1);
		parseOptions(formData, "reason", 2);
		// Expired has fixed choices not taken from the reply; YES and NO go out as Y and N.
		options[3] = new String[] { "---- SELECT ----", "YES", "NO" };
		valueMap.put("YES", "Y");
		valueMap.put("NO", "N");
		parseOptions(formData, "validity", 4);
		parseOptions(formData, "pages", 5);
		parseOptions(formData, "scheme", 6);
	}

	/**
	 * Clears the old fee, then builds query from every visible row; if a visible spinner still
	 * shows a label containing select, the loop stops and no request is sent. A failure here shows
	 * a connection error message.
	 */
	public void fetchFee() {
		try {
			((TextView) findViewById(R.id.TextViewFeeAmountResult)).setText("");
			findViewById(R.id.tableRowFeeAmount).setVisibility(View.INVISIBLE);
			boolean b = true;
			for (int i = 0; i < 7; i++) {
				if (appendParam(i)) {
					if (spinners[i].getSelectedItem().toString().toLowerCase().contains("select")) {
						b = false;
						break;
					}
				}
			}
			// Validity is added from the age choice for every type except those with pcc or gep in
			// the label, and pages is added for every type.
			if (b) {
				if (!spinners[0].getSelectedItem().toString().toLowerCase().contains("pcc")
						&& !spinners[0].getSelectedItem().toString().toLowerCase().contains("gep"))
					appendValidityParam();
				appendPagesParam();
				String[] param = new String[2];
				FeeTask feeTask = new FeeTask();
				param[0] = "1";
				// Example: a pcc type with code 3 leaves only the type row visible, the age
				// spinner shows the placeholder without above, so the URL ends
				// ?mode=127&service=3&pages= followed by the first pages option's code.
				param[1] = getString(R.string.PSPUrl) + getString(R.string.CFUrl) + "?mode=127" + query;
				ProgressDialogManager.getInstance().show(this, "Please wait....", feeTask);
				feeTask.execute(param);
			}
		} catch (Exception e) {
			AlertHelper.showMessage("CONNECTION ERROR", CalculateFee.this);
		}
	}

	/**
	 * Picks the second pages option's code when the age label contains above, else the first; it
	 * reads list positions, not the pages spinner.
	 */
	public void appendPagesParam() {
		if (!spinners[1].getSelectedItem().toString().toLowerCase().contains("above")) {
			query += "&pages=" + valueMap.get(options[5][1]);
		} else {
			query += "&pages=" + valueMap.get(options[5][2]);
		}
	}

	/**
	 * Age labels with less take the first validity code, those with above the second; any other
	 * age adds nothing.
	 */
	public void appendValidityParam() {
		if (spinners[1].getSelectedItem().toString().toLowerCase().contains("less")) {
			query += "&validity=" + valueMap.get(options[4][1]);
		} else if (spinners[1].getSelectedItem().toString().toLowerCase().contains("above")) {
			query += "&validity=" + valueMap.get(options[4][2]);
		}
	}

	/**
	 * Returns true only when the field's row is visible, after adding its code; case 0 replaces
	 * query instead of appending, which drops the previous request. A placeholder label is not in
	 * valueMap and would go out as null, but fetchFee stops before sending in that case.
	 */
	public final boolean appendParam(int n) {
		switch (n) {
		case 0:
			if (findViewById(R.id.tableRowType1).getVisibility() == View.VISIBLE) {
				query = "&service=" + valueMap.get(spinners[0].getSelectedItem().toString());
			} else
				return false;
			break;
		case 1:
			if (findViewById(R.id.tableRowAge1).getVisibility() == View.VISIBLE) {
				query += "&age=" + valueMap.get(spinners[1].getSelectedItem().toString());
			} else
				return false;
			break;
		case 2:
			if (findViewById(R.id.tableRowReason1).getVisibility() == View.VISIBLE) {
				query += "&reason=" + valueMap.get(spinners[2].getSelectedItem().toString());
			} else
				return false;
			break;
		case 3:
			if (findViewById(R.id.tableRowExpired1).getVisibility() == View.VISIBLE) {
				query += "&expired=" + valueMap.get(spinners[3].getSelectedItem().toString());
			} else
				return false;
			break;
		case 4:
			if (findViewById(R.id.tableRowValidity1).getVisibility() == View.VISIBLE) {
				query += "&validity=" + valueMap.get(spinners[4].getSelectedItem().toString());
			} else
				return false;
			break;
		case 5:
			if (findViewById(R.id.tableRowPages1).getVisibility() == View.VISIBLE) {
				query += "&pages=" + valueMap.get(spinners[5].getSelectedItem().toString());
			} else
				return false;
			break;
		case 6:
			if (findViewById(R.id.tableRowScheme1).getVisibility() == View.VISIBLE) {
				query += "&scheme=" + valueMap.get(spinners[6].getSelectedItem().toString());
			} else
				return false;
			break;
		default:
			return false;
		}
		return true;
	}

	/**
	 * Walks the choices in field order, each step showing or hiding the rows that depend on it and
	 * putting hidden spinners back on the placeholder so fetchFee skips them. Steps run only when
	 * their spinner holds a real choice, and later steps can undo earlier ones in the same pass.
	 */
	public final void updateFieldVisibility() {
		findViewById(R.id.tableRowFeeAmount).setVisibility(View.INVISIBLE);
		((TextView) findViewById(R.id.TextViewFeeAmountResult)).setText("");
		if (valueMap.get(spinners[0].getSelectedItem().toString()) != null) {
			// A type with pcc or gep needs no other fields; any other type asks for age and
			// scheme.
			if (spinners[0].getSelectedItem().toString().toLowerCase().contains("pcc")
					|| spinners[0].getSelectedItem().toString().toLowerCase().contains("gep")) {
				findViewById(R.id.tableRowAge1).setVisibility(View.GONE);
				findViewById(R.id.tableRowAge2).setVisibility(View.GONE);
				spinners[1].setSelection(0);
				findViewById(R.id.tableRowReason1).setVisibility(View.GONE);
				findViewById(R.id.tableRowReason2).setVisibility(View.GONE);
				spinners[2].setSelection(0);
				findViewById(R.id.tableRowExpired1).setVisibility(View.GONE);
				findViewById(R.id.tableRowExpired2).setVisibility(View.GONE);
				spinners[3].setSelection(0);
				findViewById(R.id.tableRowValidity1).setVisibility(View.GONE);
				findViewById(R.id.tableRowValidity2).setVisibility(View.GONE);
				spinners[4].setSelection(0);
				findViewById(R.id.tableRowPages1).setVisibility(View.GONE);
				findViewById(R.id.tableRowPages2).setVisibility(View.GONE);
				spinners[5].setSelection(0);
				findViewById(R.id.tableRowScheme1).setVisibility(View.GONE);
				findViewById(R.id.tableRowScheme2).setVisibility(View.GONE);
				spinners[6].setSelection(0);
			} else {
				findViewById(R.id.tableRowAge1).setVisibility(View.VISIBLE);
				findViewById(R.id.tableRowAge2).setVisibility(View.VISIBLE);
				findViewById(R.id.tableRowScheme1).setVisibility(View.VISIBLE);
				findViewById(R.id.tableRowScheme2).setVisibility(View.VISIBLE);
			}
		}
		if (valueMap.get(spinners[1].getSelectedItem().toString()) != null) {
			// Types labelled fresh skip reason and expired.
			if (spinners[0].getSelectedItem().toString().toLowerCase().contains("fresh")) {
				findViewById(R.id.tableRowReason1).setVisibility(View.GONE);
				findViewById(R.id.tableRowReason2).setVisibility(View.GONE);
				spinners[2].setSelection(0);
				findViewById(R.id.tableRowExpired1).setVisibility(View.GONE);
				findViewById(R.id.tableRowExpired2).setVisibility(View.GONE);
				spinners[3].setSelection(0);
			} else {
				findViewById(R.id.tableRowReason1).setVisibility(View.VISIBLE);
				findViewById(R.id.tableRowReason2).setVisibility(View.VISIBLE);
			}
			// An age with above shows pages; otherwise pages is hidden unless the validity choice
			// contains 10.
			if (spinners[1].getSelectedItem().toString().toLowerCase().contains("above")) {
				findViewById(R.id.tableRowPages1).setVisibility(View.VISIBLE);
				findViewById(R.id.tableRowPages2).setVisibility(View.VISIBLE);
			} else if (!spinners[4].getSelectedItem().toString().toLowerCase().contains("10")) {
				findViewById(R.id.tableRowPages1).setVisibility(View.GONE);
				findViewById(R.id.tableRowPages2).setVisibility(View.GONE);
				spinners[5].setSelection(0);
			}
			// Ages whose label has a hyphen ask for validity.
			if (spinners[1].getSelectedItem().toString().toLowerCase().contains("-")) {
				findViewById(R.id.tableRowValidity1).setVisibility(View.VISIBLE);
				findViewById(R.id.tableRowValidity2).setVisibility(View.VISIBLE);
			} else {
				findViewById(R.id.tableRowValidity1).setVisibility(View.GONE);
				findViewById(R.id.tableRowValidity2).setVisibility(View.GONE);
				spinners[4].setSelection(0);
			}
		}
		if (valueMap.get(spinners[2].getSelectedItem().toString()) != null) {
			// Only a reason containing lost asks whether the old item expired.
			if (spinners[2].getSelectedItem().toString().toLowerCase().contains("lost")) {
				findViewById(R.id.tableRowExpired1).setVisibility(View.VISIBLE);
				findViewById(R.id.tableRowExpired2).setVisibility(View.VISIBLE);
			} else {
				findViewById(R.id.tableRowExpired1).setVisibility(View.GONE);
				findViewById(R.id.tableRowExpired2).setVisibility(View.GONE);
				spinners[3].setSelection(0);
			}
		}
		if (valueMap.get(spinners[3].getSelectedItem().toString()) != null) {
			// Example: expired YES with an age containing a hyphen shows validity; NO hides it
			// and, for a lost reason and an age without above, hides pages too.
			if (spinners[3].getSelectedItem().toString().toLowerCase().contains("yes")) {
				if (spinners[1].getSelectedItem().toString().toLowerCase().contains("-")) {
					findViewById(R.id.tableRowValidity1).setVisibility(View.VISIBLE);
					findViewById(R.id.tableRowValidity2).setVisibility(View.VISIBLE);
				}
			} else {
				findViewById(R.id.tableRowValidity1).setVisibility(View.GONE);
				findViewById(R.id.tableRowValidity2).setVisibility(View.GONE);
				spinners[4].setSelection(0);
				if (valueMap.get(spinners[2].getSelectedItem().toString()) != null) {
					if (spinners[2].getSelectedItem().toString().toLowerCase().contains("lost")) {
						if (!spinners[1].getSelectedItem().toString().toLowerCase().contains("above")) {
							findViewById(R.id.tableRowPages1).setVisibility(View.GONE);
							findViewById(R.id.tableRowPages2).setVisibility(View.GONE);
						}
					}
				}
			}
		}
		if (valueMap.get(spinners[4].getSelectedItem().toString()) != null) {
			// A validity label containing 10 shows pages, any other hides it.
			if (spinners[4].getSelectedItem().toString().toLowerCase().contains("10")) {
				findViewById(R.id.tableRowPages1).setVisibility(View.VISIBLE);
				findViewById(R.id.tableRowPages2).setVisibility(View.VISIBLE);
			} else {
				findViewById(R.id.tableRowPages1).setVisibility(View.GONE);
				findViewById(R.id.tableRowPages2).setVisibility(View.GONE);
				spinners[5].setSelection(0);
			}
		}
	}

	/**
	 * Runs one POST off the UI thread; params[0] picks the mode ("0" loads the lists, "1" fetches
	 * a fee) and params[1] is the URL.
	 */
	public class FeeTask extends AsyncTask<String, String, String> {

		@Override
		public String doInBackground(String... params) {
			ResponseMap resultMap = new ResponseMap();
			// A failed call or an unknown mode leaves the map without a type, so onPostExecute
			// matches neither branch.
			try {
				if (params[0].equalsIgnoreCase("0")) {
					String resultString = NetworkUtils.postForm(params[1], null);
					resultMap.put("type", "FetchData");
					resultMap.put("resultString", resultString);
				} else if (params[0].equalsIgnoreCase("1")) {
					String resultString = NetworkUtils.postForm(params[1], null);
					resultMap.put("type", "Result");
					resultMap.put("resultString", resultString);
				}
			} catch (Exception e) {
			}
			// The reply goes back to the UI thread as JSON text and is parsed again there.
			return resultMap.toJsonString();
		}

		@Override
		public void onPostExecute(String result) {
			// The dialog is dismissed before any other handling.
			ProgressDialogManager.getInstance().dismiss();
			if (result != null) {
				// A message left in NetworkUtils.errorMessage wins over the reply; closing it
				// leaves the screen through onBackPressed.
				if (StringUtils.isNotEmpty(NetworkUtils.errorMessage)) {
					AlertDialog.Builder builder = new AlertDialog.Builder(CalculateFee.this);
					builder.setMessage(NetworkUtils.errorMessage).setTitle("Error").setIcon(R.drawable.error)
							.setPositiveButton("Cancel", (dialog, which) -> {
								dialog.dismiss();
								onBackPressed();
							});
					builder.show();
				} else {
					try {
						ResponseMap respons = (ResponseMap) new JsonParser().parse(result);
						String resultString = (String) respons.get("resultString");
						String type = (String) respons.get("type");
						if ("FetchData".equals(type)) {
							// The bindings and reset run only when the option list arrived, so a
							// failed first load leaves the spinners unbound; a server error is shown.
							if (resultString != null && resultString.contains("<psas>")) {
								parseFormData(resultString);
								if (error != null) {
									AlertHelper.showMessage(error, CalculateFee.this);
									return;
								}
								bindSpinnerField((Spinner) findViewById(R.id.SpinnerType), 0);
								bindSpinnerField((Spinner) findViewById(R.id.SpinnerAge), 1);
								bindSpinnerField((Spinner) findViewById(R.id.SpinnerReason), 2);
								bindSpinnerField((Spinner) findViewById(R.id.SpinnerExpired), 3);
								bindSpinnerField((Spinner) findViewById(R.id.SpinnerValidity), 4);
								bindSpinnerField((Spinner) findViewById(R.id.SpinnerPages), 5);
								bindSpinnerField((Spinner) findViewById(R.id.SpinnerScheme), 6);
								resetFields();
							}
						} else if ("Result".equals(type)) {
							if(resultString != null) {
								// A reply without a fee (an error alone) leaves the fee row hidden.
								if (XmlTagReader.getTagValue(resultString, "result") != null) {
									// The fee is cut at the first dot, so a result of 1500.00
									// shows as Rs. 1500.
									findViewById(R.id.tableRowFeeAmount).setVisibility(View.VISIBLE);
									((TextView) findViewById(R.id.TextViewFeeAmountResult)).setText("    " + "Rs. "
											+ XmlTagReader.getTagValue(resultString, "result").split("\\.")[0]);
								}
								// This local error shadows the field, so the form-load error is
								// left unchanged.
								String error = XmlTagReader.getTagValue(resultString, "error");
								if (error != null) {
									AlertHelper.showMessage(error, CalculateFee.this);
								}
								((ScrollView) findViewById(R.id.scroll)).fullScroll(View.FOCUS_DOWN);
							}
						}
					} catch (Exception e) {
						// A reply that does not parse, or a missing view, ends up in this message.
						AlertHelper.showMessage("An Error has Occured!! Please try again.", CalculateFee.this);
					}
				}
			}
		}
	}
}
