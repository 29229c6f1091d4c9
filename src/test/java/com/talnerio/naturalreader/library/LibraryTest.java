package com.talnerio.naturalreader.library;

import android.app.AlertDialog;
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
import com.talnerio.naturalreader.DataModule.Book;
import com.talnerio.naturalreader.DataModule.BookList;
import com.talnerio.naturalreader.DataModule.DBOpenHelper;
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
import java.util.Arrays;
import java.util.List;

import nl.siegmann.epublib.domain.Resource;
import nl.siegmann.epublib.epub.EpubWriter;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The library screen (NewLibraryFragment): sort, filter, grid and list, refresh, delete, covers and opening books. */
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

    /** Taps a book as the user does, answering the "Recommended TTS engine" prompt with Cancel when it comes. */
    private static void open(AdapterView<?> v, String title, int offset) {
        int pos = -1;
        for (int i = 0; i < AppExtend.documentdatas.size(); i++) if (AppExtend.documentdatas.get(i).Title.equals(title)) pos = i;
        if (!Global.g_isGoogleEngineInstall) {
            v.performItemClick(null, pos + offset, 0);
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            Host.run(100);
        }
        v.performItemClick(null, pos + offset, 0);
    }

    @Test
    public void sortsByDateTitleAndSizeAndKeepsTheChoice() throws Exception {
        Lib.book("b.txt", "SD", "2020-01-02 10:00:00", 3);
        Lib.book("a.txt", "SD", "2020-01-01 10:00:00", 1);
        Lib.book("c.txt", "SD", "2020-01-03 10:00:00", 2);
        String[] mine = {"a.txt", "b.txt", "c.txt"};
        MainActivity main = Lib.launch();
        assertEquals(asList("a.txt", "b.txt", "c.txt"), Lib.titles(grid(main), mine));
        Lib.pick(main, R.id.rlsortlist, 0);
        assertEquals(asList("c.txt", "b.txt", "a.txt"), Lib.titles(grid(main), mine));
        Lib.pick(main, R.id.rlsortlist, 2);
        assertEquals(asList("b.txt", "c.txt", "a.txt"), Lib.titles(grid(main), mine));
        assertEquals(2, Lib.config().getSortType());

        Lib.reset();
        main = Lib.launch();
        assertEquals(asList("b.txt", "c.txt", "a.txt"), Lib.titles(grid(main), mine));
        main.findViewById(R.id.rlsortlist).performClick();
        ListView items = (ListView) main.findViewById(R.id.lvsortitems);
        assertEquals(View.VISIBLE, items.getAdapter().getView(2, null, items).findViewById(R.id.ivselect).getVisibility());
        assertEquals(View.GONE, items.getAdapter().getView(1, null, items).findViewById(R.id.ivselect).getVisibility());
    }

    @Test
    public void filtersBySourceAndReadState() throws Exception {
        String[] sources = {"Input", "Webpage", "Dropbox", "Onedrive", "GoogleDrive", "Sync"};
        String[] names = {"Input_20200101.txt", "Web.txt", "Drop.txt", "One.txt", "Drive.txt", "Synced.txt"};
        for (int i = 0; i < sources.length; i++) Lib.book(names[i], sources[i], "2020-01-01 10:00:00", 1);
        Book read = BookList.sharedInstance().getBooks().get(3);
        read.readper = 50;
        BookList.sharedInstance().updateABook(read);
        Book cloud = new Book();
        cloud.localPath = "http://api.reader-service.example/v2/files/art/1/Cloud.txt";
        cloud.sourcePath = "Cloud article";
        cloud.type = "txt";
        cloud.source = "cloud";
        cloud.synStatus = "newadd";
        cloud.cTime = "2020-01-01 10:00:00";
        Lib.add(cloud);
        String[] mine = {"Input", "Web.txt", "Drop.txt", "One.txt", "Drive.txt", "Synced.txt", "Cloud article"};
        List<List<String>> expected = asList(
                asList("Cloud article", "Drive.txt", "Drop.txt", "Input", "One.txt", "Synced.txt", "Web.txt"),
                asList("Cloud article", "Drive.txt", "Input", "One.txt", "Synced.txt", "Web.txt"),
                asList("Input"), asList("Web.txt"), asList("Drop.txt"), asList("One.txt"), asList("Drive.txt"),
                asList("Cloud article", "Synced.txt"));
        MainActivity main = Lib.launch();
        for (int i = 0; i < 8; i++) {
            Lib.pick(main, R.id.rlfilterlist, i);
            assertEquals(AppExtend.filteritems[i], ((TextView) main.findViewById(R.id.alltxtview)).getText().toString());
            assertEquals(AppExtend.filteritems[i], expected.get(i), Lib.titles(grid(main), mine));
        }
        assertEquals(7, Lib.config().getFilterType());
    }

    @Test
    public void listViewPullsToRefreshAndGridComesBack() throws Exception {
        MainActivity main = Lib.launch();
        ListView list = (ListView) main.findViewById(R.id.lvdoclist);
        main.findViewById(R.id.btviewselect).performClick();
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(View.GONE, grid(main).getVisibility());

        Lib.book("Later.txt", "SD", "2020-01-01 10:00:00", 1);
        assertEquals(asList(), Lib.titles(list, "Later.txt"));
        Host.run(200);
        Lib.pull(list);
        Host.run(200);
        assertEquals(asList("Later.txt"), Lib.titles(list, "Later.txt"));
        assertTrue(((TextView) list.getAdapter().getView(0, null, list)).getText().toString().contains("Last updated"));

        main.findViewById(R.id.btviewselect).performClick();
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(asList("Later.txt"), Lib.titles(grid(main), "Later.txt"));
        assertEquals(View.VISIBLE, grid(main).getVisibility());
    }

    @Test
    public void longPressDeleteRemovesTheRowItsAudioAndHtml() throws Exception {
        Book b = Lib.book("Old.txt", "SD", "2020-01-01 10:00:00", 1);
        File html = new File(Environment.getExternalStorageDirectory(), "Old.html");
        File mp3 = new File(Environment.getExternalStorageDirectory(), "Old-0.mp3");
        Files.write(html.toPath(), "<p>x</p>".getBytes());
        Files.write(mp3.toPath(), new byte[10]);
        b.htmlpath = html.getPath();
        BookList.sharedInstance().updateABook(b);
        DBOpenHelper db = new DBOpenHelper(RuntimeEnvironment.getApplication());
        db.getWritableDatabase().execSQL("insert into booksentenceaudio(bookid,mp3url,status) values(?,?,2)", new Object[]{b._id.toString(), mp3.getPath()});

        MainActivity main = Lib.launch();
        main.findViewById(R.id.btviewselect).performClick();
        Host.run(200);
        ListView list = (ListView) main.findViewById(R.id.lvdoclist);
        Lib.longPressDelete(list, 1 + Lib.titles(list).indexOf("Old.txt"));

        assertEquals(asList(), Lib.titles(list, "Old.txt"));
        Cursor c = db.getReadableDatabase().rawQuery("select (select count(*) from book where id=?) + (select count(*) from booksentenceaudio where bookid=?)", new String[]{b._id.toString(), b._id.toString()});
        c.moveToFirst();
        assertEquals(0, c.getInt(0));
        assertFalse(html.exists());
        assertFalse(mp3.exists());
    }

    @Test
    public void tappingABookOpensTheReaderAfterTheEnginePrompt() throws Exception {
        Book b = Lib.book("Read me.txt", "SD", "2020-01-01 10:00:00", 1);
        MainActivity main = Lib.launch();
        open(grid(main), "Read me.txt", 0);
        Intent it = Lib.next(main);
        assertEquals(ReaderActivity.class.getName(), it.getComponent().getClassName());
        assertEquals(b._id, Global.g_book._id);
    }

    @Test
    public void cloudBookIsDownloadedBeforeTheReaderOpens() throws Exception {
        Lib.cloudLogin();
        MainActivity main = Lib.launch();
        main.getFragmentManager().beginTransaction().replace(R.id.frame_container, new MyLibraryFragment()).commit();
        Host.run(500);
        Lib.pull(main.findViewById(R.id.listView));
        Lib.await(() -> "cloud".equals(BookList.sharedInstance().getBooks().get(0).source));
        assertEquals("newadd", BookList.sharedInstance().getBooks().get(0).synStatus);
        main.displayView(1);
        Host.run(500);

        open(grid(main), "Welcome", 0);
        Intent[] it = {null};
        Lib.await(() -> (it[0] = Lib.next(main)) != null);
        assertEquals(ReaderActivity.class.getName(), it[0].getComponent().getClassName());
        Book row = BookList.sharedInstance().findAll().get(0);
        assertEquals("downloaded", row.synStatus);
        assertEquals(new File(Environment.getExternalStorageDirectory(), "naturalreader/download/Welcome.txt").getPath(), row.localPath);
        assertTrue(new String(Files.readAllBytes(new File(row.localPath).toPath())).startsWith("Welcome to the cloud library."));
        assertEquals(row.localPath, Global.g_book.localPath);
    }

    @Test
    public void failedCloudDownloadSaysSoAndKeepsTheBookToFetch() throws Exception {
        StandIn.start();
        Book cloud = new Book();
        cloud.localPath = "http://api.reader-service.example/v2/files/art/none/Missing.txt";
        cloud.sourcePath = "Missing";
        cloud.type = "txt";
        cloud.source = "cloud";
        cloud.synStatus = "newadd";
        cloud.cTime = "2020-01-01 10:00:00";
        Lib.add(cloud);
        MainActivity main = Lib.launch();
        open(grid(main), "Missing", 0);
        Lib.await(() -> ShadowToast.getTextOfLatestToast() != null);
        Host.run(500);
        assertEquals("Download failed, please try again later.", ShadowToast.getTextOfLatestToast());
        assertNull(Lib.next(main));
        assertEquals("newadd", BookList.sharedInstance().findAll().get(0).synStatus);
    }

    @Test
    public void pdfAndEpubCoversAreMadeAndKept() throws Exception {
        nl.siegmann.epublib.domain.Book epub = new nl.siegmann.epublib.domain.Book();
        epub.getMetadata().addTitle("Covered");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(30, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        epub.setCoverImage(new Resource(png.toByteArray(), "cover.png"));
        epub.addSection("One", new Resource("<html><body><p>One.</p></body></html>".getBytes(), "one.html"));
        File f = new File(Environment.getExternalStorageDirectory(), "Covered.epub");
        try (FileOutputStream out = new FileOutputStream(f)) {
            new EpubWriter().write(epub, out);
        }
        Lib.book("Covered.epub", "SD", "2020-01-01 10:00:00", 0);

        MainActivity main = Lib.launch();
        for (Book b : BookList.sharedInstance().findAll()) {
            if (b.type.equals("epub") || b.type.equals("pdf")) {
                assertNotNull(b.localPath, b.coverpath);
                assertTrue(new File(b.coverpath).exists());
            }
        }
        int i = Lib.titles(grid(main)).indexOf("Covered.epub");
        View cell = grid(main).getAdapter().getView(i, null, grid(main));
        assertEquals(View.VISIBLE, cell.findViewById(R.id.ivcoverimage).getVisibility());
        assertTrue(Arrays.toString(AppExtend.documentdatas.toArray()), AppExtend.documentdatas.get(i).coverimage != null);
    }
}
