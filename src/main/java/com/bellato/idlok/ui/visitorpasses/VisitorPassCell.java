/*
 * Adapts a list of visitor passes to rows showing a person's name and the pass's start and end
 * date and time. In grantor mode each row names the visitor, otherwise it names the grantor.
 */
package com.bellato.idlok.ui.visitorpasses;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.bellato.idlok.R;
import com.bellato.idlok.model.data.VisitorPassObject;
import com.bellato.idlok.util.Util;

import java.util.ArrayList;

/**
 * The backing list is kept so getView can read passes by position directly.
 */
public class VisitorPassCell extends ArrayAdapter<VisitorPassObject> {
    private final Context context;
    private final ArrayList<VisitorPassObject> values;
    private final boolean isGrantorMode;
    /**
     * Both labels are looked up and upper-cased once in the constructor, using the default locale,
     * instead of on every row bind.
     */
    private final String textFrom;
    private final String textTo;

    public VisitorPassCell(Context context, ArrayList<VisitorPassObject> values, boolean isGrantorMode) {
        super(context, R.layout.visitor_pass_cell, values);
        this.context = context;
        this.values = values;
        this.isGrantorMode = isGrantorMode;

        this.textFrom = context.getString(R.string.text_from).toUpperCase();
        this.textTo = context.getString(R.string.text_to).toUpperCase();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Recycled rows are reused as they are; only a missing row is inflated, and every bind
        // overwrites all three labels so no stale text remains.
        if (convertView == null)
            convertView = inflater.inflate(R.layout.visitor_pass_cell, parent, false);

        TextView fullNameLabel = convertView.findViewById(R.id.visitor_pass_cell_fullname);
        TextView startDateLabel = convertView.findViewById(R.id.visitor_pass_cell_start_date);
        TextView endDateLabel = convertView.findViewById(R.id.visitor_pass_cell_end_date);

        VisitorPassObject pass = values.get(position);

        // The grantor sees whom each pass was issued to, the visitor sees who issued it.
        if (isGrantorMode) {
            fullNameLabel.setText(String.format("%s %s", pass.VisitorFirstName, pass.VisitorLastName));
        }else {
            fullNameLabel.setText(String.format("%s %s", pass.GrantorFirstName, pass.GrantorLastName));
        }

        // Reads as the upper-cased label, a colon, then the short date and short time of
        // EffectiveFrom separated by a space; the end line follows the same pattern.
        startDateLabel.setText(String.format("%s: %s %s", textFrom, Util.formatShortNoTime(pass.EffectiveFrom), Util.formatShortTime(pass.EffectiveFrom)));
        endDateLabel.setText(String.format("%s: %s %s", textTo, Util.formatShortNoTime(pass.EffectiveTo), Util.formatShortTime(pass.EffectiveTo)));

        return convertView;
    }
}
