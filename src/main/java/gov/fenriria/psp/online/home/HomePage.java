/*
 * Main menu shown to users who are not logged in. Each creation clears AlertHelper.isLoggedIn and
 * stores this activity's Resources in ResourceHelper. It then either opens the no-connection
 * screen or wires eleven menu buttons and an image. Most buttons check connectivity, start a
 * screen by class or by an action string read from resources, record the intent in lastIntent and
 * slide to the left. The status-tracker and locate-centre buttons instead open a list dialog,
 * whose pick comes back to handleChoice with a category code. Back asks before exiting, and
 * destroying this activity other than for a configuration change ends the process.
 */
package gov.fenriria.psp.online.home;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import gov.fenriria.psp.R;
import gov.fenriria.psp.online.advisor.DocumentAdvisorActivity;
import gov.fenriria.psp.online.availability.CheckAvailability;
import gov.fenriria.psp.online.connection.ConnectionUnavaliable;
import gov.fenriria.psp.online.fee.CalculateFee;
import gov.fenriria.psp.online.forms.eFormsAndAffadavits;
import gov.fenriria.psp.online.status.applicant.ApplicationStatusTrackerHome;
import gov.fenriria.psp.online.status.rti.RTIStatusTrackerHome;

import unnamed.SessionStore;
import unnamed.ProgressDialogManager;
import unnamed.AlertHelper;
import unnamed.BaseActivity2;
import unnamed.ResourceHelper;
import unnamed.NetworkUtils;

public class HomePage extends BaseActivity2 {


    /**
     * Set by most open and launch methods to the intent they started; openDocumentAdvisor uses a
     * local intent instead.
     */
    public Intent lastIntent = null;
    public int lastIndex = 0;


