/*
 * Shows the grievance feedback web page in a WebView placed inside the base activity's content
 * frame, and routes back navigation to either the applicant home or the public home page. The URL
 * is the site base string followed by the feedback path string. JavaScript runs, and pop-up
 * windows opened by the page become extra WebViews stacked in the same parent view.
 * SessionWebViewClient keeps every link inside this view. After a page finishes loading, it checks
 * the URL for a logout marker or a welcome-link marker, blanks the view, opens the login screen
 * and shows a message.
 */
package gov.fenriria.psp.online.feedback;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import gov.fenriria.psp.R;
import gov.fenriria.psp.online.home.HomePage;
import gov.fenriria.psp.online.login.ExistingUserLogin;
import gov.fenriria.psp.online.secure.ApplicantHomeActivity;

import unnamed.BaseActivity;
import unnamed.AlertHelper;
import unnamed.NetworkUtils;

public class FeedbackActivity extends BaseActivity {


    /**
     * Assigned in onCreate; SessionWebViewClient.onPageFinished blanks this field rather than the
     * view passed to it.
     */
    public WebView webView;
    private void onHomeClick(View v) {
        onBackPressed();
    }

    /**
     * Null until openLogin runs, then holds the login intent it started.
     */
    public Intent lastIntent = null;

    public void openLogin() {
        Intent i = new Intent(this, ExistingUserLogin.class);
        lastIntent = i;
        startActivity(lastIntent);
    }

    /**
     * Does not call super, so back never finishes this activity; it starts a home screen in a new
     * task instead. The static AlertHelper.isLoggedIn flag picks the applicant home or the public
     * home page, and both use the right-side animation.
     */
    @Override
    public void onBackPressed() {

        if (AlertHelper.isLoggedIn) {
            Intent intent = new Intent(this, ApplicantHomeActivity.class);
            intent.addCategory(Intent.CATEGORY_HOME)
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            this.overridePendingTransition(R.anim.enter_right, R.anim.leave_right);
        } else {
            Intent intent = new Intent(this, HomePage.class);
            intent.addCategory(Intent.CATEGORY_HOME)
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            this.overridePendingTransition(R.anim.enter_right, R.anim.leave_right);
        }
    }

    /**
     * super.onCreate must run first because the layout is inflated into content_frame, which the
     * base activity supplies. Any exception during setup shows an error message and then behaves
     * like back.
     */
    @SuppressLint("SourceLockedOrientationActivity")
    @Override

    public void onCreate(Bundle savedInstance) {

        super.onCreate(savedInstance);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        try {
            ViewGroup contentFrameLayout = findViewById(R.id.content_frame);
            getLayoutInflater().inflate(R.layout.activity_web_view, contentFrameLayout, true);
            TextView tv_name = findViewById(R.id.tv_name);
            tv_name.setText(R.string.grievance);
            // When logged out, the drawer and its button are hidden and a home button takes their
            // place; it acts exactly like back.
            if (!AlertHelper.isLoggedIn) {
                final View menuDrawer = findViewById(R.id.rl_menu);
                menuDrawer.setVisibility(View.GONE);
                final View menuButton = findViewById(R.id.menuDrawer);
                menuButton.setVisibility(View.GONE);
                findViewById(R.id.home).setVisibility(View.VISIBLE);
                findViewById(R.id.home).setOnClickListener(v -> onHomeClick(v));

            }
            webView = findViewById(R.id.webView);
            // white with zero alpha, i.e. transparent
            webView.setBackgroundColor(0x00FFFFFF);
            WebSettings webSettings = webView.getSettings();
            webSettings.setDefaultTextEncodingName("utf-8");
            webSettings.setJavaScriptEnabled(true);
            // Multiple-window support is what makes the engine call onCreateWindow below for pages
            // that open new windows; without it those links load in this view.
            webSettings.setSupportMultipleWindows(true);
            webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
            WebViewClient webViewClient = new SessionWebViewClient();
            webView.setWebViewClient(webViewClient);
            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public boolean onCreateWindow(WebView webView, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                    WebView webView1 = new WebView(FeedbackActivity.this);
                    WebSettings webSettings = webView1.getSettings();
                    webSettings.setJavaScriptEnabled(true);
                    webSettings.setSupportZoom(true);
                    webSettings.setBuiltInZoomControls(true);
                    webSettings.setPluginState(WebSettings.PluginState.ON);
                    webSettings.setSupportMultipleWindows(true);
                    webSettings.setLoadWithOverviewMode(true);
                    webSettings.setUseWideViewPort(true);
                    // When the page closes the pop-up, the child removes itself from whatever
                    // parent holds it.
                    webView1.setWebChromeClient(new WebChromeClient() {
                        @Override
                        public void onCloseWindow(WebView window) {
                            ((ViewGroup) window.getParent()).removeView(window);
                        }
                    });
                    // The new window is shown over the page, in the frame that holds it, until the
                    // page closes it.
                    ((ViewGroup) webView.getParent()).addView(webView1);
                    WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                    // The transport must hold the new view before the message is sent, because
                    // sending it is what makes the engine load the pop-up's content into that
                    // view.
                    transport.setWebView(webView1);
                    resultMsg.sendToTarget();
                    return true;
                }
            });
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            // When offline, a message is shown and the activity finishes before any page loads.
            if (!NetworkUtils.isNetworkAvailable(connectivityManager)) {
                AlertHelper.showMessage("CONNECTION UNAVAILABLE !", FeedbackActivity.this);
                finish();
            } else {
                // The two strings are joined with nothing between them, so any separator must
                // already be in one of them.
                webView.loadUrl(getString(R.string.PSPUrl) + getString(R.string.FeedbackUrl));
            }
        }
        catch (Exception e){
            AlertHelper.showMessage("An Error has Occured!! Please try again.",this);
            onBackPressed();
        }
    }
    /**
     * Used only for the main view; pop-up views keep the default client.
     */
    public class SessionWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Each check is a plain substring match on the full URL. The logout marker is tested
            // first, so a URL with both markers gets the multiple-login message. The view is
            // blanked before the login screen opens, so the session page is not left showing.
            if (Uri.parse(url).toString().contains("mobileLogoutAction")) {
                webView.loadUrl("about:blank");
                openLogin();
                AlertHelper.showMessage("You have been logged out. Multiple logins for a single user are not allowed.", FeedbackActivity.this);
            } else if (Uri.parse(url).toString().contains("AppOnlineProject/welcomeLink")) {
                webView.loadUrl("about:blank");
                openLogin();
                // The message includes the full URL that triggered it.
                AlertHelper.showMessage("User is not logged in." + Uri.parse(url).toString(), FeedbackActivity.this);
            }
        }
    }

}
