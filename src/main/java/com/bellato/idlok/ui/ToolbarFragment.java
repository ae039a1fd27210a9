/*
 * Shows a toolbar logo and a text line. Tapping the logo writes a fixed version label into the
 * text. Two local broadcast receivers, created in onCreateView and registered only between onStart
 * and onStop, start and stop a rotation animation on the logo. The animationInProgress flag makes
 * a repeated start or stop do nothing.
 */
package com.bellato.idlok.ui;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.bellato.idlok.R;

/**
 * Custom toolbar fragment.
 */
@SuppressWarnings("unused")
public class ToolbarFragment extends Fragment {
    private ImageView mLogoImage;
    private TextView mTextView;
    private View fragment;
    Animation mRotation;
    BroadcastReceiver mStartProgressAnimation;
    BroadcastReceiver mStopProgressAnimation;
    /**
     * True while the logo is rotating. It is set by startAnimation and cleared by the stop
     * receiver.
     */
    boolean animationInProgress = false;

    public ToolbarFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        fragment = inflater.inflate(R.layout.fragment_toolbar, container, false);

        mLogoImage = fragment.findViewById(R.id.toolbar_LogoImage);
        mTextView = fragment.findViewById(R.id.toolbar_textView);

        mLogoImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Formats the version name and code into the text view; the label stays until the
                // view is recreated.
                mTextView.setText(String.format("Version %s (%d)", "2.7.0.1802071246", 1802071246));
            }
        });

        // Start animation.
        mStartProgressAnimation = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A start that arrives while already rotating is ignored, so the animation does
                // not restart from the beginning.
                if (!animationInProgress) {
                    startAnimation();
                }
            }
        };

        // Stop animation.
        mStopProgressAnimation = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The flag is cleared before the animation, so a following start broadcast can run
                // it again.
                if (animationInProgress) {
                    animationInProgress = false;
                    mLogoImage.clearAnimation();
                }
            }
        };

        return fragment;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Register for notification that start/stop animation on toolbar logo must be started.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                mStartProgressAnimation, new IntentFilter("com.bellato.idcomplete.start.progress.animation"));

        // Registration relies on onCreateView having already created both receivers.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                mStopProgressAnimation, new IntentFilter("com.bellato.idcomplete.stop.progress.animation"));
    }

    @Override
    public void onStop() {
        // Unregister from notifications about start/stop animation on toolbar logo.
        super.onStop();
        // Unregistering in onStop matches registering in onStart, so the receivers get no
        // broadcasts while the fragment is stopped.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mStopProgressAnimation);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mStartProgressAnimation);
    }

    // Animate toolbar logo to show that some action/transaction is in progress.
    private void startAnimation() {
        // The rotation is reloaded from resources on each start.
        animationInProgress = true;
        mRotation = AnimationUtils.loadAnimation(getActivity(), R.anim.rotation);
        mLogoImage.startAnimation(mRotation);
    }
}
