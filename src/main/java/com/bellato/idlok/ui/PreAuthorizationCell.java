/*
 * Turns a list of PreAuthorizationObject values into list rows, each showing a name, an amount
 * range, a period, an account and a status icon. An optional trailing row prompts the user to add
 * a pre-authorization. getCount, getItemViewType and getViewTypeCount agree on the row layout:
 * positions 0 to size-1 are items, and position size is the add row, which exists only when
 * showAddLink is set. getView inflates a layout only when no recycled view is given, then fills
 * the view according to its type.
 */
package com.bellato.idlok.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.bellato.idlok.R;
import com.bellato.idlok.util.Util;
import com.bellato.library.model.objects.PreAuthorizationObject;

import java.util.ArrayList;
import java.util.Date;

public class PreAuthorizationCell extends ArrayAdapter<PreAuthorizationObject> {
    public final static int TYPE_ITEM = 0;
    public final static int TYPE_ADD = 1;

    private final Context context;

    /**
     * The same list that is handed to the superclass; counts and lookups read it directly.
     */
    private final ArrayList<PreAuthorizationObject> values;
    private final boolean showAddLink;

    public PreAuthorizationCell(Context context, ArrayList<PreAuthorizationObject> values, boolean showAddLink) {
        super(context, R.layout.pre_authorization_cell, values);
        this.context = context;
        this.values = values;
        this.showAddLink = showAddLink;
    }

    /**
     * Adds one for the add row, so three items with showAddLink give four rows.
     */
    @Override
    public int getCount() {
        int result = values.size();

        if (showAddLink) {
            result += 1;
        }

        return result;
    }

    @Override
    public int getItemViewType(int position) {
        int result;

        // Only the position just past the last item is the add row, and it is reached only when
        // getCount includes it.
        if (position == values.size()) {
            result = TYPE_ADD;
        } else {
            result = TYPE_ITEM;
        }

        return result;
    }

    @Override
    public int getViewTypeCount() {
        int result;

        // Reports a second type only when the add row exists; otherwise only TYPE_ITEM (0) is
        // used, which stays below the count of 1.
        if (showAddLink) {
            result = 2;
        } else {
            result = 1;
        }

        return result;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        int type = getItemViewType(position);
        // Inflates only for a new row; a recycled view is reused as it is, relying on the list to
        // pass back a view of the same type.
        if (convertView == null) {
            switch (type) {
                case TYPE_ITEM:
                    convertView = inflater.inflate(R.layout.pre_authorization_cell, parent, false);
                    break;

                case TYPE_ADD:
                    convertView = inflater.inflate(R.layout.lists_add_cell, parent, false);
                    break;
            }
        }

        switch (type) {
            case TYPE_ITEM: {
                TextView iconLabel = convertView.findViewById(R.id.pre_authorization_cell_icon);
                TextView nameLabel = convertView.findViewById(R.id.pre_authorization_list_cell_name);
                TextView amountLabel = convertView.findViewById(R.id.pre_authorization_list_cell_amount);
                TextView periodLabel = convertView.findViewById(R.id.pre_authorization_list_cell_period);
                TextView accountLabel = convertView.findViewById(R.id.pre_authorization_list_cell_account);

                PreAuthorizationObject preAuth = values.get(position);
                nameLabel.setText(preAuth.Name);
                amountLabel.setText(String.format("%s: %s - %s",
                        context.getString(R.string.text_amount),
                        Util.formatMoney(preAuth.MinAmount, preAuth.Account != null ? preAuth.Account.Currency : null),
                        Util.formatMoney(preAuth.MaxAmount, preAuth.Account != null ? preAuth.Account.Currency : null)));
                periodLabel.setText(Util.humanReadablePeriod(preAuth.StartDate, preAuth.EndDate));
                accountLabel.setText(preAuth.Account != null ? preAuth.Account.Name : "");

                // Each known status sets the icon and the name colour on every bind, because a
                // recycled row keeps whatever the previous item set.
                switch (preAuth.Status) {
                    case 0:  // open
                        // An open pre-authorization whose end date has already passed is shown as
                        // timed out rather than pending.
                        if (preAuth.EndDate.after(new Date())) {
                            iconLabel.setText("\ue83a");
                            iconLabel.setTextColor(Util.getColor(context, R.color.colorCorporatePending));
                            nameLabel.setTextColor(Util.getColor(context, R.color.colorCorporatePending));
                        } else {
                            iconLabel.setText("\ue8b5");
                            iconLabel.setTextColor(Util.getColor(context, R.color.colorCorporateTimeOut));
                            nameLabel.setTextColor(Util.getColor(context, R.color.colorCorporateTimeOut));
                        }
                        break;

                    case 1:  // done
                        iconLabel.setText("\ue876");
                        iconLabel.setTextColor(Util.getColor(context, R.color.colorCorporateDone));
                        nameLabel.setTextColor(Util.getColor(context, R.color.colorCorporateDone));
                        break;

                    case 2:  // cancelled
                        iconLabel.setText("\ue5cd");
                        iconLabel.setTextColor(Util.getColor(context, R.color.colorCorporateCancel));
                        nameLabel.setTextColor(Util.getColor(context, R.color.colorCorporateCancel));
                        break;

                    default:
                        // An unknown status clears the icon and shows the name in the plain text
                        // colour, whatever this recycled view showed before.
                        iconLabel.setText("");
                        nameLabel.setTextColor(Util.getColor(context, R.color.colorPrimaryTextColor));
                        break;
                }
            }
            break;

            case TYPE_ADD: {
                TextView addLabel = convertView.findViewById(R.id.lists_add_text);
                // The add row's text is set on every bind, whether the view is new or recycled.
                addLabel.setText(R.string.text_add_pre_authorization);
            }
            break;
        }

        return convertView;
    }
}
