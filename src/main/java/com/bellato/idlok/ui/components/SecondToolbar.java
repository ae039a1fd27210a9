/*
 * A toolbar strip that inflates second_toolbar into itself and sets its title from a resource id
 * or a string, either as given or upper-cased.
 */
package com.bellato.idlok.ui.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bellato.idlok.R;

public class SecondToolbar extends LinearLayout {

    /**
     * Kept so setCapsTitle(int) can turn the resource id into a string before upper-casing it.
     */
    private Context mContext;
    private LayoutInflater layoutInflater;

    private TextView mTitle;

    public SecondToolbar(Context context) {
        super(context);
        init(context);
    }

    public SecondToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        mContext = context;
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        layoutInflater.inflate(R.layout.second_toolbar, this, true);

        mTitle = findViewById(R.id.second_toolbar_title);
    }

    public void setTitle(int sid) {
        mTitle.setText(sid);
    }

    public void setTitle(String title) {
        // A null title is ignored and the current text stays.
        if (title != null) {
            mTitle.setText(title);
        }
    }

    public void setCapsTitle(int sid) {
       this.setCapsTitle(mContext.getString(sid));
    }

    public void setCapsTitle(String title) {
        // Unlike setTitle(String), this does not check for null; toUpperCase follows the default
        // locale, so doors becomes DOORS.
        mTitle.setText(title.toUpperCase());
    }
}
