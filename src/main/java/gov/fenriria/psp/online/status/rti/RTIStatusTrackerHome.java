/*
 * Runs an RTI status lookup screen: the user enters a reference number, the app posts it to the
 * server, and the reply's date, description and status are shown. onCreate puts the layout into
 * the base activity's content frame, hides the menu for guests, leaves the screen when there is no
 * network, and wires the submit button to submitQuery. submitQuery resets SessionStore, sets mode
 * to "second" and runs a StatusLookupTask behind a progress dialog. The shared mode field picks
 * the branch both in doInBackground and in onPostExecute. Parsed values pass between the two
 * through the SessionStore singleton.
 */
package gov.fenriria.psp.online.status.rti;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import gov.fenriria.psp.R;
import gov.fenriria.psp.online.home.HomePage;
import gov.fenriria.psp.online.secure.ApplicantHomeActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.HashMap;

import unnamed.AlertHelper;
import unnamed.BaseActivity;
import unnamed.NetworkUtils;
import unnamed.ProgressDialogManager;
import unnamed.SessionStore;
import org.apache.commons.lang3.StringUtils;
import unnamed.XmlTagReader;

public class RTIStatusTrackerHome extends BaseActivity
{
	
	/**
	 * Form fields for the request; doInBackground rebuilds this map on each lookup.
	 */
	public HashMap<String,String> queryParams;
	public EditText etRtiNo;
	public StatusLookupTask rtiTask =null;
	/**
	 * submitQuery sets this to "second" before starting the task. onPostExecute sets it back to ""
	 * once handled, so a later callback does none of the result work.
	 */
	public String mode="";
	public final File cacheDir=null;
	public final String cacheFilePath=null;
	public final String pageToLoad=null;
	public int retryCount=0;

	/**
	 * On a touch-down outside the focused EditText's visible rectangle, this clears focus and
	 * hides the keyboard. The event still goes to super, so the tap also reaches whatever was hit.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{  
	    if (ev.getAction() == MotionEvent.ACTION_DOWN) {  
	          	        View v = getCurrentFocus();   
	        if ( v instanceof EditText)
			{   
			  	Rect outRect = new Rect();    
			  	v.getGlobalVisibleRect(outRect); 
			  	if ((!outRect.contains((int)ev.getRawX(), (int)ev.getRawY())))       
			  	{    
				   	v.clearFocus();  
				   	InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				   	imm.hideSoftInputFromWindow(v.getWindowToken(), 0);   
				}   
			}  
			}  
		return super.dispatchTouchEvent(ev);  
	}
	
	/**
	 * Cancels with interruption and drops the reference; a second call finds the field null and
	 * does nothing.
	 */
	public final void cancelTask()
	{
		if (rtiTask!=null)
		{
			rtiTask.cancel(true);
			rtiTask=null;
		}
	}
	
	/**
	 * super is never called, so this screen is not finished here. Logged-in users go to the
	 * applicant home, and guests go to HomePage as a new task with the right-slide animation.
	 */
	@Override
	public void onBackPressed()
	{
		if (AlertHelper.isLoggedIn)
		{
			startActivity(new Intent(this,ApplicantHomeActivity.class));
		}
		else
		{
			Intent homeIntent = new Intent(this,HomePage.class);
	        homeIntent.addCategory(Intent.CATEGORY_HOME);
	        homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(homeIntent);
			overridePendingTransition(R.anim.enter_right, R.anim.leave_right);
		}
	}
	
