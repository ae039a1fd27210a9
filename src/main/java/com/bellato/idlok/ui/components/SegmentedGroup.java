package com.bellato.idlok.ui.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RadioGroup;

/**
 * Radio group whose listener gets the checked button and its tag. It is called for a tap and for
 * check() or clearCheck() from code; after clearCheck the button and the tag are null.
 */
public class SegmentedGroup extends RadioGroup {

    private SegmentedGroupListener mListener;

    public SegmentedGroup(Context context) {
        super(context);
        init();
    }

    public SegmentedGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // RadioGroup calls this for every change of the checked id, whoever makes it.
        super.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (mListener != null) {
                    View radioButton = checkedId != View.NO_ID ? findViewById(checkedId) : null;
                    Object tag = radioButton != null ? radioButton.getTag() : null;
                    mListener.OnCheckChanged(SegmentedGroup.this, radioButton, tag != null ? tag.toString() : null);
                }
            }
        });
    }

    public void setSegmentedGroupListener(SegmentedGroupListener listener) {
        mListener = listener;
    }

    public interface SegmentedGroupListener {
        void OnCheckChanged(SegmentedGroup group, View radioButton, String radioButtonTag);
    }
}
