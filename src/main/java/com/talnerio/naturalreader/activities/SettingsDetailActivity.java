/*
 * Shows one single-choice list, chosen by the toolbarname extra, and stores the tapped row's index
 * in NrSettings as the font or the text size. The saved index is pre-checked when the list opens.
 * Each tap is saved at once, and the screen stays open.
 */
package com.talnerio.naturalreader.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.talnerio.naturalreader.Bean.Global;
import com.talnerio.naturalreader.DataModule.NrSettings;
import com.talnerio.naturalreader.R;

/**
 * Picks the reading font (extra toolbarname "Font", index into Global.g_Font) or text size
 * ("Text Size", index into Global.g_TextSize) and saves it in NrSettings.
 */
public class SettingsDetailActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
    private boolean isFont;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_detail);
        String name = getIntent().getStringExtra("toolbarname");
        setTitle(name);
        // Any name other than "Font" shows the text sizes.
        isFont = "Font".equals(name);
        ListView listView = (ListView) findViewById(R.id.settings_detail_listView);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice,
                isFont ? Global.g_Font : Global.g_TextSize));
        // Settings hold a position in the matching Global array, not a font name or a point size,
        // so reordering that array changes what a saved value selects.
        listView.setItemChecked(isFont ? NrSettings.sharedInstance().fontName : NrSettings.sharedInstance().fontSize, true);
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (isFont)
            NrSettings.sharedInstance().fontName = position;
        else
            NrSettings.sharedInstance().fontSize = position;
        NrSettings.sharedInstance().saveSettings();
    }
}
