/*
 * Shows a date picker and a 24-hour time picker in a dialog and reports the chosen values to an
 * OnDateTimeSetListener when OK is pressed; cancel just dismisses. setMinDate must be called
 * before the dialog is first created, because the bound is applied only in onCreate.
 */
package com.lorrazo.sq_common.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.lorrazo.sq_common.R;

public class TimePickDialog extends AlertDialog {
	private DatePicker datePicker;
	private TimePicker timePicker;
	private Button okButton;
	private Button cancelButton;
	private OnDateTimeSetListener listener;
	/**
	 * Zero means no lower bound; any other value is milliseconds since the epoch, as
	 * DatePicker.setMinDate expects.
	 */
	private long minDate = 0;
	private long lastTime = 0;
	/**
	 * When this is 1, the time picker is hidden and hour and minute are reported as 0.
	 */
	private int dateOnly = 0;
	public interface OnDateTimeSetListener {
		public void onDateTimeSet(int year, int month, int day, int hour, int min);
	}

	public TimePickDialog(Context context) {
		super(context, R.style.TimePickTransparentDialog);
	}

	public void setListener(OnDateTimeSetListener listener) {
		this.listener = listener;
	}

	public void setMinDate(long minDate) {
		this.minDate = minDate;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_date_time);
		initViews();
		applyMinDate();
		bindListeners();
	}

	private void applyMinDate() {
		if (this.minDate != 0) {
			datePicker.setMinDate(this.minDate - 1000L);
		}
	}

	private void initViews() {
		datePicker = (DatePicker) findViewById(R.id.datepicker);
		timePicker = (TimePicker) findViewById(R.id.timepicker);
		timePicker.setIs24HourView(true);
		okButton = (Button) findViewById(R.id.btn_ok);
		cancelButton = (Button) findViewById(R.id.btn_cancel);
		
		if(dateOnly == 1)
			timePicker.setVisibility(View.GONE);
	}

	private void bindListeners() {
		okButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (listener != null)
					if(dateOnly == 1)
						listener.onDateTimeSet(datePicker.getYear(), datePicker.getMonth() + 1, datePicker.getDayOfMonth(), 0, 0);
					else
						listener.onDateTimeSet(datePicker.getYear(), datePicker.getMonth() + 1, datePicker.getDayOfMonth(),
								timePicker.getCurrentHour(), timePicker.getCurrentMinute());
				// The dialog closes whether or not a listener is set.
				dismiss();
			}
		});

		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}


}
