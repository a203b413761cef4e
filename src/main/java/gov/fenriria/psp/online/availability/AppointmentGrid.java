/*
 * Turns a JSON array of appointment slots, passed in the "availAppt" intent extra, into an
 * expandable list with one group per centre. buildGroups walks the rows in order, opening a new
 * ResultItem whenever the centre header changes, and adds four display lines per slot. onCreate
 * hands the filled groups to an AppointmentAdapter and expands them all. A failure while parsing
 * or building sends the user to CheckAvailability, which is also where Back and the toolbar arrow
 * lead.
 */
package gov.fenriria.psp.online.availability;

import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.MenuItem;
import android.widget.ExpandableListView;

import androidx.appcompat.widget.Toolbar;

import gov.fenriria.psp.R;

import java.util.HashMap;

import unnamed.AppointmentAdapter;
import unnamed.ResultItem;
import unnamed.BaseActivity;
import org.apache.commons.lang3.StringUtils;
import unnamed.JsonArray;
import unnamed.ResponseMap;
import unnamed.JsonParser;
import unnamed.JsonParseException;

public class AppointmentGrid extends BaseActivity
{
    // Appointment groups shown in the expandable list, one per centre
    public SparseArray<ResultItem> groups = null;

    /**
     * Only consecutive rows with the same header merge. For centres A, A, B the first two rows go
     * to group 0 and the third to group 1, while A, B, A gives three groups.
     */
    public final void buildGroups(JsonArray availappt)
    {
        // Initialize the group and child data structures
        groups = new SparseArray<ResultItem>();
        HashMap elementMap = null;
        String headerName = "";
        int i = 0;
        int count = availappt.size();
        int j = 0;
        ResultItem headerData = null;
        while (i < count) {
            // headerName holds the previous row's header, so on the first pass it is still the
            // empty string and the first row's header opens group 0.
            if (elementMap != null) {
                headerName = (String) elementMap.get("PSK_NAME");
                if (StringUtils.isNotEmpty((String) elementMap.get("PSK_ADDRESS"))) {
                    headerName = headerName + "\n" + elementMap.get("PSK_ADDRESS");
                }
            }
            elementMap = (ResponseMap) availappt.get(i);
            String headerName1 = (String) elementMap.get("PSK_NAME");
            if (StringUtils.isNotEmpty((String) elementMap.get("PSK_ADDRESS"))) {
                headerName1 = headerName1 + "\n" + elementMap.get("PSK_ADDRESS");
            }

            // Start a new group whenever the centre changes
            if (headerName != null && headerName1 != null && !headerName.equals(headerName1)) {
                // Before the first row headerData is still null, so the group is only stored from
                // the second change on.
                if (i > 0) {
                    groups.put(j, headerData);
                    j = j + 1;
                }
                headerData = new ResultItem(headerName1);
            }
            String lineName;
            // Checks run in order (PCC slot, removed flag, the three Online types, Enquiry, else
            // Passport), and the earliest match wins.
            if ("PCC".equalsIgnoreCase((String) elementMap.get("SLOT_TYPE"))) {
                lineName = "PCC";
            } else if ("YES".equalsIgnoreCase((String) elementMap.get("REMOVED"))) {
                lineName = "Passport/PCC";
            } else if ("Online".equalsIgnoreCase((String) elementMap.get("SLOT_TYPE")) && "ID".equalsIgnoreCase((String) elementMap.get("APPT_TYPE"))) {
                lineName = "Identity Certificate";
            } else if ("Online".equalsIgnoreCase((String) elementMap.get("SLOT_TYPE")) && "SU".equalsIgnoreCase((String) elementMap.get("APPT_TYPE"))) {
                lineName = "Surrender Certificate";
            } else if ("Online".equalsIgnoreCase((String) elementMap.get("SLOT_TYPE")) && "LO".equalsIgnoreCase((String) elementMap.get("APPT_TYPE"))) {
                lineName = "LOC";
            } else if ("Enquiry".equalsIgnoreCase((String) elementMap.get("SLOT_TYPE"))) {
                lineName = "Enquiry";
            } else {
                lineName = "Passport";
            }
            // PCC and Enquiry get no suffix, Online adds " Normal" and any other slot type is
            // appended as it is. An Online ID row reads "Identity Certificate Normal Appointment";
            // a non-removed row of unknown type X reads "Passport X Appointment".
            if (!"PCC".equalsIgnoreCase((String) elementMap.get("SLOT_TYPE")) && !"Enquiry".equalsIgnoreCase((String) elementMap.get("SLOT_TYPE")))
                if ("Online".equalsIgnoreCase((String) elementMap.get("SLOT_TYPE")))
                    lineName = lineName + " Normal";
                else
                    lineName = lineName + " " + elementMap.get("SLOT_TYPE");
            lineName += " Appointment";
            String apptDate = (String) elementMap.get("APPT_DATE");
            // Keeps the part before 'T' and reorders yyyy-mm-dd into dd/mm/yyyy. A value without
            // two '-' makes index 2 throw, which onCreate's catch turns into going back.
            String atDate = apptDate.split("T")[0];
            String[] atDateArray = atDate.split("-");
            atDate = atDateArray[2] + "/" + atDateArray[1] + "/" + atDateArray[0];
            headerData.details.add(lineName);
            // TEXT is joined to the date with no separator.
            headerData.details.add(elementMap.get("TEXT") + atDate);
            String apptCapacity;
            try {
                apptCapacity = "Appointments Released : " + elementMap.get("CAPACITY");
                headerData.details.add(apptCapacity);
            } catch (Exception appexp) {
                headerData.details.add("Appointments Released : -");
            }
            // A blank line closes each slot, so every row adds four entries to its group.
            headerData.details.add(" ");
            i += 1;
        }
        // Stores the last open group; with an empty array the loop never runs and key 0 holds
        // null.
        groups.put(j, headerData);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_appointment_grid);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        toolbar.setNavigationIcon(R.drawable.ic_home_up);
        setSupportActionBar(toolbar);
        JsonArray availappt = null;
        try {
            try {
                Intent intent = getIntent();
                String availApptInfo = intent.getStringExtra("availAppt");
                JsonParser parser = new JsonParser();
                availappt = (JsonArray) parser.parse(availApptInfo);
            } catch (JsonParseException e) {
                // availappt stays null, so buildGroups fails and we go back below
            }
            buildGroups(availappt);

            //Creating the expandable list view
            ExpandableListView listView = (ExpandableListView) findViewById(R.id.expandableListView);
            AppointmentAdapter adapter = new AppointmentAdapter(this, groups);
            listView.setAdapter(adapter);
            int count = groups.size();
            // Every group is expanded so all slots show without tapping.
            for (int i = 0; i < count; i++) {
                listView.expandGroup(i);
            }
        } catch (Exception e) {
            onBackPressed();
        }
    }

    @Override
    public void onBackPressed()
    {
        // Starts CheckAvailability in a new task instead of calling super, so this activity is not
        // popped here.
        Intent intent = new Intent(AppointmentGrid.this, CheckAvailability.class);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        overridePendingTransition(R.anim.enter_right, R.anim.leave_right);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
