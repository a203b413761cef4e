/*
 * Shows a user's appointment history in a grid. It parses the JSON string in the
 * "AppointmentDetails" intent extra, takes the nested map stored under "apptDtls", and hands it to
 * AppointmentHistoryAdapter, which backs the grid. Any exception during this setup redirects to
 * the login screen with a session timeout message.
 */
package gov.fenriria.psp.online.secure;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import gov.fenriria.psp.R;
import gov.fenriria.psp.online.login.ExistingUserLogin;

import unnamed.AlertHelper;
import unnamed.AppointmentHistoryAdapter;
import unnamed.BaseActivity;
import unnamed.JsonParser;
import unnamed.ResponseMap;

public class AppointmentHistory extends BaseActivity {
	public GridView gridView;
	public AppointmentHistoryAdapter adapter = null;
	@Override
	@SuppressLint("SourceLockedOrientationActivity")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try{
			ViewGroup contentFrameLayout = (ViewGroup) findViewById(R.id.content_frame);
			getLayoutInflater().inflate(R.layout.activity_appointment_history, contentFrameLayout,true);
			((TextView) findViewById(R.id.tv_name)).setText(R.string.appointment_history);
			
			Intent intent = getIntent();
			String apptDetailsStr = intent.getStringExtra("AppointmentDetails");
			JsonParser parser = new JsonParser();
			
			ResponseMap apptDetailsMap = (ResponseMap)parser.parse(apptDetailsStr);
			
			// The nested map is passed to the adapter as a whole; it is not checked here, so its
			// layout is whatever the adapter expects.
			ResponseMap apptListMap = (ResponseMap)apptDetailsMap.get("apptDtls");
			adapter = new AppointmentHistoryAdapter(this,apptListMap);
			gridView = (GridView) findViewById(R.id.grid);
			gridView.setAdapter(adapter);
	
		}
		catch(Exception e){
			// A missing extra, bad JSON, a failed cast or a missing view all lead here and clear
			// the task, as on the details screen.
			AlertHelper.showMessage("Session timed out. Please login again.",AppointmentHistory.this);
			Intent intent = new Intent(AppointmentHistory.this, ExistingUserLogin.class);
            intent.addCategory(Intent.CATEGORY_HOME);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            overridePendingTransition(R.anim.enter_right,R.anim.leave_right);
		}
	}	
}
