/*
 * Shows a preview of an appointment from the map held in AlertHelper.sharedData and lets the user
 * pick another date in a date picker. The picker is bounded by the map's "minDate"/"maxDate" and
 * limited by its "dates" and "unavailDates" lists. A chosen date goes back into the same map under
 * "calApptDate". The book buttons put that map back into AlertHelper.sharedData and open
 * BookedApptDetails or PrePaymentActivity. onCreate must run before the calendar click, because it
 * fills the fields the picker setup reads. The "isPaymentRequired" extra decides which of the two
 * buttons is visible.
 */
package gov.fenriria.psp.online.secure;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import gov.fenriria.psp.R;
import gov.fenriria.psp.online.login.ExistingUserLogin;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import unnamed.AlertHelper;
import unnamed.BaseActivity;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import unnamed.JsonArray;
import unnamed.ResponseMap;
import org.apache.commons.lang3.StringUtils;

public class PreviewApptDetails extends BaseActivity implements DatePickerDialog.OnDateSetListener {
	/**
	 * Taken from AlertHelper.sharedData in onCreate, written by onDateSet, and published again by
	 * both book handlers.
	 */
	public ResponseMap apptData=null;
	public DatePickerDialog datePicker;
	public ImageView calender;
	public String minDate;
	public String maxDate;
	public JsonArray availableDates;
	public JsonArray unavailableDates;
	public EditText dateText;
	/**
	 * isoDateFormat parses only the minDate/maxDate bounds; displayDateFormat parses the date-list
	 * entries and also formats the picked date.
	 */
	public final SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
	public final SimpleDateFormat displayDateFormat = new SimpleDateFormat("dd/MM/yyyy",Locale.ENGLISH);

	/**
	 * The picker is built once and reused, and each open resets it to today before the bounds and
	 * day lists are applied again.
	 */
	private void onCalendarClick(final View view) {
		final Calendar c = Calendar.getInstance();

		if(datePicker==null){

			datePicker = DatePickerDialog.newInstance(this,
					c.get(Calendar.YEAR), c.get(Calendar.MONTH),
					c.get(Calendar.DAY_OF_MONTH));
			 }

		else{

			datePicker.initialize(this, c.get(Calendar.YEAR),
					c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));

		}

