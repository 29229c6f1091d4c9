/*
 * Caches the sentences of a PDF book in the pdfsentence SQLite table so its pages can be rebuilt
 * from the database. SavePdftxtToDb writes each page's sentences tagged with the page index as
 * chapterindex, isExistPDFBook checks for any rows, getPdfPageFromDB reads them back page by page,
 * and deletePdf clears a book. createDBHelper must run first.
 */
package com.talnerio.naturalreader.DataModule;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.talnerio.naturalreader.Bean.Page;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PdfSentenceManage implements Serializable {

    private DBOpenHelper dbOpenHelper;

    public static PdfSentenceManage sharedInstance() {
        return SingletonHolder.INSTANCE;
    }

    private PdfSentenceManage() {

    }

    private Object readResolve() {

        return sharedInstance();
    }


    public void createDBHelper(Context c) {
        dbOpenHelper = new DBOpenHelper(c);
    }

    /**
     * True once the book has at least one sentence row; a book whose pages held no sentences
     * stores no rows and reads as absent.
     */
    public boolean isExistPDFBook(Integer Bookid) {
        SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery("select * from pdfsentence where bookid=?",
                new String[]{Bookid.toString()});
        if (cursor.getCount() >= 1)
            return true;
        else
            return false;

    }

    /**
     * The page index i is stored as chapterindex, so page 0's sentences get 0, page 1's get 1, and
     * so on; each sentence is its own insert.
     */
    public void SavePdftxtToDb(List<Page> list, int Bookid) {
        SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
        for (int i = 0; i < list.size(); i++) {
            List<String> ls = list.get(i).getmSentences();
            for (int j = 0; j < ls.size(); j++) {
                db.execSQL("insert into pdfsentence(bookid,chapterindex,sentence) " + "values(?,?,?)",
                        new Object[]{Bookid, i, ls.get(j)});
            }

        }
    }

    public void deletePdf(int bookid) {
        SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
        db.execSQL("delete from pdfsentence where bookid=?",
                new Object[]{bookid});

    }

    public List<Page> getPdfPageFromDB(Integer Bookid, Integer totalpage) {
        SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
        List<Page> ArrP = new ArrayList<Page>();
        // One query per page from 0 to totalpage-1, ordered by id so sentences return in insert
        // order; an empty page still yields a Page, e.g. totalpage 3 with rows only for
        // chapterindex 0 and 2 gives three Pages, the middle one empty.
        for (Integer i = 0; i < totalpage; i++) {
            Cursor cursor = db.rawQuery("select * from pdfsentence where bookid=? and chapterindex=? " +
                            "order by id ",
                    new String[]{Bookid.toString(), i.toString()});
            List<String> s = new ArrayList<String>();
            while (cursor.moveToNext()) {
                s.add(cursor.getString(cursor.getColumnIndex("sentence")));
            }
            cursor.close();
            Page p = new Page(s);
            ArrP.add(p);


        }
        return ArrP;
    }

    /**
     * 这个类是一个单例类，因为它的构造方法是private static类的单例对象是在全局中固定不变的 Serializable 序列化它的对象到IO设备上，
     * 然后IO读取到这个对象，重新构造。通过实现Serializable接口可以通过序列化和反序列化名的方式保存单例对象
     * 同时需要实现readResolve()方法
     */
    private static class SingletonHolder {
        static final PdfSentenceManage INSTANCE = new PdfSentenceManage();
    }
}
