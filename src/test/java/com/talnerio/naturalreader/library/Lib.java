package com.talnerio.naturalreader.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.talnerio.naturalreader.Bean.AppExtend;
import com.talnerio.naturalreader.Bean.Global;
import com.talnerio.naturalreader.Bean.RequestToken;
import com.talnerio.naturalreader.Bean.UserToken;
import com.talnerio.naturalreader.DataModule.Book;
import com.talnerio.naturalreader.DataModule.BookList;
import com.talnerio.naturalreader.DataModule.ConfigManager;
import com.talnerio.naturalreader.DataModule.PageInfoList;
import com.talnerio.naturalreader.Host;
import com.talnerio.naturalreader.R;
import com.talnerio.naturalreader.StandIn;
import com.talnerio.naturalreader.activities.MainActivity;
import com.talnerio.naturalreader.fragment.NewLibraryFragment;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/** Steps shared by the library tests. */
final class Lib {

    /**
     * The app's config for the test application; edition and login flags are read and set through
     * it.
     */
    static ConfigManager config() {
        return ConfigManager.getConfigManager(RuntimeEnvironment.getApplication());
    }

    /** Clears the app's static state as a new process would (Robolectric keeps it between tests). */
    static void reset() throws Exception {
        // After freshProcess, the fields below are set by reflection to what a first launch sees:
        // grid view, sort list hidden, sorting on, sort choice 1, theme 2, no Google engine and no
        // current book.
        Host.freshProcess();
        set(PageInfoList.sharedInstance(), PageInfoList.class, "dbOpenHelper", null);
        set(null, NewLibraryFragment.class, "isgridview", true);
        set(null, NewLibraryFragment.class, "isshowsort", false);
        set(null, NewLibraryFragment.class, "issort", true);
        AppExtend.sortselect = 1;
        Global.g_theme = 2;
        // With this false, every first tap on a book shows the "Recommended TTS engine" prompt,
        // which LibraryTest.open answers.
        Global.g_isGoogleEngineInstall = false;
        Global.g_book = null;
    }

    /**
     * A renamed field throws NoSuchFieldException here, so reset fails loudly instead of leaving
     * stale state.
     */
    private static void set(Object o, Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, value);
    }

    /** Adds the row of a file under external storage (written with kb KB unless there), as the importers do. */
    static Book book(String name, String source, String ctime, int kb) throws Exception {
        // An existing file is kept unchanged, so a test can write real content first and pass kb
        // 0. kb 3 writes 3072 zero bytes.
        File f = new File(Environment.getExternalStorageDirectory(), name);
        if (!f.exists()) Files.write(f.toPath(), new byte[kb * 1024]);
        // The type is the text after the last dot. For a name without a dot, lastIndexOf gives -1
        // and the whole name becomes the type.
        return add(f.getPath(), f.getPath(), name.substring(name.lastIndexOf('.') + 1), source, ctime);
    }

    /** A cloud article not yet downloaded, as the cloud list saves it. */
    static Book cloud(String url, String title) {
        // The url serves as both local and source path; no file exists there until the article is
        // downloaded.
        return add(url, title, "txt", "cloud", "2020-01-01 10:00:00");
    }

    static Book add(String path, String sourcePath, String type, String source, String ctime) {
        Book b = new Book();
        b.localPath = path;
        b.sourcePath = sourcePath;
        b.type = type;
        b.source = source;
        b.currentSentence = b.currentSpine = 0;
        b.cTime = ctime;
        b.openTime = new Date();
        b.synStatus = "newadd";
        // Creates the database helper and loads the list before adding, so this works before any
        // activity has started.
        BookList.sharedInstance().createDBHelper(RuntimeEnvironment.getApplication());
        BookList.sharedInstance().getBooks();
        BookList.sharedInstance().addABook(b);
        return b;
    }

    static MainActivity launch() throws Exception {
        return (MainActivity) Host.launch(2);
    }

    private static String title(AdapterView<?> v, int i) {
        // Rows without a tvtitle view, such as the list's refresh header, give null and are
        // skipped by titles and position.
        View t = v.getAdapter().getView(i, null, v).findViewById(R.id.tvtitle);
        return t == null ? null : ((TextView) t).getText().toString();
    }

    /** The titles an adapter view shows, in order, keeping only the given ones. */
    static List<String> titles(AdapterView<?> v, String... only) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < v.getAdapter().getCount(); i++) {
            String t = title(v, i);
            // With no names given every titled row is kept. Otherwise only the named ones are
            // kept, so rows the app has on its own do not disturb an order check.
            if (t != null && (only.length == 0 || Arrays.asList(only).contains(t))) out.add(t);
        }
        return out;
    }

    /** The adapter position of the row showing the title. */
    static int position(AdapterView<?> v, String title) {
        // -1 means no row shows the title.
        for (int i = 0; i < v.getAdapter().getCount(); i++) if (title.equals(title(v, i))) return i;
        return -1;
    }

    /** Opens the library's sort or filter list and picks a row. */
    static void pick(Activity a, int bar, int row) {
        a.findViewById(bar).performClick();
        // The same lvsortitems list serves both the sort and the filter bar. The row is passed as
        // both position and id.
        ListView items = (ListView) a.findViewById(R.id.lvsortitems);
        items.performItemClick(items.getAdapter().getView(row, null, items), row, row);
        // Lets the work posted by the pick run before the caller reads the views.
        Host.run(200);
    }

    /** Drags the list down by 500 px and lets go. */
    static void pull(View list) {
        // All three events share one downTime, which makes them a single gesture: down at y 10,
        // then a move and an up at y 510, 100 ms in all.
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 10, 510, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 10, 510, 0));
    }

    /** Long-presses a list row and chooses "Delete" in its menu. */
    static void longPressDelete(ListView list, int position) {
        // getChildAt counts visible children only, so the adapter position is offset by the first
        // visible one. Position 3 with first visible 1 is child 2.
        list.showContextMenuForChild(list.getChildAt(position - list.getFirstVisiblePosition()));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        Host.run(200);
    }

    /** Lets the app run until the condition holds, for at most 30 s of real time (servers, background threads). */
    static void await(BooleanSupplier done) {
        // Wall-clock time, because background threads and servers run in real time however the
        // looper is driven. After 30 s it returns without failing, and the caller's assertion
        // reports the timeout.
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) Host.run(100);
    }

    private static <T> T get(String url, Class<T> c) throws Exception {
        // Decodes the UTF-8 JSON body at url into c.
        return new Gson().fromJson(new InputStreamReader(new URL(url).openStream(), "UTF-8"), c);
    }

    /** Signs in to the stand-in cloud by e-mail, as LoginActivity.login does, and keeps the tokens. */
    static void cloudLogin() throws Exception {
        StandIn.start();
        // The request token must be in Global before login, because the login url carries it.
        Global.g_Requesttoken = get(Global.url_requestToken, RequestToken.class).requesttoken;
        config().setUsertoken(get("http://api.reader-cloud.example/v2/user/login?source=na&email=reader@example.com&password=reader-pass&requesttoken=" + Global.g_Requesttoken, UserToken.class).usertoken);
        // Sets the logged-in flag directly, without going through the login screen.
        config().setloginstate(true);
    }

    static Intent next(Activity a) {
        // Each call takes one started intent off the queue and gives null when none is left.
        return shadowOf(a).getNextStartedActivity();
    }
}
