/*
 * Collects a name, a minimum and maximum amount and a time window, then sends an
 * add-pre-authorization request for the account handed in through setAccount. onCreateView finds
 * the views, attaches the listeners and fills in defaults: both amounts start at "0", both dates
 * start at the current time, and the first period segment is checked. The period segment sets
 * periodMinutes, and only the fourth choice, which stores 0, shows the date and time rows whose
 * picker dialogs edit startDate and endDate. The OK menu item runs okClicked, which checks the
 * fields in a fixed order and stops at the first failure, showing the message on that field's
 * TextInputLayout. The success, cancel and confirm hooks inherited from BaseFragment show feedback
 * or pop the back stack.
 */
package com.bellato.idlok.ui;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TimePicker;
import android.widget.Toast;

import com.bellato.idlok.R;
import com.bellato.idlok.SessionService;
import com.bellato.idlok.ui.components.SegmentedGroup;
import com.bellato.idlok.util.Util;
import com.bellato.library.model.objects.AccountObject;
import com.bellato.library.model.objects.PreAuthorizationObject;
import com.bellato.library.model.requests.AddPreAuthorizationRequest;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;

/**
 * okClicked reads account.UIN when it builds the request, so setAccount must be called before the
 * user presses OK.
 */
public class AddPreAuthorizationFragment extends BaseFragment {

	SegmentedGroup periodGroup;

	private View fragment;
	private AccountObject account;
	private EditText mName, mMinAmount, mMaxAmount, mStartTime, mEndTime;
	private EditText mStartDate, mEndDate;
	private TextInputLayout mNameLayout, mMinAmountLayout, mMaxAmountLayout, mStartDateLayout, mEndDateLayout;
	private LinearLayout mStartDateRow, mEndDateRow;
	/**
	 * Holds 30, 60 or 180 for a fixed window that starts when OK is pressed, or 0 for a custom
	 * window taken from startDate and endDate.
	 */
	private int periodMinutes;
	/**
	 * Each Date holds both a day and a time of day; the date picker changes only the day part and
	 * the time picker only the hour and minute.
	 */
	private Date startDate, endDate;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		fragment = inflater.inflate(R.layout.fragment_add_pre_authorization, container, false);

		mNameLayout = fragment.findViewById(R.id.add_pre_authorization_name_layout);
		mMinAmountLayout = fragment.findViewById(R.id.add_pre_authorization_min_amount_layout);
		mMaxAmountLayout = fragment.findViewById(R.id.add_pre_authorization_max_amount_layout);
		mStartDateLayout = fragment.findViewById(R.id.add_pre_authorization_start_date_layout);
		mEndDateLayout = fragment.findViewById(R.id.add_pre_authorization_end_date_layout);

		mName = fragment.findViewById(R.id.add_pre_authorization_name);
		mMinAmount = fragment.findViewById(R.id.add_pre_authorization_min_amount);
		mMaxAmount = fragment.findViewById(R.id.add_pre_authorization_max_amount);
		mStartDate = fragment.findViewById(R.id.add_pre_authorization_start_date);
		mEndDate = fragment.findViewById(R.id.add_pre_authorization_end_date);
		mStartTime = fragment.findViewById(R.id.add_pre_authorization_start_time);
		mEndTime = fragment.findViewById(R.id.add_pre_authorization_end_time);

		mStartDateRow = fragment.findViewById(R.id.add_pre_authorization_start_date_row);
		mEndDateRow = fragment.findViewById(R.id.add_pre_authorization_end_date_row);

