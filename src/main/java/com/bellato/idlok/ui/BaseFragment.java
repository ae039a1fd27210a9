/*
 * Gives fragments the same request flow as the activity base: sendRequest, a numeric code dialog,
 * sendConfirmationRequest with its retry loop, and outcome hooks that here also clear mModify.
 * Progress is signalled by passing start and stop action strings to Util.sendBroadcastString, not
 * by a local dialog. mContext and mActivity are filled during onAttach, onCreate and onStart, and
 * the dialogs, strings and keyboard handling depend on them, so the helpers need the fragment to
 * be created first. The class also keeps a title for a toolbar set later, and moves between
 * fragments in the activity's main container through the back stack.
 */
package com.bellato.idlok.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.bellato.idlok.R;
import com.bellato.idlok.SessionService;
import com.bellato.idlok.util.Util;
import com.bellato.library.IDComplete;
import com.bellato.library.model.requests.BaseRequest;
import com.bellato.library.model.requests.ConfirmationRequest;
import com.bellato.library.model.responses.BaseResponse;

@SuppressWarnings("all")
public class BaseFragment extends android.app.Fragment {

	/**
	 * These hold the same values as Activity.RESULT_OK, RESULT_CANCELED and RESULT_FIRST_USER.
	 */
	public final static int RESULT_OK = -1;
	public final static int RESULT_CANCELED = 0;
	public final static int RESULT_FIRST_USER = 1;

    /**
     * Set in onAttach. If it is still null at onCreate or onStart, it falls back to the activity's
     * base context.
     */
    public Context mContext;
    /**
     * The activity of the outermost parent fragment, refreshed in onCreate and onStart. While it
     * is null, showMessageDialog, hideKeyboard and createConfirmationRequest do nothing.
     */
    public Activity mActivity;

	protected Toolbar mToolbar = null;
	protected String mTitle = null;

	private ProgressDialog mProgressDialog;

	/**
	 * Every outcome hook in this class clears it to false; nothing here sets it to true.
	 */
	public Boolean mModify = false;

	public Boolean mModal = false;

	public BaseFragment() {}

	/**
	 * Applies a title stored by an earlier setTitle. With no stored title, the toolbar title is
	 * blanked to an empty string rather than left as it was.
	 */
	public void setToolbar(Toolbar toolbar) {
		mToolbar = toolbar;
		if(mTitle != null) {
			mToolbar.setTitle(mTitle);
		} else {
			mToolbar.setTitle("");
		}
	}

	public void setTitle(int id) {
		this.setTitle(getActivity().getResources().getString(id));
	}

	/**
	 * The title is stored first, so a toolbar passed to setToolbar later still gets it even when
	 * there is no action bar now. The host must be an AppCompatActivity, or the cast throws
	 * ClassCastException.
	 */
	public void setTitle(String title) {
		mTitle = title;
		ActionBar bar = ((AppCompatActivity) getActivity(this)).getSupportActionBar();
		if(bar != null) {
			bar.setTitle(title);
		}
	}

	/**
	 * From API 17 it walks up getParentFragment to the outermost fragment and returns that
	 * fragment's activity. Below API 17 the argument is ignored and this fragment's own
	 * getActivity is used. A null argument gives null.
	 */
	@SuppressLint("NewApi")
	public Activity getActivity(Fragment fragment) {
		Activity activity;
		if(fragment == null) {
			activity = null;
		} else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			while(fragment.getParentFragment() != null) fragment = fragment.getParentFragment();
			activity = fragment.getActivity();
		} else {
			activity = getActivity();
		}

