package com.bellato.idlok.ui;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.estimote.coresdk.observation.region.beacon.BeaconRegion;
import com.estimote.coresdk.recognition.packets.Beacon;
import com.estimote.coresdk.service.BeaconManager;
import com.bellato.idlok.R;
import com.bellato.idlok.SessionService;
import com.bellato.idlok.model.data.DoorObject;
import com.bellato.idlok.model.data.VisitorDoorObject;
import com.bellato.idlok.model.requests.dooraccess.GetAccessPointListByBeaconRequest;
import com.bellato.idlok.model.requests.dooraccess.UnlockByBeaconRequest;
import com.bellato.idlok.model.responses.dooraccess.BaseDoorResponse;
import com.bellato.idlok.model.responses.dooraccess.ListDoorsByBeaconResponse;
import com.bellato.idlok.ui.components.BottomBar;
import com.bellato.idlok.ui.components.SecondToolbar;
import com.bellato.idlok.util.SettingsHelper;
import com.bellato.idlok.util.Util;
import com.bellato.library.IDComplete;
import com.bellato.library.model.objects.AccountObject;
import com.bellato.library.util.HttpRequest;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * DoorsFragment
 *
 * Fragment that allows the user to open the doors near his position.
 *
 * Doors are found by listening to beacons in the area. A list of all the beacons currently
 * in range is maintained by the app, each beacon is linked to one or more doors returned
 * by the server for it.
 *
 * When only one access account is configured, selecting a door sends an unlock request
 * immediately. Otherwise the door detail screen is opened.
 */
public class DoorsFragment extends BaseFragment {

    private ListView mListView;
    private DoorCell mListAdapter;
    private LinearLayout mNoDoorsMessage;
    private BeaconManager beaconManager;
    private ArrayList<BeaconRegion> mRegions = new ArrayList<>();
    private ArrayList<Beacon> mBeacons = new ArrayList<>();
    private ArrayList<DoorObject> mDoors = new ArrayList<>();
    ArrayList<AccountObject> mAccounts;
    boolean mDetectDoorByTwoBeacons;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View fragment = inflater.inflate(R.layout.fragment_doors, container, false);

        mAccounts = SettingsHelper.readAccessAccountsList(mContext);

        SecondToolbar mSecondToolbar = fragment.findViewById(R.id.doors_toolbar);
        // The title is shown only for exactly one account. Zero or several accounts hide the
        // toolbar.
        if(mAccounts.size()==1)
            mSecondToolbar.setTitle(mAccounts.get(0).Name);
        else
            mSecondToolbar.setVisibility(View.GONE);

        mNoDoorsMessage = fragment.findViewById(R.id.doors_no_doors_message);

        mListView = fragment.findViewById(R.id.doors_list);
        mListAdapter = new DoorCell(getActivity(),mDoors);

