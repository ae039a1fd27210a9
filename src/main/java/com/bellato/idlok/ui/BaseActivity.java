/*
 * Gives screens one shared way to run requests through the IDComplete singleton, with a blocking
 * progress dialog, a hidden keyboard and modal message dialogs. sendRequest sends a request and,
 * based on the response's ConfirmationType, reports success, opens a numeric code dialog from
 * createConfirmationRequest, or reports that confirmation is pending. The code dialog feeds
 * sendConfirmationRequest, which can loop back to the code dialog on a retry error. Subclasses
 * learn each outcome by overriding the empty operationSucceeded, operationCanceled and
 * operationWillConfirmed hooks. showProgress and stopProgress share mProgressDialog, so at most
 * one progress dialog is open at a time.
 */
package com.bellato.idlok.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bellato.idlok.R;
import com.bellato.idlok.SessionService;
import com.bellato.idlok.util.Util;
import com.bellato.library.IDComplete;
import com.bellato.library.model.requests.BaseRequest;
import com.bellato.library.model.requests.ConfirmationRequest;
import com.bellato.library.model.responses.BaseResponse;

public class BaseActivity extends AppCompatActivity {

	/**
	 * Context for every dialog here. It is set to this in onCreate and again in onResume, and
	 * while it is null showMessageDialog shows nothing.
	 */
	private Activity mActivity;

