package com.bellato.idlok;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.estimote.coresdk.recognition.packets.Beacon;
import com.estimote.coresdk.service.BeaconManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (see README): runs the stand-in server, launches MainActivity under Robolectric
 * and prints what the screen shows, then after each step of -Dsteps="tap id; type id text; row id n;
 * menu id; dialog -1; back; swipe id dx; beacons major:minor:rssi,...; post path json" again. Not part
 * of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        StandIn.start();
        Ui ui = Ui.start();
        System.out.println(ui.screen());
        for (String step : System.getProperty("steps", "").split(";")) {
            String[] words = step.trim().split(" ", 3);
            if (words[0].isEmpty()) {
                continue;
            }
            switch (words[0]) {
                case "tap": ui.tap(words[1]); break;
                case "type": ui.type(words[1], words.length > 2 ? words[2] : ""); break;
                case "row": ui.row(words[1], Integer.parseInt(words[2])); break;
                case "menu": ui.menu(words[1]); break;
                case "dialog": ui.dialogButton(Integer.parseInt(words[1])); break;
                case "back": ui.back(); break;
                case "swipe": swipe(ui.view(words[1]), Float.parseFloat(words[2])); ui.settle(); break;
                case "beacons": beacons(words.length > 1 ? words[1] : ""); ui.settle(); break;
                case "post": System.out.println(StandIn.post(words[1], words[2])); ui.settle(); break;
                default: throw new IllegalArgumentException("Unknown step " + step);
            }
            System.out.println("> " + step.trim() + "\n" + ui.screen() + "(toast: " + ui.toast() + ")\n");
        }
    }

    /** Drags the view by dx pixels as a finger does: down, moves of a few pixels, up. */
    static void swipe(View view, float dx) {
        long time = SystemClock.uptimeMillis();
        float x = view.getX() + view.getWidth() / 2f;
        float y = view.getY() + view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        for (float moved = 0; Math.abs(moved) < Math.abs(dx); ) {
            moved += Math.signum(dx) * Math.min(5, Math.abs(dx) - Math.abs(moved));
            view.dispatchTouchEvent(MotionEvent.obtain(time, ++time, MotionEvent.ACTION_MOVE, x + moved, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(time, ++time, MotionEvent.ACTION_UP, x + dx, y, 0));
    }

    /** Puts beacons of the app's UUID in front of the BeaconManager stand-in; none for an empty list. */
    private static void beacons(String list) {
        List<Beacon> beacons = new ArrayList<>();
        for (String beacon : list.split(",")) {
            if (!beacon.isEmpty()) {
                String[] numbers = beacon.split(":");
                beacons.add(DoorsTest.beacon(Integer.parseInt(numbers[0]), Integer.parseInt(numbers[1]),
                        Integer.parseInt(numbers[2])));
            }
        }
        BeaconManager.setBeaconsInRange(beacons);
    }
}
