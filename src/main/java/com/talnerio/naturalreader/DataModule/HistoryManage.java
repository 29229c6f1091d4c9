/*
 * Keeps a process-wide list of visited web addresses in the webhistory SQLite table, reached
 * through one lazily created instance. createDBHelper must run first, since the other methods use
 * the helper it sets, and it seeds seven default addresses. AddHistory skips an address already
 * stored, and getHistoryList returns them highest id first.
 */
package com.talnerio.naturalreader.DataModule;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.talnerio.naturalreader.Utils.NaturalReaderUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class HistoryManage implements Serializable  {

    public static HistoryManage sharedInstance() {
        return SingletonHolder.INSTANCE;
    }

    private static class SingletonHolder {
        static final HistoryManage INSTANCE = new HistoryManage();
    }


    private HistoryManage() {

    }
    /**
     * Deserialization returns the shared instance instead of a second copy.
     */
    private Object readResolve() { return sharedInstance(); }

    private DBOpenHelper dbOpenHelper;


    /**
     * Seeding runs on every call, but AddHistory's duplicate check makes repeats add nothing.
     */
    public void createDBHelper(Context context) {
        dbOpenHelper = new DBOpenHelper(context);
        this.AddHistory("https://news.google.com");
        this.AddHistory("http://news.yahoo.com/us/");
        this.AddHistory("http://www.cnn.com");
        this.AddHistory("http://www.bbc.com");
        this.AddHistory("http://www.usatoday.com");
        this.AddHistory("http://m.gutenberg.org");
        this.AddHistory("http://www.huffingtonpost.com");
    }

    public void AddHistory(String history) {
        SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
        // Duplicates are exact text matches, so an address with a trailing slash is stored as a
        // separate entry.
        Cursor cursor = db.rawQuery("select * from webhistory where history=?",new String[]{history});
        if (cursor.getCount()>0){
        }
        else{
            db.execSQL("insert into webhistory(history,ctime) values(?,?)",new Object[]{history, NaturalReaderUtil.getNowTime()});
        }

    }

    /**
     * Deletes only the first row found with that exact text; an unknown address does nothing.
     */
    public void delete(String history) {
        SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
        Cursor cursor = db.rawQuery("select * from webhistory where history=?",new String[]{history});
        if (cursor.getCount()>0){
            cursor.moveToFirst();
            int id= cursor.getInt(cursor.getColumnIndex("id"));
            db.execSQL("delete from webhistory where id=?",new Object[]{id});

        }

    }

    public List<String> getHistoryList(){
        try {
            SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
            List<String> list = new ArrayList<String>();
            Cursor cursor = db.rawQuery("select * from webhistory order by id desc", null);
            while (cursor.moveToNext()) {
                String history = cursor.getString(cursor.getColumnIndex("history"));
                list.add(history);
            }
            return list;
        }
        catch (Exception e){
            return new ArrayList<String>();
        }
    }
}
