// Stand-in for the OneDrive SDK: the drive is a folder on this device, named by the system property
// "onedrive.root" (default <external storage>/onedrive). Signing in succeeds when that folder exists.
package com.onedrive.sdk.extensions;

import android.app.Activity;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.onedrive.sdk.authentication.AccountType;
import com.onedrive.sdk.authentication.IAccountInfo;
import com.onedrive.sdk.authentication.IAuthenticator;
import com.onedrive.sdk.concurrency.ICallback;
import com.onedrive.sdk.core.ClientException;

public class OneDriveClient implements IOneDriveClient, IAuthenticator, IAccountInfo {
    private final java.io.File root;

    private OneDriveClient(java.io.File root) {
        this.root = root;
    }

    @Override
    public DriveRequestBuilder getDrive() {
        return new DriveRequestBuilder(root);
    }

    @Override
    public IAuthenticator getAuthenticator() {
        return this;
    }

    @Override
    public IAccountInfo getAccountInfo() {
        return this;
    }

    @Override
    public AccountType getAccountType() {
        return AccountType.MicrosoftAccount;
    }

    @Override
    public void logout(ICallback<Void> callback) {
        deliver(callback, null, null);
    }

    static <T> void deliver(final ICallback<T> callback, final T result, final ClientException error) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (error == null) {
                    callback.success(result);
                } else {
                    callback.failure(error);
                }
            }
        });
    }

    public static class Builder {
        public void loginAndBuildClient(Activity activity, ICallback<IOneDriveClient> callback) {
            java.io.File root = new java.io.File(System.getProperty("onedrive.root",
                    Environment.getExternalStorageDirectory() + "/onedrive"));
            if (root.isDirectory()) {
                deliver(callback, (IOneDriveClient) new OneDriveClient(root), null);
            } else {
                deliver(callback, null, new ClientException("OneDrive folder not found: " + root, null));
            }
        }
    }
}
