package com.bellato.idlok.ui.components;

import android.content.Context;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.bellato.idlok.R;

/**
 * Phone number field. The phone_edit layout is inflated into this view; text watchers, the error
 * and the enabled state go to its edit text, and requestFocus reaches it as the first focusable
 * child.
 */
public class PhoneEdit extends LinearLayout {

    private LayoutInflater layoutInflater;

    private TextInputLayout mLayout;
    private EditText mEdit;

    public PhoneEdit(Context context) {
        super(context);
        init(context);
    }

    public PhoneEdit(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        layoutInflater.inflate(R.layout.phone_edit, this, true);

        mLayout = findViewById(R.id.phone_edit_layout);
        mEdit = findViewById(R.id.phone_edit_text);

        // Callers set the error but never clear it, so any edit clears it here.
        mEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                mLayout.setErrorEnabled(false);
                mLayout.setError(null);
            }
        });
    }

    /**
     * A null number (the device may not know its own) leaves the field as it is.
     */
    public void setPhoneNumber(String phoneNumber) {
        if (phoneNumber != null) {
            mEdit.setText(phoneNumber);
            mEdit.setSelection(phoneNumber.length());
        }
    }

    /**
     * Never null; surrounding spaces are dropped, so a blank field gives "".
     */
    public String getPhoneNumber() {
        return mEdit.getText().toString().trim();
    }

    public void setError(String error) {
        mLayout.setErrorEnabled(error != null);
        mLayout.setError(error);
    }

    public void addTextChangedListener(TextWatcher watcher) {
        mEdit.addTextChangedListener(watcher);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        mEdit.setEnabled(enabled);
    }
}
