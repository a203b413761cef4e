/*
 * Shows the FAQ page in a WebView placed inside the base activity's content frame, with the screen
 * locked to portrait. Logged-out users get the menu and drawer hidden and a home button that acts
 * like back. Without a network connection it shows a message and finishes; otherwise it loads a
 * URL made by joining two string resources. FaqWebViewClient keeps links inside the WebView and
 * sends the user to login when a loaded page is the logout or welcome link. Back walks the WebView
 * history first, then opens the applicant or public home screen depending on
 * AlertHelper.isLoggedIn.
 */
package gov.fenriria.psp.online.faq;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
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

import unnamed.AlertHelper;
import unnamed.BaseActivity;
import unnamed.NetworkUtils;

public class FAQ extends BaseActivity {

    
    public WebView webView;
    
    
    
    @Override
    @SuppressLint("SourceLockedOrientationActivity")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        try {
            ViewGroup contentFrameLayout = findViewById(R.id.content_frame);
            // Inflating with attach set to true places the web view layout inside the base
            // activity's content frame.
            getLayoutInflater().inflate(R.layout.activity_web_view, contentFrameLayout, true);
            TextView tv_name = findViewById(R.id.tv_name);
            tv_name.setText(R.string.faq);
            if (!AlertHelper.isLoggedIn) {
                findViewById(R.id.rl_menu).setVisibility(View.GONE);
                findViewById(R.id.menuDrawer).setVisibility(View.GONE);
                findViewById(R.id.home).setVisibility(View.VISIBLE);
                findViewById(R.id.home).setOnClickListener(view -> onHomeClick(view));
            }
            webView = findViewById(R.id.webView);
            WebSettings ws = webView.getSettings();
            ws.setDefaultTextEncodingName("utf-8");
            ws.setJavaScriptEnabled(true);
            ws.setJavaScriptCanOpenWindowsAutomatically(true);
            webView.setWebViewClient(new FaqWebViewClient());
            webView.setWebChromeClient(new WebChromeClient());
            // Setup stops here without network; finish closes the activity with nothing loaded.
            if (!NetworkUtils.isNetworkAvailable(getSystemService(CONNECTIVITY_SERVICE))) {
                AlertHelper.showMessage("CONNECTION UNAVAILABLE !",this);
                finish();
                }
            else
            webView.loadUrl(getString(R.string.PSPUrl)+getString(R.string.FAQUrl));

        } catch (Exception e) {
            // Any failure during setup, including missing views, shows a message and goes back;
            // onBackPressed checks webView for null because setup may fail before it is set.
            AlertHelper.showMessage("An Error has Occured!! Please try again.",this);
            onBackPressed();
        }
    }
    private void onHomeClick(View view) {
        onBackPressed();
    }

    public class FaqWebViewClient extends WebViewClient{
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Loading the URL in the same view and returning true keeps navigation inside the
            // WebView instead of an external browser.
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {

            // The logout check is a substring match on the finished URL; blanking the page first
            // keeps the logged-out content from showing when the user returns here.
            if (Uri.parse(url).toString().contains("mobileLogoutAction")) {
                webView.loadUrl("about:blank");
                openLogin();
                AlertHelper.showMessage("You have been logged out. Multiple logins for a single user are not allowed.",FAQ.this);

            }

            else if (Uri.parse(url).toString().contains("AppOnlineProject/welcomeLink")) {

                webView.loadUrl("about:blank");
                openLogin();
                AlertHelper.showMessage("User is not logged in." + Uri.parse(url).toString(), FAQ.this);
            }

        }

    }
  
    @Override
    public void onBackPressed() {

        // Before any page loads getUrl() is null, and webView is null if setup failed first; on
        // the welcomeLink page, back goes to login instead of history.
        if (webView != null && webView.getUrl() != null && webView.getUrl().contains("AppOnlineProject/welcomeLink")) {

            openLogin();	    }
        else if (webView != null && webView.canGoBack())
            webView.goBack();
        else if (AlertHelper.isLoggedIn) {
            // With no history left, a logged-in user goes to the applicant home as a new task with
            // the home category.
            Intent intent = new Intent(FAQ.this, ApplicantHomeActivity.class);
            intent.addCategory(Intent.CATEGORY_HOME);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            overridePendingTransition(R.anim.enter_right, R.anim.leave_right);
        } else {
            Intent a = new Intent(FAQ.this, HomePage.class);
            a.addCategory(Intent.CATEGORY_HOME);
            a.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(a);
            overridePendingTransition(R.anim.enter_right, R.anim.leave_right);
        }

    }
    /**
     * Opens the login screen without finishing this activity, so the FAQ screen stays on the back
     * stack.
     */
    public void openLogin(){
        Intent intent = new Intent(FAQ.this, ExistingUserLogin.class);
        startActivity(intent);
        }
}
