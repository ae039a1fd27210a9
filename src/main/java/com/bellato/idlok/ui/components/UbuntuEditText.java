/*
 * A TextInputEditText drawn in the Ubuntu Regular font from the app's assets, whose text colour
 * follows its enabled state.
 */
package com.bellato.idlok.ui.components;

import android.content.Context;
import android.graphics.Typeface;
import android.support.design.widget.TextInputEditText;
import android.util.AttributeSet;

import com.bellato.idlok.R;

public class UbuntuEditText extends TextInputEditText {

    public UbuntuEditText(Context context) {
        super(context);
        setUbuntuFont(context);
    }

    public UbuntuEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setUbuntuFont(context);
    }

    /**
     * This three-argument constructor, which the text views in this package lack, applies the same
     * font.
     */
    public UbuntuEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setUbuntuFont(context);
    }

    public void setUbuntuFont(Context context) {
        Typeface font = Typeface.createFromAsset(context.getAssets(),"fonts/Ubuntu-Regular.ttf");
        setTypeface(font);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Enabling or disabling the field also switches its text colour, to the primary text
        // colour when enabled and to the secondary one when disabled.
        this.setTextColor(enabled ? getResources().getColor(R.color.colorPrimaryTextColor) : getResources().getColor(R.color.colorSecondaryTextColor));
    }
}
