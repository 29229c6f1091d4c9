/*
 * Static helpers with no shared state. They read the device identifier and build details, format
 * dates and byte sizes, rewrite text using the pronunciation list held in Global, and download a
 * URL to a file.
 */
package com.talnerio.naturalreader.Utils;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;

import com.talnerio.naturalreader.Bean.Global;
import com.talnerio.naturalreader.Bean.PEstc;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Device, time, size and text helpers.
 */
public class NaturalReaderUtil {

    public static File getExternalStorageDirectory() {
        return Environment.getExternalStorageDirectory();
    }

    /**
     * Current time as yyyyMMddHHmmss, safe in file names.
     */
    public static String getNowTime() {
        // A new formatter is made on each call, so concurrent callers never share one;
        // SimpleDateFormat instances are not thread-safe. The time is in the default time zone.
        return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
    }

    /**
     * The device's ANDROID_ID.
     */
    public static String getDeviceMachineCode(ContentResolver resolver, Context context) {
        return Settings.Secure.getString(resolver, Settings.Secure.ANDROID_ID);
    }

    public static String getdeviceName() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    /**
     * Model and Android version, with no spaces, for the help link.
     */
    public static String gethelpdeviceName() {
        // Model "A B" with release 9 gives "A_B_9"; spaces are also replaced inside the release
        // string.
        return (Build.MODEL + "_" + Build.VERSION.RELEASE).replace(' ', '_');
    }

    public static String dateformat(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd").format(date);
    }

    /**
     * Picks the unit that keeps the number below 1024 and shows one decimal: 1536 gives 1.5KB and
     * 1048576 gives 1.0MB. Values under 1024 stay whole bytes, such as 512B.
     */
    public static String FormetFileSize(long size) {
        DecimalFormat df = new DecimalFormat("0.0");
        if (size < 1024) {
            return size + "B";
        } else if (size < 1048576) {
            return df.format(size / 1024.0) + "KB";
        } else if (size < 1073741824) {
            return df.format(size / 1048576.0) + "MB";
        }
        return df.format(size / 1073741824.0) + "GB";
    }

    /**
     * Applies the pronunciation pairs of Global.g_PEList: each sourceword is replaced by its disword.
     */
    public static String getPEreplaceStr(String text) {
        if (Global.g_PEList == null || text == null) {
            return text;
        }
        // Pairs are applied in list order to the already-changed text, so a later pair can rewrite
        // words an earlier one inserted. Empty source words are skipped because replace("") would
        // insert the disword between every character.
        for (PEstc pe : Global.g_PEList) {
            if (!TextUtils.isEmpty(pe.sourceword) && pe.disword != null) {
                text = text.replace(pe.sourceword, pe.disword);
            }
        }
        return text;
    }

    public static void down_file(String url, String path) throws Exception {
        // Opens the URL with default connection settings and copies the body to path, replacing
        // any file there. Errors propagate to the caller.
        URLConnection conn = new URL(url).openConnection();
        InputStream is = conn.getInputStream();
        FileOutputStream out = new FileOutputStream(path);
        InputStreamUtils.copy(is, out);
        out.close();
        is.close();
    }
}
