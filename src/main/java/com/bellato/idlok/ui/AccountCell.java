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

/**
 * List adapter for the session's accounts. Each account row shows the name and the UIN, and one
 * extra "add account" row follows the accounts.
 */
public class AccountCell extends ArrayAdapter<AccountObject> {
    public final static int TYPE_ACCOUNT = 0;
    public final static int TYPE_ADD = 1;

    private final Context context;
    private final ArrayList<AccountObject> values;

    public AccountCell(Context context, ArrayList<AccountObject> values) {
        super(context, R.layout.account_cell, values);
        this.context = context;
        this.values = values;
    }

    @Override
    public int getCount() {
        // The add row sits just past the last account, so two accounts give 3 rows.
        return values.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        return position == values.size() ? TYPE_ADD : TYPE_ACCOUNT;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        int type = getItemViewType(position);
        // A recycled view always has the type of the position, so only a missing view is inflated.
        if (convertView == null) {
            convertView = inflater.inflate(type == TYPE_ADD ? R.layout.account_add_cell : R.layout.account_cell,
                    parent, false);
        }

        // The add row carries its text in its layout; only account rows are filled here.
        if (type == TYPE_ACCOUNT) {
            TextView nameLabel = convertView.findViewById(R.id.account_cell_name);
            TextView uinLabel = convertView.findViewById(R.id.account_cell_uin);

            AccountObject account = values.get(position);
            nameLabel.setText(account.Name);
            uinLabel.setText(account.UIN);
        }

        return convertView;
    }
}
