package com.talnerio.naturalreader.util;

/**
 * Billing "purchases updated" listener type; the app registers no such receiver, so nothing is ever
 * reported as bought.
 */
public class IabBroadcastReceiver {

    public interface IabBroadcastListener {
        void receivedBroadcast();
    }
}
