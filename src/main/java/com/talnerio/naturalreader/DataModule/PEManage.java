/*
 * Keeps word pairs in the petable SQLite table, one dword per sword, with sword as the key for
 * adding, replacing and deleting. The single instance comes from sharedInstance(), and
 * createDBHelper must be called with a Context before any query method, because each of them reads
 * dbOpenHelper.
 */
package com.talnerio.naturalreader.DataModule;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.talnerio.naturalreader.Bean.PEstc;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PEManage implements Serializable {

    private DBOpenHelper dbOpenHelper;
    private List<PEstc> mpelist;

    public static PEManage sharedInstance() {
        return SingletonHolder.INSTANCE;
    }

    private PEManage() {

    }

    /**
     * Serialization calls this after reading an object, so a deserialized copy is replaced by the
     * shared instance.
     */
    private Object readResolve() {

        return sharedInstance();
    }


    public void createDBHelper(Context c) {
        dbOpenHelper = new DBOpenHelper(c);
    }

    /**
     * Inserts only when no row has this sword, so a duplicate key is ignored silently and the
     * stored dword is kept.
     */
    public void AddPE(String sword, String dword) {
        SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
        Cursor cursor = db.rawQuery("select * from petable where sword=?",
                new String[]{sword});
        if (cursor.getCount() <= 0) {
            db.execSQL("insert into petable(sword,dword) "
                            + "values(?,?)",
                    new Object[]{sword, dword});
            PEstc peinfo = new PEstc();


        }

    }

    public void delete(String sword) {
        SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
        db.execSQL("delete from petable where sword=?",
                new Object[]{sword});

    }

    /**
     * Builds a fresh list on each call from all rows, copying id, sword and dword into _id,
     * sourceword and disword.
     */
    public List<PEstc> getallPEList() {
        SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
        List<PEstc> peArr = new ArrayList<PEstc>();
        Cursor cursor = db.rawQuery("select * from petable",
                null);
        while (cursor.moveToNext()) {
            PEstc pes = new PEstc();
            pes._id = cursor.getInt(cursor.getColumnIndex("id"));
            pes.sourceword = cursor.getString(cursor.getColumnIndex("sword"));
            pes.disword = cursor.getString(cursor.getColumnIndex("dword"));
            peArr.add(pes);
        }
        return peArr;
    }

    /**
     * sw is both the match and the new sword, so only dword changes; if no row has that sword
     * nothing is written.
     */
    public void ModifyPE(String sw, String dw) {
        SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
        db.execSQL(
                "update petable set sword=?,dword=? where sword=?",
                new Object[]{sw, dw,sw});

    }

    /**
     * 这个类是一个单例类，因为它的构造方法是private static类的单例对象是在全局中固定不变的 Serializable 序列化它的对象到IO设备上，
     * 然后IO读取到这个对象，重新构造。通过实现Serializable接口可以通过序列化和反序列化名的方式保存单例对象
     * 同时需要实现readResolve()方法
     */
    private static class SingletonHolder {
        static final PEManage INSTANCE = new PEManage();
    }
}
