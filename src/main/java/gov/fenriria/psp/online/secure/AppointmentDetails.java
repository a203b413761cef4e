/*
 * Shows one passport application and its appointment from a JSON string passed in the
 * "AppointmentDetails" intent extra, and lets the user request an SMS with the appointment
 * details. onCreate parses the JSON, fills the layout, and shows each optional row only when its
 * value is present. It also copies the values the SMS request needs into instance fields. The save
 * button runs requestSmsDetails, which checks the network and the SMS count and asks for
 * confirmation. sendAppointmentSms then starts SendSmsTask under a progress dialog, and
 * onPostExecute closes that dialog and shows the result. Any exception while building the screen
 * sends the user back to the login screen.
 */
package gov.fenriria.psp.online.secure;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import gov.fenriria.psp.R;
import gov.fenriria.psp.online.login.ExistingUserLogin;

import java.util.HashMap;

import unnamed.AlertHelper;
import unnamed.BaseActivity;
import unnamed.JsonParser;
import unnamed.NetworkUtils;
import unnamed.ProgressDialogManager;
import unnamed.ResponseMap;
import org.apache.commons.lang3.StringUtils;

public class AppointmentDetails extends BaseActivity {
	/**
	 * Only these instance fields outlive onCreate; SendSmsTask reads them later as form
	 * parameters, while the other parsed values stay local and are only displayed.
	 */
	public String appRefNo,serviceType,applicationType,appGivenName,appSurname,appointmentDate,slotFromTime;
	public String appointmentNo,amountPaid,batchNo,sequenceNo,mobileNo,reportingTime;
	/**
	 * smsCount is the number of SMS already sent for this appointment and caps further requests;
	 * pfcFK is only posted back to the server.
	 */
	public Long smsCount,pfcFK;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try{
			ViewGroup contentFrameLayout = (ViewGroup) findViewById(R.id.content_frame);
			// The layout is attached inside the content_frame container rather than set as the
			// content view, so that container must already exist when this line runs.
			getLayoutInflater().inflate(R.layout.activity_appt_details, contentFrameLayout,true);
			((TextView) findViewById(R.id.tv_name)).setText(R.string.application_details);
			Intent intent = getIntent();
			// A missing extra or unparseable JSON throws somewhere in the steps below and ends in
			// the catch block's login redirect.
			String apptDetailsStr = intent.getStringExtra("AppointmentDetails");
			JsonParser parser = new JsonParser();
			// ResponseMap.get returns Object, so each value below is cast; a value of another type
			// throws ClassCastException and takes the same redirect path.
			ResponseMap apptDetailsMap = (ResponseMap)parser.parse(apptDetailsStr);
			appRefNo = (String)apptDetailsMap.get("appRefNo");
			serviceType = (String)apptDetailsMap.get("serviceType");
			applicationType=(String)apptDetailsMap.get("applicationType");
			String submittedDate = (String)apptDetailsMap.get("submittedDate");
			appGivenName = (String)apptDetailsMap.get("appGivenName");
			appSurname = (String)apptDetailsMap.get("appSurname");
			String gender = (String)apptDetailsMap.get("gender");
			String birthDate = (String)apptDetailsMap.get("birthDate");
			String birthPlace= (String)apptDetailsMap.get("birthPlace");
			String maritalStatus = (String)apptDetailsMap.get("maritalStatus");
			String employmentType = (String)apptDetailsMap.get("employmentType");
			String pccCountry = (String)apptDetailsMap.get("pccApplicantcountry");
			String fatherName = (String)apptDetailsMap.get("fatherName");
			String motherName = (String)apptDetailsMap.get("motherName");
			String guardianName = (String)apptDetailsMap.get("guardianName");
			String spouseName = (String)apptDetailsMap.get("spouseName");
			String appAddress = (String)apptDetailsMap.get("appAddress");
			String prevPassportNo = (String)apptDetailsMap.get("prevPassportNo");
			String prevPassportIssueDate = (String)apptDetailsMap.get("prevPassportIssueDate");
			String prevPassportExpDate= (String)apptDetailsMap.get("prevPassportExpDate");
			String prevPassportIssuePlace= (String)apptDetailsMap.get("prevPassportIssuePlace");
			String prevPassportFileNo= (String)apptDetailsMap.get("prevPassportFileNo");
			String referenceNo  = (String)apptDetailsMap.get("referenceNo");
			String status = (String)apptDetailsMap.get("status");
			String totalFee  = (String)apptDetailsMap.get("totalFee");
			amountPaid  = (String)apptDetailsMap.get("amountPaid");
			String paymentDate  = (String)apptDetailsMap.get("paymentDate");
			String transactionId  = (String)apptDetailsMap.get("referenceNo");
			String campFlag = (String)apptDetailsMap.get("campFlag");
			String quasiFlag = (String)apptDetailsMap.get("quasiFlag");
			String pfcName = (String)apptDetailsMap.get("pfcName");
			String pfcAddress = (String)apptDetailsMap.get("pfcAddress");
			appointmentDate = (String)apptDetailsMap.get("appointmentDate");
			slotFromTime = (String)apptDetailsMap.get("slotFromTime");
			appointmentNo = (String)apptDetailsMap.get("appointmentNo");
			String slotType = (String)apptDetailsMap.get("slotType");
			reportingTime = (String)apptDetailsMap.get("reportingTime");
			batchNo = (String)apptDetailsMap.get("batchNo");
			sequenceNo = (String)apptDetailsMap.get("sequenceNo");
			mobileNo = (String)apptDetailsMap.get("mobileNo");
			// Both counters are cast to Long, not Integer, so the parser must deliver these
			// numbers as Long values for the cast to succeed.
			smsCount = (Long)apptDetailsMap.get("smsCount");
			pfcFK = (Long)apptDetailsMap.get("pfcFK");
			
			
			// Reference number, service type and the personal fields up to marital status are set
			// without a check, so their rows always show, even if the value is null.
			TextView viewer = (TextView) findViewById(R.id.arn);
			viewer.setText(appRefNo);
			viewer = (TextView) findViewById(R.id.serviceType);
			viewer.setText(serviceType);
			// Optional rows are only ever made visible here and never hidden, so when a value is
			// null or empty its row keeps whatever visibility the layout gives it.
			if(StringUtils.isNotEmpty(applicationType)) {
				viewer = (TextView) findViewById(R.id.applicationType);
				viewer.setText(applicationType);
				findViewById(R.id.applicationTypeRow).setVisibility(View.VISIBLE);
			}
	        viewer = (TextView) findViewById(R.id.submittedDate);
	        viewer.setText(submittedDate);
	
	        viewer = (TextView) findViewById(R.id.selectedName);
	        viewer.setText(appGivenName);
	
	        viewer = (TextView) findViewById(R.id.selectedSurname);
	        viewer.setText(appSurname);
	
	        viewer = (TextView) findViewById(R.id.gender);
	        viewer.setText(gender);
	
	        viewer = (TextView) findViewById(R.id.dob);
	        viewer.setText(birthDate);
	
	        viewer = (TextView) findViewById(R.id.pob);
	        viewer.setText(birthPlace);
	
	        viewer = (TextView) findViewById(R.id.maritalStatus);
	        viewer.setText(maritalStatus);

	        if(StringUtils.isNotEmpty(employmentType)){
	            viewer = (TextView) findViewById(R.id.empType);
	            viewer.setText(employmentType);
				findViewById(R.id.tableRowResultRow8).setVisibility(View.VISIBLE);
	        }

	        if(StringUtils.isNotEmpty(pccCountry)){
	            viewer = (TextView) findViewById(R.id.pccCountry);           
	            viewer.setText(pccCountry);
				findViewById(R.id.tableRowResultRow9).setVisibility(View.VISIBLE);
	        }
			  
			  if(StringUtils.isNotEmpty(fatherName)){
				  findViewById(R.id.tableRowResultRow10).setVisibility(View.VISIBLE);
		            viewer = (TextView) findViewById(R.id.fatherName);
		            viewer.setText(fatherName);
	          }
			  if(StringUtils.isNotEmpty(motherName)){
				  findViewById(R.id.tableRowResultRow11).setVisibility(View.VISIBLE);
			            viewer = (TextView) findViewById(R.id.motherName);
			            viewer.setText(motherName);
		          }
			  if(StringUtils.isNotEmpty(guardianName)){
				  findViewById(R.id.tableRowResultRow12).setVisibility(View.VISIBLE);
			            viewer = (TextView) findViewById(R.id.guardianName);
			            viewer.setText(guardianName);
		          }
			  if(StringUtils.isNotEmpty(spouseName)){
				  findViewById(R.id.tableRowResultRow13).setVisibility(View.VISIBLE);
			            viewer = (TextView) findViewById(R.id.spouseName);
			            viewer.setText(spouseName);
		          }
	            viewer = (TextView) findViewById(R.id.address);           
	            viewer.setText(appAddress);
				// A previous passport number turns on five passport rows together. For REISSUE the
				// heading and first label read as old passport details, for PCC as current
				// passport details, and any other service type keeps the layout's own text.
				if(StringUtils.isNotEmpty(prevPassportNo)){
					findViewById(R.id.tableRowResultRow14b).setVisibility(View.VISIBLE);
					findViewById(R.id.tableRowResultRow15).setVisibility(View.VISIBLE);
					findViewById(R.id.tableRowResultRow16).setVisibility(View.VISIBLE);
					findViewById(R.id.tableRowResultRow17).setVisibility(View.VISIBLE);
					findViewById(R.id.tableRowResultRow18).setVisibility(View.VISIBLE);
		            if("REISSUE".equalsIgnoreCase(serviceType)){
		                viewer = (TextView) findViewById(R.id.prevHeading);           
		                viewer.setText(R.string.pre_passport_details);
		                viewer = (TextView) findViewById(R.id.r15c1);           
		                viewer.setText(R.string.old_passport_no);
		            }else if("PCC".equalsIgnoreCase(serviceType)){
		            	viewer = (TextView) findViewById(R.id.prevHeading);           
		                viewer.setText(R.string.passport_details);
		                viewer = (TextView) findViewById(R.id.r15c1);           
		                viewer.setText(R.string.passport_no);
		            }
					viewer = (TextView) findViewById(R.id.prevPassportNo);           
		            viewer.setText(prevPassportNo);
			  
		            viewer = (TextView) findViewById(R.id.passportIssue);           
		            viewer.setText(prevPassportIssueDate);
		           
		            viewer = (TextView) findViewById(R.id.passportExpiry);           
		            viewer.setText(prevPassportExpDate);
		           
		            viewer = (TextView) findViewById(R.id.issuePlace);           
		            viewer.setText(prevPassportIssuePlace);
		           
		            // The file number row is nested in the passport block, so it can only appear
		            // when a previous passport number is present as well.
		            if(StringUtils.isNotEmpty(prevPassportFileNo)){
		            	findViewById(R.id.tableRowResultRow19).setVisibility(View.VISIBLE);
		            	viewer = (TextView) findViewById(R.id.prevFileNo);           
		            	viewer.setText(prevPassportFileNo);
		            }
		            
		        }
				// A reference number of "-" shows only the status row (row 21). Any other
				// non-empty value shows the four fee rows (22 to 25) with total, paid, date and
				// transaction id instead, never both sets.
				if(StringUtils.isNotEmpty(referenceNo)){
					findViewById(R.id.tableRowResultRow20).setVisibility(View.VISIBLE);	
					if (referenceNo.equals("-")) {
						findViewById(R.id.tableRowResultRow21).setVisibility(View.VISIBLE);	
						viewer = (TextView) findViewById(R.id.paymentStatus);           
						viewer.setText(status);
					}
					else{
						findViewById(R.id.tableRowResultRow22).setVisibility(View.VISIBLE);	
						findViewById(R.id.tableRowResultRow23).setVisibility(View.VISIBLE);	
						findViewById(R.id.tableRowResultRow24).setVisibility(View.VISIBLE);	
						findViewById(R.id.tableRowResultRow25).setVisibility(View.VISIBLE);	
						viewer = (TextView) findViewById(R.id.totalFee);           
			            viewer.setText(totalFee);
			           
			            viewer = (TextView) findViewById(R.id.paidFee);           
			            viewer.setText(amountPaid);
			            
			            viewer = (TextView) findViewById(R.id.date);           
			            viewer.setText(paymentDate);
			                           
			            viewer = (TextView) findViewById(R.id.transactionId);           
			            viewer.setText(transactionId);
						}
					
				}
				if(StringUtils.isNotEmpty(appointmentNo)){
					findViewById(R.id.tableRowResultRow26).setVisibility(View.VISIBLE);	
					findViewById(R.id.tableRowResultRow27).setVisibility(View.VISIBLE);	
		        	// campFlag is tested before quasiFlag, so a record with both set to "Y" is
		        	// labelled as a camp location.
		        	if ("Y".equals(campFlag)) {
		        		viewer = (TextView) findViewById(R.id.r27c1);           
			            viewer.setText(R.string.camp_location);
					  }
					 else if ("Y".equals(quasiFlag)) {
						    viewer = (TextView) findViewById(R.id.r27c1);           
				            viewer.setText(R.string.rpo_location);
					  }
					
					 else{
						 viewer = (TextView) findViewById(R.id.r27c1);           
				            viewer.setText(R.string.psk_location);
					  }
			    	viewer = (TextView) findViewById(R.id.location);           
					// The location joins centre name and address with ", ", e.g. "Centre A" and
					// "Main Road" give "Centre A, Main Road".
					viewer.setText(pfcName + ", " + pfcAddress);
					// Date and slot start time are shown only when a date is present, as one
					// string such as "date, time".
					if(StringUtils.isNotEmpty(appointmentDate)){
						findViewById(R.id.tableRowResultRow28).setVisibility(View.VISIBLE);	
					viewer = (TextView) findViewById(R.id.dateTime);           
		            viewer.setText(appointmentDate+ ", " + slotFromTime);
					}
					findViewById(R.id.tableRowResultRow29).setVisibility(View.VISIBLE);	
					viewer = (TextView) findViewById(R.id.apptId);           
		            viewer.setText(appointmentNo);
		            if(StringUtils.isNotEmpty(slotType)) {
						findViewById(R.id.tableRowResultRow30).setVisibility(View.VISIBLE);	
		            viewer = (TextView) findViewById(R.id.apptQuota);           
		            viewer.setText(slotType);
		            }
		            findViewById(R.id.tableRowResultRow31).setVisibility(View.VISIBLE);	
		            viewer = (TextView) findViewById(R.id.reportingTime);           
		            viewer.setText(reportingTime);
		        }
		        
				// The listener is attached even when the button is hidden below; the visibility
				// check is what keeps the SMS flow out of reach without an appointment.
				Button saveButton = (Button)findViewById(R.id.saveReceipt);
		        saveButton.setOnClickListener(new View.OnClickListener() {
		              public void onClick(View view) {      	  
		            	  requestSmsDetails(view);
		              }
		             
		        });
		        
		        if(StringUtils.isNotEmpty(appointmentNo)) {
		        	saveButton.setVisibility(View.VISIBLE);	
		        }
		        else {
		        	saveButton.setVisibility(View.GONE);
		        }
		}
		catch(Exception e){
			AlertHelper.showMessage("Session timed out. Please login again.",AppointmentDetails.this);
			Intent intent = new Intent(AppointmentDetails.this, ExistingUserLogin.class);
            intent.addCategory(Intent.CATEGORY_HOME);
            // These flags clear the task, so back cannot return to a half-built details screen.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            overridePendingTransition(R.anim.enter_right,R.anim.leave_right);

		}
	}
	/**
	 * Its parameters match DialogInterface.OnClickListener so the confirm button can call it, but
	 * neither is used. The progress dialog is registered with the task before execute, and
	 * onPostExecute is what dismisses it.
	 */
	private void sendAppointmentSms(DialogInterface go, int which){
		AsyncTask<String, String, String> updateTask;
        updateTask = new SendSmsTask();
        ProgressDialogManager.getInstance().show(AppointmentDetails.this, "Please wait....", updateTask);
        // The URL is the shared base URL plus a string resource, passed as urls[0] to
        // doInBackground.
        updateTask.execute(new String[]{AlertHelper.baseUrl + getString(R.string.mobileAppointmentSMSURL)});                         		
	}
	/**
	 * The dismiss helpers are static and only close the dialog passed in, so they need no activity
	 * state.
	 */
	public static void dismissOkDialog(DialogInterface go, int which) {
		go.dismiss();       
	}
	public static void dismissCancelDialog(DialogInterface go, int which) {
		go.dismiss();        
	}
	/**
	 * Being an inner class, the task reads the activity's fields directly on the background
	 * thread. These fields are set once in onCreate, and smsCount is only changed after the
	 * request completes.
	 */
	public class SendSmsTask extends AsyncTask<String, String, String> {
        
		@Override
		public String doInBackground(String... urls) {
			ResponseMap result = null;
			try {
				// Every value goes as a String form parameter, and the two Long counters are
				// turned into decimal text.
				HashMap<String, String> params = new HashMap<String, String>();
				 params.put("appRefNo", appRefNo);
				 params.put("serviceType", serviceType);
				 params.put("applicationType", applicationType);
				 params.put("appGivenName", appGivenName);
				 params.put("appSurname", appSurname);
				 params.put("appointmentDate", appointmentDate);
				 params.put("slotFromTime", slotFromTime);
				 params.put("batchNo", batchNo);
				 params.put("sequenceNo", sequenceNo);
				 params.put("amountPaid", amountPaid);
				 params.put("appointmentNo", appointmentNo);
				 params.put("mobileNo", mobileNo);
				 // A null smsCount or pfcFK throws here. The exception is swallowed, so no request
				 // is sent and the generic error is shown.
				 params.put("smsCount", smsCount.toString());
				 params.put("pfcFK", pfcFK.toString());
				 params.put("reportingTime", reportingTime);
				 
				 // The returned map is serialised back to JSON, so onPostExecute handles every
				 // outcome as a single string.
				 result = NetworkUtils.postFormForResult(urls[0], params);
				
			} catch (Exception e) {
			}
            // a failed request yields null, which onPostExecute reports as the generic error
            return result != null ? result.toJsonString() : null;

		}

		@Override
		public void onPostExecute(String json) {	
			// The progress dialog is closed before any branch, so it closes on success, error and
			// null alike.
			ProgressDialogManager.getInstance().dismiss();
			if (json != null) {
				ResponseMap jsonMap;
				try {
					
					jsonMap = (ResponseMap) new JsonParser().parse(json);
					String errorString = (String)jsonMap.get("errorString");
					// A non-empty errorString takes precedence over any message. "invalidAccess",
					// compared without case, ends the session through logout(), and any other text
					// appears in an error dialog whose only button just closes it.
					if(StringUtils.isNotEmpty(errorString)){
                   	 if(errorString.equalsIgnoreCase("invalidAccess")) {
                   		 logout();
                   	 } else {
						   AlertDialog.Builder alertBox = new AlertDialog.Builder(
								   AppointmentDetails.this);
						   alertBox.setMessage(errorString).setTitle("Error")
								   .setIcon(R.drawable.error)
								   .setPositiveButton("Cancel",
										   new DialogInterface.OnClickListener() {
											   public void onClick(
													   DialogInterface go, int which) {
												   dismissDialog(go, which);
											   }
										   });
						   AlertDialog errorDialog = alertBox.create();
						   errorDialog.show();

                   	 }
					}else {
						// The server's message is wrapped in bold HTML. LinkMovementMethod makes
						// any links inside it tappable.
						String successMessage = (String)jsonMap.get("messageString");
						findViewById(R.id.tableRowResultRow0).setVisibility(View.VISIBLE);
						TextView alertSymbol=(TextView) findViewById(R.id.successMsg);
						alertSymbol.setText(Html.fromHtml("<b>" + successMessage + "</b>"));
			            alertSymbol.setClickable(true);
			            alertSymbol.setMovementMethod(LinkMovementMethod.getInstance());
						ScrollView sv = (ScrollView) findViewById(R.id.ScrollView1);
						// Scrolls to the top so the message row at the head of the form is in
						// view.
						sv.fullScroll(View.FOCUS_UP);
						// Counts the send locally so the next tap is checked against it. E.g. from
						// 2 it becomes 3, and the next tap shows the limit dialog instead of
						// sending.
						smsCount++;
					}  
				} catch (Exception e1) {
					AlertHelper.showMessage("An Error has Occured!! Please try again.",AppointmentDetails.this);
				}
				
			} else {
				AlertHelper.showMessage("An Error has Occured!! Please try again.",AppointmentDetails.this);
			}
		}
		private void dismissDialog(DialogInterface go, int which) {
			go.dismiss();
	        
	}	
	}
	private void requestSmsDetails(View view){
		// The connectivity service is passed as a plain Object, and the network check decides
		// between the SMS dialogs and the offline message.
		final Object connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE);
    	if(NetworkUtils.isNetworkAvailable(connectivityManager)){	
    		// at most 3 SMS may be sent per appointment
    		if(smsCount==3 || smsCount > 3){
    			// At or over the cap, the dialog has only an OK button that closes it, and the
    			// method returns without sending anything.
    			AlertDialog.Builder alertBox = new AlertDialog.Builder(AppointmentDetails.this);
			        alertBox.setMessage("You can not send more appointment details SMS for this appointment. You have already used 3 chances.").
				    setNegativeButton("OK", new DialogInterface.OnClickListener() {
			        public void onClick (DialogInterface go, int which) {
			        	dismissOkDialog(go,which);		           	
			    	}});
			    	AlertDialog errorDialog = alertBox.create();
			    	errorDialog.show();
			    	
			    	return;
    		}
    		AlertDialog.Builder alertBox = new AlertDialog.Builder(AppointmentDetails.this);
	        // Remaining count is 3 minus smsCount. E.g. with smsCount 1 the text reads "You are
	        // left with 2 Appointment Details SMS".
	        alertBox.setMessage("You are left with "+(3-smsCount)+" Appointment Details SMS. You can send maximum 3 SMS per active Appointment.").
		    setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	        public void onClick (DialogInterface go, int which) {
	        	dismissCancelDialog(go,which);		           	
	    	}}).setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick (DialogInterface go, int which) {
					sendAppointmentSms(go,which);
				}
			});
	    	AlertDialog errorDialog = alertBox.create();
	    	errorDialog.show();
    	}
    	else {
    		
    		AlertHelper.showMessage("CONNECTION UNAVAILABLE !",AppointmentDetails.this);
        }
	}
	/**
	 * Back always starts UserWorklist and finishes this screen, so it does not stay on the back
	 * stack beneath it.
	 */
	@Override
	 public void onBackPressed() 
	    {
	        Intent intent = new Intent(AppointmentDetails.this, UserWorklist.class);     
	        startActivity(intent);
	        finish();
	    }
    
}
