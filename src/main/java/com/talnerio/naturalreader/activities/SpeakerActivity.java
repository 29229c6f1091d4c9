/*
 * Turns Global.g_allvoicedata into a flat list of row maps and hands it to SpeakerAdapter, which
 * draws the rows and handles them. Languages with no shown voices add nothing, so no header row
 * appears without voices under it.
 */
package com.talnerio.naturalreader.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ListView;

import com.talnerio.naturalreader.Bean.Global;
import com.talnerio.naturalreader.Bean.OnlineVoiceItem;
import com.talnerio.naturalreader.R;
import com.talnerio.naturalreader.adapter.SpeakerAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Voice picker over Global.g_allvoicedata: a header row per language, then its voices. The
 * adapter stores the picked voice in Global.g_curLocalVoiceIndex and NrSettings.speaker.
 */
public class SpeakerActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_speaker);
        // The launching intent may give the title under "toolbarname"; without it, the title is
        // "Voices".
        String name = getIntent().getStringExtra("toolbarname");
        setTitle(name == null ? "Voices" : name);
        List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
        for (OnlineVoiceItem item : Global.g_allvoicedata) {
            if (item.showNames.size() == 0)
                continue;
            // Header rows carry voiceIndex 0 as filler; only isSpeakerItem separates them from a
            // real voice whose index is also 0.
            data.add(row(false, item.Language, 0));
            // showNames and voiceIndex are read as parallel lists, with the i-th name paired to
            // the i-th index, so voiceIndex must be at least as long as showNames.
            for (int i = 0; i < item.showNames.size(); i++)
                data.add(row(true, item.showNames.get(i), item.voiceIndex.get(i)));
        }
        ((ListView) findViewById(R.id.speaker_listView)).setAdapter(new SpeakerAdapter(this, data));
    }

    /**
     * Every row has the same four keys, and state starts at 0. Voice rows keep the index from the
     * item's voiceIndex list, not their position in this list.
     */
    private static Map<String, Object> row(boolean isSpeaker, String name, int voiceIndex) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("isSpeakerItem", isSpeaker);
        map.put("state", 0);
        map.put("itemName", name);
        map.put("voiceIndex", voiceIndex);
        return map;
    }
}
