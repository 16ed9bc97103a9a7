package com.obdano.agent;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Receives Termux RUN_COMMAND results and hands them to the waiting runner. */
public class TermuxResultReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) return;
        // A missing id reads as -1 and is ignored. An unknown or expired id does nothing in
        // deliver.
        int requestId = intent.getIntExtra(TermuxCommandRunner.EXTRA_REQUEST_ID, -1);
        if (requestId < 0) return;
        TermuxCommandRunner.deliver(requestId, intent.getExtras());
    }
}
