/*
 * Runs the app's networked calls under Robolectric after StandIn.start(): UploadtoAWS uploads, a
 * NetworkManage JSON request, and SynchronousManage uploading, listing and downloading of books.
 * Callbacks append strings to the shared events list. waitFor, or the polling loop in syncedBooks,
 * calls Host.run in 100 ms steps until enough results arrive or 60 seconds pass, and then the test
 * compares what was collected. Files are written under the external storage directory. setUp opens
 * BookList's database before each test because the sync tests add books to it. SynchronousManage
 * is a shared instance, so each test sets its callback or clears its task list before use.
 */
package com.talnerio.naturalreader.rest;

import android.os.Environment;

import com.talnerio.naturalreader.Bean.Global;
import com.talnerio.naturalreader.DataModule.Book;
import com.talnerio.naturalreader.DataModule.BookList;
import com.talnerio.naturalreader.DataModule.Image;
import com.talnerio.naturalreader.DataModule.NetworkManage;
import com.talnerio.naturalreader.DataModule.NrSettings;
import com.talnerio.naturalreader.DataModule.SynchronousManage;
import com.talnerio.naturalreader.DataModule.UploadtoAWS;
import com.talnerio.naturalreader.Host;
import com.talnerio.naturalreader.StandIn;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The public calls that reach a host, against the stand-in server: upload, sync and a JSON request. */
@RunWith(RobolectricTestRunner.class)
public class CloudCallsTest {
    /**
     * The root for every file these tests write; upload and download paths are built under it.
     */
    private final File sd = Environment.getExternalStorageDirectory();
    /**
     * Callbacks record outcomes here in the order they arrive, and assertions compare its toString
     * form, e.g. "[error, error, error]".
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        StandIn.start();
        // The database helper must exist before getBooks here and before any addABook call in the
        // tests.
        BookList.sharedInstance().createDBHelper(RuntimeEnvironment.getApplication());
        BookList.sharedInstance().getBooks();
    }

    /**
     * Reads a whole response body: the \A delimiter matches only at the start of input, so next()
     * returns everything up to the end.
     */
    private static String get(String url) throws Exception {
        try (Scanner s = new Scanner(new URL(url).openStream(), "UTF-8")) {
            return s.useDelimiter("\\A").next();
        }
    }

    /**
     * Writes the text as UTF-8, replacing any earlier content. The parent directory must already
     * exist, which is why notes.d is created before a file is put into it.
     */
    private File file(String name, String text) throws Exception {
        File f = new File(sd, name);
        Files.write(f.toPath(), text.getBytes("UTF-8"));
        return f;
    }

    /**
     * Polls until at least count events have arrived or 60 seconds pass. On a timeout it returns
     * without failing, so the assertion that follows reports the shortfall.
     */
    private void waitFor(int count) {
        for (long end = System.currentTimeMillis() + 60000; events.size() < count && System.currentTimeMillis() < end; ) Host.run(100);
    }

    @Test
    public void uploadHandsTheDocumentOverAfterRenewingAStaleRequestToken() throws Exception {
        String token = new JSONObject(get(Global.url_requestToken)).getString("requesttoken");
        Global.g_Usertoken = new JSONObject(get("http://api.reader-cloud.example/v2/user/login?source=na&email=reader@example.com&password=reader-pass&requesttoken=" + token)).getString("usertoken");
        // The request token is overwritten with "stale" after signing in. The final check expects
        // g_Requesttoken to equal the token fetched above again, so the upload must have replaced
        // the stale value before it succeeded.
        Global.g_Requesttoken = "stale";
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        new UploadtoAWS(RuntimeEnvironment.getApplication(), new UploadtoAWS.UploadtoAWSListener() {
            public void onSuccess(String id) { events.add("ok " + id); }
            public void onError(String msg) { events.add("error " + msg); }
        }, false, null).execute(file("upload.txt", "Uploaded words.").getPath());
        waitFor(1);
        // Exactly one event must arrive, and it must carry a non-empty id after "ok ".
        assertTrue(events.toString(), events.size() == 1 && events.get(0).startsWith("ok ") && events.get(0).length() > 3);
        assertEquals(token, Global.g_Requesttoken);
    }

    @Test
    public void uploadsThatCannotGoThroughReportOneErrorEach() throws Exception {
        UploadtoAWS.UploadtoAWSListener listener = new UploadtoAWS.UploadtoAWSListener() {
            public void onSuccess(String id) { events.add("ok " + id); }
            public void onError(String msg) { events.add("error"); }
        };
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A path that was never written, so this upload has no file to send.
        new UploadtoAWS(RuntimeEnvironment.getApplication(), listener, false, null).execute(new File(sd, "gone.txt").getPath());
        new File(sd, "notes.d").mkdirs();
        // A file with no extension, placed inside a subdirectory.
        new UploadtoAWS(RuntimeEnvironment.getApplication(), listener, false, null).execute(file("notes.d/readme", "Words.").getPath());
        waitFor(2);
        // With storage marked unmounted, even an existing .txt file ends in an error.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        new UploadtoAWS(RuntimeEnvironment.getApplication(), listener, false, null).execute(file("words.txt", "Words.").getPath());
        waitFor(3);
        // An extra second lets any late duplicate callback from the three uploads arrive before
        // the exact list comparison.
        Host.run(1000);
        assertEquals("[error, error, error]", events.toString());
    }

    @Test
    public void jsonRequestReportsABodyThatIsNotJson() {
        // The body the speech host returns for this request cannot be parsed as JSON, so only the
        // failure callback may fire.
        new NetworkManage(RuntimeEnvironment.getApplication()).makeHttpRequest("http://api.speech-host.example/v0/tts/",
                Map.of("t", "Hello", "r", "1", "s", "0"), () -> events.add("failed"), json -> events.add("json"), "t");
        waitFor(1);
        assertEquals("[failed]", events.toString());
    }

