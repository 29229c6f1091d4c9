package com.talnerio.naturalreader.imports;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.talnerio.naturalreader.Bean.AppExtend;
import com.talnerio.naturalreader.Bean.Global;
import com.talnerio.naturalreader.DataModule.Book;
import com.talnerio.naturalreader.DataModule.BookList;
import com.talnerio.naturalreader.DataModule.ConfigManager;
import com.talnerio.naturalreader.Host;
import com.talnerio.naturalreader.R;
import com.talnerio.naturalreader.activities.AddNewActivity;
import com.talnerio.naturalreader.activities.MainActivity;
import com.talnerio.naturalreader.activities.ReaderActivity;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared steps of the import tests: open Add New from the library, follow screens, find the new book in the library and open it.
 * The tests run with Conscrypt off: with it, https connections do not always trust the stand-in's certificate from the JVM
 * trust store (javax.net.ssl.trustStore).
 */
abstract class ImportCase {
    /**
     * Kept so a test can pause and resume Add New.
     */
    ActivityController<AddNewActivity> addNewCtl;
    AddNewActivity addNew;

    /** The app keeps its book list and folders in singletons; each test starts from its own storage and database. */
    @Before
    @After
    public void resetSingletons() {
        // Running before and after each test keeps one test's books and files from reaching the
        // next.
        Host.freshProcess();
        Global.g_googleService = null;
    }

    /** Launches the app to the library and taps "Add New" in its menu. */
    void openAddNew() throws Exception {
        Activity main = Host.launch(2);
        shadowOf(main).clickMenuItem(R.id.add);
        // Add New is built from the intent the menu tap started, and setup() drives it through
        // create, start and resume.
        addNewCtl = Robolectric.buildActivity(AddNewActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        addNew = addNewCtl.get();
    }

    /** Taps a view of the Add New screen and returns the intent it starts. */
    Intent tap(int id) {
        addNew.findViewById(id).performClick();
        // Returns null if the tap started nothing.
        return shadowOf(addNew).getNextStartedActivity();
    }

    /** The texts of a list's rows. */
    static List<String> rows(ListView lv) {
        List<String> out = new ArrayList<>();
        // A list with no adapter yields no rows; each row is built fresh and its texts are joined
        // with spaces.
        for (int i = 0; lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++)
            out.add(String.join(" ", Host.texts(lv.getAdapter().getView(i, null, lv))));
        return out;
    }

    static String title(Activity a) {
        return ((TextView) a.findViewById(R.id.toolbar_name_tv)).getText().toString();
    }

    static List<Book> books() {
        return BookList.sharedInstance().getBooks();
    }

    static File write(File f, String text) throws Exception {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes("UTF-8"));
        return f;
    }

    static String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(path).toPath()), "UTF-8");
    }

    static void waitFor(java.util.concurrent.Callable<Boolean> done) throws Exception {
        // Polls for up to 30 seconds, running the looper 100 ms each time; on failure the last
        // toast appears in the message.
        for (long end = System.currentTimeMillis() + 30000; !done.call() && System.currentTimeMillis() < end; ) Host.run(100);
        assertTrue("last toast: " + ShadowToast.getTextOfLatestToast(), done.call());
    }

    /** Waits for the "Read it" dialog of a cloud download and taps it; the reader is started with the new book. */
    static Book readIt(Activity from) throws Exception {
        // A ProgressDialog is also an AlertDialog, so it is excluded; the wait ends at a showing
        // dialog of another kind.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.run(100);
        assertEquals(ReaderActivity.class.getName(), shadowOf(from).getNextStartedActivity().getComponent().getClassName());
        // The reader opens on Global.g_book.
        return Global.g_book;
    }

    /** Opens the library with the filter set, checks that the book is listed and that tapping it opens the reader on it. */
    static void assertListedAndOpens(int filter, String title, String localPath) throws Exception {
        // The filter is saved before MainActivity starts so the library opens filtered.
        ConfigManager.getConfigManager(RuntimeEnvironment.getApplication()).setFilterType(filter);
        Activity main = Host.start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        List<String> titles = new ArrayList<>();
        // Grid positions follow AppExtend.documentdatas, so a title's index here is its position
        // in the grid.
        for (int i = 0; i < AppExtend.documentdatas.size(); i++) titles.add(AppExtend.documentdatas.get(i).Title);
        assertTrue(titles + " lists " + title, titles.contains(title));
        GridView grid = (GridView) main.findViewById(R.id.gvthumblist);
        grid.performItemClick(null, titles.indexOf(title), 0);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        // If tapping a book shows a prompt, its negative button dismisses it and the tap is
        // repeated.
        if (prompt != null && prompt.isShowing()) {
            prompt.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            Host.run(100);
            grid.performItemClick(null, titles.indexOf(title), 0);
        }
        assertEquals(ReaderActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals(localPath, Global.g_book.localPath);
    }
}
