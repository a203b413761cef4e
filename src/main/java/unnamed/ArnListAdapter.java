/*
 * Shows a list of passport application rows, each as a maps-backed card with optional detail rows
 * and a popup menu of actions, and runs those actions. Data flows from the items list into each
 * holder's fields on bind, and showActionMenu then derives each menu item's visibility and title
 * from those fields. A menu click does one of three things: it starts another screen, handing the
 * row over through AlertHelper.sharedData or intent extras; it enqueues a DownloadManager download
 * through the shared selected* fields; or it runs an ArnRequestTask, whose onPostExecute routes
 * the server reply by its "type" entry. The screen must call unregisterDownloadReceiver once a
 * download has registered the completion receiver.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import gov.fenriria.psp.R;
import gov.fenriria.psp.online.digilocker.DigiLockerActivity;
import gov.fenriria.psp.online.login.ExistingUserLogin;
import gov.fenriria.psp.online.secure.ApplicantHomeActivity;
import gov.fenriria.psp.online.secure.ApplicationStatusTrackerResult;
import gov.fenriria.psp.online.secure.AppointmentDetails;
import gov.fenriria.psp.online.secure.AppointmentHistory;
import gov.fenriria.psp.online.secure.CheckArnStatus;
import gov.fenriria.psp.online.secure.FormSubmissionActivity;
import gov.fenriria.psp.online.secure.ManageAppointmentActivity;
import gov.fenriria.psp.online.secure.PaymentModeActivity;
import gov.fenriria.psp.online.secure.PrePaymentActivity;
import gov.fenriria.psp.online.secure.TrackPaymentStatus;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public class ArnListAdapter extends RecyclerView.Adapter<ArnListAdapter.ArnViewHolder>{
    public final Context context;
    /**
     * Held by reference and never copied, so changes to the caller's list show up only after the
     * usual notify calls. rescheduleAppointment also writes into these maps.
     */
    public final List<ResponseMap> items;
    /**
     * Both dates are written and read only by rescheduleAppointment, so a value left here from an
     * earlier click is replaced before it is used.
     */
    public Date submissionDate = null;
    public Date cutoffDate = null;
    /**
     * Parses two-digit day, two-digit month and four-digit year separated by slashes.
     * SimpleDateFormat is lenient by default, so day 31 in a 28-day month rolls into the next
     * month instead of failing.
     */
    public SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH);

    public ArnListAdapter(List<ResponseMap> items, Context context){
        this.items = items;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(ArnListAdapter.ArnViewHolder holder, int position) {
        // On each bind the holder copies everything the menu and click handlers need from the row
        // map, so those handlers read the holder and not the list position, which may change.
        holder.dataMap = items.get(position);
        // Each cast needs the map value to be a String, or a ClassCastException ends the bind. A
        // missing key only leaves the field null, and the visibility checks below treat null like
        // an empty string.
        holder.arnNo = (String) holder.dataMap.get("ARN");
        holder.fileNo = (String) holder.dataMap.get("FILE_NO");
        holder.submissionDate = (String) holder.dataMap.get("APP_SUBMISSION_DATE");
        holder.apptNo = (String) holder.dataMap.get("APPT_NO");
        holder.apptTime = (String) holder.dataMap.get("APPT_TIME");
        holder.apptPlace = (String) holder.dataMap.get("APPT_PLACE");
        holder.serviceMasterFk = (String) holder.dataMap.get("SERVICE_MASTER_FK");
        holder.ppcReceiptFlag = (String) holder.dataMap.get("ppcReceiptFlag");
        holder.smsReceiptFlag = (String) holder.dataMap.get("smsReceiptFlag");
        holder.paymentDoneFlag = (String) holder.dataMap.get("paymentDoneFlag");
        holder.schemeId = (String) holder.dataMap.get("SCHEME_ID_FK");

        // PSP_TYPE_FK is read only when present. Otherwise pspType is 0, the plain case, and not
        // the type of the row the holder showed before.
        if (holder.dataMap.get("PSP_TYPE_FK") != null) {
            // The stored value must be a Long. An Integer or another number type would fail this
            // cast even though it is non-null.
            holder.pspType = (Long) holder.dataMap.get("PSP_TYPE_FK");
        } else {
            holder.pspType = 0L;
        }
        holder.partiallySavedFlag = (String) holder.dataMap.get("PARTIALLY_SAVED_FLAG");
        holder.paymentDoneStatus = (String) holder.dataMap.get("PAYMENT_DONE_FLAG");
        holder.paymentFlag = (String) holder.dataMap.get("PAYMENT_FLAG");
        holder.partialSaveButtonDisabled = (String) holder.dataMap.get("SET_PARTIALLY_SAVED_BUTTON_DISABLED");
        holder.apptDisabled = (String) holder.dataMap.get("SET_APPT_DISABLED");
        holder.shortFormFlag = (String) holder.dataMap.get("SHORT_FORM_FLAG");
        // Left null when APPT_COUNT is absent. The menu rules for items 7 and 2 and
        // rescheduleAppointment compare this value as a number.
        holder.apptCount = (Long) holder.dataMap.get("APPT_COUNT");
        holder.arnText.setText(holder.arnNo);

        // Every optional row sets its visibility in both branches, because a recycled holder may
        // still show a row that the previous item had and this one lacks. StringUtils.isEmpty
        // treats null and "" alike.
        if(StringUtils.isEmpty(holder.fileNo)) {
            holder.fileNoRow.setVisibility(View.GONE);
        } else {
            holder.fileNoRow.setVisibility(View.VISIBLE);
            holder.fileNoText.setText(holder.fileNo);
        }

        // String concatenation turns a missing name part into the text null, so a row with only
        // GIVEN_NAME shows that name followed by a space and null.
        holder.applicantNameText.setText(holder.dataMap.get("GIVEN_NAME") + " " +
                holder.dataMap.get("SURNAME"));

        // The submission date is shown as the raw server string. It is parsed only later, in
        // rescheduleAppointment.
        if(StringUtils.isEmpty(holder.submissionDate)) {
            holder.dateRow.setVisibility(View.GONE);
        } else {
            holder.dateRow.setVisibility(View.VISIBLE);
            holder.dateText.setText(holder.submissionDate);
        }

        if(StringUtils.isEmpty(holder.apptNo)) {
            holder.apptNoRow.setVisibility(View.GONE);
        } else {
            holder.apptNoRow.setVisibility(View.VISIBLE);
            holder.apptNoText.setText(holder.apptNo);
        }

        if(StringUtils.isEmpty(holder.apptTime)) {
            holder.apptDateRow.setVisibility(View.GONE);
        } else {
            holder.apptDateRow.setVisibility(View.VISIBLE);
            holder.apptDateText.setText(holder.apptTime);
        }

        if(StringUtils.isEmpty(holder.apptPlace)) {
            holder.locationRow.setVisibility(View.GONE);
        } else {
            holder.locationRow.setVisibility(View.VISIBLE);
            holder.locationText.setText(holder.apptPlace);
        }

        // Both listeners are replaced on every bind, so each lambda captures the holder as it was
        // for the current row. The bind never resets detailsTable or menuButton visibility, so a
        // recycled view keeps whatever toggleDetails last left.
        holder.arnText.setOnClickListener((View view) -> toggleDetails(holder, view));
        holder.menuButton.setOnClickListener((View view) -> showActionMenu(holder, view));
    }

    @Override
    public ArnViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself. The parent is still
        // passed so that the layout parameters of the row resource apply.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.arn_list_row, parent, false);
        return new ArnViewHolder(view);
    }

    /**
     * The view references are looked up once per inflated row. Every other field is overwritten by
     * onBindViewHolder each time the holder shows a new item, so they always describe the current
     * row.
     */
    public class ArnViewHolder extends RecyclerView.ViewHolder {
        public TextView arnText;
        public TextView fileNoText;
        public TableRow fileNoRow;
        public TextView applicantNameText;
        public TextView dateText;
        public TableRow dateRow;
        public TextView apptNoText;
        public TableRow apptNoRow;
        public TextView apptDateText;
        public TableRow apptDateRow;
        public TextView locationText;
        public TableRow locationRow;
        public TableLayout detailsTable;
        public ImageView menuButton;
        public String arnNo;
        public String fileNo;
        public String submissionDate;
        public String apptNo;
        public String apptTime;
        public String apptPlace;
        public String serviceMasterFk;
        public String ppcReceiptFlag;
        public String smsReceiptFlag;
        public String paymentDoneFlag;
        public String schemeId;
        public String partiallySavedFlag;
        public String paymentDoneStatus;
        public String paymentFlag;
        public String partialSaveButtonDisabled;
        public String apptDisabled;
        public String shortFormFlag;
        public Long apptCount;

        public ResponseMap dataMap;
        /**
         * Starts as 0 so that a holder always has a type, and onBindViewHolder sets it again on
         * every bind.
         */
        public Long pspType = 0L;

        public ArnViewHolder(View view) {
            super(view);
            arnText = view.findViewById(R.id.arn);
            fileNoText = view.findViewById(R.id.fileNo);
            fileNoRow = view.findViewById(R.id.tableRowFileNo);
            applicantNameText = view.findViewById(R.id.applName);
            dateText = view.findViewById(R.id.date);
            dateRow = view.findViewById(R.id.tableRowDate);
            apptNoText = view.findViewById(R.id.apptNo);
            apptNoRow = view.findViewById(R.id.tableRowApptNo);
            apptDateText = view.findViewById(R.id.apptDate);
            apptDateRow = view.findViewById(R.id.tableRowApptDate);
            locationText = view.findViewById(R.id.location);
            locationRow = view.findViewById(R.id.tableRowLocation);
            detailsTable = view.findViewById(R.id.arnDetails);
            menuButton = view.findViewById(R.id.arnMenu);
        }
    }

    private void showActionMenu(ArnViewHolder holder, View view) {
                // Builds a fresh menu on each tap from the arn_action_list resource and addresses
                // items only by index from 0 to 14. The item order in that resource must match
                // these indices and the listener wiring at the end. Most rules need pspType 0 and
                // a service other than "46".
                PopupMenu popupMenu = new PopupMenu(context, view);
                MenuInflater inflater = popupMenu.getMenuInflater();
                Menu menu = popupMenu.getMenu();
                inflater.inflate(R.menu.arn_action_list, menu);
                // Item 0 is visible only for pspType 0 when the partial-save flag reads "false" in
                // any letter case.
                MenuItem menuItem = menu.getItem(0);
                menuItem.setVisible(0L == holder.pspType
                        && holder.partialSaveButtonDisabled.equalsIgnoreCase("false"));
                // Item 1 needs the partial-save flag "true" and a service other than "46". It also
                // needs either appointments enabled or pspType 35, 45 or 420. For example, pspType
                // 45 with apptDisabled "true" is still visible.
                menuItem = menu.getItem(1);
                menuItem.setVisible("true".equals(holder.partialSaveButtonDisabled)
                        && (("false".equals(holder.apptDisabled))
                                || (holder.pspType == 35 || holder.pspType == 45 || holder.pspType == 420))
                        && (!"46".equals(holder.serviceMasterFk)));

                // Item 2 is the single appointment action. Its title set here is later read back
                // by rescheduleAppointment to choose the next screen.
                menuItem = menu.getItem(2);
                if((0L == holder.pspType
                        && !"46".equals(holder.serviceMasterFk))
                        && ("false".equals(holder.apptDisabled))
                        && ("true".equals(holder.partialSaveButtonDisabled))) {
                    menuItem.setVisible(true);
                    // With paymentFlag "M" and paymentDoneStatus "N" the title becomes the
                    // pay-and-schedule text, even when an appointment number exists. Otherwise a
                    // non-empty apptNo gives the manage title, and an empty one gives the schedule
                    // title.
                    if (holder.paymentFlag.equalsIgnoreCase("M")
                            && holder.paymentDoneStatus.equalsIgnoreCase("N")) {
                        menuItem.setTitle("Pay and Schedule Appointment");
                    } else if ( StringUtils.isNotEmpty(holder.apptNo)) {
                        menuItem.setTitle("Manage Appointment");
                    } else {
                        menuItem.setTitle("Schedule Appointment");
                    }
                } else {
                    menuItem.setVisible(false);
                }

                // The outer test admits a payment flag of M or O, or a done status of P or D.
                // Inside it, && binds tighter than ||, so the item shows when either the
                // partial-save flag is "true" or shortFormFlag is "Y", and in both cases the
                // status is N, P or D. Example: flag O, status N, short form Y and partial-save
                // "false" is visible.
                menuItem = menu.getItem(3);
                if("M".equals(holder.paymentFlag)
                        || "O".equals(holder.paymentFlag)
                        || "P".equals(holder.paymentDoneStatus)
                        || "D".equals(holder.paymentDoneStatus)) {
                    menuItem.setVisible("true".equals(holder.partialSaveButtonDisabled)
                            && ("N".equals(holder.paymentDoneStatus)
                            || "D".equals(holder.paymentDoneStatus)
                            || "P".equals(holder.paymentDoneStatus))
                            || "Y".equals(holder.shortFormFlag)
                            && ("N".equals(holder.paymentDoneStatus)
                            || "P".equals(holder.paymentDoneStatus)
                            || "D".equals(holder.paymentDoneStatus)));
                } else {
                    menuItem.setVisible(false);
                }

                // Item 4 needs pspType 0, a service other than "46" and a file number. trackStatus
                // relies on that file number being non-empty.
                menuItem = menu.getItem(4);
                menuItem.setVisible(0L == holder.pspType && (!"46".equals(holder.serviceMasterFk)
                        && (StringUtils.isNotEmpty(holder.fileNo))));

                // Item 5 shows when the partially-saved flag is E in any case. Item 6 is decided
                // only in the else branch, so while item 5 is shown, item 6 keeps the visibility
                // given in the menu resource.
                menuItem = menu.getItem(5);
                if((0L == holder.pspType && !"46".equals(holder.serviceMasterFk))
                        && "E".equalsIgnoreCase(holder.partiallySavedFlag)) {
                    menuItem.setVisible(true);
                } else {
                    menuItem.setVisible(false);
                    menu.getItem(6).setVisible(0L == holder.pspType && "O".equals(holder.paymentFlag)
                            && "true".equals(holder.partialSaveButtonDisabled)
                            && StringUtils.isEmpty(holder.fileNo));
                }

                // Item 7 needs at least one earlier appointment. An APPT_COUNT of 0 hides it.
                menu.getItem(7).setVisible(0L == holder.pspType && !"46".equals(holder.serviceMasterFk)
                        && holder.apptCount > 0L);

                // Items 8 and 13 share the same rule: pspType 0, a service other than "46" and a
                // non-empty file number.
                menu.getItem(8).setVisible(0L == holder.pspType && !"46".equals(holder.serviceMasterFk)
                        && StringUtils.isNotEmpty(holder.fileNo));

                // The popup opens here, before items 9 to 14 get their visibility. The repeated
                // show calls below are made while the popup is already open.
                popupMenu.show();
                // Item 9 reads paymentDoneFlag, which comes from the lowercase map key, not from
                // PAYMENT_DONE_FLAG, which the other payment rules use as paymentDoneStatus.
                menu.getItem(9).setVisible(0L == holder.pspType && !"46".equals(holder.serviceMasterFk)
                        && ("P".equals(holder.paymentDoneFlag) || "D".equals(holder.paymentDoneFlag))
                        && "true".equals(holder.partialSaveButtonDisabled));

                popupMenu.show();
                // Item 10 excludes only the exact values "" and "&nbsp;". A null fileNo passes
                // both tests, unlike the isNotEmpty checks on other items.
                menu.getItem(10).setVisible(0L == holder.pspType && !"46".equals(holder.serviceMasterFk)
                        && "true".equals(holder.partialSaveButtonDisabled)
                        && !"".equals(holder.fileNo) && (!"&nbsp;".equals(holder.fileNo)));

                popupMenu.show();
                // Items 11 and 12 show only when their own receipt flag is exactly "R". Each has
                // its own map key.
                menu.getItem(11).setVisible(0L == holder.pspType && !"46".equals(holder.serviceMasterFk)
                        && "R".equals(holder.ppcReceiptFlag));

                popupMenu.show();
                menu.getItem(12).setVisible(0L == holder.pspType && !"46".equals(holder.serviceMasterFk)
                        && "R".equals(holder.smsReceiptFlag));

                popupMenu.show();
                menu.getItem(13).setVisible(0L == holder.pspType && !"46".equals(holder.serviceMasterFk)
                        && StringUtils.isNotEmpty(holder.fileNo));

                popupMenu.show();
                // Item 14 is the one rule that does not need pspType 0. Any type other than 45, 35
                // and 420 qualifies, as long as there is no file number, the partial-save flag is
                // "true" and appointments are enabled.
                menu.getItem(14).setVisible(
                        (holder.pspType != 45 && holder.pspType != 35 && holder.pspType != 420
                                && !"46".equals(holder.serviceMasterFk)
                        && StringUtils.isEmpty(holder.fileNo)
                        && "true".equals(holder.partialSaveButtonDisabled)
                        && "false".equals(holder.apptDisabled)));

                popupMenu.show();

                // Listeners are attached after show, but this method runs on the main thread, so
                // the user can tap an item only after it returns and every tap finds its listener.
                // The indices must match the visibility rules above.
                menu.getItem(0).setOnMenuItemClickListener(item -> openFormSubmission(holder, item));
                menu.getItem(1).setOnMenuItemClickListener(item -> printApplicationReceipt(holder, item));
                menu.getItem(2).setOnMenuItemClickListener(item -> rescheduleAppointment(holder, menu, item));
                menu.getItem(3).setOnMenuItemClickListener(item -> trackPayment(holder, item));
                menu.getItem(4).setOnMenuItemClickListener(item -> trackStatus(holder, item));
                menu.getItem(5).setOnMenuItemClickListener(item -> openFormForArn(holder, item));
                menu.getItem(6).setOnMenuItemClickListener(item -> openPrePayment(holder, item));
                menu.getItem(7).setOnMenuItemClickListener(item -> fetchAppointmentHistory(holder, item));
                menu.getItem(8).setOnMenuItemClickListener(item -> downloadAcknowledgement(holder, item));
                menu.getItem(9).setOnMenuItemClickListener(item -> showOnlineReceipt(holder, item));
                menu.getItem(10).setOnMenuItemClickListener(item -> downloadFeeReceipt(holder, item));
                menu.getItem(11).setOnMenuItemClickListener(item -> downloadPpcReceipt(holder, item));
                menu.getItem(12).setOnMenuItemClickListener(item -> downloadSmsReceipt(holder, item));
                menu.getItem(13).setOnMenuItemClickListener(item -> downloadPenaltyReceipt(holder, item));
                menu.getItem(14).setOnMenuItemClickListener(item -> uploadSupportingDocument(holder, item));
    }

    /**
     * Sends only the ARN, under appRefNumber, serialised with ResponseMap.toString into
     * RESULT_DATA. The started screen gets nothing else from the row.
     */
    private boolean openFormSubmission(ArnViewHolder holder, MenuItem item) {
        ResponseMap responseMap = new ResponseMap();
        Intent intent = new Intent(context, FormSubmissionActivity.class);
        responseMap.put("appRefNumber", holder.arnNo);
        intent.putExtra(
                "RESULT_DATA",
                responseMap.toString());
        responseMap.toString();
        context.startActivity(intent);
        return true;
    }

    /**
     * Follows the pattern shared by the request actions: check connectivity, open a progress
     * dialog bound to the task, then run the task with the URL, an empty flag, the request type
     * and the ARN. The result reaches onPostExecute's appointmentHistory branch.
     */
    private boolean fetchAppointmentHistory(ArnViewHolder holder, MenuItem item) {
        try {
            // check for network
            Object systemService = context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (!NetworkUtils.isNetworkAvailable(systemService)) {
                AlertHelper.showMessage("CONNECTION UNAVAILABLE !", context);
            }
            else
            {
                ArnRequestTask arnRequestTask = new ArnRequestTask();
                ProgressDialogManager.getInstance()
                        .show(context, "Please wait....",arnRequestTask);
                // The layout is fixed: index 0 is the full URL, 1 is flagChange (unused by this
                // type), 2 selects the branch in doInBackground, and 3 is the ARN sent as
                // appRefNo.
                String[] args = new String[4];
                args[0] = AlertHelper.baseUrl
                        + context.getString(R.string.appointmentHistoryAction);
                args[1] = "";
                args[2] = "appointmentHistory";
                args[3] = holder.arnNo;
                arnRequestTask.execute(args);
            }
        }
        catch (Exception e)
        {
            // Catches only failures raised while the request is being set up. Errors during the
            // request happen on the task's worker thread and are handled by ArnRequestTask, not
            // here.
            AlertHelper.showMessage("Error Occurred. Please Try Again....",context);
        }
        return true;
    }

    /**
     * The selected* fields must be written before saveAckLetter runs, because the save methods
     * read nothing else. The title is kept for the completion dialog.
     */
    private boolean downloadAcknowledgement(ArnViewHolder holder, MenuItem item) {
        // check for network
        Object systemService = context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (!NetworkUtils.isNetworkAvailable(systemService)) {
            AlertHelper.showMessage("CONNECTION UNAVAILABLE !", context);
        }
        else {
            try {
                selectedArn = holder.arnNo;
                selectedFileNo = holder.fileNo;
                selectedTitle = "Acknowledgement Letter";
                // When the permission check returns false nothing is downloaded here. The selected
                // fields still name this row until another download action overwrites them.
                if (AlertHelper.checkPermission(context, 1)) {
                    saveAckLetter();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    /**
     * No permission check is made because nothing is written to storage. The receipt is loaded
     * into a WebView dialog instead.
     */
    private boolean showOnlineReceipt(ArnViewHolder holder, MenuItem item) {
        // check for network
        Object systemService = context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (!NetworkUtils.isNetworkAvailable(systemService)) {
            AlertHelper.showMessage("CONNECTION UNAVAILABLE !", context);
        }
        else {
            try {
                selectedArn = holder.arnNo;
                selectedFileNo = holder.fileNo;
                selectedTitle = "Online Receipt";
                showOnlinePaymentReceipt();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    /**
     * Works like downloadAcknowledgement, but the permission check uses its own number, 3, and
     * saveFeeReceipt sends only the ARN.
     */
    private boolean downloadFeeReceipt(ArnViewHolder holder, MenuItem item) {
        // check for network
        Object systemService = context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (!NetworkUtils.isNetworkAvailable(systemService)) {
            AlertHelper.showMessage("CONNECTION UNAVAILABLE !", context);
        }
        else {
            try {
                selectedArn = holder.arnNo;
                selectedFileNo = holder.fileNo;
                selectedTitle = "Fee Receipt";
                if (AlertHelper.checkPermission(context, 3)) {
                    saveFeeReceipt();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    /**
     * Same as the fee receipt download, but with permission number 4 and savePpcReceipt.
     */
    private boolean downloadPpcReceipt(ArnViewHolder holder, MenuItem item) {
        // check for network
        Object systemService = context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (!NetworkUtils.isNetworkAvailable(systemService)) {
            AlertHelper.showMessage("CONNECTION UNAVAILABLE !", context);
        }
        else {
            try {
                selectedArn = holder.arnNo;
                selectedFileNo = holder.fileNo;
                selectedTitle = "Protective Passport Cover Purchase Receipt";
                if (AlertHelper.checkPermission(context, 4)) {
                    savePpcReceipt();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    /**
     * Same as the fee receipt download, but with permission number 5 and saveSmsReceipt.
     */
    private boolean downloadSmsReceipt(ArnViewHolder holder, MenuItem item) {
        // check for network
        Object systemService = context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (!NetworkUtils.isNetworkAvailable(systemService)) {
            AlertHelper.showMessage("CONNECTION UNAVAILABLE !", context);
        }
        else {
            try {
                selectedArn = holder.arnNo;
                selectedFileNo = holder.fileNo;
                selectedTitle = "SMS Subscription Payment Receipt";
                if (AlertHelper.checkPermission(context, 5)) {
                    saveSmsReceipt();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    /**
     * Same as the fee receipt download, but with permission number 6 and savePenaltyReceipt.
     */
    private boolean downloadPenaltyReceipt(ArnViewHolder holder, MenuItem item) {
        // check for network
        Object systemService = context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (!NetworkUtils.isNetworkAvailable(systemService)) {
            AlertHelper.showMessage("CONNECTION UNAVAILABLE !", context);
        }
        else {
            try {
                selectedArn = holder.arnNo;
                selectedFileNo = holder.fileNo;
                selectedTitle = "Penalty Receipt";
                if (AlertHelper.checkPermission(context, 6)) {
                    savePenaltyReceipt();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    /**
     * The result goes to onPostExecute's uploadSupportingDoc branch, which opens the document
     * screen only when the server replies "pass". The ARN is echoed back in the result as arn_no
     * for that screen.
     */
    private boolean uploadSupportingDocument(ArnViewHolder holder, MenuItem item) {
        try {
            // check for network
            Object systemService = context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (!NetworkUtils.isNetworkAvailable(systemService)) {
                AlertHelper.showMessage("CONNECTION UNAVAILABLE !", context);
            }
            else
            {
                ArnRequestTask arnRequestTask = new ArnRequestTask();
                ProgressDialogManager.getInstance()
                        .show(context, "Please wait....",arnRequestTask);
                String[] args = new String[4];
                args[0] = AlertHelper.baseUrl
                        + context.getString(R.string.uploadSupportingDoc);
                args[1] = "";
                args[2] = "uploadSupportingDoc";
                args[3] = holder.arnNo;
                arnRequestTask.execute(args);
            }
        }
        catch (Exception e)
        {
            AlertHelper.showMessage("Error Occurred. Please Try Again....",context);
        }
        return true;
    }

    /**
     * The reply is passed whole, as a string, to the appointment details screen without checking
     * resultString.
     */
    private boolean printApplicationReceipt(ArnViewHolder holder, MenuItem item) {
        try {
            // check for network
            Object systemService = context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (!NetworkUtils.isNetworkAvailable(systemService)) {
                AlertHelper.showMessage("CONNECTION UNAVAILABLE !", context);
            }
            else
            {
                ArnRequestTask arnRequestTask = new ArnRequestTask();
                ProgressDialogManager.getInstance()
                        .show(context, "Please wait....",arnRequestTask);
                String[] args = new String[4];
                args[0] = AlertHelper.baseUrl
                        + context.getString(R.string.mobilePrintApplicationReceiptURL);
                args[1] = "";
                args[2] = "printApplicationReceipt";
                args[3] = holder.arnNo;
                arnRequestTask.execute(args);
            }
        }
        catch (Exception e)
        {
            AlertHelper.showMessage("Error Occurred. Please Try Again....",context);
        }
        return true;
    }

    /**
     * Enforces the appointment limits first and only then opens a screen. This method is wired to
     * item 2, whose title showActionMenu set, so the title decides between payment and scheduling.
     */
    private boolean rescheduleAppointment(ArnViewHolder holder, Menu menu, MenuItem item) {
        try {
            // Both dates are parsed on every click because the fields are shared across rows. A
            // value not in dd/MM/yyyy form ends the click with a RuntimeException instead of an
            // alert. A row without a submission date leaves submissionDate null, and the scheme
            // rule below does not apply to it.
            submissionDate = StringUtils.isEmpty(holder.submissionDate) ? null : dateFormat.parse(holder.submissionDate);
            cutoffDate = dateFormat.parse("01/04/2023");
        } catch (ParseException e) {
            throw new RuntimeException(e);
        }
            // Applications submitted on or after 01/04/2023 under scheme 5 allow fewer appointments
        if ((submissionDate != null && cutoffDate.compareTo(submissionDate) <= 0) && (holder.schemeId.equals("5")) && (holder.apptCount >= 2)) {
            AlertDialog maxReachedDialog = new AlertDialog.Builder(context).create();
            maxReachedDialog.setTitle("Information");
            maxReachedDialog.setMessage(context.getString(R.string.max_number));
            maxReachedDialog.setCancelable(false);
            maxReachedDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                    (dialog, which) -> dialog.dismiss());
            maxReachedDialog.show();
        } else {
            // The general limit applies to all other rows: three or more appointments show the
            // same information dialog and open nothing.
            if (holder.apptCount >= 3) {
                AlertDialog maxReachedDialog = new AlertDialog.Builder(context).create();
                maxReachedDialog.setTitle("Information");
                maxReachedDialog.setMessage(context.getString(R.string.max_number));
                maxReachedDialog.setCancelable(false);
                maxReachedDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                        (dialog, which) -> dialog.dismiss());
                maxReachedDialog.show();
            } else if (StringUtils.isNotEmpty(holder.apptNo)) {
                //appointment scheduled
                Intent manageAppointmentActivity = new Intent
                        (context
                                , ManageAppointmentActivity.class);

                // The row map travels through the static AlertHelper.sharedData rather than
                // through extras. The next handler that sets sharedData replaces it.
                AlertHelper.sharedData = holder.dataMap;
                context.startActivity(manageAppointmentActivity);
            } else if ((holder.apptCount > 0) && (!"N".equalsIgnoreCase(holder.partiallySavedFlag))) {
                AlertHelper
                        .showMessage("Please fill complete form to reschedule the appointment",
                                context);
            }else {
                //appointment not scheduled
                Intent intent = null;
                // Reaching here means apptNo is empty, so showActionMenu set item 2's title to
                // either the pay-and-schedule text or the schedule text. One of these two branches
                // always matches.
                if ("Pay and Schedule Appointment".contentEquals(menu.getItem(2).getTitle())) {
                    intent = new Intent
                            (context
                                    , PaymentModeActivity.class);
                } else if ("Schedule Appointment".contentEquals(menu.getItem(2).getTitle())) {

                    intent = new Intent
                            (context
                                    , CheckArnStatus.class);
                }

                // Written into the shared row map itself, so APP_TASK stays in that list entry
                // after the screen closes.
                holder.dataMap.put("APP_TASK", "Schedule");
                AlertHelper.sharedData = holder.dataMap;
                context.startActivity(intent);
            }
        }
        return true;
    }

    /**
     * sharedData is set before the request so that the payment screen opened in onPostExecute can
     * reach this row. That screen opens only when resultString is success.
     */
    private boolean trackPayment(ArnViewHolder holder, MenuItem item) {
        // check for network
        Object systemService = context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (!NetworkUtils.isNetworkAvailable(systemService)) {
            AlertHelper.showMessage("CONNECTION UNAVAILABLE !", context);
        }
        else
        {
            AlertHelper.sharedData = holder.dataMap;
            ArnRequestTask arnRequestTask = new ArnRequestTask();
            ProgressDialogManager.getInstance()
                    .show(context, "Please wait....",arnRequestTask);
            String[] args = new String[4];
            args[0] = AlertHelper.baseUrl
                    + context.getString(R.string.mobileTrackPaymentActionURL);
            args[1] = "";
            args[2] = "payment";
            args[3] = holder.arnNo;
            arnRequestTask.execute(args);
        }
        return true;
    }

    /**
     * The menu shows this item only when fileNo is non-empty, so the first check normally passes.
     * The date of birth comes straight from the map, not from a holder field.
     */
    private boolean trackStatus(ArnViewHolder holder, MenuItem item) {
        final String fileNo = holder.fileNo;
        // Slashes become dashes for DateValidator and the request. The task turns them back into
        // slashes when it builds the session query string. A row without a date of birth gives
        // "", which the mandatory check below reports.
        final String dob = StringUtils.defaultString((String) holder.dataMap.get("DOB")).replace("/", "-");
        // Each check runs only while validData is still true, so at most one mandatory message
        // appears, and the file number is checked first.
        try {
            boolean validData=true;
            if(fileNo.length()!=0)
            {}
            else
            {
                AlertHelper.showMessage("FILE NUMBER IS MANDATORY ! ",
                        context);
                validData = false;
            }
            if(validData)
            {
                if(dob.length()!=0)
                {}
                else
                {
                    AlertHelper.showMessage("DATE OF BIRTH IS MANDATORY ! ",
                            context);
                    validData = false;
                }
            }
            if(validData)
            {
                // Only a dob in the dashed form that DateValidator accepts reaches the request.
                // Any other value gets the incorrect-date message and sends nothing.
                if(DateValidator.isValid(dob))
                {
                    ArnRequestTask arnRequestTask = new ArnRequestTask();
                    ProgressDialogManager.getInstance().show(context, "Please wait....",arnRequestTask);
                    // Uses the five-argument layout: args[1] is the SPUl string, which
                    // doInBackground passes as flagChange to SessionStore.saveResponse, and
                    // args[4] carries the dashed date.
                    String[] args=new String[5];
                    args[0]=AlertHelper.baseUrl+context.getString(R.string.ASTUrl);
                    args[1]=context.getString(R.string.SPUl);
                    args[2]="TrackStatus";
                    args[3]=fileNo;
                    args[4]=dob;
                    arnRequestTask.execute(args);
                }
                else
                {
                    AlertHelper.showMessage("INCORRECT DATE ! ",
                            context);
                }
            }
        }catch (Exception ae) {
            AlertHelper.showMessage("ERROR ! Please Try Again....",context);
        }
        return true;
    }

    /**
     * Gives the same result as openFormSubmission, except that it reads the ARN again from the row
     * map instead of the holder field filled from the same key.
     */
    private boolean openFormForArn(ArnViewHolder holder, MenuItem item) {
        ResponseMap responseMap = new ResponseMap();
        Intent intent = new Intent(context, FormSubmissionActivity.class);
        responseMap.put("appRefNumber", (String) holder.dataMap.get("ARN"));
        intent.putExtra(
                "RESULT_DATA",
                responseMap.toString());
        responseMap.toString();
        context.startActivity(intent);
        return true;
    }

    /**
     * Checks connectivity before opening the prepayment screen, although no request is sent here.
     * The row goes over through sharedData.
     */
    private boolean openPrePayment(ArnViewHolder holder, MenuItem item) {
        // check for network
        Object systemService = context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (!NetworkUtils.isNetworkAvailable(systemService)) {
            AlertHelper.showMessage("CONNECTION UNAVAILABLE !", context);
        }
        else
        {

            AlertHelper.sharedData = holder.dataMap;
            Intent prePaymentActivity = new Intent
                    (context
                            , PrePaymentActivity.class);
            context.startActivity(prePaymentActivity);
        }
        return true;
    }

    /**
     * Shared across rows: each download or receipt action overwrites all three, and the save
     * methods and the completion dialog read whatever was written last.
     */
    public String selectedArn;
    public String selectedFileNo;
    public String selectedTitle;

    /**
     * The menu button is shown only together with the details, so a row's actions are reachable
     * only after its ARN is tapped to expand it.
     */
    private static void toggleDetails(ArnViewHolder holder, View view) {
        if(holder.detailsTable.getVisibility() == View.VISIBLE) {
            holder.detailsTable.setVisibility(View.GONE);
            holder.menuButton.setVisibility(View.GONE);
        } else {
            holder.detailsTable.setVisibility(View.VISIBLE);
            holder.menuButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Registered by the first download and kept until the screen is destroyed. Any completed
     * DownloadManager download, not only this adapter's, shows the dialog with the most recent
     * selectedTitle. It uses the adapter context, because the dialog needs the screen the adapter
     * lives in rather than the broadcast context.
     */
    public BroadcastReceiver downloadCompleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            AlertDialog.Builder builder = new AlertDialog.Builder(ArnListAdapter.this.context);
            builder.setMessage(selectedTitle+" downloaded in "+Environment.DIRECTORY_DOWNLOADS)
                    .setCancelable(false)
                    .setPositiveButton("OK",
                            (dialog, which) -> dialog.dismiss());
            builder.show();
        }
    };

    /**
     * Tracks registration because unregisterReceiver throws IllegalArgumentException for a
     * receiver that is not registered.
     */
    public boolean downloadReceiverRegistered;

    /** Registers downloadCompleteReceiver unless an earlier download already did. */
    private void registerDownloadReceiver() {
        // Every save method calls this after enqueueing. The flag makes the first call register
        // and the later ones return at once, so one unregister is enough.
        if (!downloadReceiverRegistered) {
            context.registerReceiver(downloadCompleteReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
            downloadReceiverRegistered = true;
        }
    }

    /** Called when the screen is destroyed: releases the receiver the downloads registered. */
    public void unregisterDownloadReceiver() {
        if (downloadReceiverRegistered) {
            context.unregisterReceiver(downloadCompleteReceiver);
            downloadReceiverRegistered = false;
        }
    }

    /**
     * Builds the download URL from the base URL, the receipt path resource, and the ARN and file
     * number as query parameters. Any failure is only printed, so the user sees no message and no
     * completion dialog.
     */
    public void saveAckLetter() {
        try {
            // For an ARN such as ABC123 the file name is AckLetter_ABC123.pdf, so a second
            // download of the same ARN reuses the name.
            String file = "AckLetter_"+selectedArn+".pdf";
            String link = AlertHelper.baseUrl
                    + context.getString(R.string.printApplicationReceipt)
                    + "?appRefNo="+selectedArn+"&fileNumber="+selectedFileNo;
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(link));
            // DownloadManager does not share the WebView cookie store, so the session cookies that
            // CookieManager holds for this URL are copied into the request header.
            String cookie = CookieManager.getInstance().getCookie(link);
            request.addRequestHeader("Cookie", cookie);
            //Setting title of request
            request.setTitle(selectedTitle);

            //Allow the media file to be indexed and scannable
            request.allowScanningByMediaScanner();

            //Set Visibility of notification
            request.setVisibleInDownloadsUi(true);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // Unlike the other downloads, this file goes to the app's own external files
            // directory, not the public Downloads folder, and it needs no storage permission
            // there.
            request.setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, file);
            //Enqueue download
            DownloadManager downloadmanager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            downloadmanager.enqueue(request);
            registerDownloadReceiver();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends only the ARN and sets no request title, unlike the other downloads. The completion
     * dialog still uses selectedTitle.
     */
    public void saveFeeReceipt(){
        try{
            String link = AlertHelper.baseUrl
                    + context.getString(R.string.printFeeReceipt)
                    + "?appRefNo="+selectedArn;
            String file = "FeeReceipt_"+selectedArn+".pdf";
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(link));
            String cookie = CookieManager.getInstance().getCookie(link);
            request.addRequestHeader("Cookie", cookie);
            //Allow the media file to be indexed and scannable
            request.allowScanningByMediaScanner();
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setVisibleInDownloadsUi(true);
            // Saves into the shared public Downloads directory under FeeReceipt_ followed by the
            // ARN.
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, file);
            // Get a handle to the system's DownloadManager and enqueue the download request
            DownloadManager downloadmanager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            downloadmanager.enqueue(request);
            registerDownloadReceiver();
        }catch(Exception ae){
            ae.printStackTrace();
        }
    }

    /**
     * Sends appRefNo as a form POST body through the WebView rather than as a query string. The
     * WebView is shown inside an AlertDialog until the Close button dismisses it.
     */
    public void showOnlinePaymentReceipt() {
        try {
            String url = AlertHelper.baseUrl
                    + context.getString(R.string.mobPrintOnlinePaymentReceipt);
            String postData = "appRefNo="+selectedArn;
            WebView wbvDialog = new WebView(context);
            wbvDialog.postUrl(url, postData.getBytes());
            // Loads every link the receipt page follows in this same WebView, so navigation stays
            // inside the dialog instead of leaving for a browser.
            wbvDialog.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    view.loadUrl(url);
                    return true;
                }
            });
            AlertDialog.Builder dialog = new AlertDialog.Builder(context);
            dialog.setView(wbvDialog);
            dialog.setNegativeButton("Close",
                    (dialog1, which) -> dialog1.dismiss());
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shares its endpoint with saveSmsReceipt. The extra clickReprintLink parameter is the only
     * difference in the request, and the file is named PPCReceipt_ with the ARN.
     */
    public void savePpcReceipt(){
        try{
            String link = AlertHelper.baseUrl
                    + context.getString(R.string.printPPCSMSReceipt)
                    + "?clickReprintLink=clickReprintLink&appRefNo="+selectedArn;
            String file = "PPCReceipt_"+selectedArn+".pdf";
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(link));
            String cookie = CookieManager.getInstance().getCookie(link);
            request.addRequestHeader("Cookie", cookie);
            //Setting title of request
            request.setTitle(selectedTitle);

            //Allow the media file to be indexed and scannable
            request.allowScanningByMediaScanner();

            //Set Visibility of notification
            request.setVisibleInDownloadsUi(true);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, file);
            //Enqueue download
            DownloadManager downloadmanager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            downloadmanager.enqueue(request);
            registerDownloadReceiver();
        }catch(Exception ae){
            ae.printStackTrace();
        }
    }

    /**
     * Mirrors savePpcReceipt with its own endpoint and the PenaltyReceipt_ file prefix, sending
     * only the ARN.
     */
    public void savePenaltyReceipt() {
        try {
            String link = AlertHelper.baseUrl
                    + context.getString(R.string.printPenaltyReceipt)
                    + "?appRefNo="+selectedArn;
            String file = "PenaltyReceipt_"+selectedArn+".pdf";
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(link));
            String cookie = CookieManager.getInstance().getCookie(link);
            request.addRequestHeader("Cookie", cookie);
            //Setting title of request
            request.setTitle(selectedTitle);

            //Allow the media file to be indexed and scannable
            request.allowScanningByMediaScanner();

            //Set Visibility of notification
            request.setVisibleInDownloadsUi(true);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, file);
            //Enqueue download
            DownloadManager downloadmanager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            downloadmanager.enqueue(request);
            registerDownloadReceiver();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Calls the same endpoint as savePpcReceipt but without clickReprintLink, and saves as
     * SMSReceipt_ followed by the ARN.
     */
    public void saveSmsReceipt(){
        try{
            String link = AlertHelper.baseUrl
                    + context.getString(R.string.printPPCSMSReceipt)
                    + "?appRefNo="+selectedArn;
            String file = "SMSReceipt_"+selectedArn+".pdf";
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(link));
            String cookie = CookieManager.getInstance().getCookie(link);
            request.addRequestHeader("Cookie", cookie);
            //Setting title of request
            request.setTitle(selectedTitle);

            //Allow the media file to be indexed and scannable
            request.allowScanningByMediaScanner();

            //Set Visibility of notification
            request.setVisibleInDownloadsUi(true);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, file);
            //Enqueue download
            DownloadManager downloadmanager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            downloadmanager.enqueue(request);
            registerDownloadReceiver();
        }catch(Exception ae){
            ae.printStackTrace();
        }
    }

    // Class for background tasks
    public class ArnRequestTask extends AsyncTask<String, String, String> {
        /**
         * Runs on a worker thread and always returns the result map as JSON, choosing the request
         * by args[2] ignoring case. An unknown type returns an empty map with no type, which makes
         * onPostExecute end in its catch.
         */
        @Override
        public String doInBackground(String... args) {
            // For the logout types, args[1] is the URL itself; for TrackStatus it is forwarded to
            // SessionStore. The other types leave it empty and unused.
            String paramUrl = args[0];
            String flagChange = args[1];
            ResponseMap resultMap = new ResponseMap();

            if (args[2].equalsIgnoreCase("payment")) {

                String arnNo = args[3];
                try {
                    HashMap<String, String> rowDataMap = new HashMap<>();
                    rowDataMap.put("appRefNo",
                            arnNo);

                    // If the post throws, the exception is swallowed and resultMap stays the empty
                    // map created above, so only type is set. onPostExecute then finds no
                    // resultString and shows its generic error.
                    resultMap = NetworkUtils.postFormForResult(paramUrl, rowDataMap);
                } catch (Exception ex) {
                }
                resultMap.put("type", "payment");
                resultMap.toJsonString();
            } else if (args[2].equalsIgnoreCase("TrackStatus")) {
                try {
                    final String fileNo = args[3];
                    final String dateOfBirth = args[4];
                    // Cleared first so that onPostExecute sees a null session error unless this
                    // request's reply holds an error tag.
                    SessionStore.getInstance().errorMessage = null;

                    HashMap<String, String> trackStatusMap = null;
                    // trackStatus always passes both values. With either one null, the form would
                    // be posted with a null map and no query string set.
                    if(fileNo != null && dateOfBirth != null) {
                        trackStatusMap = new HashMap<>();
                        trackStatusMap.put("fileNo", fileNo);
                        trackStatusMap.put("applDob", dateOfBirth);
                        // The stored query string turns dashes back into slashes, so a dob sent as
                        // dd-MM-yyyy is stored as dd/MM/yyyy with fileNo in front.
                        SessionStore.getInstance().queryString = "?fileNo="+fileNo
                                +"&applDob="+dateOfBirth.replace("-", "/");
                    }
                    String resultString = NetworkUtils.postForm(paramUrl, trackStatusMap);

                    if(StringUtils.isNotEmpty(NetworkUtils.errorMessage)) {
                        final android.app.AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setMessage(NetworkUtils.errorMessage)
                                .setTitle("Error")
                                .setIcon(R.drawable.error)
                                .setPositiveButton("Cancel",
                                        (dialog, which) -> dialog.dismiss());
                        builder.show();
                    } else {
                        // The raw reply is stored in SessionStore for the result screen to read.
                        // The static NetworkUtils.errorMessage is cleared so that onPostExecute
                        // does not treat this request as failed.
                        SessionStore.getInstance().saveResponse(resultString, flagChange);
                        NetworkUtils.errorMessage = "";

                        // A server error can also come back inside an XML "error" tag. It is then
                        // stored as the session error, the response is dropped, and onPostExecute
                        // shows it as the errorString.
                        if(XmlTagReader.getTagValue(SessionStore.getInstance().responseXml, "error") != null) {
                            SessionStore.getInstance().errorMessage = XmlTagReader
                                    .getTagValue(SessionStore.getInstance().responseXml, "error");
                            SessionStore.getInstance().responseXml = null;
                            resultMap.put("errorString", SessionStore.getInstance().errorMessage);
                        }
                    }

                    // Set only when nothing above threw. After an exception the map has no type,
                    // so onPostExecute reaches its catch, shows the generic message and opens the
                    // applicant home screen.
                    resultMap.put("type", "TrackStatus");
                }catch(Exception ex) {
                    ex.printStackTrace();
                    SessionStore.getInstance().responseXml = null;
                }
            } else if (args[2].equalsIgnoreCase("printApplicationReceipt")) {
                String arnNo = args[3];
                try {
                    HashMap<String, String> rowDataMap = new HashMap<>();
                    rowDataMap.put("appRefNo",
                            arnNo);

                    resultMap = NetworkUtils.postFormForResult(paramUrl, rowDataMap);
                } catch (Exception ex) {
                }
                resultMap.put("type", "printApplicationReceipt");
            } else if (args[2].equalsIgnoreCase("appointmentHistory")) {
                String arnNo = args[3];
                try {
                    HashMap<String, String> rowDataMap = new HashMap<>();
                    rowDataMap.put("appRefNo",
                            arnNo);

                    resultMap = NetworkUtils.postFormForResult(paramUrl, rowDataMap);
                } catch (Exception ex) {
                }
                resultMap.put("type", "appointmentHistory");
            } else if (args[2].equalsIgnoreCase("uploadSupportingDoc")) {
                String arnNo = args[3];
                try {
                    HashMap<String, String> rowDataMap = new HashMap<>();
                    rowDataMap.put("appRefNo",
                            arnNo);

                    resultMap = NetworkUtils.postFormForResult(paramUrl, rowDataMap);
                } catch (Exception ex) {
                }
                resultMap.put("type", "uploadSupportingDoc");
                resultMap.put("arn_no", arnNo);
            } else if((args[2].equalsIgnoreCase("logoutCall"))) {
                // Not wrapped in a try, unlike the branches above. None of this adapter's menu
                // handlers sends these two types.
                resultMap = NetworkUtils.postFormForResult(flagChange, null);
                resultMap.put("type", "logoutCall");
            } else if((args[2].equalsIgnoreCase("finalLogoutCall"))) {
                resultMap = NetworkUtils.postFormForResult(flagChange, null);
                resultMap.put("type", "finalLogoutCall");
            }

            // Returned as JSON because AsyncTask passes it as a String to onPostExecute, which
            // parses it back into a ResponseMap.
            String jsonString = resultMap.toJsonString();
            return jsonString;
        }

        @Override
        public void onPostExecute(String jsonString) {
            // Dismissed before any parsing, so the progress dialog closes even when the handling
            // below throws.
            ProgressDialogManager.getInstance().dismiss();
            if (jsonString != null) {
                try {
                    JsonParser parser = new JsonParser();

                    ResponseMap resultMap = (ResponseMap) parser.parse(jsonString);
                    String resultString = (String) resultMap.get("resultString");
                    String errorString = (String) resultMap.get("errorString");

                    // The static network error takes precedence over the reply's own errorString.
                    // The one exception is an errorString of invalidAccess, which opens the login
                    // screen instead of an alert.
                    if (StringUtils.isNotEmpty(NetworkUtils.errorMessage)) {
                        if("invalidAccess".equals(errorString)) {
                            Intent publicHomeIntent = new Intent
                                    (context
                                            , ExistingUserLogin.class);

                            context.startActivity(publicHomeIntent);
                        } else {
                            final android.app.AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            builder.setMessage(NetworkUtils.errorMessage)
                                    .setTitle("Error")
                                    .setIcon(R.drawable.error)
                                    .setPositiveButton("Cancel",
                                            (dialog, which) -> dialog.dismiss());
                            builder.show();
                        }
                    } else if (StringUtils.isNotEmpty(errorString)) {
                        final android.app.AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setMessage(errorString)
                                .setTitle("Error")
                                .setIcon(R.drawable.error)
                                .setPositiveButton("Cancel",
                                        (dialog, which) -> dialog.dismiss());
                        builder.show();
                    } else {
                        String type = (String) resultMap.get("type");
                        String arnNo = (String) resultMap.get("arn_no");

                        // With no error string, a TrackStatus reply still has a null session error
                        // because doInBackground cleared it, so the result screen opens and reads
                        // the saved response.
                        if (type.equalsIgnoreCase("TrackStatus")) {
                            if (SessionStore.getInstance().errorMessage == null) {
                                Intent intent = new Intent(context, ApplicationStatusTrackerResult.class);
                                ProgressDialogManager.getInstance().dismiss();
                                context.startActivity(intent);
                            }
                        } else if(type.equalsIgnoreCase("printApplicationReceipt")) {
                            // Opens without checking resultString. The whole reply goes as a
                            // string under the AppointmentDetails key.
                            Intent intent = new Intent
                                    (context,
                                            AppointmentDetails.class);
                            intent.putExtra("AppointmentDetails",
                                    resultMap.toString());
                            context.startActivity(intent);
                        } else if(type.equalsIgnoreCase("appointmentHistory")) {
                            // Uses the same AppointmentDetails extra key as the receipt screen but
                            // opens the history screen.
                            Intent intent = new Intent
                                    (context,
                                            AppointmentHistory.class);
                            intent.putExtra("AppointmentDetails",
                                    resultMap.toString());
                            context.startActivity(intent);
                        } else if(type.equalsIgnoreCase("uploadSupportingDoc")) {
                            resultMap.toJsonString();
                            // Only a resultString of pass, in any case, opens the document screen.
                            // Anything else shows the server's errorString if present, or the
                            // generic message.
                            if(resultString != null
                                    && resultString.equalsIgnoreCase("pass")) {
                                Intent intent = new Intent
                                        (context,
                                                DigiLockerActivity.class);
                                intent.putExtra("RESULT_DATA",
                                        resultMap.toString());
                                intent.putExtra("arn_no",
                                        arnNo);
                                context.startActivity(intent);
                            }
                            else {
                                String errorString1 = "An Error has Occured!! Please try again.";
                                if(StringUtils.isNotEmpty(errorString)) {
                                    errorString1 = errorString;
                                }
                                AlertDialog.Builder b2 = new AlertDialog.Builder(context);
                                b2.setMessage(errorString1).setTitle("Error")
                                        .setIcon(R.drawable.error)
                                        .setPositiveButton("OK",
                                                (dialog, which) -> dialog.dismiss());
                                AlertDialog a2 = b2.create();
                                a2.show();
                            }
                        } else if(type.equalsIgnoreCase("payment")) {
                            // Only success, in any case, opens the payment status screen, which
                            // also gets the row through sharedData set in trackPayment.
                            if(resultString != null && resultString.equalsIgnoreCase("success")) {
                                Intent intent = new Intent(context, TrackPaymentStatus.class);
                                intent.putExtra("RESULT_DATA", resultMap.toString());
                                context.startActivity(intent);
                            }
                            else {
                                String errorString1 = "An Error has Occured!! Please try again.";
                                if(StringUtils.isNotEmpty(errorString)) {
                                    errorString1 = errorString;
                                }
                                AlertDialog.Builder b2 = new AlertDialog.Builder(context);
                                b2.setMessage(errorString1).setTitle("Error")
                                        .setIcon(R.drawable.error)
                                        .setPositiveButton("OK",
                                                (dialog, which) -> dialog.dismiss());
                                AlertDialog a2 = b2.create();
                                a2.show();
                            }
                        }
                    }
                } catch (Exception e) {
                    // Reached when the JSON cannot be parsed or when type is missing. Besides the
                    // message, it always sends the user to the applicant home screen.
                    AlertHelper.showMessage("An Error has Occured!! Please try again.", context);
                    Intent intent = new Intent(context, ApplicantHomeActivity.class);
                    context.startActivity(intent);
                    e.printStackTrace();
                }
            }
        }
    }
}
