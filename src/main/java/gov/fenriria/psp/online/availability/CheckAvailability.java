/*
 * Runs the appointment availability lookup screen. On create it fetches the passport office list;
 * populatePboList fills the spinner and then requests a captcha image, and a button click posts
 * the chosen office and typed captcha. Every network call runs in a RequestTask off the UI thread,
 * and onPostExecute routes each result to a handler by its numeric selection. The handlers are
 * populatePboList, setCaptchaImage and handleAvailabilityResponse. The selectedPboId and
 * captchaParams fields carry the user's choices from the UI callbacks into the background request.
 */
package gov.fenriria.psp.online.availability;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import gov.fenriria.psp.R;
import gov.fenriria.psp.online.home.HomePage;
import gov.fenriria.psp.online.secure.ApplicantHomeActivity;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import unnamed.AlertHelper;
import unnamed.BaseActivity;
import unnamed.JsonArray;
import unnamed.NetworkUtils;
import unnamed.ProgressDialogManager;
import unnamed.ResponseMap;
import org.apache.commons.lang3.StringUtils;

public class CheckAvailability extends BaseActivity
{
	/**
	 * Built fresh on each valid click and read by the background task for the availability check.
	 * It stays null until the first click that passes validation.
	 */
	public HashMap<String,String> captchaParams = null;

