/*
 * Collects the time window of a visitor pass as the second step, after page 1 has passed in a
 * request with setRequest. The window is kept in startDate and endDate, which the four text fields
 * only display. Choosing a period preset or changing the start sets endDate through updateEndDate.
 * Editing the end by hand clears the preset. Next checks that the start is not after the end,
 * writes both into the shared request and opens page 3.
 */
package com.bellato.idlok.ui;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import com.bellato.idlok.R;
import com.bellato.idlok.SessionService;
import com.bellato.idlok.model.requests.visitorpasses.VisitorPassRequest;
import com.bellato.idlok.ui.components.SecondToolbar;
import com.bellato.idlok.ui.components.SegmentedGroup;
import com.bellato.idlok.util.Util;

import java.util.Calendar;
import java.util.Date;

public class VisitorPassPage2Fragment extends BaseFragment {

	private View                         fragment;
	/**
	 * The checked preset decides how updateEndDate derives the end; no preset checked means the
	 * end was set by hand.
	 */
	SegmentedGroup                       mPeriodGroup;
	private SecondToolbar                mSecondToolbar;
	private LinearLayout                 mBottomLayout;
	private LinearLayout                 mNextButton;
	private TextInputLayout mStartDateLayout;
	private TextInputLayout mStartTimeLayout;
	private TextInputLayout mEndDateLayout;
	private TextInputLayout mEndTimeLayout;
	private EditText                     mStartDate;
	private EditText                     mStartTime;
	private EditText                     mEndDate;
	private EditText                     mEndTime;
	/**
	 * Both dates stay null until the first onCreateView, and they outlive a rebuilt view because
	 * the instance is retained.
	 */
	private Date startDate;
	private Date endDate;
	private VisitorPassRequest           mRequest;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		fragment = inflater.inflate(R.layout.fragment_visitor_pass_page_2, container, false);

		mSecondToolbar = fragment.findViewById(R.id.visitor_pass_page_2_toolbar);
		mSecondToolbar.setTitle(R.string.text_choose_date_and_time);

		mStartDateLayout = fragment.findViewById(R.id.visitor_pass_page_2_start_date_layout);
		mStartTimeLayout = fragment.findViewById(R.id.visitor_pass_page_2_start_time_layout);
		mEndDateLayout = fragment.findViewById(R.id.visitor_pass_page_2_end_date_layout);
		mEndTimeLayout = fragment.findViewById(R.id.visitor_pass_page_2_end_time_layout);
		mStartDate = fragment.findViewById(R.id.visitor_pass_page_2_start_date);
		mStartTime = fragment.findViewById(R.id.visitor_pass_page_2_start_time);
		mEndDate = fragment.findViewById(R.id.visitor_pass_page_2_end_date);
		mEndTime = fragment.findViewById(R.id.visitor_pass_page_2_end_time);


