/*
 * Whenever this receiver gets any broadcast, it starts billingService with a new explicit intent;
 * the received intent and its extras are not passed on.
 */
package com.talnerio.naturalreader.DataModule;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent i = new Intent(context, billingService.class);
        context.startService(i);
    }
}
