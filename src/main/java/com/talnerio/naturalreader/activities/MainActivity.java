/*
 * Runs the app's main screen: a toolbar, a navigation drawer whose entries and header depend on
 * the paid, desktop and login flags in ConfigManager, and a frame that holds the library fragment.
 * onCreate sets up the shared singletons (settings, databases, file manager, TTS manager), starts
 * three background services, creates the storage folders, and then builds the toolbar and drawer
 * before showing the library. Drawer picks go through displayView, which either swaps in a new
 * library fragment or opens another screen or dialog. Results that come back through
 * onActivityResult and the Handler reload the library or apply voice settings, which are written
 * into static fields of Global for the rest of the app. Each title change re-applies the theme and
 * offers first-run hints, and dismissing a hint is stored in ConfigManager.
 */
package com.talnerio.naturalreader.activities;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;
import com.talnerio.naturalreader.Bean.Global;
import com.talnerio.naturalreader.Bean.OnlineVoiceItem;
import com.talnerio.naturalreader.DataModule.BookList;
import com.talnerio.naturalreader.DataModule.CereTTSConvertService;
import com.talnerio.naturalreader.DataModule.CereVoiceDownloadService;
import com.talnerio.naturalreader.DataModule.ConfigManager;
import com.talnerio.naturalreader.DataModule.HistoryManage;
import com.talnerio.naturalreader.DataModule.NrSettings;
import com.talnerio.naturalreader.DataModule.PEManage;
import com.talnerio.naturalreader.DataModule.PageInfoList;
import com.talnerio.naturalreader.DataModule.TTSLocalManage;
import com.talnerio.naturalreader.DataModule.billingService;
import com.talnerio.naturalreader.R;
import com.talnerio.naturalreader.Utils.FileManager;
import com.talnerio.naturalreader.Utils.NaturalReaderUtil;
import com.talnerio.naturalreader.adapter.RecyclerViewAdapter;
import com.talnerio.naturalreader.fragment.NewLibraryFragment;
import com.readystatesoftware.systembartint.SystemBarTintManager;

import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import nl.siegmann.epublib.epub.EpubReader;

public class MainActivity extends AppCompatActivity implements PopupMenu.OnMenuItemClickListener {
    /**
     * Screen size in pixels, read once in onCreate. The toolbar height and the hint dialog's
     * position and size are derived from these, so they must be set before setupToolbar runs.
     */
    public static int width, height;
    /**
     * Header text handed to the drawer adapter. setMenuAdpter overwrites it on every rebuild, so
     * this starting value is replaced before it is shown.
     */
    private String EMAIL = "user@mail.example";
    private int PROFILE = R.mipmap.account;
    private DrawerLayout Drawer;
    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;
    private ActionBarDrawerToggle mDrawerToggle;
    private Menu mMenu;
    private CharSequence mTitle;
    private String[] navTitles;
    private Toolbar toolbar;
    private RecyclerViewAdapter mAdapter;
    private List<Map<String, Object>> mData;
    /**
     * The library fragment most recently created by displayView for position 1 or the default
     * case.
     */
    private NewLibraryFragment g_fragment = null;
    private ConfigManager config;
    private int MY_DATA_CHECK_CODE = 20;
    /**
     * Message 0 rebuilds the library through displayView(1); it is sent after a successful login
     * result and after the download hint is skipped. Message 1 re-reads the voices and applies the
     * saved speaker and speed. Any other value is ignored.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    displayView(1);
                    break;
                case 1:
                    setCurVoiceSettingsParma();
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Connected in onResume and disconnected in onStop, each only when it is non-null.
     */
    private IStub mDownloaderClientStub;
    private IDownloaderService mRemoteService;
    private static final String EXP_PATH = "/Android/obb/";
    private static final String LOG_TAG = "Sample";
    /**
     * The "Loading…" dialog shown in onCreate. It stays up until the TTS manager reports success
     * or failure through tsinit.
     */
    private ProgressDialog mProgressDialog;
    /**
     * TTS setup callback. Success and failure both dismiss the loading dialog. ttsneedinstall
     * leaves it showing.
     */
    TTSLocalManage.TTSinitCallback tsinit = new TTSLocalManage.TTSinitCallback() {
        @Override
        public void ttsneedinstall() {
        }

        @Override
        public void setupsuccess() {
            mProgressDialog.dismiss();

        }

        @Override
        public void setupfail() {
            mProgressDialog.dismiss();

        }

    };

