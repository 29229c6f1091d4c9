/*
 * Lets the user walk the folders under external storage, listing subfolders and documents with
 * supported extensions. A tapped document is registered as a new book that keeps its original
 * path. files and the adapter rows are filled together, so a row position picks the matching File.
 */
package com.talnerio.naturalreader.activities;

import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talnerio.naturalreader.R;
import com.talnerio.naturalreader.Utils.Fileutils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Browses external storage and adds a chosen document as an "SD" book.
 */
public class SdFileManager extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Browsing starts here, and this level has no parent row, so the list never climbs above it.
     */
    private File rootDir = Environment.getExternalStorageDirectory();
    private List<File> files = new ArrayList<File>();
    private ListView lvFile;
    private TextView mPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fileselect);
        findViewById(R.id.back_explorer_area).setOnClickListener(this);
        ((TextView) findViewById(R.id.toolbar_name_tv)).setText(getIntent().getStringExtra("toolbarname"));
        mPath = (TextView) findViewById(R.id.mPath);
        lvFile = (ListView) findViewById(R.id.file_lv);
        lvFile.setOnItemClickListener(this);
        getFileDir(rootDir);
    }

    /**
     * Lists folders and readable documents; below the root the first row goes to the parent.
     */
    private void getFileDir(File dir) {
        mPath.setText(dir.getPath());
        files.clear();
        List<String> items = new ArrayList<String>();
        // Below the root, the first row is the parent folder, labelled ../.
        if (!dir.equals(rootDir)) {
            files.add(dir.getParentFile());
            items.add("../");
        }
        File[] list = dir.listFiles();
        // listFiles returns null for a folder that cannot be read; in that case only the parent
        // row is shown.
        if (list != null) {
            // Sorted by File's natural ordering, which compares path names, so folders and files
            // are mixed together alphabetically.
            Arrays.sort(list);
            for (File f : list) {
                if (f.isDirectory() || isSupportedFile(f.getName())) {
                    files.add(f);
                    items.add(f.isDirectory() ? f.getName() + "/" : f.getName());
                }
            }
        }
        lvFile.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, items));
    }

    static boolean isSupportedFile(String name) {
        // Case is ignored, so Book.PDF is accepted. GoogleDriveFileManager reuses this check for
        // direct downloads.
        String ext = Fileutils.getExtensionName(name).toLowerCase();
        return ext.equals("pdf") || ext.equals("doc") || ext.equals("docx")
                || ext.equals("txt") || ext.equals("rtf") || ext.equals("epub");
    }

    @Override
    public void onClick(View v) {
        finish();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        File f = files.get(position);
        if (f.isDirectory()) {
            getFileDir(f);
        } else {
            // The file is not copied; the book points at its place on storage.
            InputActivity.savebook(this, f.getPath(), "SD", Fileutils.getExtensionName(f.getPath()));
            Toast.makeText(this, "The file has been added.", Toast.LENGTH_SHORT).show();
            setResult(RESULT_OK);
            finish();
        }
    }
}
