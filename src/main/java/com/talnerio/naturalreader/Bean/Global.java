package com.talnerio.naturalreader.Bean;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.speech.tts.Voice;
import android.util.Log;

import com.dropbox.core.v2.DbxClientV2;
import com.google.api.services.drive.Drive;
import com.talnerio.naturalreader.DataModule.Book;
import com.talnerio.naturalreader.DataModule.PageAudioInfo;
import com.talnerio.naturalreader.Utils.Fileutils;
import com.talnerio.naturalreader.Utils.NaturalReaderUtil;
import com.talnerio.naturalreader.activities.ReaderActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Only static members; it is never instantiated in the shown code, and every field acts as a
 * process-wide variable shared by all screens and threads without locking.
 */
public class Global {
    /**
     * Read by setToRecommendVoice: the offline HD voice is recommended only when this is true and
     * its voice file is also present on storage.
     */
    public static boolean g_CereVoiceFlag = false;
    public static int g_downloadfilesize = 0;
    public static int g_currentfilesize = 0;
    public static String g_mcode = "";
    public static String g_obbfilename;
    public static final String g_CereVoiceDownloadurl = "https://voices.ttsapp.example/androidvoices/william.nrvpkg";
    /**
     * Status strings for the voice download, unzip and conversion steps. Every value here differs
     * from the others and from the ACTION_ set below, so code that matches on these strings can
     * tell each outcome apart; keep new values unique.
     */
    public static final String CERE_DOWNLOAD_SUCCESS = "voice_download_success";
    public static final String CERE_DOWNLOAD_FAIL = "voice_download_fail";
    public static final String CERE_DOWNLOAD_BUSY = "voice_download_busy";
    public static final String CERE_DOWNLOAD_PROGRESS = "voice_download_progress";
    public static final String CERE_CONVERT_SUCCESS = "cere_convert_success";
    public static final String CERE_CONVERT_FAIL = "cere_convert_fail";
    public static final String CERE_CONVERT_START = "cere_convert_start";
    public static final String CERE_UNZIP_PROGRESS = "voice_unzip_progress";
    public static final String CERE_DOWNLOAD_CANCEL = "voice_download_cancel";
    public static String url_requestToken = "http://api.ttsapp.example/v2/auth/requesttoken?appid=YOUR_APP_ID&appsecret=YOUR_APP_SECRET";
    /**
     * Second set of download status strings, kept distinct from the CERE_ values above so the two
     * download flows can be told apart when matched by string.
     */
    public static final String ACTION_DOWNLOAD_PROGRESS = "my_download_progress";
    public static final String ACTION_DOWNLOAD_CANCEL = "my_download_cancel";
    public static final String ACTION_DOWNLOAD_BUSY = "my_download_busy";
    public static final String ACTION_DOWNLOAD_SUCCESS = "my_download_success";
    public static final String ACTION_DOWNLOAD_FAIL = "my_download_fail";
    public static final String ACTION_DOWNLOAD_LIMIT = "my_download_limit";
    public static final String EXP_PATH = "/Android/obb/";
    public static int g_limitdialogtimes = 33;
    public static Boolean g_isGoogleEngineInstall = false;
    /**
     * Device locales used by getlocalvoiceindex; it starts null, so that lookup throws until this
     * list has been assigned.
     */
    public static List<Locale> g_voices;
    public static ReaderActivity readerActivity;
    public static int g_speed = 0;
    public static int g_curPageIndex_Read = 0;
    public static boolean dropboxlogout = false;
    public static DbxClientV2 g_DbxClientV2;
    public static final String url_tts = "http://tts.ttsapp.example/tts?apikey=YOUR_API_KEY&r=";
    public static final String urlatt_tts = "http://api.ttsapp.example/v0/tts/atts3.php?apikey=YOUR_API_KEY&r=";
    public static final String urlv0_tts = "https://api.ttsapp.example/v0/tts/?src=android";
    public static final String s3_mp3 = "https://audio.ttsapp.example/";
    public static final String url_mp3 = "http://api.ttsapp.example/v4/urlload.php?url=https://audio.ttsapp.example/";

    public static final String PREFS_NAME = "naturalreader";
    public static int g_selectinput = -1;
    public static String g_url = "";
    public static Locale g_locale = Locale.US;
    public static int g_selectchapter = 0;
    public static boolean g_isOnlineAudio = false;
    /**
     * Sixteen fixed rate multipliers from 0.25 to 5, not evenly spaced at the top end (3.5 follows
     * 3, and 5 follows 4).
     */
    public static Float[] g_localspeeds = new Float[]{(float) 0.25, (float) 0.5, (float) 0.75, (float) 1, (float) 1.25, (float) 1.5, (float) 1.75, (float) 2, (float) 2.25, (float) 2.5, (float) 2.75, (float) 3, (float) 3.5, (float) 3.75, (float) 4, (float) 5};

    /**
     * Twenty-one geometric rates: element i holds 1.115 raised to i - 10, so element 10 is exactly
     * 1.0 and each step changes the rate by 11.5 percent. The ends are about 0.337 (element 0) and
     * about 2.97 (element 20). getspeed reads this array with an offset of 10.
     */
    public static Double[] g_localspeedsNew = new Double[]{Math.pow(1.115, -10), Math.pow(1.115, -9), Math.pow(1.115, -8), Math.pow(1.115, -7), Math.pow(1.115, -6), Math.pow(1.115, -5), Math.pow(1.115, -4),
            Math.pow(1.115, -3), Math.pow(1.115, -2), Math.pow(1.115, -1), Math.pow(1.115, 0), Math.pow(1.115, 1), Math.pow(1.115, 2), Math.pow(1.115, 3), Math.pow(1.115, 4), Math.pow(1.115, 5), Math.pow(1.115, 6), Math.pow(1.115, 7), Math.pow(1.115, 8), Math.pow(1.115, 9), Math.pow(1.115, 10)};

    public static final String OneDrive_key = "onedrive";
    public static String[] g_Font = {"sans", "monospace"};
    public static String[] g_TextSize = {"20", "24", "28", "32", "36", "40", "44", "48"};
    public static String g_selectcontentpath;
    public static int g_selectmark = 0;
    public static Integer[] g_background = {0, 1, 2, 3};
    public static Integer g_theme = 2;
    public static String colorTitle_light = "#000000";
    public static String colorTitle_dark = "#FFFFFF";
    public static String colorDate_light = "#AEAEAE";
    public static String colorDate_dark = "#AEAEAE";
    public static Integer g_sort = 1; //0-date, 1- title, 2- size
    public static String oneDrive_ClientId = "YOUR_ONEDRIVE_CLIENT_ID";
    public static String oneDrive_RedirectURI = "urn:ietf:wg:oauth:2.0:oob";
    public static String[] oneDrive_Scope = new String[]{"wl.signin", "onedrive.readwrite", "onedrive.appfolder", "wl.offline_access", "wl.emails", "wl.basic", "wl.skydrive"};
    public static Drive g_googleService;
    public static String g_googleUsername;
    /**
     * Starts as an empty list rather than null, so getgooglevoiceindex simply falls back to 0
     * before any Voice objects are added.
     */
    public static List<Voice> g_googlevoices = new ArrayList<>();
    public static List<String> t_titles;
    public static int g_curLocalVoiceIndex = 0;

    public static List<OnlineVoiceData> g_OnlineVoices;
    public static int g_curOnlineVoiceIndex = 0;
    public static boolean Patch_625 = true;
    /**
     * Return values of getTTSEngineType; callers compare against these rather than raw ints.
     */
    public static final int ENGINE_GOOGLE = 0;
    public static final int ENGINE_CERE = 1;
    public static final int ENGINE_ONLINE = 2;
    /**
     * The HD index lies in the -100 to -199 band that getTTSEngineType maps to ENGINE_CERE, and
     * the online index lies in the -200 to -299 band that maps to ENGINE_ONLINE; -201 is also the
     * first code of the first group built by getOnlineVoiceList.
     */
    public static final int RECOMMEND_HD_VOICE_INDEX = -100;
    public static final int RECOMMEND_ONLINE_VOICE_INDEX = -201;

    public static int MENU_Library = 1;
    public static int MENU_Settings = 2;
    public static int MENU_FAQ = 3;
    public static int MENU_Feedback = 4;
    public static int MENU_RATE = 5;
    public static int MENU_BUY = 6;
    /**
     * The fixed width and the adjustable width start equal at 120; the height 160 keeps a 3:4
     * thumbnail shape at that width.
     */
    public static int Thumbnail_Width_FIX = 120;
    public static int Thumbnail_Width = 120;
    public static int Thumbnail_height = 160;
    /**
     * Same numbering as the note on g_sort: 0 date, 1 title, 2 size.
     */
    public static int Sort_Date = 0;
    public static int Sort_Title = 1;
    public static int Sort_Size = 2;
    /**
     * Library filter choices numbered 0 to 7 with no gaps, one per source of content plus the all
     * and unread views.
     */
    public static int Filter_All = 0;
    public static int Filter_Unread = 1;
    public static int Filter_Input = 2;
    public static int Filter_Webpage = 3;
    public static int Filter_Dropbox = 4;
    public static int Filter_OneDrive = 5;
    public static int Filter_GoogleDrive = 6;
    public static int Filter_NaturalReader = 7;
    public static int androidversion;
    public static Boolean g_refresh = false;
    public static int g_allPageCount = 0;
    public static List<PEstc> g_PEList;
    public static PEstc g_peStc;
    public static String g_curHilightColor;
    public static String g_curReaderTextColor;
    public static String g_curReaderBackgroundColor;
    public static int g_currrentchapter;
    public static int g_chaptercount;
    public static List<Integer> g_chaptersum;
    public static List<PageAudioInfo> g_DBPageInfo;
    public static List<PageAudioInfo> g_CerePageInfo;
    public static List<String> g_chaptertitles;
    public static googlebillingJson g_googlebillingjs;
    public static int g_pagecount;
    public static String g_epubsavefolder;
    public static String g_intext;
    public static boolean g_isDocument = false;
    public static String g_htmlpath;
    public static String g_epubchapternums;
    public static List<String> g_charsnum;
    /**
     * Fixed character limits; g_nowLimitCharnums below is the mutable counterpart and is not set
     * anywhere in this class.
     */
    public static final int g_totalLimitCharnums = 3500;
    public static final int g_maxSentenceChars = 80;
    public static int g_nowLimitCharnums;
    public static String g_Requesttoken;
    public static String g_Usertoken;
    public static List<String> g_history;
    public static UserCloudArticle g_cloudArt;
    public static String g_helpweb;

