/*
 * Keeps one shared in-memory list of Book objects in step with the SQLite tables book, audio,
 * image and bookmark, through a DBOpenHelper. createDBHelper must run before any database call,
 * and getBooks must run before addABook, findABook or deleteABook, because those use the cached
 * list directly. Each insert reads LAST_INSERT_ROWID back into the new object's _id, then adds the
 * object to the cache or to its Book's child list. Deletes and updates work on rows by id. Loads
 * build fresh objects from cursor columns and give each Book the shared helper.
 */
package com.talnerio.naturalreader.DataModule;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.talnerio.naturalreader.Utils.ContextUtil;
import com.talnerio.naturalreader.Utils.InputStreamUtils;

import java.io.File;
import java.io.Serializable;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public class BookList implements Serializable {
    /**
     * Cached book list, null until getBooks fills it from findAll. It is ordered newest id first,
     * and addABook prepends so that order holds.
     */
    private List<Book> books = null;
    /**
     * Set by createDBHelper. Every Book built or added here gets a reference to this same helper.
     */
    private DBOpenHelper dbOpenHelper;

    /**
     * The holder class is initialized on first call, so INSTANCE is created once, lazily, by the
     * JVM's class initialization.
     */
    public static BookList sharedInstance() {
        return SingletonHolder.INSTANCE;
    }

    private static class SingletonHolder {
        static final BookList INSTANCE = new BookList();
    }

    private BookList() {

    }

    /**
     * Deserializing a BookList yields the shared instance instead of a second copy with its own
     * cache.
     */
    private Object readResolve() {
        return BookList.sharedInstance();
    }

    /**
     * Calling this again replaces the helper. Books already handed out keep the old one.
     */
    public void createDBHelper(Context context) {
        dbOpenHelper = new DBOpenHelper(context);
    }

    /**
     * Deduplicates by localPath. If a row with that path exists, the method returns that row's id
     * and changes neither the book nor the cache, so adding the same file twice returns the first
     * id both times.
     */
    public int addABook(Book book) {
        int _id;
        SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
        Cursor cursor = db.rawQuery("select * from book where localpath=?", new String[]{book.localPath});
        if (cursor.getCount() > 0) {
            if (cursor.moveToFirst()) ;
            // Takes the id from the first row whose localpath matches.
            _id = cursor.getInt(cursor.getColumnIndex("id"));
        } else {
            // The file size is measured only for new books, through the app-wide context from
            // ContextUtil.
            book.filesize = InputStreamUtils.getfilesize(ContextUtil.getContext(), book.localPath);
            db.execSQL("insert into book(localpath,sourcepath,source,type,urlbookid,synstatus,currentsentence,currentspine,ctime,opentime,filesize,coverpath,allcharsnum) values(?,?,?,?,?,?,?,?,?,?,?,?,?)",
                    new Object[]{book.localPath, book.sourcePath, book.source, book.type, book.urlBookID, book.synStatus, book.currentSentence, book.currentSpine, book.cTime, book.openTime, book.filesize, book.coverpath, book.allcharsnum});
            // LAST_INSERT_ROWID is per connection. It is read on the same db right after the
            // insert, so it yields the row just written.
            Cursor cur = db.rawQuery("select LAST_INSERT_ROWID() ", null);
            if (cur.moveToFirst()) {

                // speed, speaker, readper, version and islocalvoice are not in the insert's column
                // list. These values live only on the object until a later updateABook writes
                // them.
                book.speed = "0";
                book.speaker = "-1";
                book.readper = 0;
                book.version = 0;
                book.isLocalVoice = 0;
                book._id = cur.getInt(0);
            }
            cur.close();
            book.dbOpenHelper = dbOpenHelper;
            // Prepending keeps the cache in the same newest-first order that findAll's "order by
            // id desc" produces.
            books.add(0, book);
            _id = book._id;
        }
        cursor.close();
        return _id;
    }

    /**
     * The row is linked through book._id, not audio.bookID, so the book must already carry a
     * database id.
     */
    public void addAnAudioToBook(Book book, Audio audio) {
        SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
        db.execSQL("insert into audio(audiopath,txtpath,bookid,pageindex,ctime,status) values(?,?,?,?,?,?)",
                new Object[]{audio.audioPath, audio.txtPath, book._id, audio.pageIndex, audio.cTime, audio.status});
        Cursor cur = db.rawQuery("select LAST_INSERT_ROWID() ", null);
        if (cur.moveToFirst()) {
            audio._id = cur.getInt(0);
        }
        cur.close();
        book.getAudios().add(audio);
    }

    public void addAnImageToBook(Book book, Image image) {
        book.getImages();
        SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
        // bookid and urlbookid come from the owning book, not from the image's own fields.
        db.execSQL("insert into image(sourcepath,audiopath,txtpath,imagepath,pdfpath,bookid,urlbookid,pageindex,ctime,status,synstatus) values(?,?,?,?,?,?,?,?,?,?,?)",
                new Object[]{image.sourcePath, image.audioPath, image.txtPath, image.imagePath, image.pdfPath, book._id, book.urlBookID, image.pageIndex, image.cTime, image.status, image.synStatus});
        Cursor cur = db.rawQuery("select LAST_INSERT_ROWID() ", null);
        if (cur.moveToFirst()) {
            image._id = cur.getInt(0);
        }
        cur.close();
        book.getImages().add(image);
    }

    /**
     * Unlike audio and image, the bookid column comes from bm.bookID, so the caller must set it to
     * match the book passed in.
     */
    public void addABookmarkToBook(Book book, Bookmark bm) {
        SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
        db.execSQL("insert into bookmark(bookid,chapterindex,pageindex,sentenceindex,sentence,ctime) values(?,?,?,?,?,?)",
                new Object[]{bm.bookID, bm.chapterIndex, bm.pageIndex, bm.sentenceIndex, bm.sentence, bm.ctime});
        Cursor cur = db.rawQuery("select LAST_INSERT_ROWID() ", null);
        if (cur.moveToFirst()) {
            bm._id = cur.getInt(0);
        }
        cur.close();
        book.getBms().add(bm);
    }

    /**
     * Removes the book row, then the cached entry, then the book's page audio info in
     * PageInfoList, keyed by the id as a string. Last it deletes the htmlpath file if one is set.
     * A failure deleting that file is ignored.
     */
    public void deleteABook(Book book) {
        SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
        db.execSQL("delete from book where id=?", new Object[]{book._id});
        remove(book);
        // _id must be non-null here because of toString.
        PageInfoList.sharedInstance().deleteBooksAudio(book._id.toString());
        if (book.htmlpath != null) {
            try {
                File mf = new File(book.htmlpath);
                mf.delete();
            } catch (Exception e) {

            }
        }
    }

    /**
     * Matches by _id value, not by object identity, so a copy loaded by findABook from the
     * database still removes the cached entry. Only the first match is removed.
     */
    private void remove(Book book) {
        for (int i = 0; i < books.size(); i++) {
            if (Objects.equals(book._id, books.get(i)._id)) {
                books.remove(i);
                break;
            }
        }
    }

    /**
     * Deletes the row by audio._id, then removes the object from the book's audio list.
     */
    public void deleteAnAudio(Book book, Audio audio) {
        SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
        db.execSQL("delete from audio where id=?", new Object[]{audio._id});
        book.getAudios().remove(audio);
    }

    public void deleteAnImage(Book book, Image image) {
        SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
        db.execSQL("delete from image where id=?", new Object[]{image._id});
        book.getImages().remove(image);
    }

    public void deleteABookmark(Book book, Bookmark bm) {
        SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
        db.execSQL("delete from bookmark where id=?", new Object[]{bm._id});
        book.getBms().remove(bm);
    }

    /**
     * Writes every column but id from the object's current fields, so a null field stores null.
     * This is where the defaults set in addABook reach the row.
     */
    public void updateABook(Book book) {
        SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
        db.execSQL("update book set localpath=?,sourcepath=?,source=?,type=?,urlbookid=?,currentsentence=?,currentspine=?,ctime=?,opentime=?,synstatus=?,speed=?,speaker=?,readper=?,filesize=?,version=?,htmlpath=?,coverpath=?,allcharsnum=?,pagestart=?,pageend=?,islocalvoice=? where id=?",
                new Object[]{book.localPath, book.sourcePath, book.source, book.type, book.urlBookID, book.currentSentence, book.currentSpine, book.cTime, book.openTime, book.synStatus, book.speed, book.speaker, book.readper, book.filesize, book.version, book.htmlpath, book.coverpath, book.allcharsnum, book.pagestart, book.pageend, book.isLocalVoice, book._id});
    }

    /**
     * Only these five columns are written. status is left as stored.
     */
    public void updateAnAudio(Audio audio) {
        SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
        db.execSQL("update audio set bookid=?,txtpath=?,audiopath=?,pageindex=?,ctime=? where id=?",
                new Object[]{audio.bookID, audio.txtPath, audio.audioPath, audio.pageIndex, audio.cTime, audio._id});
    }

    /**
     * Rewrites every image column but id, taking bookid from image.bookID.
     */
    public void updateAnImage(Image image) {
        SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
        db.execSQL("update image set bookid=?,sourcepath=?,imagepath=?,pdfpath=?,txtpath=?,audiopath=?,urlbookid=?,pageindex=?,ctime=?,status=?,synstatus=? where id=?",
                new Object[]{image.bookID, image.sourcePath, image.imagePath, image.pdfPath, image.txtPath, image.audioPath, image.urlBookID, image.pageIndex, image.cTime, image.status, image.synStatus, image._id});
    }

    /**
     * Looks first in the cache, where Objects.equals compares Integer ids by value. On a miss it
     * reads the row from the database and returns null if none exists. A book loaded this way is
     * not added to the cache, so each miss builds a new object.
     */
    public Book findABook(Integer _id) {
        Book book;
        for (Book m : books) {
            if (Objects.equals(m._id, _id)) {
                return m;
            }
        }
        SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
        // A null _id throws here at toString.
        Cursor cursor = db.rawQuery("select * from book where id=?", new String[]{_id.toString()});
        if (cursor.moveToFirst()) {
            book = new Book();
            book._id = cursor.getInt(cursor.getColumnIndex("id"));
            book.urlBookID = cursor.getString(cursor.getColumnIndex("urlbookid"));
            book.localPath = cursor.getString(cursor.getColumnIndex("localpath"));
            book.sourcePath = cursor.getString(cursor.getColumnIndex("sourcepath"));
            book.source = cursor.getString(cursor.getColumnIndex("source"));
            book.type = cursor.getString(cursor.getColumnIndex("type"));
            book.synStatus = cursor.getString(cursor.getColumnIndex("synstatus"));
            book.currentSentence = cursor.getInt(cursor.getColumnIndex("currentsentence"));
            book.currentSpine = cursor.getInt(cursor.getColumnIndex("currentspine"));
            book.speed = cursor.getString(cursor.getColumnIndex("speed"));
            book.speaker = cursor.getString(cursor.getColumnIndex("speaker"));
            book.readper = cursor.getInt(cursor.getColumnIndex("readper"));
            book.filesize = cursor.getInt(cursor.getColumnIndex("filesize"));
            book.version = cursor.getInt(cursor.getColumnIndex("version"));
            book.htmlpath = cursor.getString(cursor.getColumnIndex("htmlpath"));
            book.coverpath = cursor.getString(cursor.getColumnIndex("coverpath"));
            book.allcharsnum = cursor.getString(cursor.getColumnIndex("allcharsnum"));
            book.pagestart = cursor.getString(cursor.getColumnIndex("pagestart"));
            book.pageend = cursor.getString(cursor.getColumnIndex("pageend"));
            book.isLocalVoice = cursor.getInt(cursor.getColumnIndex("islocalvoice"));
            // Dates are stored as Date.toString() text; a parse failure leaves openTime unset.
            DateFormat fmt = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US);
            // ctime is kept as the raw stored text, unparsed.
            String t = cursor.getString(cursor.getColumnIndex("ctime"));
            try {
                book.cTime = t;
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                // The opentime text must match fmt exactly. Any exception is printed and skipped.
                book.openTime = fmt.parse(cursor.getString(cursor.getColumnIndex("opentime")));
            } catch (Exception e) {
                e.printStackTrace();
            }
            book.dbOpenHelper = dbOpenHelper;
        } else
            book = null;
        return book;
    }

    /**
     * The list is loaded once. Later calls return the same list object, so changes made outside
     * this class's methods are not seen.
     */
    public List<Book> getBooks() {
        if (books == null) {
            books = findAll();
        }
        return books;
    }

    /**
     * Runs a new query on every call and returns a new list, leaving the cache untouched. Rows
     * come newest id first.
     */
    public List<Book> findAll() {
        SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
        List<Book> bookArr = new ArrayList<>();
        Cursor cursor = db.rawQuery("select * from book order by id desc", null);
        while (cursor.moveToNext()) {
            Book book = new Book();
            book._id = cursor.getInt(cursor.getColumnIndex("id"));
            book.urlBookID = cursor.getString(cursor.getColumnIndex("urlbookid"));
            book.localPath = cursor.getString(cursor.getColumnIndex("localpath"));
            book.sourcePath = cursor.getString(cursor.getColumnIndex("sourcepath"));
            book.source = cursor.getString(cursor.getColumnIndex("source"));
            book.type = cursor.getString(cursor.getColumnIndex("type"));
            book.synStatus = cursor.getString(cursor.getColumnIndex("synstatus"));
            book.currentSentence = cursor.getInt(cursor.getColumnIndex("currentsentence"));
            book.currentSpine = cursor.getInt(cursor.getColumnIndex("currentspine"));
            book.speed = cursor.getString(cursor.getColumnIndex("speed"));
            book.speaker = cursor.getString(cursor.getColumnIndex("speaker"));
            book.readper = cursor.getInt(cursor.getColumnIndex("readper"));
            book.filesize = cursor.getInt(cursor.getColumnIndex("filesize"));
            book.version = cursor.getInt(cursor.getColumnIndex("version"));
            book.htmlpath = cursor.getString(cursor.getColumnIndex("htmlpath"));
            book.coverpath = cursor.getString(cursor.getColumnIndex("coverpath"));
            book.allcharsnum = cursor.getString(cursor.getColumnIndex("allcharsnum"));
            book.pagestart = cursor.getString(cursor.getColumnIndex("pagestart"));
            book.pageend = cursor.getString(cursor.getColumnIndex("pageend"));
            book.isLocalVoice = cursor.getInt(cursor.getColumnIndex("islocalvoice"));
            DateFormat fmt = new SimpleDateFormat("mm dd HH:mm:ss yyyy");
            DateFormat fmtnew = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            try {
                // ctime is copied as raw text, as in findABook.
                book.cTime = cursor.getString(cursor.getColumnIndex("ctime"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                // openTime is set to the load time, not read from the opentime column.
                book.openTime = new Date();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Each loaded Book gets the shared helper, as in addABook and findABook.
            book.dbOpenHelper = dbOpenHelper;
            bookArr.add(book);
        }
        return bookArr;
    }

    /**
     * Replaces the book's audio list with the audio rows for its id, ordered by pageindex. A ctime
     * that fails to parse leaves that audio's cTime unassigned.
     */
    public void refreshAudiosOfBook(Book book) {
        SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
        List<Audio> audioArr = new ArrayList<>();
        Cursor cursor = db.rawQuery("select * from audio where bookid =? order by pageindex", new String[]{book._id.toString()});
        while (cursor.moveToNext()) {
            Audio audio = new Audio();
            audio._id = cursor.getInt(cursor.getColumnIndex("id"));
            audio.bookID = cursor.getInt(cursor.getColumnIndex("bookid"));
            audio.pageIndex = cursor.getInt(cursor.getColumnIndex("pageindex"));
            audio.audioPath = cursor.getString(cursor.getColumnIndex("audiopath"));
            audio.txtPath = cursor.getString(cursor.getColumnIndex("txtpath"));
            audio.status = cursor.getString(cursor.getColumnIndex("status"));
            DateFormat fmt = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US);
            try {
                audio.cTime = fmt.parse(cursor.getString(cursor.getColumnIndex("ctime")));
            } catch (ParseException e) {
                e.printStackTrace();
            }
            audioArr.add(audio);
        }
        cursor.close();
        // Assigned after the cursor is closed, so the book's list changes in one step with a
        // complete result.
        book.setAudios(audioArr);
    }

    /**
     * Replaces the book's image list with the image rows for its id, ordered by pageindex, and
     * parses ctime as refreshAudiosOfBook does.
     */
    public void refreshImagesOfBook(Book book) {
        SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
        List<Image> imageArr = new ArrayList<>();
        Cursor cursor = db.rawQuery("select * from image where bookid =? order by pageindex", new String[]{book._id.toString()});
        while (cursor.moveToNext()) {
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
            DateFormat fmt = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US);
            try {
                image.cTime = fmt.parse(cursor.getString(cursor.getColumnIndex("ctime")));
            } catch (ParseException e) {
                e.printStackTrace();
            }
            imageArr.add(image);
        }
        cursor.close();
        book.setImages(imageArr);
    }
}
