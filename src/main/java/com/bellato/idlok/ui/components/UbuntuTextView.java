/*
 * A TextView drawn in the Ubuntu Regular font, which both constructors load from the app's assets
 * through setUbuntuFont after the superclass constructor.
 */
package com.bellato.idlok.ui.components;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class UbuntuTextView extends TextView {

    public UbuntuTextView(Context context) {
        super(context);
        setUbuntuFont(context);
    }

    public UbuntuTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setUbuntuFont(context);
    }

    /**
     * Replaces any typeface set earlier, including one from XML attributes, with a newly created
     * one.
     */
    public void setUbuntuFont(Context context) {
        Typeface font = Typeface.createFromAsset(context.getAssets(),"fonts/Ubuntu-Regular.ttf");
        setTypeface(font);
    }

}
