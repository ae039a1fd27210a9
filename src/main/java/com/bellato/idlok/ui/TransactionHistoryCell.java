/*
 * Adapts a list of transaction history objects into list rows, reusing a recycled row view when
 * one is passed in. Each row's merchant and amount text depend on the object's Custom value. The
 * icon and its colour come from IsNotification, or else from Status, which can also replace the
 * amount with a pending or timed-out label.
 */
package com.bellato.idlok.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bellato.idlok.R;
import com.bellato.idlok.util.Util;
import com.bellato.library.model.objects.TransactionHistoryObject;
import com.bellato.library.util.KeyValueObject;

import java.util.ArrayList;

/**
 * List adapter that binds one TransactionHistoryObject per row.
 */
public class TransactionHistoryCell extends ArrayAdapter<TransactionHistoryObject> {
    private final Context context;
    /**
     * The same list given to the ArrayAdapter constructor, so getView reads the items the adapter
     * reports.
     */
    private final ArrayList<TransactionHistoryObject> values;

    public TransactionHistoryCell(Context context, ArrayList<TransactionHistoryObject> values) {
        super(context, R.layout.transaction_history_cell, values);
        this.context = context;
        this.values = values;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);

        // Inflates only when there is no recycled view. Every branch below then sets each label it
        // uses, so values from an earlier row do not carry over.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.transaction_history_cell, parent, false);
        }

        TextView icon = convertView.findViewById(R.id.transaction_history_cell_icon);
        TextView merchantLabel = convertView.findViewById(R.id.transaction_history_cell_merchant);
        TextView accountLabel = convertView.findViewById(R.id.transaction_history_cell_account);
        TextView amountLabel = convertView.findViewById(R.id.transaction_history_cell_amount);
        TextView timeLabel = convertView.findViewById(R.id.transaction_history_cell_time);
        LinearLayout amountTimeLayout = convertView.findViewById(R.id.transaction_history_cell_amount_time);

        // position is within the adapter's count, so this indexes the shared list directly.
        TransactionHistoryObject o = values.get(position);

        // A row with no account shows an empty account label.
        accountLabel.setText((o.Account != null) ? o.Account.Name : "");
        timeLabel.setText(Util.formatDateForList(o.Time, context.getString(R.string.text_today), context.getString(R.string.text_yesterday)));

        // Custom 0 shows the merchant. Without one, it shows the "Description" custom entry,
        // matched case-insensitively, or else the first custom entry's value, and with neither
        // nothing. The amount is formatted only when present.
        if (o.Custom == 0) {
            if (o.Merchant != null) {
                merchantLabel.setText(o.Merchant);
            } else if ((o.CustomData != null) && (o.CustomData.size() > 0)) {
                // A "Description" entry takes priority over position in the list. Among several
                // matches, only the first is used.
                String someText = null;
                for (KeyValueObject kv : o.CustomData) {
                    if (kv.name().equalsIgnoreCase("Description")) {
                        someText = kv.value();
                        break;
                    }
                }
                if (someText != null) {
                    merchantLabel.setText(someText);
                } else {
                    // Without a description entry, the first custom entry is used; the size check
                    // above ensures there is one.
                    someText = o.CustomData.get(0).value();
                    merchantLabel.setText(someText);
                }
            } else {
                merchantLabel.setText("");
            }
            amountLabel.setText((o.Amount != null) ? Util.formatCurrency(o.Amount, o.Currency) : "");
        } else if (o.Custom == 3) {
            merchantLabel.setText(o.Custom1 + " " + o.Merchant);
            amountLabel.setText(Util.formatCurrency(o.Amount, o.Currency));
        } else {
            merchantLabel.setText(o.Custom1 + " " + o.Merchant);
            amountLabel.setText("");
        }

        // A notification row uses the info icon and clears the amount whatever the Custom branch
        // set. Its Status is not consulted.
        if (o.IsNotification) {
            icon.setText("\ue88f");
            icon.setTextColor(Util.getColor(context, R.color.colorCorporateInfo));
            amountLabel.setText("");
        } else {
            // Status sets the icon and colour. Pending and timed-out replace the amount with a
            // label. Done and cancelled keep the formatted amount in the status colour. An unknown
            // status clears the icon and shows the amount in the plain text colour.
            switch (o.Status) {
                // Pending
                case 0:
                    icon.setText("\ue5d3");
                    icon.setTextColor(Util.getColor(context, R.color.colorCorporatePending));
                    amountLabel.setTextColor(Util.getColor(context, R.color.colorCorporatePending));
                    amountLabel.setText(R.string.text_pending);
                    break;

                // Done
                case 1:
                    icon.setText("\ue876");
                    icon.setTextColor(Util.getColor(context, R.color.colorCorporateDone));
                    amountLabel.setTextColor(Util.getColor(context, R.color.colorCorporateDone));
                    break;

                // Cancelled
                case 2:
                    icon.setText("\ue5cd");
                    icon.setTextColor(Util.getColor(context, R.color.colorCorporateCancel));
                    amountLabel.setTextColor(Util.getColor(context, R.color.colorCorporateCancel));
                    break;

                // Timed out
                case 3:
                    icon.setText("\ue8b5");
                    icon.setTextColor(Util.getColor(context, R.color.colorCorporateTimeOut));
                    amountLabel.setTextColor(Util.getColor(context, R.color.colorCorporateTimeOut));
                    amountLabel.setText(R.string.text_time_out);
                    break;

                // An unknown status resets the amount colour, so a recycled row does not keep a
                // previous row's status colour.
                default:
                    icon.setText("");
                    amountLabel.setTextColor(Util.getColor(context, R.color.colorPrimaryTextColor));
                    break;
            }
        }

        return convertView;
    }
}
