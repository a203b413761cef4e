/*
 * Shows the online application form as a web page in a WebView with JavaScript enabled, and keeps
 * every link inside that view. FormWebViewClient watches the URL of each finished page. A
 * submission page brings up a confirmation that leads home; a logout or welcome page clears the
 * view and opens login. Back steps through the web history, except on the welcome page, where it
 * opens login.
 */
package gov.fenriria.psp.online.secure;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import gov.fenriria.psp.R;
import gov.fenriria.psp.online.login.ExistingUserLogin;

import unnamed.BaseActivity;
import unnamed.AlertHelper;

public class PCCFormActivity extends BaseActivity {
    public WebView webView;
    public Intent loginIntent;

    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	try {
	    ViewGroup contentFrame = findViewById(R.id.content_frame);
	    LayoutInflater inflater = this.getLayoutInflater();
	    inflater.inflate(R.layout.activity_pcc_form, contentFrame, true);
	    TextView pageTitle = findViewById(R.id.tv_name);
	    pageTitle.setText(R.string.apply_for_pcc);
	    // The query string picks the form page that the server returns.
	    String formUrl = AlertHelper.baseUrl + getString(R.string.formUrl) + "?check=pccForm&flag=pccForm";
	    webView = findViewById(R.id.WebViewPCCForm);
	    WebSettings webSettings;
	    // Zero alpha makes the view background transparent.
	    webView.setBackgroundColor(0x00FFFFFF);
	    webSettings = webView.getSettings();
	    webSettings.setDefaultTextEncodingName("utf-8");
	    webSettings.setJavaScriptEnabled(true);
	    webView.setWebViewClient(new FormWebViewClient());
	    webView.setWebChromeClient(new WebChromeClient());
	    webView.loadUrl(formUrl);
	} catch (Exception exception) {
	    // Any failure while setting up the page is treated as an expired session.
	    AlertHelper.showMessage("Session timed out. Please login again.", this);
	    Intent intent = new Intent(this, ExistingUserLogin.class);
	    intent.addCategory(Intent.CATEGORY_HOME);
	    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
		    | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
	    startActivity(intent);
	    overridePendingTransition(R.anim.enter_right,
		    R.anim.leave_right);
	}

    }

    public void openLogin() {
	// Opens login without clearing the back stack. The intent is kept in a field.
	loginIntent = new Intent(PCCFormActivity.this, ExistingUserLogin.class);
	startActivity(loginIntent);
    }

    @Override
    public void onBackPressed() {
	// On the welcome page, which marks an expired session, Back goes to login instead of stepping
	// through the history. Before the first page commits the URL is null, and Back does the same.
	if (webView.getUrl() == null || !webView.getUrl().contains("AppOnlineProject/welcomeLink")) {
	    if (webView.canGoBack()) {
		webView.goBack();
	    } else {
		super.onBackPressed();
	    }
	} else {
	    openLogin();
	}
    }

    public class FormWebViewClient extends WebViewClient {

	@Override
	public void onPageFinished(WebView view, String url) {
	    // Only the first matching marker in the URL is acted on. The submission dialog cannot be
	    // cancelled, so the user must press OK, which opens the applicant home.
	    String urlString = Uri.parse(url).toString();
	    if (Uri.parse(url).toString().contains("mobPostApplicationAction")) {
		AlertDialog.Builder builder = new AlertDialog.Builder(PCCFormActivity.this);
		builder.setMessage("Your application form has been submitted successfully.")
			.setCancelable(false)
			.setPositiveButton("OK", (dialog, which) -> returnHomeOnDismiss(dialog, which));
		builder.show();
	    } else if (Uri.parse(url).toString().contains("mobileLogoutAction")) {
		// The form page is replaced by a blank page before login opens.
		PCCFormActivity.this.webView.loadUrl("about:blank");
		openLogin();
		AlertHelper.showMessage("You have been logged out. Multiple logins for a single user are not allowed.", PCCFormActivity.this);
	    } else if (Uri.parse(url).toString().contains("AppOnlineProject/welcomeLink")) {
		PCCFormActivity.this.webView.loadUrl("about:blank");
		openLogin();
		AlertHelper.showMessage("Session timeout.", PCCFormActivity.this);
	    }
	    return;
	}

	private void returnHomeOnDismiss(DialogInterface dialog, int which) {
	    dialog.dismiss();
	    Intent intent = new Intent(PCCFormActivity.this, ApplicantHomeActivity.class);
	    startActivity(intent);
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
	    // Loads every requested URL in this same view and returns true to mark the navigation as
	    // handled.
	    view.loadUrl(url);
	    return true;
	}
    }


}
