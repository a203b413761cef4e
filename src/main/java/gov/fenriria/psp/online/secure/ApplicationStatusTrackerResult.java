/*
 * Shows the result of an application status lookup from fields already held in the SessionStore
 * singleton; nothing is fetched here. When SessionStore.errorMessage is null, it fills the name,
 * type, date and status rows and builds a tappable link from the PSPUrl and applicantHereUrl
 * strings plus the stored query string. When both detail strings also exist, it fills a second
 * table. Any exception during setup is treated as an expired session and sends the user to login
 * with the task cleared.
 */
package gov.fenriria.psp.online.secure;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import gov.fenriria.psp.R;
import gov.fenriria.psp.online.login.ExistingUserLogin;

import unnamed.AlertHelper;
import unnamed.BaseActivity;
import unnamed.SessionStore;

public class ApplicationStatusTrackerResult extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {

            ViewGroup rlMain = (ViewGroup) findViewById(R.id.content_frame);

            getLayoutInflater().inflate(R.layout.activity_application_status_tracker_result, rlMain, true);
            ((TextView) findViewById(R.id.tv_name)).setText(R.string.status_tracker);

            // A non-null error message leaves every result row unset, so only the layout and title
            // are shown.
            if (SessionStore.getInstance().errorMessage == null) {

                ((TextView) findViewById(R.id.TextView132)).setText(SessionStore.getInstance().name);
                ((TextView) findViewById(R.id.TextView142)).setText(SessionStore.getInstance().type);
                ((TextView) findViewById(R.id.TextView152)).setText(SessionStore.getInstance().date);
                ((TextView) findViewById(R.id.TextView162)).setText(SessionStore.getInstance().status);

                ((TextView) findViewById(R.id.applicantHere)).setText(Html.fromHtml("<a href=\"" + getString(R.string.PSPUrl) + getString(R.string.applicantHereUrl) + SessionStore.getInstance().queryString + "\">Click here to see more details</a>"));
                ((TextView) findViewById(R.id.applicantHere)).setMovementMethod(LinkMovementMethod.getInstance());


                // The second table needs both detail strings, because cells from each are shown
                // side by side.
                if (SessionStore.getInstance().detailsA != null && SessionStore.getInstance().detailsB != null) {
                    // The speed post link is added only when its path is stored; otherwise
                    // speedpostlink keeps its layout text.
                    if (SessionStore.getInstance().speedPostUrl != null) {
                        ((TextView) findViewById(R.id.speedpostlink)).setText(Html.fromHtml("<a href=\"" + getString(R.string.PSPUrl) + SessionStore.getInstance().speedPostUrl + "\">Click here to see more details</a>"));
                        ((TextView) findViewById(R.id.speedpostlink)).setMovementMethod(LinkMovementMethod.getInstance());
                    }

                    // Only parts 2 and 3 of each split are used, so each string needs at least
                    // four "@@@@"-separated parts; otherwise the index throws and the outer catch
                    // takes the session-timeout path. Example: "a@@@@b@@@@c@@@@d" gives c and d,
                    // and the detailsA values are upper-cased.
                    final String[] trackingDetailsSplit = SessionStore.getInstance().detailsA.split("@@@@");
                    final String[] trackingDetailsAltSplit = SessionStore.getInstance().detailsB.split("@@@@");

                    ((TextView) findViewById(R.id.TextView231)).setText("  " + trackingDetailsSplit[2].toUpperCase());
                    ((TextView) findViewById(R.id.TextView232)).setText(" " + trackingDetailsAltSplit[2]);
                    ((TextView) findViewById(R.id.TextView241)).setText("  " + trackingDetailsSplit[3].toUpperCase());
                    ((TextView) findViewById(R.id.TextView242)).setText(" " + trackingDetailsAltSplit[3]);

                    // The table becomes visible only after all four cells are filled, so a failed
                    // split leaves it hidden.
                    findViewById(R.id.tableLayout3).setVisibility(View.VISIBLE);
                }

            }

        } catch (Exception ee) {
            AlertHelper.showMessage("Session timed out. Please login again.", ApplicationStatusTrackerResult.this);
            Intent intent = new Intent(ApplicationStatusTrackerResult.this, ExistingUserLogin.class);
            intent.addCategory(Intent.CATEGORY_HOME);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            overridePendingTransition(R.anim.enter_right, R.anim.leave_right);
        }
    }
}
