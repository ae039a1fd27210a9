/*
 * Edits the door-monitoring settings: a master switch plus two dependent switches whose rows are
 * shown only while the master is on. onCreateView reads the stored flags and the stored count of
 * access accounts from SettingsHelper, and with no access account the master switch is forced off
 * and disabled and the door header is shown. Any switch change sets mModify. Pressing the OK menu
 * item runs okClicked, which writes all three values, starts or stops beacon monitoring through
 * the application object, broadcasts a settings-changed string and goes back.
 */
package com.bellato.idlok.ui.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;

import com.bellato.idlok.IDCompleteApplication;
import com.bellato.idlok.R;
import com.bellato.idlok.ui.BaseFragment;
import com.bellato.idlok.util.SettingsHelper;
import com.bellato.idlok.util.Util;

public class SettingsDoorAccessFragment extends BaseFragment {

    /**
     * Row containers are switched between VISIBLE and GONE by the master switch, while the
     * matching Switch fields hold the values written on OK.
     */
    private LinearLayout mDetectDoorByTwoBeaconsCell;
    private Switch mDoorSwitch;
    private Switch mDetectDoorByTwoBeaconsSwitch;
    private LinearLayout mPushOnDoorDetectedCell;
    private Switch mPushOnDoorDetectedSwitch;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View fragmentView = inflater.inflate(R.layout.fragment_settings_door_access, container, false);

        LinearLayout doorHeader = fragmentView.findViewById(R.id.setting_door_monitor_header);
        mDoorSwitch = fragmentView.findViewById(R.id.setting_door_monitor);
        mDetectDoorByTwoBeaconsCell = fragmentView.findViewById(R.id.setting_detect_door_by_two_beacons_cell);
        mDetectDoorByTwoBeaconsSwitch = fragmentView.findViewById(R.id.setting_detect_door_by_two_beacons);
        mPushOnDoorDetectedCell = fragmentView.findViewById(R.id.setting_background_push_on_door_detection_cell);
        mPushOnDoorDetectedSwitch = fragmentView.findViewById(R.id.setting_background_push_on_door_detection);

        mDoorSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Both user taps and programmatic setChecked calls reach this listener, including
                // those made during setup below, which is why mModify is reset to false at the end
                // of onCreateView.
                mModify = true;
                // mDoorSwitch is a master switch!
                // when this is set to ON then, show supplementary switches
                mDetectDoorByTwoBeaconsCell.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                // Both dependent switches are cleared on every master toggle, on or off, so
                // turning monitoring off and on again starts them unchecked; their own listeners
                // set mModify as well.
                mDetectDoorByTwoBeaconsSwitch.setChecked(false);
                // when this is set to ON then, show supplementary switches
                mPushOnDoorDetectedCell.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                mPushOnDoorDetectedSwitch.setChecked(false);
            }
        });

        mDetectDoorByTwoBeaconsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mModify = true;
            }
        });

        mPushOnDoorDetectedSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mModify = true;
            }
        });

        boolean useBeaconMonitor = SettingsHelper.readUseBeaconMonitor(mContext);
        boolean detectDoorByTwoBeacons = SettingsHelper.readDetectDoorByTwoBeacons(mContext);
        boolean pushOnDoorDetection = SettingsHelper.readUsePushOnDoorDetection(mContext);

        long accessAccountsCount = SettingsHelper.readAccessAccountsCount(mContext);
        // Example: a count of 0 gives false, so the master switch is forced off and disabled below
        // whatever the stored preference says.
        boolean hasDoorsAccount = accessAccountsCount > 0;

        doorHeader.setVisibility(hasDoorsAccount ? View.GONE : View.VISIBLE);

        // The switch is checked only if the stored flag is true and an account exists. This
        // setChecked fires the master listener, which clears both dependent switches, so their
        // stored values must be applied after it, as the next lines do.
        mDoorSwitch.setChecked(useBeaconMonitor & hasDoorsAccount);
        mDoorSwitch.setEnabled(hasDoorsAccount);

        // The dependent rows follow the master's resulting state, so a stored monitor flag of true
        // with no account still leaves them GONE and unchecked.
        mDetectDoorByTwoBeaconsCell.setVisibility(mDoorSwitch.isChecked() ? View.VISIBLE : View.GONE);
        mDetectDoorByTwoBeaconsSwitch.setChecked(mDoorSwitch.isChecked() & detectDoorByTwoBeacons);

        mPushOnDoorDetectedCell.setVisibility(mDoorSwitch.isChecked() ? View.VISIBLE : View.GONE);
        mPushOnDoorDetectedSwitch.setChecked(mDoorSwitch.isChecked() & pushOnDoorDetection);

        setHasOptionsMenu(true);
        setTitle(R.string.text_door_monitor);
        setRetainInstance(true);

        mModal = true;
        // Cleared last so that the listener calls triggered by the setChecked calls above don't
        // count as user edits.
        mModify = false;

        return fragmentView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Adds the OK action that onOptionsItemSelected routes to okClicked.
        inflater.inflate(R.menu.ok_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        // Only menu_ok is handled here; any other item goes to the base class.
        switch (item.getItemId()) {
            case R.id.menu_ok:
                okClicked();
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    //
    // "ok" click events from activity toolbar
    //
    private void okClicked() {
        // Without changes nothing is saved or broadcast, but the fragment still goes back.
        if (mModify) {
            if (mDoorSwitch.isChecked()) {
                SettingsHelper.saveUseBeaconMonitor(mContext);

                // The application object runs beacon monitoring and is told to start it with the
                // new setting; the null check skips that call if getApplication returns null.
                IDCompleteApplication application = (IDCompleteApplication) mActivity.getApplication();
                if (application != null) {
                    application.initBeaconsMonitor();
                }
            }
            else {
                SettingsHelper.saveDontUseBeaconMonitor(mContext);

                IDCompleteApplication application = (IDCompleteApplication) mActivity.getApplication();
                if (application != null) {
                    application.stopBeaconsMonitor();
                }
            }

            // Saved in both branches. When the master is off, its listener or the setup code has
            // left these unchecked, and their hidden rows can't be changed, so false is stored.
            SettingsHelper.saveDetectDoorByTwoBeacons(mContext, mDetectDoorByTwoBeaconsSwitch.isChecked());
            SettingsHelper.saveUsePushOnDoorDetection(mContext, mPushOnDoorDetectedSwitch.isChecked());

            // Sent once, after all three values are written.
            Util.sendBroadcastString(mContext, "com.bellato.idcomplete.settings.changed");
        }

        mModify = false;
        goBackStack();
    }
}