	/**
	 * Office key taken from the spinner. It stays empty until the spinner fires its first
	 * selection, and it holds "999" while the placeholder entry is selected.
	 */
	public String selectedPboId = "";
	
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewGroup contentFrameLayout = (ViewGroup) findViewById(R.id.content_frame);
		getLayoutInflater().inflate(R.layout.activity_check_availability, contentFrameLayout, true);
		((TextView)findViewById(R.id.tv_name)).setText(R.string.appointment_availability); 
		try
		{
			// Guests get no menu drawer; a home button is shown instead, and it leaves the screen
			// through onBackPressed.
			if (!AlertHelper.isLoggedIn) {
				findViewById(R.id.rl_menu).setVisibility(View.GONE);
				findViewById(R.id.menuDrawer).setVisibility(View.GONE);
				findViewById(R.id.home).setVisibility(View.VISIBLE);
				findViewById(R.id.home).setOnClickListener(v -> goHome(v));
			}

			if ( NetworkUtils.isNetworkAvailable(getSystemService(Context.CONNECTIVITY_SERVICE)))
			{
				AsyncTask task = new RequestTask();
				// The task is handed to the progress dialog, and onPostExecute dismisses that
				// dialog when any result arrives.
				ProgressDialogManager.getInstance().show(this,"Please wait...", task);
				task.execute(new String[]{"1",getString(R.string.PSPUrl)+getString(R.string.fetchPsk)});
			}
			else
			{
				AlertHelper.showMessage("CONNECTION UNAVAILABLE !",getApplicationContext());
			}


			findViewById(R.id.checkAppointmentButton).setOnClickListener(v -> onCheckAvailabilityClicked(v));

			Spinner spinner1 = (Spinner) findViewById(R.id.SpinnerType);
			spinner1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
			{
				@Override
				public void onItemSelected(AdapterView<?> parent,View view,int position,long id)
				{
					// Items come from setSpinnerOptions, so each one is a PboOption whose value is
					// either an office key from the server map or the "999" placeholder.
					PboOption linkedHashMap = (PboOption) parent.getItemAtPosition(position);
					selectedPboId = linkedHashMap.value.toString();
				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0)
				{
				}
			});
		}
		catch(Exception e)
		{
			// Any exception during setup shows a message and leaves through onBackPressed.
			AlertHelper.showMessage("An Error has Occured!! Please try again.",this);
			onBackPressed();
		}
	}




	private void goHome(View v) 
	{
		onBackPressed();
	}




	private void onCheckAvailabilityClicked(View v) 
	{
		String captcha = ((EditText) findViewById(R.id.captcha)).getText().toString();
		// Both an empty id and the "999" placeholder, which populatePboList puts at index 0, count
		// as no office chosen.
		if(StringUtils.isEmpty(selectedPboId) || "999".equalsIgnoreCase(selectedPboId))
		{
			AlertHelper.showMessage("Please select Passport Office",this);		
		}
		else if (StringUtils.isEmpty(captcha))
		{
			AlertHelper.showMessage("Please enter characters displayed in the image.",this);	
		}
		else
		{

			// The field must be filled before execute, because doInBackground reads captchaParams
			// itself rather than taking the values as arguments.
			captchaParams = new HashMap<String, String>();
			captchaParams.put("pboId", selectedPboId);
			captchaParams.put("captcha", captcha);

			AsyncTask task = new RequestTask();
			ProgressDialogManager.getInstance().show(this,"Please wait...", task);
			task.execute(new String[]{"3",getString(R.string.PSPUrl)+getString(R.string.checkAppointment)});
		}
	}


	@Override
	public boolean dispatchTouchEvent(MotionEvent event)
	{
		// Tapping anywhere outside the focused text field hides the keyboard. For example, with
		// focus in the captcha box, a tap on the spinner clears the focus and closes the keyboard.
		// The tap is still passed on through super, so the spinner opens as usual.
		if (event.getAction() == MotionEvent.ACTION_DOWN) 
		{
			View v = getCurrentFocus();
			if ( v instanceof EditText) 
			{
				Rect outRect = new Rect();
				v.getGlobalVisibleRect(outRect);
				if (!outRect.contains((int)event.getRawX(), (int)event.getRawY()))
				{
					v.clearFocus();
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
			}
		}
		return super.dispatchTouchEvent( event );
	}




	public final void fetchCaptcha() 
	{

		if ( NetworkUtils.isNetworkAvailable(getSystemService(Context.CONNECTIVITY_SERVICE)))
		{
			// Unlike the other two requests, this call opens no progress dialog.
			new RequestTask().execute(new String[]{"2", getString(R.string.PSPUrl) + getString(R.string.captchaUrl)});
		}
		else
		{
			AlertHelper.showMessage("CONNECTION UNAVAILABLE !",getApplicationContext());
		}
	}





	public final void handleAvailabilityResponse(ResponseMap respMap)
	{
		String responseString = (String) respMap.get("responseString");
		String errorString = (String) respMap.get("errorString");

		// A PASS with a null or empty list is treated as no appointments. Every outcome other than
		// opening the grid ends by requesting a new captcha.
		if ("PASS".equalsIgnoreCase(responseString)) 
		{
			JsonArray appts = (JsonArray) respMap.get("listOfEarliestApptDateAndCapacity");

			if (appts == null || appts.isEmpty()) 
			{
				AlertHelper.showMessage("No Appointments Available",this);	
				fetchCaptcha();
			}
			else
			{
				Intent intent = new Intent(CheckAvailability.this, AppointmentGrid.class);
				// The list travels to AppointmentGrid as its string form under "availAppt".
				intent.putExtra("availAppt", appts.toString());
				startActivity(intent);
				overridePendingTransition(R.anim.enter_left, R.anim.leave_left);
			}

		}
		else if ("FAIL".equalsIgnoreCase(responseString))
		{
			// Only this exact message gets a modal dialog with an OK button; other failure texts
			// go through AlertHelper. A response that is neither PASS nor FAIL is ignored.
			if("No Appointments Available".equals(errorString))
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(CheckAvailability.this);
				builder.setMessage(errorString)
				.setPositiveButton("OK", (dialog, id) -> dialog.dismiss());
				builder.show();

			}
			else
			{
				AlertHelper.showMessage(errorString,this);	
			}
			fetchCaptcha();
		}

	}

	@Override
	public void onBackPressed() 
	{
		// Signed-in users are sent to the applicant home. Guests get HomePage in a new task with
		// the home category and a right-slide animation. This screen does not finish itself here.
		if(AlertHelper.isLoggedIn) {
			startActivity(new Intent(CheckAvailability.this,ApplicantHomeActivity.class));
		}else {
			Intent intent = new Intent(CheckAvailability.this,HomePage.class);
			intent.addCategory(Intent.CATEGORY_HOME);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			overridePendingTransition(R.anim.enter_right, R.anim.leave_right);
		}
	}

	public class RequestTask extends AsyncTask<String, String, HashMap<String, Object>>
	{


		// uri[0] selects the request: 1 = passport office list, 2 = captcha image, 3 = appointment check
		@Override
		public HashMap<String, Object> doInBackground(String ... uri) 
		{	
			// The result map carries "source" for form posts, "bitmap" for the captcha and
			// "selection" naming the request.
			HashMap<String, Object> retMap = new HashMap<String, Object>();	
			ResponseMap result = null;
			Bitmap image = null;

			try
			{	
				Integer selection = Integer.valueOf(uri[0]);
				switch(selection)
				{
				case 1:
					result = NetworkUtils.postFormForResult(uri[1],null);	
					retMap.put("source", result);
					break;
				case 2:
					InputStream ins = NetworkUtils.openStream(uri[1]);
					// When no stream is returned, no "bitmap" key is stored, and setCaptchaImage
					// later receives null.
					if (ins != null) {
						image = BitmapFactory.decodeStream(ins);
						ins.close();
						retMap.put("bitmap", image);
					}
					break;
				case 3:
					result = NetworkUtils.postFormForResult(uri[1],captchaParams);	
					retMap.put("source", result);
					break;
				}
				// Stored only when the request finished without throwing.
				retMap.put("selection", selection);
			}
			catch(Exception e)
			{

			}
			return retMap;
		}

		@Override
		public void onPostExecute(HashMap<String, Object> result) 
		{
			ProgressDialogManager.getInstance().dismiss();

			ResponseMap respMap = (ResponseMap) result.get("source");
			Integer selection =  (Integer) result.get("selection");

			// NetworkUtils.errorMessage is shared static state. When it is non-empty, the error
			// dialog replaces all handling of this result, including the captcha reload.
			if(StringUtils.isNotEmpty(NetworkUtils.errorMessage))
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(CheckAvailability.this);
				builder.setMessage(NetworkUtils.errorMessage)
				.setTitle("Error!")
				.setPositiveButton("Cancel", (dialog, id) -> dialog.dismiss());
				builder.show();
				return;
			}
			try
			{
				switch(selection)
				{
				case 1 :
					handleFetchPboResult(CheckAvailability.this, respMap);
					break;
				case 2 :
					Bitmap bitmap = (Bitmap) result.get("bitmap");
					applyCaptchaBitmap(CheckAvailability.this, bitmap);
					break;
				case 3 :
					applyAvailabilityResult(CheckAvailability.this, respMap);
					break;

				}

			}
			catch(Exception e)
			{
				e.getMessage();
			}
		}
	}

	/**
	 * These static helpers forward to the instance method on the given activity.
	 */
	public static void applyAvailabilityResult(CheckAvailability availabilityActivity, ResponseMap respMap) {
		availabilityActivity.handleAvailabilityResponse(respMap);
	}

	public static void applyCaptchaBitmap(CheckAvailability availabilityActivity, Bitmap bitmap) {
		availabilityActivity.setCaptchaImage(bitmap);
	}

	/**
	 * The typed text is cleared so that an old answer is never posted with a new image. The view
	 * is removed and added back with its new bitmap, which puts it back as the parent's last
	 * child.
	 */
	public final void setCaptchaImage(Bitmap bitmap) {
		((EditText)findViewById(R.id.captcha)).setText("");
		ImageView captchaImage = (ImageView) findViewById(R.id.captchaImage);
		ViewGroup par = (ViewGroup) captchaImage.getParent();
		par.removeView(captchaImage);
		captchaImage.setImageBitmap(bitmap);
		par.addView(captchaImage);
	}

	public static void handleFetchPboResult(CheckAvailability availabilityActivity, ResponseMap respMap) {
		availabilityActivity.populatePboList(respMap);
	}

	public final void populatePboList(ResponseMap respMap) 
	{
		// The map goes from office key to display label, and each entry becomes a PboOption(label,
		// key).
		Map livePboList = (Map) respMap.get("livePBOList");
		List<PboOption> listOfPbo = new ArrayList<PboOption>();
		if (respMap.get("livePBOList") != null)
		{
			Iterator it = livePboList.keySet().iterator();
			String key = null;
			while(it.hasNext()) 
			{
				key = (String)it.next();
				listOfPbo.add(new PboOption((String) livePboList.get(key), key));
			}

			// Offices are sorted by label, so "Beta" and "Alpha" come out as "Alpha", "Beta".
			Collections.sort(listOfPbo, (c1, c2) ->
			{if(c1.getLabel() !=null && c2.getLabel()!=null) 
			       return c1.getLabel().compareTo(c2.getLabel());
				else
					return c2.getLabel().compareTo(c1.getLabel());}
			);

		}
		// The placeholder is added after sorting so that it stays first, giving "-- Select --",
		// "Alpha", "Beta". When the map is missing, the spinner holds only the placeholder.
		listOfPbo.add(0, new PboOption("-- Select --", "999"));

		Spinner spinner1 = (Spinner) findViewById(R.id.SpinnerType);
		setSpinnerOptions(spinner1, listOfPbo);

		// The first captcha load is chained here, so it always follows the office list.
		AsyncTask task = new RequestTask();
		ProgressDialogManager.getInstance().show(this,"Please wait....", task);
		task.execute(new String[]{"2",getString(R.string.PSPUrl)+getString(R.string.captchaUrl)});
	}

	/**
	 * Takes a View so it can be bound as a click handler; it just reloads the captcha.
	 */
	public void refreshCaptcha(View v)
	{
		fetchCaptcha();
	}

	public final void setSpinnerOptions(Spinner spinner,List<PboOption> lst)
	{
		// spinner_item is used for the closed spinner and spinner_list_item for the dropdown rows.
		// Each row shows the option's toString(), which is its label.
		ArrayAdapter<PboOption> dataAdapterAdultMale = new ArrayAdapter<PboOption>(getApplicationContext(),R.layout.spinner_item,lst);
		dataAdapterAdultMale.setDropDownViewResource(R.layout.spinner_list_item);
		spinner.setAdapter(dataAdapterAdultMale);
	}

	/**
	 * Spinner entry whose label is shown and whose value is the office key sent as pboId.
	 */
	public static class PboOption
	{
		public String label;
		public Object value;

		public PboOption(String label,Object value)
		{
			this.label = label;
			this.value = value;
		}

		public String getLabel()
		{
			return label;
		}


		@Override
		public String toString()
		{
			return label;
		}
	}
}