    /**
     * Brings up the device launcher, then finishAffinity closes this task's activities. That leads
     * to onDestroy, which ends the process.
     */
    private void onExitConfirmed(final DialogInterface dialog, final int id) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finishAffinity();
    }

    public static void dismissDialog(final DialogInterface dialog, final int id) {
        dialog.cancel();
    }

    private void onButton1Click(View view) {
        launchFlow13();
    }

    private void onButton2Click(View view) {
        launchFlow11();
    }

    private void onButton11Click(View view) {
        openFeedback();
    }

    /**
     * Opens the store listing for a fixed package id through an https URL, with no connectivity
     * check.
     */
    private void onAarogyaAdClick(View view) {
        final String appPackageName = "nic.goi.aarogyasetu";
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName));
        startActivity(intent);
    }

    private void onButton3Click(View view) {
        openStatusTracker();
    }

    private void onButton4Click(View view) {
        openCheckAvailability();
    }

    private void onButton5Click(View view) {
        openDocumentAdvisor();
    }

    private void onButton6Click(View view) {
        openCalculateFee();
    }

    private void onButton7Click(View view) {
        openLocateCentre();
    }

    private void onButton8Click(View view) {
        openAnnexures();
    }

    private void onButton9Click(View view) {
        launchFlow0();
    }

    private void onButton10Click(View view) {
        launchFlow9();
    }

    /**
     * Swaps the argument order to match handleChoice, which takes the list position first and the
     * category second.
     */
    private void onChoiceSelected(final int category, final DialogInterface dialog, final int which) {

        handleChoice(which, category);
    }

    /**
     * Like the other checked launchers, it only shows a message and starts nothing when offline.
     */
    public void openCalculateFee() {
        final ConnectivityManager connMgr = (ConnectivityManager) getSystemService
                (Context.CONNECTIVITY_SERVICE);
        if (!NetworkUtils.isNetworkAvailable(connMgr)) {
            AlertHelper.showMessage(
                    "CONNECTION UNAVAILABLE !", this);
        } else {
            lastIntent = new Intent(this, CalculateFee.class);
            startActivity(lastIntent);
            this.overridePendingTransition(R.anim.enter_left, R.anim.leave_left);
        }
    }

    /**
     * Starts by implicit action name, with no connectivity check here; FeedbackActivity checks
     * connectivity itself when it is created.
     */
    public void openFeedback() {

        Intent i= new Intent("FeedbackActivity");
        lastIntent=i;
        startActivity(i);
        this.overridePendingTransition(R.anim.enter_left, R.anim.leave_left);
    }

    public void openAnnexures() {
        final ConnectivityManager connMgr = (ConnectivityManager) getSystemService
                (Context.CONNECTIVITY_SERVICE);
        if (!NetworkUtils.isNetworkAvailable(connMgr)) {
            AlertHelper.showMessage(
                    "CONNECTION UNAVAILABLE !", this);
        } else {
            lastIntent = new Intent(this, eFormsAndAffadavits.class);
            startActivity(lastIntent);
            this.overridePendingTransition(R.anim.enter_left, R.anim.leave_left);
        }
    }

    public void openLocateCentre() {
        final ConnectivityManager connMgr = (ConnectivityManager) getSystemService
                (Context.CONNECTIVITY_SERVICE);
        if (!NetworkUtils.isNetworkAvailable(connMgr)) {
            AlertHelper.showMessage(
                    "CONNECTION UNAVAILABLE !", this);
        } else {
            String[] choices = ResourceHelper.getResources().getStringArray(R.array.locateCentre);

            // Category 1 tells handleChoice to map the list position to the locate-centre actions.
            int category = 1;
            showChoiceDialog(choices, category);
        }
    }

    public void launchFlow13() {
        final ConnectivityManager connMgr = (ConnectivityManager) getSystemService
                (Context.CONNECTIVITY_SERVICE);
        if (!NetworkUtils.isNetworkAvailable(connMgr)) {
            AlertHelper.showMessage(
                    "CONNECTION UNAVAILABLE !", this);
        } else {
            // The action name comes from a string resource, so the target screen is whatever
            // declares that action.
            lastIntent = new Intent(getString(R.string.flow13));
            startActivity(lastIntent);
            this.overridePendingTransition(R.anim.enter_left, R.anim.leave_left);
        }
    }

    public void openStatusTracker() {
        // The reset runs before the connectivity check, so it happens even when no dialog is
        // shown.
        SessionStore.reset();
        final ConnectivityManager connMgr = (ConnectivityManager) getSystemService
                (Context.CONNECTIVITY_SERVICE);
        if (!NetworkUtils.isNetworkAvailable(connMgr)) {
            AlertHelper.showMessage(
                    "CONNECTION UNAVAILABLE !", this);
        } else {
            String[] choices = ResourceHelper.getResources().getStringArray(R.array.statusTracker);
            int category = 0;
            showChoiceDialog(choices, category);
        }
    }

    public void launchFlow11() {
        final ConnectivityManager connMgr = (ConnectivityManager) getSystemService
                (Context.CONNECTIVITY_SERVICE);
        if (!NetworkUtils.isNetworkAvailable(connMgr)) {
            AlertHelper.showMessage(
                    "CONNECTION UNAVAILABLE !", this);
        } else {
            lastIntent = new Intent(getString(R.string.flow11));
            startActivity(lastIntent);
            this.overridePendingTransition(R.anim.enter_left, R.anim.leave_left);
        }
    }

    /**
     * Each list row uses hp_list_item. Picking a row closes the dialog and passes the fixed
     * category together with the row position.
     */
    public void showChoiceDialog(final String[] choices, final int category) {
        @SuppressWarnings("unchecked") final ArrayAdapter<CharSequence> adapter =
                new ArrayAdapter(this, R.layout.hp_list_item, choices);
        adapter.setDropDownViewResource(R.layout.hp_list_item);

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setAdapter(adapter, (di, pos) -> onChoiceSelected(category, di, pos));
        builder.setTitle("---- SELECT ----");
        builder.show();
    }

    /**
     * For category 0, position 0 opens the applicant tracker and 1 opens the RTI tracker, and both
     * also dismiss the shared progress dialog. For category 1, positions 0 to 4 map to the flow4
     * to flow8 actions, so position 2 starts flow6. Any other pair starts nothing.
     */
    public void handleChoice(final int which, final int category) {
        if (category == 0) {   // Status Tracker
            if (which == 0) {
                lastIntent = new Intent(this, ApplicationStatusTrackerHome.class);
                startActivity(lastIntent);
                this.overridePendingTransition(R.anim.enter_left, R.anim.leave_left);
                ProgressDialogManager.getInstance().dismiss();
            } else if (which == 1) {
                lastIntent = new Intent(this, RTIStatusTrackerHome.class);
                startActivity(lastIntent);
                this.overridePendingTransition(R.anim.enter_left, R.anim.leave_left);
                ProgressDialogManager.getInstance().dismiss();
            }
        } else if (category == 1) {  // Locate Centre
            if (which == 0) {
                lastIntent = new Intent(getString(R.string.flow4));
                startActivity(lastIntent);
                this.overridePendingTransition(R.anim.enter_left, R.anim.leave_left);
            } else if (which == 1) {
                lastIntent = new Intent(getString(R.string.flow5));
                startActivity(lastIntent);
                this.overridePendingTransition(R.anim.enter_left, R.anim.leave_left);
            } else if (which == 2) {
                lastIntent = new Intent(getString(R.string.flow6));
                startActivity(lastIntent);
                this.overridePendingTransition(R.anim.enter_left, R.anim.leave_left);
            } else if (which == 3) {
                lastIntent = new Intent(getString(R.string.flow7));
                startActivity(lastIntent);
                this.overridePendingTransition(R.anim.enter_left, R.anim.leave_left);
            } else if (which == 4) {
                lastIntent = new Intent(getString(R.string.flow8));
                startActivity(lastIntent);
                this.overridePendingTransition(R.anim.enter_left, R.anim.leave_left);
            }
        }
    }

    public void openCheckAvailability() {
        final ConnectivityManager connMgr = (ConnectivityManager) getSystemService
                (Context.CONNECTIVITY_SERVICE);
        if (!NetworkUtils.isNetworkAvailable(connMgr)) {
            AlertHelper.showMessage(
                    "CONNECTION UNAVAILABLE !", this);
        } else {
            lastIntent = new Intent(this, CheckAvailability.class);
            startActivity(lastIntent);
            this.overridePendingTransition(R.anim.enter_left, R.anim.leave_left);
        }
    }

    public void openDocumentAdvisor() {
        final ConnectivityManager connMgr = (ConnectivityManager) getSystemService
                (Context.CONNECTIVITY_SERVICE);
        if (!NetworkUtils.isNetworkAvailable(connMgr)) {
            AlertHelper.showMessage(
                    "CONNECTION UNAVAILABLE !", this);
        } else {
            Intent documentAdvisorIntent = new Intent(this, DocumentAdvisorActivity.class);
            startActivity(documentAdvisorIntent);
            this.overridePendingTransition(R.anim.enter_left, R.anim.leave_left);
        }
    }

    /**
     * The dialog is not cancelable, so back or an outside touch cannot close it; only Yes or No
     * can.
     */
    public void confirmExit() {

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Do you want to Exit?").setCancelable(false)
                .setPositiveButton("Yes", (di, id) -> onExitConfirmed(di, id))
                .setNegativeButton("No",  (di, id) -> dismissDialog(di, id));
        final AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Never calls super, so back always goes through the exit prompt.
     */
    @Override
    public void onBackPressed() {
        confirmExit();
    }

    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    public void onCreate(Bundle savedInstance) {
        // Resources are stored and the login flag is cleared before the connectivity check, so
        // both happen on every creation. The cleared flag is what sends the feedback and annexure
        // screens back here. When offline, the no-connection screen starts and no layout is set on
        // this activity.
        super.onCreate(savedInstance);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        try {

            ResourceHelper.setResources(getResources());
            AlertHelper.isLoggedIn = Boolean.FALSE;
            ConnectivityManager connMgr = (ConnectivityManager) getSystemService
                    (Context.CONNECTIVITY_SERVICE);
            if (!NetworkUtils.isNetworkAvailable(connMgr)) {
                Intent intent = new Intent(this, ConnectionUnavaliable.class);
                startActivity(intent);
            }
            else {
                setContentView(R.layout.activity_home_page);

                TextView tv_name = findViewById(R.id.toolbar_title);
                tv_name.setText(getString(R.string.mainMenu));
                final Toolbar toolbar = findViewById(R.id.toolbar);
                toolbar.setTitle("");
                setSupportActionBar(toolbar);

                // Selecting each text view is what lets a TextView with marquee ellipsizing
                // scroll; whether these views do is set in the layout.
                View view = findViewById(R.id.txt1);
                view.setSelected(true);
                view = findViewById(R.id.txt2);
                view.setSelected(true);
                view = findViewById(R.id.txt3);
                view.setSelected(true);
                view = findViewById(R.id.txt4);
                view.setSelected(true);
                view = findViewById(R.id.txt5);
                view.setSelected(true);
                view = findViewById(R.id.txt6);
                view.setSelected(true);
                view = findViewById(R.id.txt7);
                view.setSelected(true);
                view = findViewById(R.id.txt8);
                view.setSelected(true);
                view = findViewById(R.id.txt9);
                view.setSelected(true);
                view = findViewById(R.id.txt10);
                view.setSelected(true);
                view = findViewById(R.id.txt11);
                view.setSelected(true);

                // button1 goes to flow13, button2 to flow11, button9 to flow0, button10 to flow9,
                // and button11 to feedback; the others open the named screens or dialogs.
                findViewById(R.id.button1).setOnClickListener(x -> onButton1Click(x));
                findViewById(R.id.button2).setOnClickListener(x -> onButton2Click(x));
                findViewById(R.id.button3).setOnClickListener(x -> onButton3Click(x));
                findViewById(R.id.button4).setOnClickListener(x -> onButton4Click(x));
                findViewById(R.id.button5).setOnClickListener(x -> onButton5Click(x));
                findViewById(R.id.button6).setOnClickListener(x -> onButton6Click(x));
                findViewById(R.id.button7).setOnClickListener(x -> onButton7Click(x));
                findViewById(R.id.button8).setOnClickListener(x -> onButton8Click(x));
                findViewById(R.id.button9).setOnClickListener(x -> onButton9Click(x));
                findViewById(R.id.button10).setOnClickListener(x -> onButton10Click(x));
                findViewById(R.id.button11).setOnClickListener(x -> onButton11Click(x));
                findViewById(R.id.adImageAarogya).setOnClickListener(x -> onAarogyaAdClick(x));

            }
        } catch (Exception exception){
    }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Destroying this activity ends the whole process, including after exit is confirmed, but
        // not when it is only being recreated for a configuration change.
        if (!isChangingConfigurations()) {
            System.exit(0);
        }
    }

    /**
     * Stores Resources again on each resume, so ResourceHelper refers to the current Resources
     * when this menu returns to the front.
     */
    @Override
    public void onResume() {

        super.onResume();
        ResourceHelper.setResources(getResources());
    }

    /**
     * Unlike most launchers here, there is no connectivity check before starting.
     */
    public void launchFlow9() {
        lastIntent = new Intent(getString(R.string.flow9));
        startActivity(lastIntent);
        this.overridePendingTransition(R.anim.enter_left, R.anim.leave_left);
    }

    public void launchFlow0() {
        final ConnectivityManager connMgr = (ConnectivityManager) getSystemService
                (Context.CONNECTIVITY_SERVICE);
        if (!NetworkUtils.isNetworkAvailable(connMgr)) {
            AlertHelper.showMessage(
                    "CONNECTION UNAVAILABLE !", this);
        } else {
            lastIntent = new Intent(getString(R.string.flow0));
            startActivity(lastIntent);
            this.overridePendingTransition(R.anim.enter_left, R.anim.leave_left);
        }
    }




}
