package com.bellato.idlok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Help's pages (FAQ online, the bundled terms and privacy policy) and the toolbar logo.
 */
@RunWith(RobolectricTestRunner.class)
public class HelpTest {

    private static final String ASSETS = "file:///android_asset/";

    /**
     * Runs once before the class's tests; the logo test's login needs StandIn answering.
     */
    @BeforeClass
    public static void server() throws Exception {
        StandIn.start();
    }

    /**
     * Only the last load counts, so this must be read after the screen under test has loaded its
     * page and before another screen replaces it.
     */
    private static String shownUrl(Ui ui) {
        return shadowOf((WebView) ui.view("web_view")).getLastLoadedUrl();
    }

    /** The text of the bundled page a file:///android_asset/ address names. */
    private static String page(Ui ui, String url) throws Exception {
        // Fails with the address as its message when the page is not a bundled one, as the https
        // FAQ is not.
        assertTrue(url, url.startsWith(ASSETS));
        try (InputStream in = ui.activity().getAssets().open(url.substring(ASSETS.length()))) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void helpOpensTheFaqTermsAndPrivacyPages() throws Exception {
        Ui ui = Ui.start().menu("main_menu_help");
        ui.tap("help_menu_faq");
        assertTrue(ui.screen().startsWith("== FAQ =="));
        // The FAQ is online, so only its https scheme is checked, not its contents.
        assertTrue(shownUrl(ui), shownUrl(ui).startsWith("https://"));

        // back returns to the Help menu, then Terms opens its own submenu; the privacy step below
        // backs out one level to reach that same submenu.
        ui.back().tap("help_menu_terms").tap("help_terms_menu_terms");
        assertTrue(ui.screen().startsWith("== Terms =="));
        assertTrue(page(ui, shownUrl(ui)).contains("<h1>Terms of use</h1>"));

        ui.back().tap("help_terms_menu_privacy");
        assertTrue(ui.screen().startsWith("== Privacy policy =="));
        assertTrue(page(ui, shownUrl(ui)).contains("<h1>Privacy policy</h1>"));
    }

    @Test
    public void theLogoShowsTheVersionAndSpinsWhileARequestRuns() {
        Ui ui = LoginTest.loginScreen().tap("toolbar_LogoImage");
        assertEquals("Version 2.7.0.1802071246 (1802071246)", ((TextView) ui.view("toolbar_textView")).getText().toString());

        ui.type("login_username", "alice").type("login_password", "Secret123");
        // A bare performClick, so the loop below can run the main looper's queued tasks one at a
        // time.
        ui.view("login_button").performClick();
        // The tasks the tap queued, up to the login's reply
        View logo = ui.view("toolbar_LogoImage");
        // Stops when the logo's animation appears, when the session has already started (the reply
        // came first), or after 10 tasks; in the last two cases the assertion below fails.
        for (int i = 0; i < 10 && logo.getAnimation() == null && !SessionService.getInstance().isStarted(); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertNotNull(logo.getAnimation());
        // Running the rest of the queue delivers the login reply, after which the animation must
        // be gone.
        ui.settle();
        assertTrue(SessionService.getInstance().isStarted());
        assertNull(logo.getAnimation());
    }
}
