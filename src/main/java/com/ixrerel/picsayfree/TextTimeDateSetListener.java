/*
 * Applies a date picked in a DatePickerDialog to a TextTimeDate, marks its time as changed and has
 * it show the new moment.
 */
package com.ixrerel.picsayfree;

import android.app.DatePickerDialog.OnDateSetListener;
import android.widget.DatePicker;

import java.util.Calendar;

final class TextTimeDateSetListener implements OnDateSetListener
{
	final TextTimeDate textTimeDate;

	TextTimeDateSetListener(TextTimeDate ttd)
	{
		textTimeDate = ttd;
	}

	public final void onDateSet(DatePicker view, int year, int month, int day)
	{
		Calendar cal = Calendar.getInstance();
		// Starting from the stored time keeps its time of day; only year, month and day are
		// replaced, with month zero-based as both DatePicker and Calendar use it.
		cal.setTimeInMillis(this.textTimeDate.time);
		cal.set(year, month, day);
		this.textTimeDate.timeChanged = true;
		this.textTimeDate.showTime(cal.getTimeInMillis());
	}
}
