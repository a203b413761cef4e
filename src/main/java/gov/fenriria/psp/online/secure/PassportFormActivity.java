/*
 * Hosts the online passport application form in a WebView and moves the user out of it when the
 * server reaches certain pages. onCreate loads the form. PassportWebViewClient keeps every link
 * inside the same WebView and inspects each finished URL: a submission page leads to the applicant
 * home screen, and logout and welcome pages clear the view and send the user to the login screen
 * through navigateToLogin. onBackPressed uses the same welcome-page test, so Back on that page
 * goes to login instead of stepping through history.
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

public class PassportFormActivity extends BaseActivity
{
	/**
	 * Set in onCreate and shared by the page client and onBackPressed.
	 */
	public WebView		webView;
	public Intent		launchIntent	= null;

	/**
	 * Each check is a substring test on the whole URL in a fixed order, so a URL matching several
	 * markers takes only the first branch.
	 */
	public class PassportWebViewClient extends WebViewClient
	{
		private void dismissAndOpenHome(DialogInterface dialog, int which)
		{
			dialog.dismiss();
			startActivity(new Intent(PassportFormActivity.this, ApplicantHomeActivity.class));
		}

		@Override
		public void onPageFinished(WebView view, String url)
		{
			Uri uri = Uri.parse(url);

			if (uri.toString().contains("mobPostApplicationAction"))
			{
				final AlertDialog.Builder builder = new AlertDialog.Builder(PassportFormActivity.this);
				// The dialog cannot be cancelled, so it closes only through OK, which dismisses it
				// and opens the applicant home screen.
				builder.setMessage("Your application form has been submitted successfully.").setCancelable(false).setPositiveButton("OK", (dialog, which) -> dismissAndOpenHome(dialog, which));
				builder.show();
			}
			else if (uri.toString().contains("mobileLogoutAction"))
			{
				// Blanks the page before leaving, so the server page no longer shows in this
				// WebView.
				webView.loadUrl("about:blank");
				navigateToLogin();
				AlertHelper.showMessage("You have been logged out. Multiple logins for a single user are not allowed.", PassportFormActivity.this);
			}
			else
			{
				if (uri.toString().contains("AppOnlineProject/welcomeLink"))
				{
					webView.loadUrl("about:blank");
					navigateToLogin();
					AlertHelper.showMessage("User is not logged in." + uri.toString(), PassportFormActivity.this);
				}
			}
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// Loads every requested URL in this same WebView and returns true to mark the load as
			// handled, so links do not leave the app.
			view.loadUrl(url);
			return true;
		}

	}

	public void navigateToLogin()
	{
		launchIntent = new Intent(PassportFormActivity.this, ExistingUserLogin.class);
		startActivity(launchIntent);
	}

	@Override
	public void onBackPressed()
	{
		// If nothing has loaded yet getUrl() returns null, and Back steps back or leaves as usual.
		String url = webView.getUrl();
		// Any other page steps back through WebView history, and only when there is none does the
		// activity take its default Back action.
		if (url == null || !url.contains("AppOnlineProject/welcomeLink"))
		{
			if (webView.canGoBack())
			{
				webView.goBack();
			}
			else
			{
				super.onBackPressed();
			}
		}
		else
		{
			// On the welcome page Back goes to login instead of into history.
			navigateToLogin();
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		try
		{
			ViewGroup contentFrame = (ViewGroup)findViewById(R.id.content_frame);
			getLayoutInflater().inflate(R.layout.activity_passport_form, contentFrame, true);
			TextView tvName = (TextView)findViewById(R.id.tv_name);
			tvName.setText(R.string.apply_for_passport);
			// The form address is the shared base URL, then the formUrl string resource, then a
			// fixed mainForm query.
			String url = AlertHelper.baseUrl + getString(R.string.formUrl) + "?check=mainForm";
			webView = (WebView)findViewById(R.id.WebViewMainForm);
			// An alpha byte of 0x00 makes the background fully transparent, so the layout behind
			// the page shows while it loads.
			webView.setBackgroundColor(0x00FFFFFF);
			WebSettings wvSettings = webView.getSettings();
			wvSettings.setDefaultTextEncodingName("utf-8");
			wvSettings.setJavaScriptEnabled(true);
			wvSettings.setSupportMultipleWindows(true);
			webView.setWebViewClient(new PassportWebViewClient());
			webView.setWebChromeClient(new WebChromeClient());
			webView.loadUrl(url);
		}
		catch (Exception e)
		{
			// Any failure while building the screen is reported as an expired session, and the
			// clear-task and new-task flags start login as the only activity in a fresh task.
			AlertHelper.showMessage("Session timed out. Please login again.", PassportFormActivity.this);
			Intent i = new Intent(PassportFormActivity.this, ExistingUserLogin.class);
			i.addCategory(Intent.CATEGORY_HOME);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(i);
			overridePendingTransition(R.anim.enter_right, R.anim.leave_right);
		}
	}
}