		mName.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			public void afterTextChanged(Editable s) {
				// mModify is an inherited flag; any edit to the field sets it to true.
				mModify = true;
				// Typing clears the error that okClicked may have put on the field, so a stale
				// message never stays next to new input.
				mNameLayout.setErrorEnabled(false);
				mNameLayout.setError(null);
			}
		});

		TextWatcher minAmountWatcher = new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			public void afterTextChanged(Editable s) {
				mModify = true;
				mMinAmountLayout.setErrorEnabled(false);
				mMinAmountLayout.setError(null);
				// Drop the leading zero once the user starts typing after it
				String value = s.toString();
				// Only one leading zero before a digit is dropped per edit, so "05" becomes "5" and
				// "0.5" stays. The listener is removed during setText so this watcher does not run
				// again on its own change. The cursor is moved to the end so typing continues after
				// the digits.
				if (value.startsWith("0") && value.length() > 1 && Character.isDigit(value.charAt(1))) {
					value = value.substring(1);
					mMinAmount.removeTextChangedListener(this);
					mMinAmount.setText(value);
					mMinAmount.setSelection(value.length());
					mMinAmount.addTextChangedListener(this);
				}
			}
		};
		mMinAmount.addTextChangedListener(minAmountWatcher);

		// Applies the same leading-zero handling as minAmountWatcher to the maximum field.
		TextWatcher maxAmountWatcher = new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			public void afterTextChanged(Editable s) {
				mModify = true;
				mMaxAmountLayout.setErrorEnabled(false);
				mMaxAmountLayout.setError(null);
				String value = s.toString();
				if (value.startsWith("0") && value.length() > 1 && Character.isDigit(value.charAt(1))) {
					value = value.substring(1);
					mMaxAmount.removeTextChangedListener(this);
					mMaxAmount.setText(value);
					mMaxAmount.setSelection(value.length());
					mMaxAmount.addTextChangedListener(this);
				}
			}
		};
		mMaxAmount.addTextChangedListener(maxAmountWatcher);

		periodGroup = fragment.findViewById(R.id.add_pre_authorization_period);
		periodGroup.setSegmentedGroupListener(new SegmentedGroup.SegmentedGroupListener() {
			@Override
			public void OnCheckChanged(SegmentedGroup group, View radioButton, String radioButtonTag) {
				// Each fixed period hides both date rows; for example period3 stores 3*60 = 180
				// minutes. period4 shows the rows and stores 0, and okClicked reads that 0 as the
				// signal to use the picked dates.
				switch (radioButton.getId()) {
					case R.id.add_pre_authorization_period1:
						mStartDateRow.setVisibility(View.GONE);
						mEndDateRow.setVisibility(View.GONE);
						periodMinutes = 30;
						break;
					case R.id.add_pre_authorization_period2:
						mStartDateRow.setVisibility(View.GONE);
						mEndDateRow.setVisibility(View.GONE);
						periodMinutes = 60;
						break;
					case R.id.add_pre_authorization_period3:
						mStartDateRow.setVisibility(View.GONE);
						mEndDateRow.setVisibility(View.GONE);
						periodMinutes = 3*60;
						break;
					case R.id.add_pre_authorization_period4:
						mStartDateRow.setVisibility(View.VISIBLE);
						mEndDateRow.setVisibility(View.VISIBLE);
						periodMinutes = 0;
						break;
					default:
						break;
				}
			}
		});

		mStartDate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showStartDateDialog();
			}
		});

		// The focus listener handles the first tap, which only moves focus into the field. The
		// click listener handles later taps while the field already has focus. The same pair of
		// listeners is used for the other three date and time fields.
		mStartDate.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					showStartDateDialog();
				}
			}
		});

		mEndDate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showEndDateDialog();
			}
		});

		mEndDate.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					showEndDateDialog();
				}
			}
		});

		mStartTime.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showStartTimeDialog();
			}
		});

		mStartTime.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					showStartTimeDialog();
				}
			}
		});

		mEndTime.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showEndTimeDialog();
			}
		});

		mEndTime.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					showEndTimeDialog();
				}
			}
		});

		// Without this call onCreateOptionsMenu is never run, and the OK item would not appear.
		setHasOptionsMenu(true);
		setTitle(R.string.text_add_pre_authorization);
		// These setText calls also run the amount watchers, which set mModify to true.
		mMinAmount.setText("0");
		mMaxAmount.setText("0");
		// Both dates start at the same instant. In custom mode okClicked rejects the window until
		// the user moves the end later than the start.
		startDate = new Date();
		endDate = new Date();
		periodMinutes = 0;
		periodGroup.check(R.id.add_pre_authorization_period1);
		// The date fields show only the day and the time fields show only the time, both taken
		// from the same Date object.
		mStartDate.setText(Util.formatShortNoTime(startDate));
		mEndDate.setText(Util.formatShortNoTime(endDate));
		mStartTime.setText(Util.formatShortTime(startDate));
		mEndTime.setText(Util.formatShortTime(endDate));

		return fragment;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// ok_menu supplies the menu_ok item that onOptionsItemSelected sends to okClicked.
		inflater.inflate(R.menu.ok_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returning true marks the OK item as handled; any other item goes to the superclass.
		boolean result = true;
		switch (item.getItemId()) {
			case R.id.menu_ok:
				okClicked();
				break;
			default:
				result = super.onOptionsItemSelected(item);
				break;
		}
		return result;
	}

	public void setAccount(AccountObject account) {
		this.account = account;
	}

	void showStartDateDialog() {
		// The dialog opens on the day already stored in startDate.
		Calendar newCalendar = Calendar.getInstance();
		newCalendar.setTime(startDate);

		DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(),
				new DatePickerDialog.OnDateSetListener() {
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						// Starting from a copy of startDate keeps its hour and minute. For
						// example, if the start is 14:30 on 3 May and the user picks 10 May, the
						// result is 14:30 on 10 May. The picker's month is zero-based, like
						// Calendar.MONTH, so it is passed straight through.
						Calendar newDate = Calendar.getInstance();
						newDate.setTime(startDate);
						newDate.set(year, monthOfYear, dayOfMonth);

						startDate = newDate.getTime();
						mStartDate.setText(Util.formatShortNoTime(startDate));
						mStartDateLayout.setErrorEnabled(false);
						mStartDateLayout.setError(null);
						mModify = true;
					}
				},
				newCalendar.get(Calendar.YEAR),
				newCalendar.get(Calendar.MONTH),
				newCalendar.get(Calendar.DAY_OF_MONTH)
		);
		datePickerDialog.show();
	}

	void showStartTimeDialog() {
		Calendar newCalendar = Calendar.getInstance();
		newCalendar.setTime(startDate);

		TimePickerDialog timePickerDialog = new TimePickerDialog(getActivity(),
				new TimePickerDialog.OnTimeSetListener() {
					@Override
					public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
						// Only the hour and minute are replaced, so the day stays the same and the
						// seconds and milliseconds from the original new Date() are kept.
						Calendar newDate = Calendar.getInstance();
						newDate.setTime(startDate);
						newDate.set(Calendar.HOUR_OF_DAY, hourOfDay);
						newDate.set(Calendar.MINUTE, minute);

						startDate = newDate.getTime();
						mStartTime.setText(Util.formatShortTime(startDate));
						mModify = true;
					}
				},
				newCalendar.get(Calendar.HOUR_OF_DAY),
				newCalendar.get(Calendar.MINUTE),
				DateFormat.is24HourFormat(mContext)
		);
		timePickerDialog.show();
	}

	/**
	 * Mirrors showStartDateDialog, but works on endDate and the end-date field.
	 */
	void showEndDateDialog() {
		Calendar newCalendar = Calendar.getInstance();
		newCalendar.setTime(endDate);

		DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(),
				new DatePickerDialog.OnDateSetListener() {
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						Calendar newDate = Calendar.getInstance();
						newDate.setTime(endDate);
						newDate.set(year, monthOfYear, dayOfMonth);

						endDate = newDate.getTime();
						mEndDate.setText(Util.formatShortNoTime(endDate));
						mEndDateLayout.setErrorEnabled(false);
						mEndDateLayout.setError(null);
						mModify = true;
					}
				},
				newCalendar.get(Calendar.YEAR),
				newCalendar.get(Calendar.MONTH),
				newCalendar.get(Calendar.DAY_OF_MONTH)
		);
		datePickerDialog.show();
	}

	/**
	 * Mirrors showStartTimeDialog, but works on endDate and the end-time field.
	 */
	void showEndTimeDialog() {
		Calendar newCalendar = Calendar.getInstance();
		newCalendar.setTime(endDate);

		TimePickerDialog timePickerDialog = new TimePickerDialog(getActivity(),
				new TimePickerDialog.OnTimeSetListener() {
					@Override
					public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
						Calendar newDate = Calendar.getInstance();
						newDate.setTime(endDate);
						newDate.set(Calendar.HOUR_OF_DAY, hourOfDay);
						newDate.set(Calendar.MINUTE, minute);

						endDate = newDate.getTime();
						mEndTime.setText(Util.formatShortTime(endDate));
						mModify = true;
					}
				},
				newCalendar.get(Calendar.HOUR_OF_DAY),
				newCalendar.get(Calendar.MINUTE),
				DateFormat.is24HourFormat(mContext)
		);
		timePickerDialog.show();
	}

	/**
	 * The checks run in this order: name, minimum, maximum, minimum below maximum, then the time
	 * window. Each failure sets one field's error and returns, so no request is sent.
	 */
	void okClicked() {
		String name = mName.getText().toString();
		if (name.length() == 0) {
			mNameLayout.setErrorEnabled(true);
			mNameLayout.setError(getString(R.string.text_name_cannot_be_empty));
			return;
		}

		BigDecimal minAmount, maxAmount;
		try {
			String amount = mMinAmount.getText().toString();
			if (amount.length() == 0) {
				mMinAmountLayout.setErrorEnabled(true);
				mMinAmountLayout.setError(getString(R.string.text_minimum_amount_cannot_be_empty));
				return;
			}
			// Any exception from Util.parseMoney shows the same minimum-amount message as an empty
			// field and stops here.
			minAmount = Util.parseMoney(amount);
		} catch (Exception e) {
			mMinAmountLayout.setErrorEnabled(true);
			mMinAmountLayout.setError(getString(R.string.text_minimum_amount_cannot_be_empty));
			return;
		}
		try {
			String amount = mMaxAmount.getText().toString();
			if (amount.length() == 0) {
				mMaxAmountLayout.setErrorEnabled(true);
				mMaxAmountLayout.setError(getString(R.string.text_maximum_amount_cannot_be_empty));
				return;
			}
			maxAmount = Util.parseMoney(amount);
		} catch (Exception e) {
			mMaxAmountLayout.setErrorEnabled(true);
			mMaxAmountLayout.setError(getString(R.string.text_maximum_amount_cannot_be_empty));
			return;
		}
		// The maximum must be strictly greater than the minimum, so equal values such as 10 and 10
		// are rejected. BigDecimal.compareTo ignores scale, so "5" and "5.00" also count as equal.
		if (minAmount.compareTo(maxAmount) >= 0) {
			mMaxAmountLayout.setErrorEnabled(true);
			mMaxAmountLayout.setError(getString(R.string.text_maximum_must_be_greater_than_minimum_amount));
			return;
		}

		if (periodMinutes == 0) {
			// In custom mode the end must come strictly after the start, compared to the
			// millisecond; the error is shown on the end-date field.
			if (startDate.compareTo(endDate) >= 0) {
				mEndDateLayout.setErrorEnabled(true);
				mEndDateLayout.setError(getString(R.string.text_end_of_period_must_be_after_start));
				return;
			}
		}
		else {
			// A fixed window starts at the moment OK is pressed, so pressing OK at 09:00 with 180
			// minutes gives an end of 12:00. This overwrites startDate and endDate, and the
			// pickers open on these new values if the user later switches to the custom period.
			startDate = new Date();
			endDate = Util.addMinutesToDate(periodMinutes, startDate);
		}

		SessionService session = SessionService.getInstance();
		try {
			PreAuthorizationObject preauth = new PreAuthorizationObject();
			preauth.AccountUIN = account.UIN;
			preauth.UserName = session.username;
			preauth.Name = name;
			// The description is always sent empty because the form has no field for it.
			preauth.Description = "";
			preauth.MinAmount = minAmount;
			preauth.MaxAmount = maxAmount;
			preauth.StartDate = startDate;
			preauth.EndDate = endDate;

			AddPreAuthorizationRequest request = new AddPreAuthorizationRequest();
			request.apptype = "IDComplete";
			// The request carries the session's stored username and password along with the
			// pre-authorization object.
			request.username = session.username;
			request.password = session.password;
			request.Info =  preauth;

			// sendRequest is inherited, and the operation hooks below are the BaseFragment
			// callbacks this screen overrides.
			sendRequest(request, R.string.text_add_pre_authorization);
		} catch (Exception e) {
		}
	}

	@Override
	protected void operationSucceeded() {
		// Calls the base class first, then logs, shows a short toast and leaves the screen.
		super.operationSucceeded();
		Log.d(getClass().getName(), "Pre-Authorization successfully added");
		Toast.makeText(mActivity, R.string.text_pre_authorization_entry_successful, Toast.LENGTH_SHORT).show();
		goBackStack();
	}

	@Override
	protected void operationCanceled() {
		// Unlike the success path, a cancel keeps the screen open, so the entered values stay in
		// place for another attempt.
		super.operationCanceled();
		Log.d(getClass().getName(), "Operation successfully canceled");
		Toast.makeText(mActivity, R.string.text_operation_successfully_canceled, Toast.LENGTH_SHORT).show();
	}

	@Override
	protected void operationWillConfirmed() {
		// Leaves the screen without calling the superclass and without showing a message.
		goBackStack();
	}
}
