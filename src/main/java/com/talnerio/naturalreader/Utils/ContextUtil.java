/*
 * Application subclass that stores itself in a static field in onCreate, so getContext returns the
 * application once the process has started. It also keeps the OneDrive client in an atomic
 * reference. createOneDriveClient fills the reference after a successful login, getOneDriveClient
 * reads it, and signOutOneDrive clears it after logout. A small bitmap cache lives as long as the
 * process.
 */
package com.talnerio.naturalreader.Utils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.onedrive.sdk.concurrency.ICallback;
import com.onedrive.sdk.core.ClientException;
import com.onedrive.sdk.extensions.IOneDriveClient;
import com.onedrive.sdk.extensions.OneDriveClient;

import java.util.concurrent.atomic.AtomicReference;

/**
 * The application: gives the app context to code that has none and holds the OneDrive session.
 */
public class ContextUtil extends Application {
    private static ContextUtil instance;
    /**
     * Atomic so that readers on other threads see the latest value set by the login and logout
     * callbacks. null means no one is signed in.
     */
    public final AtomicReference<IOneDriveClient> mClient = new AtomicReference<IOneDriveClient>();
    /**
     * sizeOf is not overridden, so this LruCache counts entries rather than bytes and holds at
     * most 50 bitmaps.
     */
    private final LruCache<String, Bitmap> mImageCache = new LruCache<String, Bitmap>(50);

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    /**
     * Returns null if called before onCreate has run.
     */
    public static Context getContext() {
        return instance;
    }

    /**
     * Throws UnsupportedOperationException while no one is signed in.
     */
    public IOneDriveClient getOneDriveClient() {
        if (mClient.get() == null) {
            throw new UnsupportedOperationException("No OneDrive client");
        }
        return mClient.get();
    }

    public void createOneDriveClient(Activity activity, final ICallback<Void> serviceCreated) {
        new OneDriveClient.Builder().loginAndBuildClient(activity, new ICallback<IOneDriveClient>() {
            @Override
            public void success(IOneDriveClient result) {
                mClient.set(result);
                // The caller hears of success only after the client is stored, so it can call
                // getOneDriveClient right away.
                serviceCreated.success(null);
            }

            @Override
            public void failure(ClientException ex) {
                serviceCreated.failure(ex);
            }
        });
    }

    public void signOutOneDrive(final ICallback<Void> callback) {
        // Throws through getOneDriveClient when no one is signed in. The client is cleared only
        // when logout succeeds, so after a failed logout it stays in place.
        getOneDriveClient().getAuthenticator().logout(new ICallback<Void>() {
            @Override
            public void success(Void result) {
                mClient.set(null);
                callback.success(result);
            }

            @Override
            public void failure(ClientException ex) {
                callback.failure(ex);
            }
        });
    }

    public LruCache<String, Bitmap> getImageCache() {
        return mImageCache;
    }
}
