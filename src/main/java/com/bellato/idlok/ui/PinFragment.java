/*
 * Collects a six-digit PIN through an on-screen keypad and passes it to the host activity, which
 * must implement the nested listener interface. Digits accumulate in mPin, and after each change
 * updatePin redraws six indicator slots, filling one per digit entered and showing the OK button
 * only when all six are present. The cancel button doubles as backspace: mCancel is true only
 * while the PIN is empty, and then the button reports cancel to the listener instead of deleting.
 * OK and cancel both disable every keypad button before calling the listener, and only
 * enableControls(true) turns them back on.
 */
package com.bellato.idlok.ui;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.bellato.idlok.R;

/**
 * Activities that contain this fragment must implement the
 * interface to handle events.
 */
public class PinFragment extends Fragment {

    /**
     * Set in onAttach and cleared in onDetach; onOK and onCancel do nothing while it is null.
     */
    OnPinFragmentInteractionListener mListener;

    public interface OnPinFragmentInteractionListener {
        /**
         * Receives the digits entered so far as a string, e.g. "123456".
         */
        void onPinOK(String PIN);
        void onPinCancel();
    }

    View        fragment;

    TextView    mEditPin1, mEditPin2, mEditPin3, mEditPin4, mEditPin5, mEditPin6;
    Button      mButton1, mButton2, mButton3, mButton4, mButton5;
    Button      mButton6, mButton7, mButton8, mButton9, mButton0;
    Button      mButtonCancel, mButtonOk;

    /**
     * Holds between 0 and 6 digit characters, because onNumberClick appends only while the length
     * is below six.
     */
    String      mPin;
    /**
     * True only while mPin is empty; it decides whether the cancel button cancels or deletes the
     * last digit.
     */
    boolean     mCancel;

    public PinFragment() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        fragment = inflater.inflate(R.layout.fragment_pin, container, false);

        // Icon font used for the six indicator slots and for the cancel and OK buttons.
        Typeface font = Typeface.createFromAsset(getActivity().getAssets(), "fonts/MaterialIcons-Regular.ttf");

        mEditPin1 = fragment.findViewById(R.id.editPin1);
        mEditPin2 = fragment.findViewById(R.id.editPin2);
        mEditPin3 = fragment.findViewById(R.id.editPin3);
        mEditPin4 = fragment.findViewById(R.id.editPin4);
        mEditPin5 = fragment.findViewById(R.id.editPin5);
        mEditPin6 = fragment.findViewById(R.id.editPin6);

        mButton1 = fragment.findViewById(R.id.num_1);
        mButton2 = fragment.findViewById(R.id.num_2);
        mButton3 = fragment.findViewById(R.id.num_3);
        mButton4 = fragment.findViewById(R.id.num_4);
        mButton5 = fragment.findViewById(R.id.num_5);
        mButton6 = fragment.findViewById(R.id.num_6);
        mButton7 = fragment.findViewById(R.id.num_7);
        mButton8 = fragment.findViewById(R.id.num_8);
        mButton9 = fragment.findViewById(R.id.num_9);
        mButton0 = fragment.findViewById(R.id.num_0);
        mButtonCancel = fragment.findViewById(R.id.button_cancel);
        mButtonOk = fragment.findViewById(R.id.button_ok);

        mEditPin1.setTypeface(font);
        mEditPin2.setTypeface(font);
        mEditPin3.setTypeface(font);
        mEditPin4.setTypeface(font);
        mEditPin5.setTypeface(font);
        mEditPin6.setTypeface(font);

        // clearPin touches only the views, so it can run before mPin is initialised below.
        clearPin();

        mButtonCancel.setTypeface(font);
        // The button's label is a glyph from the icon font set above.
        mButtonCancel.setText("\uE14A");

        mButtonOk.setTypeface(font);
        mButtonOk.setText("\uE5CA");