		mNextButton = fragment.findViewById(R.id.visitor_pass_page_2_next_button);
		mBottomLayout = fragment.findViewById(R.id.visitor_pass_page_2_bottom_bar_container);
		mBottomLayout.setVisibility(SessionService.getInstance().isStarted() ? View.VISIBLE : View.GONE);
		// mRequest must be set by setRequest before the view is used, because this handler writes
		// into it.
		mNextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// after is strict, so an end equal to the start passes; start 10:00 with end 09:30
				// shows the error on the end-date field instead.
				if (startDate.after(endDate)) {
					mEndDateLayout.setErrorEnabled(true);
					mEndDateLayout.setError(getString(R.string.text_end_of_period_must_be_after_start));
				} else {
					mRequest.start = startDate;
					mRequest.end = endDate;
					showPage3(mRequest);
				}
			}
		});

		// The first tap on an unfocused field only moves focus, so the focus listener opens the
		// picker then; later taps on the focused field arrive as clicks, so each field needs both
		// listeners.
		mStartDate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showStartDateDialog();
			}
		});

		mStartDate.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if (hasFocus) {
					showStartDateDialog();
				}
			}
		});

		mStartTime.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showStartTimeDialog();
			}
		});

		mStartTime.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if (hasFocus) {
					showStartTimeDialog();
				}
			}
		});

		mEndDate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showEndDateDialog();
			}
		});

		mEndDate.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if (hasFocus) {
					showEndDateDialog();
				}
			}
		});

		mEndTime.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showEndTimeDialog();
			}
		});

		mEndTime.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if (hasFocus) {
					showEndTimeDialog();
				}
			}
		});

		mPeriodGroup = fragment.findViewById(R.id.visitor_pass_page_2_period);
		mPeriodGroup.setSegmentedGroupListener(new SegmentedGroup.SegmentedGroupListener() {
			@Override
			public void OnCheckChanged(SegmentedGroup group, View view, String value) {
				updateEndDate();
				mModify = true;
			}
		});

        setHasOptionsMenu(true);
		setTitle(R.string.text_visitor_pass);
        setRetainInstance(true);

		// Start defaults to now, seconds included, when the page is first shown; a view created
		// again (back from page 3, a rotation) shows the chosen start and end. startDate is set
		// before the period is checked because updateEndDate adds the period to it.
		if (startDate == null) {
			startDate = new Date();
		}
		mStartDate.setText(Util.formatShortNoTime(startDate));
		mStartTime.setText(Util.formatShortTime(startDate));
		if (endDate == null) {
			// The second preset (60 minutes) is the default when no end has been chosen yet.
			mPeriodGroup.check(R.id.visitor_pass_page_2_period2);
		} else {
			// A rebuilt view keeps the chosen end, and updateEndDate then derives it again from
			// the checked preset, if any.
			updateEndDate();
		}

		return fragment;
	}

	public void setRequest (VisitorPassRequest request) {
		mRequest = request;
	}

	private void updateEndDate() {
		// When no preset is checked, no case matches, endDate keeps its hand-set value and is only
		// written to the fields below.
		switch (mPeriodGroup.getCheckedRadioButtonId()) {
			case R.id.visitor_pass_page_2_period1:
				// Presets one to three add a fixed number of minutes to the start; a 14:20 start
				// gives 14:50, 15:20 or 15:50.
				endDate = Util.addMinutesToDate(30L, startDate);
				break;
			case R.id.visitor_pass_page_2_period2:
				endDate = Util.addMinutesToDate(60L, startDate);
				break;
			case R.id.visitor_pass_page_2_period3:
				endDate = Util.addMinutesToDate(90L, startDate);
				break;
			case R.id.visitor_pass_page_2_period4:
				// Whole day: from the beginning to the end of the start day
				startDate = Util.getBeginningOfDay(startDate);
				mStartDate.setText(Util.formatShortNoTime(startDate));
				mStartTime.setText(Util.formatShortTime(startDate));
				endDate = Util.getEndOfDay(startDate);
				break;
		}
		mEndDate.setText(Util.formatShortNoTime(endDate));
		mEndTime.setText(Util.formatShortTime(endDate));
	}

	private void showStartDateDialog () {
		mStartDateLayout.setErrorEnabled(false);
		mStartDateLayout.setError(null);
		Calendar newCalendar = Calendar.getInstance();
		// The picker opens on the current start date.
		newCalendar.setTime(startDate);
		DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(),new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				Calendar newDate = Calendar.getInstance();
				// The calendar is seeded from startDate and only year, month and day are replaced,
				// so the time of day is kept; DatePicker and Calendar both count months from zero.
				newDate.setTime(startDate);
				newDate.set(year, monthOfYear, dayOfMonth);
				startDate = newDate.getTime();
				mStartDate.setText(Util.formatShortNoTime(startDate));
				mStartDateLayout.setErrorEnabled(false);
				mStartDateLayout.setError(null);
				mModify = true;
				// The end follows the new start through the checked preset.
				updateEndDate();
			}
		}, newCalendar.get(Calendar.YEAR), newCalendar.get(Calendar.MONTH), newCalendar.get(Calendar.DAY_OF_MONTH));
		datePickerDialog.show();
	}

	private void showStartTimeDialog () {
		// The start-date layout is the one whose error is cleared, even for the time picker.
		mStartDateLayout.setErrorEnabled(false);
		mStartDateLayout.setError(null);
		Calendar newCalendar = Calendar.getInstance();
		newCalendar.setTime(startDate);
		TimePickerDialog timePickerDialog = new TimePickerDialog(getActivity(),new TimePickerDialog.OnTimeSetListener() {
			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				Calendar newDate = Calendar.getInstance();
				// Only hour and minute are replaced, so seconds carry over from the start; a start
				// of 10:15:42 set to 11:00 becomes 11:00:42.
				newDate.setTime(startDate);
				newDate.set(Calendar.HOUR_OF_DAY, hourOfDay);
				newDate.set(Calendar.MINUTE, minute);
				startDate = newDate.getTime();
				mStartTime.setText(Util.formatShortTime(startDate));
				mModify = true;
				updateEndDate();
			}
		}, newCalendar.get(Calendar.HOUR_OF_DAY), newCalendar.get(Calendar.MINUTE), DateFormat.is24HourFormat(mContext));
		timePickerDialog.show();
	}

	private void showEndDateDialog () {
		// The end-date layout holds the error set by Next, so opening either end picker clears it.
		mEndDateLayout.setErrorEnabled(false);
		mEndDateLayout.setError(null);
		Calendar newCalendar = Calendar.getInstance();
		newCalendar.setTime(endDate);
		DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(),new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				// A hand-picked end date cancels the preset. updateEndDate is not called, so the
				// start stays as it is.
				mPeriodGroup.clearCheck();
				Calendar newDate = Calendar.getInstance();
				// The end keeps its time of day, and only the date changes.
				newDate.setTime(endDate);
				newDate.set(year, monthOfYear, dayOfMonth);
				endDate = newDate.getTime();
				mEndDate.setText(Util.formatShortNoTime(endDate));
				mEndDateLayout.setErrorEnabled(false);
				mEndDateLayout.setError(null);
				mModify = true;
			}
		}, newCalendar.get(Calendar.YEAR), newCalendar.get(Calendar.MONTH), newCalendar.get(Calendar.DAY_OF_MONTH));
		datePickerDialog.show();
	}

	private void showEndTimeDialog () {
		mEndDateLayout.setErrorEnabled(false);
		mEndDateLayout.setError(null);
		Calendar newCalendar = Calendar.getInstance();
		newCalendar.setTime(endDate);
		TimePickerDialog timePickerDialog = new TimePickerDialog(getActivity(),new TimePickerDialog.OnTimeSetListener() {
			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				Calendar newDate = Calendar.getInstance();
				newDate.setTime(endDate);
				newDate.set(Calendar.HOUR_OF_DAY, hourOfDay);
				newDate.set(Calendar.MINUTE, minute);
				endDate = newDate.getTime();
				mEndTime.setText(Util.formatShortTime(endDate));
				mModify = true;
				// A hand-picked end time also cancels the preset, and the end keeps its date and
				// seconds.
				mPeriodGroup.clearCheck();
				// Focus moves to Next and off the end-time field.
				mNextButton.requestFocus();
			}
		}, newCalendar.get(Calendar.HOUR_OF_DAY), newCalendar.get(Calendar.MINUTE), DateFormat.is24HourFormat(mContext));
		timePickerDialog.show();
	}

	private void showPage3(VisitorPassRequest request) {
		// The same request object goes on to page 3, carrying the account, doors, start and end.
		VisitorPassPage3Fragment fragmentPage3 = new VisitorPassPage3Fragment();
		fragmentPage3.setRequest(request);
		openNextFragment(fragmentPage3, "VisitorPassPage3Fragment");
	}
}
