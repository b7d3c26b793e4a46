/*
 * Shows a dialog with a DatePicker stacked above a TimePicker and reports the chosen moment to an
 * ICustomDateTimeListener. Both pickers are built once in the constructor, so set24HourFormat and
 * setDate may be called before showDialog and their settings appear in the dialog. On OK, the date
 * and time are read back into a GregorianCalendar and passed on as numbers and as names formatted
 * in the default locale. Cancel only calls onCancel.
 */
package com.zenviria.verify;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * A dialog with the framework's date and time pickers that hands the chosen moment to its listener.
 */
public class CustomDateTimePicker {
	/**
	 * Receives the picked moment both as a Calendar and Date and as ready-made parts; as
	 * showDialog fills them, sec is always 0 and hour12 runs from 1 to 12.
	 */
	public interface ICustomDateTimeListener {
		// monthNumber counts from 0
		void onSet(Dialog dialog, Calendar calendarSelected, java.util.Date dateSelected, int year,
				String monthFullName, String monthShortName, int monthNumber, int day,
				String weekDayFullName, String weekDayShortName, int hour24, int hour12, int min,
				int sec, String AM_PM);

		/**
		 * Called only from the Cancel button; closing the dialog any other way calls neither
		 * method.
		 */
		void onCancel();
	}

	private final Activity activity;
	private final ICustomDateTimeListener listener;
	private final DatePicker datePicker;
	private final TimePicker timePicker;

	/**
	 * The pickers show the framework's starting date and time until setDate is called.
	 */
	public CustomDateTimePicker(Activity activity, ICustomDateTimeListener listener) {
		this.activity = activity;
		this.listener = listener;
		datePicker = new DatePicker(activity);
		timePicker = new TimePicker(activity);
	}

	public void set24HourFormat(boolean is24HourView) {
		timePicker.setIs24HourView(is24HourView);
	}

	/**
	 * Only year, month, day, hour and minute are copied, and seconds are dropped; the 0-based
	 * Calendar.MONTH is what updateDate expects.
	 */
	public void setDate(Calendar calendar) {
		datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
		timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
		timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
	}

	public void showDialog() {
		LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(datePicker);
		layout.addView(timePicker);
		new AlertDialog.Builder(activity).setView(layout)
				.setPositiveButton(R.string.BTNok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The seconds field is left at 0, and the picker's month is 0-based like
						// Calendar's.
						Calendar c = new GregorianCalendar(datePicker.getYear(), datePicker.getMonth(),
								datePicker.getDayOfMonth(), timePicker.getCurrentHour(), timePicker.getCurrentMinute());
						// Calendar.HOUR runs 0 to 11, so midnight and noon both give 0 and are
						// shown as 12; for example, 00:30 gives hour24 0 and hour12 12.
						int hour12 = c.get(Calendar.HOUR) == 0 ? 12 : c.get(Calendar.HOUR);
						// The cast holds because the builder's dialog is an AlertDialog; MMMM and
						// MMM give the full and short month name, EEEE and EEE the weekday, and a
						// the AM/PM marker.
						listener.onSet((Dialog) dialog, c, c.getTime(), c.get(Calendar.YEAR),
								new SimpleDateFormat("MMMM").format(c.getTime()), new SimpleDateFormat("MMM").format(c.getTime()),
								c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH),
								new SimpleDateFormat("EEEE").format(c.getTime()), new SimpleDateFormat("EEE").format(c.getTime()),
								c.get(Calendar.HOUR_OF_DAY), hour12, c.get(Calendar.MINUTE), 0,
								new SimpleDateFormat("a").format(c.getTime()));
					}
				})
				.setNegativeButton(R.string.BTNcancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						listener.onCancel();
					}
				}).show();
	}
}
