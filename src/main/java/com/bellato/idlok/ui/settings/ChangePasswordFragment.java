/*
 * Changes the account password through a three-field form. Each field's watcher marks the form
 * modified and clears that field's error. The OK menu item runs okClicked, which validates in a
 * fixed order, shows the first failure only, and sends a ChangePasswordRequest when every check
 * passes. On success, the session password becomes the new one, the stored login biometrics are
 * re-saved encrypted if that option is on, and the fragment returns to the back stack.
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
import com.bellato.library.model.requests.ChangePasswordRequest;

public class ChangePasswordFragment extends BaseFragment {

    View fragment;
    TextInputLayout mPasswordLayout;
    EditText mPassword;
    TextInputLayout mNewPasswordLayout;
    EditText mNewPassword;
    TextInputLayout mConfirmPasswordLayout;
    EditText mConfirmPassword;

	public ChangePasswordFragment() {}
	
	@Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        fragment = inflater.inflate(R.layout.fragment_change_password, container, false);

        mPasswordLayout = fragment.findViewById(R.id.change_password_password_layout);
        mNewPasswordLayout = fragment.findViewById(R.id.change_password_new_password_layout);
        mConfirmPasswordLayout = fragment.findViewById(R.id.change_password_confirm_password_layout);

        mPassword = fragment.findViewById(R.id.change_password_password);
        mNewPassword = fragment.findViewById(R.id.change_password_new_password);
        mConfirmPassword = fragment.findViewById(R.id.change_password_confirm_password);

        // setup observers
        mPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override
            public void afterTextChanged(Editable s) {
                mModify = true;
                mPasswordLayout.setErrorEnabled(false);
                mPasswordLayout.setError(null);
            }
        });
        mNewPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override
            public void afterTextChanged(Editable s) {
                mModify = true;
                mNewPasswordLayout.setErrorEnabled(false);
                mNewPasswordLayout.setError(null);
            }
        });
        mConfirmPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override
            public void afterTextChanged(Editable s) {
                mModify = true;
                mConfirmPasswordLayout.setErrorEnabled(false);
                mConfirmPasswordLayout.setError(null);
            }
        });

        setHasOptionsMenu(true);
        setTitle(R.string.text_change_password);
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
	 * Checks stop at the first failure, so an empty current password together with mismatched new
	 * passwords shows only the current-password error. The current password is compared with the
	 * session copy before any request is sent.
	 */
	void okClicked() {
		String password = mPassword.getText().toString();
		String newpassword = mNewPassword.getText().toString();
		String confirmpassword = mConfirmPassword.getText().toString();
		
		if(password.length() == 0) {
			mPasswordLayout.setErrorEnabled(true);
			mPasswordLayout.setError(getString(R.string.text_password_cannot_be_empty));
		}
		else if(newpassword.length() == 0) {
			mNewPasswordLayout.setError(getString(R.string.text_password_cannot_be_empty));
		}
		else if(confirmpassword.length() == 0) {
			mConfirmPasswordLayout.setErrorEnabled(true);
			mConfirmPasswordLayout.setError(getString(R.string.text_confirm_password_field_cannot_be_empty));
		}
		else if(newpassword.compareTo(confirmpassword) != 0) {
			mConfirmPasswordLayout.setErrorEnabled(true);
			mConfirmPasswordLayout.setError(getString(R.string.text_passwords_do_not_match));
		}
		else if(SessionService.getInstance().password.compareTo(password) != 0) {
			mPasswordLayout.setErrorEnabled(true);
			mPasswordLayout.setError(getString(R.string.text_current_password_is_invalid));
		}
		else {
			// all validations good
			ChangePasswordRequest request = new ChangePasswordRequest();
			request.apptype = "IDComplete";
			request.username = SessionService.getInstance().username;
			// The server receives the current password as proof together with the new password.
			request.password = password; // current password
			request.newPassword = newpassword;
			
			sendRequest(request, R.string.text_change_password);
		}
	}

    @Override
    protected void operationSucceeded() {
        super.operationSucceeded();

        Log.d(this.getClass().getName(), "Password successfully reseted");
        Toast.makeText(mActivity, R.string.text_password_change_successful, Toast.LENGTH_SHORT).show();
        SessionService session = SessionService.getInstance();
        // Later requests and the check in okClicked use the session copy, so it takes the new
        // password from the field, which must still hold the submitted value.
        session.password = mNewPassword.getText().toString();

        // update biometrics for username if enabled
        if(SettingsHelper.readUseLoginBiometrics(mContext)) {
            SettingsHelper.saveUseLoginBiometricsForUsername(mContext, KeysService.tripleDesEncryptData(session.username), KeysService.tripleDesEncryptData(session.password));
        }

        goBackStack();
    }

    @Override
    protected void operationCanceled() {
        // On cancel, the fields and the session password are left unchanged, so the user can edit
        // and retry.
        super.operationCanceled();

        Log.d(this.getClass().getName(), "Operation successfully canceled");
        Toast.makeText(mActivity, R.string.text_operation_successfully_canceled, Toast.LENGTH_SHORT).show();
    }
}
