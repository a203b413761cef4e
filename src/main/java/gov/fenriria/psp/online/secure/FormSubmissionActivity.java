/*
 * Loads the server's application form in a WebView for the application whose JSON arrives in the
 * RESULT_DATA extra, posting its appRefNumber as appRefNo. FormWebViewClient keeps every
 * navigation inside the WebView and checks each finished URL. A submission URL shows the ARN and
 * leads to UserWorklist, and a logout or welcome URL blanks the page and returns to login. Back
 * steps through the WebView history, and on the welcome page logs out instead. Any failure during
 * setup sends the user to login.
 */
package gov.fenriria.psp.online.secure;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import gov.fenriria.psp.R;
import gov.fenriria.psp.online.login.ExistingUserLogin;

import unnamed.AlertHelper;
import unnamed.BaseActivity;
import unnamed.JsonParseException;
import unnamed.JsonParser;
import unnamed.ResponseMap;

public class FormSubmissionActivity extends BaseActivity {
	/**
	 * Parsed from the RESULT_DATA extra in onCreate. It stays null when parsing throws
	 * JsonParseException.
	 */
	public ResponseMap resultData = null;
	public Intent loginIntent = null;
	public WebView webView;
	/**
	 * Read from appRefNumber. It is used in the POST body and in the submission dialog.
	 */
	public String arnNumber = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			ViewGroup frameLayout = (ViewGroup) findViewById(R.id.content_frame);
			getLayoutInflater().inflate(R.layout.activity_form_submission,
					frameLayout, true);

			TextView tv_name = (TextView) findViewById(R.id.tv_name);
			tv_name.setText(getString(R.string.formSubmission));

			// A JsonParseException is swallowed here. resultData then stays null, the next
			// statement throws, and the outer catch sends the user to login.
			try {
				String str = getIntent().getStringExtra("RESULT_DATA");
				resultData = (ResponseMap) new JsonParser().parse(str);
			} catch (JsonParseException e) {

			}
			arnNumber = (String) resultData.get("appRefNumber");
			this.webView = (WebView) findViewById(R.id.TestWebView);
			// fully transparent white
			webView.setBackgroundColor(0x00FFFFFF);
			WebSettings webSettings = webView.getSettings();
			webSettings.setDefaultTextEncodingName("utf-8");
			// JavaScript, multiple windows and a WebChromeClient are enabled together so that the
			// form's scripts can run and open windows.
			webSettings.setJavaScriptEnabled(true);
			webSettings.setSupportMultipleWindows(true);
			webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
			this.webView.setWebViewClient(new FormWebViewClient());
			this.webView.setWebChromeClient(new WebChromeClient());
			String postData;
			// The body is form-encoded by hand with a single field, and the ARN is appended as is;
			// an ARN of X gives "appRefNo=X". getBytes uses the platform default charset.
			postData = "appRefNo=" + arnNumber;
			String retrieveformUrl = AlertHelper.baseUrl
					+ getString(R.string.retrieveFormUrl);
			webView.postUrl(retrieveformUrl, postData.getBytes());
		} catch (Exception e) {
			AlertHelper.showMessage("Session timed out. Please login again.",
					FormSubmissionActivity.this);
			Intent loginIntent = new Intent(FormSubmissionActivity.this,
					ExistingUserLogin.class);
			loginIntent.addCategory(Intent.CATEGORY_HOME);
			loginIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(loginIntent);

			overridePendingTransition(R.anim.enter_right, R.anim.leave_right);
		}
	}

	public class FormWebViewClient extends WebViewClient {
		@Override
		public void onPageFinished(WebView webView, String url) {
			@SuppressWarnings("unused")
			String description = Uri.parse(url).toString();
			if (Uri.parse(url).toString()
					.contains("mobPostApplicationAction")) {

				AlertDialog.Builder alert_box = new AlertDialog.Builder(
						FormSubmissionActivity.this);
				alert_box
						.setMessage(
								"Your application is submitted with ARN :"
										+ getArnNumber())
						.setCancelable(false)
						.setPositiveButton(
								"OK",
								new DialogInterface.OnClickListener() {
									public void onClick(
											final DialogInterface dialog, int id) {
										dialog.dismiss();
										Intent intent = new Intent(
												FormSubmissionActivity.this,
												UserWorklist.class);
										startActivity(intent);
									}
								});
				alert_box.show();

			} else if (Uri.parse(url).toString().contains("mobileLogoutAction")) {
				FormSubmissionActivity.this.webView.loadUrl("about:blank");
				goToLogin();
				AlertHelper
						.showMessage("You have been logged out. Multiple logins for a single user are not allowed.",
								FormSubmissionActivity.this);
			} else if (Uri.parse(url).toString()
					.contains("AppOnlineProject/welcomeLink")) {
				FormSubmissionActivity.this.webView.loadUrl("about:blank");
				goToLogin();
				AlertHelper.showMessage(
						"User is not logged in."
								+ Uri.parse(url).toString(),
						FormSubmissionActivity.this);
			}

		}

		@Override
		public boolean shouldOverrideUrlLoading(final WebView view,
				String url) {
			// Loading the URL in this view and returning true keeps links inside the app instead
			// of handing them to another app.
			view.loadUrl(url);
			return true;
		}
	}

	public String getArnNumber() {
		return arnNumber;
	}

	@Override
	public void onBackPressed() {
		// Before the first page loads getUrl is null, and webView stays null when onCreate failed;
		// Back then leaves the screen.
		if (webView == null || webView.getUrl() == null || !webView.getUrl().contains("AppOnlineProject/welcomeLink")) {
			if (webView != null && webView.canGoBack()) {
				webView.goBack();
			} else {

				super.onBackPressed();
			}
		} else {
			// On the welcome page Back logs out instead of going back through the history.
			logout();
		}
	}

	/**
	 * Unlike the fallback in onCreate, this sets no intent flags, so this activity stays on the
	 * back stack beneath login.
	 */
	public void goToLogin() {
		loginIntent = new Intent(FormSubmissionActivity.this,
				ExistingUserLogin.class);
		startActivity(loginIntent);
	}

}
