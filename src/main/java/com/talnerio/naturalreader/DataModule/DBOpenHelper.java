/*
 * Builds the SQLite schema for books, per-page audio and images, bookmarks, web history, word
 * pairs and PDF sentences, and seeds it with three bundled asset books and nine word pairs. On a
 * fresh install the framework calls onCreate, which runs every CREATE TABLE and then the two
 * seeding helpers. On an upgrade to version 2, onUpgrade keeps the book rows by copying them
 * through a renamed table, drops and recreates the other seven tables, and seeds again. Seeding
 * has to come after table creation on both paths, because it inserts into book and petable.
 */
package com.talnerio.naturalreader.DataModule;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.talnerio.naturalreader.Utils.ContextUtil;
import com.talnerio.naturalreader.Utils.InputStreamUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Creates and upgrades the app's SQLite database
 *
 */
public class DBOpenHelper extends SQLiteOpenHelper {

    /**
     * Raising this number makes the framework call onUpgrade with it as newVersion, but that
     * method's switch only has a case for 2.
     */
    private static final int DATABASE_VERSION = 2;
    private static final String DATABASE_NAME = "nr2.db";

    /**
     * The framework opens or creates "nr2.db". It calls onCreate when the file does not exist and
     * onUpgrade when the stored version is lower than DATABASE_VERSION.
     */
    public DBOpenHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Book columns after currentspine have defaults or may be NULL. Inserts that name only the
        // first eleven columns, as AddDefaultBooksInDB does, leave speed at '0', speaker at '-1',
        // and readper, filesize, version and islocalvoice at 0.
        String CREATE_BOOK = "CREATE TABLE `book` (\n" +
                "\t`id`\tINTEGER PRIMARY KEY AUTOINCREMENT,\n" +
                "\t`localpath`\tVARCHAR(100) NULL,\n" +
                "\t`sourcepath`\tVARCHAR(100) NULL,\n" +
                "\t`source`\tVARCHAR(20),\n" +
                "\t`type`\tVARCHAR(20),\n" +
                "\t`urlbookid`\tVARCHAR(100) NULL,\n" +
                "\t`synstatus`\tVARCHAR(20),\n" +
                "\t`currentsentence`\tINTEGER,\n" +
                "\t`currentspine`\tINTEGER,\n" +
                "\t`ctime`\tVARCHAR(60) NULL,\n" +
                "\t`opentime`\tDATE,\n" +
                "\t`speed`\tVARCHAR(5) DEFAULT '0',\n" +
                "\t`speaker`\tVARCHAR(20) DEFAULT '-1',\n" +
                "\t`readper`\tINTEGER DEFAULT 0,\n" +
                "\t`filesize`\tINTEGER DEFAULT 0,\n" +
                "\t`version`\tINTEGER DEFAULT 0,\n" +
                "\t`htmlpath`\tVARCHAR(200) NULL,\n" +
                "\t`coverpath`\tVARCHAR(200) NULL,\n" +
                "\t`allcharsnum`\tTEXT NULL,\n" +
                "\t`pagestart`\tVARCHAR(20) NULL,\n" +
                "\t`pageend`\tVARCHAR(20) NULL,\n" +
                "\t`islocalvoice`\tINTEGER DEFAULT 0\n" +
                ");";

        String CREATE_BOOKSENTENCEAUDIO = "CREATE TABLE `booksentenceaudio` (\n" +
                "\t`id`\tINTEGER PRIMARY KEY AUTOINCREMENT,\n" +
                "\t`bookid`\tVARCHAR(100) NULL,\n" +
                "\t`sentxt`\tTEXT NULL,\n" +
                "\t`pageindex`\tINTEGER,\n" +
                "\t`sentenceindex`\tINTEGER,\n" +
                "\t`speaker`\tVARCHAR(20) NULL,\n" +
                "\t`speed`\tVARCHAR(10) NULL,\n" +
                "\t`status`\tINTEGER,\n" +
                "\t`mp3url`\tVARCHAR(100) NULL,\n" +
                "\t`ctime`\tVARCHAR(60) NULL,\n" +
                "\t`version`\tINTEGER DEFAULT 0\n" +
                ");";

