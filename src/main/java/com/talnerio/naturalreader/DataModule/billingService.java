package com.talnerio.naturalreader.DataModule;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Billing stand-in: no store can be reached here, so no purchase is found, the edition stays
 * unpaid and the service stops at once.
 */
public class billingService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The service stops right after each start. START_NOT_STICKY keeps the system from
        // restarting it after its process is killed.
        stopSelf();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
