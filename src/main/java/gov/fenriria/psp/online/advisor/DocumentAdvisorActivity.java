package gov.fenriria.psp.online.advisor;

import android.content.Intent;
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

import unnamed.AlertHelper;
import unnamed.BaseActivity;

/**
 * Shows the document advisor page inside a WebView under the base activity's frame.
 */
public class DocumentAdvisorActivity extends BaseActivity {

    public WebView webView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ViewGroup contentFrameLayout = (ViewGroup) findViewById(R.id.content_frame); // content area of the base activity layout
        // Inflated into content_frame so the base layout's toolbar and menu views stay available
        // to findViewById.
        getLayoutInflater().inflate(R.layout.activity_document_advisor, contentFrameLayout, true);
        TextView name = findViewById(R.id.tv_name);
        name.setText(R.string.document_advisor);
        try {

            // When the flag is off, the drawer menu is hidden and a home button takes its place.
            if (AlertHelper.isLoggedIn == false) {
                findViewById(R.id.rl_menu).setVisibility(View.GONE);
                findViewById(R.id.menuDrawer).setVisibility(View.GONE);
                findViewById(R.id.home).setVisibility(View.VISIBLE);
                findViewById(R.id.home).setOnClickListener((v) -> {
                    onHomeClicked(v);
                });
            }
            // The page address is the base URL resource joined directly with the path resource,
            // with no separator added.
            String documentUrl = getString(R.string.PSPUrl)+getString(R.string.documentUrl);
            webView = findViewById(R.id.webViewAdvisor);
            WebSettings webSettings = webView.getSettings();
            webSettings.setDefaultTextEncodingName("utf-8");
            webSettings.setJavaScriptEnabled(true);//Set To true if application wants WebView should execute JavaScript
            // Multiple-window support is what makes the chrome client's onCreateWindow get called.
            webSettings.setSupportMultipleWindows(true);
            webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
            webSettings.setSaveFormData(true);
            // Load all the links within the webpage in WebView itself
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Loads every link in this same WebView and returns true so no external
                    // browser opens.
                    view.loadUrl(url);
                    return true;
                }
            });

            // Open windows requested by the page in a new WebView
            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                    // The popup WebView is shown over the page, in the frame that holds it, until
                    // the page closes it, and is handed to the page through the transport.
                    WebView newWebView = new WebView(DocumentAdvisorActivity.this);
                    WebSettings webSettings = newWebView.getSettings();
                    webSettings.setJavaScriptEnabled(true);
                    webSettings.setSupportZoom(true);
                    webSettings.setBuiltInZoomControls(true);
                    webSettings.setPluginState(WebSettings.PluginState.ON);
                    webSettings.setSupportMultipleWindows(true);
                    newWebView.setWebChromeClient(new WebChromeClient() {
                        @Override
                        public void onCloseWindow(WebView window) {
                            ((ViewGroup) window.getParent()).removeView(window);
                        }
                    });
                    ((ViewGroup) view.getParent()).addView(newWebView);
                    WebView.WebViewTransport tran = (WebView.WebViewTransport) resultMsg.obj;
                    tran.setWebView(newWebView);
                    // The message has to be sent after setWebView so the new window is the one the
                    // page gets.
                    resultMsg.sendToTarget();
                    return true;
                }
            });

            // Load website
            webView.loadUrl(documentUrl);
        }catch (Exception e){
            AlertHelper.showMessage("An Error has Occured!! Please try again.",DocumentAdvisorActivity.this);
            // Send back to mainMenu
            super.onBackPressed();
            overridePendingTransition(R.anim.enter_right, R.anim.leave_right);
        }
    }

    //  Ui element actions start
    private void onHomeClicked(View view) {
            startActivity(new Intent(this, HomePage.class));
            overridePendingTransition(R.anim.enter_right, R.anim.leave_right);
    }
    //  Ui element actions end

    @Override
    public void onBackPressed() {
        // Go back in webview if can otherwise send back to main menu
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
            overridePendingTransition(R.anim.enter_right, R.anim.leave_right);
        }
    }
}
