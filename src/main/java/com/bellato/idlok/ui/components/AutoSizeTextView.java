package com.bellato.idlok.ui.components;

import android.content.Context;
import android.support.v4.widget.TextViewCompat;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.util.TypedValue;

/**
 * TextView that shrinks its text, down to 12sp, until it fits the view's bounds. The text size
 * set in XML is the largest size used. Only a view with a bounded height can shrink its text.
 */
public class AutoSizeTextView extends AppCompatTextView {

    private static final int MIN_TEXT_SIZE_SP = 12;

    public AutoSizeTextView(Context context) {
        super(context);
        init();
    }

    public AutoSizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        int maxSize = (int) getTextSize();
        int minSize = Math.min(maxSize, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                MIN_TEXT_SIZE_SP, getResources().getDisplayMetrics()));
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(this, minSize, maxSize, 1,
                TypedValue.COMPLEX_UNIT_PX);
    }
}
