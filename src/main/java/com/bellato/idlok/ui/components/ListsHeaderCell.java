/*
 * A list header row that inflates lists_header_cell into itself and sets its single title from a
 * string resource id.
 */
package com.bellato.idlok.ui.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bellato.idlok.R;

public class ListsHeaderCell extends LinearLayout {

    private LayoutInflater layoutInflater;
    private TextView mTitle;

    public ListsHeaderCell(Context context) {
        super(context);
        init(context);
    }

    public ListsHeaderCell(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Both constructors run this, so mTitle is found before setTitle can be called.
     */
    private void init(Context context) {
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        layoutInflater.inflate(R.layout.lists_header_cell, this, true);

        mTitle = findViewById(R.id.lists_header_title);
    }

    /**
     * Takes a string resource id rather than text, so this header's title can only come from
     * resources.
     */
    public void setTitle(int sid) {
        mTitle.setText(sid);
    }

}
