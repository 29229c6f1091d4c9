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
import com.talnerio.naturalreader.Utils.FileManager;
import com.talnerio.naturalreader.activities.MainActivity;
import com.talnerio.naturalreader.fragment.NewLibraryFragment;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/** Steps shared by the library tests: a fresh process, books made at run time, the screen's lists. */
final class Lib {

    static ConfigManager config() {
        return ConfigManager.getConfigManager(RuntimeEnvironment.getApplication());
    }

    /** Clears the app's static state as a new process would (Robolectric keeps it between tests). */
    static void reset() throws Exception {
        set(BookList.sharedInstance(), BookList.class, "books", null);
        set(null, FileManager.class, "sInstance", null);
        set(PageInfoList.sharedInstance(), PageInfoList.class, "dbOpenHelper", null);
        set(null, NewLibraryFragment.class, "isgridview", true);
        set(null, NewLibraryFragment.class, "isshowsort", false);
        set(null, NewLibraryFragment.class, "issort", true);
        AppExtend.sortselect = 1;
        Global.g_theme = 2;
        Global.g_isGoogleEngineInstall = false;
        Global.g_book = null;
    }

    private static void set(Object o, Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, value);
    }

    /** Adds the book row of a file under external storage (written with the given KB unless there), as the importers do. */
    static Book book(String name, String source, String ctime, int kb) throws Exception {
        File f = new File(Environment.getExternalStorageDirectory(), name);
        if (!f.exists()) Files.write(f.toPath(), new byte[kb * 1024]);
        Book b = new Book();
        b.localPath = b.sourcePath = f.getPath();
        b.type = name.substring(name.lastIndexOf('.') + 1);
        b.source = source;
        b.currentSentence = b.currentSpine = 0;
        b.cTime = ctime;
        b.openTime = new Date();
        b.synStatus = "newadd";
        return add(b);
    }

    static Book add(Book b) {
        BookList.sharedInstance().createDBHelper(RuntimeEnvironment.getApplication());
        BookList.sharedInstance().getBooks();
        BookList.sharedInstance().addABook(b);
        return b;
    }

    static MainActivity launch() throws Exception {
        return (MainActivity) Host.launch(2);
    }

    /** The titles an adapter view shows, in order, keeping only the given ones. */
    static List<String> titles(AdapterView<?> v, String... only) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < v.getAdapter().getCount(); i++) {
            View row = v.getAdapter().getView(i, null, v);
            if (row == null || row.findViewById(R.id.tvtitle) == null) continue;
            String t = ((TextView) row.findViewById(R.id.tvtitle)).getText().toString();
            if (only.length == 0 || Arrays.asList(only).contains(t)) out.add(t);
        }
        return out;
    }

    /** Opens the sort or filter list of the library and picks a row. */
    static void pick(Activity a, int bar, int row) {
        a.findViewById(bar).performClick();
        ListView items = (ListView) a.findViewById(R.id.lvsortitems);
        items.performItemClick(items.getAdapter().getView(row, null, items), row, row);
        Host.run(200);
    }

    /** Drags the list down by 500 px and lets go, as a pull to refresh. */
    static void pull(View list) {
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 10, 510, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 10, 510, 0));
    }

    /** Long-presses a list row and chooses the context menu's first item ("Delete"). */
    static void longPressDelete(ListView list, int position) {
        list.showContextMenuForChild(list.getChildAt(position - list.getFirstVisiblePosition()));
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        menu.getListView().performItemClick(null, 0, 0);
        Host.run(200);
    }

    /** Lets the app run until the condition holds (at most 30 s of real time, for the servers and background threads). */
    static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) Host.run(100);
    }

    static String get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream(); Scanner s = new Scanner(in, "UTF-8")) {
            return s.useDelimiter("\\A").next();
        }
    }

    /** Signs in to the stand-in cloud by e-mail, as the app's LoginActivity.login does, and keeps the tokens. */
    static void cloudLogin() throws Exception {
        StandIn.start();
        Gson gson = new Gson();
        Global.g_Requesttoken = gson.fromJson(get(Global.url_requestToken), RequestToken.class).requesttoken;
        UserToken u = gson.fromJson(get("http://api.reader-cloud.example/v2/user/login?source=na&email=reader@example.com&password=reader-pass&requesttoken=" + Global.g_Requesttoken), UserToken.class);
        config().setUsertoken(u.usertoken);
        config().setloginstate(true);
    }

    /** The activity the app started last, as the system would start it. */
    static Intent next(Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }
}
