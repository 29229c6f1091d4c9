/*
 * Two-line rows: SimpleAdapter binds each map's "page" to the first line and "status" to the
 * second, and setViewText turns the status into a word.
 */
package com.talnerio.naturalreader.adapter;

import android.content.Context;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

/**
 * Sentence audio rows: the "page" label over its "status" (1 downloading, 2 ready, else not yet).
 */
public class OnlineAudioAdapter extends SimpleAdapter {
    public OnlineAudioAdapter(Context c, List<Map<String, Object>> l) {
        super(c, l, android.R.layout.simple_list_item_2, new String[]{"page", "status"}, new int[]{android.R.id.text1, android.R.id.text2});
    }

    @Override
    public void setViewText(TextView v, String text) {
        // Only the second line is rewritten. The status is compared as text, so an Integer 2 and a
        // String "2" both show as ready.
        if (v.getId() == android.R.id.text2)
            text = text.equals("2") ? "Audio ready" : text.equals("1") ? "Downloading" : "No audio yet";
        super.setViewText(v, text);
    }
}