    /**
     * Describes one expected expansion file: whether it is the main or the patch file, its version
     * code, and its exact length in bytes.
     */
    private static class XAPKFile {
        public final boolean mIsMain;
        public final int mFileVersion;
        public final long mFileSize;

        XAPKFile(boolean isMain, int fileVersion, long fileSize) {
            mIsMain = isMain;
            mFileVersion = fileVersion;
            mFileSize = fileSize;
        }
    }

    /**
     * One entry: a main file with version 49 and the expected size in bytes that
     * expansionFilesDelivered checks against.
     */
    private static final XAPKFile[] xAPKS = {
            new XAPKFile(true, 49, 102150772L),
    };

    /**
     * Builds each file's expected name with Helpers and checks that a file of exactly that size
     * exists. The first missing or wrong-sized file logs and returns false. Each name checked is
     * also stored in Global.g_obbfilename, so after the loop it holds the last name checked. With
     * the single main entry, the result depends only on that one file.
     */
    boolean expansionFilesDelivered() {
        for (XAPKFile xf : xAPKS) {
            String fileName = Helpers.getExpansionAPKFileName(this, xf.mIsMain, xf.mFileVersion);
            Global.g_obbfilename = fileName;
            if (!Helpers.doesFileExist(this, fileName, xf.mFileSize, false)) {
                Log.e(LOG_TAG, "ExpansionAPKFile doesn't exist or has a wrong size (" + fileName + ").");
                return false;
            }
        }
        return true;
    }

    /**
     * The folders are under external storage. Parents are created before children because mkdir
     * does not create missing parent directories.
     */
    private void checkdir() {
        File dirFirstFile = new File(NaturalReaderUtil.getExternalStorageDirectory(), "naturalreader");
        if (!dirFirstFile.exists()) {
            dirFirstFile.mkdir();
        }
        File dirSecondFile = new File(NaturalReaderUtil.getExternalStorageDirectory(), "naturalreader/mp3");
        if (!dirSecondFile.exists()) {
            dirSecondFile.mkdir();
        }
        File dirthirdFile = new File(NaturalReaderUtil.getExternalStorageDirectory(), "naturalreader/document");
        if (!dirthirdFile.exists()) {
            dirthirdFile.mkdir();
        }
        File dirsixFile = new File(NaturalReaderUtil.getExternalStorageDirectory(), "naturalreader/voice");
        if (!dirsixFile.exists()) {
            dirsixFile.mkdir();
        }
        File fFile = new File(NaturalReaderUtil.getExternalStorageDirectory(), "naturalreader/exception");
        if (!fFile.exists()) {
            fFile.mkdir();
        }

    }