        String CREATE_AUDIO = "CREATE TABLE `audio` (\n" +
                "\t`id`\tINTEGER PRIMARY KEY AUTOINCREMENT,\n" +
                "\t`audiopath`\tVARCHAR(100),\n" +
                "\t`txtpath`\tVARCHAR(100) NULL,\n" +
                "\t`bookid`\tINTEGER,\n" +
                "\t`pageindex`\tINTEGER,\n" +
                "\t`ctime`\tVARCHAR(60) NULL,\n" +
                "\t`status`\tVARCHAR(100)\n" +
                ");";

        String CREATE_IMAGE = "CREATE TABLE `image` (\n" +
                "\t`id`\tINTEGER PRIMARY KEY AUTOINCREMENT,\n" +
                "\t`sourcepath`\tVARCHAR(100) NULL,\n" +
                "\t`audiopath`\tVARCHAR(100),\n" +
                "\t`txtpath`\tVARCHAR(100) NULL,\n" +
                "\t`imagepath`\tVARCHAR(100),\n" +
                "\t`pdfpath`\tVARCHAR(100),\n" +
                "\t`bookid`\tINTEGER,\n" +
                "\t`urlbookid`\tVARCHAR(100) NULL,\n" +
                "\t`pageindex`\tINTEGER,\n" +
                "\t`ctime`\tVARCHAR(60) NULL,\n" +
                "\t`status`\tVARCHAR(100),\n" +
                "\t`synstatus`\tVARCHAR(100)\n" +
                ");";

        String CREATE_BOOKMARK = "CREATE TABLE `bookmark` (\n" +
                "\t`id`\tINTEGER PRIMARY KEY AUTOINCREMENT,\n" +
                "\t`bookid`\tINTEGER,\n" +
                "\t`chapterindex`\tINTEGER NULL,\n" +
                "\t`pageindex`\tINTEGER,\n" +
                "\t`sentenceindex`\tINTEGER,\n" +
                "\t`sentence`\tVARCHAR(100),\n" +
                "\t`ctime`\tVARCHAR(60) NULL\n" +
                ");";

        String CREATE_WEBHISTORY = "CREATE TABLE `webhistory` (\n" +
                "\t`id`\tINTEGER PRIMARY KEY AUTOINCREMENT,\n" +
                "\t`history`\tVARCHAR(200),\n" +
                "\t`ctime`\tVARCHAR(60) NULL\n" +
                ");";

        String CREATE_PETABLE = "CREATE TABLE `petable` (\n" +
                "\t`id`\tINTEGER PRIMARY KEY AUTOINCREMENT,\n" +
                "\t`sword`\tVARCHAR(200) NULL,\n" +
                "\t`dword`\tVARCHAR(200) NULL\n" +
                ");";

        String CREATE_PDFSENTENCE = "CREATE TABLE `pdfsentence` (\n" +
                "\t`id`\tINTEGER PRIMARY KEY AUTOINCREMENT,\n" +
                "\t`bookid`\tINTEGER,\n" +
                "\t`chapterindex`\tINTEGER NULL,\n" +
                "\t`sentence`\tTEXT NULL\n" +
                ");";


        // None of these tables declares a foreign key, so their order does not matter. All of them
        // must exist before the seeding calls below insert into book and petable.
        db.execSQL(CREATE_BOOK);
        db.execSQL(CREATE_AUDIO);
        db.execSQL(CREATE_IMAGE);
        db.execSQL(CREATE_BOOKMARK);
        db.execSQL(CREATE_WEBHISTORY);
        db.execSQL(CREATE_BOOKSENTENCEAUDIO);
        db.execSQL(CREATE_PETABLE);
        db.execSQL(CREATE_PDFSENTENCE);

        // Each bundled book becomes one book row with its asset URL as the path and its size read
        // when the row is created.
        AddDefaultBooksInDB(db, "Welcome to NaturalReader text-to-speech software.txt", "txt");
        AddDefaultBooksInDB(db, "Alice.pdf", "pdf");
        AddDefaultBooksInDB(db, "THE-ADVENTURES-OF-SHERLOCK-HOLMES.pdf", "pdf");

