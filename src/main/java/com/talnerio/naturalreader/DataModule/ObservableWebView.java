/*
 * Extends WebView only to pass each change in scroll position to one registered listener, after
 * the normal WebView handling has run.
 */
package com.talnerio.naturalreader.DataModule;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * WebView that reports its scroll changes to a callback.
 */
public class ObservableWebView extends WebView {
    private OnScrollChangedCallback mOnScrollChangedCallback;

    public ObservableWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // A listener is optional; with none set, scrolling behaves as in a plain WebView.
        if (mOnScrollChangedCallback != null)
            mOnScrollChangedCallback.onScrollChange(l, t, oldl, oldt);
    }

    public void setOnScrollChangedCallback(OnScrollChangedCallback callback) {
        // Only one listener is held, so setting another replaces it and passing null removes it.
        mOnScrollChangedCallback = callback;
    }

    public interface OnScrollChangedCallback {
        void onScrollChange(int x, int y, int oldx, int oldy);
    }
}
