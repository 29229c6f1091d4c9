package com.talnerio.naturalreader.adapter;

import android.content.Context;
import android.widget.SimpleAdapter;

import java.util.List;
import java.util.Map;

/**
 * Bookmark rows: the "sentence" text of each map in a checkable row.
 */
public class BookmarkAdapter extends SimpleAdapter {
    public BookmarkAdapter(Context c, List<Map<String, Object>> l) {
        // Each map needs a "sentence" value, which is shown in text1 of a checkable row.
        super(c, l, android.R.layout.simple_list_item_checked, new String[]{"sentence"}, new int[]{android.R.id.text1});
    }
}