	/**
	 * Non-null while a dialog opened by showProgress is up. showProgress fills it only when it is
	 * empty, and stopProgress dismisses it and clears it.
	 */
	private ProgressDialog mProgressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mActivity = this;

	}

	@Override
	public void onResume() {

		super.onResume();

		mActivity = this;
	}

	@Override
	protected void onDestroy() {
		// The progress dialog's window goes with the activity's
		stopProgress();
		super.onDestroy();
	}

	/*
	 * 	Display message dialog
	 */
	public void showMessageDialog(int titleId, int messageId) {
		showMessageDialog(getString(titleId), getString(messageId));
	}

	public void showMessageDialog(int titleId, String message) {
		showMessageDialog(getString(titleId), message);
	}

	/**
	 * The dialog cannot be dismissed by the back key or an outside tap. Only its single OK button
	 * closes it, and no callback follows.
	 */
	public void showMessageDialog(String title, String message) {
		if (mActivity != null) {
			AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();
			alertDialog.setCancelable(false);
			alertDialog.setTitle(title );
			alertDialog.setMessage(message);
			alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.text_ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});

			alertDialog.show();
		}
	}

	/**
	 * Hide keyboard
	 */
	protected void hideKeyboard() {
		// Any exception while hiding the keyboard is printed and swallowed, so the callers below
		// still go on to show progress and send.
		try {
			View view = getCurrentFocus();
			if (view != null) {
				InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm != null)
					imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The default success hook ignores the request and response and falls through to the
	 * no-argument hook, so a subclass may override either form.
	 */
	protected void operationSucceeded(BaseRequest baseRequest, BaseResponse baseResponse) {
		operationSucceeded();
	}

	protected void operationSucceeded() {
	}

	protected void operationCanceled() {
	}

	protected void operationWillConfirmed() {
	}

	/**
	 * Create a dialog confirmation with a text of edit and two buttons
	 */
	protected void createConfirmationRequest(final BaseResponse response, final int dialogTitle) {
		// A single-line numeric field. The 8 given to setMargins is in raw pixels, not
		// density-scaled units.
		final EditText editPassword = new EditText(this);
		editPassword.setInputType(InputType.TYPE_CLASS_NUMBER);
		editPassword.setSingleLine();
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins(8, 0, 8, 0);
		editPassword.setLayoutParams(layoutParams);

		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		// Not cancelable, so the user must pick Accept or Reject. Either way a ConfirmationRequest
		// goes out: with the typed code on Accept, without it on Reject. dialogTitle only titles
		// later error dialogs.
		alertDialog.setCancelable(false);
		alertDialog.setTitle(R.string.text_confirmation);
		alertDialog.setMessage(getString(R.string.text_enter_password_from_confirmation_message));
		alertDialog.setView(editPassword);

		alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, mActivity.getString(R.string.text_accept), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				sendConfirmationRequest(new ConfirmationRequest(response, editPassword.getText().toString()), response, dialogTitle);
			}
		});

		alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, mActivity.getString(R.string.text_reject), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				sendConfirmationRequest(new ConfirmationRequest(response), response, dialogTitle);
			}
		});

		alertDialog.show();
	}

	/**
	 * Send the confirmation request
	 */
	protected void sendConfirmationRequest(final ConfirmationRequest confirmationRequest, final BaseResponse confirmationResponse, final int dialogTitle) {
		// The keyboard is hidden before the progress dialog appears. Every listener path below
		// calls stopProgress first.
		hideKeyboard();
		showProgress();

		// Identity fields are stamped from SessionService just before sending, so the dialogs that
		// build the request need not set them.
		confirmationRequest.apptype = "IDComplete";
		confirmationRequest.username = SessionService.getInstance().username;
		confirmationRequest.password = SessionService.getInstance().password;

		IDComplete.getInstance().sendBaseRequest(confirmationRequest, new IDComplete.OnBaseResponseListener() {
			@Override
			public void onSuccess(BaseResponse baseResponse) {

				stopProgress();

				// The outcome reads confirmationRequest.Result. A value of 1 goes to
				// operationSucceeded, and any other value goes to operationCanceled.
				if(confirmationRequest.Result == 1){
					operationSucceeded();
				}else{
					operationCanceled();
				}

			}

			@Override
			public void onProtocolFailure(String errorId, String errorDescription) {

				stopProgress();

				// Either bad-secret retry id, matched ignoring case, opens a Yes/No dialog. Yes
				// reopens the code dialog with the same response and title, so the user can retry
				// any number of times. No ends in operationCanceled. Any other id cancels and
				// shows the server's description unchanged.
				if ((errorId.compareToIgnoreCase("E_TRANSACTION_BAD_SECRET_RETRY") == 0) || (errorId.compareToIgnoreCase("E_OPERATION_BAD_SECRET_RETRY") == 0)) {

					AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();
					alertDialog.setCancelable(false);
					alertDialog.setTitle(mActivity.getString(R.string.text_retry));
					alertDialog.setMessage(errorDescription);

					alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, mActivity.getString(R.string.text_yes), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							createConfirmationRequest(confirmationResponse, dialogTitle);
						}
					});

					alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, mActivity.getString(R.string.text_no), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							operationCanceled();
						}
					});

					alertDialog.show();
				} else {
					operationCanceled();
					showMessageDialog(dialogTitle, errorDescription);
				}
			}

			@Override
			public void onNetworkFailure(int errorCode, String errorMessage) {
				// A network failure calls no outcome hook. It only clears the progress dialog and
				// shows the message.
				stopProgress();
				showMessageDialog(dialogTitle, errorMessage);
			}
		});
	}

	/**
	 * Send the request
	 */
	protected void sendRequest(final BaseRequest request, final int dialogTitle) {

		hideKeyboard();
		showProgress();

		IDComplete.getInstance().sendBaseRequest(request, new IDComplete.OnBaseResponseListener() {
			@Override
			public void onSuccess(BaseResponse baseResponse) {

				stopProgress();

				// Example: ConfirmationType 1 opens the code dialog for this response. A value
				// other than 0, 1 or 2 matches no branch, so after the progress dialog closes no
				// hook runs.
				if (baseResponse.ConfirmationType == 0) {
					operationSucceeded(request, baseResponse);
				} else if (baseResponse.ConfirmationType == 1) {
					createConfirmationRequest(baseResponse, dialogTitle);
				} else if (baseResponse.ConfirmationType == 2) {
					operationWillConfirmed();
				}
			}

			@Override
			public void onProtocolFailure(String errorId, String errorDescription) {
				stopProgress();
				operationCanceled();
				// Unlike the confirmation path, the error id and description here are passed
				// through Util.errorIdToMessage before display.
				showMessageDialog(dialogTitle, Util.errorIdToMessage(mActivity, errorId, errorDescription));
			}

			@Override
			public void onNetworkFailure(int errorCode, String errorMessage) {
				stopProgress();
				showMessageDialog(dialogTitle, errorMessage);
			}
		});
	}

	protected void showProgress() {
		showProgress(null, null);
	}

	protected void showProgress(String title, String message) {
		// A call made while a dialog is already open is ignored, so that dialog's title and
		// message stay as they were. A null title becomes the app name. The dialog is
		// indeterminate and not cancelable.
		if (mProgressDialog == null) {
			mProgressDialog = ProgressDialog.show(mActivity, (title == null) ? mActivity.getString(R.string.app_name) : title, message, true, false);
		}
	}

	protected void stopProgress() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();

			mProgressDialog = null;
		}
	}

	protected void setToolbarFont(Toolbar toolbar) {
		// Only the toolbar's direct children are checked. Each one that is a TextView gets the
		// typeface from Util.getUbuntuFont; nested views are not visited.
		int childCount = toolbar.getChildCount();
		for (int i = 0; i < childCount; i++) {
			View v = toolbar.getChildAt(i);
			if (v instanceof TextView) {
				((TextView) v).setTypeface(Util.getUbuntuFont(this));
			}
		}

	}

}
