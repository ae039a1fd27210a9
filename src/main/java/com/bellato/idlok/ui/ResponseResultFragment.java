/*
 * Shows a message, optionally recolored, and asks for it to be closed by broadcasting a close
 * intent. The broadcast goes out on a tap on the view or five seconds after the view is created,
 * whichever comes first, and mCloseSent limits it to one. newInstance stores the text and a color
 * resource id in the arguments that onViewCreated reads.
 */
package com.bellato.idlok.ui;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Space;
import android.widget.TextView;

import com.bellato.idlok.R;
import com.bellato.idlok.ui.components.AutoSizeTextView;
import com.bellato.idlok.util.Util;

public class ResponseResultFragment extends Fragment {
    View fragment;
    private Space mSpace;
    private TextView mTitleTextView;
    private AutoSizeTextView mMessageTextView;
    private int colorPrimaryTextColor;
    private Boolean mCloseSent = false;

    /**
     * Pass 0 as color to keep the layout's text color; any other value must be a color resource
     * id.
     */
    public static ResponseResultFragment newInstance(String title, int color) {
        ResponseResultFragment fragment = new ResponseResultFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putInt("color", color);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        fragment = inflater.inflate(R.layout.fragment_response_result, container, false);
        fragment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                close();
            }
        });

        mSpace = fragment.findViewById(R.id.WelcomeFragment_Space);
        mTitleTextView = fragment.findViewById(R.id.WelcomeFragment_Title);
        mMessageTextView = fragment.findViewById(R.id.WelcomeFragment_Message);

        colorPrimaryTextColor = getResources().getColor(R.color.colorPrimaryTextColor);
        // Runs five seconds later even after a tap, which is why close checks mCloseSent.
        mMessageTextView.postDelayed(new Runnable() {
            @Override
            public void run() {
                close();
            }
        }, 5000);
        return fragment;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The "title" argument is shown in the message view; a missing one shows as empty text.
        String title = getArguments().getString("title", "");
        mMessageTextView.setText(title);

        int textColor = getArguments().getInt("color", 0);
        if (textColor != 0) {
            mMessageTextView.setTextColor(getResources().getColor(textColor));
        }
    }

    /**
     * Sends the close broadcast at most once per fragment instance.
     */
    private void close() {
        if (!mCloseSent) {
            mCloseSent = true;
            Util.sendBroadcastString(getActivity(), "com.bellato.idcomplete.close.on.message");
        }
    }
}
