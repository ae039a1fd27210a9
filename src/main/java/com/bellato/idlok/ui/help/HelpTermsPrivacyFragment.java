/*
 * Second help level listing the terms and the privacy policy. Each row opens a WebFragment on an
 * HTML page bundled in the app's assets, not on a remote site. onCreateView inflates the layout,
 * sets each AccountMenuCell's title and icon, wires its click and then sets the toolbar title.
 */
package com.bellato.idlok.ui.help;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bellato.idlok.R;
import com.bellato.idlok.ui.BaseFragment;
import com.bellato.idlok.ui.WebFragment;
import com.bellato.idlok.ui.components.AccountMenuCell;

public class HelpTermsPrivacyFragment extends BaseFragment {

    public HelpTermsPrivacyFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Not attached here, since the fragment system adds the returned view to the container.
        View rootView = inflater.inflate(R.layout.fragment_help_terms_privacy, container, false);

        // Menu
        AccountMenuCell termsCell = rootView.findViewById(R.id.help_terms_menu_terms);
        termsCell.setTitle(R.string.text_terms);
        termsCell.setImage(R.drawable.document);
        termsCell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                termsView();
            }
        });
        AccountMenuCell privacyCell = rootView.findViewById(R.id.help_terms_menu_privacy);
        privacyCell.setTitle(R.string.text_privacy_policy);
        privacyCell.setImage(R.drawable.document);
        privacyCell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                privacyView();
            }
        });

        // Toolbar
        setHasOptionsMenu(true);
        setTitle(R.string.text_terms_privacy_policy);

        return rootView;
    }

    /**
     * Open next fragment
     *
     */

    private void termsView() {
        WebFragment fragment = new WebFragment();
        // Both rows use the same "WebFragment" tag, and each click creates a new instance that
        // differs only in title and page.
        fragment.openWebPage(R.string.text_terms, "file:///android_asset/pages/terms.html");
        openNextFragment(fragment, "WebFragment");
    }

    private void privacyView() {
        WebFragment fragment = new WebFragment();
        // Same steps as termsView; only the title string and the asset page differ.
        fragment.openWebPage(R.string.text_privacy_policy, "file:///android_asset/pages/privacy.html");
        openNextFragment(fragment, "WebFragment");
    }

}
