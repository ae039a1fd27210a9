/*
 * A settings row with a title, an on/off indicator and an arrow, built by inflating
 * policy_menu_cell into this layout. The on and off indicators are two separate views that
 * setState switches as a pair.
 */
package com.bellato.idlok.ui.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bellato.idlok.R;

public class PolicyMenuCell extends LinearLayout {

    private LayoutInflater layoutInflater;

    private TextView mTitle;
    private TextView mStateOn, mStateOff;
    private TextView mArrow;

    public PolicyMenuCell(Context context) {
        super(context);
        init(context);
    }

    public PolicyMenuCell(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        layoutInflater.inflate(R.layout.policy_menu_cell, this, true);

        mTitle = findViewById(R.id.policy_menu_cell_name);

        mStateOn = findViewById(R.id.policy_menu_cell_state_on);
        mStateOff = findViewById(R.id.policy_menu_cell_state_off);

        mArrow = findViewById(R.id.policy_menu_cell_arrow);
    }

    public void setTitle(int sid) {
        mTitle.setText(sid);
    }

    /**
     * Shows exactly one of the two indicators; GONE also drops the hidden one from layout, so it
     * takes up no space.
     */
    public void setState(boolean checked) {
        mStateOn.setVisibility(checked ? VISIBLE : GONE);
        mStateOff.setVisibility(checked ? GONE : VISIBLE);
    }

    public void setArrowVisibility(boolean visible) {
        // INVISIBLE rather than GONE keeps the arrow's space, so hiding it does not shift the rest
        // of the row.
        mArrow.setVisibility(visible ? VISIBLE : INVISIBLE);
    }
}