    public static String g_Helpdoc;
    public static Book g_book;
    public static List<OnlineVoiceItem> g_allvoicedata;
    /**
     * Maps a speed step from -10 to 10 onto g_localspeedsNew by adding 10, so step 0 gives 1.0,
     * step 2 gives 1.115 squared = 1.243225 and step -1 gives about 0.897. A step outside -10..10
     * indexes past the 21-element array and throws ArrayIndexOutOfBoundsException.
     */
    public static Float getspeed(int index) {

        // The Double is turned into text and parsed back, which rounds it to the nearest float
        // value.
        return Float.parseFloat(Global.g_localspeedsNew[index + 10].toString());

    }

    public static Voice g_voice;

    /**
     * Stores any string under the given key in the private preference file named by PREFS_NAME; a
     * second call with the same key replaces the earlier value.
     */
    public static void saveEmailData(Context mContext, String valueObj, String key) {
        SharedPreferences mPref = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mPref.edit();
        editor.putString(key, valueObj);
        // commit writes synchronously and blocks until the value is on disk, so a getEmailData
        // call right after sees the new value.
        editor.commit();
    }

    /**
     * Reads the string stored under key from the PREFS_NAME file.
     */
    public static String getEmailData(Context mContext, String key) {
        String valueObj = "";
        SharedPreferences mPref = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // The default passed here is null, so a key that was never saved or was removed yields
        // null, not the empty string the variable started with.
        valueObj = mPref.getString(key, null);
        return valueObj;
    }

    /**
     * Deletes the key from the PREFS_NAME file; removing a key that is not present leaves the file
     * unchanged.
     */
    public static void removeEmailData(Context mContext, String key) {
        SharedPreferences mPref = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mPref.edit();
        editor.remove(key);
        // apply updates the in-memory preferences at once and writes to disk in the background,
        // unlike the commit used in saveEmailData.
        editor.apply();
    }

    /**
     * Decodes a voice level into an engine by range. Examples: 5 gives ENGINE_GOOGLE, -100 gives
     * ENGINE_CERE, -201 gives ENGINE_ONLINE. Values between -1 and -99 and values of -300 or lower
     * fall through every branch and keep the ENGINE_GOOGLE default.
     */
    public static int getTTSEngineType(int voicelevel) {

        int _engineType = ENGINE_GOOGLE;
        // Bands are checked from the top: -100 down to -199 is the offline HD band and -200 down
        // to -299 the online band; the bounds are inclusive at the upper end only.
        if (voicelevel >= 0)
            _engineType = ENGINE_GOOGLE;
        else if (voicelevel <= -100 && voicelevel > -200)
            _engineType = ENGINE_CERE;
        else if (voicelevel <= -200 && voicelevel > -300)
            _engineType = ENGINE_ONLINE;
        return _engineType;
    }

    /**
     * Builds a new list on each call, with 26 entries pairing an online voice id with its language
     * label; callers may change the returned list without affecting later calls.
     */
    public static List<OnlineVoiceData> getOnlineVoiceDataList() {
        List<OnlineVoiceData> items = new ArrayList<OnlineVoiceData>();
        items.add(new OnlineVoiceData("Heather22k_HQ", "US English"));
        items.add(new OnlineVoiceData("Ryan22k_HQ", "US English"));
        items.add(new OnlineVoiceData("Tracy22k_HQ", "US English"));
        items.add(new OnlineVoiceData("Karen22k_HQ", "US English"));
        items.add(new OnlineVoiceData("Kenny22k_HQ", "US English"));
        items.add(new OnlineVoiceData("Micah22k_HQ", "US English"));
        items.add(new OnlineVoiceData("Rod22k_HQ", "US English"));
        items.add(new OnlineVoiceData("Lucy22k_HQ", "British"));
        items.add(new OnlineVoiceData("Graham22k_HQ", "British"));
        items.add(new OnlineVoiceData("Peter22k_HQ", "British"));
        items.add(new OnlineVoiceData("Rachel22k_HQ", "British"));
        items.add(new OnlineVoiceData("Alice22k_HQ", "French"));
        items.add(new OnlineVoiceData("Bruno22k_HQ", "French"));
        items.add(new OnlineVoiceData("Claire22k_HQ", "French"));
        items.add(new OnlineVoiceData("Julie22k_HQ", "French"));
        items.add(new OnlineVoiceData("Louise22k_HQ", "Canadian French"));
        items.add(new OnlineVoiceData("Klaus22k_HQ", "German"));
        items.add(new OnlineVoiceData("Sarah22k_HQ", "German"));
        items.add(new OnlineVoiceData("Maria22k_HQ", "Spanish"));
        items.add(new OnlineVoiceData("Rosa22k_HQ", "US Spanish"));
        items.add(new OnlineVoiceData("Chiara22k_HQ", "Italian"));
        items.add(new OnlineVoiceData("Vittorio22k_HQ", "Italian"));
        items.add(new OnlineVoiceData("Emma22k_HQ", "Swedish"));
        items.add(new OnlineVoiceData("Erik22k_HQ", "Swedish"));
        items.add(new OnlineVoiceData("Mehdi22k_HQ", "Arabic"));
        items.add(new OnlineVoiceData("Salma22k_HQ", "Arabic"));
        return items;
    }

    /**
     * Turns an online voice id back into its 0 to 25 catalogue number, the same numbering
     * getOnlineVoice and getOnlinevoicename use. An id not listed returns 0, so an unknown id
     * cannot be told apart from the first entry.
     */
    public static Integer getOnlineVoiceIndex(String voicename) {
        Integer voiceindex = 0;
        // A switch on a String calls hashCode on it, so a null voicename throws
        // NullPointerException before any case is tried.
        switch (voicename) {
            case "Heather22k_HQ":
                voiceindex = 0;
                break;
            case "Ryan22k_HQ":
                voiceindex = 1;
                break;
            case "Tracy22k_HQ":
                voiceindex = 2;
                break;
            case "Karen22k_HQ":
                voiceindex = 3;
                break;
            case "Micah22k_HQ":
                voiceindex = 4;
                break;
            case "Kenny22k_HQ":
                voiceindex = 5;
                break;
            case "Rod22k_HQ":
                voiceindex = 6;
                break;
            case "Lucy22k_HQ":
                voiceindex = 7;
                break;
            case "Graham22k_HQ":
                voiceindex = 8;
                break;
            case "Peter22k_HQ":
                voiceindex = 9;
                break;
            case "Rachel22k_HQ":
                voiceindex = 10;
                break;
            case "Alice22k_HQ":
                voiceindex = 11;
                break;
            case "Bruno22k_HQ":
                voiceindex = 12;
                break;
            case "Claire22k_HQ":
                voiceindex = 13;
                break;
            case "Julie22k_HQ":
                voiceindex = 14;
                break;
            case "Klaus22k_HQ":
                voiceindex = 15;
                break;
            case "Sarah22k_HQ":
                voiceindex = 16;
                break;
            case "Chiara22k_HQ":
                voiceindex = 17;
                break;
            case "Vittorio22k_HQ":
                voiceindex = 18;
                break;
            case "Maria22k_HQ":
                voiceindex = 19;
                break;
            case "Rosa22k_HQ":
                voiceindex = 20;
                break;
            case "Louise22k_HQ":
                voiceindex = 21;
                break;
            case "Emma22k_HQ":
                voiceindex = 22;
                break;
            case "Erik22k_HQ":
                voiceindex = 23;
                break;
            case "Mehdi22k_HQ":
                voiceindex = 24;
                break;
            case "Salma22k_HQ":
                voiceindex = 25;
                break;

        }
        return voiceindex;
    }

    /**
     * Gives the language label for a catalogue number from 0 to 25. Example: 20 yields "US
     * Spanish" and 21 yields "Canadian French". Any other number keeps the "US English" default.
     */
    public static String getOnlinevoiceLang(Integer voiceindex) {
        String lang = "US English";

        // The Integer argument is unboxed for the switch, so passing null throws
        // NullPointerException.
        switch (voiceindex) {
            case 0:
                lang = "US English";
                break;
            case 1:
                lang = "US English";
                break;
            case 2:
                lang = "US English";
                break;
            case 3:
                lang = "US English";
                break;
            case 4:
                lang = "US English";
                break;
            case 5:
                lang = "US English";
                break;
            case 6:
                lang = "US English";
                break;
            case 7:
                lang = "British";
                break;
            case 8:
                lang = "British";
                break;
            case 9:
                lang = "British";
                break;
            case 10:
                lang = "British";
                break;
            case 11:
                lang = "French";
                break;
            case 12:
                lang = "French";
                break;
            case 13:
                lang = "French";
                break;
            case 14:
                lang = "French";
                break;
            case 15:
                lang = "German";
                break;
            case 16:
                lang = "German";
                break;
            case 17:
                lang = "Italian";
                break;
            case 18:
                lang = "Italian";
                break;
            case 19:
                lang = "Spanish";
                break;
            case 20:
                lang = "US Spanish";
                break;
            case 21:
                lang = "Canadian French";
                break;
            case 22:
                lang = "Swedish";
                break;
            case 23:
                lang = "Swedish";
                break;
            case 24:
                lang = "Arabic";
                break;
            case 25:
                lang = "Arabic";
                break;

        }
        return lang;
    }

    /**
     * Inverse of getOnlineVoiceIndex for the same 0 to 25 numbering; a number outside that range
     * returns the id of entry 0, and a null argument throws when it is unboxed.
     */
    public static String getOnlinevoicename(Integer voiceindex) {
        String v_name = "Heather22k_HQ";

        switch (voiceindex) {
            case 0:
                v_name = "Heather22k_HQ";
                break;
            case 1:
                v_name = "Ryan22k_HQ";
                break;
            case 2:
                v_name = "Tracy22k_HQ";
                break;
            case 3:
                v_name = "Karen22k_HQ";
                break;
            case 4:
                v_name = "Micah22k_HQ";
                break;
            case 5:
                v_name = "Kenny22k_HQ";
                break;
            case 6:
                v_name = "Rod22k_HQ";
                break;
            case 7:
                v_name = "Lucy22k_HQ";
                break;
            case 8:
                v_name = "Graham22k_HQ";
                break;
            case 9:
                v_name = "Peter22k_HQ";
                break;
            case 10:
                v_name = "Rachel22k_HQ";
                break;
            case 11:
                v_name = "Alice22k_HQ";
                break;
            case 12:
                v_name = "Bruno22k_HQ";
                break;
            case 13:
                v_name = "Claire22k_HQ";
                break;
            case 14:
                v_name = "Julie22k_HQ";
                break;
            case 15:
                v_name = "Klaus22k_HQ";
                break;
            case 16:
                v_name = "Sarah22k_HQ";
                break;
            case 17:
                v_name = "Chiara22k_HQ";
                break;
            case 18:
                v_name = "Vittorio22k_HQ";
                break;
            case 19:
                v_name = "Maria22k_HQ";
                break;
            case 20:
                v_name = "Rosa22k_HQ";
                break;
            case 21:
                v_name = "Louise22k_HQ";
                break;
            case 22:
                v_name = "Emma22k_HQ";
                break;
            case 23:
                v_name = "Erik22k_HQ";
                break;
            case 24:
                v_name = "Mehdi22k_HQ";
                break;
            case 25:
                v_name = "Salma22k_HQ";
                break;

        }
        return v_name;
    }

