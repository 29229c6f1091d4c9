/*
 * Lets the user add a document to the library from one of several sources: typed text, a webpage,
 * a camera photo, a gallery image, the local file explorer, a QR scan that leads to a download,
 * Dropbox, Google Drive or OneDrive. A click on a source area either starts a child activity or
 * runs a permission or sign-in step first. Each result comes back through onActivityResult, keyed
 * by request code. Photos are saved under naturalreader/image and stored as "pic" books, and
 * downloads are stored as books through BookList. A child started with request code 500 closes
 * this screen when it returns, by way of the handler. Dropbox sign-in is split between onClick and
 * onResume, linked by mLoggedIn and a token kept in shared preferences.
 */
package com.talnerio.naturalreader.activities;

import android.Manifest;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.dropbox.core.android.Auth;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.talnerio.naturalreader.Bean.Global;
import com.talnerio.naturalreader.DataModule.Book;
import com.talnerio.naturalreader.DataModule.BookList;
import com.talnerio.naturalreader.DataModule.Image;
import com.talnerio.naturalreader.DataModule.LoadOnlineFileTask;
import com.talnerio.naturalreader.DataModule.LoadOnlineFileTaskByN;
import com.talnerio.naturalreader.R;
import com.talnerio.naturalreader.Utils.FileManager;
import com.talnerio.naturalreader.Utils.Fileutils;
import com.talnerio.naturalreader.Utils.ImageTools;
import com.talnerio.naturalreader.activities.onedrive.OneDriveActivity;
import com.talnerio.naturalreader.qr.MipcaActivityCapture;
import com.readystatesoftware.systembartint.SystemBarTintManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

/**
 * 添加文档界面
 */
