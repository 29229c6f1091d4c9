/*
 * Builds the settings screen and keeps its controls in step with app-wide state: reader theme,
 * default voice, font and text size, the download-cache size, the account sign-in, and links to
 * OneDrive, Dropbox and Google Drive. onCreate runs initUI, which finds the views, sets their
 * starting state from ConfigManager, NrSettings, Global and the application object, and attaches
 * the listeners. A background Runnable measures the download folder and hands the text back
 * through a main-thread Handler. Cloud switches start login or logout only on user taps.
 * onActivityResult, onResume and onPostResume re-read the state that other screens or login flows
 * may have changed.
 */
package com.talnerio.naturalreader.activities;

import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.dropbox.core.android.Auth;
import com.dropbox.core.android.AuthActivity;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.talnerio.naturalreader.Bean.Global;
import com.talnerio.naturalreader.DataModule.AppStatusManager;
import com.talnerio.naturalreader.DataModule.Book;
import com.talnerio.naturalreader.DataModule.BookList;
import com.talnerio.naturalreader.DataModule.ClearCacheManage;
import com.talnerio.naturalreader.DataModule.ConfigManager;
import com.talnerio.naturalreader.DataModule.NrSettings;
import com.talnerio.naturalreader.R;
import com.talnerio.naturalreader.Utils.ContextUtil;
import com.talnerio.naturalreader.Utils.FileSizeUtil;
import com.talnerio.naturalreader.Utils.Fileutils;
import com.onedrive.sdk.concurrency.ICallback;
import com.onedrive.sdk.core.ClientException;
import com.readystatesoftware.systembartint.SystemBarTintManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Acts as the shared click listener for the theme swatches and the rows that open other screens;
 * every other control gets its own anonymous listener inside initUI.
 */
public class SettingActivity extends AppCompatActivity implements OnClickListener {
    /**
     * Request codes for the Google account picker and for authorization; onActivityResult checks
     * both.
     */
    static final int REQUEST_ACCOUNT_PICKER = 7;
    static final int REQUEST_AUTHORIZATION = 8;
    static final int RESULT_STORE_FILE = 9;
    /**
     * Code for the GET_ACCOUNTS permission request; onRequestPermissionsResult matches it before
     * it opens the account picker.
     */
    private static final int REQUEST_GETACCOUNT = 107;
    private static final String APP_KEY = "YOUR_DROPBOX_APP_KEY";
    private static final String APP_SECRET = "YOUR_DROPBOX_APP_SECRET";
    /**
     * Code used when LoginActivity is opened from the sign-in row; onActivityResult has no case
     * for it, but the label refresh at the end of that method runs after every result, this one
     * included.
     */
    final static private int NEW_ACCOUNT_REQUEST_CODE = 90;
    private static final boolean USE_OAUTH1 = false;
    private static final String ACCOUNT_PREFS_NAME = "prefs";
    private static final String ACCESS_KEY_NAME = "ACCESS_KEY";
    private static final String ACCESS_SECRET_NAME = "ACCESS_SECRET";
    private static Uri mFileUri;
    private ConfigManager config;
    private ProgressDialog progressDialog;
    private TextView logstate;
    private TextView username;
    private RelativeLayout manageVoiceLayout;
    private RelativeLayout logoutLayout;
    private RelativeLayout desktoplayout_area;
    private RelativeLayout fontLayout;
    private RelativeLayout fontsizeLayout;
    private RelativeLayout layoutCache;
    private RelativeLayout layoutpe;
    private RelativeLayout layoutdesktoplog;
    private ImageView ivWhite;
    private ImageView ivYellow;
    private ImageView ivGray;
    private ImageView ivBlack;
    private Switch swdropbox;
    private boolean dropboxneedfresh = false;
    private Switch swgoogledrive;
    private boolean googleneedfresh = false;
    private Switch swonedrive;
    private boolean onedriveneedfresh = false;
    private GoogleAccountCredential mCredential;
    private TextView tvCache;
    private TextView tvDefaultVoice;
    private TextView tvDefaultFont;
    private TextView tvDefaultSize;
    private TextView versiontxt;
    /**
     * Download folder whose size is shown in the cache row; initUI must set it before OpenRun is
     * first started.
     */
    String _tmpFilePath;
    private String _cacheText;
    /**
     * Set while OpenRun is measuring, so a tap on the cache row does nothing until the measurement
     * ends.
     */
    private boolean _processing = false;
    /**
     * Created as a field, so it is bound to the main thread's looper and can touch views for work
     * done on other threads.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // Message 0 comes from the cache-clear callback: the folder size is measured
                    // again so the row shows the new value, and the wait dialog opened by the tap
                    // is closed.
                    new Thread(OpenRun).start();
                    progressDialog.dismiss();
                    break;
                case 1:
                    // Message 1 is sent by OpenRun once _cacheText holds the formatted size; the
                    // TextView is set here because the measuring thread may not touch views.
                    tvCache.setText(_cacheText);
                    break;
            }

            super.handleMessage(msg);
        }
    };
    /**
     * 计算下载目录的缓存大小
     */
    Runnable OpenRun = new Runnable()
    {
        @Override
        public void run() {
            // The flag is raised before the folder walk and dropped after the result is posted;
            // while it is up, the cache row ignores taps.
            _processing = true;
            _cacheText = FileSizeUtil.getFormatSize(FileSizeUtil.getFolderMp3Size(new File(_tmpFilePath)));
            handler.sendEmptyMessage(1);
            _processing = false;
        }
    };
    private ContextUtil application;