    /**
     * Same numbering as getOnlinevoicename but returns the short display name without the id
     * suffix; out-of-range numbers fall back to the name for entry 0.
     */
    public static String getOnlineVoiceShowName(Integer voiceindex) {
        String v_name = "Heather";

        switch (voiceindex) {
            case 0:
                v_name = "Heather";
                break;
            case 1:
                v_name = "Ryan";
                break;
            case 2:
                v_name = "Tracy";
                break;
            case 3:
                v_name = "Karen";
                break;
            case 4:
                v_name = "Micah";
                break;
            case 5:
                v_name = "Kenny";
                break;
            case 6:
                v_name = "Rod";
                break;
            case 7:
                v_name = "Lucy";
                break;
            case 8:
                v_name = "Graham";
                break;
            case 9:
                v_name = "Peter";
                break;
            case 10:
                v_name = "Rachel";
                break;
            case 11:
                v_name = "Alice";
                break;
            case 12:
                v_name = "Bruno";
                break;
            case 13:
                v_name = "Claire";
                break;
            case 14:
                v_name = "Julie";
                break;
            case 15:
                v_name = "Klaus";
                break;
            case 16:
                v_name = "Sarah";
                break;
            case 17:
                v_name = "Chiara";
                break;
            case 18:
                v_name = "Vittorio";
                break;
            case 19:
                v_name = "Maria";
                break;
            case 20:
                v_name = "Rosa";
                break;
            case 21:
                v_name = "Louise";
                break;
            case 22:
                v_name = "Emma";
                break;
            case 23:
                v_name = "Erik";
                break;
            case 24:
                v_name = "Mehdi";
                break;
            case 25:
                v_name = "Salma";
                break;

        }
        return v_name;
    }

    /**
     * Builds ten language groups, each holding two parallel lists: voice ids and their catalogue
     * numbers 0 to 25. Position j in one list always pairs with position j in the other, and the
     * numbers agree with getOnlinevoicename and getOnlineVoiceIndex. A fresh list is built on
     * every call.
     */
    public static List<OnlineVoiceItem> getOnlineVoice() {

        List<OnlineVoiceItem> items = new ArrayList<OnlineVoiceItem>();

        List<String> ls1 = new ArrayList<String>();
        ls1.add("Heather22k_HQ");
        ls1.add("Ryan22k_HQ");
        ls1.add("Tracy22k_HQ");
        ls1.add("Karen22k_HQ");
        ls1.add("Micah22k_HQ");
        ls1.add("Kenny22k_HQ");
        ls1.add("Rod22k_HQ");

        List<Integer> vi1 = new ArrayList<Integer>();
        vi1.add(0);
        vi1.add(1);
        vi1.add(2);
        vi1.add(3);
        vi1.add(4);
        vi1.add(5);
        vi1.add(6);

        // The id list and the number list passed here must stay the same length and order; adding
        // a voice to one without the other breaks lookups that pair them by position.
        items.add(new OnlineVoiceItem("US English", ls1, vi1));
        List<String> ls2 = new ArrayList<String>();
        ls2.add("Lucy22k_HQ");
        ls2.add("Graham22k_HQ");
        ls2.add("Peter22k_HQ");
        ls2.add("Rachel22k_HQ");

        List<Integer> vi2 = new ArrayList<Integer>();
        vi2.add(7);
        vi2.add(8);
        vi2.add(9);
        vi2.add(10);
        items.add(new OnlineVoiceItem("British", ls2, vi2));
        List<String> ls3 = new ArrayList<String>();
        ls3.add("Alice22k_HQ");
        ls3.add("Bruno22k_HQ");
        ls3.add("Claire22k_HQ");
        ls3.add("Julie22k_HQ");

        List<Integer> vi3 = new ArrayList<Integer>();
        vi3.add(11);
        vi3.add(12);
        vi3.add(13);
        vi3.add(14);
        items.add(new OnlineVoiceItem("French", ls3, vi3));
        List<String> ls4 = new ArrayList<String>();
        ls4.add("Klaus22k_HQ");
        ls4.add("Sarah22k_HQ");

        List<Integer> vi4 = new ArrayList<Integer>();
        vi4.add(15);
        vi4.add(16);
        items.add(new OnlineVoiceItem("German", ls4, vi4));
        List<String> ls5 = new ArrayList<String>();
        ls5.add("Chiara22k_HQ");
        ls5.add("Vittorio22k_HQ");

        List<Integer> vi5 = new ArrayList<Integer>();
        vi5.add(17);
        vi5.add(18);
        items.add(new OnlineVoiceItem("Italian", ls5, vi5));
        List<String> ls6 = new ArrayList<String>();
        ls6.add("Maria22k_HQ");


        List<Integer> vi6 = new ArrayList<Integer>();
        vi6.add(19);

        items.add(new OnlineVoiceItem("Spanish", ls6, vi6));

        List<String> ls7 = new ArrayList<String>();
        ls7.add("Rosa22k_HQ");

        List<Integer> vi7 = new ArrayList<Integer>();
        vi7.add(20);

        items.add(new OnlineVoiceItem("US Spanish", ls7, vi7));
        List<String> ls8 = new ArrayList<String>();
        ls8.add("Louise22k_HQ");

        List<Integer> vi8 = new ArrayList<Integer>();
        vi8.add(21);

        items.add(new OnlineVoiceItem("Canadian French", ls8, vi8));
        List<String> ls9 = new ArrayList<String>();
        ls9.add("Emma22k_HQ");
        ls9.add("Erik22k_HQ");

        List<Integer> vi9 = new ArrayList<Integer>();
        vi9.add(22);
        vi9.add(23);
        items.add(new OnlineVoiceItem("Swedish", ls9, vi9));

        List<String> ls10 = new ArrayList<String>();
        ls10.add("Mehdi22k_HQ");
        ls10.add("Salma22k_HQ");

        List<Integer> vi10 = new ArrayList<Integer>();
        vi10.add(24);
        vi10.add(25);

        items.add(new OnlineVoiceItem("Arabic", ls10, vi10));

        return items;

    }


    /**
     * Rebuilds the catalogue with getOnlineVoice and returns the first group whose label matches
     * lang exactly; the comparison is case-sensitive, so "french" does not find "French", and no
     * match returns null.
     */
    public static OnlineVoiceItem getOnlineVoiceItem(String lang) {
        OnlineVoiceItem item = null;
        List<OnlineVoiceItem> items = getOnlineVoice();
        for (int i = 0; i < items.size(); i++)
            if (items.get(i).Language.equals(lang)) {
                item = items.get(i);
                break;
            }
        return item;
    }


    /**
     * Lists the direct, non-directory entries of one folder as absolute paths; subfolders are
     * skipped, not searched, and files of any extension are included. The path must name an
     * existing readable directory, since listFiles gives null otherwise and reading its length
     * then throws NullPointerException.
     */
    public static List<String> gethtmlfilesfromFolder(String path) {
        List<String> fileList = new ArrayList<String>();

        File file = new File(path);
        // listFiles returns entries in no guaranteed order, so the returned list is not sorted by
        // name.
        File[] files = file.listFiles();
        for (int i = 0; i < files.length; i++) {
            Log.i("=====", "" + files[i].getName());
            // Each entry is logged before the directory test, so folder names appear in the log as
            // well.
            if (!files[i].isDirectory())
                fileList.add(files[i].getAbsolutePath());
        }
        return fileList;
    }