		return activity;
	}

	/**
	 * Show message as dialog.
	 */
	public void showMessageDialog(int titleId, int messageId) {
		showMessageDialog(mContext.getString(titleId), mContext.getString(messageId));
	}

	public void showMessageDialog(int titleId, String message) {
		showMessageDialog(mContext.getString(titleId), message);
	}

	/**
	 * Nothing is shown while mActivity is null. The dialog can only be closed with its single OK
	 * button.
	 */
	public void showMessageDialog(String title, String message) {
		if (mActivity != null) {
			AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();
			alertDialog.setCancelable(false);
			alertDialog.setTitle(title );
			alertDialog.setMessage(message);
			alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, mActivity.getString(R.string.text_ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});

			alertDialog.show();
		}
	}

	protected void openNextFragment(BaseFragment nextFragment, String title) {
		hideKeyboard();

		// The activity's manager, which holds the main container, also for a tab nested in Home.
		FragmentManager f = getActivity().getFragmentManager();
		// The new fragment replaces the container's content, with the title as its tag. The
		// transaction joins the back stack with no name, so popping it restores the previous
		// fragment.
		FragmentTransaction ft = f.beginTransaction();
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		ft = ft.replace(R.id.main_activity_container, nextFragment, title);

		ft.addToBackStack(null);
		ft.commit();

	}

	public void goBackStack()  {
		hideKeyboard();

		// This is this fragment's own manager, which for a nested fragment is its parent's child
		// manager, not the activity manager used by openNextFragment. popBackStack runs
		// asynchronously.
		FragmentManager f = getFragmentManager();

		f.popBackStack();
	}

	/**
	 * Variant for callers that know which manager holds the entry to pop.
	 */
	public void goBackStack(FragmentManager fragmentManager)  {
		hideKeyboard();

		fragmentManager.popBackStack();
	}

	/**
	 * Hide keyboard
	 */
	protected void hideKeyboard() {

		try {
			// Focus is looked up through mActivity, so nothing happens before onCreate sets it.
			// Any exception is printed and swallowed.
			if (mActivity != null) {
				View view = mActivity.getCurrentFocus();
				if (view != null) {
					InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
					if (imm != null)
						imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each base hook clears mModify, so an override that skips super leaves that flag unchanged.
	 */
	protected void operationSucceeded(BaseRequest baseRequest, BaseResponse baseResponse) {
		mModify = false;
		operationSucceeded();
	}

	protected void operationSucceeded() {
		mModify = false;
	}

	protected void operationCanceled() {
		mModify = false;
	}

	protected void operationWillConfirmed() {
		mModify = false;
	}

	/**
	 * Create confirmation request
	 */
	protected void createConfirmationRequest(final BaseResponse response, final int dialogTitle) {

		// While mActivity is null the whole dialog is skipped, so no confirmation request is sent
		// for this response.
		if(mActivity != null) {
			final EditText editPassword = new EditText(mActivity);
			editPassword.setInputType(InputType.TYPE_CLASS_NUMBER);
			editPassword.setSingleLine();
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.setMargins(8, 0, 8, 0);
			editPassword.setLayoutParams(layoutParams);

			AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();
			// Not cancelable. Accept sends the typed code with the response, and Reject sends a
			// ConfirmationRequest without it. dialogTitle only titles later error dialogs.
			alertDialog.setCancelable(false);
			alertDialog.setTitle(R.string.text_confirmation);
			alertDialog.setMessage(mActivity.getString(R.string.text_enter_password_from_confirmation_message));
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
	}

	/**
	 * Send confirmation request
	 */
	protected void sendConfirmationRequest(final ConfirmationRequest confirmationRequest, final BaseResponse confirmationResponse, final int dialogTitle) {
		hideKeyboard();

		// The start string goes out before sending, and each listener path below sends the stop
		// string as its first step.
		Util.sendBroadcastString(mContext, "com.bellato.idcomplete.start.progress.animation");

		// Identity fields are stamped from SessionService just before sending, so the code dialog
		// need not set them.
		confirmationRequest.apptype = "IDComplete";
		confirmationRequest.username = SessionService.getInstance().username;
		confirmationRequest.password = SessionService.getInstance().password;

		IDComplete.getInstance().sendBaseRequest(confirmationRequest, new IDComplete.OnBaseResponseListener() {
			@Override
			public void onSuccess(BaseResponse baseResponse) {

				Util.sendBroadcastString(mContext, "com.bellato.idcomplete.stop.progress.animation");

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

				Util.sendBroadcastString(mContext, "com.bellato.idcomplete.stop.progress.animation");

				// Either bad-secret retry id, matched ignoring case, offers Yes to reopen the code
				// dialog with the same response and title, or No to call operationCanceled. Any
				// other id cancels and shows the raw description.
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
				// A network failure calls no outcome hook, so mModify keeps its value.
				Util.sendBroadcastString(mContext, "com.bellato.idcomplete.stop.progress.animation");
				showMessageDialog(dialogTitle, errorMessage);
			}
		});
	}

	/**
	 * Send request
	 */
	protected void sendRequest(final BaseRequest request, final int dialogTitle) {

		hideKeyboard();

		Util.sendBroadcastString(mContext, "com.bellato.idcomplete.start.progress.animation");

		IDComplete.getInstance().sendBaseRequest(request, new IDComplete.OnBaseResponseListener() {
			@Override
			public void onSuccess(BaseResponse baseResponse) {

				Util.sendBroadcastString(mContext, "com.bellato.idcomplete.stop.progress.animation");

				// Example: ConfirmationType 2 calls operationWillConfirmed. A value outside 0 to 2
				// only sends the stop string and reaches no hook.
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
				Util.sendBroadcastString(mContext, "com.bellato.idcomplete.stop.progress.animation");
				operationCanceled();
				// The message is built from the error id and description by Util.errorIdToMessage
				// with mContext.
				showMessageDialog(dialogTitle, Util.errorIdToMessage(mContext, errorId, errorDescription));
			}

			@Override
			public void onNetworkFailure(int errorCode, String errorMessage) {
				Util.sendBroadcastString(mContext, "com.bellato.idcomplete.stop.progress.animation");
				showMessageDialog(dialogTitle, errorMessage);
			}
		});
	}

	/**
	 * Fire-and-forget: no keyboard hiding, no progress strings, no outcome hooks, and a null
	 * listener, so nothing is reported back here.
	 */
	protected void sendBackgroundRequest(final BaseRequest request){
		IDComplete.getInstance().sendBaseRequest(request, null);
	}

	@SuppressWarnings("all")
	@Override
	public void onAttach(Context context) {

		super.onAttach(context);
		// Stored here, so the base-context fallback in onCreate and onStart is used only when this
		// did not run.
		mContext = context;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Resolved through the outermost parent fragment, so nested fragments get the hosting
		// activity.
		mActivity = getActivity(this);

		if(mActivity != null && mContext == null) {
			mContext = mActivity.getBaseContext();
		}
	}

	@Override
	public void onStart() {

		super.onStart();

		// Re-read on every start, so mActivity follows the activity the fragment is currently in.
		mActivity = getActivity(this);

		if(mActivity != null && mContext == null) {
			mContext = mActivity.getBaseContext();
		}
	}

	/**
	 * An empty method with its own name. It is not the platform's permission callback, so it runs
	 * only if some caller invokes it.
	 */
	public void requestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {}

	/**
	 * Overridden with an empty body, so results delivered to this fragment are dropped unless a
	 * subclass overrides it again.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {}
}
