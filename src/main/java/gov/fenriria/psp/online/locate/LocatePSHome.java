/*
 * Lets the user pick a state and then a district from two spinners, fetch that district's police
 * stations from the server, and page through them 15 at a time in a list. On start, a
 * ListFetchTask fetches the state list and fills the state spinner through initSpinner. Picking a
 * state calls loadDistricts, which runs another ListFetchTask to fill the district spinner.
 * Picking a district calls loadStations, whose StationFetchTask parses the reply into stationRows
 * that appendPage copies into the list adapter. Both task types share listType, errorMessage,
 * stationRows, pageStart and the name-to-code maps with the activity, so each field must be set
 * before the task that reads it is started.
 */
package gov.fenriria.psp.online.locate;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import gov.fenriria.psp.R;
import gov.fenriria.psp.online.home.HomePage;
import gov.fenriria.psp.online.secure.ApplicantHomeActivity;

import java.util.ArrayList;
import java.util.HashMap;

import unnamed.AlertHelper;
import unnamed.BaseActivity;
import unnamed.NetworkUtils;
import unnamed.ProgressDialogManager;
import unnamed.StationAdapter;
import org.apache.commons.lang3.StringUtils;
import unnamed.XmlTagReader;

public class LocatePSHome extends BaseActivity
{
    /**
     * Slot of the state spinner in spinners, spinnerAdapters and spinnerListeners.
     */
    private static final int StateIndex = 0;

    /**
     * Slot of the district spinner in the same three arrays.
     */
    private static final int DistrictIndex = 1;

    /**
     * A slot stays null until initSpinner fills it; loadStations can set the district slot back to
     * null.
     */
    public Spinner[] spinners = new Spinner[2];

    public final ArrayAdapter<String>[] spinnerAdapters = new ArrayAdapter[2];

    public OnItemSelectedListener[] spinnerListeners = new OnItemSelectedListener[2];

    /**
     * Parallel to stationCodes: appendPage adds one entry to each per row, so equal indexes
     * describe the same station.
     */
    public ArrayList<String> stationNames = new ArrayList<String>();

    public ArrayList<String> stationCodes = new ArrayList<String>();

    /**
     * Set to "State" or "DistrictList" just before a ListFetchTask runs; onPostExecute uses it to
     * choose both the XML tag to read and the spinner to fill.
     */
    public String listType;

    public ListView resultList;

    public StationAdapter stationAdapter;

    /**
     * Index in stationRows of the first row of the page being added; loadStations resets it to 0
     * and nextPage moves it forward by 15.
     */
    public int pageStart = 0;

    /**
     * Set by appendPage and nextPage when more than 15 rows remain from pageStart; the scroll
     * listener reads it to decide whether to show the next button.
     */
    public boolean hasNextPage = false;

    /**
     * Text of the "error" tag from the last parsed reply, or null when that reply had none.
     */
    public String errorMessage = null;

    /**
     * Maps each state name shown in the spinner to the code sent as the state parameter.
     */
    public HashMap<String, String> stateCodes = null;

    /**
     * Maps each district name shown in the spinner to the code sent as the district parameter.
     */
    public HashMap<String, String> districtCodes = null;

    public String[] stationRows = null;

    public String[] stateItems = null;

    public String[] districtItems = null;