        // Each call adds one petable row that pairs the text in sword with the text in dword, for
        // example "OCR" with "O C R".
        this.addDefaultPE(db, "OCR", "O C R");
        this.addDefaultPE(db, "ibooks", "i books");
        this.addDefaultPE(db, "ebook", "e book");
        this.addDefaultPE(db, "epub", "e pub");
        this.addDefaultPE(db, "eBooks", "E books");
        this.addDefaultPE(db, "eTextBooks", "E text books");
        this.addDefaultPE(db, "NaturalReader", "Natural Reader");
        this.addDefaultPE(db, "iCloud", "i cloud");
        this.addDefaultPE(db, "Paid", "payed");
    }

    /**
     * Passes both values as bound arguments, so quotes or other SQL characters in a word are
     * stored as written.
     */
    private void addDefaultPE(SQLiteDatabase db, String sword, String dword) {
        db.execSQL("insert into petable(sword,dword) values(?,?)", new Object[]{sword, dword});
    }

    /**
     * Builds a Book only to hold the values for one INSERT into book; the object itself is not
     * stored anywhere else.
     */
    private void AddDefaultBooksInDB(SQLiteDatabase db, String _fileName, String _type) {
        Book book = new Book();
        book.source = "inside";
        // The same asset URL goes into both sourcepath and localpath. deleteoldbook depends on
        // this, since it finds seeded rows by rebuilding the URL from the file name.
        String _filePath = "file:///android_asset/" + _fileName;
        book.sourcePath = _filePath;
        book.type = _type;
        book.localPath = _filePath;
        book.currentSentence = 0;
        book.currentSpine = 0;
        Date date = new Date();
        // SimpleDateFormat uses the device's default time zone, so ctime is local time stored as
        // text in the form yyyy-MM-dd HH:mm:ss, which is 19 characters.
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        book.cTime = format.format(date);
        book.openTime = new Date();
        // Every seeded row starts with synstatus "newadd" and reading position 0/0.
        book.synStatus = "newadd";
        book.filesize = InputStreamUtils.getfilesize(ContextUtil.getContext(), _filePath);
        // The eleven bound values match the eleven named columns in order; every other column
        // takes its default from the CREATE statement.
        db.execSQL("insert into book(localpath,sourcepath,source,type,urlbookid,synstatus,currentsentence,currentspine,ctime,opentime,filesize) values(?,?,?,?,?,?,?,?,?,?,?)",
                new Object[]{book.localPath, book.sourcePath, book.source, book.type, book.urlBookID, book.synStatus, book.currentSentence, book.currentSpine, book.cTime, book.openTime, book.filesize});
    }

    /**
     * Removes every book row whose sourcepath is this asset URL, along with any reading position
     * saved in those rows.
     */
    private void deleteoldbook(SQLiteDatabase db, String _fileName) {
        String _filePath = "file:///android_asset/" + _fileName;
        db.execSQL("DELETE FROM book where sourcepath=?",
                new Object[]{_filePath});
    }


    /**
     * Must keep the same columns as the CREATE_BOOK built inside onCreate, because onUpgrade uses
     * this copy to rebuild book.
     */
    private String CREATE_BOOK = "CREATE TABLE `book` (\n" +
            "\t`id`\tINTEGER PRIMARY KEY AUTOINCREMENT,\n" +
            "\t`localpath`\tVARCHAR(100) NULL,\n" +
            "\t`sourcepath`\tVARCHAR(100) NULL,\n" +
            "\t`source`\tVARCHAR(20),\n" +
            "\t`type`\tVARCHAR(20),\n" +
            "\t`urlbookid`\tVARCHAR(100) NULL,\n" +
            "\t`synstatus`\tVARCHAR(20),\n" +
            "\t`currentsentence`\tINTEGER,\n" +
            "\t`currentspine`\tINTEGER,\n" +
            "\t`ctime`\tVARCHAR(60) NULL,\n" +
            "\t`opentime`\tDATE,\n" +
            "\t`speed`\tVARCHAR(5) DEFAULT '0',\n" +
            "\t`speaker`\tVARCHAR(20) DEFAULT '-1',\n" +
            "\t`readper`\tINTEGER DEFAULT 0,\n" +
            "\t`filesize`\tINTEGER DEFAULT 0,\n" +
            "\t`version`\tINTEGER DEFAULT 0,\n" +
            "\t`htmlpath`\tVARCHAR(200) NULL,\n" +
            "\t`coverpath`\tVARCHAR(200) NULL,\n" +
            "\t`allcharsnum`\tTEXT NULL,\n" +
            "\t`pagestart`\tVARCHAR(20) NULL,\n" +
            "\t`pageend`\tVARCHAR(20) NULL,\n" +
            "\t`islocalvoice`\tINTEGER DEFAULT 0\n" +
            ");";

    /**
     * The first step of the book migration: the old table keeps its rows under a temporary name
     * while a new book table is created.
     */
    private String CREATE_TEMP_BOOK = "alter table book rename to _temp_book";

    /**
     * Copies each old row and appends eleven fixed values for the columns from speed through
     * islocalvoice. The insert succeeds only when _temp_book has exactly eleven fewer columns than
     * the 22 in CREATE_BOOK, meaning id through opentime; otherwise it throws.
     */
    private String INSERT_DATA = "insert into book select *,'0','-1',0,0,0,null,null,null,null,null,0 from _temp_book";

    /**
     * Removes the temporary table once its rows have been copied into the new book table.
     */
    private String DROP_BOOK = "drop table _temp_book";


    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The switch tests newVersion, not oldVersion. Every upgrade that reaches version 2 takes
        // this branch, whatever version the database started from.
        switch ((newVersion)) {
            case 2:
                // Order matters: rename, create, copy, drop. Creating book before the rename would
                // fail because the name is still in use.
                try {
                    db.execSQL(CREATE_TEMP_BOOK);
                    db.execSQL(CREATE_BOOK);
                    db.execSQL(INSERT_DATA);
                    db.execSQL(DROP_BOOK);
                } catch (Exception e) {
                    // If any migration step throws, book is dropped and recreated empty, so all
                    // saved book rows and reading positions are lost on this path.
                    db.execSQL("DROP TABLE IF EXISTS book");
                    db.execSQL(CREATE_BOOK);
                }

                // These drops discard every stored row in the seven non-book tables. The CREATE
                // TABLE statements further down depend on these tables being gone.
                db.execSQL("DROP TABLE IF EXISTS audio");
                db.execSQL("DROP TABLE IF EXISTS image");
                db.execSQL("DROP TABLE IF EXISTS webhistory");
                db.execSQL("DROP TABLE IF EXISTS bookmark");
                db.execSQL("DROP TABLE IF EXISTS booksentenceaudio");
                db.execSQL("DROP TABLE IF EXISTS pdfsentence");
                db.execSQL("DROP TABLE IF EXISTS petable");
                break;
        }

        // These definitions repeat the ones in onCreate, so a column change has to be made in both
        // places.
        String CREATE_BOOKSENTENCEAUDIO = "CREATE TABLE `booksentenceaudio` (\n" +
                "\t`id`\tINTEGER PRIMARY KEY AUTOINCREMENT,\n" +
                "\t`bookid`\tVARCHAR(100) NULL,\n" +
                "\t`sentxt`\tTEXT NULL,\n" +
                "\t`pageindex`\tINTEGER,\n" +
                "\t`sentenceindex`\tINTEGER,\n" +
                "\t`speaker`\tVARCHAR(20) NULL,\n" +
                "\t`speed`\tVARCHAR(10) NULL,\n" +
                "\t`status`\tINTEGER,\n" +
                "\t`mp3url`\tVARCHAR(100) NULL,\n" +
                "\t`ctime`\tVARCHAR(60) NULL,\n" +
                "\t`version`\tINTEGER DEFAULT 0\n" +
                ");";

        String CREATE_AUDIO = "CREATE TABLE `audio` (\n" +
                "\t`id`\tINTEGER PRIMARY KEY AUTOINCREMENT,\n" +
                "\t`audiopath`\tVARCHAR(100),\n" +
                "\t`txtpath`\tVARCHAR(100) NULL,\n" +
                "\t`bookid`\tINTEGER,\n" +
                "\t`pageindex`\tINTEGER,\n" +
                "\t`ctime`\tVARCHAR(60) NULL,\n" +
                "\t`status`\tVARCHAR(100)\n" +
                ");";

        String CREATE_IMAGE = "CREATE TABLE `image` (\n" +
                "\t`id`\tINTEGER PRIMARY KEY AUTOINCREMENT,\n" +
                "\t`sourcepath`\tVARCHAR(100) NULL,\n" +
                "\t`audiopath`\tVARCHAR(100),\n" +
                "\t`txtpath`\tVARCHAR(100) NULL,\n" +
                "\t`imagepath`\tVARCHAR(100),\n" +
                "\t`pdfpath`\tVARCHAR(100),\n" +
                "\t`bookid`\tINTEGER,\n" +
                "\t`urlbookid`\tVARCHAR(100) NULL,\n" +
                "\t`pageindex`\tINTEGER,\n" +
                "\t`ctime`\tVARCHAR(60) NULL,\n" +
                "\t`status`\tVARCHAR(100),\n" +
                "\t`synstatus`\tVARCHAR(100)\n" +
                ");";

        String CREATE_BOOKMARK = "CREATE TABLE `bookmark` (\n" +
                "\t`id`\tINTEGER PRIMARY KEY AUTOINCREMENT,\n" +
                "\t`bookid`\tINTEGER,\n" +
                "\t`chapterindex`\tINTEGER NULL,\n" +
                "\t`pageindex`\tINTEGER,\n" +
                "\t`sentenceindex`\tINTEGER,\n" +
                "\t`sentence`\tVARCHAR(100),\n" +
                "\t`ctime`\tVARCHAR(60) NULL\n" +
                ");";

        String CREATE_WEBHISTORY = "CREATE TABLE `webhistory` (\n" +
                "\t`id`\tINTEGER PRIMARY KEY AUTOINCREMENT,\n" +
                "\t`history`\tVARCHAR(200),\n" +
                "\t`ctime`\tVARCHAR(60) NULL\n" +
                ");";

        String CREATE_PETABLE = "CREATE TABLE `petable` (\n" +
                "\t`id`\tINTEGER PRIMARY KEY AUTOINCREMENT,\n" +
                "\t`sword`\tVARCHAR(200) NULL,\n" +
                "\t`dword`\tVARCHAR(200) NULL\n" +
                ");";

        String CREATE_PDFSENTENCE = "CREATE TABLE `pdfsentence` (\n" +
                "\t`id`\tINTEGER PRIMARY KEY AUTOINCREMENT,\n" +
                "\t`bookid`\tINTEGER,\n" +
                "\t`chapterindex`\tINTEGER NULL,\n" +
                "\t`sentence`\tTEXT NULL\n" +
                ");";

        // These statements have no IF NOT EXISTS, so they work only after the version-2 branch
        // above has dropped the tables.
        db.execSQL(CREATE_AUDIO);
        db.execSQL(CREATE_IMAGE);
        db.execSQL(CREATE_BOOKMARK);
        db.execSQL(CREATE_WEBHISTORY);
        db.execSQL(CREATE_BOOKSENTENCEAUDIO);
        db.execSQL(CREATE_PETABLE);
        db.execSQL(CREATE_PDFSENTENCE);

        // Removes the earlier seeded rows by asset URL before adding the current bundled books
        // again.
        deleteoldbook(db, "Welcome to NaturalReader text-to-speech software.txt");
        deleteoldbook(db, "Alice's Adventures in Wonderland.epub");
        AddDefaultBooksInDB(db, "Welcome to NaturalReader text-to-speech software.txt", "txt");
        AddDefaultBooksInDB(db, "Alice.pdf", "pdf");
        AddDefaultBooksInDB(db, "THE-ADVENTURES-OF-SHERLOCK-HOLMES.pdf", "pdf");

        // petable was dropped above, so its default pairs have to be inserted again.
        this.addDefaultPE(db, "OCR", "O C R");
        this.addDefaultPE(db, "ibooks", "i books");
        this.addDefaultPE(db, "ebook", "e book");
        this.addDefaultPE(db, "epub", "e pub");
        this.addDefaultPE(db, "eBooks", "E books");
        this.addDefaultPE(db, "eTextBooks", "E text books");
        this.addDefaultPE(db, "NaturalReader", "Natural Reader");
        this.addDefaultPE(db, "iCloud", "i cloud");
        this.addDefaultPE(db, "Paid", "payed");
    }
}
