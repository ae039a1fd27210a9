/*
 * Sets a new six-character PIN after the user confirms the account password. Watchers clear each
 * field's error, mark the form modified, and move focus to the confirmation field once six
 * characters are typed. The OK menu item runs okClicked, which validates in order and sends a
 * SetPincodeRequest only when every check passes. On success, the encrypted PIN used for biometric
 * unlock is re-saved if that option is on, and the fragment returns to the back stack.
 */
package com.bellato.idlok.ui.settings;

import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.bellato.idlok.KeysService;
import com.bellato.idlok.R;
import com.bellato.idlok.SessionService;
import com.bellato.idlok.ui.BaseFragment;
import com.bellato.idlok.util.SettingsHelper;
import com.bellato.library.model.requests.SetPincodeRequest;

public class ChangePinFragment extends BaseFragment {

    private View fragment;
    private TextInputLayout mPasswordLayout;
    private EditText mPassword;
    private TextInputLayout mPinLayout;
    private EditText mPin;
    private TextInputLayout mConfirmPinLayout;
    private EditText mConfirmPin;

    public ChangePinFragment() {}

	@Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        fragment = inflater.inflate(R.layout.fragment_change_pin, container, false);

        mPasswordLayout = fragment.findViewById(R.id.change_pin_password_layout);
        mPinLayout = fragment.findViewById(R.id.change_pin_pin_layout);
        mConfirmPinLayout = fragment.findViewById(R.id.change_ping_confirm_pin_layout);

        mPassword = fragment.findViewById(R.id.change_pin_password);
        mPin = fragment.findViewById(R.id.change_pin_pin);
        mConfirmPin = fragment.findViewById(R.id.change_pin_confirm_pin);

        // setup observers
        mPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                // Typing clears this field's error and flags unsaved changes through mModify.
                mModify = true;
                mPasswordLayout.setErrorEnabled(false);
                mPasswordLayout.setError(null);
            }
        });
        mPin.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                mModify = true;
                mPinLayout.setErrorEnabled(false);
                mPinLayout.setError(null);
                // Reaching exactly six characters moves focus on to the confirmation field; other
                // lengths leave focus where it is.
                if(s.length() == 6) {
                    mConfirmPin.requestFocus();
                }
            }
        });
        mConfirmPin.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                mModify = true;
                mConfirmPinLayout.setErrorEnabled(false);
                mConfirmPinLayout.setError(null);
            }
        });

        setHasOptionsMenu(true);
        setTitle(R.string.text_change_pin);

        return fragment;
	}
	
    @Override
    public void onCreateOptionsMenu(Menu menu,MenuInflater inflater) {
    	// Adds the OK action that onOptionsItemSelected routes to okClicked.
    	inflater.inflate(R.menu.ok_menu, menu);
    	super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean result;
    	switch (item.getItemId()) {
	    	case R.id.menu_ok:
				okClicked();
				result = true;
				break;
			
			default:
				result = super.onOptionsItemSelected(item);
				break;
    	}
    	
    	return result;
    }
    
	/**
	 * Checks run in this order and stop at the first failure: password non-empty, PIN and
	 * confirmation exactly six characters each, the two equal, then the password equal to the
	 * session copy. For example, "12345" fails the length check, and "123456" against "123457"
	 * fails the match. Only length is checked here.
	 */
	void okClicked() {
		String password = mPassword.getText().toString();
		String pin = mPin.getText().toString();
		String confirmpin = mConfirmPin.getText().toString();
		
		if(password.length() == 0) {
			mPasswordLayout.setErrorEnabled(true);
			mPasswordLayout.setError(getString(R.string.text_password_cannot_be_empty));
		}
		else if(pin.length() != 6) {
			mPinLayout.setErrorEnabled(true);
			mPinLayout.setError(getString(R.string.text_pin_must_be_6_digits));
		}
		else if(confirmpin.length() != 6) {
			mConfirmPinLayout.setErrorEnabled(true);
			mConfirmPinLayout.setError(getString(R.string.text_pin_must_be_6_digits));
		}
		else if(pin.compareTo(confirmpin) != 0) {
			mConfirmPinLayout.setErrorEnabled(true);
			mConfirmPinLayout.setError(getString(R.string.text_pins_do_not_match));
		}
		else if(SessionService.getInstance().password.compareTo(password) != 0) {
			mPasswordLayout.setErrorEnabled(true);
			mPasswordLayout.setError(getString(R.string.text_current_password_is_invalid));
		}
		else {
			// all validations good
			SetPincodeRequest request = new SetPincodeRequest();
			request.apptype = "IDComplete";
			request.username = SessionService.getInstance().username;
			// The request pairs the current password, as proof, with the new PIN.
			request.password = password;
			request.pincode = pin;

			sendRequest(request, R.string.text_change_pin);
		}
	}

    @Override
    protected void operationSucceeded() {
        super.operationSucceeded();

        Log.d(this.getClass().getName(), "Pin successfully changed");
        Toast.makeText(mActivity, R.string.text_pin_change_successful, Toast.LENGTH_SHORT).show();
        // The PIN is read back from the field after success, so the field must still hold the
        // value that was sent.
        String pin = mPin.getText().toString();

        // update biometrics for pincode if enabled
        if(SettingsHelper.readUsePinBiometrics(mContext)) {
            // The stored PIN is re-encrypted with the new value so biometric PIN entry matches it;
            // this is skipped when the option is off.
            SettingsHelper.saveUsePinBiometricsForPincode(mContext, KeysService.tripleDesEncryptData(pin));
        }

        goBackStack();
    }


    @Override
    protected void operationCanceled() {
        // On cancel, the fields keep their input so the user can edit and retry.
        super.operationCanceled();

        Log.d(this.getClass().getName(), "Operation successfully canceled");
        Toast.makeText(mActivity, R.string.text_operation_successfully_canceled, Toast.LENGTH_SHORT).show();
    }
}
