package com.bellato.idlok;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (see README): runs the stand-in server, launches MainActivity under Robolectric
 * and prints what the screen shows, then after each step of -Dsteps="tap id; type id text; row id n;
 * menu id; dialog -1; back" again. Not part of the test run.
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
                default: throw new IllegalArgumentException("Unknown step " + step);
            }
            System.out.println("> " + step.trim() + "\n" + ui.screen() + "(toast: " + ui.toast() + ")\n");
        }
    }
}
