/*
 * A ListView with a pull-to-refresh header, drawn by growing the top padding of a text row, and an
 * optional "Load more" footer that calls onLoadMore when tapped. onTouchEvent follows a drag from
 * the top of the list: half of the finger's travel becomes header padding. Releasing past a 60 dp
 * threshold sets mRefreshing and calls onRefresh. The owner ends the refresh with stopRefresh;
 * until then new pulls are ignored.
 */
package com.talnerio.naturalreader.xlistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

/**
 * ListView with a pull-to-refresh header row (so item positions start at 1) and an optional
 * "Load more" footer.
 */
public class XListView extends ListView {

    public interface IXListViewListener {
        void onRefresh();

        void onLoadMore();
    }

    private IXListViewListener mListener;
    private TextView mHeader;
    private TextView mFooter;
    private String mTime;
    /**
     * -1 means no drag is being tracked; each ACTION_DOWN sets it.
     */
    private float mDownY = -1;
    private boolean mRefreshing;
    /**
     * 60 dp in pixels, e.g. 120 at density 2.0: how far the header must grow to arm a refresh.
     */
    private final int mThreshold;

    public XListView(Context context) {
        this(context, null);
    }

    public XListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mThreshold = (int) (60 * getResources().getDisplayMetrics().density);
        mHeader = new TextView(context);
        mHeader.setGravity(Gravity.CENTER);
        mHeader.setPadding(0, 0, 0, 8);
        // Added as not selectable, so item clicks never land on it.
        addHeaderView(mHeader, null, false);
        mFooter = new TextView(context);
        mFooter.setGravity(Gravity.CENTER);
        mFooter.setPadding(0, 16, 0, 16);
        mFooter.setText("Load more");
        mFooter.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onLoadMore();
                }
            }
        });
        // Starts with no extra padding, so until pulled the header shows only its text.
        showHeader("Pull to refresh", 0);
    }

    private void showHeader(String text, int pull) {
        // Once setRefreshTime has given a time, every state text shows it on a second line.
        mHeader.setText(mTime == null ? text : text + "\nLast updated: " + mTime);
        mHeader.setPadding(0, pull, 0, 8);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = ev.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Half the travel since ACTION_DOWN: a 300 px drag gives 150. Upward moves give
                // negative values, which are ignored below.
                int pull = (int) (ev.getRawY() - mDownY) / 2;
                // The header grows only while the top of the list is showing and no refresh is
                // running.
                if (mDownY >= 0 && !mRefreshing && getFirstVisiblePosition() == 0 && pull > 0) {
                    showHeader(pull > mThreshold ? "Release to refresh" : "Pull to refresh", pull);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The decision reads the padding left by the last move, so only a drag that grew
                // the header past mThreshold triggers a refresh.
                boolean refresh = !mRefreshing && mHeader.getPaddingTop() > mThreshold;
                mDownY = -1;
                // With no listener, nothing refreshes and the else branch resets the header.
                if (refresh && mListener != null) {
                    mRefreshing = true;
                    showHeader("Refreshing...", 0);
                    mListener.onRefresh();
                } else if (!mRefreshing) {
                    showHeader("Pull to refresh", 0);
                }
                break;
        }
        // The event still reaches ListView, so the list keeps scrolling during a pull.
        return super.onTouchEvent(ev);
    }

    public void setXListViewListener(IXListViewListener listener) {
        mListener = listener;
    }

    public void setPullLoadEnable(boolean enable) {
        // Removing first means repeated enable calls never add the footer twice.
        removeFooterView(mFooter);
        if (enable) {
            addFooterView(mFooter, null, false);
        }
    }

    public void stopRefresh() {
        mRefreshing = false;
        showHeader("Pull to refresh", 0);
    }

    public void setRefreshTime(String time) {
        mTime = time;
        // The current padding is kept, so changing the time during a pull does not snap the header
        // back.
        showHeader(mRefreshing ? "Refreshing..." : "Pull to refresh", mHeader.getPaddingTop());
    }
}
