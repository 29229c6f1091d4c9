/*
 * OneDrive SDK callback whose failure path shows the ClientException message in a long toast;
 * subclasses supply success. It keeps the given context for as long as the callback lives.
 */
package com.talnerio.naturalreader.activities.onedrive;

import android.content.Context;
import android.widget.Toast;

import com.onedrive.sdk.concurrency.ICallback;
import com.onedrive.sdk.core.ClientException;

/**
 * OneDrive callback that reports failures in a toast; callers supply success.
 */
public abstract class DefaultCallback<T> implements ICallback<T> {

    private final Context mContext;

    public DefaultCallback(Context context) {
        mContext = context;
    }

    @Override
    public void failure(ClientException error) {
        Toast.makeText(mContext, "OneDrive error: " + error.getMessage(), Toast.LENGTH_LONG).show();
    }
}
