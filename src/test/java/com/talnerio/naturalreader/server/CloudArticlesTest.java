/*
 * Runs the cloud library end to end under Robolectric. A helper fetches a request token and then a
 * user token over HTTP with Gson, stores the login in ConfigManager, attaches MyLibraryFragment to
 * a bare activity and refreshes it. It then runs Host.run until BookList holds a book whose source
 * is "cloud". One test checks that book's fields and its list row. The other finds the book in the
 * launched main screen's grid, taps it, waits for the download and compares the downloaded bytes
 * with the article file.
 */
package com.talnerio.naturalreader.server;

import android.app.Activity;
import android.widget.GridView;
import android.widget.ListView;

import com.google.gson.Gson;
import com.talnerio.naturalreader.Bean.AppExtend;
import com.talnerio.naturalreader.Bean.Global;
import com.talnerio.naturalreader.Bean.RequestToken;
import com.talnerio.naturalreader.Bean.UserToken;
import com.talnerio.naturalreader.DataModule.Book;
import com.talnerio.naturalreader.DataModule.BookList;
import com.talnerio.naturalreader.DataModule.ConfigManager;
import com.talnerio.naturalreader.Host;
import com.talnerio.naturalreader.R;
import com.talnerio.naturalreader.StandIn;
import com.talnerio.naturalreader.Utils.FileManager;
import com.talnerio.naturalreader.activities.ReaderActivity;
import com.talnerio.naturalreader.fragment.MyLibraryFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStreamReader;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The cloud library: MyLibraryFragment's refresh asks for a request token and the article list and adds the
 * server's documents as cloud books; the library (NewLibraryFragment) downloads one with LoadOnlineFileTask.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudArticlesTest {

    @BeforeClass
    public static void server() throws Exception {
        StandIn.start();
    }

    /** A fresh app process before and after: BookList caches its books, FileManager its folders, in statics. */
    @Before
    @After
    public void freshProcess() throws Exception {
        // This method is both @Before and @After, so each test starts and ends after
        // Host.freshProcess. createDBHelper comes after it, so BookList gets its helper for the
        // current application once the statics are reset.
        Host.freshProcess();
        BookList.sharedInstance().createDBHelper(RuntimeEnvironment.getApplication());
    }

    /**
     * Opens the URL, reads the body as UTF-8 and maps the JSON onto the given class.
     * Try-with-resources closes the stream even when Gson throws.
     */
    private static <T> T get(String url, Class<T> type) throws Exception {
        try (InputStreamReader in = new InputStreamReader(new URL(url).openStream(), "UTF-8")) {
            return new Gson().fromJson(in, type);
        }
    }

    /** Logs in as a desktop user (the state LoginActivity's login leaves) and refreshes MyLibraryFragment. */
    private static MyLibraryFragment refreshedLibrary() throws Exception {
        // The login URL carries the request token from this first call, so the two requests must
        // run in this order.
        String token = get(Global.url_requestToken, RequestToken.class).requesttoken;
        UserToken user = get("http://api.reader-cloud.example/v2/user/login?source=na&email=reader@example.com&password=reader-pass&requesttoken=" + token, UserToken.class);
        ConfigManager config = ConfigManager.getConfigManager(RuntimeEnvironment.getApplication());
        // Both values are stored before refresh(), so the refresh runs as a signed-in user.
        config.setloginstate(true);
        config.setUsertoken(user.usertoken);
        Activity host = Robolectric.setupActivity(Activity.class);
        Global.g_isDocument = true; // as MainActivity sets it for the library of documents
        MyLibraryFragment library = new MyLibraryFragment();
        // commitNow attaches the fragment synchronously, so refresh() runs on an attached fragment
        // and getView() is ready for the test.
        host.getFragmentManager().beginTransaction().add(android.R.id.content, library).commitNow();
        library.refresh();
        // Polls for up to 300 rounds of Host.run(1000) until a cloud book appears, then runs one
        // more round. If none appears, the loop simply ends and the caller's assertNotNull fails.
        for (int i = 0; i < 300 && cloudBook() == null; i++) Host.run(1000);
        Host.run(1000);
        return library;
    }

    /**
     * Returns the first book whose source is "cloud", or null. Putting the constant first keeps a
     * null source from throwing.
     */
    private static Book cloudBook() {
        for (Book b : BookList.sharedInstance().getBooks()) if ("cloud".equals(b.source)) return b;
        return null;
    }

    @Test
    public void refreshAddsTheServersArticles() throws Exception {
        MyLibraryFragment library = refreshedLibrary();
        Book book = cloudBook();
        assertNotNull(book);
        assertEquals("Welcome", book.sourcePath);
        assertEquals("newadd", book.synStatus);
        assertEquals("txt", book.type);
        // Before download, localPath is expected to be a URL of this shape, with any word
        // characters in its one variable segment. The path itself is the failure message.
        assertTrue(book.localPath, book.localPath.matches("https://api\\.reader-service\\.example/v2/files/art/\\w+/Welcome\\.txt"));
        ListView list = (ListView) library.getView().findViewById(R.id.listView);
        List<String> rows = new ArrayList<>();
        // Starts at position 1, skipping the adapter's first row, and gathers every text of each
        // row built fresh with a null convertView.
        for (int i = 1; i < list.getAdapter().getCount(); i++) rows.addAll(Host.texts(list.getAdapter().getView(i, null, list)));
        assertTrue(rows.toString(), rows.contains("Welcome"));
    }

    @Test
    public void libraryDownloadsACloudArticle() throws Exception {
        refreshedLibrary();
        Book book = cloudBook();
        Activity main = Host.launch(2);
        Global.g_isGoogleEngineInstall = true; // the phone has Google's speech engine
        GridView grid = (GridView) main.findViewById(R.id.gvthumblist);
        // Scans for the grid position whose DocumentID equals the cloud book's id. If none
        // matches, get throws once the index runs past the end.
        int at = 0;
        while (!AppExtend.documentdatas.get(at).DocumentID.equals(book._id.toString())) at++;
        grid.performItemClick(null, at, at);
        // Waits up to 300 rounds for synStatus to become "downloaded"; the assertion after the
        // loop reports a timeout.
        for (int i = 0; i < 300 && !"downloaded".equals(book.synStatus); i++) Host.run(1000);
        assertEquals("downloaded", book.synStatus);
        // The downloaded file must match the article file byte for byte.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/data/articles/Welcome.txt")), Files.readAllBytes(Paths.get(book.localPath)));
        // Once downloaded, the tap goes on to start ReaderActivity.
        assertEquals(ReaderActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
