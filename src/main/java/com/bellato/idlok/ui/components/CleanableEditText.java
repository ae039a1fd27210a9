package com.bellato.idlok.ui.components;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Text input for amounts, with the font and disabled colour of UbuntuEditText.
 */
public class CleanableEditText extends UbuntuEditText {

    public CleanableEditText(Context context) {
        super(context);
    }

    public CleanableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CleanableEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