    /**
     * Writes the bitmap under a random UUID name in naturalreader/temp, so repeated calls never
     * overwrite each other. Returns null when the file cannot be created; later write errors are
     * only printed.
     */
    public static String saveMyBitmap(Bitmap mBitmap) {
        UUID uuid = UUID.randomUUID();
        String tempFilePath = NaturalReaderUtil.getExternalStorageDirectory() + "/naturalreader/temp/" + uuid.toString() + ".jpg";
        File f = new File(tempFilePath);

        FileOutputStream fOut = null;
        try {
            fOut = new FileOutputStream(f);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        }
        // PNG is a lossless format, so the quality argument of 90 has no effect on the output.
        mBitmap.compress(Bitmap.CompressFormat.PNG, 90, fOut);
        try {
            // flush and close are in separate try blocks so a failed flush still lets close run;
            // the path is returned even if either of them failed.
            fOut.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            fOut.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return tempFilePath;
    }

    /**
     * Returns the position of the first locale in voices with the same country code as v, ignoring
     * language. Example: v = en_GB and voices = [en_US, fr_FR, en_GB] returns 2.
     */
    public static int getlocal(Locale v, List<Locale> voices) {
        for (int i = 0; i < voices.size(); i++) {
            // Only the country is compared, so fr_CA would match en_CA; a locale with no country
            // matches the first entry that also has none.
            if (voices.get(i).getCountry().equals(v.getCountry()))
                return i;
        }
        // No match returns 0, which is the same result as a match at the first position.
        return 0;
    }


    /**
     * Finds a device locale in g_voices by its display name, the text getDisplayName gives in the
     * current default locale. If the default locale changes, names saved earlier may no longer
     * match. No match returns 0.
     */
    public static int getlocalvoiceindex(String lang) {
        for (int i = 0; i < g_voices.size(); i++)
            if (g_voices.get(i).getDisplayName().equals(lang))
                return i;
        return 0;
    }

    /**
     * Finds a Voice in g_googlevoices by its exact getName value; Voice needs API 21, hence the
     * annotation. An empty list or no match returns 0, which callers cannot tell from a real match
     * at position 0.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static int getgooglevoiceindex(String lang) {
        for (int i = 0; i < g_googlevoices.size(); i++)
            if (g_googlevoices.get(i).getName().equals(lang))
                return i;
        return 0;
    }

    /**
     * Converts a stored voice level to an online code. A value already in -200 to -299 is returned
     * unchanged, so the call is idempotent. Values 0 to 22 map through the table, for example 8
     * becomes -217. Anything else, including -100 or 23, becomes -201.
     */
    public static int resetOnlineVoiceIndex(int voicelevel) {
        int re = voicelevel;
        // The self-assignment keeps the value; it marks the online band as the case that needs no
        // conversion.
        if (voicelevel <= -200 && voicelevel > -300)
            re = voicelevel;
        else {
            switch (voicelevel) {
                case 0:
                    re = -201; //Heather
                    break;
                case 1:
                    re = -202; //Ryan
                    break;
                case 2:
                    re = -203; //Tracy
                    break;
                case 3:
                    re = -204; //Karen
                    break;
                case 4:
                    re = -212; //Micah
                    break;
                case 5:
                    re = -213; //Kenny
                    break;
                case 6:
                    re = -214; //Rod
                    break;
                case 7:
                    re = -215; //Lucy
                    break;
                case 8:
                    re = -217; //Graham
                    break;
                case 9:
                    re = -219; //Peter
                    break;
                case 10:
                    re = -220; //Rachel
                    break;
                case 11:
                    re = -221; //Alice
                    break;
                case 12:
                    re = -227; //Bruno
                    break;
                case 13:
                    re = -228; //Claire
                    break;
                case 14:
                    re = -225; //Julie
                    break;
                case 15:
                    re = -226; //Klaus
                    break;
                case 16:
                    re = -229; //Sarah
                    break;
                case 17:
                    re = -231; //Chiara
                    break;
                case 18:
                    re = -232; //Vittorio
                    break;

                case 19:
                    re = -233; //Maria
                    break;

                case 20:
                    re = -244; //Rosa
                    break;
                case 21:
                    re = -245; //Louise
                    break;
                case 22:
                    re = -257; //Emma
                    break;
                // Negative values outside the online band and positive values above 22 all land
                // here.
                default:
                    re = -201;
            }
        }
        return re;
    }

    /**
     * Builds the eight base language groups in a fixed order: 0 US English, 1 British, 2 French, 3
     * German, 4 Italian, 5 Spanish, 6 Swedish, 7 Portuguese. Each group holds three parallel
     * lists: speaker names, negative online codes in the -200 band, and the key strings that
     * convertSpeakertoKey also produces. The three device-voice builders below address these
     * groups by position, so reordering or inserting a group here changes where their voices land.
     */
    public static List<OnlineVoiceItem> getOnlineVoiceList() {
        List<OnlineVoiceItem> items = new ArrayList<OnlineVoiceItem>();

        List<String> ls1 = new ArrayList<String>();
        ls1.add("Mike");
        ls1.add("Crystal");
        ls1.add("Ryan");
        ls1.add("Sharon");

        List<Integer> vi1 = new ArrayList<Integer>();
        vi1.add(-201);
        vi1.add(-202);
        vi1.add(-203);
        vi1.add(-204);


        // Key strings for the speakers above, in the same order; each equals what
        // convertSpeakertoKey returns for that speaker's lower-cased name, so the two tables must
        // change together.
        List<String> vk1 = new ArrayList<String>();
        vk1.add("1");
        vk1.add("11");
        vk1.add("33");
        vk1.add("42");

        // The four-argument constructor carries the keys; the device-voice builders later add
        // voices through the three-argument form, which takes no key list.
        items.add(new OnlineVoiceItem("US English", ls1, vi1, vk1));

        List<String> ls2 = new ArrayList<String>();
        ls2.add("Charles");
        ls2.add("Audrey");
        ls2.add("Graham");
        ls2.add("Rachel");

        List<Integer> vi2 = new ArrayList<Integer>();
        vi2.add(-212);
        vi2.add(-213);
        vi2.add(-214);
        vi2.add(-215);


        List<String> vk2 = new ArrayList<String>();
        vk2.add("2");
        vk2.add("3");
        vk2.add("25");
        vk2.add("32");

        items.add(new OnlineVoiceItem("British", ls2, vi2, vk2));

        List<String> ls3 = new ArrayList<String>();
        ls3.add("Alain");
        ls3.add("Juliette");
        ls3.add("Bruno");
        ls3.add("Alice");

        List<Integer> vi3 = new ArrayList<Integer>();
        vi3.add(-217);
        vi3.add(-219);
        vi3.add(-220);
        vi3.add(-221);

        List<String> vk3 = new ArrayList<String>();
        vk3.add("7");
        vk3.add("8");
        vk3.add("22");
        vk3.add("21");

        items.add(new OnlineVoiceItem("French", ls3, vi3, vk3));
        List<String> ls4 = new ArrayList<String>();
        ls4.add("Reiner");
        ls4.add("Klara");
        ls4.add("Klaus");
        ls4.add("Sarah");

        List<Integer> vi4 = new ArrayList<Integer>();
        vi4.add(-227);
        vi4.add(-228);
        vi4.add(-225);
        vi4.add(-226);


        List<String> vk4 = new ArrayList<String>();
        vk4.add("5");
        vk4.add("6");
        vk4.add("28");
        vk4.add("35");

        items.add(new OnlineVoiceItem("German", ls4, vi4, vk4));

        List<String> ls5 = new ArrayList<String>();
        ls5.add("Chiara");
        ls5.add("Vittorio");

        List<Integer> vi5 = new ArrayList<Integer>();
        vi5.add(-229);
        vi5.add(-231);


        List<String> vk5 = new ArrayList<String>();
        vk5.add("23");
        vk5.add("36");

        items.add(new OnlineVoiceItem("Italian", ls5, vi5, vk5));
        List<String> ls6 = new ArrayList<String>();
        ls6.add("Alberto");
        ls6.add("Rosa");

        List<Integer> vi6 = new ArrayList<Integer>();
        vi6.add(-232);
        vi6.add(-233);


        List<String> vk6 = new ArrayList<String>();
        vk6.add("19");
        vk6.add("20");

        items.add(new OnlineVoiceItem("Spanish", ls6, vi6, vk6));
        List<String> ls9 = new ArrayList<String>();
        ls9.add("Emma");
        ls9.add("Erik");


        List<Integer> vi9 = new ArrayList<Integer>();
        vi9.add(-244);
        vi9.add(-245);

        List<String> vk9 = new ArrayList<String>();
        vk9.add("45");
        vk9.add("46");
        items.add(new OnlineVoiceItem("Swedish", ls9, vi9, vk9));
        List<String> ls17 = new ArrayList<String>();
        ls17.add("Celia");

        List<Integer> vi17 = new ArrayList<Integer>();
        vi17.add(-257);

        List<String> vk17 = new ArrayList<String>();
        vk17.add("44");
        // After this the list holds exactly eight groups; getAllFMVoiceList starts its next free
        // slot at 8 and relies on this count.
        items.add(new OnlineVoiceItem("Portuguese", ls17, vi17, vk17));
        return items;

    }

    /**
     * Searches every group of a freshly built getOnlineVoiceList for the code and returns the
     * speaker name at the same position. Example: -213 is the second code of group 1, so the
     * second British name is returned. An unknown code returns the fixed string "mike16".
     */
    public static String convertIndexToSpeakerName(int index) {

        List<OnlineVoiceItem> items = getOnlineVoiceList();
        for (int i = 0; i < items.size(); i++)
            for (int j = 0; j < items.get(i).voiceIndex.size(); j++)
                if (index == items.get(i).voiceIndex.get(j)) {
                    return items.get(i).voices.get(j);
                }
        return "mike16";
    }

    /**
     * Only the HD recommendation index is checked; every other index falls through the switch and
     * returns false. The result depends solely on whether the voice file exists at the moment of
     * the call.
     */
    public static boolean CereVoiceISExist(int index) {
        boolean result = false;
        switch (index) {
            case RECOMMEND_HD_VOICE_INDEX:
                // The file sits under the naturalreader/voice folder of the storage root returned
                // by Fileutils.getSDPath.
                File donefile = new File(Fileutils.getSDPath() + "/naturalreader/voice/william.voice");
                if (donefile.exists())
                    result = true;
                break;
        }
        return result;
    }

    /**
     * Picks the level to use as the default voice: the HD index only when the voice file exists
     * and g_CereVoiceFlag is set, otherwise the online index -201.
     */
    public static int setToRecommendVoice() {
        int re = RECOMMEND_ONLINE_VOICE_INDEX;
        // The file check runs first and touches storage even when the flag is false, because the
        // || tests it before the flag.
        if (!CereVoiceISExist(RECOMMEND_HD_VOICE_INDEX) || !g_CereVoiceFlag)
            re = RECOMMEND_ONLINE_VOICE_INDEX;
        else
            re = RECOMMEND_HD_VOICE_INDEX;
        return re;
    }

    /**
     * Starts from the eight base groups and attaches at most the first eight device locales by
     * their position in voicelocal, not by their language; later locales are ignored. Each
     * attached voice gets its position as its level, a non-negative value that getTTSEngineType
     * treats as the Google engine. An empty voicelocal returns the base groups unchanged except
     * for the HD entry.
     */
    public static List<OnlineVoiceItem> getsmallVoiceList(List<Locale> voicelocal) {
        List<OnlineVoiceItem> items = getOnlineVoiceList();
        for (int i = 0; i < voicelocal.size(); i++) {
            // The switch is on the loop counter, so the group a locale joins depends only on where
            // it sits in voicelocal.
            switch (i) {
                case 0:
                    items.get(0).voices.add(voicelocal.get(i).getDisplayName());
                    items.get(0).showNames.add(voicelocal.get(i).getDisplayName());
                    items.get(0).voiceIndex.add(0);
                    break;
                case 1:
                    items.get(1).voices.add(voicelocal.get(i).getDisplayName());
                    items.get(1).showNames.add(voicelocal.get(i).getDisplayName());
                    items.get(1).voiceIndex.add(1);
                    break;
                // Positions 2 and 3 cross over: position 2 goes to group 3 (German) and position 3
                // to group 2 (French).
                case 2:
                    items.get(3).voices.add(voicelocal.get(i).getDisplayName());
                    items.get(3).showNames.add(voicelocal.get(i).getDisplayName());
                    items.get(3).voiceIndex.add(2);
                    break;
                case 3:
                    items.get(2).voices.add(voicelocal.get(i).getDisplayName());
                    items.get(2).showNames.add(voicelocal.get(i).getDisplayName());
                    items.get(2).voiceIndex.add(3);
                    break;
                case 4:
                    items.get(4).voices.add(voicelocal.get(i).getDisplayName());
                    items.get(4).showNames.add(voicelocal.get(i).getDisplayName());
                    items.get(4).voiceIndex.add(4);
                    break;
                // Position 5 goes to group 7 (Portuguese), and positions 6 and 7 shift down to
                // groups 5 (Spanish) and 6 (Swedish).
                case 5:
                    items.get(7).voices.add(voicelocal.get(i).getDisplayName());
                    items.get(7).showNames.add(voicelocal.get(i).getDisplayName());
                    items.get(7).voiceIndex.add(5);
                    break;
                case 6:
                    items.get(5).voices.add(voicelocal.get(i).getDisplayName());
                    items.get(5).showNames.add(voicelocal.get(i).getDisplayName());
                    items.get(5).voiceIndex.add(6);
                    break;
                case 7:
                    items.get(6).voices.add(voicelocal.get(i).getDisplayName());
                    items.get(6).showNames.add(voicelocal.get(i).getDisplayName());
                    items.get(6).voiceIndex.add(7);
                    break;

            }
        }
        // When the HD voice file exists, a fixed label with level -100 is appended to the British
        // group; unlike setToRecommendVoice, g_CereVoiceFlag is not checked here.
        if (CereVoiceISExist(RECOMMEND_HD_VOICE_INDEX)) {
            items.get(1).voices.add("William (Offline HD Voice)");
            items.get(1).showNames.add("William (Offline HD Voice)");
            items.get(1).voiceIndex.add(RECOMMEND_HD_VOICE_INDEX);
        }
        return items;

    }

    /**
     * Starts from the eight base groups and sorts device locales by language and country into them
     * or into new groups appended after them. Unlike getsmallVoiceList, each supported locale gets
     * a fixed level from 0 to 30 chosen by its language, not its position in voicelocal. Example:
     * [de_DE, en_AU] puts de_DE into group 3 with level 2 and appends a new group at position 8,
     * named by en_AU's display name, holding level 3.
     */
    public static List<OnlineVoiceItem> getAllVoiceList(List<Locale> voicelocal) {
        List<OnlineVoiceItem> items = getOnlineVoiceList();
        List<String> ls1;
        List<Integer> vi1;
        for (int i = 0; i < voicelocal.size(); i++) {
            // Languages without a case here, and countries without a case in the nested switches,
            // are dropped without any entry.
            switch (voicelocal.get(i).getLanguage().toLowerCase()) {
                case "bn":
                    ls1 = new ArrayList<String>();
                    ls1.add(voicelocal.get(i).getDisplayName());

                    vi1 = new ArrayList<Integer>();
                    vi1.add(0);

                    // This branch passes a prebuilt one-element name list to the three-argument
                    // constructor instead of adding to the item's lists afterwards.
                    items.add(new OnlineVoiceItem(voicelocal.get(i).getDisplayName(), ls1, vi1));
                    break;
                case "da":
                    // A new group is appended for each such locale, with no check for an existing
                    // group, so two Danish locales would produce two groups.
                    items.add(new OnlineVoiceItem(voicelocal.get(i).getDisplayName(), new ArrayList<String>(), new ArrayList<Integer>()));
                    items.get(items.size() - 1).voices.add(voicelocal.get(i).getDisplayName());
                    items.get(items.size() - 1).showNames.add(voicelocal.get(i).getDisplayName());
                    items.get(items.size() - 1).voiceIndex.add(1);
                    break;
                case "de":
                    items.get(3).voices.add(voicelocal.get(i).getDisplayName());
                    items.get(3).showNames.add(voicelocal.get(i).getDisplayName());
                    items.get(3).voiceIndex.add(2);
                    break;
                case "en":
                    // English is split by country: GB joins group 1, US joins group 0, and AU and
                    // IN each append a group of their own.
                    switch (voicelocal.get(i).getCountry().toLowerCase()) {
                        case "au":
                            items.add(new OnlineVoiceItem(voicelocal.get(i).getDisplayName(), new ArrayList<String>(), new ArrayList<Integer>()));
                            items.get(items.size() - 1).voices.add(voicelocal.get(i).getDisplayName());
                            items.get(items.size() - 1).showNames.add(voicelocal.get(i).getDisplayName());
                            items.get(items.size() - 1).voiceIndex.add(3);
                            break;

                        case "gb":
                            items.get(1).voices.add(voicelocal.get(i).getDisplayName());
                            items.get(1).showNames.add(voicelocal.get(i).getDisplayName());
                            items.get(1).voiceIndex.add(4);
                            break;

                        case "in":
                            items.add(new OnlineVoiceItem(voicelocal.get(i).getDisplayName(), new ArrayList<String>(), new ArrayList<Integer>()));
                            items.get(items.size() - 1).voices.add(voicelocal.get(i).getDisplayName());
                            items.get(items.size() - 1).showNames.add(voicelocal.get(i).getDisplayName());
                            items.get(items.size() - 1).voiceIndex.add(5);
                            break;

                        case "us":
                            // The full locale text is matched, so only en_US and its POSIX variant
                            // are kept; any other en_US variant is skipped.
                            switch (voicelocal.get(i).toString().toLowerCase()) {
                                case "en_us":
                                    items.get(0).voices.add(voicelocal.get(i).getDisplayName());
                                    items.get(0).showNames.add(voicelocal.get(i).getDisplayName());
                                    items.get(0).voiceIndex.add(6);
                                    break;

                                case "en_us_posix":
                                    items.get(0).voices.add(voicelocal.get(i).getDisplayName());
                                    items.get(0).showNames.add(voicelocal.get(i).getDisplayName());
                                    items.get(0).voiceIndex.add(7);
                                    break;

                            }
                            break;
                    }
                    break;
                // Spanish from Spain and from the US both join group 5; Mexican Spanish gets its
                // own appended group.
                case "es":
                    switch (voicelocal.get(i).getCountry().toLowerCase()) {
                        case "es":
                            items.get(5).voices.add(voicelocal.get(i).getDisplayName());
                            items.get(5).showNames.add(voicelocal.get(i).getDisplayName());
                            items.get(5).voiceIndex.add(8);
                            break;
                        case "mx":
                            ls1 = new ArrayList<String>();
                            ls1.add(voicelocal.get(i).getDisplayName());
                            vi1 = new ArrayList<Integer>();
                            vi1.add(9);
                            items.add(new OnlineVoiceItem(voicelocal.get(i).getDisplayName(), ls1, vi1));

                            break;

                        case "us":
                            items.get(5).voices.add(voicelocal.get(i).getDisplayName());
                            items.get(5).showNames.add(voicelocal.get(i).getDisplayName());
                            items.get(5).voiceIndex.add(10);
                            break;
                    }
                    break;
                case "fi":
                    items.add(new OnlineVoiceItem(voicelocal.get(i).getDisplayName(), new ArrayList<String>(), new ArrayList<Integer>()));
                    items.get(items.size() - 1).voices.add(voicelocal.get(i).getDisplayName());
                    items.get(items.size() - 1).showNames.add(voicelocal.get(i).getDisplayName());
                    items.get(items.size() - 1).voiceIndex.add(11);
                    break;
                case "fr":
                    switch (voicelocal.get(i).getCountry().toLowerCase()) {
                        case "be":
                            ls1 = new ArrayList<String>();
                            ls1.add(voicelocal.get(i).getDisplayName());
                            vi1 = new ArrayList<Integer>();
                            vi1.add(12);
                            items.add(new OnlineVoiceItem(voicelocal.get(i).getDisplayName(), ls1, vi1));

                            break;

                        case "fr":
                            items.get(2).voices.add(voicelocal.get(i).getDisplayName());
                            items.get(2).showNames.add(voicelocal.get(i).getDisplayName());
                            items.get(2).voiceIndex.add(12);
                            break;
                    }
                    break;
                case "hi":
                    ls1 = new ArrayList<String>();
                    ls1.add(voicelocal.get(i).getDisplayName());
                    vi1 = new ArrayList<Integer>();
                    vi1.add(13);
                    items.add(new OnlineVoiceItem(voicelocal.get(i).getDisplayName(), ls1, vi1));
                    break;
                case "hu":
                    ls1 = new ArrayList<String>();
                    ls1.add(voicelocal.get(i).getDisplayName());
                    vi1 = new ArrayList<Integer>();
                    vi1.add(14);
                    items.add(new OnlineVoiceItem(voicelocal.get(i).getDisplayName(), ls1, vi1));
                    break;
                // Older Java locale code converts the Indonesian code "id" to "in", which is why
                // "in" is matched here as a language.
                case "in":
                    ls1 = new ArrayList<String>();
                    ls1.add(voicelocal.get(i).getDisplayName());
                    vi1 = new ArrayList<Integer>();
                    vi1.add(15);
                    items.add(new OnlineVoiceItem(voicelocal.get(i).getDisplayName(), ls1, vi1));
                    break;

                case "it":
                    items.get(4).voices.add(voicelocal.get(i).getDisplayName());
                    items.get(4).showNames.add(voicelocal.get(i).getDisplayName());
                    items.get(4).voiceIndex.add(16);
                    break;
                case "ja":
                    items.add(new OnlineVoiceItem(voicelocal.get(i).getDisplayName(), new ArrayList<String>(), new ArrayList<Integer>()));
                    items.get(items.size() - 1).voices.add(voicelocal.get(i).getDisplayName());
                    items.get(items.size() - 1).showNames.add(voicelocal.get(i).getDisplayName());
                    items.get(items.size() - 1).voiceIndex.add(17);
                    break;
                case "ko":
                    items.add(new OnlineVoiceItem(voicelocal.get(i).getDisplayName(), new ArrayList<String>(), new ArrayList<Integer>()));
                    items.get(items.size() - 1).voices.add(voicelocal.get(i).getDisplayName());
                    items.get(items.size() - 1).showNames.add(voicelocal.get(i).getDisplayName());
                    items.get(items.size() - 1).voiceIndex.add(18);
                    break;
                case "nb":
                    items.add(new OnlineVoiceItem(voicelocal.get(i).getDisplayName(), new ArrayList<String>(), new ArrayList<Integer>()));
                    items.get(items.size() - 1).voices.add(voicelocal.get(i).getDisplayName());
                    items.get(items.size() - 1).showNames.add(voicelocal.get(i).getDisplayName());
                    items.get(items.size() - 1).voiceIndex.add(19);
                    break;

                case "nl":
                    items.add(new OnlineVoiceItem(voicelocal.get(i).getDisplayName(), new ArrayList<String>(), new ArrayList<Integer>()));
                    items.get(items.size() - 1).voices.add(voicelocal.get(i).getDisplayName());
                    items.get(items.size() - 1).showNames.add(voicelocal.get(i).getDisplayName());
                    items.get(items.size() - 1).voiceIndex.add(20);
                    break;

                case "pl":
                    items.add(new OnlineVoiceItem(voicelocal.get(i).getDisplayName(), new ArrayList<String>(), new ArrayList<Integer>()));
                    items.get(items.size() - 1).voices.add(voicelocal.get(i).getDisplayName());
                    items.get(items.size() - 1).showNames.add(voicelocal.get(i).getDisplayName());
                    items.get(items.size() - 1).voiceIndex.add(21);
                    break;
                case "pt":
                    switch (voicelocal.get(i).getCountry().toLowerCase()) {
                        case "br":
                            ls1 = new ArrayList<String>();
                            ls1.add(voicelocal.get(i).getDisplayName());
                            vi1 = new ArrayList<Integer>();
                            vi1.add(22);
                            items.add(new OnlineVoiceItem(voicelocal.get(i).getDisplayName(), ls1, vi1));

                            break;

                        case "pt":
                            items.get(7).voices.add(voicelocal.get(i).getDisplayName());
                            items.get(7).showNames.add(voicelocal.get(i).getDisplayName());
                            items.get(7).voiceIndex.add(23);
                            break;
                    }
                    break;
                case "ru":
                    items.add(new OnlineVoiceItem(voicelocal.get(i).getDisplayName(), new ArrayList<String>(), new ArrayList<Integer>()));
                    items.get(items.size() - 1).voices.add(voicelocal.get(i).getDisplayName());
                    items.get(items.size() - 1).showNames.add(voicelocal.get(i).getDisplayName());
                    items.get(items.size() - 1).voiceIndex.add(24);
                    break;
                case "sv":
                    items.get(6).voices.add(voicelocal.get(i).getDisplayName());
                    items.get(6).showNames.add(voicelocal.get(i).getDisplayName());
                    items.get(6).voiceIndex.add(25);
                    break;
                case "th":
                    ls1 = new ArrayList<String>();
                    ls1.add(voicelocal.get(i).getDisplayName());
                    vi1 = new ArrayList<Integer>();
                    vi1.add(26);
                    items.add(new OnlineVoiceItem(voicelocal.get(i).getDisplayName(), ls1, vi1));
                    break;
                case "tr":
                    items.add(new OnlineVoiceItem(voicelocal.get(i).getDisplayName(), new ArrayList<String>(), new ArrayList<Integer>()));
                    items.get(items.size() - 1).voices.add(voicelocal.get(i).getDisplayName());
                    items.get(items.size() - 1).showNames.add(voicelocal.get(i).getDisplayName());
                    items.get(items.size() - 1).voiceIndex.add(27);
                    break;
                case "vi":
                    ls1 = new ArrayList<String>();
                    ls1.add(voicelocal.get(i).getDisplayName());
                    vi1 = new ArrayList<Integer>();
                    vi1.add(28);
                    items.add(new OnlineVoiceItem(voicelocal.get(i).getDisplayName(), ls1, vi1));
                    break;

                case "zh":
                    switch (voicelocal.get(i).getCountry().toLowerCase()) {
                        case "cn":
                            items.add(new OnlineVoiceItem(voicelocal.get(i).getDisplayName(), new ArrayList<String>(), new ArrayList<Integer>()));
                            items.get(items.size() - 1).voices.add(voicelocal.get(i).getDisplayName());
                            items.get(items.size() - 1).showNames.add(voicelocal.get(i).getDisplayName());
                            items.get(items.size() - 1).voiceIndex.add(29);
                            break;
                        case "tw":
                            items.add(new OnlineVoiceItem(voicelocal.get(i).getDisplayName(), new ArrayList<String>(), new ArrayList<Integer>()));
                            items.get(items.size() - 1).voices.add(voicelocal.get(i).getDisplayName());
                            items.get(items.size() - 1).showNames.add(voicelocal.get(i).getDisplayName());
                            items.get(items.size() - 1).voiceIndex.add(30);
                            break;
                    }
                    break;
            }
        }

        // Groups appended above follow the order their locales had in voicelocal.
        return items;

    }

    /**
     * Builds the voice picker list from Voice objects, which need API 21. Each voice's level is
     * its position i in voicefmlocal; voices gets its getName value and showNames a label from
     * getgoogleVoiceName. Unlike getAllVoiceList, languages outside the base groups are merged by
     * display language, so several voices of one language share a single appended group. Example:
     * [en_US a, de_DE b, ja_JP c, ja_JP d] puts a in group 0 with level 0, b in group 3 with level
     * 1, then c creates group 8 with level 2 and d joins it with level 3.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static List<OnlineVoiceItem> getAllFMVoiceList(List<Voice> voicefmlocal) {
        List<OnlineVoiceItem> items = getOnlineVoiceList();
        List<String> ls1;
        List<Integer> vi1;
        // next free slot for a newly added language group
        int addindex = 8;
        // Holds the result of findlanginList for the current voice; every branch assigns it before
        // reading, so its value never carries over between voices.
        int Lindex = -1;
        for (int i = 0; i < voicefmlocal.size(); i++) {
            // Languages with no case of their own reach the default branch at the end, which
            // groups them by display language the same way the listed ones are.
            switch (voicefmlocal.get(i).getLocale().getLanguage().toLowerCase()) {
                case "bn":
                    // The display language is lower-cased because findlanginList compares against
                    // lower-cased group labels.
                    Lindex = findlanginList(items, voicefmlocal.get(i).getLocale().getDisplayLanguage().toLowerCase());
                    if (Lindex == -1) {
                        ls1 = new ArrayList<String>();
                        vi1 = new ArrayList<Integer>();
                        items.add(new OnlineVoiceItem(voicefmlocal.get(i).getLocale().getDisplayLanguage(), ls1, vi1));
                        // addindex equals the position of the group just appended, since it
                        // started at the base group count and grows by one after each append; if
                        // getOnlineVoiceList returned a different number of groups, these writes
                        // would hit the wrong group.
                        items.get(addindex).voices.add(voicefmlocal.get(i).getName());
                        items.get(addindex).showNames.add(getgoogleVoiceName(voicefmlocal.get(i)));
                        items.get(addindex).voiceIndex.add(i);
                        // Advanced only when a group is actually appended; voices that join an
                        // existing group leave it unchanged.
                        addindex = addindex + 1;
                    } else {
                        items.get(Lindex).voices.add(voicefmlocal.get(i).getName());
                        items.get(Lindex).showNames.add(getgoogleVoiceName(voicefmlocal.get(i)));
                        items.get(Lindex).voiceIndex.add(i);
                    }

                    break;
                case "da":
                    Lindex = findlanginList(items, voicefmlocal.get(i).getLocale().getDisplayLanguage().toLowerCase());
                    if (Lindex == -1) {
                        ls1 = new ArrayList<String>();
                        vi1 = new ArrayList<Integer>();
                        items.add(new OnlineVoiceItem(voicefmlocal.get(i).getLocale().getDisplayLanguage(), ls1, vi1));
                        items.get(addindex).voices.add(voicefmlocal.get(i).getName());
                        items.get(addindex).showNames.add(getgoogleVoiceName(voicefmlocal.get(i)));
                        items.get(addindex).voiceIndex.add(i);
                        addindex = addindex + 1;
                    } else {
                        items.get(Lindex).voices.add(voicefmlocal.get(i).getName());
                        items.get(Lindex).showNames.add(getgoogleVoiceName(voicefmlocal.get(i)));
                        items.get(Lindex).voiceIndex.add(i);
                    }
                    break;
                // Every German voice joins group 3 whatever its country.
                case "de":
                    items.get(3).voices.add(voicefmlocal.get(i).getName());
                    items.get(3).showNames.add(getgoogleVoiceName(voicefmlocal.get(i)));
                    items.get(3).voiceIndex.add(i);
                    break;
                case "en":
                    // English voices from countries other than AU, GB, IN and US match no case and
                    // are dropped.
                    switch (voicefmlocal.get(i).getLocale().getCountry().toLowerCase()) {
                        case "au":
                            // Australian and Indian English use fixed labels instead of the
                            // display language, so all voices of each country share one group
                            // while staying apart from the US and British groups.
                            Lindex = findlanginList(items, "australia english");
                            if (Lindex == -1) {
                                ls1 = new ArrayList<String>();
                                vi1 = new ArrayList<Integer>();
                                items.add(new OnlineVoiceItem("Australia English", ls1, vi1));
                                items.get(addindex).voices.add(voicefmlocal.get(i).getName());
                                items.get(addindex).showNames.add(getgoogleVoiceName(voicefmlocal.get(i)));
                                items.get(addindex).voiceIndex.add(i);
                                addindex = addindex + 1;

                            } else {
                                items.get(Lindex).voices.add(voicefmlocal.get(i).getName());
                                items.get(Lindex).showNames.add(getgoogleVoiceName(voicefmlocal.get(i)));
                                items.get(Lindex).voiceIndex.add(i);
                            }
                            break;
                        case "gb":
                            items.get(1).voices.add(voicefmlocal.get(i).getName());
                            items.get(1).showNames.add(getgoogleVoiceName(voicefmlocal.get(i)));
                            items.get(1).voiceIndex.add(i);
                            break;

                        case "in":
                            Lindex = findlanginList(items, "india english");
                            if (Lindex == -1) {
                                ls1 = new ArrayList<String>();
                                vi1 = new ArrayList<Integer>();
                                items.add(new OnlineVoiceItem("India English", ls1, vi1));
                                items.get(addindex).voices.add(voicefmlocal.get(i).getName());
                                items.get(addindex).showNames.add(getgoogleVoiceName(voicefmlocal.get(i)));
                                items.get(addindex).voiceIndex.add(i);
                                addindex = addindex + 1;

                            } else {
                                items.get(Lindex).voices.add(voicefmlocal.get(i).getName());
                                items.get(Lindex).showNames.add(getgoogleVoiceName(voicefmlocal.get(i)));
                                items.get(Lindex).voiceIndex.add(i);
                            }
                            break;

                        case "us":
                            items.get(0).voices.add(voicefmlocal.get(i).getName());
                            items.get(0).showNames.add(getgoogleVoiceName(voicefmlocal.get(i)));
                            items.get(0).voiceIndex.add(i);
                            break;
                    }
                    break;
                case "es":
                    switch (voicefmlocal.get(i).getLocale().getCountry().toLowerCase()) {
                        case "es":
                            items.get(5).voices.add(voicefmlocal.get(i).getName());
                            items.get(5).showNames.add(getgoogleVoiceName(voicefmlocal.get(i)));
                            items.get(5).voiceIndex.add(i);
                            break;
                        // The lookup uses the display language only, so on a device whose default
                        // locale is English "spanish" matches base group 5 and Mexican voices join
                        // it rather than a group of their own.
                        case "mx":
                            Lindex = findlanginList(items, voicefmlocal.get(i).getLocale().getDisplayLanguage().toLowerCase());
                            if (Lindex == -1) {
                                ls1 = new ArrayList<String>();
                                vi1 = new ArrayList<Integer>();
                                items.add(new OnlineVoiceItem(voicefmlocal.get(i).getLocale().getDisplayLanguage(), ls1, vi1));
                                items.get(addindex).voices.add(voicefmlocal.get(i).getName());
                                items.get(addindex).showNames.add(getgoogleVoiceName(voicefmlocal.get(i)));
                                items.get(addindex).voiceIndex.add(i);
                                addindex = addindex + 1;

                            } else {
                                items.get(Lindex).voices.add(voicefmlocal.get(i).getName());
                                items.get(Lindex).showNames.add(getgoogleVoiceName(voicefmlocal.get(i)));
                                items.get(Lindex).voiceIndex.add(i);
                            }

                            break;

                        case "us":
                            items.get(5).voices.add(voicefmlocal.get(i).getName());
                            items.get(5).showNames.add(getgoogleVoiceName(voicefmlocal.get(i)));
                            items.get(5).voiceIndex.add(i);
                            break;
                    }
                    break;
                case "fi":
                    Lindex = findlanginList(items, voicefmlocal.get(i).getLocale().getDisplayLanguage().toLowerCase());
                    if (Lindex == -1) {
                        ls1 = new ArrayList<String>();
                        vi1 = new ArrayList<Integer>();
                        items.add(new OnlineVoiceItem(voicefmlocal.get(i).getLocale().getDisplayLanguage(), ls1, vi1));
                        items.get(addindex).voices.add(voicefmlocal.get(i).getName());
                        items.get(addindex).showNames.add(getgoogleVoiceName(voicefmlocal.get(i)));
                        items.get(addindex).voiceIndex.add(i);
                        addindex = addindex + 1;

                    } else {
                        items.get(Lindex).voices.add(voicefmlocal.get(i).getName());
                        items.get(Lindex).showNames.add(getgoogleVoiceName(voicefmlocal.get(i)));
                        items.get(Lindex).voiceIndex.add(i);
                    }
                    break;
                case "fr":
                    switch (voicefmlocal.get(i).getLocale().getCountry().toLowerCase()) {
                        // Belgian French is looked up by display language; on an English-locale
                        // device "french" finds base group 2, so it joins the France voices there.
                        case "be":
                            Lindex = findlanginList(items, voicefmlocal.get(i).getLocale().getDisplayLanguage().toLowerCase());
                            if (Lindex == -1) {
                                ls1 = new ArrayList<String>();
                                vi1 = new ArrayList<Integer>();
                                items.add(new OnlineVoiceItem(voicefmlocal.get(i).getLocale().getDisplayLanguage(), ls1, vi1));
                                items.get(addindex).voices.add(voicefmlocal.get(i).getName());
                                items.get(addindex).showNames.add(getgoogleVoiceName(voicefmlocal.get(i)));
                                items.get(addindex).voiceIndex.add(i);
                                addindex = addindex + 1;

                            } else {
                                items.get(Lindex).voices.add(voicefmlocal.get(i).getName());
                                items.get(Lindex).showNames.add(getgoogleVoiceName(voicefmlocal.get(i)));
                                items.get(Lindex).voiceIndex.add(i);
                            }

                            break;

                        case "fr":
                            items.get(2).voices.add(voicefmlocal.get(i).getName());
                            items.get(2).showNames.add(getgoogleVoiceName(voicefmlocal.get(i)));
                            items.get(2).voiceIndex.add(i);
                            break;
                    }
                    break;
                case "hi":
                    Lindex = findlanginList(items, voicefmlocal.get(i).getLocale().getDisplayLanguage().toLowerCase());
                    if (Lindex == -1) {
                        ls1 = new ArrayList<String>();
                        vi1 = new ArrayList<Integer>();
                        items.add(new OnlineVoiceItem(voicefmlocal.get(i).getLocale().getDisplayLanguage(), ls1, vi1));
                        items.get(addindex).voices.add(voicefmlocal.get(i).getName());
                        items.get(addindex).showNames.add(getgoogleVoiceName(voicefmlocal.get(i)));
                        items.get(addindex).voiceIndex.add(i);
                        addindex = addindex + 1;

                    } else {
                        items.get(Lindex).voices.add(voicefmlocal.get(i).getName());
                        items.get(Lindex).showNames.add(getgoogleVoiceName(voicefmlocal.get(i)));
                        items.get(Lindex).voiceIndex.add(i);
                    }
                    break;
                case "hu":
                    Lindex = findlanginList(items, voicefmlocal.get(i).getLocale().getDisplayLanguage().toLowerCase());
                    if (Lindex == -1) {
                        ls1 = new ArrayList<String>();
                        vi1 = new ArrayList<Integer>();
                        items.add(new OnlineVoiceItem(voicefmlocal.get(i).getLocale().getDisplayLanguage(), ls1, vi1));
                        items.get(addindex).voices.add(voicefmlocal.get(i).getName());
                        items.get(addindex).showNames.add(getgoogleVoiceName(voicefmlocal.get(i)));
                        items.get(addindex).voiceIndex.add(i);
                        addindex = addindex + 1;

                    } else {
                        items.get(Lindex).voices.add(voicefmlocal.get(i).getName());
                        items.get(Lindex).showNames.add(getgoogleVoiceName(voicefmlocal.get(i)));
                        items.get(Lindex).voiceIndex.add(i);
                    }
                    break;
                case "in":
                    Lindex = findlanginList(items, voicefmlocal.get(i).getLocale().getDisplayLanguage().toLowerCase());
                    if (Lindex == -1) {
                        ls1 = new ArrayList<String>();
                        vi1 = new ArrayList<Integer>();
                        items.add(new OnlineVoiceItem(voicefmlocal.get(i).getLocale().getDisplayLanguage(), ls1, vi1));
                        items.get(addindex).voices.add(voicefmlocal.get(i).getName());
                        items.get(addindex).showNames.add(getgoogleVoiceName(voicefmlocal.get(i)));
                        items.get(addindex).voiceIndex.add(i);
                        addindex = addindex + 1;

                    } else {
                        items.get(Lindex).voices.add(voicefmlocal.get(i).getName());
                        items.get(Lindex).showNames.add(getgoogleVoiceName(voicefmlocal.get(i)));
                        items.get(Lindex).voiceIndex.add(i);
                    }
                    break;

                case "it":
                    items.get(4).voices.add(voicefmlocal.get(i).getName());
                    items.get(4).showNames.add(getgoogleVoiceName(voicefmlocal.get(i)));
                    items.get(4).voiceIndex.add(i);
                    break;
                case "ja":
                    Lindex = findlanginList(items, voicefmlocal.get(i).getLocale().getDisplayLanguage().toLowerCase());
                    if (Lindex == -1) {
                        ls1 = new ArrayList<String>();
                        vi1 = new ArrayList<Integer>();
                        items.add(new OnlineVoiceItem(voicefmlocal.get(i).getLocale().getDisplayLanguage(), ls1, vi1));
                        items.get(addindex).voices.add(voicefmlocal.get(i).getName());
                        items.get(addindex).showNames.add(getgoogleVoiceName(voicefmlocal.get(i)));
                        items.get(addindex).voiceIndex.add(i);
                        addindex = addindex + 1;

                    } else {
                        items.get(Lindex).voices.add(voicefmlocal.get(i).getName());
                        items.get(Lindex).showNames.add(getgoogleVoiceName(voicefmlocal.get(i)));
                        items.get(Lindex).voiceIndex.add(i);
                    }
                    break;
                case "ko":
                    Lindex = findlanginList(items, voicefmlocal.get(i).getLocale().getDisplayLanguage().toLowerCase());
                    if (Lindex == -1) {
                        ls1 = new ArrayList<String>();
                        vi1 = new ArrayList<Integer>();
                        items.add(new OnlineVoiceItem(voicefmlocal.get(i).getLocale().getDisplayLanguage(), ls1, vi1));
                        items.get(addindex).voices.add(voicefmlocal.get(i).getName());
                        items.get(addindex).showNames.add(getgoogleVoiceName(voicefmlocal.get(i)));
                        items.get(addindex).voiceIndex.add(i);
                        addindex = addindex + 1;

                    } else {
                        items.get(Lindex).voices.add(voicefmlocal.get(i).getName());
                        items.get(Lindex).showNames.add(getgoogleVoiceName(voicefmlocal.get(i)));
                        items.get(Lindex).voiceIndex.add(i);
                    }
                    break;
                case "nb":
                    Lindex = findlanginList(items, voicefmlocal.get(i).getLocale().getDisplayLanguage().toLowerCase());
                    if (Lindex == -1) {
                        ls1 = new ArrayList<String>();
                        vi1 = new ArrayList<Integer>();
                        items.add(new OnlineVoiceItem(voicefmlocal.get(i).getLocale().getDisplayLanguage(), ls1, vi1));
                        items.get(addindex).voices.add(voicefmlocal.get(i).getName());
                        items.get(addindex).showNames.add(getgoogleVoiceName(voicefmlocal.get(i)));
                        items.get(addindex).voiceIndex.add(i);
                        addindex = addindex + 1;

                    } else {
                        items.get(Lindex).voices.add(voicefmlocal.get(i).getName());
                        items.get(Lindex).showNames.add(getgoogleVoiceName(voicefmlocal.get(i)));
                        items.get(Lindex).voiceIndex.add(i);
                    }
                    break;
                case "pt":
                    switch (voicefmlocal.get(i).getLocale().getCountry().toLowerCase()) {
                        // Brazilian Portuguese is looked up by display language; "portuguese"
                        // matches base group 7 on an English-locale device, which is where
                        // Portugal voices also go.
                        case "br":
                            Lindex = findlanginList(items, voicefmlocal.get(i).getLocale().getDisplayLanguage().toLowerCase());
                            if (Lindex == -1) {
                                ls1 = new ArrayList<String>();
                                vi1 = new ArrayList<Integer>();
                                items.add(new OnlineVoiceItem(voicefmlocal.get(i).getLocale().getDisplayLanguage(), ls1, vi1));
                                items.get(addindex).voices.add(voicefmlocal.get(i).getName());
                                items.get(addindex).showNames.add(getgoogleVoiceName(voicefmlocal.get(i)));
                                items.get(addindex).voiceIndex.add(i);
                                addindex = addindex + 1;

                            } else {
                                items.get(Lindex).voices.add(voicefmlocal.get(i).getName());
                                items.get(Lindex).showNames.add(getgoogleVoiceName(voicefmlocal.get(i)));
                                items.get(Lindex).voiceIndex.add(i);
                            }

                            break;

                        case "pt":
                            items.get(7).voices.add(voicefmlocal.get(i).getName());
                            items.get(7).showNames.add(getgoogleVoiceName(voicefmlocal.get(i)));
                            items.get(7).voiceIndex.add(i);
                            break;
                    }
                    break;
                case "ru":
                    Lindex = findlanginList(items, voicefmlocal.get(i).getLocale().getDisplayLanguage().toLowerCase());
                    if (Lindex == -1) {
                        ls1 = new ArrayList<String>();
                        vi1 = new ArrayList<Integer>();
                        items.add(new OnlineVoiceItem(voicefmlocal.get(i).getLocale().getDisplayLanguage(), ls1, vi1));
                        items.get(addindex).voices.add(voicefmlocal.get(i).getName());
                        items.get(addindex).showNames.add(getgoogleVoiceName(voicefmlocal.get(i)));
                        items.get(addindex).voiceIndex.add(i);
                        addindex = addindex + 1;

                    } else {
                        items.get(Lindex).voices.add(voicefmlocal.get(i).getName());
                        items.get(Lindex).showNames.add(getgoogleVoiceName(voicefmlocal.get(i)));
                        items.get(Lindex).voiceIndex.add(i);
                    }
                    break;
                case "sv":
                    items.get(6).voices.add(voicefmlocal.get(i).getName());
                    items.get(6).showNames.add(getgoogleVoiceName(voicefmlocal.get(i)));
                    items.get(6).voiceIndex.add(i);
                    break;
                case "th":
                    Lindex = findlanginList(items, voicefmlocal.get(i).getLocale().getDisplayLanguage().toLowerCase());
                    if (Lindex == -1) {
                        ls1 = new ArrayList<String>();
                        vi1 = new ArrayList<Integer>();
                        items.add(new OnlineVoiceItem(voicefmlocal.get(i).getLocale().getDisplayLanguage(), ls1, vi1));
                        items.get(addindex).voices.add(voicefmlocal.get(i).getName());
                        items.get(addindex).showNames.add(getgoogleVoiceName(voicefmlocal.get(i)));
                        items.get(addindex).voiceIndex.add(i);
                        addindex = addindex + 1;

                    } else {
                        items.get(Lindex).voices.add(voicefmlocal.get(i).getName());
                        items.get(Lindex).showNames.add(getgoogleVoiceName(voicefmlocal.get(i)));
                        items.get(Lindex).voiceIndex.add(i);
                    }
                    break;
                case "vi":
                    Lindex = findlanginList(items, voicefmlocal.get(i).getLocale().getDisplayLanguage().toLowerCase());
                    if (Lindex == -1) {
                        ls1 = new ArrayList<String>();
                        vi1 = new ArrayList<Integer>();
                        items.add(new OnlineVoiceItem(voicefmlocal.get(i).getLocale().getDisplayLanguage(), ls1, vi1));
                        items.get(addindex).voices.add(voicefmlocal.get(i).getName());
                        items.get(addindex).showNames.add(getgoogleVoiceName(voicefmlocal.get(i)));
                        items.get(addindex).voiceIndex.add(i);
                        addindex = addindex + 1;

                    } else {
                        items.get(Lindex).voices.add(voicefmlocal.get(i).getName());
                        items.get(Lindex).showNames.add(getgoogleVoiceName(voicefmlocal.get(i)));
                        items.get(Lindex).voiceIndex.add(i);
                    }
                    break;
                // Catches every language not named above, so no Voice is dropped at this level,
                // unlike the country-level switches for en, es, fr and pt.
                default:
                    Lindex = findlanginList(items, voicefmlocal.get(i).getLocale().getDisplayLanguage().toLowerCase());
                    if (Lindex == -1) {
                        ls1 = new ArrayList<String>();
                        vi1 = new ArrayList<Integer>();
                        items.add(new OnlineVoiceItem(voicefmlocal.get(i).getLocale().getDisplayLanguage(), ls1, vi1));
                        items.get(addindex).voices.add(voicefmlocal.get(i).getName());
                        items.get(addindex).showNames.add(getgoogleVoiceName(voicefmlocal.get(i)));
                        items.get(addindex).voiceIndex.add(i);
                        addindex = addindex + 1;

                    } else {
                        items.get(Lindex).voices.add(voicefmlocal.get(i).getName());
                        items.get(Lindex).showNames.add(getgoogleVoiceName(voicefmlocal.get(i)));
                        items.get(Lindex).voiceIndex.add(i);
                    }
                    break;
            }
        }
        // As in getsmallVoiceList, the HD entry is added to the British group when its file
        // exists, with level -100, without checking g_CereVoiceFlag.
        if (CereVoiceISExist(RECOMMEND_HD_VOICE_INDEX)) {
            items.get(1).voices.add("William (Offline HD Voice)");
            items.get(1).showNames.add("William (Offline HD Voice)");
            items.get(1).voiceIndex.add(RECOMMEND_HD_VOICE_INDEX);
        }
        return items;

    }

    /**
     * Returns the position of the first group whose lower-cased Language equals langT, or -1 when
     * none does. langT is compared as given, so callers must pass it already lower-cased or it
     * will never match a label with capitals.
     */
    private static int findlanginList(List<OnlineVoiceItem> items, String langT) {
        int re = -1;
        for (int i = 0; i < items.size(); i++) {
            // A group with a null Language would throw here; every group built in this class is
            // given a label.
            if (items.get(i).Language.toLowerCase().equals(langT)) {
                re = i;
                return re;
            }
        }
        return re;
    }

    /**
     * Builds the picker label as "Google, " then the locale's display country, then the voice
     * name; example: a Voice with locale en_GB named v1 gives "Google, United Kingdom, v1" on an
     * English-locale device. A locale with no country leaves an empty middle part.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static String getgoogleVoiceName(Voice v) {
        return "Google, " + v.getLocale().getDisplayCountry() + ", " + v.getName();
    }

    /**
     * Maps a speaker name to its key string without regard to case, so "Graham" and "GRAHAM" both
     * give "25". Names not listed return "1", the same key as the first US English speaker. A null
     * name throws on the lower-casing.
     */
    public static String convertSpeakertoKey(String selectspeaker) {
        String key = "1";

        // Lower-casing the input lets the cases be written once in lower case; a new speaker added
        // to getOnlineVoiceList needs its lower-cased name here too.
        switch (selectspeaker.toLowerCase()) {
            case "mike":
                key = "1";
                break;
            case "crystal":
                key = "11";
                break;
            case "ryan":
                key = "33";
                break;
            case "sharon":
                key = "42";
                break;
            case "charles":
                key = "2";
                break;
            case "audrey":
                key = "3";
                break;
            case "graham":
                key = "25";
                break;
            case "rachel":
                key = "32";
                break;
            case "alain":
                key = "7";
                break;
            case "juliette":
                key = "8";
                break;
            case "bruno":
                key = "22";
                break;
            case "alice":
                key = "21";
                break;
            case "reiner":
                key = "5";
                break;
            case "klara":
                key = "6";
                break;
            case "klaus":
                key = "28";
                break;
            case "sarah":
                key = "35";
                break;
            case "alberto":
                key = "19";
                break;
            case "rosa":
                key = "20";
                break;
            case "vittorio":
                key = "36";
                break;
            case "chiara":
                key = "23";
                break;
            case "celia":
                key = "44";
                break;
            case "erik":
                key = "46";
                break;
            case "emma":
                key = "45";
                break;


        }
        return key;
    }

    /**
     * Returns the Language of the first group whose level list contains voicelevel. When none
     * does, the first group's Language is returned, so the list must not be empty or get(0) throws
     * before the search starts.
     */
    public static String getLocalByVoiceIndex(List<OnlineVoiceItem> onlineVoiceItems, Integer voicelevel) {
        // Preset to the first group so an unknown level still yields a usable label.
        String l_str = onlineVoiceItems.get(0).Language;
        for (int i = 0; i < onlineVoiceItems.size(); i++) {
            for (int j = 0; j < onlineVoiceItems.get(i).voiceIndex.size(); j++) {
                // Both sides are Integer objects, so equals compares values; == would compare
                // references and miss levels such as -201 that lie outside the cached range.
                if (onlineVoiceItems.get(i).voiceIndex.get(j).equals(voicelevel)) {
                    l_str = onlineVoiceItems.get(i).Language;
                    return l_str;
                }
            }
        }
        return l_str;
    }

    /**
     * Returns the position of the first group whose level list contains voicelevel. Example: with
     * the getAllFMVoiceList result, -213 returns 1. An unknown level also returns 0, the same as a
     * match in the first group.
     */
    public static Integer getLangIndexByVoiceIndex(List<OnlineVoiceItem> onlineVoiceItems, Integer voicelevel) {
        Integer l_index = 0;
        for (int i = 0; i < onlineVoiceItems.size(); i++) {
            for (int j = 0; j < onlineVoiceItems.get(i).voiceIndex.size(); j++) {
                if (onlineVoiceItems.get(i).voiceIndex.get(j).equals(voicelevel)) {
                    l_index = i;
                    return l_index;
                }
            }
        }
        return l_index;
    }

    /**
     * Here voicelevel is used as a group position, not a level: it picks that group and returns
     * its first non-negative level, which is its first device voice. Example: a British group with
     * levels [-212, -213, -214, -215, 4] returns 4. A group with no device voices returns 0, and a
     * position past the end throws IndexOutOfBoundsException.
     */
    public static Integer getdefaultIndexByVoiceIndex(List<OnlineVoiceItem> onlineVoiceItems, Integer voicelevel) {
        Integer l_index = 0;
        for (int i = 0; i < onlineVoiceItems.get(voicelevel).voiceIndex.size(); i++) {
            // Negative entries are online or HD levels and are skipped, so the search stops at the
            // first device voice in list order.
            if (onlineVoiceItems.get(voicelevel).voiceIndex.get(i) >= 0) {
                l_index = onlineVoiceItems.get(voicelevel).voiceIndex.get(i);
                return l_index;
            }
        }

        return l_index;
    }
}
