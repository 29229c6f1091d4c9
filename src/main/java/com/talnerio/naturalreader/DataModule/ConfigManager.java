/*
 * Keeps one shared object for the app's saved settings. getConfigManager creates that object on
 * first use and, on every call, rebinds it to the application context's private "config"
 * preferences, so callers must get it through that method before using any getter or setter. Each
 * public pair maps one key to a typed read with a fixed default and a write through apply. apply
 * updates the in-memory values at once and writes to disk in the background.
 */
package com.talnerio.naturalreader.DataModule;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * App-wide flags, edition and account data, kept in the "config" SharedPreferences file.
 */
public class ConfigManager {
    private static ConfigManager instance;
    /**
     * Assigned on every getConfigManager call. The constructor is private and that method is the
     * only way to reach the instance, so this is set before any accessor runs.
     */
    private SharedPreferences sp;

    private ConfigManager() {
    }

    /**
     * Synchronized so two threads cannot both see a null instance and each create one. Only the
     * preferences object is kept, never the context passed in. The preferences come from the
     * application context rather than the caller's.
     */
    public static synchronized ConfigManager getConfigManager(Context context) {
        if (instance == null) {
            instance = new ConfigManager();
        }
        instance.sp = context.getApplicationContext().getSharedPreferences("config", Context.MODE_PRIVATE);
        return instance;
    }

    private boolean getBoolean(String key, boolean def) {
        return sp.getBoolean(key, def);
    }

    private void putBoolean(String key, boolean value) {
        // Each write opens its own editor and applies it at once, so several setters in a row make
        // several separate background writes. A read right after a write already sees the new
        // value.
        sp.edit().putBoolean(key, value).apply();
    }

    private void putString(String key, String value) {
        sp.edit().putString(key, value).apply();
    }

    private void putInt(String key, int value) {
        sp.edit().putInt(key, value).apply();
    }

    /**
     * Defaults to true, so a fresh install with no stored key counts as a first launch until
     * setNewFirstLaunch(false) is called.
     */
    public boolean isNewFirstLaunch() { return getBoolean("newfirstlaunch", true); }

    public void setNewFirstLaunch(boolean value) { putBoolean("newfirstlaunch", value); }

    public boolean getCereVoiceflag() { return getBoolean("cerevoiceflag", false); }

    public void setCereVoiceflag(boolean value) { putBoolean("cerevoiceflag", value); }

    public boolean isPatch625() { return getBoolean("patch625", false); }

    public void setPatch625(boolean value) { putBoolean("patch625", value); }

    public boolean ispaidversion() { return getBoolean("paidversion", false); }

    public void setpaidversion(boolean value) { putBoolean("paidversion", value); }

    public boolean isDesktopversion() { return getBoolean("desktopversion", false); }

    public void setDesktopversion(boolean value) { putBoolean("desktopversion", value); }

    public boolean isLoginSuccess() { return getBoolean("loginstate", false); }

    public void setloginstate(boolean value) { putBoolean("loginstate", value); }

    /**
     * String settings default to "" rather than null, so a missing token or name shows up as an
     * empty string.
     */
    public String getUsertoken() { return sp.getString("usertoken", ""); }

    public void setUsertoken(String value) { putString("usertoken", value); }

    public String getrequesttoken() { return sp.getString("requesttoken", ""); }

    public void setrequesttoken(String value) { putString("requesttoken", value); }

    public String getUserName() { return sp.getString("username", ""); }

    public void setUserName(String value) { putString("username", value); }

    public void setPassword(String value) { putString("password", value); }

    public boolean getHint1() { return getBoolean("hint1", false); }

    public void setHint1(boolean value) { putBoolean("hint1", value); }

    public boolean getHint2() { return getBoolean("hint2", false); }

    public void setHint2(boolean value) { putBoolean("hint2", value); }

    public boolean getHintDownload() { return getBoolean("hintdownload", false); }

    public void setHintDownload(boolean value) { putBoolean("hintdownload", value); }

    public boolean getHintComplete() { return getBoolean("hintcomplete", false); }

    public void setHintComplete(boolean value) { putBoolean("hintcomplete", value); }

    /** 0 date, 1 title, 2 size; title by default, as AppExtend.sortselect and Global.g_sort. */
    public int getSortType() { return sp.getInt("sorttype", 1); }

    /**
     * Stores the value as given, so keeping it to the 0 to 2 codes read by getSortType is up to
     * the caller.
     */
    public void setSortType(int value) { putInt("sorttype", value); }

    /**
     * Unlike the sort type, which defaults to 1, the filter type defaults to 0.
     */
    public int getFilterType() { return sp.getInt("filtertype", 0); }

    public void setFilterType(int value) { putInt("filtertype", value); }

    public boolean getMagnifyState() { return getBoolean("magnifystate", false); }

    public void setMagnifyState(boolean value) { putBoolean("magnifystate", value); }

    /**
     * Defaults to 0 when never written. Nothing here increments it, so a caller that counts must
     * read the value, add one and write it back.
     */
    public int getlimitdialogTimes() { return sp.getInt("limitdialogtimes", 0); }

    public void setlimitdialogTimes(int value) { putInt("limitdialogtimes", value); }
}