public class AddNewActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Request codes for the picture flows; showPicturePicker relies on TAKE_PICTURE being 0 and
     * CHOOSE_PICTURE being 1, because it compares them with the dialog item position.
     */
    private static final int TAKE_PICTURE = 0;
    private static final int CHOOSE_PICTURE = 1;
    private static final int CROP = 2;
    private static final int CROP_PICTURE = 3;
    private static final int SCALE = 1;
    private static final int INPUT = 4;
    /**
     * Download progress dialog, built anew for each scan-to-download and handed to the loader
     * task, which receives it with the URL and listener.
     */
    private ProgressDialog pd;
    /**
     * Google account picker request; its result builds the Drive service from mCredential, so
     * mCredential must be set before this code is used.
     */
    static final int REQUEST_ACCOUNT_PICKER = 7;
    static final int RESULT_STORE_FILE = 9;
    private static final int REQUEST_CAMERA = 106;
    protected static final int REQUEST_CODE_RESOLUTION = 1;
    static final int REQUEST_AUTHORIZATION = 8;



    /**
     * Only the camera and gallery icons get click listeners; every other source is clicked through
     * its surrounding layout.
     */
    private ImageView cabtn, garbtn, ivInput, ivWebpage, dropboxbtn, googledriveBtn, explorerbtn, syncbtn, onedrivebtn;
    private RelativeLayout layoutInput, layoutWebpage, layoutDropbox, layoutGoogleDrive, layoutExplorer, layoutSync, layoutOneDrive;


    /**
     * Static, so the URI set for RESULT_STORE_FILE is shared by every instance of this activity.
     */
    private static Uri mFileUri;
    protected static final String EXTRA_ACCOUNT_NAME = "account_name";

    private GoogleAccountCredential mCredential;
    /**
     * Static Drive client, built once an account is picked and also copied to
     * Global.g_googleService so later clicks can skip the picker.
     */
    private static Drive mService;

    private static final int REQUEST_GETACCOUNT = 107;

    /**
     * Continues the two flows that had to ask for a runtime permission first: the camera for the
     * QR scanner and GET_ACCOUNTS for Google Drive. If the user denies a permission, nothing is
     * started.
     */
    @SuppressLint("MissingSuperCall")
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode)
        {
            case REQUEST_CAMERA:
            {
                // An empty grantResults array (the request was cancelled) counts as a denial.
                if(grantResults.length>0&&grantResults[0]==PackageManager.PERMISSION_GRANTED)
                {

                    // Same launch as the granted branch in onClick; its result returns with
                    // request code 350 and is handled as a download.
                    Intent scan_intent = new Intent(this, MipcaActivityCapture.class);
                    scan_intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivityForResult(scan_intent, 350);

                }
                break;
            }
            case REQUEST_GETACCOUNT:
            {
                if(grantResults.length>0&&grantResults[0]==PackageManager.PERMISSION_GRANTED)
                {
                    // Reuses a Drive client that is already cached globally; only without one does
                    // the user pick an account.
                    if (Global.g_googleService != null) {
                        Intent intent4 = new Intent(AddNewActivity.this,
                                GoogleDriveFileManager.class);
                        intent4.putExtra("toolbarname", "Google Drive");
                        startActivityForResult(intent4, 500);
                    } else {

                        // The credential asks for the full DRIVE scope and is kept in mCredential
                        // for the REQUEST_ACCOUNT_PICKER and REQUEST_AUTHORIZATION results.
                        mCredential = GoogleAccountCredential.usingOAuth2(AddNewActivity.this, Arrays.asList(new String[]{DriveScopes.DRIVE}));

                        startActivityForResult(
                                mCredential.newChooseAccountIntent(),
                                REQUEST_ACCOUNT_PICKER);
                    }

                }

            }
            // The REQUEST_GETACCOUNT case has no break of its own and falls into default, which
            // only breaks.
            default:
                break;
        }

    }

    /**
     * Runs on the looper of the thread that created the activity, so a message sent from
     * onActivityResult is handled after that callback has returned.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                // Message 0 closes this screen; any other what value falls to default and does
                // nothing.
                case 0:
                    onBackPressed();
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Builds the screen and makes sure the storage folders exist before any photo is saved into
     * them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_addnew);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Add New");
        initUI();

        // Set again on every activity result, so any return path through this screen leaves it
        // true.
        Global.g_refresh = true;
        checkdir();
        // Cleared at start so that onResume opens the Dropbox browser only after a sign-in that a
        // Dropbox click started.
        mLoggedIn = false;

    }
    /**
     * The translucent status flag lets the tint from initTheme show behind the status bar; both
     * steps are limited to API 19 and above.
     */
    private void initWindow() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    /**
     * initWindow runs first, so the window flag is in place before initTheme applies the status
     * bar tint.
     */
    private void initUI() {
        initWindow();

        ivInput = (ImageView) findViewById(R.id.inputbtn);
        ivWebpage = (ImageView) findViewById(R.id.webpagebtn);
        dropboxbtn = (ImageView) findViewById(R.id.dropboxbtn);
        cabtn = (ImageView) findViewById(R.id.camerabtn);
        garbtn = (ImageView) findViewById(R.id.gallerybtn);
        googledriveBtn = (ImageView) findViewById(R.id.googledrivebtn);
        explorerbtn = (ImageView) findViewById(R.id.explorerbtn);
        syncbtn = (ImageView) findViewById(R.id.syncbtn);
        onedrivebtn = (ImageView) findViewById(R.id.onedrivebtn);


        layoutInput = (RelativeLayout) findViewById(R.id.input_area);
        layoutWebpage = (RelativeLayout) findViewById(R.id.webpage_area);
        layoutExplorer = (RelativeLayout) findViewById(R.id.explorer_area);
        layoutSync = (RelativeLayout) findViewById(R.id.sync_area);
        layoutDropbox = (RelativeLayout) findViewById(R.id.dropbox_area);
        layoutGoogleDrive = (RelativeLayout) findViewById(R.id.googledrive_area);
        layoutOneDrive = (RelativeLayout) findViewById(R.id.onedrive_area);

        layoutInput.setOnClickListener(this);
        layoutWebpage.setOnClickListener(this);
        layoutExplorer.setOnClickListener(this);
        layoutSync.setOnClickListener(this);
        layoutDropbox.setOnClickListener(this);
        layoutGoogleDrive.setOnClickListener(this);
        layoutOneDrive.setOnClickListener(this);
        cabtn.setOnClickListener(this);
        garbtn.setOnClickListener(this);

        initTheme();
    }
    /**
     * Picks one color for both the action bar and the status bar from Global.g_theme; for example
     * theme 3 gives gray for both, while 0 or any value outside 1 to 4 gives white, the same as
     * theme 1.
     */
    private void initTheme() {
        int tintColorID;
        switch (Global.g_theme) {
            case 1:
                tintColorID = R.color.navigation_white;
                getSupportActionBar().setBackgroundDrawable(
                        getResources().getDrawable(R.color.navigation_white));
                break;
            case 2:
                tintColorID = R.color.navigation_yellow;
                getSupportActionBar().setBackgroundDrawable(
                        getResources().getDrawable(R.color.navigation_yellow));
                break;
            case 3:
                tintColorID = R.color.navigation_gray;
                getSupportActionBar().setBackgroundDrawable(
                        getResources().getDrawable(R.color.navigation_gray));
                break;
            case 4:
                tintColorID = R.color.navigation_black;
                getSupportActionBar().setBackgroundDrawable(
                        getResources().getDrawable(R.color.navigation_black));
                break;
            default:
                tintColorID = R.color.navigation_white;
                getSupportActionBar().setBackgroundDrawable(
                        getResources().getDrawable(R.color.navigation_white));
                break;
        }
        // tintColorID always has a value by this point, because the default branch also assigns
        // it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            SystemBarTintManager tintManager = new SystemBarTintManager(this);
            tintManager.setStatusBarTintEnabled(true);
            tintManager.setStatusBarTintResource(tintColorID);
        }

    }

    /**
     * The toolbar's up arrow acts like the back key; any other item goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                this.onBackPressed();
                res = true;
                break;
            default:
                res = super.onOptionsItemSelected(item);
                break;
        }
        return res;
    }

    /**
     * Name and key constants for a preference store; the Dropbox token below is kept in the
     * "dropbox-naturalreader" preferences under "access-token" instead.
     */
    private static final String ACCOUNT_PREFS_NAME = "prefs";
    private static final String ACCESS_KEY_NAME = "ACCESS_KEY";
    private static final String ACCESS_SECRET_NAME = "ACCESS_SECRET";
    protected static final int NEXT_AVAILABLE_REQUEST_CODE = 2;

    private Button closebtn;

    private static final String APP_KEY = "YOUR_DROPBOX_APP_KEY";

    private static final String APP_SECRET = "YOUR_DROPBOX_APP_SECRET";

    private static final boolean USE_OAUTH1 = false;
    /**
     * True only between a Dropbox click that started sign-in and the next onResume that finds a
     * token.
     */
    private boolean mLoggedIn;

    /**
     * Also runs on the first resume and after every child activity, so the browser must only open
     * while mLoggedIn is true.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Completes a Dropbox authentication started from the Dropbox area and
        // opens the Dropbox file manager once a token is available.
        SharedPreferences prefs = getSharedPreferences("dropbox-naturalreader", MODE_PRIVATE);
        String accessToken = prefs.getString("access-token", null);
        // If no token is stored, the library is asked for the result of a sign-in that has just
        // finished; a token that arrives is saved so later clicks go straight to the browser.
        if (accessToken == null) {
            accessToken = Auth.getOAuth2Token();

            if (accessToken != null) {
                prefs.edit().putString("access-token", accessToken).apply();
                DropboxClientFactory.init(accessToken);
                // The flag is cleared before the browser starts so that returning from it does not
                // open a second one.
                if (mLoggedIn) {
                    Intent intent3 = new Intent(AddNewActivity.this,
                            DropboxFileManager.class);
                    intent3.putExtra("toolbarname", "Dropbox");
                    mLoggedIn = false;
                    startActivityForResult(intent3, 500);
                }

            }
        } else {

            // A stored token is only passed to the client factory here; the browser still opens
            // only if mLoggedIn was set.
            DropboxClientFactory.init(accessToken);
            if (mLoggedIn) {
                Intent intent3 = new Intent(AddNewActivity.this,
                        DropboxFileManager.class);
                intent3.putExtra("toolbarname", "Dropbox");
                mLoggedIn = false;
                startActivityForResult(intent3, 500);
            }
        }
    }

    /**
     * mkdir creates a single level, so the naturalreader folder has to exist before
     * naturalreader/image is made; an existing folder is left alone.
     */
    private void checkdir() {
        File file = new File(Fileutils.getSDPath(), "naturalreader");
        if (!file.exists())
            file.mkdir();
        File file2 = new File(Fileutils.getSDPath(), "naturalreader/image");
        if (!file2.exists())
            file2.mkdir();
    }

    /**
     * Returns the extension name for a file name if existed, or the file name
     * unchanged for names without extension. <br/>
     * e.g.<br/>
     * test.pdf -> pdf<br/>
     * test.1.pdf -> pdf<br/>
     */
    public static String getExtensionName(String filename) {
        // Null and empty input are returned unchanged.
        if ((filename != null) && (filename.length() > 0)) {
            int dot = filename.lastIndexOf('.');
            // The dot must exist and must not be the last character. For "notes.txt" the dot is at
            // 5 and 5 < 8, so "txt" is returned; for "archive." the dot is at 7 and 7 < 7 fails.
            if ((dot > -1) && (dot < (filename.length() - 1))) {
                return filename.substring(dot + 1);
            }
        }
        // Reached for names without a usable dot, so "README" and "archive." come back whole
        // rather than as an empty string.
        return filename;
    }

    /**
     * State for the QR download: the URL taken from Global.g_url, the local destination path the
     * success listener reads back, and a coarse type label.
     */
    private String downloadurl;
    private String scanfile;
    private String FileType;

    /**
     * Handles results in two passes. The first switch runs for every result code and covers the
     * account picker, the Drive authorization, the stored file, code 500 and the scanner. The
     * second runs only on RESULT_OK and covers the picture and text-input results.
     */
    @SuppressLint("NewApi")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Global.g_refresh = true;
        switch (requestCode) {
            // Both the result and the extras must be present; a cancelled picker leaves the screen
            // as it is.
            case REQUEST_ACCOUNT_PICKER:
                if (resultCode == android.app.Activity.RESULT_OK
                        && data != null && data.getExtras() != null) {
                    String accountName = data
                            .getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                    if (accountName != null) {
                        mCredential.setSelectedAccountName(accountName);

                        // Building the client does no network work here; the Drive file manager
                        // uses the global copy.
                        mService = getDriveService(mCredential);
                        Global.g_googleService = mService;
                        Intent intent4 = new Intent(AddNewActivity.this,
                                GoogleDriveFileManager.class);
                        intent4.putExtra("toolbarname", "Google Drive");
                        startActivityForResult(intent4, 500);

                    }
                }
                break;
            case REQUEST_AUTHORIZATION:
                // A refused authorization sends the user back to the account picker with the same
                // credential.
                if (resultCode != android.app.Activity.RESULT_OK) {
                    startActivityForResult(mCredential.newChooseAccountIntent(),
                            REQUEST_ACCOUNT_PICKER);
                }
                break;
            case RESULT_STORE_FILE:
                mFileUri = data.getData();
                break;
            // Whatever result a child started with code 500 returns, this screen then closes
            // through the handler.
            case 500:
                handler.sendEmptyMessage(0);
                break;
            case 350:
                // Only runs when Global.g_url is non-empty; for an empty value nothing is
                // downloaded.
                if (!Global.g_url.equals("")) {
                    downloadurl = Global.g_url;
                    Log.e("url", downloadurl);
                    String downloadname;
                    // The file name is everything after the last slash; with no slash, lastIndexOf
                    // gives -1 and the whole URL is used.
                    int slash = downloadurl.lastIndexOf("/");

                    String chinesename = downloadurl.substring(slash + 1);
                    try {
                        // Percent escapes are decoded, so a URL ending in /docs/My%20Book.epub
                        // gives the name "My Book.epub".
                        downloadname = URLDecoder.decode(chinesename, "UTF-8");

                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        downloadname = downloadurl.substring(slash + 1);

                    }
                    // Keeps only the last path segment of the decoded name, so a name that decodes
                    // to "a/b.txt" becomes "b.txt" and the file stays inside the chosen folder.
                    downloadname = new File(downloadname).getName();
                    // A name of "." or ".." would point at a folder rather than a file, so the
                    // download is skipped.
                    if (downloadname.equals(".") || downloadname.equals("..")) {
                        break;
                    }
                    String[] params = new String[1];
                    // txt and epub files go to the input folder and any other type to the offline
                    // temp folder. For example "My Book.epub" is saved as the input folder
                    // followed by "/My Book.epub".
                    if (getExtensionName(downloadname).toLowerCase()
                            .equals("txt")) {
                        params[0] = FileManager.getInstance().getmInputDir()
                                + "/" + downloadname;
                        FileType = "txt";

                    } else if (getExtensionName(downloadname).toLowerCase()
                            .equals("epub")) {
                        params[0] = FileManager.getInstance().getmInputDir()
                                + "/" + downloadname;

                        FileType = "epub";

                    } else {
                        FileType = "other";
                        params[0] = FileManager.getInstance()
                                .getOfflineTempDir() + "/" + downloadname;
                        scanfile = params[0];
                    }
                    // The success listener builds the book from scanfile, so it must hold the same
                    // path that is passed to the loader.
                    scanfile = params[0];

                    pd = new ProgressDialog(this);
                    pd.setCanceledOnTouchOutside(false);
                    pd.setIcon(R.mipmap.ic_launcher);
                    pd.setTitle("Downloading...");
                    pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    pd.setIndeterminate(false);
                    pd.setMax(100);
                    pd.setCancelable(true);
                    // loader is effectively final here, so the Cancel button's listener below can
                    // capture it.
                    LoadOnlineFileTaskByN loader = new LoadOnlineFileTaskByN(AddNewActivity.this,
                            downloadurl, loadurlListener, pd);
                    // Cancel asks the task to stop and may interrupt it.
                    pd.setButton("Cancel",
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    loader.cancel(true);
                                }
                            });
                    loader.execute(params);
                }
                break;
            default:
                break;
        }

        // Runs after the first switch, so a code handled there is also checked here; 500 and 350
        // match no case below.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case CHOOSE_PICTURE:
                    // The chosen image is decoded to a bitmap and saved under a millisecond
                    // timestamp name, then recorded as a picture book.
                    ContentResolver resolver = getContentResolver();
                    // 照片的原始资源地址
                    Uri originalUri = data.getData();
                    try {
                        // 使用ContentProvider通过URI获取原始图片
                        Bitmap photo = MediaStore.Images.Media.getBitmap(
                                resolver, originalUri);
                        if (photo != null) {
                            String Photoname = String.valueOf(System
                                    .currentTimeMillis());
                            ImageTools.savePhotoToSDCard(photo, Environment
                                    .getExternalStorageDirectory()
                                    .getAbsolutePath()
                                    + "/naturalreader/image", Photoname);
                            // The path is passed without an extension; addimagetoBook appends
                            // ".png" to it.
                            addimagetoBook(Environment
                                    .getExternalStorageDirectory()
                                    .getAbsolutePath()
                                    + "/naturalreader/image/" + Photoname);
                        }
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    break;
                case TAKE_PICTURE:
                    // Reads the file the camera intent from onClick was told to write, image.jpg
                    // at the root of external storage.
                    Bitmap bit = BitmapFactory.decodeFile(Environment
                            .getExternalStorageDirectory() + "/image.jpg");
                    String Photoname1 = String.valueOf(System
                            .currentTimeMillis());
                    ImageTools.savePhotoToSDCard(bit, Environment
                            .getExternalStorageDirectory().getAbsolutePath()
                            + "/naturalreader/image", Photoname1);
                    addimagetoBook(Environment
                            .getExternalStorageDirectory().getAbsolutePath()
                            + "/naturalreader/image/" + Photoname1);
                    break;
                // A successful return from the text input screen closes this screen as well.
                case INPUT:
                    finish();
                    break;
            }
        }
    }

    /**
     * Records one picture as a new book with a single page. For an argument
     * ".../naturalreader/image/1700000000000", both the book path and the image path become that
     * path plus ".png".
     */
    public void addimagetoBook(String imagefile) {
        File file = new File(imagefile);
        // The audio and text paths of the page come from the result of Fileutils.getFileNameNoEx,
        // with ".mp3" and ".txt" appended.
        String audio = Fileutils.getFileNameNoEx(imagefile);
        Book book = new Book();
        book.type = "pic";
        book.localPath = book.sourcePath = file.getPath() + ".png";
        book.source = "SD";
        book.currentSentence = 0;
        book.currentSpine = 0;
        Date date = new Date();
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        book.cTime = format.format(date);
        book.openTime = new Date();
        book.synStatus = "newadd";

        // The list is created but never filled; the page is added on its own through
        // addAnImageToBook.
        ArrayList<Image> images = new ArrayList<Image>();
        Image im = new Image();
        im.imagePath = file.getPath() + ".png";
        im.pageIndex = 0;
        im.synStatus = "newadd";
        im.status = "newadd";
        im.cTime = new Date();
        im.audioPath = audio + ".mp3";
        im.txtPath = audio + ".txt";

        // The database helper is created before any BookList write. The book is added before its
        // image so that the image has a book to belong to.
        BookList.sharedInstance().createDBHelper(this);
        BookList.sharedInstance().addABook(book);
        BookList.sharedInstance().addAnImageToBook(book, im);
    }

    /**
     * Callbacks for the QR download task.
     */
    private LoadOnlineFileTask.LoadOnlineFileTaskListener loadurlListener = new LoadOnlineFileTask.LoadOnlineFileTaskListener() {

        // Ignores filePath and builds the book from scanfile, which the 350 branch set to the
        // destination path before the task started; the book is marked with source "Sync" and the
        // screen then closes.
        @Override
        public void onSuccess(String filePath) {

            File scan = new File(scanfile);
            Book book = new Book();
            book.localPath = scan.getPath();
            book.sourcePath = scan.getPath();
            book.type = Fileutils.getExtensionName(scan.getPath());
            book.source = "Sync";
            book.currentSentence = 0;
            book.currentSpine = 0;
            Date date = new Date();
            DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            book.cTime = format.format(date);
            book.openTime = new Date();
            book.synStatus = "newadd";
            book.speaker = "-1";
            book.speed = "0";
            BookList.sharedInstance().createDBHelper(AddNewActivity.this);
            BookList.sharedInstance().addABook(book);

            AddNewActivity.this.finish();
        }

        // Sends message 2, which the handler's default branch takes with no action, so the screen
        // stays open after a failed download.
        @Override
        public void onError(String errorMsg) {
            handler.sendEmptyMessage(2);
        }
    };


    /**
     * Sends each source area or icon to its flow. Most children start with code 500 so that this
     * screen closes when they return.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.input_area:// 文本
                Intent input_intent = new Intent(AddNewActivity.this,
                        InputActivity.class);
                startActivityForResult(input_intent, INPUT);
                break;

            // The webpage screen is started without waiting for a result, and this screen finishes
            // at once.
            case R.id.webpage_area:// 网页
                Intent webpage_intent = new Intent(AddNewActivity.this,
                        WebpageActivity.class);
                startActivity(webpage_intent);
                finish();
                break;

            case R.id.camerabtn: {
               // The camera writes its full-size photo to image.jpg at the root of external
               // storage; the TAKE_PICTURE result reads that same file back.
               Intent openCameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                Uri imageUri = Uri
                        .fromFile(new File(
                                Environment
                                        .getExternalStorageDirectory(),
                                "image.jpg"));
                openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                        imageUri);
                startActivityForResult(openCameraIntent, TAKE_PICTURE);


                break;
            }

            case R.id.gallerybtn: {
                Intent openAlbumIntent = new Intent(
                        Intent.ACTION_GET_CONTENT);
                // Browses the external image store limited to image types; the result returns as
                // CHOOSE_PICTURE.
                openAlbumIntent.setDataAndType(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        "image/*");
                startActivityForResult(openAlbumIntent, CHOOSE_PICTURE);

                break;
            }

            case R.id.explorer_area:
                Intent intent2 = new Intent(AddNewActivity.this,
                        SdFileManager.class);
                intent2.putExtra("toolbarname", "Explorer");
                startActivityForResult(intent2, 500);

                break;

            case R.id.sync_area:
                // The scanner needs the camera, so a missing permission is requested first and the
                // scanner is started from onRequestPermissionsResult if it is granted.
                if(ActivityCompat.checkSelfPermission(AddNewActivity.this, Manifest.permission.CAMERA)
                        !=PackageManager.PERMISSION_GRANTED)
                {
                    ActivityCompat.requestPermissions(AddNewActivity.this,
                            new String[] {Manifest.permission.CAMERA},
                            REQUEST_CAMERA);
                }else
                {
                    Intent scan_intent = new Intent(
                            AddNewActivity.this,
                            MipcaActivityCapture.class);
                    scan_intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivityForResult(scan_intent, 350);
                }


                break;

            case R.id.dropbox_area:
                SharedPreferences prefs = getSharedPreferences("dropbox-naturalreader", MODE_PRIVATE);
                String accessToken = prefs.getString("access-token", null);
                // With no stored token, sign-in starts and mLoggedIn is set so that onResume opens
                // the browser when the user comes back.
                if (accessToken == null) {
                    // The token is read before sign-in starts, so only a token left from an
                    // earlier sign-in can be saved here; a new one is picked up in onResume.
                    accessToken = Auth.getOAuth2Token();
                    mLoggedIn = true;
                    Auth.startOAuth2Authentication(AddNewActivity.this, getString(R.string.app_key));
                    if (accessToken != null) {

                        prefs.edit().putString("access-token", accessToken).apply();
                        DropboxClientFactory.init(accessToken);
                    }
                } else {
                    // With a stored token the browser opens directly and mLoggedIn stays false.
                    DropboxClientFactory.init(accessToken);
                    Intent intent3 = new Intent(AddNewActivity.this,
                            DropboxFileManager.class);
                    intent3.putExtra("toolbarname", "Dropbox");
                    mLoggedIn = false;
                    startActivityForResult(intent3, 500);
                }

                // Runs in both Dropbox branches.
                Global.g_selectinput=-1;

                break;
            case R.id.googledrive_area:
                // GET_ACCOUNTS must be granted before the account picker is used; if it is missing
                // the flow resumes in onRequestPermissionsResult.
                if(ActivityCompat.checkSelfPermission(AddNewActivity.this,Manifest.permission.GET_ACCOUNTS)
                        != PackageManager.PERMISSION_GRANTED)
                {
                    ActivityCompat.requestPermissions(AddNewActivity.this,
                            new String[] {Manifest.permission.GET_ACCOUNTS},
                            REQUEST_GETACCOUNT);

                }
                else
                    if (Global.g_googleService != null) {
                        Intent intent4 = new Intent(AddNewActivity.this,
                                GoogleDriveFileManager.class);
                        intent4.putExtra("toolbarname", "Google Drive");
                        startActivityForResult(intent4, 500);
                    } else {
                        mCredential = GoogleAccountCredential.usingOAuth2(AddNewActivity.this, Arrays.asList(new String[]{DriveScopes.DRIVE}));
                        startActivityForResult(mCredential.newChooseAccountIntent(), REQUEST_ACCOUNT_PICKER);
                    }


                break;
            // Started with code 500, so this screen closes when OneDrive returns; the case then
            // falls into default, which only breaks.
            case R.id.onedrive_area:
                Intent intent = new Intent(AddNewActivity.this, OneDriveActivity.class);
                startActivityForResult(intent, 500);
            default:
                break;
        }
    }

    /**
     * Wraps the chosen account's credential in a Drive client, using the Android-compatible HTTP
     * transport and Gson for JSON.
     */
    private Drive getDriveService(GoogleAccountCredential credential) {
        return new Drive.Builder(AndroidHttp.newCompatibleTransport(),
                new GsonFactory(), credential).build();
    }

    /**
     * 提示选择相册还是拍照
     */
    @SuppressLint("NewApi")
    public void showPicturePicker(Context context, final boolean isCrop) {
        // Offers camera or album in a dialog, with a cancel button that does nothing else.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("图片来源");
        builder.setNegativeButton("取消", null);
        // The item positions match the constants: position 0 is "拍照" (TAKE_PICTURE) and position 1
        // is "相册" (CHOOSE_PICTURE).
        builder.setItems(new String[]{"拍照", "相册"},
                new DialogInterface.OnClickListener() {
                    // Holds the request code picked on each click; it is set on every path before
                    // it is used.
                    int REQUEST_CODE;

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case TAKE_PICTURE:
                                Intent openCameraIntent = new Intent(
                                        MediaStore.ACTION_IMAGE_CAPTURE);
                                String fileName;
                                // In crop mode each photo gets a fresh timestamped name such as
                                // 1700000000000.jpg, and the photo named on the previous crop run
                                // is deleted first.
                                if (isCrop) {
                                    REQUEST_CODE = CROP;
                                    SharedPreferences sharedPreferences = getSharedPreferences(
                                            "temp", Context.MODE_PRIVATE);
                                    // On the first run the stored name defaults to an empty string
                                    // and is passed to the delete helper as it is.
                                    ImageTools
                                            .deletePhotoAtPathAndName(
                                                    Environment
                                                            .getExternalStorageDirectory()
                                                            .getAbsolutePath(),
                                                    sharedPreferences.getString(
                                                            "tempName", ""));
                                    fileName = String.valueOf(System
                                            .currentTimeMillis()) + ".jpg";
                                    SharedPreferences.Editor editor = sharedPreferences
                                            .edit();
                                    editor.putString("tempName", fileName);
                                    // commit writes synchronously, so the new name is stored
                                    // before the camera starts.
                                    editor.commit();
                                } else {
                                    REQUEST_CODE = TAKE_PICTURE;
                                    // Without crop the fixed name image.jpg is reused, which is
                                    // the file the TAKE_PICTURE result decodes.
                                    fileName = "image.jpg";
                                }
                                Uri imageUri = Uri
                                        .fromFile(new File(Environment
                                                .getExternalStorageDirectory(),
                                                fileName));
                                openCameraIntent.putExtra(
                                        MediaStore.EXTRA_OUTPUT, imageUri);
                                startActivityForResult(openCameraIntent,
                                        REQUEST_CODE);
                                break;
                            case CHOOSE_PICTURE:
                                Intent openAlbumIntent = new Intent(
                                        Intent.ACTION_GET_CONTENT);
                                // Crop mode only changes the request code; the gallery intent
                                // itself is the same in both modes.
                                if (isCrop) {
                                    REQUEST_CODE = CROP;
                                } else {
                                    REQUEST_CODE = CHOOSE_PICTURE;
                                }
                                openAlbumIntent.setDataAndType(
                                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                        "image/*");
                                startActivityForResult(openAlbumIntent,
                                        REQUEST_CODE);
                                break;
                            default:
                                break;
                        }
                    }
                });
        builder.create().show();
    }



    /**
     * True when a Dropbox token is stored under the same preferences name and key that onClick and
     * onResume use.
     */
    protected boolean hasToken() {
        SharedPreferences prefs = getSharedPreferences("dropbox-naturalreader", MODE_PRIVATE);
        String accessToken = prefs.getString("access-token", null);
        return accessToken != null;
    }
}