    @Override
    @SuppressLint("SourceLockedOrientationActivity")
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The screen is locked to portrait; the SuppressLint annotation silences the lint warning
        // about this.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        try
        {
            // The page layout is inflated into the content frame that BaseActivity provides.
            ViewGroup v = (ViewGroup) findViewById(R.id.content_frame);
            getLayoutInflater().inflate(R.layout.activity_locate_ps_home,
                    v, true);
            TextView titleView = (TextView) findViewById(R.id.tv_name);
            titleView.setText(R.string.locate_ps);
            // Users who are not logged in get a plain home button in place of the menu and drawer.
            if(!AlertHelper.isLoggedIn){
                findViewById(R.id.rl_menu).setVisibility(View.GONE);
                findViewById(R.id.menuDrawer).setVisibility(View.GONE);
                findViewById(R.id.home).setVisibility(View.VISIBLE);
                findViewById(R.id.home).setOnClickListener(v1 -> goBack(v1));
            }
            // fetches the state list for the state spinner
            if (!NetworkUtils.isNetworkAvailable(getSystemService(CONNECTIVITY_SERVICE)))
            {
                // With no network the activity finishes, but the list setup below still runs
                // before it closes.
                AlertHelper.showMessage("CONNECTION UNAVAILABLE !", LocatePSHome.this);
                LocatePSHome.this.finish();
            } else
            {
                // listType has to be set before execute, because onPostExecute reads it to pick
                // the State tag and the state spinner.
                listType = "State";
                ListFetchTask stateFetchTask = new ListFetchTask();
                ProgressDialogManager.getInstance().show(LocatePSHome.this, "Please wait....", stateFetchTask);
                    stateFetchTask.execute(getString(R.string.PSPUrl)
                        + getString(R.string.LPSUrl));
            }

            // Initializes the station result list
            resultList = (ListView) findViewById(R.id.listviewpsresult);
            // StationAdapter is given the same stationNames and stationCodes lists that appendPage
            // fills before it calls notifyDataSetChanged.
            stationAdapter = new StationAdapter(LocatePSHome.this, stationNames, stationCodes);
            resultList.setAdapter(stationAdapter);

            resultList.setOnScrollListener(new AbsListView.OnScrollListener()
            {
                public void onScrollStateChanged(AbsListView view,
                        int scrollState)
                {
                    // do nothing
                }

                public void onScroll(AbsListView view, int firstVisibleItem,
                        int visibleItemCount, int totalItemCount)
                {
                    /*
                     * when the list is scrolled to its end and more pages
                     * are available, display the next button
                     */
                    if (firstVisibleItem + visibleItemCount == totalItemCount
                            && totalItemCount != 0)
                    {
                        if (hasMorePages(LocatePSHome.this))
                        {
                            // Shows the next button; nextPage hides it again until the new end of
                            // the list is reached.
                            findViewById(R.id.TextViewpsrtabcolumn3).setVisibility(View.VISIBLE);
                        }
                    }
                }
            });
        } catch (Exception e)
        {
            // Any failure during setup shows a message and then leaves through onBackPressed,
            // which opens a home screen that depends on the login state.
            AlertHelper.showMessage(
                    "An Error has Occured!! Please try again.", this);
            LocatePSHome.this.onBackPressed();
        }
    }


    /**
     * Hides the district and result rows and fetches the districts of the
     * selected state.
     */
    public final void loadDistricts()
    {
        Spinner stateSpinner = spinners[StateIndex];
        // Slot 0 of each spinner holds "---- SELECT ----", so this check is true while no real
        // state is chosen.
        if (stateSpinner.getSelectedItem().toString().contains("SELECT"))
        {
            findViewById(R.id.tableRowpshome5).setVisibility(View.GONE);
            findViewById(R.id.tableLayoutlpsh3).setVisibility(View.GONE);
            if (spinners[DistrictIndex] != null)
            {
                // Moving the district spinner to the placeholder starts no station fetch, because
                // the district listener ignores items that contain "SELECT".
                spinners[DistrictIndex].setSelection(0);
            }
        } else
        {
            // The old district row and station table are hidden before the new state's districts
            // arrive, so they never show with the wrong state.
            findViewById(R.id.tableRowpshome5).setVisibility(View.GONE);
            findViewById(R.id.tableLayoutlpsh3).setVisibility(View.GONE);
            // Switching listType before execute makes onPostExecute read the DistrictList tag and
            // fill the district spinner.
            listType = "DistrictList";
            ListFetchTask districtListFetchTask = new ListFetchTask();
            ProgressDialogManager.getInstance().show(LocatePSHome.this, "Please wait....", districtListFetchTask);
            // The state is sent by its code, looked up from the name shown in the spinner.
            districtListFetchTask.execute(getString(R.string.PSPUrl)
                    + getString(R.string.LPSUrl) + "?state="
                    + stateCodes.get((stateSpinner.getSelectedItem().toString())));
        }
    }

    /**
     * Validates the state and district selection and fetches the police
     * stations of the selected district.
     */
    public void loadStations()
    {
        try
        {
            // Clearing stationRows means StationFetchTask's success check only counts rows from
            // this reply.
            stationRows = null;

            String districtCode = null;

            Spinner stateSpinner = spinners[StateIndex];

            if (stateSpinner.getSelectedItem().toString().contains("SELECT"))
            {
                AlertHelper.showMessage("STATE IS MANDATORY ! ",
                        LocatePSHome.this);
            } else if (spinners[DistrictIndex] != null)
            {
                // Case where a district list has already been shown, so the district choice can be
                // checked.
                if (spinners[DistrictIndex].getSelectedItem().toString()
                        .contains("SELECT"))
                {
                    AlertHelper.showMessage(
                            "DISTRICT IS MANDATORY ! ", LocatePSHome.this);
                    if (findViewById(R.id.tableRowpshome5).getVisibility() == View.GONE)
                    {
                        // This URL has only a state parameter, so StationFetchTask posts nothing
                        // for it and just closes the progress dialog.
                        StationFetchTask stationFetchTask = new StationFetchTask();
                        ProgressDialogManager.getInstance().show(LocatePSHome.this, "Please wait....", stationFetchTask);
                        stationFetchTask
                                .execute(getString(R.string.PSPUrl)
                                        + getString(R.string.LPSUrl)
                                        + "?state="
                                        + stateCodes.get((stateSpinner
                                                .getSelectedItem().toString())));
                    }
                } else
                {

                    districtCode = spinners[DistrictIndex].getSelectedItem().toString();
                    // A new district always starts paging from the first row.
                    pageStart = 0;
                    StationFetchTask stationFetchTask = new StationFetchTask();
                    ProgressDialogManager.getInstance().show(LocatePSHome.this, "Please wait....", stationFetchTask);
                    stationFetchTask.execute(getString(R.string.PSPUrl) + getString(R.string.LPSUrl) + "?district="
                            + districtCodes.get(districtCode));

                }
            } else
            {
                // Case where no district spinner exists yet, for example when the district list
                // never arrived.
                if (findViewById(R.id.tableRowpshome5).getVisibility() == View.GONE)
                {
                    AlertHelper.showMessage("DISTRICT IS MANDATORY ! ", LocatePSHome.this);
                    StationFetchTask stationFetchTask = new StationFetchTask();
                    ProgressDialogManager.getInstance().show(LocatePSHome.this, "Please wait....", stationFetchTask);
                    stationFetchTask
                            .execute(getString(R.string.PSPUrl)
                                    + getString(R.string.LPSUrl)
                                    + "?state="
                                    + stateCodes.get((stateSpinner
                                            .getSelectedItem().toString())));
                    findViewById(R.id.tableRowpshome5).setVisibility(View.GONE);
                    spinners[DistrictIndex] = null;
                }
            }
        } catch (Exception e)
        {
            // Covers failures such as a null state spinner when the state list never loaded.
            AlertHelper.showMessage("ERROR ! Please Try Again....", LocatePSHome.this);
        }
    }

    /**
     * Fetches the state or district list named by listType and fills the
     * matching spinner.
     */
    public class ListFetchTask extends AsyncTask<String, Integer, String>
    {
        @Override
        protected String doInBackground(String... params)
        {
            String result = null;
            try
            {
                // Any exception is swallowed and leaves result null, which onPostExecute treats as
                // a reply with nothing to parse.
                result = NetworkUtils.postForm(params[0], null);
            } catch (Exception e)
            {
            }
            return result;

        }

        @Override
        protected void onPostExecute(String result)
        {
            // The progress dialog is dismissed before any error dialog is shown.
            ProgressDialogManager.getInstance().dismiss();
            // A non-empty error text in NetworkUtils takes priority over the reply and is shown in
            // a dialog.
            if (StringUtils.isNotEmpty(NetworkUtils.errorMessage))
            {
                Dialog aDialog = new AlertDialog.Builder(LocatePSHome.this)
                        .setMessage(NetworkUtils.errorMessage)
                        .setTitle("Error")
                        .setIcon(R.drawable.error)
                        .setPositiveButton("Cancel",
                                (dialog, whichButton) -> dialog.dismiss()).create();
                aDialog.show();
            } else
            {
                // Only replies that contain the "<psas>" element are parsed; anything else changes
                // nothing.
                if ((result != null) && result.contains("<psas>"))
                {
                    // When the reply has an error tag, it is stored and the list is not parsed.
                    errorMessage = XmlTagReader.getTagValue(result, "error");
                    if (errorMessage == null)
                    {
                        String rawTagText = XmlTagReader.getTagValue(result, listType);
                        if (rawTagText != null)
                        {
                            // parsing the raw String representation of the
                            // list object from the xml to create a String array
                            if (districtCodes == null)
                            {
                                if (listType.equals("DistrictList"))
                                {
                                    districtCodes = new HashMap<String, String>();
                                } else if (stateCodes == null)
                                {
                                    stateCodes = new HashMap<String, String>();
                                }
                            }
                            if (listType.equals("State"))
                            {
                                // The State text is expected to look like "{1=Alpha, 2=Beta}".
                                // Stripping the braces and splitting on commas gives "1=Alpha" and
                                // " 2=Beta", so stateItems becomes [placeholder, Alpha, Beta] and
                                // stateCodes maps Alpha to 1 and Beta to 2.
                                String[] items = rawTagText.substring(1,
                                        rawTagText.length() - 1).split(",");

                                // One extra slot holds the placeholder, so state i of the reply
                                // sits at spinner position i + 1.
                                stateItems = new String[items.length + 1];
                                stateItems[0] = "---- SELECT ----";
                                for (int i = 0; i < items.length; i++)
                                {
                                    String[] item = items[i].split("=");
                                    stateItems[i + 1] = item[1].trim();
                                    stateCodes.put(item[1].trim(), item[0].trim());

                                }
                                // A selection of the placeholder in this spinner reaches
                                // loadDistricts, which then only hides the district and result
                                // rows.
                                initSpinner((Spinner) findViewById(R.id.Spinnerpshome41), stateItems,
                                        StateIndex);
                            } else if (listType.equals("DistrictList"))
                            {
                                // The DistrictList text is expected to look like "[{N=Delta, C=7},
                                // {N=Echo, C=8}]". Cutting two characters from each end and
                                // splitting on "}, {" gives "N=Delta, C=7" and "N=Echo, C=8". The
                                // value of the first field is the name and the value of the second
                                // is the code, so Delta maps to 7.
                                String[] items = rawTagText.substring(2,
                                        rawTagText.length() - 2)
                                        .split("\\}, \\{");

                                districtItems = new String[items.length + 1];
                                districtItems[0] = "---- SELECT ----";
                                for (int i = 0; i < items.length; i++)
                                {
                                    String[] item = items[i].split(",");
                                    districtItems[i + 1] = item[0]
                                            .split("=")[1].trim();
                                    districtCodes.put(item[0].split("=")[1]
                                            .trim(), item[1].split("=")[1]
                                            .trim());

                                }
                                if (districtItems != null)
                                {
                                    initSpinner(
                                            (Spinner) findViewById(R.id.Spinnerpshome51),
                                            districtItems, DistrictIndex);
                                    // The district row is shown only after its spinner has items.
                                    findViewById(R.id.tableRowpshome5).setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Fetches the police stations of a district and shows the first page.
     */
    public class StationFetchTask extends AsyncTask<String, Void, Boolean>
    {

        @Override
        protected Boolean doInBackground(String... params)
        {
            String result;
            boolean isDataGot = false;
            try
            {
                // Only station requests by district are fetched and parsed. A state-only URL, or
                // a reply with neither a station list nor an error, returns false, so
                // onPostExecute only closes the progress dialog.
                if (params[0].contains("district"))
                {
                    result = NetworkUtils.postForm(params[0],
                            null);

                    if (StringUtils.isNotEmpty(NetworkUtils.errorMessage))
                    {
                        // dialogs can only be shown on the UI thread
                        final String message = NetworkUtils.errorMessage;
                        LocatePSHome.this.runOnUiThread(() ->
                        {
                            Dialog aDialog = new AlertDialog.Builder(LocatePSHome.this).setMessage(message)
                                    .setTitle("Error").setIcon(R.drawable.error)
                                    .setPositiveButton("Cancel", (dialog, whichButton) ->
                                    {
                                        dialog.dismiss();
                                        Intent aDashboard = new Intent("HomePage");
                                        LocatePSHome.this.startActivity(aDashboard);
                                    })
                                    .create();
                            aDialog.show();
                        });

                    } else
                    {
                        // parseStations runs on the background thread. The stationRows and
                        // errorMessage it writes are read in onPostExecute, which AsyncTask runs
                        // after doInBackground has finished.
                        parseStations(result);
                        // Counts as success when rows were parsed or the server sent an error
                        // text, so that onPostExecute can show one or the other.
                        isDataGot = stationRows != null || errorMessage != null;
                    }
                }
            } catch (Exception e)
            {
            }
            return isDataGot;
        }

        @Override
        protected void onPostExecute(Boolean isDataGot)
        {
            ProgressDialogManager.getInstance().dismiss();
            if (isDataGot)
            {
                // A null errorMessage here means parseStations filled stationRows.
                if (errorMessage == null)
                {
                    findViewById(R.id.tableLayoutlpsh3).setVisibility(View.VISIBLE);
                    // The previous district's rows are removed so the new list starts empty at
                    // pageStart 0.
                    stationNames.clear();
                    stationCodes.clear();
                    showPage(LocatePSHome.this);
                } else
                {
                    AlertHelper.showMessage(errorMessage,
                            LocatePSHome.this);
                }
            }
        }
    }

    /**
     * Parses the police station list into "name@@@@code" rows.
     */
    public void parseStations(String result)
    {
        if ((result != null) && result.contains("<psas>"))
        {
            errorMessage = XmlTagReader.getTagValue(result, "error");
            if (errorMessage == null)
            {
                String psList = XmlTagReader.getTagValue(result, "PsList");
                if (psList != null)
                {
                    // Removes the leading "[{" and the trailing "}]" of the list text.
                    psList = psList.substring(2, psList.length() - 2);

                    String[] items = psList.split("\\}, \\{");
                    stationRows = new String[items.length];
                    String[] replacable = {"POLICE_STATION_NAME=",
                            ", SPHQ_DPHQ_SHORT_NAME="};
                    int[] position = new int[4];
                    // Each item must contain both markers; if one is missing, indexOf returns -1
                    // and substring throws, which doInBackground catches and reports as no data.
                    for (int i = 0; i < items.length; i++)
                    {
                        position[0] = items[i].indexOf(replacable[0]);
                        position[1] = items[i].indexOf(replacable[1]);
                        // The name is the text between the two markers and the code is everything
                        // after the second marker. For example, "POLICE_STATION_NAME=Alpha PS,
                        // SPHQ_DPHQ_SHORT_NAME=XY" becomes "Alpha PS@@@@XY".
                        stationRows[i] = items[i].substring(position[0]
                                + replacable[0].length(), position[1])
                                + "@@@@"
                                + items[i].substring(position[1]
                                        + replacable[1].length());
                    }
                }
            }
        }
    }

    /**
     * Fills the spinner at the given index and attaches its selection listener.
     */
    public final void initSpinner(final Spinner spinner, String[] items,
            final int index)
    {
        // The spinner is stored so loadDistricts and loadStations can read its current selection.
        spinners[index] = spinner;
        spinnerAdapters[index] = new ArrayAdapter(LocatePSHome.this, R.layout.spinner_item, items);
        spinnerAdapters[index]
                .setDropDownViewResource(R.layout.spinner_list_item);

        spinners[index].setAdapter(spinnerAdapters[index]);

        // Any selection in the state spinner reloads the districts, while the district listener
        // only fetches stations for a real district and never for the placeholder.
        if (index != DistrictIndex)
        {
            spinnerListeners[index] = new OnItemSelectedListener()
            {
                public void onItemSelected(AdapterView<?> parent, View view,
                        int position, long id)
                {
                    LocatePSHome.onStateSelected(LocatePSHome.this);
                }

                public void onNothingSelected(AdapterView<?> parent)
                {
                }
            };
        } else
        {
            spinnerListeners[index] = new OnItemSelectedListener()
            {
                public void onItemSelected(AdapterView<?> parent, View view,
                        int position, long id)
                {

                    if (!spinners[DistrictIndex].getSelectedItem().toString().contains("SELECT"))
                    {
                        loadStations();
                    }
                }

                public void onNothingSelected(AdapterView<?> parent)
                {
                }
            };
        }
        spinners[index].setOnItemSelectedListener(spinnerListeners[index]);
        // The spinner does not save its selection in the instance state, so after a restore it
        // starts again at its first item.
        spinners[index].setSaveEnabled(false);
    }

    private static void onStateSelected(LocatePSHome context)
    {
        context.loadDistricts();
    }

    /**
     * Advances to the next page of 15 stations.
     */
    public void nextPage(View v)
    {
        // Example with 40 rows: from pageStart 0, 40 rows remain, so pageStart becomes 15 and
        // appendPage adds rows 15 to 29. The next call sees 25 remaining, moves to 30, and
        // appendPage adds rows 30 to 39 and clears hasNextPage.
        int len = stationRows.length;
        len = len - pageStart;
        if (len > 15)
        {
            hasNextPage = true;
            pageStart = pageStart + 15;
        } else
        {
            hasNextPage = false;
        }
        // The button is hidden until the scroll listener finds the new end of the list with
        // hasNextPage still set.
        findViewById(R.id.TextViewpsrtabcolumn3).setVisibility(View.GONE);
        appendPage();
    }

    /**
     * Static entry point used by StationFetchTask to show the first page.
     */
    protected static void showPage(LocatePSHome context)
    {
        context.appendPage();
    }

    /**
     * Adds to the list, never replaces it, so the rows of earlier pages stay visible above the new
     * ones.
     */
    public final void appendPage()
    {
        int len = stationRows.length;
        len = len - pageStart;
        // Caps a page at 15 rows; for example, 7 remaining rows add rows 0 to 6 and leave
        // hasNextPage false.
        if (len > 15)
        {
            hasNextPage = true;
            len = 15;
        } else
        {
            hasNextPage = false;
        }
        for (int i = pageStart; i < pageStart + len; i++)
        {
            // The split relies on the "@@@@" separator that parseStations put between the name and
            // the code; the limit -1 keeps an empty code.
            String[] station = stationRows[i].split("@@@@", -1);
            stationNames.add(station[0]);
            stationCodes.add(station[1]);
        }
        stationAdapter.notifyDataSetChanged();
    }

    /**
     * Static accessor the scroll listener uses to read hasNextPage.
     */
    private static boolean hasMorePages(LocatePSHome context)
    {
        return context.hasNextPage;
    }

    @Override
    public void onBackPressed() {
        // Back does not finish this activity by itself; it opens the applicant home when logged
        // in, and otherwise the public home page with a slide animation.
        if(AlertHelper.isLoggedIn)
            startActivity(new Intent(this, ApplicantHomeActivity.class));
        else {
            Intent intent = new Intent(this, HomePage.class);
            intent.addCategory(Intent.CATEGORY_HOME);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            overridePendingTransition(R.anim.enter_right, R.anim.leave_right);
        }

    }

    /**
     * Click handler of the home button shown to users who are not logged in.
     */
    private void goBack(View v) {
        onBackPressed();
    }

}
