/*
 * Shows an error screen whose message comes from the fragment arguments, with a hint button that
 * goes back and appears only after five seconds. Tapping anywhere else on the screen sends a
 * close-on-message broadcast, at most once per instance.
 */
package com.bellato.idlok.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bellato.idlok.R;
import com.bellato.idlok.ui.components.AutoSizeTextView;
import com.bellato.idlok.util.Util;

public class ErrorFragment extends BaseFragment {

    private TextView mTitleTextView;
    private AutoSizeTextView mMessageTextView;
    private TextView mButton;
    private View fragment;
    private Boolean mInitDone = false;

    public ErrorFragment() {
    }

    /**
     * Keeps the message in the arguments bundle under "message", where onViewCreated reads it
     * after the views exist, rather than in a field.
     */
    public static ErrorFragment newInstance(String message) {
        ErrorFragment fragment = new ErrorFragment();
        Bundle args = new Bundle();
        args.putString("message", message);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        fragment = inflater.inflate(R.layout.fragment_error, container, false);

        // The root view catches taps outside the hint button, which has its own listener that goes
        // back instead.
        fragment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickHandler();
            }
        });

        mTitleTextView = fragment.findViewById(R.id.error_fragment_title);
        mMessageTextView = fragment.findViewById(R.id.error_fragment_message);
        mButton = fragment.findViewById(R.id.error_fragment_hint);
        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goBackStack();
            }
        });

        // Set the close button to visible only after 5 seconds
        mMessageTextView.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs on the main thread 5000 ms after onCreateView, so the hint button cannot be
                // used during the first five seconds.
                mButton.setVisibility(View.VISIBLE);
            }
        }, 5000);

        return fragment;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A missing key gives "", and an empty message leaves the text the layout already has.
        String message = getArguments().getString("message", "");
        if(message.length() > 0)
            mMessageTextView.setText(message);
    }

    private void onClickHandler(){
        // Broadcast the close-on-message request only once
        if(!mInitDone) {
            // The flag is set before the broadcast, so repeated taps send nothing more.
            mInitDone = true;
            Util.sendBroadcastString(getActivity(), "com.bellato.idcomplete.close.on.message");
        }
    }
}