	/** Called when the activity is first created. */
    @Override
    public @SuppressLint("SourceLockedOrientationActivity") void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);

        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); //Force the activity to show portrait.

        try
        {
        	// The screen's own layout is attached inside the frame that BaseActivity provides.
        	ViewGroup mainView = (ViewGroup) findViewById(R.id.content_frame);
        	getLayoutInflater().inflate(R.layout.activity_rti_status_tracker_home, mainView, true);
        	((TextView)findViewById(R.id.tv_name)).setText(R.string.rti_status);
    		
    		// Guests get a single home button in place of the menu and drawer.
    		if (!AlertHelper.isLoggedIn)
    		{
    			findViewById(R.id.rl_menu).setVisibility(View.GONE);
				findViewById(R.id.menuDrawer).setVisibility(View.GONE);
				findViewById(R.id.home).setVisibility(View.VISIBLE);	
			
				findViewById(R.id.home).setOnClickListener(v -> onBackClick(v));
    		}
        	
    		// After the message it navigates away, but the submit listener below is still set.
    		if (!NetworkUtils.isNetworkAvailable(getSystemService(Context.CONNECTIVITY_SERVICE)))
    		{
    			AlertHelper.showMessage("CONNECTION UNAVAILABLE !",this);			
    			onBackPressed();
    		}
    		
        	// setting listener of submit button
        	findViewById(R.id.ImageViewRTIsubmit).setOnClickListener(v -> onSubmitClick(v));   	
        	     
        }
        catch(Exception ex)
        {
        	
        	AlertHelper.showMessage("An Error has Occured!! Please try again.",this);
			onBackPressed();
        }

	}

	private void onSubmitClick(View view)
	{
		submitQuery();
	}
	
	private void onBackClick(View view)
	{
		onBackPressed();
	}
	
	public void submitQuery()
	{
		try
		{
			
			mode="second";
	
			// clearing session for this section
			SessionStore.reset();
	
			// obtaining user input ....
			etRtiNo =  (EditText)findViewById(R.id.EditTextRTINo);
			
			// Only an empty field is rejected; whitespace-only input passes this length check and
			// is sent.
			if(etRtiNo.getText().toString().length() != 0)
			{
				
				// Execute the lookup task
				StatusLookupTask lookupTask = new StatusLookupTask();
				
				// The dialog is shown before execute so it covers the whole request; onPostExecute
				// and onDestroy both dismiss it.
				ProgressDialogManager.getInstance().show(this, "Please wait....", lookupTask);
				
				// The endpoint is the PSPUrl resource followed by the ASTUrl resource.
				lookupTask.execute(getString(R.string.PSPUrl)+getString(R.string.ASTUrl));
			}
			else
			{
				AlertHelper.showMessage("RTI REFERENCE NUMBER IS MANDATORY !", this);
			}
		}
		catch(Exception ex)
		{
			AlertHelper.showMessage("ERROR ! Please Try Again....", this);
		}

	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Closes the shared progress dialog if the activity goes away while a lookup is still
		// running.
		ProgressDialogManager.getInstance().dismiss();
	}
	
	public class StatusLookupTask extends AsyncTask<String, Void, String>
	{
		
		
		@Override
		public String doInBackground(String... urls)
		{
			// Do a request with the parameters as submitted by user
			String response = null;
			
			if("first".equals(mode))
			{
				try
				{
					InputStream instream = NetworkUtils.openStream(urls[0]);
					
					File myfile=new File(cacheFilePath);
					myfile.createNewFile();
				    FileOutputStream fos = new FileOutputStream(myfile);
				    byte[] buf = new byte[1024];
				    int len;
				    while ((len = instream.read(buf)) > 0) {
				        fos.write(buf, 0, len);
				    }
				    fos.close();
				    return null;
				}
				catch (Exception e)
				{
					File[] list = cacheDir.listFiles();
					for(File f:list)
						f.delete();
				}
			}
			else if ("second".equals(mode))
			{
				try
				{
					etRtiNo.getText().toString();
					// Clears any earlier error first, so a stale message cannot show for this
					// lookup.
					SessionStore.getInstance().error = null; 
					queryParams = new HashMap<String,String>(); 
					// The reference is upper-cased: input "ab12" posts rtiRefNo=AB12 and stores
					// "?rtiRefNo=AB12" for the details link built in onPostExecute. Any exception
					// leaves the response null.
					queryParams.put("rtiRefNo", etRtiNo.getText().toString().toUpperCase()); 
					SessionStore.getInstance().queryString = "?rtiRefNo="+etRtiNo.getText().toString().toUpperCase();
					response = NetworkUtils.postForm(urls[0], queryParams);
				}
				catch(Exception e)
				{
					SessionStore.getInstance().response = null;
					response = null;
				}
			}
			return response;
		}
		
		@Override
		public void onPostExecute(String result)
		{
		
			ProgressDialogManager.getInstance().dismiss();
			
			// A non-empty static NetworkUtils.errorMessage wins over any result; the dialog's only
			// button closes it and leaves the screen.
			if (StringUtils.isNotEmpty(NetworkUtils.errorMessage))
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(RTIStatusTrackerHome.this);
				builder.setMessage(NetworkUtils.errorMessage)
	    		.setTitle("Error")
	    		.setIcon(R.drawable.error)
	    		.setPositiveButton("Cancel",(dialog, which) -> dismissAndExit(dialog, which));
				builder.show();
			}
			else
			{
				if("second".equalsIgnoreCase(mode))
				{
					// The result areas are hidden before they are refilled, so a failed lookup
					// does not leave the previous answer on screen.
					mode="";
					findViewById(R.id.scrollview).setVisibility(View.GONE);
					findViewById(R.id.tableRowRTIStatus).setVisibility(View.GONE);
					if(result!=null)
					{
						SessionStore.getInstance().response = result;
						// A reply with an error tag stores that error and clears the response.
						// Otherwise the date, description and status tags are copied into the
						// session.
						if (XmlTagReader.getTagValue(SessionStore.getInstance().response,"error") == null)
						{
							SessionStore.getInstance().date = XmlTagReader.getTagValue(SessionStore.getInstance().response,"date");
							SessionStore.getInstance().description= XmlTagReader.getTagValue(SessionStore.getInstance().response,"description");
							SessionStore.getInstance().status = XmlTagReader.getTagValue(SessionStore.getInstance().response,"status");
						}
						else
						{
							SessionStore.getInstance().error = XmlTagReader.getTagValue(SessionStore.getInstance().response,"error");
							SessionStore.getInstance().response = null;
						}
					}
						
					if (SessionStore.getInstance().error!=null)
					{
						// Only errors containing "INVALID" are shown; any other error leaves the
						// results hidden with no message.
						if(SessionStore.getInstance().error.contains("INVALID"))
							AlertHelper.showMessage(SessionStore.getInstance().error, RTIStatusTrackerHome.this);
					}
					else
					{
						if (SessionStore.getInstance().error==null)
							((TextView)findViewById(R.id.TextViewRTIDate)).setText("  DATE ");
						((TextView)findViewById(R.id.TextViewRTIDescription)).setText("  DESCRIPTION ");
						((TextView)findViewById(R.id.TextViewRTIDateValue)).setText(SessionStore.getInstance().date);
						((TextView)findViewById(R.id.TextViewRTIDescriptionValue)).setText(SessionStore.getInstance().description);
						// The status row appears only when a status came back, e.g. a reply with
						// date and description but no status shows two rows.
						if(StringUtils.isNotEmpty(SessionStore.getInstance().status))
						{
							findViewById(R.id.tableRowRTIStatus).setVisibility(View.VISIBLE);
							((TextView)findViewById(R.id.TextViewRTIStatus)).setText("  STATUS ");
							((TextView)findViewById(R.id.TextViewRTIStatusValue)).setText(SessionStore.getInstance().status);
						}
						((TextView)findViewById(R.id.rtiHere)).setText(Html.fromHtml("<a href=\""+getString(R.string.PSPUrl)+getString(R.string.rtiHereUrl)+SessionStore.getInstance().queryString+"\">"+"Click here to see more details</a>"));
						((TextView)findViewById(R.id.rtiHere)).setMovementMethod(LinkMovementMethod.getInstance());
						// The scroll view is revealed only after every field and the link are set.
						findViewById(R.id.scrollview).setVisibility(View.VISIBLE);

					}
				}
				else if("first".equalsIgnoreCase(mode))
				{
					// Drops the task reference once this branch finishes.
					cancelTask();
				}
			}
		}

		/**
		 * Closes the error dialog, then leaves the screen by the same route as the back key.
		 */
		private void dismissAndExit(DialogInterface dialog,int which){
			dialog.dismiss();
			onBackPressed();
		}
	}
}
