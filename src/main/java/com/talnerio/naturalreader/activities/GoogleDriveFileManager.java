/*
 * Fetches the user's Google Drive file list in a background task and shows only the files that can
 * become a readable book. A tapped file is downloaded into the offline temp folder and then added
 * to the library. A file with a supported extension and a direct download link is fetched as it
 * is; any other file is fetched through its plain-text export link and saved with .txt appended.
 * Errors and authorization requests from the tasks are turned into Handler messages, and a
 * successful authorization screen starts the list load again.
 */
package com.talnerio.naturalreader.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.services.drive.model.File;
import com.talnerio.naturalreader.Bean.Global;
import com.talnerio.naturalreader.DataModule.Book;
import com.talnerio.naturalreader.DataModule.DownloadGoogleDriveTask;
import com.talnerio.naturalreader.DataModule.LoadGoogledriveTask;
import com.talnerio.naturalreader.R;
import com.talnerio.naturalreader.Utils.FileManager;
import com.talnerio.naturalreader.Utils.Fileutils;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the user's Google Drive documents and downloads a tapped one as a "GoogleDrive" book.
 * Google Docs files are exported as plain text.
 */
public class GoogleDriveFileManager extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Request code that ties the Google authorization screen to the reload in onActivityResult.
     */
    private static final int REQUEST_AUTHORIZATION = 8;
    /**
     * Holds the shown files in the same order as the list rows, so a row position indexes straight
     * into it.
     */
    private List<File> files = new ArrayList<File>();
    private ListView lvFile;
    private LoadGoogledriveTask lt;
    private DownloadGoogleDriveTask dt;
    /**
     * Destination path of the latest download; onItemClick sets it and dlistener.onSuccess reads
     * it back to register the book.
     */
    private String tmpfile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fileselect);
        findViewById(R.id.back_explorer_area).setOnClickListener(this);
        ((TextView) findViewById(R.id.toolbar_name_tv)).setText(getIntent().getStringExtra("toolbarname"));
        lvFile = (ListView) findViewById(R.id.file_lv);
        lvFile.setOnItemClickListener(this);
        loadData();
    }

    private void loadData() {
        lt = new LoadGoogledriveTask(this, listener);
        lt.execute();
    }

    /**
     * Returns null when a file has neither a usable direct link nor a plain-text export, and
     * onSuccess uses that null to filter the list. Example: report.pdf with a download link gets
     * that link, while a Google Doc, or a notes.pdf without a link, gets its text/plain export.
     */
    private String getDownloadUrl(File f) {
        if (f.getDownloadUrl() != null && SdFileManager.isSupportedFile(f.getTitle())) {
            return f.getDownloadUrl();
        }
        return f.getExportLinks() == null ? null : f.getExportLinks().get("text/plain");
    }

    private LoadGoogledriveTask.LoadGoogledriveTaskListener listener = new LoadGoogledriveTask.LoadGoogledriveTaskListener() {
        @Override
        public void onCancel() {
            lt.cancel(true);
        }

        @Override
        public void onSuccess(List<File> filelist) {
            // Clearing first keeps files aligned with the new adapter rows when the list is loaded
            // again after authorization.
            files.clear();
            List<String> items = new ArrayList<String>();
            for (File f : filelist) {
                if (getDownloadUrl(f) != null) {
                    files.add(f);
                    items.add(f.getTitle());
                }
            }
            lvFile.setAdapter(new ArrayAdapter<String>(GoogleDriveFileManager.this, android.R.layout.simple_list_item_1, items));
        }

        // called from the task's background thread, so both go through the handler
        @Override
        public void onNeedPermision(UserRecoverableAuthIOException e) {
            // The message carries the consent screen's intent, which handleMessage starts under
            // REQUEST_AUTHORIZATION.
            handler.obtainMessage(2, e.getIntent()).sendToTarget();
        }

        @Override
        public void onError(String Error) {
            handler.sendEmptyMessage(0);
        }
    };

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        File f = files.get(position);
        String url = getDownloadUrl(f);
        tmpfile = FileManager.getInstance().getOfflineTempDir() + "/" + f.getTitle();
        // A url other than the direct link means the plain-text export was chosen, so a .txt
        // suffix is added. A Google Doc titled Notes becomes Notes.txt, while report.pdf keeps its
        // name. url is non-null here because only files with a link were listed.
        if (!url.equals(f.getDownloadUrl())) {
            tmpfile += ".txt";
        }
        dt = new DownloadGoogleDriveTask(this, url, dlistener, true);
        dt.execute(tmpfile);
    }

    private DownloadGoogleDriveTask.DownloadGoogleDriveTaskListener dlistener = new DownloadGoogleDriveTask.DownloadGoogleDriveTaskListener() {
        @Override
        public void onSuccess(String result) {
            // The book's type comes from the final extension, so an exported document is
            // registered as txt.
            final Book book = InputActivity.savebook(GoogleDriveFileManager.this, tmpfile, "GoogleDrive", Fileutils.getExtensionName(tmpfile));
            new AlertDialog.Builder(GoogleDriveFileManager.this)
                    .setMessage("The file has been downloaded, please read it or continue to download other files.")
                    .setPositiveButton("Read it", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The reader takes the book from Global.g_book, so it has to be set
                            // before the activity starts.
                            Global.g_book = book;
                            startActivity(new Intent(GoogleDriveFileManager.this, ReaderActivity.class));
                        }
                    })
                    .setNegativeButton("Continue", null)
                    .show();
        }

        @Override
        public void onError(String errorMsg) {
            handler.sendEmptyMessage(1);
        }

        @Override
        public void onCancel() {
            dt.cancel(true);
        }
    };

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // 0 is a failed list load, 1 a failed download and 2 an authorization intent to
            // launch.
            switch (msg.what) {
                case 0:
                    Toast.makeText(GoogleDriveFileManager.this, "Google Drive server is busy now, please try it again.", Toast.LENGTH_SHORT).show();
                    break;
                case 1:
                    Toast.makeText(GoogleDriveFileManager.this, "Sorry, Download failed, please try again.", Toast.LENGTH_SHORT).show();
                    break;
                case 2:
                    startActivityForResult((Intent) msg.obj, REQUEST_AUTHORIZATION);
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a granted authorization retries the load; a refused one leaves the list as it was.
        if (requestCode == REQUEST_AUTHORIZATION && resultCode == RESULT_OK) {
            loadData();
        }
    }

    @Override
    public void onClick(View v) {
        // The back area is the only view given this listener, so any click here closes the screen.
        finish();
    }
}
