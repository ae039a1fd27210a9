/*
 * Hosts a WebView that shows a page and title chosen through openWebPage, keeping every link it
 * follows inside the same view.
 */
package com.bellato.idlok.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bellato.idlok.R;

public class WebFragment extends BaseFragment {

    private WebView mWebView;
    private int mTitle;
    private String mURL;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View fragment = inflater.inflate(R.layout.fragment_web, container, false);
        mWebView = fragment.findViewById(R.id.web_view);
        mWebView.getSettings().setJavaScriptEnabled(true);

        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loads the link in this same WebView; returning true tells the WebView the host
                // has handled it.
                view.loadUrl(url);
                return true;
            }

        });
        // With no URL set, the view stays blank.
        if (mURL != null) {
            mWebView.loadUrl(mURL);
        }
        setHasOptionsMenu(true);
        // A title id of 0, the default when openWebPage was not called, falls back to the help and
        // support title.
        if(mTitle != 0) {
            setTitle(mTitle);
        } else {
            setTitle(R.string.text_help_support);
        }
        return fragment;
    }

    /**
     * Call before the view is created, because the values are only read in onCreateView.
     */
    public void openWebPage(int titleId, String URL) {
        mTitle = titleId;
        mURL = URL;
    }
}
