/*
 * Exercises the library screens of MainActivity against the book table in BookList. The tests
 * cover sorting and filtering the grid, pull-to-refresh in list mode, long-press delete, opening a
 * book into ReaderActivity, downloading cloud books first, making covers, and the table's own add,
 * update and delete. Books are seeded through Lib.book, Lib.cloud and Lib.add before Lib.launch,
 * so the library loads them on start. Titles are compared through Lib.titles limited to each
 * test's own names, because other rows can already be listed. Global.g_isGoogleEngineInstall is
 * false after Lib.reset, so the first tap on a book raises an engine prompt that open answers
 * first.
 */
package com.talnerio.naturalreader.library;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.talnerio.naturalreader.Bean.AppExtend;
import com.talnerio.naturalreader.Bean.Global;
import com.talnerio.naturalreader.DataModule.Audio;
import com.talnerio.naturalreader.DataModule.Book;
import com.talnerio.naturalreader.DataModule.BookList;
import com.talnerio.naturalreader.DataModule.DBOpenHelper;
import com.talnerio.naturalreader.DataModule.Image;
import com.talnerio.naturalreader.Host;
import com.talnerio.naturalreader.R;
import com.talnerio.naturalreader.StandIn;
import com.talnerio.naturalreader.activities.MainActivity;
import com.talnerio.naturalreader.activities.ReaderActivity;
import com.talnerio.naturalreader.fragment.MyLibraryFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;

import nl.siegmann.epublib.domain.Resource;
import nl.siegmann.epublib.epub.EpubWriter;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;

