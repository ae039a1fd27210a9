/*
 * Builds a menu row by inflating the account_menu_cell layout into this LinearLayout and exposing
 * setters for its title and image. Both constructors run init, so the child views exist before any
 * setter is called.
 */
package com.bellato.idlok.ui.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bellato.idlok.R;

public class AccountMenuCell extends LinearLayout {

    private LayoutInflater layoutInflater;

    private TextView mTitle;
    private ImageView mImage;

    public AccountMenuCell(Context context) {
        super(context);
        init(context);
    }

    public AccountMenuCell(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Passing true as the last argument attaches the inflated layout to this view, which is what
     * lets the findViewById calls below find the child views.
     */
    private void init(Context context) {
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        layoutInflater.inflate(R.layout.account_menu_cell, this, true);

        mImage = findViewById(R.id.account_menu_cell_image);
        mTitle = findViewById(R.id.account_menu_cell_name);
    }

    public void setTitle(int sid) {
        mTitle.setText(sid);
    }

    public void setImage(int rid) {
        mImage.setImageResource(rid);
    }
}
