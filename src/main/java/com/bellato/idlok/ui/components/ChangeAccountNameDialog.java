/*
 * Shows a dialog that lets the user edit an account's name, starting from the current name, and
 * hands a non-empty result to a callback. The caller must call setAccount before the dialog's view
 * is created, because onCreateView reads the name from that object; setCallback is optional. The
 * fragment is retained across configuration changes, so the account and callback set on it stay in
 * place after a rotation without being saved to a bundle.
 */
package com.bellato.idlok.ui.components;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.bellato.idlok.R;
import com.bellato.library.model.objects.AccountObject;

public class ChangeAccountNameDialog extends DialogFragment {

    private Activity mActivity;
    private AccountObject mAccount;
    private TextView mTitle;
    private EditText mNameEdit;
    private TextInputLayout mNameEditLayout;
    private Button mOkButton, mCancelButton;

    private View fragment;

    private ChangeAccountNameCallback mCallback;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setRetainInstance(true);
        // A theme of 0 leaves the dialog on the default theme for STYLE_NORMAL.
        this.setStyle(STYLE_NORMAL, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // This has to run here, before the dialog's content is set from the returned view, because
        // a window feature cannot be requested once content has been added.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        fragment = inflater.inflate(R.layout.change_account_name_dialog, container, false);

        mTitle = fragment.findViewById(R.id.change_account_title);

        mNameEditLayout = fragment.findViewById(R.id.change_account_edit_layout);
        mNameEdit = fragment.findViewById(R.id.change_account_edit_text);
        mNameEdit.setText(mAccount.Name);
        // Places the cursor after the last character, for example at 4 for the name Home, so
        // typing appends to the name.
        mNameEdit.setSelection(mAccount.Name.length());

        mNameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Any edit clears an earlier empty-name error, so the message stays only while the
                // field is left unchanged.
                mNameEditLayout.setErrorEnabled(false);
                mNameEditLayout.setError(null);
            }
        });

        mOkButton = fragment.findViewById(R.id.change_account_ok_button);
        mOkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String name = mNameEdit.getText().toString();
                // Only an empty string is rejected; a name made of spaces has a nonzero length and
                // is accepted as typed.
                if (name.length() != 0) {
                    if (mCallback != null) {
                        mCallback.onNameChanged(name);
                    }
                    // The dialog is dismissed even when no callback is set, in which case the new
                    // name goes nowhere.
                    dismiss();
                } else {
                    // On empty input the dialog stays open and shows the error under the field.
                    mNameEditLayout.setError(getString(R.string.text_field_cannot_be_empty));
                }
            }
        });

        mCancelButton = fragment.findViewById(R.id.change_account_cancel_button);
        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        return fragment;
    }

    @Override
    public void onDestroyView() {
        // A retained dialog's window is dismissed with the old activity; without this its dismiss
        // message would remove the fragment, and the dialog would not come back after a rotation.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }

    public void setAccount(AccountObject account) {
        this.mAccount = account;
    }

    public void setCallback(ChangeAccountNameCallback callback) {
        this.mCallback = callback;
    }

    public interface ChangeAccountNameCallback {
        void onNameChanged(String name);
    }

}