/** The library (NewLibraryFragment, and MyLibraryFragment when shown) and the book rows it rests on. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

    @Before
    @After
    public void reset() throws Exception {
        Lib.reset();
    }

    private static GridView grid(MainActivity main) {
        return (GridView) main.findViewById(R.id.gvthumblist);
    }

    /** Taps a book, answering the "Recommended TTS engine" prompt with Cancel when it comes. */
    private static void open(AdapterView<?> v, String title) {
        int pos = Lib.position(v, title);
        // With the engine flag false, the first click only raises the Recommended TTS engine
        // dialog and Cancel dismisses it. The second click is the one that opens the book; when
        // the flag is true the dialog is skipped and a single click is made.
        if (!Global.g_isGoogleEngineInstall) {
            v.performItemClick(null, pos, 0);
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            Host.run(100);
        }
        v.performItemClick(null, pos, 0);
    }

    @Test
    public void sortsByDateTitleAndSizeAndKeepsTheChoice() throws Exception {
        // Dates and sizes are chosen so each order differs: a is oldest at 1 KB, b is in the
        // middle at 3 KB, and c is newest at 2 KB.
        Lib.book("b.txt", "SD", "2020-01-02 10:00:00", 3);
        Lib.book("a.txt", "SD", "2020-01-01 10:00:00", 1);
        Lib.book("c.txt", "SD", "2020-01-03 10:00:00", 2);
        String[] mine = {"a.txt", "b.txt", "c.txt"};
        MainActivity main = Lib.launch();
        assertEquals(asList("a.txt", "b.txt", "c.txt"), Lib.titles(grid(main), mine));
        // Sort row 0 puts the newest first: c (Jan 3), b (Jan 2), then a (Jan 1).
        Lib.pick(main, R.id.rlsortlist, 0);
        assertEquals(asList("c.txt", "b.txt", "a.txt"), Lib.titles(grid(main), mine));
        // Sort row 2 is Size, largest first: b at 3 KB, c at 2 KB, then a at 1 KB.
        Lib.pick(main, R.id.rlsortlist, 2);
        assertEquals(asList("b.txt", "c.txt", "a.txt"), Lib.titles(grid(main), mine));

        // A second reset and launch act as a restart; the size order survives it, so the choice is
        // kept outside the static fields that reset clears.
        Lib.reset();
        main = Lib.launch();
        assertEquals(asList("b.txt", "c.txt", "a.txt"), Lib.titles(grid(main), mine));
        main.findViewById(R.id.rlsortlist).performClick();
        ListView items = (ListView) main.findViewById(R.id.lvsortitems);
        // The stored choice, row 2, shows its tick, while row 1 hides it.
        assertEquals(View.VISIBLE, items.getAdapter().getView(2, null, items).findViewById(R.id.ivselect).getVisibility());
        View row = items.getAdapter().getView(1, null, items);
        assertEquals(View.GONE, row.findViewById(R.id.ivselect).getVisibility());
        // a row view reused for another option shows that option
        assertEquals(View.VISIBLE, items.getAdapter().getView(2, row, items).findViewById(R.id.ivselect).getVisibility());
        // Checking the label on the reused view shows that getView rebinds the text as well as the
        // tick.
        assertEquals("Size", ((TextView) row.findViewById(R.id.tvsortitem)).getText().toString());
    }

    @Test
    public void filtersBySourceAndReadState() throws Exception {
        String[] sources = {"Input", "Webpage", "Dropbox", "Onedrive", "GoogleDrive", "Sync"};
        String[] names = {"Input_20200101.txt", "Web.txt", "Drop.txt", "One.txt", "Drive.txt", "Synced.txt"};
        for (int i = 0; i < sources.length; i++) Lib.book(names[i], sources[i], "2020-01-01 10:00:00", 1);
        // The row marked 50% read here is the one that filter 1 must leave out, which the expected
        // lists show as Drop.txt.
        Book read = BookList.sharedInstance().getBooks().get(3);
        read.readper = 50;
        BookList.sharedInstance().updateABook(read);
        // An undownloaded cloud row; the expected lists put it under filters 0 and 1 and under the
        // last filter beside Synced.txt.
        Lib.cloud("http://api.reader-service.example/v2/files/art/1/Cloud.txt", "Cloud article");
        // The Input book is matched by the title "Input" rather than its file name, since that is
        // the title the grid shows for Input_20200101.txt.
        String[] mine = {"Input", "Web.txt", "Drop.txt", "One.txt", "Drive.txt", "Synced.txt", "Cloud article"};
        List<List<String>> expected = asList(
                asList("Cloud article", "Drive.txt", "Drop.txt", "Input", "One.txt", "Synced.txt", "Web.txt"),
                asList("Cloud article", "Drive.txt", "Input", "One.txt", "Synced.txt", "Web.txt"),
                asList("Input"), asList("Web.txt"), asList("Drop.txt"), asList("One.txt"), asList("Drive.txt"),
                asList("Cloud article", "Synced.txt"));
        MainActivity main = Lib.launch();
        // Each of the eight filter rows is picked in turn. The header text must equal
        // AppExtend.filteritems at that index, and that same text is the failure message when the
        // titles differ.
        for (int i = 0; i < 8; i++) {
            Lib.pick(main, R.id.rlfilterlist, i);
            assertEquals(AppExtend.filteritems[i], ((TextView) main.findViewById(R.id.alltxtview)).getText().toString());
            assertEquals(AppExtend.filteritems[i], expected.get(i), Lib.titles(grid(main), mine));
        }
    }

    @Test
    public void aBookThatCannotBeListedLeavesTheOthersListed() throws Exception {
        Lib.book("Older.txt", "SD", "2020-01-01 10:00:00", 1);
        // A row with a null type is added after Older.txt; the launch must still list Older.txt
        // instead of failing on the bad row.
        Lib.add(new File(Environment.getExternalStorageDirectory(), "Untyped").getPath(), "Untyped", null, "SD", "2020-01-02 10:00:00");
        assertEquals(asList("Older.txt"), Lib.titles(grid(Lib.launch()), "Older.txt"));
    }

    @Test
    public void listViewPullsToRefreshAndGridComesBack() throws Exception {
        MainActivity main = Lib.launch();
        ListView list = (ListView) main.findViewById(R.id.lvdoclist);
        // btviewselect toggles between the list and the grid; one click shows the list and hides
        // the grid.
        main.findViewById(R.id.btviewselect).performClick();
        assertEquals(asList(View.VISIBLE, View.GONE), asList(list.getVisibility(), grid(main).getVisibility()));

        Lib.book("Later.txt", "SD", "2020-01-01 10:00:00", 1);
        // A book added after launch is not in the list until the list is dragged down, and the
        // pull reloads it from the table.
        assertEquals(asList(), Lib.titles(list, "Later.txt"));
        Host.run(200);
        Lib.pull(list);
        Host.run(200);
        assertEquals(asList("Later.txt"), Lib.titles(list, "Later.txt"));
        // The list adapter's row 0 is the pull header, whose text then contains Last updated.
        assertTrue(((TextView) list.getAdapter().getView(0, null, list)).getText().toString().contains("Last updated"));

        main.findViewById(R.id.btviewselect).performClick();
        assertEquals(asList(View.GONE, View.VISIBLE), asList(list.getVisibility(), grid(main).getVisibility()));
        // Switching back to the grid shows the same reloaded rows.
        assertEquals(asList("Later.txt"), Lib.titles(grid(main), "Later.txt"));
    }

    @Test
    public void longPressDeleteRemovesTheRowItsAudioAndHtml() throws Exception {
        Book b = Lib.book("Old.txt", "SD", "2020-01-01 10:00:00", 1);
        File html = new File(Environment.getExternalStorageDirectory(), "Old.html");
        File mp3 = new File(Environment.getExternalStorageDirectory(), "Old-0.mp3");
        Files.write(html.toPath(), new byte[1]);
        Files.write(mp3.toPath(), new byte[1]);
        // The html path is stored in the book row, and the mp3 is recorded in booksentenceaudio
        // with status 2, so the delete has both files and both rows to remove.
        b.htmlpath = html.getPath();
        BookList.sharedInstance().updateABook(b);
        DBOpenHelper db = new DBOpenHelper(RuntimeEnvironment.getApplication());
        db.getWritableDatabase().execSQL("insert into booksentenceaudio(bookid,mp3url,status) values(?,?,2)", new Object[]{b._id.toString(), mp3.getPath()});

        MainActivity main = Lib.launch();
        main.findViewById(R.id.btviewselect).performClick();
        Host.run(200);
        ListView list = (ListView) main.findViewById(R.id.lvdoclist);
        Lib.longPressDelete(list, Lib.position(list, "Old.txt"));

        assertEquals(asList(), Lib.titles(list, "Old.txt"));
        String id = b._id.toString();
        // One query adds the matching counts from book and booksentenceaudio; a total of 0 means
        // both rows are gone.
        Cursor c = db.getReadableDatabase().rawQuery("select (select count(*) from book where id=?) + (select count(*) from booksentenceaudio where bookid=?)", new String[]{id, id});
        c.moveToFirst();
        assertEquals(0, c.getInt(0));
        assertFalse(html.exists() || mp3.exists());
    }

    @Test
    public void tappingABookOpensTheReaderAfterTheEnginePrompt() throws Exception {
        Book b = Lib.book("Read me.txt", "SD", "2020-01-01 10:00:00", 1);
        MainActivity main = Lib.launch();
        open(grid(main), "Read me.txt");
        assertEquals(ReaderActivity.class.getName(), Lib.next(main).getComponent().getClassName());
        // After the reader starts, Global.g_book holds the opened row, matched here by _id.
        assertEquals(b._id, Global.g_book._id);
    }

    @Test
    public void cloudBookIsDownloadedBeforeTheReaderOpens() throws Exception {
        // Signs in first and stores the tokens, because the pull in MyLibraryFragment below is
        // expected to bring back the cloud list.
        Lib.cloudLogin();
        MainActivity main = Lib.launch();
        // MyLibraryFragment is swapped into the container by hand and given 500 ms to lay out
        // before the pull.
        main.getFragmentManager().beginTransaction().replace(R.id.frame_container, new MyLibraryFragment()).commit();
        Host.run(500);
        Lib.pull(main.findViewById(R.id.listView));
        // Waits until the first row from getBooks is a cloud row; it is saved as newadd, meaning
        // not yet downloaded.
        Lib.await(() -> "cloud".equals(BookList.sharedInstance().getBooks().get(0).source));
        assertEquals("newadd", BookList.sharedInstance().getBooks().get(0).synStatus);
        // displayView(1) returns to the grid library, where the new Welcome row is tapped.
        main.displayView(1);
        Host.run(500);

        open(grid(main), "Welcome");
        // A one-element array lets the lambda pass the intent it found back out to the test.
        Intent[] it = {null};
        Lib.await(() -> (it[0] = Lib.next(main)) != null);
        assertEquals(ReaderActivity.class.getName(), it[0].getComponent().getClassName());
        Book row = BookList.sharedInstance().findAll().get(0);
        // After the download, the row is marked downloaded, its localPath points to
        // naturalreader/download/Welcome.txt holding the fetched text, and Global.g_book uses that
        // path.
        assertEquals("downloaded", row.synStatus);
        assertEquals(new File(Environment.getExternalStorageDirectory(), "naturalreader/download/Welcome.txt").getPath(), row.localPath);
        assertTrue(new String(Files.readAllBytes(new File(row.localPath).toPath())).startsWith("Welcome to the cloud library."));
        assertEquals(row.localPath, Global.g_book.localPath);
    }

    @Test
    public void failedCloudDownloadSaysSoAndKeepsTheBookToFetch() throws Exception {
        StandIn.start();
        // This cloud row's download is expected to fail.
        Lib.cloud("http://api.reader-service.example/v2/files/art/none/Missing.txt", "Missing");
        MainActivity main = Lib.launch();
        open(grid(main), "Missing");
        Lib.await(() -> ShadowToast.getTextOfLatestToast() != null);
        // The extra 500 ms lets any later toast or activity start happen before the checks read
        // them.
        Host.run(500);
        assertEquals("Download failed, please try again later.", ShadowToast.getTextOfLatestToast());
        // No reader is started and the row stays newadd, so a later tap can fetch it again.
        assertNull(Lib.next(main));
        assertEquals("newadd", BookList.sharedInstance().findAll().get(0).synStatus);
    }

    @Test
    public void pdfAndEpubCoversAreMadeAndKept() throws Exception {
        nl.siegmann.epublib.domain.Book epub = new nl.siegmann.epublib.domain.Book();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(30, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        epub.setCoverImage(new Resource(png.toByteArray(), "cover.png"));
        epub.addSection("One", new Resource("<html><body><p>One.</p></body></html>".getBytes(), "one.html"));
        // A real EPUB with a 30×40 PNG cover is written first; Lib.book then finds the file
        // already there and adds the row without overwriting it, so the kb of 0 is ignored.
        try (FileOutputStream out = new FileOutputStream(new File(Environment.getExternalStorageDirectory(), "Covered.epub"))) {
            new EpubWriter().write(epub, out);
        }
        Lib.book("Covered.epub", "SD", "2020-01-01 10:00:00", 0);

        MainActivity main = Lib.launch();
        // Every epub or pdf row, not only this one, must have a cover path that exists after
        // launch; the failure message names the book's file.
        for (Book b : BookList.sharedInstance().findAll()) {
            if (b.type.equals("epub") || b.type.equals("pdf")) {
                assertNotNull(b.localPath, b.coverpath);
                assertTrue(new File(b.coverpath).exists());
            }
        }
        int i = Lib.position(grid(main), "Covered.epub");
        assertEquals(View.VISIBLE, grid(main).getAdapter().getView(i, null, grid(main)).findViewById(R.id.ivcoverimage).getVisibility());

        // with the temp folder gone the cover cannot be kept, but the library still lists every book
        File temp = new File(Environment.getExternalStorageDirectory(), "naturalreader/temp");
        // The launch above made this folder. Emptying it first is needed because File.delete
        // removes only an empty directory.
        for (File f : temp.listFiles()) f.delete();
        temp.delete();
        // Cover paths are cleared in memory, so the new MainActivity has to try making the covers
        // again.
        for (Book b : BookList.sharedInstance().getBooks()) b.coverpath = null;
        main = (MainActivity) Host.start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        // AppExtend.documentdatas must still hold one entry per book even though no cover could be
        // written.
        assertEquals(BookList.sharedInstance().getBooks().size(), AppExtend.documentdatas.size());
        assertTrue(Lib.position(grid(main), "Covered.epub") >= 0);
    }

    @Test
    public void audioAndImageRowsKeepTheirTime() throws Exception {
        BookList list = BookList.sharedInstance();
        Book b = Lib.book("Timed.txt", "SD", "2020-01-01 10:00:00", 1);
        Audio audio = new Audio();
        // The audio and image rows share one fixed Date. After both are reloaded from the table,
        // each must read back as that same instant.
        audio.cTime = new Date(1600000000000L);
        list.addAnAudioToBook(b, audio);
        Image image = new Image();
        image.cTime = audio.cTime;
        list.addAnImageToBook(b, image);
        list.refreshAudiosOfBook(b);
        list.refreshImagesOfBook(b);
        assertEquals(asList(audio.cTime, audio.cTime), asList(b.getAudios().get(0).cTime, b.getImages().get(0).cTime));
    }

    @Test
    public void olderLibraryListsDeletesAndOpensBooks() throws Exception {
        Book mine = Lib.book("Mine.txt", "SD", "2020-01-01 10:00:00", 1);
        Book other = Lib.book("Other.txt", "SD", "2020-01-01 10:00:00", 1);
        MainActivity main = Lib.launch();
        main.getFragmentManager().beginTransaction().replace(R.id.frame_container, new MyLibraryFragment()).commit();
        Host.run(500);
        ListView list = (ListView) main.findViewById(R.id.listView);
        TextView number = (TextView) main.findViewById(R.id.number);
        // The count includes rows beyond the two added here; 5 is the total with both books
        // present.
        assertEquals("5 documents", number.getText().toString());
        // Both books share a cTime, and Other.txt, added later, is listed above Mine.txt.
        assertEquals(asList("Other.txt", "Mine.txt"), Lib.titles(list, "Mine.txt", "Other.txt"));

        Lib.longPressDelete(list, Lib.position(list, "Mine.txt"));
        assertEquals("4 documents", number.getText().toString());
        assertEquals(asList("Other.txt"), Lib.titles(list, "Mine.txt", "Other.txt"));
        // The delete updates the count, the list and the table together.
        assertNull(BookList.sharedInstance().findABook(mine._id));

        // The engine prompt comes on this list as it does on the grid, so open is used here too.
        open(list, "Other.txt");
        assertEquals(ReaderActivity.class.getName(), Lib.next(main).getComponent().getClassName());
        assertEquals(other._id, Global.g_book._id);
    }

    @Test
    public void bookRowsOnePerFileUpdatedAndDeleted() throws Exception {
        BookList list = BookList.sharedInstance();
        Book a = Lib.book("Kept.txt", "SD", "2020-01-01 10:00:00", 3);
        int rows = list.findAll().size();
        // A 3 KB file gives filesize 3, and a new row starts with speed "0" and speaker "-1".
        assertEquals(asList(3, "0", "-1"), asList(a.filesize, list.findAll().get(0).speed, list.findAll().get(0).speaker));

        Book again = new Book();
        again.localPath = a.localPath;
        // Adding a Book whose localPath is already stored returns the existing id instead of
        // inserting a row, so findAll and getBooks keep their sizes.
        assertEquals((int) a._id, list.addABook(again));
        assertEquals(asList(rows, rows), asList(list.findAll().size(), list.getBooks().size()));

        a.readper = 40;
        a.synStatus = "downloaded";
        a.speaker = "-201";
        list.updateABook(a);
        Book row = list.findAll().get(0);
        // updateABook writes readper, synStatus and speaker but keeps cTime as first stored.
        assertEquals(asList(40, "downloaded", "-201", "2020-01-01 10:00:00"), asList(row.readper, row.synStatus, row.speaker, row.cTime));

        list.deleteABook(a);
        assertNull(list.findABook(a._id));
        // The delete removes the row from the table and from the in-memory list.
        assertEquals(asList(rows - 1, rows - 1), asList(list.findAll().size(), list.getBooks().size()));
    }
}
