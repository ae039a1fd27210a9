/*
 * Hosts the main screens in one container and switches them through onMenuSelected, which empties
 * the back stack and puts in a new root fragment. Four things drive it: toolbar menu items, local
 * broadcasts (menu selection, welcome tap, session start and finish), the menu extra of the
 * starting or a new intent, and the create-account intent, which logs the new user in. Whether
 * SessionService reports a started session decides which menu group shows and where the welcome
 * tap leads. Session broadcasts rebuild the menu and move to home or login. Back presses and
 * permission results are passed on to the framework fragments in the container.
 */
package com.bellato.idlok;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.bellato.idlok.ui.AccountsFragment;
import com.bellato.idlok.ui.BaseActivity;
import com.bellato.idlok.ui.BaseFragment;
import com.bellato.idlok.ui.DoorsFragment;
import com.bellato.idlok.ui.HomeFragment;
import com.bellato.idlok.ui.LoginFragment;
import com.bellato.idlok.ui.ResetPasswordFragment;
import com.bellato.idlok.ui.ToolbarFragment;
import com.bellato.idlok.ui.TransactionHistoryFragment;
import com.bellato.idlok.ui.VisitorPassPage1Fragment;
import com.bellato.idlok.ui.WelcomeFragment;
import com.bellato.idlok.ui.createaccount.CreateAccountPage1Activity;
import com.bellato.idlok.ui.help.HelpFragment;
import com.bellato.idlok.ui.settings.SettingsFragment;
import com.bellato.idlok.ui.visitorpasses.VisitorPassCardActivity;
import com.bellato.library.IDComplete;
import com.bellato.library.model.requests.LoginRequest;
import com.bellato.library.model.responses.AccountInfoResponse;

/**
 * The app's only window for its screens: the toolbar with the logo, and one container whose root
 * screen follows the menu, the session and the welcome tap.
 */
public class MainActivity extends BaseActivity {

