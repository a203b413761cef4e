/*
 * Shows the signed-in applicant's list of applications in a RecyclerView and lets the adapter save
 * receipts once storage permission is granted. On creation it wires the list to an adapter backed
 * by worklistItems and, if the network is up, runs WorklistFetchTask behind a progress dialog. The
 * task posts to the worklist URL in the background, tags the result with a type and hands it back
 * as JSON. On the UI thread it is parsed again and dispatched to the login screen, an error dialog
 * or, on success, appends its entries to worklistItems and refreshes the adapter. onDestroy
 * unregisters the adapter's download receiver.
 */
package gov.fenriria.psp.online.secure;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import gov.fenriria.psp.R;
import gov.fenriria.psp.online.login.ExistingUserLogin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import unnamed.ArnListAdapter;
import unnamed.AlertHelper;
import unnamed.BaseActivity;
import unnamed.NetworkUtils;
import unnamed.ProgressDialogManager;
import unnamed.JsonParser;
import unnamed.ResponseMap;
import org.apache.commons.lang3.StringUtils;

public class UserWorklist extends BaseActivity{

	/**
	 * Given to the adapter at creation and only appended to afterwards, so the adapter must be
	 * notified after each change for rows to appear.
	 */
	public final List<ResponseMap> worklistItems = new ArrayList<ResponseMap>();
	public ArnListAdapter adapter;

	@Override
	public void onBackPressed() {
		// Back always opens the applicant home screen instead of the previous one; this activity
		// is not finished here.
		startActivity(new Intent(this, ApplicantHomeActivity.class));
	}

