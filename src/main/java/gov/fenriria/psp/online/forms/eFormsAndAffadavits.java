/*
 * Lists annexure forms in a grid and downloads the chosen one as a PDF. A tap passes the grid
 * position to selectAnnexure, which picks a file name, builds the URL as the base string plus
 * "pdf/" plus that name, and asks AlertHelper.checkPermission before downloading. The chosen name
 * and URL are kept in fields, so a download that has to wait for a permission prompt can still
 * start later from onRequestPermissionsResult. downloadAnnexure queues the file with the system
 * DownloadManager into the public Downloads folder.
 */
package gov.fenriria.psp.online.forms;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import gov.fenriria.psp.R;
import gov.fenriria.psp.online.home.HomePage;
import gov.fenriria.psp.online.secure.ApplicantHomeActivity;

import unnamed.BaseActivity;
import unnamed.AlertHelper;
import unnamed.ResourceGridAdapter;

public class eFormsAndAffadavits extends BaseActivity {

    public GridView gridView;
    /**
     * Empty until the first tap; it is also the file name written under Downloads.
     */
    public String fileName="";
    /**
     * Null until selectAnnexure sets it, and replaced on each tap.
     */
    public String downloadUrl;
    /**
     * Grid position indexes this array, and the switch in selectAnnexure relies on the same order.
     * For example, position 4 is "No Objection Certificate", which maps to AnnexureG.pdf.
     */
    public String[] annexureNames={"Identity Certificate\n(Annexure \"A\")",
            "Declaration of Parent/Guardian for Minor Passports (one parent not given consent)\n(Annexure \"C\")",
            "Declaration of Parent/Guardian for Minor Passports\n(Annexure \"D\")",
            "Specimen Affidavit for a passport in lieu of lost/damaged passport\n(Annexure \"F\")",
            "No Objection Certificate\n(Annexure \"G\")",
            "Prior Intimation Letter\n(Annexure \"H\")",
            "A Declaration affirming the particulars furnished in the application about the minor.\n(Annexure \"I\")",
            "Authority letter"};

    private void onHomeClick(View v){
        onBackPressed();
    }

    /**
     * Does not call super. When logged in, it starts the applicant home with no flags or
     * animation; otherwise it starts the public home page in a new task with the right-side
     * animation.
     */
    @Override
    public void onBackPressed() {

        if(AlertHelper.isLoggedIn)
            startActivity(new Intent(this, ApplicantHomeActivity.class));
        else {
            Intent intent= new Intent(this,HomePage.class);
            intent.addCategory(Intent.CATEGORY_HOME).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            this.overridePendingTransition(R.anim.enter_right,R.anim.leave_right);
        }
    }

    @Override
    public void onCreate(Bundle savedInstance) {

        super.onCreate(savedInstance);
        // A failure while building the screen shows an error message and then behaves like back.
        try {
            ViewGroup contentFrameLayout = findViewById(R.id.content_frame);
            getLayoutInflater().inflate(R.layout.activity_forms_and_affadavit, contentFrameLayout, true);
            TextView tv_name = findViewById(R.id.tv_name);
            tv_name.setText(R.string.annexures);
            if (!AlertHelper.isLoggedIn) {
                final View menuDrawer = findViewById(R.id.rl_menu);
                menuDrawer.setVisibility(View.GONE);
                final View menuButton = findViewById(R.id.menuDrawer);
                menuButton.setVisibility(View.GONE);
                findViewById(R.id.home).setVisibility(View.VISIBLE);
                findViewById(R.id.home).setOnClickListener(v -> onHomeClick(v));
            }
            // The adapter shows the eight names, and a tap passes only the position on to
            // selectAnnexure.
            ResourceGridAdapter adapter = new ResourceGridAdapter(this, annexureNames);
            gridView = findViewById(R.id.grid);
            gridView.setAdapter(adapter);
            gridView.setOnItemClickListener((parent, view, position, id) -> {
                onItemClick(parent, view, position, id);
            });
        }
        catch (Exception e)
        {
            AlertHelper.showMessage("An Error has Occured!! Please try again.",this);
            onBackPressed();
        }
    }

    private void onItemClick(AdapterView<?> parent, View view, int position, long selectedId) {
        selectAnnexure(position);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if(grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED) {
            downloadAnnexure();
        }
    }

    /**
     * The download is queued with a completion notification and made visible to the media scanner.
     * The id returned by enqueue is not kept, so this screen does not track progress. Any
     * exception, including one from a null downloadUrl, ends in an error toast.
     */
    public final void downloadAnnexure()
    {
        try {
            DownloadManager downloadManager;
            DownloadManager.Request request;
            downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            request = new DownloadManager.Request(Uri.parse(downloadUrl));
            request.allowScanningByMediaScanner();
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
            downloadManager.enqueue(request);
            AlertHelper.showMessage("Downloading...",this);
        }
        catch (Exception e)
        {
            Toast.makeText(this,"An Error has Occured!! Please try again.",Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps grid position 0 to 7 to a PDF name; any other value keeps the previous name. For
     * example, position 2 gives AnnexureD.pdf and a URL of the base string plus
     * "pdf/AnnexureD.pdf".
     */
    public final void selectAnnexure(int selectedId)
    {
        switch (selectedId)
        {
            case 0: fileName="AnnexureA.pdf"; break;
            case 1: fileName="AnnexureC.pdf"; break;
            case 2: fileName="AnnexureD.pdf"; break;
            case 3: fileName="AnnexureF.pdf"; break;
            case 4: fileName="AnnexureG.pdf"; break;
            case 5: fileName="AnnexureH.pdf"; break;
            case 6: fileName="AnnexureI.pdf"; break;
            case 7: fileName="AuthorityLetter.pdf"; break;
        }
        downloadUrl=getString(R.string.PSPUrl)+"pdf/"+fileName;
        try {
            // Request code 1 is passed to the permission check. When it returns false, nothing
            // downloads here, and onRequestPermissionsResult starts the download if the user
            // grants it.
            if (AlertHelper.checkPermission(this,1)) {
                downloadAnnexure();
            }
        }
        catch (Exception e)
        {
            Toast.makeText(this,"An Error has Occured!! Please try again.",Toast.LENGTH_LONG).show();
        }

    }



}