    /**
     * Order matters here: the layout is set before any findViewById call, the screen size is read
     * before setupToolbar, the toolbar exists before the drawer toggle that takes it, and Drawer
     * is assigned before displayView(1). displayView reaches initTheme and closeDrawer through
     * setTitle, and both use Drawer.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Initialises the PDF library's global state with this activity before any document screen
        // can use it.
        com.radaee.pdf.Global.Init(this);
        config = ConfigManager.getConfigManager(this);
        HistoryManage.sharedInstance().createDBHelper(this);
        EpubReader eReader = new EpubReader();
        setContentView(R.layout.activity_main);
        FileManager.init(this);

        // The preferences object has to be assigned before loadSettings, which reads from it.
        NrSettings.sharedInstance().mySharedPreferences = getSharedPreferences("settings", MODE_PRIVATE);
        NrSettings.sharedInstance().loadSettings();
        // The callback is registered and the progress dialog it dismisses is created before the
        // context is handed to the TTS manager. That way both already exist whenever setup reports
        // back.
        TTSLocalManage.sharedInstance().ttsinitCallback = tsinit;
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setMessage("Loading…");
        mProgressDialog.show();
        TTSLocalManage.sharedInstance().setContex(this);
        // Makes sure the storage folders exist before the services and screens below can write to
        // them.
        checkdir();

        PEManage.sharedInstance().createDBHelper(this);
        PageInfoList.sharedInstance().createDBHelper(this);
        Global.g_CereVoiceFlag = config.getCereVoiceflag();
        // The default display's size in pixels fills the static width and height that later sizing
        // uses.
        Display display = getWindowManager().getDefaultDisplay();
        Global.g_PEList = PEManage.sharedInstance().getallPEList();

        Point size = new Point();
        display.getSize(size);
        width = size.x;
        height = size.y;
        mTitle = getTitle();
        setupToolbar();
        // Starts the billing, conversion and voice-download services. startService on a service
        // that is already running does not create a second instance.
        Intent it = new Intent(this, billingService.class);
        startService(it);
        Intent it_cere = new Intent(this, CereTTSConvertService.class);
        startService(it_cere);
        startService(new Intent(this, CereVoiceDownloadService.class));
        Global.g_OnlineVoices = Global.getOnlineVoiceDataList();
        Global.Patch_625 = config.isPatch625();
        // The menu titles chosen here are replaced by setMenuAdpter a few lines below. This branch
        // also picks the help page address, which differs only in its pro or free suffix, and
        // checks the network only in the free version.
        if (config.ispaidversion()) {
            navTitles = getResources().getStringArray(R.array.menupro);
            Global.g_helpweb = "https://www.naturalreaders.com/androidfaq.html?device_info=" + NaturalReaderUtil.gethelpdeviceName() + "_apppro6.74";
        } else {
            navTitles = getResources().getStringArray(R.array.menu);
            Global.g_helpweb = "https://www.naturalreaders.com/androidfaq.html?device_info=" + NaturalReaderUtil.gethelpdeviceName() + "_appfree6.74";
            // Returns true if any network reports CONNECTED. Without a connection only a toast is
            // shown, and startup goes on.
            if (!isNetworkAvailable()) {
                Toast.makeText(this, "Network Error.", Toast.LENGTH_LONG).show();
            }
        }
        // mRecyclerView must be looked up before setMenuAdpter, which sets the adapter on it.
        mRecyclerView = (RecyclerView) findViewById(R.id.RecyclerView);
        mRecyclerView.setHasFixedSize(true);
        BookList.sharedInstance().createDBHelper(this);
        setMenuAdpter();
        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);
        Drawer = (DrawerLayout) findViewById(R.id.DrawerLayout);
        // The drawer toggle ties the drawer to the toolbar's home button. Both string arguments
        // are the app name, which is used as the accessibility text for open and close.
        mDrawerToggle = new ActionBarDrawerToggle(this, Drawer, toolbar, R.string.app_name, R.string.app_name) {
            @Override
            public void onDrawerOpened(View drawerView) {
                // The menu is rebuilt each time the drawer opens, so changes to the login or paid
                // state made elsewhere show up in the header and entries.
                setMenuAdpter();
                super.onDrawerOpened(drawerView);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                // Puts back the title kept in mTitle and asks for the options menu to be rebuilt.
                getSupportActionBar().setTitle(mTitle);
                invalidateOptionsMenu();
            }
        };
        Drawer.setDrawerListener(mDrawerToggle);
        mDrawerToggle.syncState();
        // On a fresh start the library is shown. On recreation the fragment manager restores the
        // fragment that was already showing, so no new one is added.
        if (savedInstanceState == null) {
            displayView(1);
        }
    }

    /**
     * Re-applies the colours from Global.g_theme each time the activity returns to the foreground,
     * so a theme chosen on another screen shows up here.
     */
    @Override
    protected void onPostResume() {
        super.onPostResume();
        initTheme();
    }

    /**
     * Rebuilds the drawer adapter on every resume, for example after returning from the login
     * screen.
     */
    @Override
    protected void onResume() {
        if (mDownloaderClientStub != null) {
            mDownloaderClientStub.connect(this);
        }
        super.onResume();
        setMenuAdpter();
    }

    /**
     * Disconnects the downloader stub before stopping, mirroring the connect in onResume.
     */
    @Override
    protected void onStop() {
        if (null != mDownloaderClientStub) {
            mDownloaderClientStub.disconnect(this);
        }
        super.onStop();
    }

