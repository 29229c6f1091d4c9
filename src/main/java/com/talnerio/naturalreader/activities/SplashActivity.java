/*
 * Shows a splash screen and holds startup until the phone-state and external-storage write
 * permissions are both granted. Once they are, it sets up shared state: the book database helper
 * and book list, the config, the file manager and the device machine code. A background thread
 * then prepares files and posts message 0 to a main-thread handler. The handler builds the
 * directory tree on first launch and schedules MainActivity. If the activity was opened by a
 * plain-text share, the handler also saves the shared text as a new book.
 */
package com.talnerio.naturalreader.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.talnerio.naturalreader.Bean.Global;
import com.talnerio.naturalreader.DataModule.Book;
import com.talnerio.naturalreader.DataModule.BookList;
import com.talnerio.naturalreader.DataModule.ConfigManager;
import com.talnerio.naturalreader.R;
import com.talnerio.naturalreader.Utils.FileManager;
import com.talnerio.naturalreader.Utils.Fileutils;
import com.talnerio.naturalreader.Utils.InputStreamUtils;
import com.talnerio.naturalreader.Utils.Md5;
import com.talnerio.naturalreader.Utils.NaturalReaderUtil;
import com.talnerio.naturalreader.Utils.ZIPUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SplashActivity extends Activity {

    /**
     * Request code for the combined permission request, matched again in
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_READ_PHONE_STATE = 10022;

    /**
     * Delay in milliseconds before MainActivity opens on later launches; the first launch waits
     * 1000 instead.
     */
    private static final int SHOW_TIME_MIN = 3000;
    private long mStartTime;

    /**
     * Assigned in onCreate or onRequestPermissionsResult before copyRun starts, since both copyRun
     * and the handler read it.
     */
    private ConfigManager config;

    /**
     * Returns the external storage path; if storage is not mounted, sdDir stays null and toString
     * throws a NullPointerException.
     */
    public String getSDPath() {
        File sdDir = null;
        boolean sdCardExist = Environment.getExternalStorageState()
                .equals(Environment.MEDIA_MOUNTED);
        if (sdCardExist) {
            sdDir = Environment.getExternalStorageDirectory();
        }
        return sdDir.toString();
    }


    private void unzipfile() {
        try {
            ZIPUtil.UnZipFolder(Fileutils.getSDPath() + "/" + "william" + ".zip", Fileutils.getSDPath() + "/" + "tmp" + "/");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // The same setup runs in onRequestPermissionsResult when permissions are not granted yet.
        // The DB helper must exist before getBooks, and config must be set before the thread
        // starts.
        if ((ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            BookList.sharedInstance().createDBHelper(SplashActivity.this);
            config = ConfigManager.getConfigManager(this);
            BookList.sharedInstance().getBooks();
            FileManager.init(this);
            Global.g_mcode = NaturalReaderUtil.getDeviceMachineCode(getContentResolver(), this);
            new Thread(copyRun).start();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_READ_PHONE_STATE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_READ_PHONE_STATE:
                // The length check guards the two index reads; a cancelled request delivers an
                // empty array and ends in finish().
                if (grantResults.length > 1  && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    BookList.sharedInstance().createDBHelper(SplashActivity.this);
                    config = ConfigManager.getConfigManager(this);
                    BookList.sharedInstance().getBooks();
                    FileManager.init(this);
                    Global.g_mcode = NaturalReaderUtil.getDeviceMachineCode(getContentResolver(), this);
                    new Thread(copyRun).start();
                } else {
                    finish();
                }
                break;
            default:
                break;
        }
    }


    /**
     * Runs off the main thread. Message 0 is sent only after the license copy and the voice
     * cleanup finish, so navigation never starts during file work.
     */
    Runnable copyRun = new Runnable() {
        @Override
        public void run() {
            CopyVoiceFilefromassets();
            DeleteVoiceFile();
            handler.sendEmptyMessage(0);
        }
    };
    /**
     * Created during construction on the main thread, so handleMessage runs there and may start
     * activities and touch the UI.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // DeleteVoiceFile has already read this flag as true on the worker thread.
                    // Clearing it here sends later launches to the 3000 ms branch and skips both
                    // checkdir and that cleanup.
                    if (config.isNewFirstLaunch()) {
                        checkdir();
                        config.setNewFirstLaunch(false);
                        new Handler().postDelayed(new Runnable() {

                            @Override
                            public void run() {

                                startActivity(new Intent(SplashActivity.this, MainActivity.class));

                                finish();
                            }

                        }, 1000);
                    } else {
                        new Handler().postDelayed(new Runnable() {

                            @Override
                            public void run() {

                                startActivity(new Intent(SplashActivity.this, MainActivity.class));

                                finish();
                            }

                        }, SHOW_TIME_MIN);
                    }
                    // The share is handled right after the navigation is scheduled. Saving runs on
                    // the main thread, so the book is added before the delayed MainActivity start
                    // fires.
                    Intent intent = getIntent();
                    String action = intent.getAction();
                    String type = intent.getType();
                    // Only an ACTION_SEND of type text/plain leads to a save; the other share
                    // types are recognised but produce nothing.
                    if (Intent.ACTION_SEND.equals(action) && type != null) {
                        if ("text/plain".equals(type)) {
                            handleSendText(intent);
                            Log.e("share", "test");
                        } else if (type.startsWith("image/")) {
                        }
                    } else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {
                        if (type.startsWith("image/")) {
                        }
                    }
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }

    };

    /**
     * Has FileManager write the shared text to a file, then rebuilds that file's path under
     * naturalreader/input from the name FileManager reports. The path is correct only if
     * FileManager writes to that folder. Null text is ignored.
     */
    void handleSendText(Intent intent) {
        String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
        intent.getStringExtra(Intent.EXTRA_TITLE);
        if (sharedText != null) {
            FileManager.getInstance().saveInputFile(sharedText);
            String path = NaturalReaderUtil.getExternalStorageDirectory() + "/naturalreader/input/" + FileManager.getInstance().getFilename();
            File newfile = new File(path);
            savebook(newfile);
        }
    }

    /**
     * Builds a Book record that starts at sentence 0 of spine 0. It stores the creation time as
     * text in 24-hour year-month-day hour:minute:second form and the open time as a Date. Any
     * exception from the database is swallowed, so a failed insert leaves no record and reports no
     * error.
     */
    private void savebook(File f) {
        Log.e("eee", "1");
        Book book = new Book();
        book.localPath = f.getPath();
        book.sourcePath = f.getPath();
        book.type = Fileutils.getExtensionName(f.getPath());
        book.source = "Input";
        book.currentSentence = 0;
        book.currentSpine = 0;
        Date currentdate = new Date();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        book.cTime = formatter.format(currentdate);
        book.openTime = new Date();
        book.synStatus = "newadd";
        book.speaker = "-1";
        book.speed = "0";
        Log.e("eee", "2");
        try {
            // Called again so that adding a book works even when this method runs without the
            // onCreate setup.
            BookList.sharedInstance().createDBHelper(SplashActivity.this);
            Log.e("eee", "3");
            BookList.sharedInstance().addABook(book);
            Log.e("eee", "4");
        } catch (Exception ex) {

        }
    }

    /**
     * Creates naturalreader and its mp3, document, input, voice and temp subfolders. mkdir makes
     * only one level, so the parent folder has to be created first.
     */
    private void checkdir() {
        File dirFirstFile = new File(Fileutils.getSDPath(), "naturalreader");
        if (!dirFirstFile.exists()) {
            dirFirstFile.mkdir();
        }

        File dirSecondFile = new File(Fileutils.getSDPath(), "naturalreader/mp3");
        if (!dirSecondFile.exists()) {
            dirSecondFile.mkdir();
        }

        File dirthirdFile = new File(Fileutils.getSDPath(), "naturalreader/document");
        if (!dirthirdFile.exists()) {
            dirthirdFile.mkdir();
        }

        File dirfourFile = new File(Fileutils.getSDPath(), "naturalreader/input");
        if (!dirfourFile.exists()) {
            dirfourFile.mkdir();
        }

        File dirsixFile = new File(Fileutils.getSDPath(), "naturalreader/voice");
        if (!dirsixFile.exists()) {
            dirsixFile.mkdir();
        }

        File dirfifFile = new File(Fileutils.getSDPath(), "naturalreader/temp");
        if (!dirfifFile.exists()) {
            dirfifFile.mkdir();
        } else {
            // Runs only when temp already existed, removing the welcome text file left from an
            // earlier run.
            File nFile = new File(Fileutils.getSDPath(), "naturalreader/temp/Welcome to NaturalReader text-to-speech software.txt");
            if (nFile.exists()) {
                nFile.delete();
            }
        }

    }

    /**
     * Computes the MD5 of the voice file and deletes the file when the digest, uppercased, differs
     * from the expected constant.
     */
    private void checkvoicefile() {
        File newFile = new File(Fileutils.getSDPath() + "/" + "naturalreader" + "/voice/" + "william.voice");
        String md5str = Md5.md5sum(Fileutils.getSDPath() + "/" + "naturalreader" + "/voice/" + "william.voice");
        if (newFile.exists()) {
            if (!md5str.toUpperCase().equals("A29C002F2958E62E77FE8B682BD94E61")) {
                newFile.delete();
            }
        }
    }

    /**
     * Runs on first launch or when the CereVoice flag is off. It deletes the voice file, then
     * makes sure the download folder exists. Each step has its own try, so a failure in the first
     * does not stop the second.
     */
    private void DeleteVoiceFile() {
        if (config.isNewFirstLaunch() || !config.getCereVoiceflag()) {
            File newFile = null;
            try {
                newFile = new File(Fileutils.getSDPath() + "/" + "naturalreader" + "/voice/" + "william.voice");
                if (newFile.exists()) {
                    newFile.delete();
                }
            } catch (Exception e1) {

            }
            try {
                File file = new File(Fileutils.getSDPath() + "/" + "naturalreader" + "/download/");
                if (file.exists()) {
                }

                // make sure the download directory exists
                File root = NaturalReaderUtil.getExternalStorageDirectory();
                // Skips folder creation when no external storage directory is reported; mkdirs
                // creates any missing parents.
                if (root != null) {
                    File NaturalReaderDir = new File(root, "naturalreader/download/");
                    if (!NaturalReaderDir.exists()) {
                        NaturalReaderDir.mkdirs();
                    }
                }
            } catch (Exception ce) {

            }
        }
    }

    /**
     * Copies the bundled license asset into naturalreader/temp, but only when no copy exists, so
     * an existing file is never overwritten.
     */
    private void CopyVoiceFilefromassets() {
        File newFile = new File(Fileutils.getSDPath() + "/" + "naturalreader" + "/temp/" + "license.lic");
        if (!newFile.exists()) {
            InputStream is = null;
            try {
                is = this.getResources().getAssets()
                        .open("license.lic");
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            InputStreamUtils.inputstreamtofile(is, newFile);
        }
    }
}
