/*
 * Stores per-sentence audio records for books in the booksentenceaudio SQLite table, keyed by book
 * id, page index and sentence index. Callers register a sentence with addsentence, which returns
 * its row id, record the mp3 path, status and version with updatesentence, and read a book's rows
 * back with findBookAudio. The delete methods remove rows by book and status, and deleteBooksAudio
 * also deletes the mp3 files the rows point to. createDBHelper must run before any database call,
 * and PageAudios is an in-memory list that addsentence prepends to and remove takes from.
 */
package com.talnerio.naturalreader.DataModule;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PageInfoList implements Serializable {

    private List<PageAudioInfo> PageAudios;
    private DBOpenHelper dbOpenHelper;

    public static PageInfoList sharedInstance() {
        return SingletonHolder.INSTANCE;
    }

    private PageInfoList() {
        PageAudios = new ArrayList<PageAudioInfo>();
    }

    private Object readResolve() {

        return sharedInstance();
    }


    public void createDBHelper(Context c) {
        dbOpenHelper = new DBOpenHelper(c);
    }

    //pagelist add sentence
    public int addsentence(PageAudioInfo pai) {
        // Returns the row id for this book, page and sentence index, inserting a row first when
        // none exists; an existing row is returned unchanged, so new text, speaker or speed in pai
        // is not saved.
        int returnid = -1;
        SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
        Cursor cursor = db
                .rawQuery(
                        "select * from booksentenceaudio where bookid=? and pageindex=? and sentenceindex=?",
                        new String[]{pai.BookId,
                                String.valueOf(pai.PageIndex),
                                String.valueOf(pai.SentenceIndex)});
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            returnid = cursor.getInt(cursor.getColumnIndex("id"));
        } else {

            // New rows start with status 0 and no mp3url; updatesentence later sets mp3url, status
            // and version by id.
            db.execSQL(
                    "insert into booksentenceaudio(bookid,pageindex,sentenceindex,sentxt,status,speaker,speed,version) "
                            + "values(?,?,?,?,?,?,?,?)",
                    new Object[]{pai.BookId, pai.PageIndex,
                            pai.SentenceIndex, pai.sentxt, 0,
                            pai.speaker, pai.Speed, pai.version});
            // LAST_INSERT_ROWID() gives the id of the insert just made on this connection, e.g. a
            // new row 57 sets pai._id and the return value to 57; if no row comes back, pai._id
            // keeps its prior value.
            Cursor cur = db.rawQuery("select LAST_INSERT_ROWID() ", null);
            if (cur.moveToFirst()) {
                pai._id = cur.getInt(0);
            }
            cur.close();


            this.PageAudios.add(0, pai);
            returnid = pai._id;
        }
        cursor.close();
        return returnid;

    }

    /**
     * Removes only status-0 rows of pai's book; other fields of pai are ignored.
     */
    public void deleteSentence(PageAudioInfo pai) {
        SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
        db.execSQL(
                "delete from booksentenceaudio where bookid=? and status=0",
                new Object[]{pai.BookId});
    }

    /**
     * Removes status-0 rows of every book.
     */
    public void deleteSentence() {
        SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
        db.execSQL(
                "delete from booksentenceaudio where  status=0",
                new String[]{});
    }

    /**
     * Removes rows with status 0, -1 or 1 for all books; rows with any other status remain.
     */
    public void deleteSentence1() {
        SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
        db.execSQL(
                "delete from booksentenceaudio where  status=0 or status=-1 or status=1",
                new String[]{});
    }

    public void deleteAllSentence() {
        SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
        db.execSQL("delete from booksentenceaudio",
                new String[]{});
    }

    /**
     * Deletes each row's mp3 file before deleting the book's rows, while the paths are still
     * readable; any exception, including a null mp3url making File throw, skips that file, and a
     * failure outside the loop leaves the rows in place without notice.
     */
    public void deleteBooksAudio(String Bookid) {
        try {
            // 清除mp3
            SQLiteDatabase db = dbOpenHelper.getReadableDatabase();

            Cursor cursor = db
                    .rawQuery(
                            "select * from booksentenceaudio where bookid=?",
                            new String[]{Bookid});

            while (cursor.moveToNext()) {
                try {
                    File mf = new File(cursor.getString(cursor
                            .getColumnIndex("mp3url")));
                    try {
                        mf.delete();
                    } catch (Exception e) {
                    }

                } catch (Exception e) {
                }
            }


            // 清除数据库
            db = dbOpenHelper.getWritableDatabase();
            db.execSQL("delete from booksentenceaudio where bookid=?",
                    new String[]{Bookid});
        } catch (Exception e) {
        }

    }

    /**
     * Same effect as deleteSentence(PageAudioInfo) but takes the book id directly.
     */
    public void deleteSentenceByBookid(String Bookid) {
        SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
        db.execSQL(
                "delete from booksentenceaudio where bookid=? and status=0",
                new String[]{Bookid});

    }

    /**
     * Removes at most the first list entry with the same _id; the database row is untouched.
     */
    private void remove(PageAudioInfo pai) {
        for (int i = 0; i < this.PageAudios.size(); i++) {
            if (pai._id == this.PageAudios.get(i)._id) {
                PageAudios.remove(i);
                break;
            }
        }
    }

    /**
     * Writes mp3address, convertstatus and version to the row whose id is pai._id; with _id -1 no
     * row matches, a null pai does nothing, and database errors are swallowed.
     */
    public void updatesentence(PageAudioInfo pai) {
        if (pai != null) {
            try {
                SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
                db.execSQL(
                        "update booksentenceaudio set mp3url=?,status=?,version=? where id=?",
                        new Object[]{

                                pai.mp3address,
                                pai.convertstatus, pai.version, pai._id});

            } catch (Exception e) {
            }
        }


    }

    /**
     * Copies every column of each row of the book into a new PageAudioInfo; there is no ORDER BY,
     * so row order is whatever SQLite returns, and an unknown book gives an empty list.
     */
    public List<PageAudioInfo> findBookAudio(String Bookid) {
        List<PageAudioInfo> PL = new ArrayList<PageAudioInfo>();
        SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery("select * from booksentenceaudio where bookid=?",
                new String[]{Bookid});
        while (cursor.moveToNext()) {
            PageAudioInfo pai = new PageAudioInfo();
            pai._id = cursor.getInt(cursor.getColumnIndex("id"));
            pai.BookId = cursor.getString(cursor.getColumnIndex("bookid"));
            pai.convertstatus = cursor
                    .getInt(cursor.getColumnIndex("status"));
            pai.speaker = cursor.getString(cursor
                    .getColumnIndex("speaker"));
            pai.Speed = cursor.getString(cursor.getColumnIndex("speed"));
            pai.mp3address = cursor.getString(cursor
                    .getColumnIndex("mp3url"));
            pai.sentxt = cursor.getString(cursor
                    .getColumnIndex("sentxt"));
            pai.PageIndex = cursor.getInt(cursor
                    .getColumnIndex("pageindex"));
            pai.SentenceIndex = cursor.getInt(cursor
                    .getColumnIndex("sentenceindex"));
            pai.version = cursor.getInt(cursor.getColumnIndex("version"));
            PL.add(pai);
        }
        return PL;
    }

    /**
     * 这个类是一个单例类，因为它的构造方法是private static类的单例对象是在全局中固定不变的 Serializable 序列化它的对象到IO设备上，
     * 然后IO读取到这个对象，重新构造。通过实现Serializable接口可以通过序列化和反序列化名的方式保存单例对象
     * 同时需要实现readResolve()方法
     */
    private static class SingletonHolder {
        static final PageInfoList INSTANCE = new PageInfoList();
    }

}