    /**
     * Registered in onCreate and unregistered in onDestroy, so it reacts for the activity's whole
     * life, including while it is stopped.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.bellato.idcomplete.menu.selected".equals(action)) {
                // A missing extra gives 0, which onMenuSelected ignores through its default case.
                onMenuSelected(intent.getIntExtra("com.bellato.idcomplete.menu.message", 0));
            } else if ("com.bellato.idcomplete.welcome.fragment.clicked".equals(action)) {
                onMenuSelected(SessionService.getInstance().isStarted() ? R.id.main_menu_home : R.id.main_menu_login);
            } else if ("com.bellato.idcomplete.session.started".equals(action)) {
                // invalidateOptionsMenu makes onPrepareOptionsMenu run again, so the visible
                // groups follow the new session state.
                invalidateOptionsMenu();
                onMenuSelected(R.id.main_menu_home);
            } else if ("com.bellato.idcomplete.session.finished".equals(action)) {
                invalidateOptionsMenu();
                onMenuSelected(R.id.main_menu_login);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setToolbarFont(toolbar);

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.bellato.idcomplete.menu.selected");
        filter.addAction("com.bellato.idcomplete.welcome.fragment.clicked");
        filter.addAction("com.bellato.idcomplete.session.started");
        filter.addAction("com.bellato.idcomplete.session.finished");
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, filter);

        // Only on a first creation: after a recreation the fragment manager restores the logo and
        // the container itself, and adding them again would duplicate them; the intent would also
        // be handled twice.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.main_toolbar_logo, new ToolbarFragment())
                    .replace(R.id.main_activity_container, new WelcomeFragment(), "Welcome")
                    .commit();
            // The welcome transaction is queued first, so a root chosen by the intent's menu extra
            // replaces it.
            handleIntent(getIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // When this activity is already running, a new intent arrives here instead of in onCreate,
        // so its menu extra and create-account action still take effect.
        handleIntent(intent);
    }

    @Override
    protected void onDestroy() {
        // Unregistering stops broadcasts from reaching a destroyed activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    /**
     * A profile just made on the create-account pages logs in with its own credentials.
     */
    private void handleIntent(Intent intent) {
        // The door monitor's notification opens the doors screen
        int menu = intent == null ? 0 : intent.getIntExtra("com.bellato.idcomplete.menu.message", 0);
        // Handled before the action check, so one intent may carry both a menu id and the
        // create-account action.
        if (menu != 0) {
            onMenuSelected(menu);
        }
        // Any other action, or no intent, ends here.
        if (intent == null || !"create.account.action".equals(intent.getAction())) {
            return;
        }
        final String username = intent.getStringExtra("create.account.username");
        final String password = intent.getStringExtra("create.account.password");
        // The pending sign-up request is dropped, as onMenuSelected does before a new sign-up.
        SessionService.getInstance().createUserRequest = null;

        LoginRequest request = new LoginRequest();
        request.apptype = "IDComplete";
        request.username = username;
        request.password = password;
        // On success only the session is started; the screen is not changed in this callback.
        IDComplete.getInstance().sendGetStatus(request, new IDComplete.OnLoginResponseListener() {
            @Override
            public void onSuccess(AccountInfoResponse response) {
                SessionService.getInstance().startUser(username, password, response);
            }

            @Override
            public void onProtocolFailure(String errorID, String errorMessage) {
                // A rejected login falls back to the login screen, where the user can try again.
                onMenuSelected(R.id.main_menu_login);
            }

            @Override
            public void onNetworkFailure(int errorCode, String errorMessage) {
                // The same fallback for a network failure.
                onMenuSelected(R.id.main_menu_login);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The whole menu is inflated once; onPrepareOptionsMenu decides what is visible.
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean started = SessionService.getInstance().isStarted();
        // Exactly one of the two groups is visible: logged-in items with a session, logged-out
        // items without.
        menu.setGroupVisible(R.id.main_menu_logged_in, started);
        menu.setGroupVisible(R.id.main_menu_logged_out, !started);
        // A screen with a menu of its own may clear this one
        MenuItem logout = menu.findItem(R.id.main_menu_logout);
        if (logout != null) {
            logout.setVisible(started);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items of the screens' own menus (OK, scan) are left to their fragments
        if (onMenuSelected(item.getItemId())) {
            // A main menu id was handled, so returning true keeps it from being passed on.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows the screen of a main menu id as the new root, with an empty back stack.
     */
    private boolean onMenuSelected(int id) {
        BaseFragment root;
        switch (id) {
            case R.id.main_menu_home:
                root = new HomeFragment();
                break;
            case R.id.main_menu_accounts:
                root = new AccountsFragment();
                break;
            case R.id.main_menu_history:
                root = new TransactionHistoryFragment();
                break;
            case R.id.main_menu_doors:
                DoorsFragment doors = new DoorsFragment();
                // When the monitor has found a door, its beacon, doors and time go to the new
                // doors screen; otherwise the screen starts without them.
                IDCompleteApplication app = (IDCompleteApplication) getApplication();
                if (app.doorsDetectedBeacon != null) {
                    doors.setValueFromBackgroundMonitor(app.doorsDetectedDate, app.doorsDetectedBeacon, app.doorsDetected);
                }
                root = doors;
                break;
            case R.id.main_menu_login:
                root = new LoginFragment();
                break;
            case R.id.main_menu_reset_password:
                root = new ResetPasswordFragment();
                break;
            case R.id.main_menu_visitor_pass:
                root = new VisitorPassPage1Fragment();
                break;
            case R.id.main_menu_settings:
                root = new SettingsFragment();
                break;
            case R.id.main_menu_help:
                root = new HelpFragment();
                break;
            case R.id.main_menu_create_account:
                // Old sign-up data is cleared so the create-account pages start empty.
                SessionService.getInstance().createUserRequest = null;
                startActivity(new Intent(this, CreateAccountPage1Activity.class));
                // These open activities on top and return early, so the container and its back
                // stack stay as they are.
                return true;
            case R.id.main_menu_visitor_pass_card:
                startActivity(new Intent(this, VisitorPassCardActivity.class));
                return true;
            case R.id.main_menu_logout:
                // Only the session is ended; the container is not changed here.
                SessionService.getInstance().finish();
                return true;
            default:
                // Unknown ids return false so onOptionsItemSelected passes them to super and to
                // the screens' own handlers.
                return false;
        }
        FragmentManager manager = getFragmentManager();
        // A null name with POP_BACK_STACK_INCLUSIVE removes every entry, so Back on the new root
        // leaves the activity instead of showing an older screen; the immediate pop finishes
        // before the replace below.
        manager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        // The root is not added to the back stack, so it stays as the bottom screen.
        manager.beginTransaction().replace(R.id.main_activity_container, root).commit();
        return true;
    }

    @Override
    public void onBackPressed() {
        // The screens are framework fragments, whose back stack the support activity leaves alone
        if (getFragmentManager().getBackStackEntryCount() > 0) {
            // Pops one screen of the framework back stack.
            getFragmentManager().popBackStack();
        } else {
            // With the stack empty, the default behaviour applies and the activity is left.
            super.onBackPressed();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the fragment in the main container gets the result; screens below it on the back
        // stack and the toolbar logo do not.
        Fragment shown = getFragmentManager().findFragmentById(R.id.main_activity_container);
        if (shown instanceof BaseFragment) {
            ((BaseFragment) shown).requestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
