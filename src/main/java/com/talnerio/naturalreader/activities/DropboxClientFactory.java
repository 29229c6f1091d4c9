package com.talnerio.naturalreader.activities;

import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.v2.DbxClientV2;
import com.talnerio.naturalreader.Bean.Global;

/**
 * Holds one process-wide Dropbox client and mirrors it into Global.g_DbxClientV2 for code that
 * reads that field.
 */
public class DropboxClientFactory {

	private static DbxClientV2 sDbxClient;

	/**
	 * Throws NullPointerException if init has not run. The token is revoked on the server and the
	 * client cleared, so the next init builds a new one.
	 */
	public static void dislink()
	{
		try {
			sDbxClient.auth().tokenRevoke();
		} catch (DbxException e) {
			e.printStackTrace();
		} finally {
			sDbxClient = null;
		}
		Global.g_DbxClientV2=sDbxClient;

	}

	/**
	 * Only the first call after start or dislink builds a client; later tokens are ignored while
	 * one exists.
	 */
	public static void init(String accessToken) {
		if (sDbxClient == null) {
			// Create Dropbox client
			DbxRequestConfig requestConfig = DbxRequestConfig.newBuilder("MyApp/1.0").build();
			sDbxClient = new DbxClientV2(requestConfig, accessToken);
            Global.g_DbxClientV2=sDbxClient;

		}
	}

	public static DbxClientV2 getClient() {
		if (sDbxClient == null) {
			throw new IllegalStateException("Client not initialized.");
		}
        Global.g_DbxClientV2=sDbxClient;
		return sDbxClient;
	}
}
