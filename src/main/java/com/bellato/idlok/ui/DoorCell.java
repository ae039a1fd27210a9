/*
 * Adapts a list of DoorObject items to list rows, showing each door's name and its accuracy in
 * metres to two decimal places.
 */
package com.bellato.idlok.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.bellato.idlok.R;
import com.bellato.idlok.model.data.DoorObject;

import java.util.ArrayList;
import java.util.Locale;

/**
 * ListView cell for doors
 */

public class DoorCell extends ArrayAdapter<DoorObject> {
    private final Context context;
    private final ArrayList<DoorObject> values;

    public DoorCell(Context context, ArrayList<DoorObject> values) {
        super(context, R.layout.door_cell, values);
        this.context = context;
        this.values = values;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.door_cell, parent, false);
        }

        DoorObject door = values.get(position);

        TextView nameLabel = convertView.findViewById(R.id.doors_list_cell_name);
        TextView accuracyLabel = convertView.findViewById(R.id.doors_list_cell_accuracy);

        nameLabel.setText(door.name);
        // Formats with the default locale, so an accuracy of 3.456 shows as "Accuracy: 3.46m", or
        // with a comma as the decimal separator in locales that use one.
        accuracyLabel.setText(String.format(Locale.getDefault(), "Accuracy: %.2fm", door.accuracy));

        return convertView;
    }
}
