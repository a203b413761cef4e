/*
 * Contact screen, inflated into the base activity's content frame and locked to portrait. It
 * splits the contactInfo string resource into intro text, a phone number and a closing line. The
 * number is shown as a tappable "tel:" link marked Toll Free. Guests get a home button in place of
 * the menu, and both the home button and Back go through onBackPressed.
 */
package gov.fenriria.psp.online.contact;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import gov.fenriria.psp.R;
import gov.fenriria.psp.online.home.HomePage;
import gov.fenriria.psp.online.secure.ApplicantHomeActivity;

import unnamed.AlertHelper;
import unnamed.BaseActivity;

public class ContactUs extends BaseActivity
{

	@SuppressLint("SourceLockedOrientationActivity") 
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		try
		{
			ViewGroup contentFrameLayout2 = (ViewGroup) findViewById(R.id.content_frame);
			getLayoutInflater().inflate(R.layout.activity_contact_us, contentFrameLayout2, true);
			((TextView)findViewById(R.id.tv_name)).setText(R.string.contact_us); 
			if(!AlertHelper.isLoggedIn)
			{
				findViewById(R.id.rl_menu).setVisibility(View.GONE);
				findViewById(R.id.menuDrawer).setVisibility(View.GONE);
				findViewById(R.id.home).setVisibility(View.VISIBLE);
				findViewById(R.id.home).setOnClickListener(v -> goHome(v));
			}
			String strName = getString(R.string.contactInfo);	
			// The resource must have at least three parts. For example, "Call
			// us@psp@1800123@psp@Mon-Fri" gives "Call us", a link dialing 1800123, and "Mon-Fri".
			// Fewer parts throw an index error, which the catch below turns into an error message.
			// LinkMovementMethod is what makes the link respond to taps.
			String strArray[] = strName.split("@psp@");

			((TextView) findViewById(R.id.TextViewcci2)).setText(Html.fromHtml(strArray[0]+ " <b><a href=\"tel:"+strArray[1]+"\">"+strArray[1]+"" +
					" (Toll Free)</a></b>"));
			((TextView)findViewById(R.id.TextViewcci3)).setText(strArray[2]);
			((TextView) findViewById(R.id.TextViewcci2)).setMovementMethod(LinkMovementMethod.getInstance());

		}
		catch(Exception e)
		{
			// On any setup error the user sees a message and is routed away through onBackPressed.
			AlertHelper.showMessage("An Error has Occured!! Please try again.",this);
			onBackPressed();
		}
	}
	
	
	
	/**
	 * The home button shares the same routing as the Back key.
	 */
	private void goHome(View v) 
	{
		onBackPressed();
	}
	
		
	
	@Override
	public void onBackPressed() 
	{ 			
		
		// Signed-in users go to the applicant home. Everyone else gets HomePage in a new task.
		// Either way this screen closes, so copies of it do not pile up.
		if(AlertHelper.isLoggedIn) {
			startActivity(new Intent(ContactUs.this,ApplicantHomeActivity.class));
		}else {
			
			Intent intent = new Intent(ContactUs.this,HomePage.class);
			intent.addCategory(Intent.CATEGORY_HOME);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			overridePendingTransition(R.anim.enter_right, R.anim.leave_right);
		}
		finish();
	}

}
