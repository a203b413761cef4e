/*
 * Fetches and shows the payment status of one application, identified by the ARN in
 * AlertHelper.sharedData. onCreate posts that ARN with ReverificationTask under selection 1 to the
 * reverify URL, and the reply goes to showPaymentStatus. That method shows a failure dialog, fills
 * the status table, or, when the reply is neither, runs the same task under selection 2 against
 * the track-payment URL. A successful selection 2 reply opens TrackPaymentStatus with the reply as
 * text, and any other reply shows an error and opens the applicant home screen.
 */
package gov.fenriria.psp.online.secure;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import gov.fenriria.psp.R;
import gov.fenriria.psp.online.login.ExistingUserLogin;

import java.util.HashMap;

import unnamed.AlertHelper;
import unnamed.BaseActivity;
import unnamed.NetworkUtils;
import unnamed.ProgressDialogManager;
import unnamed.ResponseMap;
import org.apache.commons.lang3.StringUtils;

/**
 * Screen for verifing Reverification status
 */
public class PaymentStatusReverification extends BaseActivity
{
	/**
	 * Form fields sent with both requests; onCreate puts the ARN under appRefNo, and nothing
	 * changes it afterwards.
	 */
	public HashMap<String, String> requestParams	= new HashMap<>();
	/**
	 * The shared map taken in onCreate; showPaymentStatus reads the ARN and the applicant's names
	 * from it, while every other shown value comes from the server reply.
	 */
	public ResponseMap					paymentData		= null;

	/**
	 * OK handler of the failure dialog, which dismisses it and opens the worklist.
	 */
	private void dismissAndOpenWorklist(DialogInterface dialog, int which)
	{
		dialog.dismiss();
		startActivity(new Intent(PaymentStatusReverification.this, UserWorklist.class));
	}

	/**
	 * Displays fresh Payment Status
	 */
	public void showPaymentStatus(ResponseMap freshStatus)
	{
		String resultString = (String)freshStatus.get("resultString");
		String failureErrorString = (String)freshStatus.get("paymentFailureErrorString");

		// The failure message is checked before resultString, so a reply carrying both still shows
		// the error dialog.
		if (StringUtils.isNotEmpty(failureErrorString))
		{
			final AlertDialog.Builder builder = new AlertDialog.Builder(PaymentStatusReverification.this);
			builder.setMessage(failureErrorString).setTitle("Error").setIcon(R.drawable.error).setPositiveButton("OK", (dialog, which) -> dismissAndOpenWorklist(dialog, which));
			builder.show();
		}
		else if (resultString != null && "success".equalsIgnoreCase(resultString))
		{
			TextView tv = (TextView)findViewById(R.id.selectedARNPaymentStatus);
			tv.setText((String)paymentData.get("ARN"));
			String givenName = (String)paymentData.get("GIVEN_NAME");
			String lastName = (String)paymentData.get("SURNAME");
			// The name row is set only when a given name exists; a surname alone is not shown, and
			// when both exist they are joined by one space.
			if (StringUtils.isNotEmpty(givenName))
			{
				if (StringUtils.isNotEmpty(lastName))
				{
					TextView applicantName = (TextView)findViewById(R.id.selectedNamePaymentStatus);
					applicantName.setText(givenName + " " + lastName);
				}
				else
				{
					TextView applicantName = (TextView)findViewById(R.id.selectedNamePaymentStatus);
					applicantName.setText(givenName);
				}
			}
			String serviceType = (String)freshStatus.get("serviceType");
			TextView appType = (TextView)findViewById(R.id.selectedServiceTypePaymentStatus);
			appType.setText(serviceType);

			// For PCC services the application type row is hidden instead of filled, and any other
			// service type, compared ignoring case, shows schemeType.
			if (!serviceType.equalsIgnoreCase("PCC"))
			{
				TextView appName = (TextView)findViewById(R.id.selectedAppTypePaymentStatus);
				appName.setText((String)freshStatus.get("schemeType"));
			}
			else
			{
				findViewById(R.id.tableRowResultRow5).setVisibility(View.GONE);
			}

			String TrddocID = (String)freshStatus.get("sbiRefNo");

			// An empty or missing bank reference hides its row instead of showing an empty value.
			if (StringUtils.isNotEmpty(TrddocID))
			{
				TextView receiptNo = (TextView)findViewById(R.id.transactionIdPaymentStatus);
				receiptNo.setText(TrddocID);

			}
			else
			{
				findViewById(R.id.tableRowResultRow10).setVisibility(View.GONE);
			}

			TextView feePaid = (TextView)findViewById(R.id.feePaidPaymentStatus);
			// fee is read through toString, so the reply may carry it as a number or as a string.
			feePaid.setText(freshStatus.get("fee").toString());
			String status = (String)freshStatus.get("status");
			if (StringUtils.isNotEmpty(status))
			{
				TextView statusPayment = (TextView)findViewById(R.id.paymentStatusMobile);
				statusPayment.setText(status);
				// Pending, Success and Failed, in any case, get the pending colour resource, green
				// and red; any other status keeps the default text colour.
				if (status.equalsIgnoreCase("Pending"))
				{
					TextView payTV = (TextView)findViewById(R.id.paymentStatusMobile);
					payTV.setTextColor(getResources().getColor(R.color.pending));
				}
				else if (status.equalsIgnoreCase("Success"))
				{
					TextView payTV = (TextView)findViewById(R.id.paymentStatusMobile);
					payTV.setTextColor(Color.GREEN);
				}
				else if (status.equalsIgnoreCase("Failed"))
				{
					TextView payTV = (TextView)findViewById(R.id.paymentStatusMobile);
					payTV.setTextColor(Color.RED);
				}
			}
			else
			{
				findViewById(R.id.tableRowResultRow6).setVisibility(View.GONE);
			}

			String bookletType = (String)freshStatus.get("bookletType");
			if (StringUtils.isNotEmpty(bookletType))
			{
				TextView receiptNo = (TextView)findViewById(R.id.bookletTypeData);
				receiptNo.setText(bookletType);

			}
			else
			{
				findViewById(R.id.tableRowResultBookletType).setVisibility(View.GONE);
			}

		}
		else
		{
			// A reply with no failure message and no success result falls back to the
			// track-payment request under selection 2.
			ReverificationTask fapTask = new ReverificationTask();
			ProgressDialogManager.getInstance().show(PaymentStatusReverification.this, "Please wait....", fapTask);
			fapTask.execute("2", AlertHelper.baseUrl + getString(R.string.mobileTrackPaymentActionURL));

		}
	}

