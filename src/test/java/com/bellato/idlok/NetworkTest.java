/*
 * Posts to an address that cannot be reached, through the networking service IDComplete holds, and
 * waits for the callback. It checks that the failure comes back as code -1 with a non-empty error
 * text.
 */
package com.bellato.idlok;

import com.bellato.library.IDComplete;
import com.bellato.library.util.HttpRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertTrue;

/**
 * A network failure as the network layer reports it, through IDComplete as IDCompleteApplication sets it up.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest {

    @Test
    public void anUnreachableServerGivesMinusOneAndAReadableError() throws Exception {
        final AtomicReference<Object> failure = new AtomicReference<>();
        IDComplete.getInstance().getNetworkingService().postRequest("https://backend.example:1/Ping", "",
                new HttpRequest.HttpCallback() {
                    public void backgroundTask(int code, String body, String error) { }
                    // Only postExecuteTask records the outcome, as "code error", for StandIn.await
                    // below.
                    public void postExecuteTask(int code, String body, String error) { failure.set(code + " " + error); }
                });
        String text = (String) StandIn.await(failure);
        // "-1 " is four characters, so a length over 4 means the error text is not empty.
        assertTrue(text, text.startsWith("-1 ") && text.length() > 4);
    }
}
