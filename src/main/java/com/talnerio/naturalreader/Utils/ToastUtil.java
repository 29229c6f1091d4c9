package com.talnerio.naturalreader.Utils;

import android.content.Context;

/**
 * Toast holder for a screen; BaseActivity only creates it.
 */
public class ToastUtil {
    private Context context;

    public ToastUtil(Context context) {
        this.context = context;
    }
}
