/*
 * Holds one book's metadata and lazily loads its audio, bookmark and image rows from SQLite
 * through dbOpenHelper, caching each list after the first query. Each loader selects rows by the
 * book's _id ordered by pageindex and maps columns by name. ctime text is parsed back to Date with
 * a fixed US-locale pattern. The setters replace the cache, so the next getter returns the set
 * list without a query.
 */
package com.talnerio.naturalreader.DataModule;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class Book {
    public Integer _id;
    public String type;
    public String source;
    public String sourcePath;
    public String coverpath;
    public String htmlpath;
    public String localPath;
    public String pagestart;
    public String pageend;
    public List<String> epubhtmlpath;
    public String urlBookID;
    public String speaker;
    public String speed;
    public String cTime;
    public Date openTime;
    public String synStatus;
    public Integer currentSpine;
    public Integer currentSentence;
    public Integer isLocalVoice;

    public String allcharsnum;
    public int readper;
    public int filesize;
    public int version;
    /**
     * Must be set, and _id must be non-null, before any getter whose cache is still null.
     */
    public DBOpenHelper dbOpenHelper;

    /**
     * Null means not loaded yet; the first getter call fills each list.
     */
    private List<Image> images;
    private List<Audio> audios;
    private List<Bookmark> bms;

    /**
     * Runs one query the first time and caches the result. Example: three rows for this book with
     * pageindex 2, 0 and 1 come back as pages 0, 1, 2.
     */
    public List<Audio> getAudios(){
        if(this.audios == null){
            SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
            List<Audio> audioArr = new ArrayList<>();
            Cursor cursor = db.rawQuery(
                    "select * from audio where bookid =? order by pageindex",new String[]{_id.toString()});
            while(cursor.moveToNext()) {
                Audio audio = new Audio();
                audio._id = cursor.getInt(cursor.getColumnIndex("id"));
                audio.bookID = cursor.getInt(cursor.getColumnIndex("bookid"));
                audio.pageIndex = cursor.getInt(cursor.getColumnIndex("pageindex"));
                audio.audioPath = cursor.getString(cursor.getColumnIndex("audiopath"));
                audio.txtPath = cursor.getString(cursor.getColumnIndex("txtpath"));
                audio.status = cursor.getString(cursor.getColumnIndex("status"));

                cursor.getString(cursor.getColumnIndex("ctime"));
                // Dates are stored as Date.toString() text; a row that fails to parse keeps
                // cTime null and is still added.
                DateFormat fmt =new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US);
                try{
                    audio.cTime = fmt.parse(cursor.getString(cursor.getColumnIndex("ctime")));
                }catch (Exception e){
                    e.printStackTrace();
                }
                audioArr.add(audio);
            }
            cursor.close();
            this.audios = audioArr;
        }
        return this.audios;
    }

    /**
     * Setting null makes the next getAudios query the database again.
     */
    public void setAudios(List<Audio> audios){
        this.audios = audios;
    }

    public void setImages(List<Image> images){
        this.images = images;
    }

    /**
     * Assigns an empty list first, then replaces it with the loaded rows. A row whose ctime fails
     * to parse keeps a null ctime and is still added.
     */
    public List<Bookmark> getBms(){
        if(this.bms == null){
            this.bms = new ArrayList<>();
            SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
            List<Bookmark> bmArr = new ArrayList<>();
            Cursor cursor = db.rawQuery(
                    "select * from bookmark where bookid =? order by pageindex",new String[]{_id.toString()});
            while(cursor.moveToNext()) {
                Bookmark bm= new Bookmark();
                bm._id = cursor.getInt(cursor.getColumnIndex("id"));
                bm.bookID = cursor.getInt(cursor.getColumnIndex("bookid"));
                bm.chapterIndex = cursor.getInt(cursor.getColumnIndex("chapterindex"));
                bm.pageIndex = cursor.getInt(cursor.getColumnIndex("pageindex"));
                bm.sentenceIndex = cursor.getInt(cursor.getColumnIndex("sentenceindex"));
                bm.sentence = cursor.getString(cursor.getColumnIndex("sentence"));

                cursor.getString(cursor.getColumnIndex("ctime"));
                // A new formatter is built for each row; SimpleDateFormat is not thread-safe, so
                // it is not shared.
                DateFormat fmt =new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US);
                try{
                    bm.ctime = fmt.parse(cursor.getString(cursor.getColumnIndex("ctime")));
                }catch (Exception e){
                    e.printStackTrace();
                }
                bmArr.add(bm);
            }
            this.bms = bmArr;
        }
        return this.bms;
    }
    public void setBms(List<Bookmark> bms){
        this.bms = bms;
    }

    /**
     * Same lazy pattern as getAudios but maps more columns, including urlbookid as text; rows
     * whose ctime fails to parse are still added.
     */
    public List<Image> getImages(){
        if(this.images == null){
            SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
            List<Image> imageArr = new ArrayList<>();
            Cursor cursor = db.rawQuery(
                    "select * from image where bookid =? order by pageindex",new String[]{_id.toString()});
            while(cursor.moveToNext()) {
                Image image = new Image();
                image._id = cursor.getInt(cursor.getColumnIndex("id"));
                image.bookID = cursor.getInt(cursor.getColumnIndex("bookid"));
                image.urlBookID = cursor.getString(cursor.getColumnIndex("urlbookid"));
                image.pageIndex = cursor.getInt(cursor.getColumnIndex("pageindex"));
                image.sourcePath = cursor.getString(cursor.getColumnIndex("sourcepath"));
                image.imagePath = cursor.getString(cursor.getColumnIndex("imagepath"));
                image.pdfPath = cursor.getString(cursor.getColumnIndex("pdfpath"));
                image.audioPath = cursor.getString(cursor.getColumnIndex("audiopath"));
                image.txtPath = cursor.getString(cursor.getColumnIndex("txtpath"));
                image.status = cursor.getString(cursor.getColumnIndex("status"));
                image.synStatus = cursor.getString(cursor.getColumnIndex("synstatus"));

                DateFormat fmt =new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US);
                try{
                    image.cTime = fmt.parse(cursor.getString(cursor.getColumnIndex("ctime")));
                }catch (Exception e){
                    e.printStackTrace();
                }
                imageArr.add(image);

            }
            this.images = imageArr;
        }
        return this.images;
    }
}
