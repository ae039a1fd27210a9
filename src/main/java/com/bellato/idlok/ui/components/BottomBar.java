/*
 * Shows a bottom navigation bar with a home area and three buttons. Each click passes the matching
 * main-menu id, together with the context given to the constructor, to Util.sendMenuSelected. The
 * bar does not track which tab is active; its owner calls one of the setActive methods, which swap
 * each button's top drawable between its normal and selected image. Home has no image to swap, so
 * marking home active just resets all three buttons.
 */
package com.bellato.idlok.ui.components;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.bellato.idlok.R;
import com.bellato.idlok.util.Util;

public class BottomBar extends LinearLayout {

    private LayoutInflater layoutInflater;

    /**
     * Only these three buttons carry swappable images; the home area is a LinearLayout and is
     * never restyled.
     */
    private Button mAccountsButton, mHistoryButton, mConfirmAccessButton;
    private LinearLayout mHomeButton;

    public BottomBar(Context context) {
        super(context);
        init(context);
    }

    public BottomBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(final Context context) {
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        layoutInflater.inflate(R.layout.bottom_bar, this, true);

        // home
        mHomeButton = findViewById(R.id.bottom_home);
        mHomeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Util.sendMenuSelected(context, R.id.main_menu_home);
            }
        });

        // accounts
        mAccountsButton = findViewById(R.id.bottom_accounts);
        mAccountsButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Util.sendMenuSelected(context, R.id.main_menu_accounts);
            }
        });
        // history
        mHistoryButton = findViewById(R.id.bottom_history);
        mHistoryButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Util.sendMenuSelected(context, R.id.main_menu_history);
            }
        });
        // confirm access
        mConfirmAccessButton = findViewById(R.id.bottom_confirm_access);
        mConfirmAccessButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The confirm access button sends the doors menu id, not an id named after the
                // button itself.
                Util.sendMenuSelected(context, R.id.main_menu_doors);
            }
        });
    }

    /**
     * Puts the drawable above the button text at its intrinsic size and sets the left, right and
     * bottom drawables to none; active picks the selected variant.
     */
    private void setAccountsImage(boolean active) {
        Drawable img = getResources().getDrawable(active ? R.drawable.accounts_bottom_selected : R.drawable.accounts_bottom);
        mAccountsButton.setCompoundDrawablesWithIntrinsicBounds(null, img, null, null);
    }
    private void setHistoryImage(boolean active) {
        Drawable img = getResources().getDrawable(active ? R.drawable.history_bottom_selected : R.drawable.history_bottom);
        mHistoryButton.setCompoundDrawablesWithIntrinsicBounds(null, img, null, null);
    }
    private void setConfirmAccessImage(boolean active) {
        Drawable img = getResources().getDrawable(active ? R.drawable.door_bottom_selected : R.drawable.door_bottom);
        mConfirmAccessButton.setCompoundDrawablesWithIntrinsicBounds(null, img, null, null);
    }

    /**
     * Each setActive method sets all three images, so afterwards exactly one button shows its
     * selected image (none for home), whatever state came before.
     */
    public void setActiveHome() {
        setAccountsImage(false);
        setHistoryImage(false);
        setConfirmAccessImage(false);
    }

    public void setActiveAccounts() {
        setAccountsImage(true);
        setHistoryImage(false);
        setConfirmAccessImage(false);
    }

    public void setActiveHistory() {
        setAccountsImage(false);
        setHistoryImage(true);
        setConfirmAccessImage(false);
    }

    public void setActiveConfirmAccess() {
        setAccountsImage(false);
        setHistoryImage(false);
        setConfirmAccessImage(true);
    }


}