		// Every constraint sits in one try block, so a null or malformed value stops the
		// constraints after it. The picker is still shown with whatever was set before the
		// failure.
		try {


			Date minDate1 = isoDateFormat.parse(minDate);
			datePicker.setMinDate(toCalendar(minDate1));

			Date maxDate1 = isoDateFormat.parse(maxDate);
			datePicker.setMaxDate(toCalendar(maxDate1));

			Calendar[] availableDateArr = null;
			if(availableDates!=null){
			// One Calendar per list entry; each entry is cast to String and must match dd/MM/yyyy.
			availableDateArr = new Calendar[availableDates.size()];
			for (int i = 0; i < availableDates.size(); i++) {
				Date date = displayDateFormat.parse((String) availableDates.get(i));
				availableDateArr[i] = toCalendar(date);
			}
			datePicker.setSelectableDays(availableDateArr);
			}

			Calendar[] unavailableDateArr = null;
			if(unavailableDates!=null){
			unavailableDateArr = new Calendar[unavailableDates.size()];
			for (int i = 0; i < unavailableDates.size(); i++) {
				Date date = displayDateFormat.parse((String) unavailableDates.get(i));
				unavailableDateArr[i] = toCalendar(date);
			}
			// Unavailable days are both highlighted and disabled, so they stay visible on the
			// calendar but cannot be chosen.
			datePicker.setHighlightedDays(unavailableDateArr);
			datePicker.setDisabledDays(unavailableDateArr);
			}

		}catch(Exception e){

		}
		// Outside the try, so the dialog opens even when parsing failed.
		datePicker.show(getSupportFragmentManager(), "Datepickerdialog");
	}

	private void onBookClick(final View view) {

		final Intent bookedConfirmIntent = new Intent(PreviewApptDetails.this, BookedApptDetails.class);
		// The next screen reads the appointment data from this shared slot rather than from intent
		// extras.
		AlertHelper.sharedData=apptData;
		startActivity(new Intent(bookedConfirmIntent));

	}
	private void onPayAndBookClick(final View view) {

		final Intent nextIntent = new Intent(PreviewApptDetails.this, PrePaymentActivity.class);
		AlertHelper.sharedData=apptData;
		// Carries the "MODE" value "I" to PrePaymentActivity; the booked-details route sends no
		// extras.
		nextIntent.putExtra("MODE","I");
		startActivity(nextIntent);

	}
	@Override
	public void onDateSet(final DatePickerDialog view, final int year,
						  final int monthOfYear, final int dayOfMonth) {

		// Day and month are zero-padded to match dd/MM/yyyy, e.g. dayOfMonth 5 and monthOfYear 2
		// give "05" and "03".
		String day = String.valueOf(dayOfMonth);
		if(day.length()==1)
			day = "0"+day;
		// monthOfYear is zero-based, as in Calendar, hence the +1.
		String month = String.valueOf(monthOfYear + 1);
		if(month.length()==1)
			month = "0"+month;

		String date = day+"/"+month+"/"+year;

		try {
			// Parsing and then formatting again normalises the text before it is shown and stored.
			// A parse failure leaves both the field and the map unchanged.
			Date date1 = displayDateFormat.parse(date);
			dateText.setText(displayDateFormat.format(date1));
			apptData.put("calApptDate",dateText.getText().toString());

		}catch (Exception e) {
			e.getMessage();
		}

	}


	/**
	 * Returns a default-zone Calendar set to the given instant, as the picker's setters require.
	 */
	public final Calendar toCalendar(Date date){
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		return cal;
	}
	@SuppressLint("SourceLockedOrientationActivity")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// Any failure here that the inner try does not catch is reported as a session timeout, and
		// the user is sent to login with the task cleared.
		try {
			final LayoutInflater inflater = getLayoutInflater();
			final ViewGroup contentFrame = (ViewGroup) findViewById(R.id.content_frame);
			inflater.inflate(R.layout.activity_preview_appt_details, contentFrame, true);

			final TextView fragmentTitle = (TextView) findViewById(R.id.tv_name);
			fragmentTitle.setText(R.string.book_appointment);

			final String IS_PAYMENT_REQUIRED = getIntent().getStringExtra("isPaymentRequired");
			dateText=(EditText) findViewById(R.id.dateText);
			calender=(ImageView) findViewById(R.id.calender);

			try{
				// A null shared map makes the first get throw, which shows the error message and
				// opens ApplicantHomeActivity.
				apptData = AlertHelper.sharedData;

				TextView arn = (TextView) findViewById(R.id.selectedArn);
				arn.setText((String) apptData.get("ARN"));

				TextView name = (TextView) findViewById(R.id.selectedName);
				name.setText((String) apptData.get("GIVEN_NAME"));

				TextView surname = (TextView) findViewById(R.id.selectedSurname);
				surname.setText((String) apptData.get("SURNAME"));

				TextView dob = (TextView) findViewById(R.id.selectedDob);
				String dobstr = (String) apptData.get("DOB");
				dob.setText(dobstr);

				TextView quotastr = (TextView) findViewById(R.id.selectedQuota);

				String appt_Quota = (String) apptData.get("APPT_QUOTA");
				quotastr.setText(appt_Quota);

				TextView psk = (TextView) findViewById(R.id.selectedPskLocation);
				psk.setText((String) apptData.get("SELECTED_PSK"));

				TextView note11Text = (TextView) findViewById(R.id.note11);
				note11Text.setText( Html.fromHtml("<b><font color=\"red\"># </font> "+ getString(R.string.note11)+"</b>"));

				final String calendarDisplayFlag = (String)apptData.get("calendarDisplayFlag");
				minDate=(String)apptData.get("minDate");
				maxDate=(String)apptData.get("maxDate");
				availableDates=(JsonArray)apptData.get("dates");
				unavailableDates=(JsonArray)apptData.get("unavailDates");

				String htmlString = "<b>EARLIEST APPOINTMENT AVAILABLE FOR <font color=\"red\">"+apptData.get("apptDate")+"</font>. To proceed click Book Appointment";

				// Only an exact "Y" reveals the date-choice row and extends the message. The
				// cancel flag below is compared case-insensitively.
				if(StringUtils.isNotEmpty(calendarDisplayFlag) && "Y".equals(calendarDisplayFlag)){
					htmlString = htmlString+" or Select another Appointment Date";
					final View row8 = findViewById(R.id.tableRowResultRow8);
					row8.setVisibility(View.VISIBLE);
				}
				htmlString = htmlString+".</b>";
				final TextView note = (TextView) findViewById(R.id.r7c1);
				note.setText(Html.fromHtml(htmlString));
				// The listener is attached whatever the flag is.
				calender.setOnClickListener(view -> onCalendarClick(view));

				String cancelAppointment=(String)apptData.get("cancelApptMsgFlag");

				if("Y".equalsIgnoreCase(cancelAppointment)){
					final View row9 = findViewById(R.id.tableRowResultRow9);
					row9.setVisibility(View.VISIBLE);
				}
			}catch (Exception e) {
				e.getMessage();
				AlertHelper.showMessage("An Error has Occured!! Please try again.", PreviewApptDetails.this);
				Intent welcomeIntent = new Intent(PreviewApptDetails.this,ApplicantHomeActivity.class);
				startActivity(welcomeIntent);

			}

			// Only the exact string "true" shows pay-and-book; any other value, including a
			// missing extra, shows plain book.
			if("true".equals(IS_PAYMENT_REQUIRED)){
				final View payAndBookAppt = findViewById(R.id.payAndBookAppt);
				payAndBookAppt.setVisibility(View.VISIBLE);
			} else{
				final View bookAppt = findViewById(R.id.bookAppt);
				bookAppt.setVisibility(View.VISIBLE);
			}
			// Both buttons get listeners, but only the one made visible above can be tapped.
			Button payAndBookApptBtn = (Button) findViewById(R.id.payAndBookAppt);
			payAndBookApptBtn.setOnClickListener(view -> onPayAndBookClick(view));
			Button bookApptBtn = (Button) findViewById(R.id.bookAppt);
			bookApptBtn.setOnClickListener(view -> onBookClick(view));
		} catch (Exception e) {
			AlertHelper.showMessage("Session timed out. Please login again.", PreviewApptDetails.this);
			final Intent mainIntent = new Intent(PreviewApptDetails.this, ExistingUserLogin.class);
			mainIntent.addCategory(Intent.CATEGORY_HOME);
			mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			PreviewApptDetails.this.startActivity(mainIntent);
			overridePendingTransition(R.anim.enter_right, R.anim.leave_right);
		}
	}
}
