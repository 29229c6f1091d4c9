/*
 * Hosts one ChaptersFragment, which is replaced each time a tab button is tapped and configured as
 * the chapter, bookmark or page list. Row taps that reach this activity become a result code plus
 * a value in Global, and then the screen closes.
 */
package com.talnerio.naturalreader.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;

import com.talnerio.naturalreader.Bean.Global;
import com.talnerio.naturalreader.R;
import com.talnerio.naturalreader.fragment.ChaptersFragment;

/**
 * Chapters, bookmarks and pages of the open book, one ChaptersFragment at a time. A chapter tap
 * returns 30 (set by the fragment), a bookmark tap 40 with Global.g_selectmark, a page row tap 50
 * with Global.g_curPageIndex_Read.
 */
public class MarkersActivity extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    /**
     * Tells onItemClick whether a row position means a page row or a bookmark index.
     */
    private boolean showingPages;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_markers);
        findViewById(R.id.markers_chapters_btn).setOnClickListener(this);
        findViewById(R.id.markers_bookmarks_btn).setOnClickListener(this);
        findViewById(R.id.markers_pages_btn).setOnClickListener(this);
        // Starts on chapters unless the book reports "0" chapters, in which case bookmarks are
        // shown; a null count also picks chapters.
        showList(!"0".equals(Global.g_epubchapternums) ? 0 : 1);
    }

    @Override
    public void onClick(View v) {
        // Any view other than the chapters and bookmarks buttons selects the pages list.
        showList(v.getId() == R.id.markers_chapters_btn ? 0 : v.getId() == R.id.markers_bookmarks_btn ? 1 : 2);
    }

    /**
     * 0 chapters, 1 bookmarks, 2 pages.
     */
    private void showList(int mode) {
        showingPages = mode == 2;
        ChaptersFragment fragment = new ChaptersFragment();
        fragment.isBookmark = mode == 1;
        fragment.isPages = showingPages;
        // replace drops the previous list fragment, so only one list is shown at a time.
        getSupportFragmentManager().beginTransaction().replace(R.id.markers_container, fragment).commit();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (showingPages) {
            // Page rows follow the order of Global.g_DBPageInfo, so the position maps to its
            // stored PageIndex.
            Global.g_curPageIndex_Read = Global.g_DBPageInfo.get(position).PageIndex;
            setResult(50);
        } else {
            // In every mode except pages, the raw row position is stored and result 40 is
            // returned.
            Global.g_selectmark = position;
            setResult(40);
        }
        finish();
    }
}