        mListView.setAdapter(mListAdapter);
        mListView.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        DoorObject door = mListAdapter.getItem(position);
                        openDoorDetailFragment(door);
                    }
                }
        );

        LinearLayout mBottomBarLayout = fragment.findViewById(R.id.doors_bottom_bar_container);

        BottomBar mBottomBar = fragment.findViewById(R.id.doors_bottom_bar);

        // The bottom bar appears only while the session service is started.
        mBottomBarLayout.setVisibility(SessionService.getInstance().isStarted() ? View.VISIBLE : View.GONE);
        mBottomBar.setActiveConfirmAccess();

        mDetectDoorByTwoBeacons = SettingsHelper.readDetectDoorByTwoBeacons(mContext);

        // Beacon management
        String[] uuids = getResources().getStringArray(R.array.beacons);
        // A retained fragment keeps its regions when its view is created again
        mRegions.clear();
        for (String uuid : uuids){
            // The major and minor are null, so the region matches any beacon with this UUID.
            BeaconRegion region = new BeaconRegion(uuid, UUID.fromString(uuid), null, null);
            mRegions.add(region);
        }

        beaconManager = new BeaconManager(mContext);

        // Scan for 1 second, take a 1 second break
        beaconManager.setForegroundScanPeriod(1000, 1000);

        // Disregard disappearing regions
        beaconManager.setRegionExitExpiration(10000);

        // Runs once per scan cycle: keeps only beacons that mark a door, refreshes the doors of
        // beacons already known, asks the server about new ones, then drops doors not refreshed in
        // the last 15 seconds. The expiry step also runs when the list is empty, so doors
        // disappear after the user walks away.
        beaconManager.setRangingListener(new BeaconManager.BeaconRangingListener() {
            @Override
            public void onBeaconsDiscovered(BeaconRegion region, List<Beacon> list) {
                if (!list.isEmpty()) {
                    ArrayList<Beacon> beacons = new ArrayList<>();
                    // Two-beacon mode reports a door only when an external beacon (minor 1) and an
                    // internal beacon (minor 2) share a major and the external one has the smaller
                    // accuracy value. An external beacon is added once per matching internal
                    // beacon, but a repeat is harmless because the loop below finds its major
                    // already known.
                    if(mDetectDoorByTwoBeacons){
                        // For each external beacon, if an internal beacon has the same major
                        // and the external one is closer to the user than the internal one then
                        // the user is close to a door
                        for(Beacon extBeacon : list){
                            double extAccuracy = Util.computeAccuracy(extBeacon);
                            if(extBeacon.getMinor() == 1){
                                // Beacons whose computed accuracy is zero or negative are ignored
                                // in both modes.
                                if(extAccuracy > 0) {
                                    for (Beacon intBeacon : list) {
                                        if (extBeacon.getMajor() == intBeacon.getMajor()) {
                                            if (intBeacon.getMinor() == 2) {
                                                double intAccuracy = Util.computeAccuracy(intBeacon);
                                                if(extAccuracy < intAccuracy) {
                                                    // This probably is a door
                                                    beacons.add(extBeacon);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    else {
                        // Single-beacon mode accepts every minor 1 beacon with a positive
                        // accuracy, with no internal beacon needed.
                        for (Beacon beacon : list) {
                            if (beacon.getMinor() == 1){
                                if(Util.computeAccuracy(beacon) > 0) {
                                    beacons.add(beacon);
                                }
                            }
                        }
                    }

                    for (Beacon beacon : beacons) {

                        // Check if the beacon is already known by the app
                        boolean known = false;
                        // Beacons are matched by major only, so two beacons with the same major
                        // from different regions count as one.
                        for (Beacon b : mBeacons) {
                            if (b.getMajor() == beacon.getMajor()) {
                                known = true;
                                break;
                            }
                        }

                        if(known) {
                            // If it is known, check all the doors in range to set the correct value of accuracy
                            for(DoorObject door : mDoors){
                                if(door.beacon != null) {
                                    if (door.beacon.getMajor() == beacon.getMajor()) {
                                        door.accuracy = Util.computeAccuracy(beacon);
                                        door.updated = new Date();
                                    }
                                }
                            }
                        }
                        else {
                            // If it is new, add it to the list and send a request to the server
                            // to update the list of doors nearby
                            mBeacons.add(beacon);
                            sendGetDoorsByBeaconRequest(beacon);
                        }
                    }
                }

                // delete doors not been seen for some time
                ArrayList<DoorObject> discardedItems = new ArrayList<>();
                Date now = new Date();
                for(DoorObject door : mDoors) {
                    // Scanning takes 1 s and pauses 1 s, so the callback comes about every 2 s. A
                    // door last updated at time t is removed on the first callback after t + 15 s,
                    // which means about seven missed cycles.
                    if (Util.addSecondsToDate(15, door.updated).before(now)) {
                        discardedItems.add(door);
                    }
                }

                mDoors.removeAll(discardedItems);

                // remove beacons linked to the discarded doors
                ArrayList<Beacon> discardedBeacons = new ArrayList<>();
                // Here a beacon is dropped only if a discarded door shares its major, so the next
                // sighting of that major sends a fresh server request.
                for(Beacon b : mBeacons){
                    boolean found = false;
                    for(DoorObject d : discardedItems){
                        if(d.beacon.getMajor() == b.getMajor()){
                            found = true;
                            break;
                        }
                    }

                    if(found)
                        discardedBeacons.add(b);
                }
                mBeacons.removeAll(discardedBeacons);

                updateList();
            }
        });

        setHasOptionsMenu(true);
        setTitle(R.string.text_doors);
        setRetainInstance(true);

        updateList();

        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Ranging starts only once the service is connected, for every configured region.
        beaconManager.connect(new BeaconManager.ServiceReadyCallback() {
            @Override
            public void onServiceReady() {
                for (BeaconRegion region : mRegions) {
                    beaconManager.startRanging(region);
                }
            }
        });
    }

    @Override
    public void onPause() {

        // Ranging stops while the fragment is paused, so no list updates arrive when it is hidden.
        for (BeaconRegion region : mRegions) {
            beaconManager.stopRanging(region);
        }
        // onResume connects again
        beaconManager.disconnect();

        // Stop any pending progress bar animation
        Util.sendBroadcastString(mContext, "com.bellato.idcomplete.stop.progress.animation");

        super.onPause();
    }

    /**
     * Initialize the list of beacons being in the range with a value that has been found
     * in background too.
     *
     * @param detectedDate time at which the beacon was detected
     * @param beacon the detected beacon
     * @param doors doors linked to the beacon
     * @return true if the value was recent enough to be used
     */
    public boolean setValueFromBackgroundMonitor(Date detectedDate, Beacon beacon, ArrayList<VisitorDoorObject> doors){

        // The value is good only if it's not too old, 180 seconds
        if(Util.addSecondsToDate(180, detectedDate).after(new Date())){
            mBeacons.add(beacon);
            for(VisitorDoorObject door : doors){
                DoorObject d = getDoorFrom(door.Id, door.Name, beacon);
                if(d!=null)
                    mDoors.add(d);
            }

            return true;
        }

        return false;
    }

    // Gets called when the list of doors changes
    private void updateList(){
        mListAdapter.notifyDataSetChanged();
        // The message and the list are always toggled opposite each other. INVISIBLE keeps their
        // layout space.
        mNoDoorsMessage.setVisibility(mDoors.size()>0 ? View.INVISIBLE : View.VISIBLE);
        mListView.setVisibility(mDoors.size()<=0 ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Doors are added in postExecuteTask, on the main thread like the ranging callback that reads
     * and drops them. They appear on screen only when the next ranging callback calls updateList.
     * A beacon that brought no door is forgotten, so its next sighting asks the server again.
     */
    private void sendGetDoorsByBeaconRequest(final Beacon beacon){

        ArrayList<Beacon> beacons = new ArrayList<>();
        beacons.add(beacon);

        GetAccessPointListByBeaconRequest getAccessPointListByBeaconRequest = new GetAccessPointListByBeaconRequest();

        getAccessPointListByBeaconRequest.Beacons = beacons;

        IDComplete.getInstance().getNetworkingService().postRequest(
                getAccessPointListByBeaconRequest.getURL(),
                getAccessPointListByBeaconRequest.getJSON(),
                new HttpRequest.HttpCallback() {
                    @Override
                    public void backgroundTask(int responseCode, String responseMessage, String error) {

                    }

                    @Override
                    public void postExecuteTask(int responseCode, String responseMessage, String error) {

                        int doorCount = mDoors.size();
                        if (responseCode == HttpURLConnection.HTTP_OK) {
                            Log.d(getClass().getName(),"Response: " + responseMessage);
                            try {
                                // A parse failure is only printed, and the response adds no doors.
                                ListDoorsByBeaconResponse response = new ListDoorsByBeaconResponse(responseMessage);

                                if(response.isSuccess()) {
                                    for(VisitorDoorObject door : response.Doors) {
                                        DoorObject d = getDoorFrom(door.Id, door.Name, beacon);
                                        if(d!=null)
                                            mDoors.add(d);
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        if (mDoors.size() == doorCount)
                            mBeacons.remove(beacon);
                    }
                }
        );

    }

    /**
     * Always returns a new door. The accuracy and timestamp are taken now, so a new door gets the
     * full 15 seconds before it can expire.
     */
    private DoorObject getDoorFrom(String doorNumber, String doorName, Beacon beacon){
        // Temporary doors will be discarded at each beacon detection if they are too old, the newly
        // updated ones will be restored by updating the door accuracy

        DoorObject door = new DoorObject();
        door.name = doorName;
        door.number = doorNumber;
        door.beacon = beacon;
        door.accuracy = Util.computeAccuracy(beacon);
        door.updated = new Date();
        return door;
    }

    private void openDoorDetailFragment(final DoorObject door){

        // Applies the same rule as the toolbar title: exactly one account unlocks at once with
        // verification off, while any other count opens the detail screen.
        if(mAccounts.size()==1){
            // With a single account, send the unlock request right away
            final AccountObject account = mAccounts.get(0);
            UnlockByBeaconRequest unlockRequest = new UnlockByBeaconRequest();
            unlockRequest.accountUIN = account.UIN;
            unlockRequest.beacon = door.beacon;
            unlockRequest.verification = false;

            sendOpenDoorRequest(account, unlockRequest);
        }
        else{
            DoorDetailFragment doorDetailFragment = new DoorDetailFragment();
            doorDetailFragment.setDoor(door);
            openNextFragment(doorDetailFragment, "DoorDetailFragment");
        }

    }

    private void sendOpenDoorRequest(final AccountObject account, UnlockByBeaconRequest unlockRequest){

        // Every path in postExecuteTask sends the matching stop broadcast. On success the stop is
        // delayed 10 s.
        Util.sendBroadcastString(mContext, "com.bellato.idcomplete.start.progress.animation");

        IDComplete.getInstance().getNetworkingService().postRequest(
                account.DoorURL + unlockRequest.getURL(),
                unlockRequest.getJSON(),
                new HttpRequest.HttpCallback() {
                    @Override
                    public void backgroundTask(int responseCode, String responseMessage, String error) {
                    }

                    @Override
                    public void postExecuteTask(int responseCode, String responseMessage, String error) {
                        if(responseCode == HttpURLConnection.HTTP_OK){
                            try {
                                BaseDoorResponse response = new BaseDoorResponse(responseMessage);
                                if(response.isSuccess()) {

                                    // Wait a few seconds before stopping the spin, so
                                    // let the door actually open then stop the spinning animation
                                    Handler handler = new Handler();
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            Util.sendBroadcastString(mContext, "com.bellato.idcomplete.stop.progress.animation");
                                        }
                                    }, 10000);

                                    Toast.makeText(mActivity, R.string.text_request_sent_successfully, Toast.LENGTH_LONG).show();
                                }
                                else {
                                    Util.sendBroadcastString(mContext, "com.bellato.idcomplete.stop.progress.animation");
                                    Toast.makeText(mActivity, R.string.text_access_denied, Toast.LENGTH_LONG).show();
                                }
                            } catch (Exception e) {
                                Util.sendBroadcastString(mContext, "com.bellato.idcomplete.stop.progress.animation");
                                Toast.makeText(mActivity, R.string.text_something_went_wrong, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Util.sendBroadcastString(mContext, "com.bellato.idcomplete.stop.progress.animation");
                            Toast.makeText(mActivity, String.format(Locale.getDefault(), "HTTP response code: %d", responseCode), Toast.LENGTH_LONG).show();
                        }
                    }
                }
        );
    }
}
