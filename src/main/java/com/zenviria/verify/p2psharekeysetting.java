/*
 * Collects a start and end date-time for sharing a lock key and hands them on to p2ppushkey.
 * onCreate fills both text views with the current time and one minute later in "yyyy/MM/dd HH:mm"
 * form and reads LockID and ID from the launching intent. Each pick button opens a
 * CustomDateTimePicker whose onSet writes the chosen time back in that same layout. OK reduces
 * both texts to digits with DTFormat and forwards them with LockID and ID, while cancel returns to
 * mainmenu.
 */
package com.zenviria.verify;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class p2psharekeysetting extends Activity implements View.OnClickListener {
	String LockID, ID;
	TextView TVSDT, TVEDT;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.p2psharekeysetting);

		TVSDT = (TextView) findViewById(R.id.TVSDT);
		TVEDT = (TextView) findViewById(R.id.TVEDT);
		// date time
		Calendar calendar = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");

		TVSDT.setText(sdf.format(calendar.getTime()));
		// Calendar carries the extra minute over into the hour and day, so a start of 2013/04/01
		// 23:59 gives an end of 2013/04/02 00:00.
		calendar.add(Calendar.MINUTE, 1);
		TVEDT.setText(sdf.format(calendar.getTime()));

		findViewById(R.id.BTNok).setOnClickListener(this);
		findViewById(R.id.BTNcancel).setOnClickListener(this);
		findViewById(R.id.btnSDT).setOnClickListener(this);
		findViewById(R.id.btnEDT).setOnClickListener(this);

		// The launching intent must carry extras, because the bundle is used without a null check.
		Bundle bundle = getIntent().getExtras();
		LockID = bundle.getString("LockID");
		ID = bundle.getString("ID");

	}

	// Strips every non-digit character, e.g. "2013/04/01 23:59" -> "201304012359"
	public String DTFormat(String DT) {
		Pattern pattern = Pattern.compile("[^0-9]");
		Matcher matcher = pattern.matcher(DT);
		String dateString = matcher.replaceAll("").trim();

		return dateString;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.BTNok:
			Bundle bundle = new Bundle();
			bundle.putString("LockID", LockID);
			bundle.putString("ID", ID);
			// Both times go out as twelve-digit strings, and p2ppushkey appends them as the last
			// two comma-separated fields of its push data.
			bundle.putString("SDT", DTFormat(TVSDT.getText().toString()));
			bundle.putString("EDT", DTFormat(TVEDT.getText().toString()));
			Intent intent = new Intent(this, p2ppushkey.class);
			intent.putExtras(bundle);
			this.startActivity(intent);
			break;

		case R.id.BTNcancel:
			 // Reuses the intent variable declared in the BTNok case, which is in scope across the
			 // whole switch. CLEAR_TOP closes the activities stacked above an existing mainmenu.
			 intent = new Intent(this, mainmenu.class);
			 intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				this.startActivity(intent);
				this.finish();
			
			break;

		case R.id.btnSDT: // SDT
			CustomDateTimePicker custom = new CustomDateTimePicker(this,

			new CustomDateTimePicker.ICustomDateTimeListener() {
				@Override
				public void onSet(Dialog dialog, Calendar calendarSelected,
						Date dateSelected, int year, String monthFullName,
						String monthShortName, int monthNumber, int day,
						String weekDayFullName, String weekDayShortName,
						int hour24, int hour12, int min, int sec,
						String AM_PM) {
					// monthNumber is shifted up by one before padding. For example, year 2013,
					// monthNumber 3, day 1, hour24 9 and min 5 give "2013/04/01 09:05". This
					// matches the initial format, so DTFormat yields the same digit layout either
					// way.
					TVSDT.setText(year
							+ "/"
							+ String.format("%02d", monthNumber + 1)
							+ "/"
							+ String.format("%02d", day)
							+ " "
							+ String.format("%02d", hour24)
							+ ":"
							+ String.format("%02d", min));
				}

				// Cancelling the picker leaves the displayed start time unchanged.
				@Override
				public void onCancel() {

				}
			});
			/**
			 * Pass Directly current date and time to show on CustomDateTimePicker
			 */
			custom.set24HourFormat(true);
			// The picker always opens at the current time, not at the value already shown.
			custom.setDate(Calendar.getInstance());
			custom.showDialog();
			break;
		case R.id.btnEDT: // EDT
			custom = new CustomDateTimePicker(this,

			new CustomDateTimePicker.ICustomDateTimeListener() {
				@Override
				public void onSet(Dialog dialog, Calendar calendarSelected,
						Date dateSelected, int year, String monthFullName,
						String monthShortName, int monthNumber, int day,
						String weekDayFullName, String weekDayShortName,
						int hour24, int hour12, int min, int sec,
						String AM_PM) {
					TVEDT.setText(year
							+ "/"
							+ String.format("%02d", monthNumber + 1)
							+ "/"
							+ String.format("%02d", day)
							+ " "
							+ String.format("%02d", hour24)
							+ ":"
							+ String.format("%02d", min));
				}

				@Override
				public void onCancel() {

				}
			});
			/**
			 * Pass Directly current date and time to show on CustomDateTimePicker
			 */
			custom.set24HourFormat(true);
			custom.setDate(Calendar.getInstance());
			custom.showDialog();
			break;
		default:
			break;
		}

	}
}