	@Override
	public void onBackPressed()
	{
		// Back always opens the worklist, and the default Back action is not called, so this
		// screen is not finished here.
		startActivity(new Intent(PaymentStatusReverification.this, UserWorklist.class));
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		try
		{
			ViewGroup contentFrame = (ViewGroup)findViewById(R.id.content_frame);
			LayoutInflater inflater = getLayoutInflater();
			inflater.inflate(R.layout.activity_payment_status_reverification, contentFrame, true);
			TextView tvName = (TextView)findViewById(R.id.tv_name);
			tvName.setText(R.string.payment_status);
			try
			{
				paymentData = AlertHelper.sharedData;
				// Reads the ARN from the shared map; a null map throws here, and the inner catch
				// shows the generic error and opens the home screen.
				requestParams.put("appRefNo", (String)paymentData.get("ARN"));
				// Without a connection only a message shows and no request starts.
				if (!NetworkUtils.isNetworkAvailable(getSystemService(Context.CONNECTIVITY_SERVICE)))
				{
					AlertHelper.showMessage("CONNECTION UNAVAILABLE !", PaymentStatusReverification.this);
				}
				else
				{
					ReverificationTask fapTask = new ReverificationTask();
					ProgressDialogManager.getInstance().show(PaymentStatusReverification.this, "Please wait....", fapTask);
					// Selection 1 tells onPostExecute to pass the reply to showPaymentStatus.
					fapTask.execute("1", AlertHelper.baseUrl + getString(R.string.mobileReverifyPaymentActionURL));

				}
			}
			catch (Exception e)
			{
				AlertHelper.showMessage("An Error has Occured!! Please try again.", PaymentStatusReverification.this);
				Intent i = new Intent(PaymentStatusReverification.this, ApplicantHomeActivity.class);
				startActivity(i);
			}
		}
		catch (Exception e)
		{
			// Failures outside the inner try, such as while inflating the layout, are reported as
			// an expired session and start login in a fresh cleared task.
			AlertHelper.showMessage("Session timed out. Please login again.", PaymentStatusReverification.this);
			Intent i = new Intent(PaymentStatusReverification.this, ExistingUserLogin.class);
			i.addCategory(Intent.CATEGORY_HOME);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(i);
			overridePendingTransition(R.anim.enter_right, R.anim.leave_right);
		}
	}

	public class ReverificationTask extends AsyncTask<String, String, HashMap<String, Object>>
	{
		@Override
		public HashMap<String, Object> doInBackground(String... uri)
		{
			// uri[0] carries the selection number and uri[1] the action URL.
			Integer flag = Integer.valueOf(uri[0]);

			String action = uri[1];

			ResponseMap response = null;
			HashMap<String, Object> result = new HashMap<>();
			try
			{
				// A failed request is swallowed, leaving response null, and the result map is
				// still returned with that null source.
				response = NetworkUtils.postFormForResult(action, requestParams);
			}
			catch (Exception e)
			{

			}
			result.put("selection", flag);
			result.put("source", response);
			return result;
		}

		@Override
		public void onPostExecute(HashMap<String, Object> result)
		{
			ProgressDialogManager.getInstance().dismiss();
			if (result == null)
			{

			}
			else
			{
				try
				{
					Integer flag = (Integer)result.get("selection");
					ResponseMap response = (ResponseMap)result.get("source");
					// Unboxes the selection; values other than 1 and 2 match no case, and nothing
					// further happens.
					switch (flag)
					{
						case 1:

							// A null response from a failed request makes showPaymentStatus throw,
							// and the catch below shows the generic error and opens the home
							// screen.
							showPaymentStatus(response);
							break;
						case 2:

							String resultString = (String)response.get("resultString");
							String errorString = (String)response.get("errorString");
							if (resultString != null && resultString.equalsIgnoreCase("success"))
							{
								Intent intent = new Intent(PaymentStatusReverification.this, TrackPaymentStatus.class);
								// The reply travels under RESULT_DATA in its toString form.
								intent.putExtra("RESULT_DATA", response.toString());
								startActivity(intent);
							}
							else
							{
								// An empty errorString is replaced by the generic message, so the
								// user always sees some text.
								if (StringUtils.isEmpty(errorString))
								{
									errorString = "An Error has Occured!! Please try again.";
								}
								AlertHelper.showMessage(errorString, PaymentStatusReverification.this);
								Intent i = new Intent(PaymentStatusReverification.this, ApplicantHomeActivity.class);
								startActivity(i);
							}
							break;
					}
				}
				catch (Exception e)
				{
					String str = e.getMessage();
					AlertHelper.showMessage("An Error has Occured!! Please try again.", PaymentStatusReverification.this);
					Intent i = new Intent(PaymentStatusReverification.this, ApplicantHomeActivity.class);
					startActivity(i);
				}
			}
		}

	}
}
