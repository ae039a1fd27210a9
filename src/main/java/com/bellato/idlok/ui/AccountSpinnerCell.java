/*
 * Adapter that shows accounts in a spinner. The closed spinner and each drop-down row both display
 * an account's Name and UIN, using two different layouts. Rows are read by position from the list
 * given to the constructor, which the adapter keeps and counts directly.
 */
package com.bellato.idlok.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.bellato.idlok.R;
import com.bellato.library.model.objects.AccountObject;

import java.util.ArrayList;

public class AccountSpinnerCell extends ArrayAdapter<AccountObject> {
    private final Context context;
    private final ArrayList<AccountObject> values;

    public AccountSpinnerCell(Context context, ArrayList<AccountObject> values) {
        super(context, R.layout.accounts_spinner_cell, values);
        this.context = context;
        this.values = values;
    }

    /**
     * Counts the list held here, the same one passed to the base class, so its size always matches
     * what getView and getDropDownView index into.
     */
    @Override
    public int getCount() {
        return values.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A recycled view is reused as it is, and a new one is inflated only when none is given.
        // In both cases the two text views are refilled for this position.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.accounts_spinner_cell, parent, false);
        }

        TextView name = convertView.findViewById(R.id.account_spinner_title);
        TextView uin = convertView.findViewById(R.id.accounts_spinner_description);

        AccountObject account = values.get(position);
        name.setText(account.Name);
        uin.setText(account.UIN);

        return convertView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (convertView == null) {
            // Drop-down rows use a separate layout with their own view ids, but show the same Name
            // and UIN as the closed spinner.
            convertView = inflater.inflate(R.layout.accounts_spinner_drop_down_cell, parent, false);
        }

        TextView accountName = convertView.findViewById(R.id.accounts_spinner_drop_down_cell_name);
        TextView accountDescription = convertView.findViewById(R.id.accounts_spinner_drop_down_cell_description);

        AccountObject account = values.get(position);
        accountName.setText(account.Name);
        accountDescription.setText(account.UIN);

        return convertView;
    }

    /**
     * Same as values.get: it throws IndexOutOfBoundsException for an index outside 0 to getCount()
     * minus 1.
     */
    public AccountObject getAccount(int index) {
        return values.get(index);
    }
}
