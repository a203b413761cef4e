/*
 * Shows the registration outcome text passed in the "registrationSuccess" extra under an untitled
 * toolbar, and sends both the back key and the link label to the home page. onCreate sets the
 * layout, registers resources with ResourceHelper, fills in the message and wires up the link.
 * onResume registers the resources again. If any setup step throws, the user sees an error message
 * and is sent home through the same back path.
 */
package gov.fenriria.psp.online.registration;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import gov.fenriria.psp.R;
import gov.fenriria.psp.online.home.HomePage;

import unnamed.AlertHelper;
import unnamed.BaseActivity2;
import unnamed.ResourceHelper;

public class UserRegistrationResultActivity extends BaseActivity2 {

    /**
     * The view argument is not used, so tapping the link behaves exactly like the back key.
     */
    private void onLinkClicked(View view) {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // Going back never returns to the registration screens; it brings back the home page
        // below them and closes them. Single-top keeps that home page rather than recreating it,
        // since destroying it ends the process.
        Intent intent = new Intent(UserRegistrationResultActivity.this, HomePage.class);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        // super.onBackPressed is never called, so this screen is closed only by CLEAR_TOP and not
        // by the default finish.
        overridePendingTransition(R.anim.enter_right, R.anim.leave_right);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_registration_result);

        try {
            ResourceHelper.setResources(getResources());

            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            toolbar.setTitle("");
            toolbar.setNavigationIcon(R.drawable.ic_home_up);
            setSupportActionBar(toolbar);

            // A missing extra yields null, which TextView shows as empty text instead of throwing.
            String registrationSuccess = getIntent().getStringExtra("registrationSuccess");
            ((TextView) findViewById(R.id.URResultMessage)).setText(registrationSuccess);

            findViewById(R.id.linkLabel).setOnClickListener(view -> onLinkClicked(view));
        } catch (Exception ignored) {
            AlertHelper.showMessage("An Error has Occured!! Please try again.", UserRegistrationResultActivity.this);
            onBackPressed();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registers the resources again each time the screen returns to the foreground, not only
        // when it is created.
        ResourceHelper.setResources(getResources());
    }
}
