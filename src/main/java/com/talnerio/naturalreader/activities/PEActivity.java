/*
 * Shows the pronunciation pairs from PEManage as rows of word → spoken form, and edits them
 * through a dialog. Every save or delete goes straight to PEManage. refresh then reloads
 * Global.g_PEList and rebuilds the rows, so row positions match list indices.
 */
package com.talnerio.naturalreader.activities;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.talnerio.naturalreader.Bean.Global;
import com.talnerio.naturalreader.Bean.PEstc;
import com.talnerio.naturalreader.DataModule.PEManage;
import com.talnerio.naturalreader.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Pronunciation editor: lists the petable pairs; Add makes a new pair, a row tap edits its
 * spoken form or deletes it. Global.g_PEList is reloaded after each change.
 */
public class PEActivity extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pe);
        setTitle("Pronunciation Editor");
        listView = (ListView) findViewById(R.id.pe_listView);
        listView.setOnItemClickListener(this);
        findViewById(R.id.pe_add_btn).setOnClickListener(this);
        refresh();
    }

    private void refresh() {
        // Global.g_PEList is replaced rather than updated, and onItemClick indexes it by row
        // position.
        Global.g_PEList = PEManage.sharedInstance().getallPEList();
        List<String> rows = new ArrayList<String>();
        for (PEstc pe : Global.g_PEList)
            rows.add(pe.sourceword + "  \u2192  " + pe.disword);
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
    }

    @Override
    public void onClick(View v) {
        // The add button is the only view with this listener, so a click always opens an empty Add
        // dialog.
        editDialog(null);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        editDialog(Global.g_PEList.get(position));
    }

    /**
     * pe null adds a pair; otherwise its word is fixed and only the spoken form changes.
     */
    private void editDialog(final PEstc pe) {
        final EditText source = new EditText(this);
        final EditText display = new EditText(this);
        source.setHint("Word");
        display.setHint("Pronounce as");
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.addView(source);
        box.addView(display);
        // One listener serves both Save and Delete, and the button code tells them apart.
        DialogInterface.OnClickListener save = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String s = source.getText().toString().trim();
                String d = display.getText().toString().trim();
                // Delete is only offered in edit mode, so pe is set whenever this branch runs.
                if (which == DialogInterface.BUTTON_NEUTRAL)
                    PEManage.sharedInstance().delete(pe.sourceword);
                else if (pe != null)
                    PEManage.sharedInstance().ModifyPE(pe.sourceword, d);
                else if (s.length() > 0)
                    PEManage.sharedInstance().AddPE(s, d);
                refresh();
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setView(box)
                .setPositiveButton("Save", save).setNegativeButton("Cancel", null);
        if (pe == null) {
            builder.setTitle("Add");
        } else {
            source.setText(pe.sourceword);
            // Disabled so that the word identifying the pair cannot be changed.
            source.setEnabled(false);
            display.setText(pe.disword);
            builder.setTitle("Edit").setNeutralButton("Delete", save);
        }
        builder.show();
    }
}
