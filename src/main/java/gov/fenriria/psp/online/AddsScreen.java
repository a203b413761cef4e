/*
 * Runs a startup screen that refuses rooted devices and enables cookies for both WebView and
 * java.net connections. When a network is present, it builds a TLS context trusting only the
 * bundled keystore, then checks the Play store for an app update after 3200 ms. That check either
 * starts the update flow or calls goToHomeOrExit, which opens the home page or reports a missing
 * connection. The activity and the SSL context sit in static fields for other classes to read.
 * onActivityResult answers a declined or failed update with a retry-or-close dialog.
 */
package gov.fenriria.psp.online;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import gov.fenriria.psp.R;
import gov.fenriria.psp.online.connection.ConnectionUnavaliable;

import java.io.InputStream;
import java.net.CookieHandler;
import java.net.CookiePolicy;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import unnamed.AlertHelper;
import unnamed.BaseActivity2;
import unnamed.NetworkUtils;
import unnamed.PolicyCookieManager;
import unnamed.ResourceHelper;
import unnamed.RootDetector;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;

public class AddsScreen extends BaseActivity2{

    /**
     * Set only in onCreate's network-available branch, so it stays null if the device started
     * offline or onCreate threw earlier.
     */
    public static Context context;
    /**
     * Assigned just before its init call; if the keystore steps throw, the catch ignores the error
     * and this keeps its earlier value, null on a first run.
     */
    public static SSLContext ctx;

    public static Context getAppContext() {
        return context;
    }

    public static SSLContext getSslContext() {
        return ctx;
    }

    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        try {

            // Show addon screen, then check for an update after a short delay
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);//  to prevent screen from rotating
            setContentView(R.layout.addons);

            // Root device check
            if(RootDetector.rootChecker())
            {
                AlertHelper.showMessage("Rooted App not supported",AddsScreen.this);
                System.exit(0);
            }


            CookieSyncManager.createInstance(this);
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            // Installs a process-wide default handler for java.net connections, kept in step with the
            // WebView cookie store set up above.
            CookieHandler.setDefault(new PolicyCookieManager(CookiePolicy.ACCEPT_ALL));

            Object cm = getSystemService(Context.CONNECTIVITY_SERVICE);

            // Offline, only the connection screen is started: no static context, no SSL context
            // and no update check, and this activity is not finished here.
            if(!NetworkUtils.isNetworkAvailable(cm)) {
                Intent intent = new Intent(AddsScreen.this, ConnectionUnavaliable.class);
                startActivity(intent);
            }
            else {

                ResourceHelper.setResources(getResources());
                // Must come before the keystore block, which reads resources through
                // getAppContext.
                context = this;

                try {
                    // Loading CAs from the bundled keystore
                    KeyStore ks = KeyStore.getInstance("BKS");

                    // keystore password and input stream
                    char[] password = "changeit".toCharArray();

                    try (InputStream fis = getAppContext().getResources().openRawResource(R.raw.cacerts)) {
                        ks.load(fis, password);
                    }

                    TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                    // The trust managers come only from the bundled keystore, so connections built
                    // on ctx accept a server only if its chain leads to one of those certificates.
                    tmf.init(ks);
                    ctx = SSLContext.getInstance("TLS");
                    ctx.init(null, tmf.getTrustManagers(),  null);
                } catch (Exception e) {
                }

                // The Handler is created on the main thread, so checkForUpdate and its task
                // listeners run there once the 3200 ms have passed.
                new Handler().postDelayed(AddsScreen.this::checkForUpdate, 3200);

                overridePendingTransition(R.anim.mainfadein,R.anim.splashfadeout);
            }
        } catch (Exception e) {
            // Any exception above, including from the root check or cookie setup, leads to the
            // same navigation the update check would reach.
            goToHomeOrExit();
        }
    }
    /**
     * Offline, it only shows an alert and leaves this screen open. Online, it starts the activity
     * registered for the "HomePage" action and finishes this one.
     */
    public final void goToHomeOrExit() {
        try
        {
            Object cm = this.getSystemService(Context.CONNECTIVITY_SERVICE);

            if(!NetworkUtils.isNetworkAvailable(cm))
            {
                AlertHelper.showMessage("CONNECTION UNAVAILABLE !",AddsScreen.this);
            }
            else
            {
                Intent intent = new Intent("HomePage");
                startActivity(intent);
                overridePendingTransition(R.anim.enter_left,R.anim.leave_left);
                finish();
            }
        }
        catch(Exception e)
        {
            // If starting the home page throws, the app leaves for the launcher's home screen, and
            // finishAffinity closes every activity of this task.
            AlertHelper.showMessage("An Error has Occured!! Please try again.",this);
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            int typeIndex = Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_CLEAR_TASK;
            intent.setFlags(typeIndex);
            startActivity(intent);
            finishAffinity();
        }
    }
    private void checkForUpdate() {

        // Creates instance of the manager.
        AppUpdateManager appUpdateManager = AppUpdateManagerFactory.create(context);

        // Returns a task that you use to check for an update.
        Task<AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();

        // Starts the update when one is available, otherwise moves on.
        appUpdateInfoTask.addOnSuccessListener(appUpdateInfo -> {
            // Only status 2 starts the flow. Any other status, a throwing start or a failed lookup
            // on the failure listener moves on through goToHomeOrExit.
            if (appUpdateInfo.updateAvailability() == 2) {
                // Request the update.
                try {
                    // Request code 1 is what onActivityResult matches. Once the flow starts, this
                    // screen neither navigates nor finishes, so the result callback decides what
                    // comes next.
                    appUpdateManager.startUpdateFlowForResult(appUpdateInfo, 1, this, 1);
                } catch (Exception e) {
                    goToHomeOrExit();
                }
            } else {
                goToHomeOrExit();
            }});
        appUpdateInfoTask.addOnFailureListener(e -> goToHomeOrExit());
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a non-OK result for request 1 is handled; RESULT_OK or any other request code
        // leaves the screen as it is.
        if (requestCode == 1 && resultCode != RESULT_OK) {
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(AddsScreen.this);
            // Not cancelable, so Back or an outside tap cannot dismiss it; the user must pick
            // Update or Close.
            builder.setMessage(
                    "To use this app, download the latest version. To continue click 'Update' else 'Close' to exit.")
                    .setCancelable(false).setPositiveButton("Update", (dialog, which) -> {
                AppUpdateManager appUpdateManager = AppUpdateManagerFactory.create(context);
                Task<AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();

                appUpdateInfoTask.addOnSuccessListener(appUpdateInfo -> {
                    // Statuses 2 and 3 both restart the flow with request code 1, so declining
                    // again returns here and shows this dialog again; any other status does
                    // nothing more.
                    if (appUpdateInfo.updateAvailability()
                            == 2
                    ) {
                        try {
                            appUpdateManager.startUpdateFlowForResult(appUpdateInfo,1,AddsScreen.this,1);
                        } catch (IntentSender.SendIntentException e) {
                            e.printStackTrace();
                        }
                    } else if (appUpdateInfo.updateAvailability()
                            == 3) {
                        // If an in-app update is already running, resume the update.
                        try {
                            appUpdateManager.startUpdateFlowForResult(appUpdateInfo,1,AddsScreen.this,1);
                        } catch (IntentSender.SendIntentException e) {
                            e.printStackTrace();
                        }
                    }
                });


            }).setNegativeButton("Close", (dialog, which) -> {
                dialog.cancel();
                AddsScreen.this.finish();
            });
            android.app.AlertDialog alert = builder.create();
            alert.show();

        }
    }
}
