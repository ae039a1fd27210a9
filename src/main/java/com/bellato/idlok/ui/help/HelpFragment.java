/*
 * Shows the help menu with two AccountMenuCell rows: one opens a WebFragment on the online FAQ
 * page, the other opens HelpTermsPrivacyFragment. Each is pushed through the base class's
 * openNextFragment under a tag string. onCreateView builds the cells, wires their clicks and sets
 * the toolbar title.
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

public class HelpFragment extends BaseFragment {

    public HelpFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment system adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_help, container, false);

        // Menu
        AccountMenuCell faqCell = rootView.findViewById(R.id.help_menu_faq);
        faqCell.setTitle(R.string.text_faq);
        faqCell.setImage(R.drawable.question);
        faqCell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                faqView();
            }
        });
        AccountMenuCell termsCell = rootView.findViewById(R.id.help_menu_terms);
        termsCell.setTitle(R.string.text_terms_privacy_policy);
        termsCell.setImage(R.drawable.document);
        termsCell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                termsView();
            }
        });

        // Toolbar
        setHasOptionsMenu(true);
        setTitle(R.string.text_help_support);

        return rootView;
    }

    /**
     * Open next fragment
     *
     */

    private void faqView() {
        WebFragment fragment = new WebFragment();
        // Title and page are set on the new instance before openNextFragment shows it.
        fragment.openWebPage(R.string.text_faq, "https://www.support.example/faq");
        openNextFragment(fragment, "WebFragment");
    }

    private void termsView() {
        // Tagged with its class name, matching how the FAQ row tags its WebFragment.
        HelpTermsPrivacyFragment fragment = new HelpTermsPrivacyFragment();
        openNextFragment(fragment, "HelpTermsPrivacyFragment");
    }

}
