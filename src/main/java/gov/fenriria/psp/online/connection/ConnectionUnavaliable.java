/*
 * Offline screen, locked to portrait, with a toolbar and a Try Again button. Try Again checks the
 * network again and shows a toast while it is still down. Once the network is back, it restarts
 * the app at HomePage in a fresh task. Back simply closes the screen, and onResume refreshes
 * ResourceHelper with this activity's resources.
 */
package gov.fenriria.psp.online.connection;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import gov.fenriria.psp.R;
import gov.fenriria.psp.online.home.HomePage;

import unnamed.BaseActivity2;
import unnamed.NetworkUtils;
import unnamed.ResourceHelper;

public class ConnectionUnavaliable extends BaseActivity2
{
	@Override
	@SuppressLint("SourceLockedOrientationActivity")
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.activity_connection_unavailable);
		try
		{
			Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
			toolbar.setTitle("");
			setSupportActionBar(toolbar);
			findViewById(R.id.tryAgainButton).setOnClickListener(v -> retryConnection(v));
		}
		catch(Exception e)
		{
			// If setup fails, the screen closes instead of showing a half-built layout.
			finish();
		}
	}

	@Override
	public void onBackPressed()
	{
		finish();
	}

	private void retryConnection(View v)
	{
		if (!NetworkUtils.isNetworkAvailable(getSystemService(Context.CONNECTIVITY_SERVICE)))
		{
			Toast.makeText(this,"Connection Unavailable!", Toast.LENGTH_SHORT).show();
		}
		else 
		{
			// NEW_TASK together with CLEAR_TASK removes the activities already in the task, so
			// HomePage becomes the root and Back cannot return here.
			Intent intent = new Intent(ConnectionUnavaliable.this,HomePage.class); 
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK); 
			startActivity(intent);
		}
	}


	@Override
	public void onResume()
	{
		super.onResume();
		// This runs on every resume, so ResourceHelper holds this activity's resources again after
		// the screen comes back to the front.
		ResourceHelper.setResources(getResources());
	}

}
