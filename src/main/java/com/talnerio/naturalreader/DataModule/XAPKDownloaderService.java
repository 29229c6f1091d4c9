package com.talnerio.naturalreader.DataModule;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for the expansion-file download service that CereVoiceDownloadService names: Google
 * Play's downloader service is not available, so this service has nothing to bind.
 */
public class XAPKDownloaderService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		// A null binder means no client that binds to this service ever receives a connection.
		return null;
	}
}
