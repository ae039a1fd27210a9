/*
 * Shows a welcome screen where both the whole screen and its button report a tap by sending a
 * single broadcast, once per fragment instance.
 */
package com.bellato.idlok.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bellato.idlok.R;
import com.bellato.idlok.util.Util;

public class WelcomeFragment extends BaseFragment {

    /**
     * Guards the broadcast so repeated taps, from either target, send it only once.
     */
    private Boolean mInitDone = false;
    private TextView mMessageTextView;
    private TextView mWelcomeFragmentText;
    private TextView mTitleTextView;
    private View fragment;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        fragment = inflater.inflate(R.layout.fragment_welcome, container, false);
        // Tapping anywhere on the screen goes to the same handler as the button.
        fragment.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onClickHandler();
            }
        });
        mTitleTextView = fragment.findViewById(R.id.WelcomeFragment_Title);
        mWelcomeFragmentText = fragment.findViewById(R.id.WelcomeFragment_Button);
        mWelcomeFragmentText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onClickHandler();
            }
        });
        mMessageTextView = fragment.findViewById(R.id.WelcomeFragment_Message);
        // The button is set visible 2000 ms after the view is built; the root view accepts taps in
        // the meantime.
        mWelcomeFragmentText.postDelayed(new Runnable() {
            @Override
            public void run() {
                mWelcomeFragmentText.setVisibility(View.VISIBLE);
            }
        }, 2000);
        setTitle(R.string.text_welcome);
        return fragment;
    }

    private void onClickHandler() {
        if (!mInitDone) {
            mInitDone = true;
            // Sent through the activity; what happens next is left to the receivers of this
            // broadcast.
            Util.sendBroadcastString(getActivity(), "com.bellato.idcomplete.welcome.fragment.clicked");
        }
    }
}
