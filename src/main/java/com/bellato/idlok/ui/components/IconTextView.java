/*
 * A TextView that draws its text with the MaterialIcons font from the app's assets, so its
 * characters are drawn with that icon font's glyphs; both constructors apply the font.
 */
package com.bellato.idlok.ui.components;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class IconTextView extends TextView {

    public IconTextView(Context context) {
        super(context);
        setIconFont(context);
    }

    public IconTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setIconFont(context);
    }

    public void setIconFont(Context context) {
        Typeface iconFont = Typeface.createFromAsset(context.getAssets(),"fonts/MaterialIcons-Regular.ttf");
        setTypeface(iconFont);
    }

}