	@SuppressLint("SourceLockedOrientationActivity")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		try{
			// contentContainer and titleText come from BaseActivity; any exception during setup is
			// handled below as an expired session.
			getLayoutInflater().inflate(R.layout.activity_user_worklist, contentContainer, true);
			titleText.setText(R.string.applications);
			AlertHelper.activeDialog = null;
			final RecyclerView listView = (RecyclerView) findViewById(R.id.arnListView);

			// The adapter is built before the fetch, so the list starts empty and fills in only
			// when onPostExecute adds items.
			adapter = new ArnListAdapter(worklistItems, this);
			listView.setHasFixedSize(true);
			listView.setLayoutManager(new LinearLayoutManager(this));
			listView.setItemAnimator(new DefaultItemAnimator());
			listView.setAdapter(adapter);
			if (NetworkUtils.isNetworkAvailable(getSystemService(Context.CONNECTIVITY_SERVICE))) {
				final AsyncTask<String, String, String> secureTask = new UserWorklist.WorklistFetchTask();
				ProgressDialogManager.getInstance().show(UserWorklist.this, "Please wait....", secureTask);
				// Params are the full URL, an unused empty string and the "FetchWorklist" tag,
				// which doInBackground stores as "type" so onPostExecute knows how to handle the
				// reply.
				secureTask.execute(AlertHelper.baseUrl + getString(R.string.mobileUserWorklistURL),"", "FetchWorklist");
			}else{
				AlertHelper.showMessage("CONNECTION UNAVAILABLE !", this);
			}
		}catch(Exception e){
			AlertHelper.showMessage("Session timed out. Please login again.", this);
			Intent intent = new Intent(this, ExistingUserLogin.class);
			intent.addCategory(Intent.CATEGORY_HOME);
			// CLEAR_TASK with NEW_TASK removes every activity in the task, so Back from the login
			// screen cannot return here.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);
			overridePendingTransition( R.anim.enter_right,R.anim.leave_right );//Leave animation
		}
	}

	public class WorklistFetchTask extends AsyncTask<String, String, String> {

		@Override
		public String doInBackground(String... params) {
			// Starts from an empty map so that a failed post still returns JSON; it then holds
			// only "type" and has no resultString.
			ResponseMap responseMap=new ResponseMap();
			try{
				responseMap = NetworkUtils.postFormForResult(params[0], null);
			}catch(Exception exceptionObject)
			{
			}
			// Written after the post, so a "type" field sent by the server is overwritten with the
			// caller's tag.
			responseMap.put("type", params[2]);
			//Convert the response map to a JSON string
			responseMap.toJsonString();
			String jsonString = responseMap.toJsonString();
			return jsonString;
		}

		@Override
		public void onPostExecute(String jsonString) {

			// Dismissed before any branch, so the spinner goes away on every outcome, including a
			// null string.
			ProgressDialogManager.getInstance().dismiss();

			// If a response string came back, parse it into a ResponseMap object

			if(jsonString!=null){
				try{
					JsonParser jsonparser = new JsonParser();
					// A parse result that is not a ResponseMap throws ClassCastException, which
					// the catch below turns into the generic error and the home screen.
					HashMap<String,Object> resobj = (ResponseMap) jsonparser.parse(jsonString);

					String resultString = (String) resobj.get("resultString");
					String errorString = (String) resobj.get("errorString");

					// a network error was recorded
					if(StringUtils.isNotEmpty(NetworkUtils.errorMessage)) {
						// An invalidAccess error goes straight to login with no dialog; any other
						// recorded network error shows its text, and Cancel leads to the applicant
						// home.
						if("invalidAccess".equals(errorString))
						{
							final Intent userLogin = new Intent(UserWorklist.this, ExistingUserLogin.class);
							startActivity(userLogin);
						}else{
							AlertDialog.Builder builder = new AlertDialog.Builder(UserWorklist.this);
							builder.setMessage(NetworkUtils.errorMessage).setTitle("Error").setIcon(R.drawable.error)
							.setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.dismiss();
									final Intent homepage = new Intent(UserWorklist.this, ApplicantHomeActivity.class);
									startActivity(homepage);
								}
							});
							AlertDialog cb = builder.show();
						}
					}else if("USER_LOGGED_OUT".equals(errorString)){
						AlertHelper.showMessage("Session Timeout.", UserWorklist.this);
						final Intent userLogin = new Intent(UserWorklist.this, ExistingUserLogin.class);
						startActivity(userLogin);
					}else if("FetchWorklist".equals((String) resobj.get("type"))){
						if("success".equalsIgnoreCase(resultString)){// extract data from JSON objects in resobj
							HashMap<String,Object> userData = (ResponseMap) resobj.get("userData");
							// A missing or non-numeric dataSize throws, and the catch below shows
							// the generic error and goes home.
							String dataSize=resobj.get("dataSize").toString();
							int size = Integer.parseInt(dataSize);
							if(size >0)
							{
								for(int m=0;m<Integer.parseInt(dataSize);m++)
								{
									// Entries are keyed by their index as a string; for example,
									// dataSize "3" reads keys "0", "1" and "2" in that order.
									ResponseMap arnMap = (ResponseMap) userData.get(String.valueOf(m));
									ResponseMap newMap=new ResponseMap(arnMap);
									getItems(UserWorklist.this).add(newMap);
								}
							}else
							{// If no items in worklist
								// A size of zero or less hides the list and shows the
								// no-applications dialog, whose OK leads to the applicant home.
								findViewById(R.id.arnListView).setVisibility(View.GONE);
								AlertDialog.Builder builder = new AlertDialog.Builder(UserWorklist.this);
								builder.setMessage(getString(R.string.noARN)).setPositiveButton("OK", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										dialog.dismiss();
										Intent intent = new Intent(UserWorklist.this, ApplicantHomeActivity.class);
										startActivity(intent);
									}
								});
								AlertDialog cb = builder.show();
							}
							// Runs for both the filled and the empty case.
							getAdapter(UserWorklist.this).notifyDataSetChanged();// Refresh the RecyclerView with the loaded worklist items
						}else{
							AlertHelper.showMessage("An Error has Occured!! Please try again.", UserWorklist.this);
							Intent intent = new Intent(UserWorklist.this, ApplicantHomeActivity.class);
							startActivity(intent);
						}
					}
				}catch(Exception e){
					AlertHelper.showMessage("An Error has Occured!! Please try again.", UserWorklist.this.getBaseContext());
					Intent intent = new Intent(UserWorklist.this, ApplicantHomeActivity.class);
					startActivity(intent);
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		// The adapter's download receiver lives as long as this screen.
		if (adapter != null) {
			// Unregistered before super.onDestroy so the receiver does not outlive this screen.
			adapter.unregisterDownloadReceiver();
		}
		super.onDestroy();
	}

	/**
	 * Static accessors let the inner task reach the list and adapter of the activity it is given.
	 */
	public static List getItems(UserWorklist userWorklist) {
		return userWorklist.worklistItems;
	}

	public static ArnListAdapter getAdapter(UserWorklist userWorklist) {
		return userWorklist.adapter;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// If the request is cancelled, the result arrays are empty.
		if (grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

			// Request codes 1 to 6 each pick one adapter action; any other code is ignored.
			if(requestCode==1){
				adapter.saveAckLetter();
			}else if(requestCode==2){
				adapter.showOnlinePaymentReceipt();
			}else if(requestCode==3){
				adapter.saveFeeReceipt();
			}else if(requestCode==4){
				adapter.savePpcReceipt();
			}else if(requestCode==5){
				adapter.saveSmsReceipt();
			}else if(requestCode==6){
				adapter.savePenaltyReceipt();
			}
		}
	}

}
