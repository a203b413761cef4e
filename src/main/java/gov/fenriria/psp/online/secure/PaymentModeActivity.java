package gov.fenriria.psp.online.secure;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import gov.fenriria.psp.R;
import gov.fenriria.psp.online.login.ExistingUserLogin;

import unnamed.AlertHelper;
import unnamed.BaseActivity;
import unnamed.ResponseMap;

public class PaymentModeActivity extends BaseActivity
{
    /**
     * Same object as AlertHelper.sharedData, so the MODE put here is visible to later screens.
     */
    public ResponseMap paymentParams;

    private void onOnlineModeOneClick(View v)
    {
        Intent intent = new Intent(PaymentModeActivity.this, CheckArnStatus.class);
        paymentParams.put("MODE", "I");
        startActivity(intent);
    }

    /**
     * Bound to button2, this is the only choice that skips CheckArnStatus and goes to
     * PrePaymentActivity.
     */
    private void onLocalModeClick(View v)
    {
        Intent intent = new Intent(PaymentModeActivity.this, PrePaymentActivity.class);
        paymentParams.put("MODE", "L");
        startActivity(intent);
    }

    /**
     * Bound to onlinemode2, it has the same target as the first online option and differs from it
     * only by MODE E.
     */
    private void onOnlineModeTwoClick(View v)
    {
        Intent intent = new Intent(PaymentModeActivity.this, CheckArnStatus.class);
        paymentParams.put("MODE", "E");
        startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        try
        {
            ViewGroup contentFrame = findViewById(R.id.content_frame);
            LayoutInflater inflater = getLayoutInflater();
            inflater.inflate(R.layout.activity_payment_mode, contentFrame, true);
            TextView tvName = (TextView)findViewById(R.id.tv_name);
            tvName.setText(R.string.choose_payment_mode);
            // Takes the shared map by reference, so the handlers below write into the same object
            // that later screens read.
            paymentParams = AlertHelper.sharedData;
            findViewById(R.id.onlinemode1).setOnClickListener(v -> onOnlineModeOneClick(v));
            findViewById(R.id.onlinemode2).setOnClickListener(v -> onOnlineModeTwoClick(v));
            findViewById(R.id.button2).setOnClickListener(v -> onLocalModeClick(v));
        }
        catch (Exception e)
        {
            AlertHelper.showMessage("Session timed out. Please login again.", PaymentModeActivity.this);
            Intent i = new Intent(PaymentModeActivity.this, ExistingUserLogin.class);
            i.addCategory(Intent.CATEGORY_HOME);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            overridePendingTransition(R.anim.enter_right, R.anim.leave_right);
        }
    }
}