    @Test
    public void syncPicksTheNextNewBookForConversion() {
        SynchronousManage sync = SynchronousManage.sharedInstance();
        Book done = new Book(), added = new Book();
        done.synStatus = "syned";
        added.synStatus = "newadd";
        sync.tasks.clear();
        sync.tasks.addAll(Arrays.asList(done, added));
        // The book already marked "syned" is skipped and the "newadd" one is returned. A second
        // call then finds nothing left and returns null.
        assertSame(added, sync.getCurrentConvertObject());
        assertNull(sync.getCurrentConvertObject());
    }

    /**
     * Installs a callback that stores the listing in a one-slot array, requests the book list and
     * polls until the slot is filled; the result is null if 60 seconds pass first.
     */
    private JSONObject syncedBooks(SynchronousManage sync, String user) {
        final JSONObject[] list = new JSONObject[1];
        sync.synCallback = callback(list);
        sync.getSynBookList();
        for (long end = System.currentTimeMillis() + 60000; list[0] == null && System.currentTimeMillis() < end; ) Host.run(100);
        return list[0];
    }

    /**
     * Finish events log "up" with the book's URL id, or with the page index for an image, and
     * "down" with the local path, or with the image path for an image; progress calls are ignored.
     * Tests that never list books pass null, since only getBookListSuccess writes to the array.
     */
    private SynchronousManage.SynchronousCallback callback(final JSONObject[] list) {
        return new SynchronousManage.SynchronousCallback() {
            public void synUploadProgress(Book book, Image image, float progress) { }
            public void synUploadFinish(Book book, Image image) { events.add("up " + (image == null ? book.urlBookID : image.pageIndex)); }
            public void synDownloadProgress(Book book, Image image, float progress) { }
            public void synDownloadFinish(Book book, Image image) { events.add("down " + (image == null ? book.localPath : image.imagePath)); }
            public void getBookListSuccess(JSONObject result) { list[0] = result; }
        };
    }

    @Test
    public void syncUploadsADocumentListsItAndDownloadsIt() throws Exception {
        // A random user id keeps this test's listing apart from books that other runs uploaded, so
        // entry 0 of the listing is this book.
        NrSettings.sharedInstance().userid = UUID.randomUUID().toString();
        SynchronousManage sync = SynchronousManage.sharedInstance();
        sync.synCallback = callback(null);
        Book book = new Book();
        book.type = "txt";
        book.synStatus = "newadd";
        book.localPath = file("synced.txt", "Synced words.").getPath();
        BookList.sharedInstance().addABook(book);
        sync.synUploadAbook(book);
        waitFor(1);
        // Uploading one newadd txt book gives a single finish event whose URL id is 1, and the
        // book's status becomes "syned".
        assertEquals("[up 1]", events.toString());
        assertEquals("syned", book.synStatus);

        JSONObject listed = syncedBooks(sync, NrSettings.sharedInstance().userid).getJSONArray("books").getJSONObject(0);
        assertEquals("synced.txt", listed.getString("name"));
        Book copy = new Book();
        copy.type = "txt";
        copy.synStatus = "newadd";
        // The copy downloads from the URL the listing reports, into a copy/ subdirectory that the
        // test does not create itself.
        copy.sourcePath = listed.getString("url");
        copy.localPath = new File(sd, "copy/synced.txt").getPath();
        BookList.sharedInstance().addABook(copy);
        sync.synCallback = callback(null);
        sync.synDownloadAbook(copy);
        waitFor(2);
        // The download's finish event is expected at index 1, after the upload's event at index 0.
        assertEquals("down " + copy.localPath, events.get(1));
        assertEquals("Synced words.", new String(Files.readAllBytes(new File(copy.localPath).toPath()), "UTF-8"));
    }

    @Test
    public void syncUploadsEachPictureOfAPictureBook() throws Exception {
        NrSettings.sharedInstance().userid = UUID.randomUUID().toString();
        SynchronousManage sync = SynchronousManage.sharedInstance();
        sync.synCallback = callback(null);
        Book book = new Book();
        book.type = "pic";
        book.synStatus = "newadd";
        // A picture book's localPath here is only a unique name, not a file.
        book.localPath = "Pictures " + UUID.randomUUID();
        BookList.sharedInstance().addABook(book);
        for (int i = 0; i < 2; i++) {
            Image image = new Image();
            image.pageIndex = i;
            image.synStatus = "newadd";
            image.imagePath = file("pic" + i + ".png", "picture " + i).getPath();
            BookList.sharedInstance().addAnImageToBook(book, image);
        }
        // The local object is replaced by the instance BookList returns for the same _id, and that
        // instance is the one uploaded.
        for (Book b : BookList.sharedInstance().findAll()) if (b._id.equals(book._id)) book = b;
        sync.synUploadAbook(book);
        waitFor(2);
        // Each picture reports its own finish, page 0 before page 1.
        assertEquals("[up 0, up 1]", events.toString());
        assertEquals("syned", book.synStatus);
        JSONArray images = syncedBooks(sync, NrSettings.sharedInstance().userid).getJSONArray("books").getJSONObject(0).getJSONArray("images");
        assertEquals(2, images.length());
        // The test does not rely on the listing's image order: it picks the entry whose index is
        // "1", and that URL must serve the second picture's content.
        JSONObject second = images.getJSONObject(images.getJSONObject(0).getString("index").equals("1") ? 0 : 1);
        assertEquals("picture 1", get(second.getString("url")));
    }
}