        mButton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNumberClick("1");
            }
        });

        mButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNumberClick("2");
            }
        });

        mButton3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNumberClick("3");
            }
        });

        mButton4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNumberClick("4");
            }
        });

        mButton5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNumberClick("5");
            }
        });

        mButton6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNumberClick("6");
            }
        });

        mButton7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNumberClick("7");
            }
        });

        mButton8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNumberClick("8");
            }
        });

        mButton9.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNumberClick("9");
            }
        });

        mButton0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNumberClick("0");
            }
        });

        mButtonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mCancel is false only when at least one digit exists, so the substring never
                // gets a negative end, e.g. "123" becomes "12".
                if (mCancel) {
                    onCancel();
                } else {
                    mPin = mPin.substring(0, mPin.length() - 1);
                    updatePin();
                }
            }
        });

        mButtonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onOK();
            }
        });

        // These are set before the view is returned, so every click handler above sees an
        // initialised PIN and cancel mode.
        mPin = "";
        mCancel = true;

        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement the listener; otherwise attaching throws a
            // ClassCastException naming that activity.
            mListener = (OnPinFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnPinFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public void onNumberClick(String c) {
        // Taps past the sixth digit are ignored, but the slots are still redrawn.
        if (mPin.length() < 6) {
            mPin += c;
        }
        updatePin();
    }

    private void updatePin() {
        int count = mPin.length();
        clearPin();
        // The cases deliberately fall through, so a count of 3 fills slots 3, 2 and 1 and then
        // clears mCancel; a count of 0 only sets cancel mode.
        switch(count) {
            case 6:
                mEditPin6.setText("\uE837");
                mEditPin6.setTextColor(getResources().getColor(R.color.colorCorporateBlue));
            case 5:
                mEditPin5.setText("\uE837");
                mEditPin5.setTextColor(getResources().getColor(R.color.colorCorporateBlue));
            case 4:
                mEditPin4.setText("\uE837");
                mEditPin4.setTextColor(getResources().getColor(R.color.colorCorporateBlue));
            case 3:
                mEditPin3.setText("\uE837");
                mEditPin3.setTextColor(getResources().getColor(R.color.colorCorporateBlue));
            case 2:
                mEditPin2.setText("\uE837");
                mEditPin2.setTextColor(getResources().getColor(R.color.colorCorporateBlue));
            case 1:
                mEditPin1.setText("\uE837");
                mEditPin1.setTextColor(getResources().getColor(R.color.colorCorporateBlue));
                // Reached for every count from 1 to 6, so any non-empty PIN switches the cancel
                // button to backspace.
                mCancel = false;
                break;

            case 0:
                mCancel = true;
                break;
        }
        // OK is visible only at exactly six digits; INVISIBLE keeps its space in the layout.
        mButtonOk.setVisibility(count == 6 ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Resets all six slots to the empty glyph and the default text color before updatePin fills
     * the ones in use.
     */
    private void clearPin() {
        mEditPin1.setText("\uE836");
        mEditPin1.setTextColor(getResources().getColor(R.color.colorPrimaryTextColor));

        mEditPin2.setText("\uE836");
        mEditPin2.setTextColor(getResources().getColor(R.color.colorPrimaryTextColor));

        mEditPin3.setText("\uE836");
        mEditPin3.setTextColor(getResources().getColor(R.color.colorPrimaryTextColor));

        mEditPin4.setText("\uE836");
        mEditPin4.setTextColor(getResources().getColor(R.color.colorPrimaryTextColor));

        mEditPin5.setText("\uE836");
        mEditPin5.setTextColor(getResources().getColor(R.color.colorPrimaryTextColor));

        mEditPin6.setText("\uE836");
        mEditPin6.setTextColor(getResources().getColor(R.color.colorPrimaryTextColor));
    }

    /**
     * Controls are disabled only when a listener is attached, so a detached fragment stays
     * interactive.
     */
    private void onCancel() {
        if (mListener != null) {
            enableControls(false);
            mListener.onPinCancel();
        }
    }

    private void onOK() {
        if (mListener != null) {
            enableControls(false);
            mListener.onPinOK(mPin);
        }
    }

    /**
     * Vibrates for 100 ms using the activity's vibrator service.
     */
    private void vibrate() {
        Vibrator v = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(100);
    }

    /**
     * Enables or disables all ten digit buttons plus cancel and OK together.
     */
    public void enableControls(boolean enable) {
        mButton1.setEnabled(enable);
        mButton2.setEnabled(enable);
        mButton3.setEnabled(enable);
        mButton4.setEnabled(enable);
        mButton5.setEnabled(enable);
        mButton6.setEnabled(enable);
        mButton7.setEnabled(enable);
        mButton8.setEnabled(enable);
        mButton9.setEnabled(enable);
        mButton0.setEnabled(enable);
        mButtonCancel.setEnabled(enable);
        mButtonOk.setEnabled(enable);
    }
}