    /**
     * Loops through every network the ConnectivityManager reports. It returns true at the first
     * one that is CONNECTED, and false when there is no manager, no network info, or none
     * connected.
     */
    public boolean isNetworkAvailable() {
        // Using ConnectivityManager to check for Network Connection
        ConnectivityManager connectivityManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo[] info = connectivityManager.getAllNetworkInfo();
            if (info != null && info.length > 0) {
                for (int i = 0; i < info.length; i++) {
                    if (info[i].getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Builds a new adapter on each call. The header reads "Desktop User Login" while not logged in
     * and is empty once logged in.
     */
    private void setMenuAdpter() {
        if (!config.isLoginSuccess()) {
            EMAIL = "Desktop User Login";
        } else {
            EMAIL = "";
        }
        // Paid and desktop versions get menudesk, other paid versions get menupro, and the free
        // version gets menu. displayView indexes into whichever array was set last.
        if (config.ispaidversion()) {
            if (config.isDesktopversion()) {
                navTitles = getResources().getStringArray(R.array.menudesk);
            } else {
                navTitles = getResources().getStringArray(R.array.menupro);
            }
        } else {
            navTitles = getResources().getStringArray(R.array.menu);
        }
        mAdapter = new RecyclerViewAdapter(navTitles, EMAIL, PROFILE, this);
        mAdapter.accountOnClickListener = accountOnClickListener;
        mRecyclerView.setAdapter(mAdapter);
    }

    /**
     * Request 50 is the login screen: only result code 80 reloads the library. Any other request
     * code, including 500 and the billing screen's 29, ends with setTTS being called again.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 500 returns from the store page for the Google TTS engine. It then starts the
        // system TTS data install screen, and because 500 is not 50 it also falls through to
        // setTTS.
        if (requestCode == 500) {
            Intent installIntent = new Intent();
            installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
            startActivity(installIntent);
        }
        if (requestCode == 50) {
            if (resultCode == 80) {
                handler.sendEmptyMessage(0);
            }
        } else
            TTSLocalManage.sharedInstance().setTTS();

    }

    /**
     * Positions are 1-based, so navTitles[position - 1] is the matching title. Only position 1 and
     * the default case create a fragment. Positions 2 to 6 open a dialog or another activity
     * instead, leave the title and drawer as they are, and end in the log branch. Whenever a
     * fragment is created, position must lie between 1 and navTitles.length, or the title lookup
     * throws.
     */
    public void displayView(int position) {
        Fragment fragment = null;
        switch (position) {
            case 1:
                Global.g_isDocument = true;
                fragment = new NewLibraryFragment();
                g_fragment = (NewLibraryFragment) fragment;
                break;
            case 2:
                // Until the engine flag is set, the user is asked to get the Google TTS engine.
                // Once it is set, the voice list is rebuilt and the settings screen opens.
                if (!Global.g_isGoogleEngineInstall) {
                    alertInstallEyesFreeTTSData();
                } else {
                    getSpeakData();
                    Intent settings = new Intent(this, SettingActivity.class);
                    startActivity(settings);
                }
                break;
            case 3:
                Intent help = new Intent(this, HelpActivity.class);
                startActivity(help);
                break;
            case 4:
                Uri uri = Uri.parse(Global.g_helpweb);
                Intent it = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(it);

                break;
            // "Yes!" goes to the store listing, and "Not really" leads on to giveUsFeedback
            // instead of a rating prompt.
            case 5:
                final String pname = getPackageName();
                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("Enjoying NaturalReader?");
                builder.setPositiveButton("Yes!", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Uri uri = Uri.parse("market://details?id=" + pname);
                        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                        // To count with Play market backstack, After pressing back button,
                        // to taken back to our application, we need to add following flags to intent.
                        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                                Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                                Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                        // If no app can handle the market scheme, the same listing is opened as a
                        // web page.
                        try {
                            startActivity(goToMarket);
                        } catch (ActivityNotFoundException e) {
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("http://play.google.com/store/apps/details?id=" + pname)));
                        }
                    }
                });
                builder.setNegativeButton("Not really", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        giveUsFeedback();
                    }
                });
                // AlertDialog buttons exist only after show(), so styling comes after it. A null
                // transformation method stops the theme from upper-casing the button text.
                AlertDialog dialog = builder.create();
                dialog.show();
                Button pbutton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                pbutton.setTransformationMethod(null);
                Button nbutton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                nbutton.setTransformationMethod(null);
                pbutton.setTextColor(Color.BLACK);
                nbutton.setTextColor(Color.BLACK);
                break;
            // The billing screen is opened for a result with request code 29, which
            // onActivityResult answers with setTTS.
            case 6:
                Intent settings2 = new Intent(this, TestBillingActivity.class);
                startActivityForResult(settings2, 29);
                break;
            // Any position beyond the listed cases also shows the library, but its title still
            // comes from navTitles[position - 1].
            default:
                Global.g_isDocument = true;
                fragment = new NewLibraryFragment();
                g_fragment = (NewLibraryFragment) fragment;
                break;
        }
        // replace() drops whatever fragment was in frame_container, so only one library fragment
        // is attached at a time.
        if (fragment != null) {
            FragmentManager fragmentManager = getFragmentManager();
            fragmentManager.beginTransaction().replace(R.id.frame_container, fragment).commit();
            // If the chosen entry's title is "Feedback & Comment", the screen is titled "My
            // Library" instead. setTitle also runs initUI, which re-applies the theme and may show
            // the first-run hints.
            if (navTitles[position - 1].equals("Feedback & Comment")) {
                setTitle("My Library");
            } else {
                setTitle(navTitles[position - 1]);
            }
            Drawer.closeDrawer(mRecyclerView);
        } else {
            Log.e("MainActivity", "Error in creating fragment");
        }
    }

    /**
     * The toolbar's minimum height is 8.75% of the screen height; on a screen 1920 pixels tall
     * that is (int)(1920 × 0.0875) = 168 pixels. height must already be set when this runs.
     */
    void setupToolbar() {
        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        toolbar.setMinimumHeight((int) (height * 0.0875));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
    }

    /**
     * "Ok, sure" opens the help page chosen in onCreate. "No, thanks" has an empty handler, and
     * the dialog still closes on its own. The buttons are styled after show(), as in displayView.
     */
    private void giveUsFeedback() {
        final String pname = getPackageName();
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Would you mind giving us some feedback?");
        builder.setPositiveButton("Ok, sure", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Uri uri = Uri.parse(Global.g_helpweb);
                Intent it = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(it);
            }
        });
        builder.setNegativeButton("No, thanks", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
        Button pbutton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        pbutton.setTransformationMethod(null);
        Button nbutton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        nbutton.setTransformationMethod(null);
        pbutton.setTextColor(Color.BLACK);
        nbutton.setTextColor(Color.BLACK);
    }

    /**
     * Same store-then-web fallback as the "Yes!" branch in displayView, behind a different prompt.
     */
    private void rateApp() {
        final String pname = getPackageName();
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("How about a rating on the Play Store, then?");
        builder.setPositiveButton("Ok, sure", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Uri uri = Uri.parse("market://details?id=" + pname);
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                // To count with Play market backstack, After pressing back button,
                // to taken back to our application, we need to add following flags to intent.
                goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                        Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                        Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                try {
                    startActivity(goToMarket);
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id=" + pname)));
                }
            }
        });
        builder.setNegativeButton("No, thanks", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
        Button pbutton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        pbutton.setTransformationMethod(null);
        Button nbutton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        nbutton.setTransformationMethod(null);
        pbutton.setTextColor(Color.BLACK);
        nbutton.setTextColor(Color.BLACK);
    }

    /**
     * Each title change also runs initUI, which re-applies window flags and theme and checks both
     * first-run hints. The hints appear again only while their flags in ConfigManager are still
     * unset.
     */
    @Override
    public void setTitle(CharSequence title) {
        mTitle = title;
        getSupportActionBar().setTitle(mTitle);
        initUI();
    }

    /**
     * On KitKat and later the status bar becomes translucent, so the tint that initTheme sets
     * shows behind it.
     */
    private void initWindow() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    /**
     * The hint checks run after the theme, so their dialogs appear over the finished screen.
     */
    private void initUI() {
        initWindow();
        initTheme();
        displayHintAddNew();
        displayDownloadFirstDialog();
    }

    /**
     * Shown until "Got it" is pressed. Only an outside touch is blocked, so if the back key closes
     * it, hint1 stays false and the hint comes back on the next title change.
     */
    private void displayHintAddNew() {
        if (!config.getHint1()) {
            final Dialog dialog = new Dialog(this, R.style.DialogSlideAnim);
            dialog.setCanceledOnTouchOutside(false);
            Window window = dialog.getWindow();
            final WindowManager.LayoutParams wlp = window.getAttributes();
            wlp.gravity = Gravity.TOP;
            wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            wlp.x = 0;
            // Placed just under the toolbar: the toolbar height plus 20 pixels, which is 168 + 20
            // = 188 for a screen 1920 pixels tall. With dimming removed, the screen below stays
            // visible.
            wlp.y = (int) (height * 0.0875 + 20);
            window.setAttributes(wlp);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.setContentView(R.layout.dialog_hint_addnew);
            // The hint box is 80% of the screen width and as tall as the toolbar; on a 1080 × 1920
            // screen that is 864 × 168 pixels.
            LinearLayout.LayoutParams hint_params = new LinearLayout.LayoutParams((int) (width * 0.8), (int) (height * 0.0875));
            LinearLayout addNew_linearLayout = (LinearLayout) dialog.findViewById(R.id.hint_addnew_layout);
            addNew_linearLayout.setLayoutParams(hint_params);
            Button btn_gotit = (Button) dialog.findViewById(R.id.gotit_addnew_button);
            btn_gotit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The flag is stored before the dialog closes, so later calls to setTitle skip
                    // this hint.
                    config.setHint1(true);
                    dialog.dismiss();
                }
            });
            dialog.show();
        }
    }

    /**
     * Sets the action bar, drawer background, drawer list and status bar tint from one colour
     * family chosen by Global.g_theme. Drawer and mRecyclerView must already be assigned.
     */
    private void initTheme() {

        int tintColorID = 0;
        // Themes 1 to 4 are white, yellow, gray and black. Any other value falls back to the same
        // colours as theme 1.
        switch (Global.g_theme) {
            case 1:
                getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.color.navigation_white));
                Drawer.setBackgroundResource(R.color.bg_white);
                mRecyclerView.setBackgroundResource(R.color.navigation_white);
                tintColorID = R.color.navigation_white;
                break;
            case 2:
                getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.color.navigation_yellow));
                Drawer.setBackgroundResource(R.color.bg_yellow);
                mRecyclerView.setBackgroundResource(R.color.navigation_yellow);
                tintColorID = R.color.navigation_yellow;
                break;
            case 3:
                getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.color.navigation_gray));
                Drawer.setBackgroundResource(R.color.bg_gray);
                mRecyclerView.setBackgroundResource(R.color.navigation_gray);
                tintColorID = R.color.navigation_gray;
                break;
            case 4:
                getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.color.navigation_black));
                Drawer.setBackgroundResource(R.color.bg_black);
                // In the black theme the drawer list uses menu_black instead of the navigation
                // colour that the other themes use.
                mRecyclerView.setBackgroundResource(R.color.menu_black);
                tintColorID = R.color.navigation_black;
                break;
            default:
                getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.color.navigation_white));
                Drawer.setBackgroundResource(R.color.bg_white);
                mRecyclerView.setBackgroundResource(R.color.navigation_white);
                tintColorID = R.color.navigation_white;
                break;

        }
        // The status bar tint is applied only on KitKat and later, which matches where initWindow
        // makes the status bar translucent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            SystemBarTintManager tintManager = new SystemBarTintManager(this);
            tintManager.setStatusBarTintEnabled(true);
            tintManager.setStatusBarTintResource(tintColorID);//通知栏所需颜色
        }
    }

    /**
     * Keeps a reference to the inflated menu in mMenu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        mMenu = menu;
        return true;
    }

    /**
     * The drawer header's account button opens the login screen for request 50, and only while not
     * logged in. A result code of 80 then reloads the library through the handler.
     */
    public RecyclerViewAdapter.AccountOnClickListener accountOnClickListener = new RecyclerViewAdapter.AccountOnClickListener() {

        @Override
        public void clickAccountBtn() {
            if (!config.isLoginSuccess()) {
                Intent intent = new Intent();
                intent.setClass(MainActivity.this, LoginActivity.class);
                startActivityForResult(intent, 50);
            }
        }
    };

    /**
     * Hands the voice download to the download service's shared instance.
     */
    private void startDownloadVoice() {
        CereVoiceDownloadService.getInstance().startconvert();
    }

    /**
     * Opens the add-new screen or the file picker. The return value always comes from the
     * superclass, because neither case returns on its own.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        Intent it;
        switch (id) {
            case R.id.add:
                it = new Intent();
                it.setClass(this, AddNewActivity.class);
                startActivity(it);
                break;
            case R.id.select_file:
                Intent f_select = new Intent(this, SelectFileActivity.class);
                startActivity(f_select);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returning false tells the popup menu that the item was not handled here.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        return false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }


    /**
     * Writes the in-memory NrSettings back to preferences when the activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        NrSettings.sharedInstance().saveSettings();
    }

    /**
     * OK opens the store page for the Google TTS engine with request 500, which onActivityResult
     * follows up with the TTS data installer.
     */
    private void alertInstallEyesFreeTTSData() {
        AlertDialog.Builder alertInstall = new AlertDialog.Builder(this)
                .setTitle("Recommended TTS engine")
                .setMessage("Download Google TTS Engine")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog,
                                        int which) {

                        startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.tts")), 500);

                    }

                }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog,
                                        int which) {
                        // Cancel marks the engine as installed, so the next settings pick opens
                        // the settings screen without asking again.
                        Global.g_isGoogleEngineInstall = true;
                        dialog.dismiss();
                    }
                });
        alertInstall.create().show();
    }


    /**
     * Fetches the local voice locales only when Global.g_voices is still null, and then stores the
     * matching voice list in Global.g_allvoicedata.
     */
    private void getSpeakData() {
        if (Global.g_voices == null) {
            Global.g_voices = TTSLocalManage.sharedInstance().getVoices();
        }
        List<Locale> voices = Global.g_voices;
        List<OnlineVoiceItem> voiceList;
        // Exactly 8 local locales selects the short list built from those locales. Any other count
        // builds the full list from Global.g_googlevoices.
        if (voices.size() == 8) {
            voiceList = Global.getsmallVoiceList(voices);
        } else {
            voiceList = Global.getAllFMVoiceList(Global.g_googlevoices);
        }
        Global.g_allvoicedata = voiceList;
    }

    /**
     * Always re-reads the local voices before getSpeakData, so the list is fresh even if one was
     * cached. It then checks the saved speaker index against the Google voice list.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void setCurVoiceSettingsParma() {
        Global.g_voices = TTSLocalManage.sharedInstance().getVoices();
        getSpeakData();
        // An index counts as valid when it lies in 0..size-1 of g_googlevoices, or when it is -100
        // or lower. With 5 Google voices, speakers 3 and -150 are kept, while 7 and -1 take the
        // fallback branch.
        if (NrSettings.sharedInstance().speaker <= Global.g_googlevoices.size() - 1 && NrSettings.sharedInstance().speaker >= 0 || NrSettings.sharedInstance().speaker <= -100) {
            // For indices of -100 or lower, only the index is copied, and no voice or locale is
            // resolved here.
            if (NrSettings.sharedInstance().speaker <= -100) {
                Global.g_curLocalVoiceIndex = NrSettings.sharedInstance().speaker;
            } else {
                Global.g_curLocalVoiceIndex = NrSettings.sharedInstance().speaker;
                // On Lollipop and later, a non-empty Google voice list resolves a voice object by
                // name. Otherwise, and on earlier versions, a locale is resolved by display name
                // from the local list.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (Global.g_googlevoices.size() > 0) {
                        Global.g_voice = Global.g_googlevoices.get(Global.getgooglevoiceindex(Global.g_googlevoices.get(Global.g_curLocalVoiceIndex).getName()));
                    } else {
                        Global.g_locale = Global.g_voices.get(Global.getlocalvoiceindex(Global.g_voices.get(Global.g_curLocalVoiceIndex).getDisplayName()));
                    }

                } else {
                    Global.g_locale = Global.g_voices.get(Global.getlocalvoiceindex(Global.g_voices.get(Global.g_curLocalVoiceIndex).getDisplayName()));
                }
            }
        } else {
            // Falls back to the index of the US locale in the local voice list and saves it as the
            // speaker, so the next run starts from a valid value.
            Global.g_curLocalVoiceIndex = Global.getlocal(Locale.US, Global.g_voices);
            NrSettings.sharedInstance().speaker = Global.g_curLocalVoiceIndex;
            NrSettings.sharedInstance().saveSettings();
            Global.g_locale = Global.g_voices.get(Global.getlocalvoiceindex(Global.g_voices.get(Global.g_curLocalVoiceIndex).getDisplayName()));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (Global.g_googlevoices.size() > 0) {
                    Global.g_voice = Global.g_googlevoices.get(Global.getgooglevoiceindex(Global.g_googlevoices.get(Global.g_curLocalVoiceIndex).getName()));
                }

            }
        }
        // Speed is copied from the settings on every path.
        Global.g_speed = NrSettings.sharedInstance().speed;
    }

    /**
     * Applies the saved voice settings, with a one-time reset controlled by the Patch_625 flag.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void setCurVoiceSettingsParma2() {
        // The first time through, the speaker is replaced with the recommended voice. The flag is
        // then set both in Global and in ConfigManager, so this branch runs once per install.
        if (!Global.Patch_625) {
            Global.g_curLocalVoiceIndex = Global.setToRecommendVoice();
            NrSettings.sharedInstance().speaker = Global.g_curLocalVoiceIndex;
            NrSettings.sharedInstance().saveSettings();
            Global.Patch_625 = true;
            config.setPatch625(Global.Patch_625);
        } else {
            // A nonzero engine type for the saved speaker means the index is kept as is, without
            // checking it against either voice list.
            if (Global.getTTSEngineType(NrSettings.sharedInstance().speaker) != 0) {
                Global.g_curLocalVoiceIndex = NrSettings.sharedInstance().speaker;
            } else {
                // Before Lollipop, the index is checked against the Google voices when there are
                // any and a voice is resolved. Otherwise it is checked against the local voices
                // and a locale is resolved. Invalid indices fall back to the US locale, which is
                // then saved.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    if (Global.g_googlevoices.size() > 0) {
                        if (NrSettings.sharedInstance().speaker <= Global.g_googlevoices.size() - 1 && NrSettings.sharedInstance().speaker >= 0 || NrSettings.sharedInstance().speaker <= -100) {
                            Global.g_curLocalVoiceIndex = NrSettings.sharedInstance().speaker;
                        } else {
                            Global.g_curLocalVoiceIndex = Global.getlocal(Locale.US, Global.g_voices);
                            NrSettings.sharedInstance().speaker = Global.g_curLocalVoiceIndex;
                            NrSettings.sharedInstance().saveSettings();
                        }
                        Global.g_voice = Global.g_googlevoices.get(Global.getgooglevoiceindex(Global.g_googlevoices.get(Global.g_curLocalVoiceIndex).getName()));

                    } else {
                        if (NrSettings.sharedInstance().speaker <= Global.g_voices.size() - 1 && NrSettings.sharedInstance().speaker >= 0 || NrSettings.sharedInstance().speaker <= -100) {
                            Global.g_curLocalVoiceIndex = NrSettings.sharedInstance().speaker;
                        } else {
                            Global.g_curLocalVoiceIndex = Global.getlocal(Locale.US, Global.g_voices);
                            NrSettings.sharedInstance().speaker = Global.g_curLocalVoiceIndex;
                            NrSettings.sharedInstance().saveSettings();
                        }
                        Global.g_locale = Global.g_voices.get(Global.getlocalvoiceindex(Global.g_voices.get(Global.g_curLocalVoiceIndex).getDisplayName()));
                    }
                } else {
                    // On Lollipop and later, the index is always checked against the Google voice
                    // list, and a voice is resolved from it.
                    if (NrSettings.sharedInstance().speaker <= Global.g_googlevoices.size() - 1 && NrSettings.sharedInstance().speaker >= 0 || NrSettings.sharedInstance().speaker <= -100) {
                        Global.g_curLocalVoiceIndex = NrSettings.sharedInstance().speaker;
                    } else {
                        Global.g_curLocalVoiceIndex = Global.getlocal(Locale.US, Global.g_voices);
                        NrSettings.sharedInstance().speaker = Global.g_curLocalVoiceIndex;
                        NrSettings.sharedInstance().saveSettings();
                    }
                    Global.g_voice = Global.g_googlevoices.get(Global.getgooglevoiceindex(Global.g_googlevoices.get(Global.g_curLocalVoiceIndex).getName()));
                }
            }
        }
        Global.g_speed = NrSettings.sharedInstance().speed;
    }


    /**
     * The download hint appears until one of its buttons is pressed, and only while the
     * recommended HD voice is not both present and enabled.
     */
    private void displayDownloadFirstDialog() {
        if (!config.getHintDownload()) {
            // Example: with the voice file present but the voice flag off, the condition still
            // holds and the dialog is shown.
            if (!(Global.CereVoiceISExist(Global.RECOMMEND_HD_VOICE_INDEX) && config.getCereVoiceflag())) {
                final Dialog dialog = new Dialog(this, R.style.DialogSlideAnim);
                // Not cancelable, so the back key cannot close it: the only ways out are the two
                // buttons, and both set the stored flag.
                dialog.setCancelable(false);
                Window window = dialog.getWindow();
                final WindowManager.LayoutParams wlp = window.getAttributes();

                wlp.gravity = Gravity.CENTER;
                wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
                wlp.x = 0;
                wlp.y = 0;
                window.setAttributes(wlp);
                int _width = ViewGroup.LayoutParams.WRAP_CONTENT;
                int _height = ViewGroup.LayoutParams.WRAP_CONTENT;
                _width = width / height * _width;
                window.setLayout(_width, _height);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialog.setContentView(R.layout.dialog_download_first);
                Button btn_download = (Button) dialog.findViewById(R.id.download_download_first_btn);
                Button btn_skip = (Button) dialog.findViewById(R.id.skip_download_first_btn);
                // Download starts the voice download, records the hint as seen, and closes the
                // dialog.
                btn_download.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startDownloadVoice();
                        config.setHintDownload(true);
                        dialog.dismiss();
                    }
                });

                btn_skip.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Skip records the hint as seen and then reloads the library through
                        // handler message 0. That reload passes through setTitle again, but the
                        // flag is already set, so this dialog does not reappear.
                        config.setHintDownload(true);
                        handler.sendEmptyMessage(0);
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        }
    }
}
