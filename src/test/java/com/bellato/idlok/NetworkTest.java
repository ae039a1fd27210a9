package com.bellato.idlok;

import android.os.Looper;

import com.bellato.library.IDComplete;
import com.bellato.library.util.HttpRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
                    public void postExecuteTask(int code, String body, String error) { failure.set(code + " " + error); }
                });
        String text = (String) await(failure);
        assertTrue(text, text.startsWith("-1 ") && text.length() > 4);
    }

    /**
     * The reply comes on a pool thread and is delivered through the paused main looper.
     */
    private static Object await(AtomicReference<Object> result) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        while (result.get() == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return result.get();
    }
}
