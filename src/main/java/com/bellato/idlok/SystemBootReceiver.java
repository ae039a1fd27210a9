/*
 * Reacts to any received broadcast by constructing a new IDCompleteApplication and nothing else.
 */
package com.bellato.idlok;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SystemBootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        new IDCompleteApplication();
    }
}
