// Stand-in for the Play APK-expansion downloader library: the download service as seen by a client.
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

public interface IDownloaderService {
    void onClientUpdated(Messenger clientMessenger);
}
