/*
 * Adapts a list of VisitorDoorObject items to rows that show each door's name and either a
 * selected or an unselected icon, chosen by the item's selected flag.
 */
package com.bellato.idlok.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.bellato.idlok.R;
import com.bellato.idlok.model.data.VisitorDoorObject;
import com.bellato.idlok.ui.components.IconTextView;

import java.util.ArrayList;

public class DoorSelectableCell extends ArrayAdapter<VisitorDoorObject> {
    private final Context context;
    private final ArrayList<VisitorDoorObject> values;

    public DoorSelectableCell(Context context, ArrayList<VisitorDoorObject> values) {
        super(context, R.layout.door_selectable_cell, values);
        this.context = context;
        this.values = values;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.door_selectable_cell, parent, false);
        }

        VisitorDoorObject door = values.get(position);

        TextView nameLabel = convertView.findViewById(R.id.doors_selectable_cell_name);
        IconTextView unselected = convertView.findViewById(R.id.doors_selectable_cell_unselected);
        IconTextView selected = convertView.findViewById(R.id.doors_selectable_cell_selected);

        nameLabel.setText(door.Name);
        // Exactly one of the two icons is visible at a time. INVISIBLE rather than GONE keeps the
        // hidden icon's space in the row.
        unselected.setVisibility(!door.selected ? View.VISIBLE : View.INVISIBLE);
        selected.setVisibility(!door.selected ? View.INVISIBLE : View.VISIBLE);

        return convertView;
    }
}