    /**
     * Sends the user back to SplashActivity when AppStatusManager reports status 0.
     */
    private void checkAppStatus() {
        if (AppStatusManager.getInstance().getAppStatus() == 0) {
            Intent intent_login = new Intent(this, SplashActivity.class);
            intent_login.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent_login);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Only the GET_ACCOUNTS request is handled; any other request code is ignored.
        switch (requestCode) {
            case REQUEST_GETACCOUNT:
                // An empty result array, which Android can deliver when the request is
                // interrupted, is treated like a denial.
                if (grantResults.length>0 &&grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // The same credential and picker steps as the switch listener's
                    // already-granted branch; the chosen account comes back in onActivityResult
                    // under REQUEST_ACCOUNT_PICKER.
                    mCredential = GoogleAccountCredential.usingOAuth2(
                            SettingActivity.this, Arrays.asList(DriveScopes.DRIVE));
                    startActivityForResult(
                            mCredential.newChooseAccountIntent(),
                            REQUEST_ACCOUNT_PICKER);

                }
                else
                {
                    // Without the permission no account can be picked, so the switch the user
                    // turned on goes back off.
                    swgoogledrive.setChecked(false);
                }
                break;
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        // config has to be loaded before initUI, which reads it for the version label, the
        // desktop-login row and the sign-in text.
        config = ConfigManager.getConfigManager(this);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Settings");
        application = (ContextUtil)getApplication();
        initUI();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Font name and size are stored as indices into Global.g_Font and Global.g_TextSize; they
        // are read again here so that changes made in SettingsDetailActivity show when this screen
        // returns.
        tvDefaultFont.setText(Global.g_Font[NrSettings.sharedInstance().fontName]);
        tvDefaultSize.setText(Global.g_TextSize[NrSettings.sharedInstance().fontSize]);
    }

    private void initWindow() {
        // The translucent status bar works with the tint that initTheme applies on the same API
        // levels.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    private void initUI() {
        initWindow();
        ivWhite = (ImageView) findViewById(R.id.white_imageView);
        ivYellow = (ImageView) findViewById(R.id.yellow_imageView);
        ivGray = (ImageView) findViewById(R.id.gray_imageView);
        ivBlack = (ImageView) findViewById(R.id.black_imageView);
        manageVoiceLayout = (RelativeLayout) findViewById(R.id.managelayout);
        fontLayout = (RelativeLayout) findViewById(R.id.fontlayout);
        fontsizeLayout = (RelativeLayout) findViewById(R.id.sizelayout);
        layoutCache = (RelativeLayout) findViewById(R.id.cachelayout_area);
        layoutpe = (RelativeLayout) findViewById(R.id.pelayout_area);
        layoutdesktoplog = (RelativeLayout) findViewById(R.id.layout_logindestop);
        versiontxt = (TextView)findViewById(R.id.textView17);
        desktoplayout_area = (RelativeLayout) findViewById(R.id.desktoplayout_area);
        // The label depends on two flags: paid and desktop gives "Pro", paid alone gives
        // "Premium", and free gives the plain name. Only free users see the desktop-login row.
        if (config.ispaidversion()) {
            if (config.isDesktopversion()) {
                versiontxt.setText("NaturalReader Pro" + " " + "6.74");
            } else {
                versiontxt.setText("NaturalReader Premium" + " " + "6.74");
            }
            layoutdesktoplog.setVisibility(View.GONE);
        } else {
            versiontxt.setText("NaturalReader" + " " + "6.74");
            layoutdesktoplog.setVisibility(View.VISIBLE);
        }
        if (!config.isLoginSuccess()) {

        }
        // The wait dialog for clearing the cache cannot be closed by an outside touch; only
        // handler message 0 dismisses it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setMessage("Please wait…");
        logstate = (TextView) findViewById(R.id.textView16);
        username = (TextView) findViewById(R.id.textView15);
        tvCache = (TextView) findViewById(R.id.textView_settings_cache);
        tvCache.setText("Processing...");
        // The path has to be set before the thread below starts, because OpenRun reads
        // _tmpFilePath as soon as it runs; the row shows "Processing..." until message 1 arrives.
        _tmpFilePath = Fileutils.getSDPath() + "/naturalreader/download";
        new Thread(OpenRun).start();
        // Both the desktop-login row and the desktop area open LoginActivity without waiting for a
        // result.
        layoutdesktoplog.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                Intent accountIntent = new Intent();
                accountIntent.setClass(SettingActivity.this, LoginActivity.class);
                startActivity(accountIntent);
            }
        });
        desktoplayout_area.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                Intent accountIntent = new Intent();
                accountIntent.setClass(SettingActivity.this, LoginActivity.class);
                startActivity(accountIntent);
            }
        });
        layoutCache.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap during a measurement is dropped. Otherwise the dialog is shown, the cache
                // is cleared, and its finish callback posts message 0 so the dialog is closed and
                // the size measured again on the main thread.
                if(!_processing) {
                    progressDialog.show();
                    ClearCacheManage.sharedInstance().Clear(new ClearCacheManage.ClearCachecallback() {
                        @Override
                        public void ClearFinish() {
                            handler.sendEmptyMessage(0);
                        }
                    });
                }
            }
        });
        // The account row shows the action it will perform: "Sign out" and the user name when
        // logged in, "Sign in" and a blank name when not.
        if (config.isLoginSuccess()) {
            logstate.setText("Sign out");
            username.setText(config.getUserName());
        } else {
            logstate.setText("Sign in");
            username.setText("");
        }
        logoutLayout = (RelativeLayout) findViewById(R.id.logoutlayout);
        swonedrive = (Switch)findViewById(R.id.swonedrive);
        // The OneDrive switch starts from whether the application object holds a client, so it is
        // on only while a OneDrive client exists.
        if(application.mClient.get() == null)
        {
            swonedrive.setChecked(false);
        }
        else
        {
            swonedrive.setChecked(true);
        }
        swonedrive.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener(){
           @Override
            public  void onCheckedChanged(CompoundButton buttonView,boolean isCheck)
           {
               // isPressed is true only for a real tap. When code calls setChecked, as the dialog
               // buttons and refresh methods do, the listener still fires, but no login or logout
               // flow starts.
               if(buttonView.isPressed() == true) {
                   // The switch has already flipped, so unchecked means the user wants to log out;
                   // a confirmation dialog asks before anything changes.
                   if (!swonedrive.isChecked()) {
                       AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                               SettingActivity.this);
                       alertDialogBuilder.setTitle("Logout");
                       alertDialogBuilder
                               .setMessage("Are you sure you want to log out of  OneDrive?")
                               .setCancelable(false)
                               .setPositiveButton("OK",
                                       new DialogInterface.OnClickListener() {
                                           public void onClick(DialogInterface dialog, int id) {
                                               // Logout failure is ignored, and the switch stays
                                               // off as the user left it. On success it is set off
                                               // again, which is harmless because the listener
                                               // skips calls that are not taps.
                                               application.signOutOneDrive(new ICallback<Void>() {
                                                   @Override
                                                   public void failure(ClientException ex) {

                                                   }

                                                   @Override
                                                   public void success(Void result) {
                                                       onedriveneedfresh = false;
                                                       swonedrive.setChecked(false);
                                                   }});
                                           }
                                       })
                               .setNegativeButton("CANCEL",
                                       new DialogInterface.OnClickListener() {
                                           public void onClick(DialogInterface dialog, int id) {
                                               // Cancelling puts the switch back on without a tap,
                                               // so no new connection attempt starts.
                                               onedriveneedfresh = false;
                                               swonedrive.setChecked(true);
                                               dialog.cancel();
                                           }
                                       });

                       AlertDialog alertDialog = alertDialogBuilder.create();
                       alertDialog.show();

                   } else {

                       // Turning OneDrive on builds a client through the application object. On
                       // failure the switch goes back off. On success an empty entry is saved
                       // under the "onedrive" key through Global.saveEmailData.
                       application.createOneDriveClient(SettingActivity.this, new ICallback<Void>() {
                           @Override
                           public void failure(ClientException t) {
                               onedriveneedfresh = false;
                               swonedrive.setChecked(false);
                           }

                           @Override
                           public void success(Void result) {
                               Global.saveEmailData(SettingActivity.this,"","onedrive");
                           }
                       });
                   }
               }
           }

        });
        swdropbox = (Switch)findViewById(R.id.swdropbox);
        swgoogledrive = (Switch)findViewById(R.id.swgoogledrive);
        // The Dropbox switch starts from the stored or freshly returned token, as worked out by
        // getdropboxswitch.
        getdropboxswitch();
        // Google Drive counts as linked while Global.g_googleService holds a Drive client, which
        // onActivityResult sets after an account is picked.
        if(Global.g_googleService != null)
        {
            swgoogledrive.setChecked(true);
        }
        else
        {
            swgoogledrive.setChecked(false);
        }
        swgoogledrive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        swdropbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
            public void  onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                // Same rule as the OneDrive switch: only a real tap starts Dropbox logout or
                // login.
                if(buttonView.isPressed() == true) {
                    if (!swdropbox.isChecked()) {
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                                SettingActivity.this);
                        alertDialogBuilder.setTitle("Logout");
                        alertDialogBuilder
                                .setMessage("Are you sure you want to log out of Dropbox account?")
                                .setCancelable(false)
                                .setPositiveButton("OK",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {

                                                // The token is kept in the private
                                                // "dropbox-naturalreader" preferences under
                                                // "access-token"; getdropboxswitch reads the same
                                                // file and key.
                                                SharedPreferences prefs = getSharedPreferences("dropbox-naturalreader", MODE_PRIVATE);

                                                String accessToken = prefs.getString("access-token", null);
                                                // Once the stored token is removed, the next call to
                                                // getdropboxswitch finds nothing stored and has to
                                                // fall back to Auth.getOAuth2Token.
                                                prefs.edit().remove("access-token").apply();

                                                // Clearing the SDK's held auth result means
                                                // Auth.getOAuth2Token returns nothing on the next
                                                // resume; otherwise the old token would be stored
                                                // again and the switch would turn back on.
                                                AuthActivity.result = null;
                                                try{
                                                // Any exception while unlinking the Dropbox client
                                                // is swallowed, and the switch stays off.
                                                DropboxClientFactory.dislink();
                                                 }
                                                 catch (Exception e)
                                                 {
                                                 }
                                            }
                                        })
                                .setNegativeButton("CANCEL",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                // Cancelling the logout puts the switch back on
                                                // without a tap, so the listener does not start a
                                                // login.
                                                dropboxneedfresh = true;
                                                swdropbox.setChecked(true);
                                                dialog.cancel();
                                            }
                                        });

                        AlertDialog alertDialog = alertDialogBuilder.create();
                        alertDialog.show();

                    } else {
                        // Turning Dropbox on reuses a stored token when there is one, and only
                        // starts the OAuth flow when nothing is stored.
                        String accessToken = null;
                        SharedPreferences prefs = getSharedPreferences("dropbox-naturalreader", MODE_PRIVATE);
                        accessToken = prefs.getString("access-token", null);

                        // With no stored token, any token from a finished auth flow is read first,
                        // then the browser or app login starts. The token from that new login is
                        // picked up by getdropboxswitch when this activity resumes.
                        if (accessToken == null) {
                            accessToken = Auth.getOAuth2Token();
                            Auth.startOAuth2Authentication(SettingActivity.this, getString(R.string.app_key));
                            if(accessToken != null)
                            {
                                prefs.edit().putString("access-token", accessToken).apply();
                                DropboxClientFactory.init(accessToken);
                            }
                        } else {
                            // A stored token is enough to rebuild the client without any login
                            // screen.
                            DropboxClientFactory.init(accessToken);

                        }
                    }
                }

            }
        });
            swgoogledrive.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Same rule as the other switches: only a real tap starts the Google Drive
                    // logout or account pick.
                    if (buttonView.isPressed() == true) {
                        if (!swgoogledrive.isChecked()) {
                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                                    SettingActivity.this);
                            alertDialogBuilder.setTitle("Logout");
                            alertDialogBuilder
                                    .setMessage("Are you sure you want to log out of  GoogleDrive account?")
                                    .setCancelable(false)
                                    .setPositiveButton("OK",
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    // Logging out only drops the shared Drive client;
                                                    // the next Google Drive check in this screen or
                                                    // elsewhere finds null and treats the account as
                                                    // unlinked.
                                                    Global.g_googleService = null;
                                                }
                                            })
                                    .setNegativeButton("CANCEL",
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    // Cancelling puts the switch back on without a tap,
                                                    // so no account pick starts.
                                                    googleneedfresh = true;
                                                    swgoogledrive.setChecked(true);
                                                    dialog.cancel();
                                                }
                                            });

                            AlertDialog alertDialog = alertDialogBuilder.create();
                            alertDialog.show();

                        } else {
                            // The account picker needs GET_ACCOUNTS. If it is missing, the
                            // permission is requested and onRequestPermissionsResult continues the
                            // flow; if it is granted, the picker opens at once.
                            if (ActivityCompat.checkSelfPermission(SettingActivity.this, android.Manifest.permission.GET_ACCOUNTS)
                                    != PackageManager.PERMISSION_GRANTED) {
                                ActivityCompat.requestPermissions(SettingActivity.this, new String[]{android.Manifest.permission.GET_ACCOUNTS}, REQUEST_GETACCOUNT);
                            } else {
                                mCredential = GoogleAccountCredential.usingOAuth2(
                                        SettingActivity.this, Arrays.asList(DriveScopes.DRIVE));
                                startActivityForResult(
                                        mCredential.newChooseAccountIntent(),
                                        REQUEST_ACCOUNT_PICKER);
                            }
                        }
                    }
                }
            });
            // The swatches and plain rows share this activity's onClick, which tells them apart by
            // view id.
            ivWhite.setOnClickListener(this);
            ivYellow.setOnClickListener(this);
            ivGray.setOnClickListener(this);
            ivBlack.setOnClickListener(this);
            manageVoiceLayout.setOnClickListener(this);
            fontLayout.setOnClickListener(this);
           layoutpe.setOnClickListener(this);
            fontsizeLayout.setOnClickListener(this);
            logoutLayout.setOnClickListener(this);
            tvDefaultVoice = (TextView) findViewById(R.id.voice_default_tv);
            tvDefaultFont = (TextView) findViewById(R.id.font_default_tv);
            tvDefaultSize = (TextView) findViewById(R.id.size_default_tv);
            // A speaker of -1 means no default voice has been chosen yet, so one is picked from
            // the device locale and saved before the label looks it up.
            if (NrSettings.sharedInstance().speaker == (-1)) {
                NrSettings.sharedInstance().speaker = getdefaultvoice();
                NrSettings.sharedInstance().saveSettings();
            }
            // The label is the language group of the voice level in the picker's list.
            try {
                tvDefaultVoice.setText(Global.g_allvoicedata.get(Global.getLangIndexByVoiceIndex(Global.g_allvoicedata, NrSettings.sharedInstance().speaker)).Language);
            } catch (Exception e1) {
                // If the voice lookup throws for any reason, such as an index out of range or
                // empty voice data, the label falls back to the display language of the first
                // locale in Global.g_voices.
                tvDefaultVoice.setText(Global.g_voices.get(0).getDisplayLanguage());
            }
            // The same index lookups onPostResume repeats, so the labels are correct on first
            // display as well.
            tvDefaultFont.setText(Global.g_Font[NrSettings.sharedInstance().fontName]);
            tvDefaultSize.setText(Global.g_TextSize[NrSettings.sharedInstance().fontSize]);
            // initTheme colours the bars for the stored theme, then setThemeColor highlights its
            // swatch, turns an unknown value into 1 and applies the bar colours again.
            initTheme();

            setThemeColor(Global.g_theme);
        }


        /**
         * Returns the index in Global.g_voices of the first locale equal to the device locale,
         * else the first equal to Locale.US, else 0. For example, with a device locale of fr_FR
         * absent and en_US at index 3, the result is 3.
         */
        private int getdefaultvoice()
        {
            int defaultvoiceindex = 0;
            Locale locale ;
            locale = getResources().getConfiguration().locale;
            int i = 0;
            for(i  = 0;i < Global.g_voices.size();i++)
            {
                // Locale.equals needs language, country and variant to match exactly, so a device
                // locale of en_GB does not match an entry of en_US, and the search moves on to the
                // US fallback.
                if(locale != null && locale.equals(Global.g_voices.get(i))) {
                    defaultvoiceindex = i;
                    return defaultvoiceindex;
                }
            }
            // The second pass runs only when no entry matched the device locale; if US is also
            // missing, the method returns 0.
            locale = Locale.US;
            for(i  = 0;i < Global.g_voices.size();i++)
            {
                if(locale.equals(Global.g_voices.get(i))) {
                    defaultvoiceindex = i;
                    return defaultvoiceindex;
                }
            }
            return defaultvoiceindex;
        }
    /**
     * Maps theme 1 to 4 to the white, yellow, gray or black colour for the action bar and status
     * bar; any other value gets white. For example, g_theme 3 gives navigation_gray for both bars.
     */
    private void initTheme() {
        int tintColorID = R.color.navigation_white;
        switch (Global.g_theme) {
            case 1:
                getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.color.navigation_white));
                tintColorID = R.color.navigation_white;
                break;
            case 2:
                getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.color.navigation_yellow));
                tintColorID = R.color.navigation_yellow;
                break;
            case 3:
                getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.color.navigation_gray));
                tintColorID = R.color.navigation_gray;
                break;
            case 4:
                getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.color.navigation_black));
                tintColorID = R.color.navigation_black;
                break;
            default:
                getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.color.navigation_white));
                tintColorID = R.color.navigation_white;
                break;
        }
        // The status bar is tinted only on KitKat and later, the same versions where initWindow
        // made it translucent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            SystemBarTintManager tintManager = new SystemBarTintManager(this);
            tintManager.setStatusBarTintEnabled(true);
            tintManager.setStatusBarTintResource(tintColorID);
        }
    }

    /**
     * Builds a Drive API client on Android's HTTP transport and Gson JSON parsing, authorized by
     * the given credential, which needs a selected account first.
     */
    private com.google.api.services.drive.Drive getDriveService(GoogleAccountCredential credential) {

        return new com.google.api.services.drive.Drive.Builder(
                AndroidHttp.newCompatibleTransport(), new GsonFactory(), credential)
                .build();

    }

    /**
     * Static holder for the last Drive client built here; the same object is published through
     * Global.g_googleService.
     */
    private static Drive mService;
    @Override
    protected void onActivityResult(
            int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_ACCOUNT_PICKER:
                // A picker result counts only when it is OK and carries extras; cancelling or
                // backing out of the picker turns the switch off again.
                if (resultCode == RESULT_OK && data != null &&
                        data.getExtras() != null) {
                    String accountName =
                            data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                    if (accountName != null) {
                        // The credential must have an account name before the Drive client is
                        // built; publishing the client in Global makes the switch start checked
                        // the next time this screen is built.
                        mCredential.setSelectedAccountName(accountName);
                        // Use the Drive API
                        mService = getDriveService(mCredential);
                        Global.g_googleService = mService;
                    }
                    else
                    {
                        // OK with no account name is handled like a cancel, and the switch goes
                        // back off.
                        googleneedfresh = true;
                        swgoogledrive.setChecked(false);
                    }
                }
                else
                {
                    googleneedfresh= true;
                    swgoogledrive.setChecked(false);
                }
                break;
            case REQUEST_AUTHORIZATION:
                // If authorization was not granted, the account picker opens again, using the
                // mCredential set up when the switch was first turned on.
                if (resultCode != RESULT_OK) {
                    startActivityForResult(
                            mCredential.newChooseAccountIntent(),
                            REQUEST_ACCOUNT_PICKER);
                }
                break;
        }
        // Runs after every result, so Dropbox state and the sign-in labels also catch up after
        // returning from LoginActivity or from the Dropbox auth screen.
        getdropboxswitch();

        if (config.isLoginSuccess()) {
            logstate.setText("Sign out");
            username.setText(config.getUserName());
        } else {
            logstate.setText("Sign in");
            username.setText("");
        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action-bar home arrow acts like the back button; other items go to the default
        // handling.
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * 设置主题颜色
     */
    private void setThemeColor(int tag) {
        // Shows the selected image on one swatch and the normal image on the other three, then
        // stores the theme and recolours the bars.
        switch (tag) {
            case 1:
                ivWhite.setImageResource(R.mipmap.color1_selete);
                ivYellow.setImageResource(R.mipmap.color2_normal);
                ivGray.setImageResource(R.mipmap.color3_normal);
                ivBlack.setImageResource(R.mipmap.color4_normal);
                break;
            case 2:
                ivWhite.setImageResource(R.mipmap.color1_normal);
                ivYellow.setImageResource(R.mipmap.color2_selete);
                ivGray.setImageResource(R.mipmap.color3_normal);
                ivBlack.setImageResource(R.mipmap.color4_normal);
                break;
            case 3:
                ivWhite.setImageResource(R.mipmap.color1_normal);
                ivYellow.setImageResource(R.mipmap.color2_normal);
                ivGray.setImageResource(R.mipmap.color3_selete);
                ivBlack.setImageResource(R.mipmap.color4_normal);
                break;
            case 4:
                ivWhite.setImageResource(R.mipmap.color1_normal);
                ivYellow.setImageResource(R.mipmap.color2_normal);
                ivGray.setImageResource(R.mipmap.color3_normal);
                ivBlack.setImageResource(R.mipmap.color4_selete);
                break;
            default:
                ivWhite.setImageResource(R.mipmap.color1_selete);
                ivYellow.setImageResource(R.mipmap.color2_normal);
                ivGray.setImageResource(R.mipmap.color3_normal);
                ivBlack.setImageResource(R.mipmap.color4_normal);
                // Any value outside 1 to 4 falls back to white. For example, a tag of 7 shows the
                // white swatch as selected and stores 1.
                tag = 1;
                break;
        }
        // The theme is kept in Global.g_theme, so other screens read the same value; initTheme
        // then reads it to recolour this screen.
        Global.g_theme = tag;
        initTheme();

    }

    @Override
    public void onClick(View v) {
        // Theme swatches apply at once. The other rows open screens, passing a "toolbarname" extra
        // that the target screen receives as its title.
        switch (v.getId()) {
            case R.id.white_imageView:
                setThemeColor(1);
                break;
            case R.id.yellow_imageView:
                setThemeColor(2);
                break;
            case R.id.gray_imageView:
                setThemeColor(3);
                break;
            case R.id.black_imageView:
                setThemeColor(4);
                break;
           case R.id.managelayout: {
                Intent voiceIntent = new Intent();
                voiceIntent.putExtra("toolbarname", "Manage My Voices");
                voiceIntent.setClass(SettingActivity.this, SpeakerActivity.class);
                startActivity(voiceIntent);
            }
            break;
            // The font and text-size rows open the same SettingsDetailActivity; only the
            // "toolbarname" extra tells the two apart.
            case R.id.fontlayout: {
                Intent fontnameIntent = new Intent();
                fontnameIntent.putExtra("toolbarname", "Font");
                fontnameIntent.setClass(SettingActivity.this, SettingsDetailActivity.class);
                startActivity(fontnameIntent);
            }
            break;
            case R.id.sizelayout: {
                Intent fontsizeIntent = new Intent();
                fontsizeIntent.putExtra("toolbarname", "Text Size");
                fontsizeIntent.setClass(SettingActivity.this, SettingsDetailActivity.class);
                startActivity(fontsizeIntent);
            }
            break;
            case R.id.logoutlayout: {
                // When logged in, the row confirms and then signs out; when not, it opens
                // LoginActivity for a result, and onActivityResult refreshes the labels when it
                // returns.
                if (config.isLoginSuccess()) {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                            SettingActivity.this);
                    alertDialogBuilder.setTitle("Logout");
                    alertDialogBuilder
                            .setMessage("Are you sure you want to logout?")
                            .setCancelable(false)
                            .setPositiveButton("OK",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            // The sign-in state is cleared and the labels reset
                                            // before local cloud books are pruned, so the screen
                                            // shows the new state even if pruning takes time.
                                            config.setloginstate(false);
                                            logstate.setText("Sign in");
                                            username.setText("");
                                            removecloudbook();
                                            dialog.cancel();
                                        }
                                    })
                            .setNegativeButton("CANCEL",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    });

                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();

                } else {
                    Intent accountIntent = new Intent();
                    accountIntent.setClass(SettingActivity.this, LoginActivity.class);
                    startActivityForResult(accountIntent, NEW_ACCOUNT_REQUEST_CODE);
                }
            }
           break;
            case R.id.pelayout_area:
            {
                Intent peIntent = new Intent();
                peIntent.putExtra("toolbarname", "Pronunciation Editor");
                peIntent.setClass(SettingActivity.this, PEActivity.class);
                startActivity(peIntent);
            }
            break;
            default:
                break;
        }
    }

    /**
     * Deletes books whose source is "cloud" and whose synStatus is "newadd". Other cloud books and
     * all local books are kept.
     */
    private void removecloudbook() {
        // Iterating a copy keeps the loop's indices fixed while deleteABook removes entries from
        // the shared list; walking the live list would shift later books down and skip some.
        List<Book> mbooks = new ArrayList<Book>(BookList.sharedInstance().getBooks());
       Book abook;
        for(int i = 0; i < mbooks.size();i++)
        {
            abook = mbooks.get(i);
            if(abook.source.equals("cloud") )
            {
                if(abook.synStatus.equals("newadd")) {
                    BookList.sharedInstance().deleteABook(mbooks.get(i));
                }
            }
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        // A Dropbox login finished in the browser returns here without an activity result.
        getdropboxswitch();
    }

    /**
     * Syncs the Dropbox switch and client with the stored token. A stored token rebuilds the
     * client and checks the switch. With none stored, a token returned by a finished auth flow is
     * saved and used; if there is none, the switch is unchecked.
     */
    private void getdropboxswitch()
    {
        String accessToken = null;
        SharedPreferences prefs = getSharedPreferences("dropbox-naturalreader", MODE_PRIVATE);
        accessToken = prefs.getString("access-token", null);

        // No stored token is the case right after a Dropbox login finishes, so the SDK's returned
        // token is checked before the switch is shown as off.
        if (accessToken == null) {
            accessToken = Auth.getOAuth2Token();
            if(accessToken != null)
            {
                prefs.edit().putString("access-token", accessToken).apply();
                DropboxClientFactory.init(accessToken);
                dropboxneedfresh = true;
                swdropbox.setChecked(true);
            }
            else
            {
                dropboxneedfresh = true;
                swdropbox.setChecked(false);
            }
        } else {
            // The client is rebuilt on every call, including each resume, so it always uses the
            // token in preferences.
            DropboxClientFactory.init(accessToken);
            dropboxneedfresh = true;
            swdropbox.setChecked(true);

        }
    }
}
