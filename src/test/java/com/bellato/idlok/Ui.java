package com.bellato.idlok;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

/**
 * Drives the app as a person would: taps and types on the views of the window in front, follows
 * the activities it starts (the caller pauses, and gets their result and resumes when they finish),
 * and reads back what the screen shows.
 */
public class Ui {
    private final Deque<Activity> activities = new ArrayDeque<>();
    private final Map<Activity, ActivityController<? extends Activity>> controllers = new HashMap<>();
    /** The request code each followed activity was started with (-1: no result wanted). */
    private final Map<Activity, Integer> requestCodes = new HashMap<>();

    public Ui(Class<? extends Activity> first, Intent intent) {
        push(Robolectric.buildActivity(first, intent).setup());
        settle();
    }

    private void push(ActivityController<? extends Activity> controller) {
        controllers.put(controller.get(), controller);
        activities.push(controller.get());
    }

    public static Ui start() {
        // Robolectric makes a new Application for each test, but keeps the session singleton bound to the first
        SessionService.getInstance().close();
        SessionService.getInstance().init((IDCompleteApplication) RuntimeEnvironment.getApplication());
        return new Ui(MainActivity.class, null);
    }

    public Activity activity() {
        return activities.peek();
    }

    /** Lets the main looper, its timers and the network replies run for a while. */
    public Ui settle() {
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            sleep(25);
            Intent next = shadowOf(activity()).getNextStartedActivity();
            // The same start, with its request code
            ShadowActivity.IntentForResult started = shadowOf(activity()).getNextStartedActivityForResult();
            if (next != null && next.getComponent() != null) {
                follow(next, started == null ? -1 : started.requestCode);
            }
            while (activities.size() > 1 && activity().isFinishing()) {
                returnFrom(activities.pop());
            }
        }
        return this;
    }

    private void follow(Intent intent, int requestCode) {
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            if (type == MainActivity.class) {
                activities.clear();
            } else if (controllers.containsKey(activity())) {
                // The caller goes to the background while the new activity is in front
                controllers.get(activity()).pause();
            }
            push(Robolectric.buildActivity(type, intent).setup());
            requestCodes.put(activity(), requestCode);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Back in the caller: it gets the finished activity's result, if it asked for one, and resumes. */
    private void returnFrom(Activity finished) {
        Activity caller = activity();
        controllers.remove(finished);
        Integer requestCode = requestCodes.remove(finished);
        if (requestCode != null && requestCode >= 0) {
            shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
                    shadowOf(finished).getResultIntent());
        }
        if (controllers.containsKey(caller) && !caller.isFinishing()) {
            controllers.get(caller).resume();
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private View root() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && dialog.getWindow() != null) {
            return dialog.getWindow().getDecorView();
        }
        return activity().getWindow().getDecorView();
    }

    public View view(String idName) {
        int id = activity().getResources().getIdentifier(idName, "id", activity().getPackageName());
        if (id == 0) {
            id = activity().getResources().getIdentifier(idName, "id", "android");
        }
        View found = id == 0 ? null : root().findViewById(id);
        if (found == null && id != 0) {
            found = activity().findViewById(id);
        }
        if (found == null) {
            throw new AssertionError("No view " + idName + " on screen:\n" + screen());
        }
        return found;
    }

    public String text(String idName) {
        return ((TextView) view(idName)).getText().toString();
    }

    public Ui tap(String idName) {
        view(idName).performClick();
        return settle();
    }

    public Ui type(String idName, String text) {
        ((EditText) view(idName)).setText(text);
        return settle();
    }

    /** Taps row number position of the list with the given id. */
    public Ui row(String idName, int position) {
        AdapterView<?> list = (AdapterView<?>) view(idName);
        View row = list.getAdapter().getView(position, null, list);
        list.performItemClick(row, position, list.getAdapter().getItemId(position));
        return settle();
    }

    public Ui menu(String idName) {
        int id = activity().getResources().getIdentifier(idName, "id", activity().getPackageName());
        shadowOf(activity()).clickMenuItem(id);
        return settle();
    }

    /** Recreates the activity in front, as a rotation does, and goes on with the new one. */
    public Ui recreate() {
        Activity old = activities.pop();
        ActivityController<? extends Activity> controller = controllers.remove(old);
        Integer requestCode = requestCodes.remove(old);
        push(controller.recreate());
        if (requestCode != null) {
            requestCodes.put(activity(), requestCode);
        }
        return settle();
    }

    public Ui back() {
        activity().onBackPressed();
        return settle();
    }

    /** The button of the dialog in front: BUTTON_POSITIVE -1, NEGATIVE -2, NEUTRAL -3. */
    public Ui dialogButton(int which) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View button = dialog instanceof android.app.AlertDialog
                ? ((android.app.AlertDialog) dialog).getButton(which)
                : ((android.support.v7.app.AlertDialog) dialog).getButton(which);
        button.performClick();
        return settle();
    }

    public String toast() {
        return String.valueOf(ShadowToast.getTextOfLatestToast());
    }

    /** The title and every shown text of the window in front, one line each, with its view id. */
    public String screen() {
        StringBuilder out = new StringBuilder();
        if (activity() instanceof AppCompatActivity && ((AppCompatActivity) activity()).getSupportActionBar() != null) {
            out.append("== ").append(((AppCompatActivity) activity()).getSupportActionBar().getTitle()).append(" ==\n");
        }
        dump(root(), out);
        return out.toString();
    }

    private void dump(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String shown = text.getText().toString();
            if (shown.isEmpty() && text.getHint() != null) {
                shown = "(" + text.getHint() + ")";
            }
            if (!shown.isEmpty()) {
                String name = "";
                try {
                    name = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
                } catch (RuntimeException e) {
                    // a view without a named id
                }
                out.append(view instanceof EditText ? "[edit " : view.isClickable() ? "[button " : "[text ")
                        .append(name).append("] ").append(shown.replace('\n', ' ')).append('\n');
            }
        }
        if (view instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view;
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                out.append("  row ").append(i).append(":\n");
                dump(list.getAdapter().getView(i, null, list), out);
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                dump(group.getChildAt(i), out);
            }
        }
    }
}
