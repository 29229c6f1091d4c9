/*
 * Holds the reader's user settings in one process-wide instance and copies them to and from the
 * SharedPreferences held in mySharedPreferences. That field must be assigned before saveSettings
 * or loadSettings is called. saveSettings unboxes the Integer and Boolean fields, so it throws if
 * any of them is still null, as they all are until loadSettings fills them.
 */
package com.talnerio.naturalreader.DataModule;

import android.content.SharedPreferences;

import java.io.Serializable;

public class NrSettings implements Serializable{
    public SharedPreferences mySharedPreferences;
    public Integer speaker, speed, fontSize,fontName, background;
    public Boolean isOnline;
    public String userid, Onlinespeaker, Onlinespeed;

    /** 默认构造函数 */
    private NrSettings() {
    }

    /** 获取唯一实例 */
    public static NrSettings sharedInstance() {
        return SingletonHolder.INSTANCE;
    }
    /**
     * Makes deserialization return the shared instance instead of creating a second copy.
     */
    private Object readResolve() {
        return sharedInstance();
    }
    /**
     * The holder class is loaded, and the instance built, on the first sharedInstance call; class
     * initialization makes this thread-safe without locking.
     */
    private static class SingletonHolder {
        static final NrSettings INSTANCE = new NrSettings();
    }

    public void saveSettings(){
        SharedPreferences.Editor mySharedPreferencesEditor = mySharedPreferences.edit();
        mySharedPreferencesEditor.putInt("speaker", speaker);
        mySharedPreferencesEditor.putInt("speed", speed);
        mySharedPreferencesEditor.putBoolean("isOnline", isOnline);
        mySharedPreferencesEditor.putString("userid", userid);
        mySharedPreferencesEditor.putInt("fontName",fontName);
        mySharedPreferencesEditor.putInt("fontSize",fontSize);
        mySharedPreferencesEditor.putInt("background",background);
        mySharedPreferencesEditor.putString("onlinespeaker",Onlinespeaker);
        mySharedPreferencesEditor.putString("onlinespeed",Onlinespeed);
        // commit writes synchronously, and its success flag is ignored.
        mySharedPreferencesEditor.commit();
    };
    public void loadSettings(){
        // Defaults apply when a key is absent; a fresh install reads speaker -1, speed 1, fontSize
        // 3 and Onlinespeed "1". The keys match the ones saveSettings writes, including the
        // lower-case online ones.
        speaker = mySharedPreferences.getInt("speaker",-1);
        speed = mySharedPreferences.getInt("speed",1);
        isOnline = mySharedPreferences.getBoolean("isOnline",false);
        userid = mySharedPreferences.getString("userid","Tom");
        fontName = mySharedPreferences.getInt("fontName",0);
        fontSize = mySharedPreferences.getInt("fontSize",3);
        background = mySharedPreferences.getInt("background",0);
        Onlinespeaker = mySharedPreferences.getString("onlinespeaker","0");
        Onlinespeed = mySharedPreferences.getString("onlinespeed","1");
    }
}
