/*
 * A TextView drawn in the Ubuntu Light font, which both constructors load from the app's assets
 * through setUbuntuFont right after the superclass constructor.
 */
package com.bellato.idlok.ui.components;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class UbuntuLightTextView extends TextView {

    public UbuntuLightTextView(Context context) {
        super(context);
        setUbuntuFont(context);
    }

    public UbuntuLightTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setUbuntuFont(context);
    }

    /**
     * Creates a new Typeface from the asset on each call and replaces any typeface set earlier,
     * including one from XML attributes.
     */
    public void setUbuntuFont(Context context) {
        Typeface font = Typeface.createFromAsset(context.getAssets(),"fonts/Ubuntu-Light.ttf");
        setTypeface(font);
    }

}
